/*
 * Ensures each table in TABLES has a company_name column filled from tenant_name. apply walks the
 * list and reads each table's columns, skipping tables that are missing or lack tenant_name. It
 * adds company_name when absent and copies tenant_name into rows whose company_name is still ''.
 * On SQLite it also installs an insert trigger that does the same copy for new rows. Each table
 * runs in its own try, so an error is logged and the next table is still processed.
 */
package com.mibevel.desktop.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds a company_name column next to tenant_name on the tenant tables and fills
 * it from tenant_name where it is empty.
 */
public final class CompanyNameSchema {

    private static final Log LOGGER = LogFactory.getLog(CompanyNameSchema.class);

    public static final List<String> TABLES = Collections.unmodifiableList(Arrays.asList(
            "transaction_def", "transaction_item", "transaction_ledger",
            "stock_def", "stock_group_def", "ledger_def", "ledger_group_def",
            "godown_def", "godown_stock_def", "unit_def"));

    private CompanyNameSchema() {
    }

    public static void apply(Connection conn, boolean sqlite) {
        for (String table : TABLES) {
            try (Statement st = conn.createStatement()) {
                Set<String> existing = new HashSet<>();
                try (ResultSet rs = st.executeQuery(sqlite
                        ? "PRAGMA table_info(" + table + ")" : "SHOW COLUMNS FROM " + table)) {
                    while (rs.next()) {
                        existing.add(rs.getString(sqlite ? "name" : "Field").toLowerCase());
                    }
                }
                if (existing.isEmpty() || !existing.contains("tenant_name")) {
                    continue;   /* table missing or without tenant_name */
                }
                if (!existing.contains("company_name")) {
                    st.execute("ALTER TABLE " + table + " ADD COLUMN company_name "
                            + (sqlite ? "TEXT COLLATE NOCASE NOT NULL DEFAULT ''"
                                      : "varchar(250) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"));
                    LOGGER.info("Added column [company_name] to [" + table + "]");
                }
                // Runs on every apply, not only after the column is added, so rows left empty
                // since the last run are filled and rows already set are kept; tenant_name 'X'
                // with company_name '' becomes company_name 'X'.
                st.executeUpdate("UPDATE " + table + " SET company_name = tenant_name "
                        + "WHERE company_name = '' AND tenant_name <> ''");
                if (sqlite) {
                    // MySQL gets no trigger, so there a row inserted with an empty company_name
                    // stays empty until the next apply runs the backfill.
                    st.execute("CREATE TRIGGER IF NOT EXISTS trg_" + table + "_company_name AFTER INSERT ON "
                            + table + " WHEN NEW.company_name = '' AND NEW.tenant_name <> '' BEGIN UPDATE "
                            + table + " SET company_name = NEW.tenant_name WHERE rowid = NEW.rowid; END");
                }
            } catch (Exception e) {
                LOGGER.error("Error adding company_name to [" + table + "] [" + e.getMessage() + "]");
            }
        }
    }
}
