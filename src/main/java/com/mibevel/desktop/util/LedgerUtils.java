/*
 * Schedules a reload of a tenant's ledger master by marking its ledgerDataLoadJob row in
 * DATA_LOAD_JOBS as scheduled, creating the row when absent. LedgerMasterGap's default trigger
 * calls it.
 */
package com.mibevel.desktop.util;

import com.mibevel.desktop.common.db.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerUtils {

  private static Log LOGGER = LogFactory.getLog(LedgerUtils.class);

  public static void reloadLedgerMaster(String tenantName) {
    try {
      // Unlike the long-running connections used elsewhere, this one is closed at the end of the
      // success path.
      Connection conn = ConnectionManager.getLocalDBConnection();
      
      // check for existence
      PreparedStatement stmt = conn.prepareStatement("SELECT * FROM DATA_LOAD_JOBS WHERE name='ledgerDataLoadJob' AND tenant_name=?");
      stmt.setString(1, tenantName);
      ResultSet rs = stmt.executeQuery();
      // Only the first matching job row is set to scheduled, whatever its current status; with no
      // row, a new scheduled one is inserted.
      if(rs.next()){
        long id = rs.getLong("id");
        PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
        ps.setString(1, "scheduled");
        ps.setLong(2, id);
        ps.execute();
        ps.close();
      }else {
        PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
        ps.setString(1, "ledgerDataLoadJob");
        ps.setString(2,"scheduled");
        ps.setString(3, tenantName);
        ps.execute();
        ps.close();
      }
      
      rs.close();
      stmt.close();
      conn.close();
    }catch (Exception e) {
      LOGGER.error("Error in scheduling ledger load [" + e.getMessage() + "]");
    }
  }
}
