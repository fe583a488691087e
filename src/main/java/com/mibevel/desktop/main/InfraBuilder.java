package com.mibevel.desktop.main;

import com.mibevel.desktop.common.db.CompanyGuidSchema;
import com.mibevel.desktop.common.db.CompanyNameSchema;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.common.db.MasterRowGuard;
import com.mibevel.desktop.common.db.ScriptRunner;
import com.mibevel.desktop.common.db.SyncExtras;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.util.VoucherTypes;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Builds/upgrades the local operations database from the bundled schema. */
public class InfraBuilder {
	private static Log LOGGER = LogFactory.getLog(InfraBuilder.class);

    // ledger_def contact columns, added as text columns when missing
    private static final String[] LEDGER_CONTACT_COLUMNS = {"mailing_name","address","state","pincode","country","phone","email","gst_no","gst_reg_type"};

    // transaction_def source columns - each entry is
    // {column, sqliteType, mysqlType}; added only when missing.
    private static final String[][] TRANSACTION_SRC_COLUMNS = {
        {"src_ref","INTEGER DEFAULT -1","bigint DEFAULT -1"},
        {"src_type","TEXT COLLATE NOCASE DEFAULT ''","varchar(50) COLLATE utf8mb4_unicode_ci DEFAULT ''"},
        {"src_name","TEXT COLLATE NOCASE DEFAULT ''","varchar(150) COLLATE utf8mb4_unicode_ci DEFAULT ''"},
        {"src_status","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(30) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"},
        {"src_tref","INTEGER NOT NULL DEFAULT -1","bigint NOT NULL DEFAULT -1"}};

    // transaction_def type name and nature columns
    private static final String[][] TRANSACTION_TYPE_NAME_COLUMNS = {
        {"type_name","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(150) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"},
        {"nature","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(10) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"}};

    // transaction_type numbering and status columns
    private static final String[][] TRANSACTION_TYPE_COLUMNS = {
        {"parent_name","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(150) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"},
        {"numbering_method","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"},
        {"prefix","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(100) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"},
        {"suffix","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(100) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"},
        {"is_custom","INTEGER NOT NULL DEFAULT 0","int NOT NULL DEFAULT 0"},
        {"is_active","INTEGER NOT NULL DEFAULT 1","int NOT NULL DEFAULT 1"},
        {"nature","TEXT COLLATE NOCASE NOT NULL DEFAULT 'NEUTRAL'","varchar(10) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT 'NEUTRAL'"}};

    // godown_stock_def MRP column
    private static final String[][] GODOWN_STOCK_COLUMNS = {
        {"mrp","REAL DEFAULT 0.00","double(22,2) DEFAULT 0.00"}};

    // voucher_type sync tracking columns
    private static final String[][] VOUCHER_TYPE_SYNC_COLUMNS = {
        {"sync_status","TEXT COLLATE NOCASE NOT NULL DEFAULT 'scheduled'","varchar(50) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT 'scheduled'"},
        {"msg","TEXT COLLATE NOCASE NOT NULL DEFAULT ''","varchar(500) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT ''"},
        {"oref","INTEGER NOT NULL DEFAULT -1","bigint NOT NULL DEFAULT -1"}};

    // master tables that get a remote_id index
    private static final String[] REMOTE_ID_TABLES = {"ledger_def","stock_def","stock_group_def"};

    // adds a remote_id index to the master tables when missing
    private void ensureRemoteIdIndexes(boolean sqlite) {
        // Runs as the last helper in the build, after remote_id has been filled from the legacy
        // ledger guid.
        Connection conn = null;
        try {
            conn = ConnectionManager.getLocalDBConnection();
            Statement st = conn.createStatement();
            for (String table : REMOTE_ID_TABLES) {
                // The index name is the table name plus a suffix, so ledger_def gives
                // ledger_def_remote_id. Both branches use this same name, which lets the MySQL
                // lookup find indexes that earlier runs created.
                String idx = table + "_remote_id";
                if(sqlite) {
                    // IF NOT EXISTS makes this a no-op when the index is already present, so
                    // SQLite needs no separate lookup.
                    st.execute("CREATE INDEX IF NOT EXISTS " + idx + " ON " + table + " (remote_id)");
                } else {
                    // On MySQL the index is first looked up by Key_name. Any returned row means it
                    // exists and ADD KEY is skipped, so a rerun does not try to add a duplicate
                    // key name.
                    ResultSet rs = st.executeQuery("SHOW INDEX FROM " + table + " WHERE Key_name='" + idx + "'");
                    boolean exists = rs.next();
                    rs.close();
                    if(!exists) {
                        st.execute("ALTER TABLE " + table + " ADD KEY " + idx + " (remote_id)");
                        LOGGER.info("Added index [" + idx + "] to [" + table + "]");
                    }
                }
            }
            st.close();
        } catch(Exception e) {
            // An error on one table abandons the remaining tables but is only logged, and the
            // build carries on.
            LOGGER.error("Error ensuring remote_id indexes [" + e.getMessage() + "]");
        } finally {
            if(conn!=null)
                try{conn.close();}catch(SQLException ex){LOGGER.error("Error closing connection [" + ex.getMessage() + "]");}
        }
    }

    /**
     * Moves ledger identities from the legacy guid column into remote_id, then retires guid.
     * Nothing happens when ledger_def has no guid column.
     */
    private void retireLedgerGuid(boolean sqlite) {
        Connection conn = null;
        try {
            conn = ConnectionManager.getLocalDBConnection();
            Statement st = conn.createStatement();
            boolean hasGuid = false;
            ResultSet rs = st.executeQuery(sqlite?"PRAGMA table_info(ledger_def)":"SHOW COLUMNS FROM ledger_def");
            while(rs.next())
                if("guid".equalsIgnoreCase(rs.getString(sqlite?"name":"Field")))
                    hasGuid = true;
            rs.close();
            if(hasGuid) {
                // copy guid into remote_id where they differ
                int moved = st.executeUpdate("UPDATE ledger_def SET remote_id=guid, sync_status='scheduled' WHERE guid IS NOT NULL AND guid<>'' AND remote_id<>guid");
                LOGGER.info("Moved [" + moved + "] Tally identities from [ledger_def.guid] to [remote_id]");
                // On SQLite the column is kept: its index is dropped and every non-empty value is
                // blanked. A later run still finds the column, but the guid<>'' filter then
                // matches no rows.
                if(sqlite) {
                    st.execute("DROP INDEX IF EXISTS ledger_def_guid");
                    st.execute("UPDATE ledger_def SET guid='' WHERE guid<>''");
                } else {
                    // On MySQL the guid key is dropped first when it exists, and then the column
                    // is dropped. Later runs find no guid column and skip this whole block.
                    ResultSet irs = st.executeQuery("SHOW INDEX FROM ledger_def WHERE Key_name='guid'");
                    boolean idx = irs.next();
                    irs.close();
                    if(idx) st.execute("ALTER TABLE ledger_def DROP KEY guid");
                    st.execute("ALTER TABLE ledger_def DROP COLUMN guid");
                    LOGGER.info("Dropped column [guid] from [ledger_def]");
                }
            }
            st.close();
        } catch(Exception e) {
            LOGGER.error("Error retiring [ledger_def.guid] [" + e.getMessage() + "]");
        } finally {
            if(conn!=null)
                try{conn.close();}catch(SQLException ex){LOGGER.error("Error closing connection [" + ex.getMessage() + "]");}
        }
    }

    /**
     * Adds each missing name from the list as a plain text column. Existing column names are
     * lowercased before the check, while list entries are compared as given, so list entries are
     * written in lowercase.
     */
    private void ensureColumns(String table, String[] columns, boolean sqlite) {
        Connection conn = null;
        try {
            conn = ConnectionManager.getLocalDBConnection();
            Set<String> existing = new HashSet<String>();
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(sqlite?"PRAGMA table_info(" + table + ")":"SHOW COLUMNS FROM " + table);
            while(rs.next())
                existing.add(rs.getString(sqlite?"name":"Field").toLowerCase());
            rs.close();
            for(String col : columns)
                if(!existing.contains(col)) {
                    // Every missing column gets the same definition. For example, a SQLite store
                    // without gst_no receives "ALTER TABLE ledger_def ADD COLUMN gst_no TEXT
                    // COLLATE NOCASE DEFAULT ''".
                    String type = sqlite?"TEXT COLLATE NOCASE DEFAULT ''":"varchar(500) COLLATE utf8mb4_unicode_ci DEFAULT ''";
                    st.execute("ALTER TABLE " + table + " ADD COLUMN " + col + " " + type);
                    LOGGER.info("Added column [" + col + "] to [" + table + "]");
                }
            st.close();
        } catch(Exception e) {
            // Any failure abandons the remaining columns for this table and is only logged.
            LOGGER.error("Error ensuring columns on [" + table + "] [" + e.getMessage() + "]");
        } finally {
            if(conn!=null)
                try{conn.close();}catch(SQLException ex){LOGGER.error("Error closing connection [" + ex.getMessage() + "]");}
        }
    }

    /**
     * Detects existing columns the same way as ensureColumns, but each entry carries its own
     * definition: col[0] is the name, col[1] the SQLite type and col[2] the MySQL type.
     */
    private void ensureTypedColumns(String table, String[][] columns, boolean sqlite) {
        Connection conn = null;
        try {
            conn = ConnectionManager.getLocalDBConnection();
            Set<String> existing = new HashSet<String>();
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(sqlite?"PRAGMA table_info(" + table + ")":"SHOW COLUMNS FROM " + table);
            while(rs.next())
                existing.add(rs.getString(sqlite?"name":"Field").toLowerCase());
            rs.close();
            for(String[] col : columns)
                if(!existing.contains(col[0])) {
                    // For example, a SQLite transaction_def without src_tref receives "ALTER TABLE
                    // transaction_def ADD COLUMN src_tref INTEGER NOT NULL DEFAULT -1". Each NOT
                    // NULL definition carries a DEFAULT, so existing rows get that value when the
                    // column is added.
                    st.execute("ALTER TABLE " + table + " ADD COLUMN " + col[0] + " " + (sqlite?col[1]:col[2]));
                    LOGGER.info("Added column [" + col[0] + "] to [" + table + "]");
                }
            st.close();
        } catch(Exception e) {
            LOGGER.error("Error ensuring columns on [" + table + "] [" + e.getMessage() + "]");
        } finally {
            if(conn!=null)
                try{conn.close();}catch(SQLException ex){LOGGER.error("Error closing connection [" + ex.getMessage() + "]");}
        }
    }

    /**
     * Returns true when the script and every step after it finish without an escaping exception,
     * and false otherwise. The connection is closed in both cases.
     */
    public boolean buildOperationsDatabase() {
		Connection connection = null;
		try {
			// The script, voucher migration, company, sync and scanner steps share this schemaless
			// connection. The private helpers open separate connections from getLocalDBConnection.
			connection = ConnectionManager.getLocalDBSchemalessConnection();
            ScriptRunner runner = new ScriptRunner(connection, true, true);

			ClassLoader ccl = Thread.currentThread().getContextClassLoader();

            boolean sqlite = ConnectionManager.isSqlite();
            // The script is loaded from the classpath through the thread's context class loader,
            // picking the SQLite or MySQL variant.
            String eplugsql = sqlite?"db/local/eplug.sqlite.sql":"db/local/eplug.sql";

            // on SQLite the guid columns are added before the schema script runs
            if(sqlite)
                CompanyGuidSchema.addColumns(connection, true);

            // If the resource is absent, getResourceAsStream returns null and building the reader
            // throws. The build then returns false without running any upgrade.
            InputStream eplugis = ccl.getResourceAsStream(eplugsql);
            runner.runScript(new InputStreamReader(eplugis, "UTF-8"));
            eplugis.close();

            // add columns missing from older stores
            ensureColumns("ledger_def", LEDGER_CONTACT_COLUMNS, sqlite);
            // These steps run after the script, so they can add columns to the tables it creates.
            ensureTypedColumns("transaction_def", TRANSACTION_SRC_COLUMNS, sqlite);
            ensureTypedColumns("transaction_def", TRANSACTION_TYPE_NAME_COLUMNS, sqlite);
            ensureTypedColumns("transaction_type", TRANSACTION_TYPE_COLUMNS, sqlite);
            ensureTypedColumns("voucher_type", VOUCHER_TYPE_SYNC_COLUMNS, sqlite);
            ensureTypedColumns("godown_stock_def", GODOWN_STOCK_COLUMNS, sqlite);

            // migrate legacy voucher types; failures are only logged
            try {
                VoucherTypes.migrateLegacy(connection);
            } catch(Exception e) {
                LOGGER.error("Error migrating voucher types [" + e.getMessage() + "]");
            }

            CompanyNameSchema.apply(connection, sqlite);

            CompanyGuidSchema.apply(connection, sqlite);

            SyncExtras.ensureTable(connection, sqlite);

            ScannerRegistry.ensureTables(connection, sqlite);

            // move ledger_def.guid values into remote_id, then retire guid
            retireLedgerGuid(sqlite);

            // Indexes are added only after retireLedgerGuid has copied guid values into remote_id.
            ensureRemoteIdIndexes(sqlite);

            // remove duplicate master rows
            MasterRowGuard.dedupe(connection);

			return true;
		} catch(Exception e) {
			// Any exception from the script, company, sync, scanner or dedupe steps ends the
			// sequence here, skips the later steps, and is logged with its stack trace.
			LOGGER.error("Error in executing local DB creation script", e);
			return false;
		} finally {
			if(connection!=null)
				try{connection.close();}catch(SQLException e){LOGGER.error("Error closing connection [" + e.getMessage() + "]");}
		}
	}
}
