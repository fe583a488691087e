/*
 * Brings the local tables up to the company_guid layout, so that running it again leaves the
 * schema unchanged. apply first calls addColumns, which reads each table's column list and adds
 * only the columns that are missing, on tables that exist. It then turns empty guids into NULL
 * before the unique index is built. Last, it branches on the sqlite flag: SQLite gets indexes and
 * a trigger, while MySQL gets keys checked through SHOW INDEX. Each statement has its own try, so
 * a failure is logged and the later steps still run.
 */
package com.mibevel.desktop.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds the company_guid columns and their indexes to the local tables, for
 * both SQLite and MySQL/MariaDB. Steps that fail are logged and skipped.
 */
public final class CompanyGuidSchema {

    private static final Log LOGGER = LogFactory.getLog(CompanyGuidSchema.class);

    /**
     * Tables whose company_guid is NOT NULL with default ''; company_details is handled apart
     * because its column must stay nullable for the unique index.
     */
    private static final String[] ROW_TABLES = {
            "voucher_guid_map", "data_load_jobs", "voucher_count_snapshot"
    };

    private CompanyGuidSchema() {
    }

    /**
     * Adds columns only and creates no indexes, so apply is still needed for the keys and the
     * trigger; existing rows get NULL in company_details.company_guid and '' in every other added
     * column.
     */
    public static void addColumns(Connection conn, boolean sqlite) {
        String text = sqlite ? "TEXT COLLATE NOCASE NULL DEFAULT NULL"
                : "varchar(64) COLLATE utf8mb4_unicode_ci NULL DEFAULT NULL";
        addColumn(conn, sqlite, "company_details", text);
        String pushedText = sqlite ? "TEXT COLLATE NOCASE NOT NULL DEFAULT ''"
                : "varchar(64) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''";
        addColumn(conn, sqlite, "company_details", "company_guid_pushed", pushedText);

        String rowText = sqlite ? "TEXT COLLATE NOCASE NOT NULL DEFAULT ''"
                : "varchar(64) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''";

        for (String table : ROW_TABLES) {
            addColumn(conn, sqlite, table, rowText);
        }
    }

    /**
     * Order matters: the columns must exist before the UPDATE and the indexes, and '' must become
     * NULL before the unique index, because many NULLs may share a unique index while two ''
     * values clash.
     */
    public static void apply(Connection conn, boolean sqlite) {
        addColumns(conn, sqlite);
        /* an empty company_guid is stored as NULL */
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("UPDATE company_details SET company_guid = NULL "
                    + "WHERE company_guid = ''");
        } catch (Exception e) {
            LOGGER.error("Error clearing empty company_details.company_guid [" + e.getMessage() + "]");
        }
        if (sqlite) {
            exec(conn, "CREATE UNIQUE INDEX IF NOT EXISTS company_details_company_guid ON "
                    + "company_details (company_guid)");
            exec(conn, "DROP INDEX IF EXISTS voucher_guid_map_tr_idx");
            exec(conn, "CREATE INDEX IF NOT EXISTS voucher_guid_map_cg_idx ON "
                    + "voucher_guid_map (company_guid, remote_id)");
            exec(conn, "CREATE INDEX IF NOT EXISTS data_load_jobs_company_guid ON "
                    + "data_load_jobs (company_guid)");
            exec(conn, "CREATE INDEX IF NOT EXISTS voucher_count_snapshot_cg_idx ON "
                    + "voucher_count_snapshot (company_guid, level, month_key, snapshot_date)");
            // After an insert with company_guid '' and a non-empty tenant_name, copies the guid of
            // the company_details row with that name and a non-null guid. If names at ids 3 and 7
            // both match, id 7's guid is used; COALESCE keeps '' when nothing matches, so the NOT
            // NULL column stays valid.
            exec(conn, "CREATE TRIGGER IF NOT EXISTS trg_data_load_jobs_company_guid AFTER INSERT ON "
                    + "data_load_jobs WHEN NEW.company_guid = '' AND NEW.tenant_name <> '' "
                    + "BEGIN UPDATE data_load_jobs SET company_guid = "
                    + "COALESCE((SELECT d.company_guid FROM company_details"
                    + " d WHERE d.name = NEW.tenant_name AND d.company_guid IS NOT NULL "
                    + "ORDER BY d.id DESC LIMIT 1), '') WHERE rowid = NEW.rowid; END");
        } else {
            // Each MySQL key is added only when SHOW INDEX finds no key of that name, so a second
            // run does not fail on a duplicate name; this branch has no counterpart of the SQLite
            // trigger.
            mysqlKey(conn, "company_details", "cd_company_guid",
                    "ADD UNIQUE KEY cd_company_guid (company_guid)");
            mysqlDropKey(conn, "voucher_guid_map", "vgm_tr");
            mysqlKey(conn, "voucher_guid_map", "vgm_cg",
                    "ADD KEY vgm_cg (company_guid, remote_id)");
            mysqlKey(conn, "data_load_jobs", "dlj_company_guid",
                    "ADD KEY dlj_company_guid (company_guid)");
            mysqlKey(conn, "voucher_count_snapshot", "vcs_cg",
                    "ADD KEY vcs_cg (company_guid, level, month_key, snapshot_date)");
        }
    }

    private static void addColumn(Connection conn, boolean sqlite, String table, String type) {
        addColumn(conn, sqlite, table, "company_guid", type);
    }

    /** adds the column only when the table exists and does not have it yet */
    private static void addColumn(Connection conn, boolean sqlite, String table, String column, String type) {
        try (Statement st = conn.createStatement()) {
            Set<String> existing = new HashSet<>();
            try (ResultSet rs = st.executeQuery(sqlite
                    ? "PRAGMA table_info(" + table + ")" : "SHOW COLUMNS FROM " + table)) {
                while (rs.next()) {
                    // Names are lowercased before the check, so the column argument must be given
                    // in lowercase to be found.
                    existing.add(rs.getString(sqlite ? "name" : "Field").toLowerCase());
                }
            }
            if (!existing.isEmpty() && !existing.contains(column)) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
                LOGGER.info("Added column [" + column + "] to [" + table + "]");
            }
        } catch (Exception e) {
            LOGGER.error("Error adding " + column + " to [" + table + "] [" + e.getMessage() + "]");
        }
    }

    private static void exec(Connection conn, String sql) {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        } catch (Exception e) {
            LOGGER.error("Error applying company_guid schema [" + sql + "] [" + e.getMessage() + "]");
        }
    }

    /**
     * True when SHOW INDEX returns at least one row for the key name; errors go to the caller.
     */
    private static boolean mysqlHasKey(Connection conn, String table, String key) throws Exception {
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("SHOW INDEX FROM " + table + " WHERE Key_name='" + key + "'")) {
            return rs.next();
        }
    }

    private static void mysqlKey(Connection conn, String table, String key, String clause) {
        try {
            if (!mysqlHasKey(conn, table, key)) {
                // clause is appended to ALTER TABLE table, so it must be a complete ADD clause
                // that creates the same key name that was checked.
                exec(conn, "ALTER TABLE " + table + " " + clause);
                LOGGER.info("Added index [" + key + "] to [" + table + "]");
            }
        } catch (Exception e) {
            LOGGER.error("Error adding index [" + key + "] to [" + table + "] [" + e.getMessage() + "]");
        }
    }

    private static void mysqlDropKey(Connection conn, String table, String key) {
        try {
            if (mysqlHasKey(conn, table, key)) {
                exec(conn, "ALTER TABLE " + table + " DROP KEY " + key);
                LOGGER.info("Dropped index [" + key + "] from [" + table + "]");
            }
        } catch (Exception e) {
            LOGGER.error("Error dropping index [" + key + "] from [" + table + "] [" + e.getMessage() + "]");
        }
    }
}
