package com.mibevel.desktop.common.db;

import java.sql.Connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActiveConnectionFactory {
    private static Log LOGGER = LogFactory.getLog(ActiveConnectionFactory.class);

    /*
     * Shared connection for long running work. It is reopened when it is missing,
     * closed or no longer valid.
     */
    private static Connection localConnection = null;

    /**
     * Returns the shared connection, reopening it when needed. If reopening throws, the error is
     * logged and the old value is returned, which may be null or closed.
     */
    public static synchronized Connection getLongRunningLocalConnection() {
        try {
            if (localConnection == null || localConnection.isClosed() || !localConnection.isValid(1)) {
                localConnection = ConnectionManager.getLocalDBConnection();
            }
        } catch (Exception e) {
            LOGGER.error("Error in fetching local connection", e);
        }
        return localConnection;
    }
}
