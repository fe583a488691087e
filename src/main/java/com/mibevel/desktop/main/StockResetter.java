/*
 * Clears stock-related data. resetAppDatabase truncates the stock, stock group, unit and godown
 * stock tables on one local connection. resetIndexes deletes the four matching index directories
 * at the paths read from configuration. main initialises logging and configuration, then runs the
 * two steps in order, each inside its own try, so the index cleanup still runs after a database
 * failure.
 */
package com.mibevel.desktop.main;

import com.mibevel.common.init.LogInitializer;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockResetter {
	private static Log LOGGER = LogFactory.getLog(StockResetter.class);
	
	public void resetAppDatabase() {
		Connection conn = null;
		try {
			conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement ps = null;

			// The truncations run one after another. The first failure skips the rest and prints
			// its stack trace, and the tables truncated before it stay empty.
			ps = conn.prepareStatement("TRUNCATE STOCK_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE STOCK_GROUP_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE UNIT_DEF");
			ps.execute();
			ps.close();
			
			ps = conn.prepareStatement("TRUNCATE GODOWN_STOCK_DEF");
			ps.execute();
			ps.close();

			// Closing an already closed JDBC Connection has no effect, so the finally block only
			// matters when a truncation throws.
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
	
	/**
	 * deleteDirectory removes each directory together with its contents. An IOException on one of
	 * them stops the remaining deletions.
	 */
	private void resetIndexes() {
		try {
			FileUtils.deleteDirectory(new File(CommonConfigStore.getStockIndexDir()));
			FileUtils.deleteDirectory(new File(CommonConfigStore.getStockGroupIndexDir()));
			FileUtils.deleteDirectory(new File(CommonConfigStore.getUnitIndexDir()));
			FileUtils.deleteDirectory(new File(CommonConfigStore.getGodownStockIndexDir()));
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void main(String[] args) {
		LogInitializer.initialize();
		CommonConfigStore.init();
		
		LOGGER.info("======== System reset started ============");
		
		StockResetter resetter = new StockResetter();
		
		try {
			resetter.resetAppDatabase();
		} catch (Exception e) {
		}
		
		LOGGER.info("^^^^ Completed app database data reset");
		
		try {
			resetter.resetIndexes();
		} catch (Exception e) {
		}
		
		LOGGER.info("======== System reset completed ============");
	}
}
