/*
 * Clears transaction data only. resetAppDatabase truncates the voucher load queue and the
 * transaction header, ledger and item tables on one local connection, leaving masters and
 * configuration in place. main initialises logging and configuration, runs the reset, and logs its
 * start and end.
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

public class TransactionReset {

	private static Log LOGGER = LogFactory.getLog(TransactionReset.class);
	
	public void resetAppDatabase() {
		Connection conn = null;
		try {
			conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement ps = null;

			// A failure on any table prints the trace and skips the tables after it. main still
			// logs completion because the exception never leaves this method.
			ps = conn.prepareStatement("TRUNCATE VOUCHER_LOAD_QUEUE");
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
		
		LOGGER.info("======== Transaction reset started ============");
		
		TransactionReset resetter = new TransactionReset();
		
		try {
			resetter.resetAppDatabase();
		} catch (Exception e) {
		}
		
		LOGGER.info("======== Transaction reset completed ============");
	}
	
}
