/*
 * Empties the local application database for a full reset. resetAppDatabase truncates nineteen
 * tables in a fixed order on a single connection, covering job, update and keep-alive logs, users
 * and preferences, system configuration, transactions and their types, and the stock, ledger,
 * unit, godown and company masters. main initialises logging and configuration, runs the reset,
 * and then logs completion. Unlike StockResetter it leaves index directories alone.
 */
package com.mibevel.desktop.main;

import com.mibevel.common.init.LogInitializer;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemReset {
	private static Log LOGGER = LogFactory.getLog(SystemReset.class);
	
	public void resetAppDatabase() {
		Connection conn = null;
		try {
			conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement ps = null;

			// Each TRUNCATE is prepared, run and closed before the next one starts. A failure on
			// any table prints the stack trace and skips every later table, leaving the earlier
			// ones already empty.
			ps = conn.prepareStatement("TRUNCATE DATA_LOAD_JOBS");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE ERP_UPDATES");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE KEEP_ALIVE_LOG");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE USER_MASTER");
			ps.execute();
			ps.close();

			ps = conn.prepareStatement("TRUNCATE USER_PREFERENCES");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE VOUCHER_LOAD_QUEUE");
			ps.execute();
			ps.close();

			ps = conn.prepareStatement("TRUNCATE SYSTEM_CONFIG");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE TRANSACTION_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE TRANSACTION_LEDGER");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE TRANSACTION_ITEM");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE TRANSACTION_TYPE");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE STOCK_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE STOCK_GROUP_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE LEDGER_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE LEDGER_GROUP_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE UNIT_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE GODOWN_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE COMPANY_DETAILS");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE GODOWN_STOCK_DEF");
			ps.execute();
			ps.close();
			
			// Closing an already closed JDBC Connection has no effect, so the close in finally
			// only matters when a truncation throws.
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {

				}
			}
		}
	}
	
	
	public static void main(String[] args) {
		LogInitializer.initialize();
		CommonConfigStore.init();
		
		LOGGER.info("======== System reset started ============");
		
		SystemReset resetter = new SystemReset();
		
		try {
			resetter.resetAppDatabase();
		} catch (Exception e) {
		}
		
		// Both completion messages are logged whatever happened, because resetAppDatabase catches
		// every exception itself.
		LOGGER.info("^^^^ Completed app database data reset");
		LOGGER.info("======== System reset completed ============");
	}
}
