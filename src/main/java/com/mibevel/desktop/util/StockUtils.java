/*
 * Schedules a reload of a tenant's stock master through the stockDataLoadJob row in
 * DATA_LOAD_JOBS. It follows the same pattern as the ledger reload: select the row, then update it
 * to scheduled or insert it.
 */
package com.mibevel.desktop.util;

import com.mibevel.desktop.common.db.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utils for stock
 * 
 */
public final class StockUtils {

  private static Log LOGGER = LogFactory.getLog(StockUtils.class);

  /**
   * Reload stock master
   * 
   * @param tnn tenant name
   */
  public static void reloadStockMaster(String tnn) {
    try {
      // This local connection is closed once the job row is written.
      Connection conn = ConnectionManager.getLocalDBConnection();
      
      PreparedStatement stmt = conn.prepareStatement("SELECT * FROM DATA_LOAD_JOBS WHERE name='stockDataLoadJob' AND tenant_name=?");
      stmt.setString(1, tnn);
      ResultSet rs = stmt.executeQuery();
      // An existing row, the first one returned, is reset to scheduled regardless of its prior
      // status; otherwise a scheduled row is inserted.
      if(rs.next()){
        // then update the reference
        long id = rs.getLong("id");
        PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
        ps.setString(1, "scheduled");
        ps.setLong(2, id);
        ps.execute();
        ps.close();
      }else {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
        ps.setString(1, "stockDataLoadJob");
        ps.setString(2,"scheduled");
        ps.setString(3, tnn);
        ps.execute();
        ps.close();
      }
      
      rs.close();
      stmt.close();
      conn.close();
    }catch (Exception e) {
      // Errors are only logged, so the caller cannot tell whether scheduling happened.
      LOGGER.error("Error in rescheduling stock master reload [" + e.getMessage() + "]");
    }
  }
  
}
