/*
 * Builds the local database in a per-test temp home and checks two behaviours. First, building
 * twice logs no ERROR-or-worse message from the test thread and leaves the sqlite_master text
 * unchanged. Second, SystemReset.main empties every table in SYSTEM_RESET_TABLES while a
 * LICENSE_DEF row survives. build sets the home property and reinitialises config before each
 * build, so each test works on its own database file.
 */
package com.mibevel.desktop.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local database as the agent builds it at start (shipped settings and schema), and the
 * SystemReset program run against it.
 */
class LocalDatabaseTest {

    /**
     * JUnit supplies a new directory per test method, so the two tests never share a database.
     */
    @TempDir
    Path home;

    /**
     * Each listed table gets one row before the reset and must have none after; LICENSE_DEF is
     * left out and serves as the control.
     */
    static final String[] SYSTEM_RESET_TABLES = {"DATA_LOAD_JOBS", "ERP_UPDATES", "KEEP_ALIVE_LOG", "USER_MASTER",
            "USER_PREFERENCES", "VOUCHER_LOAD_QUEUE", "SYSTEM_CONFIG", "TRANSACTION_DEF", "TRANSACTION_LEDGER",
            "TRANSACTION_ITEM", "TRANSACTION_TYPE", "STOCK_DEF", "STOCK_GROUP_DEF", "LEDGER_DEF", "LEDGER_GROUP_DEF",
            "UNIT_DEF", "GODOWN_DEF", "COMPANY_DETAILS", "GODOWN_STOCK_DEF"};

    @Test
    void secondBuildLogsNoErrorAndChangesNothing() throws Exception {
        List<String> errors = new ArrayList<>();
        // Only events logged on the test thread count, so errors from other threads do not fail
        // this check.
        Thread self = Thread.currentThread();
        AppenderSkeleton catcher = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                // isGreaterOrEqual(Level.ERROR) catches both ERROR and FATAL; the rendered message
                // is kept so a failure shows the text.
                if (Thread.currentThread() == self && e.getLevel().isGreaterOrEqual(Level.ERROR)) errors.add(e.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        Logger.getRootLogger().addAppender(catcher);
        try {
            build();
            String first = schema();
            build();
            assertEquals(first, schema());
        } finally {
            Logger.getRootLogger().removeAppender(catcher);
        }
        // Compared with an empty list so that any caught messages are printed when the assertion
        // fails.
        assertEquals(List.of(), errors);
        assertTrue(Files.exists(home.resolve("data/eplug.db")));
    }

    @Test
    void systemResetEmptiesTheTablesItNames() throws Exception {
        build();
        try (Connection c = ConnectionManager.getLocalDBConnection(); Statement st = c.createStatement()) {
            // DEFAULT VALUES inserts a single row made only of column defaults, which gives each
            // table something for the reset to remove.
            for (String t : SYSTEM_RESET_TABLES) st.execute("INSERT INTO " + t + " DEFAULT VALUES");
            st.execute("INSERT INTO LICENSE_DEF DEFAULT VALUES");
        }
        SystemReset.main(new String[0]);
        // Resetting the log4j configuration closes the appenders, so the log file is flushed
        // before it is read below.
        LogManager.resetConfiguration();
        try (Connection c = ConnectionManager.getLocalDBConnection(); Statement st = c.createStatement()) {
            for (String t : SYSTEM_RESET_TABLES) assertEquals(0, count(st, t), t);
            assertEquals(1, count(st, "LICENSE_DEF"));
        }
        // The reset writes its completion line to logs/eplug.default.log under the home.
        assertTrue(Files.readString(home.resolve("logs/eplug.default.log")).contains("System reset completed"));
    }

    void build() {
        System.setProperty("closebee.home", home.toString());
        CommonConfigStore.init();
        assertTrue(new InfraBuilder().buildOperationsDatabase());
    }

    static String schema() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The query orders by type and name so two reads compare line by line; only type and sql
        // are appended, and a null sql is appended as "null".
        try (Connection c = ConnectionManager.getLocalDBConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT type, name, sql FROM sqlite_master ORDER BY type, name")) {
            while (rs.next()) sb.append(rs.getString(1)).append(' ').append(rs.getString(3)).append('\n');
        }
        return sb.toString();
    }

    /**
     * Expects the table to exist; the single row of COUNT(*) is read as an int.
     */
    static int count(Statement st, String table) throws Exception {
        try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
