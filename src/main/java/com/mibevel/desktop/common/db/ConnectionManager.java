/*
 * Opens a new local database connection from CommonConfigStore settings, using SqliteSupport when
 * the configured driver name contains 'sqlite' and DriverManager otherwise. Each call returns a
 * fresh connection that the caller closes.
 */
package com.mibevel.desktop.common.db;

import com.mibevel.desktop.common.config.CommonConfigStore;

import java.sql.Connection;
import java.sql.DriverManager;

public class ConnectionManager {

    public static synchronized Connection getLocalDBConnection() throws Exception {
        String driver = CommonConfigStore.getLocalDSDBJdbcDriver();
        if (SqliteSupport.isSqlite(driver)) {
            return SqliteSupport.open(CommonConfigStore.getLocalDSDBJdbcUrl());
        }

        Class.forName(driver);
        String schemaName = CommonConfigStore.getLocalDSDBSchema();
        String jdbcUrl = CommonConfigStore.getLocalDSDBJdbcUrl() + schemaName
                + "?autoReconnect=true&useSSL=false";
        String dbUser = CommonConfigStore.getLocalDSDBUser();
        String dbPass = CommonConfigStore.getLocalDSDBPassword();

        return DriverManager.getConnection(jdbcUrl, dbUser, dbPass);
    }

    public static boolean isSqlite() {
        return SqliteSupport.isSqlite(CommonConfigStore.getLocalDSDBJdbcDriver());
    }

    /**
     * Same as getLocalDBConnection but with no schema in the URL and fixed credentials; on SQLite
     * both methods open the same file.
     */
    public static synchronized Connection getLocalDBSchemalessConnection() throws Exception {
        String driver = CommonConfigStore.getLocalDSDBJdbcDriver();
        if (SqliteSupport.isSqlite(driver)) {
            return SqliteSupport.open(CommonConfigStore.getLocalDSDBJdbcUrl());
        }

        Class.forName(driver);

        String jdbcUrl = CommonConfigStore.getLocalDSDBJdbcUrl() + "?autoReconnect=true&useSSL=false";

        return DriverManager.getConnection(jdbcUrl, "root", "");
    }

}
