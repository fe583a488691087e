/*
 * Keeps stock unit rows in the local UNIT_DEF table, scoped by tenant name. log inserts a unit
 * when no row matches the id MasterRowGuard resolves, updateLog writes sync status and message
 * onto a row, and both loaders rebuild units through resolveStockUnit. Every method uses the
 * long-running connection from ActiveConnectionFactory without closing it, and logs and swallows
 * any exception, so callers get no failure signal.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.MasterRowGuard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockUnitManager {

  private static Log LOGGER = LogFactory.getLog(StockUnitManager.class);
  
  /**
   * Log the unit being loaded
   * 
   * @param unit unit
   */
  public static void log(StockUnit unit) {
    try {
      Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();

      // The lookup below keys on the id MasterRowGuard resolves from the unit's id, tenant and
      // name, not on the unit's own id.
      long existing = MasterRowGuard.resolveId(conn, "UNIT_DEF",
          unit.getId(), unit.getTenantName(), unit.getName(), null);
      Statement stmt = conn.createStatement();
      
      // Only a long is concatenated, so the query text is always numeric; LIMIT 1 because only
      // existence matters.
      ResultSet rs = stmt.executeQuery("SELECT * FROM UNIT_DEF WHERE id=" + existing + " LIMIT 1");
      if(!rs.next()){
        // No id is written, so the new row's id comes from the database and unlisted columns are
        // left to the table's defaults.
        PreparedStatement ps = conn.prepareStatement("INSERT INTO UNIT_DEF (name, code, tenant_name)" + " VALUES (?,?,?)");
        ps.setString(1, unit.getName());
        ps.setString(2, unit.getCode());
        ps.setString(3, unit.getTenantName());
        ps.execute();
        ps.close();
      }
      rs.close();
      stmt.close();
    } catch (Exception e) {
      LOGGER.error("Unit registry log failed [" + e.getMessage() + "]");
    }
  }

  /**
   * Update unit log
   * 
   * @param id rowid
   * @param status status
   * @param msg msg
   * @param uid unique id
   */
  public static void updateLog(long id, String status, String msg, long uid){
    try {
      Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();

      // create_date is assigned to itself, leaving its value unchanged; the row key in WHERE is
      // bound from uid, while oref takes id.
      PreparedStatement ps = conn.prepareStatement("UPDATE UNIT_DEF SET sync_status=?, msg=?, oref=?, create_date=create_date WHERE id=?");
      ps.setString(1, status);
      ps.setString(2, msg);
      ps.setLong(3, id);
      ps.setLong(4, uid);
      ps.execute();
      ps.close();
    } catch (Exception e) {
      LOGGER.error("Unit registry log failed [" + e.getMessage() + "]");
    }
  }
  
  /**
   * Returns every UNIT_DEF row whose tenant_name equals the company's name. If the query fails
   * midway, the rows read so far are still returned, so the list may be partial or empty but is
   * never null.
   */
  public static List<StockUnit> loadByCompany(Company c){
    List<StockUnit> items = new ArrayList<StockUnit>();
    try {
      Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
      PreparedStatement stmt = conn.prepareStatement("SELECT * FROM UNIT_DEF WHERE tenant_name=?");
      stmt.setString(1, c.getName());
      ResultSet rs = stmt.executeQuery();
      
      while(rs.next()) {
        items.add(resolveStockUnit(rs));
      }
    } catch (Exception e) {
      LOGGER.error("Stock load all by company failed [" + e.getMessage() + "]");
    }
    return items;
  }
  
  /**
   * Load by name
   * 
   * @param name name
   * @param tnn tenant name
   * @return the unit, empty when none is found
   */
  public static StockUnit loadByName(String name, String tnn){
    StockUnit su = new StockUnit();
    String qry = "";
    try {
      Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
      // Descending id with LIMIT 1 picks the newest row when a name repeats in a tenant; with
      // matching ids 4 and 9, row 9 is returned.
      qry = "SELECT * FROM UNIT_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1";
      PreparedStatement stmt = conn.prepareStatement(qry);
      stmt.setString(1, name);
      stmt.setString(2, tnn);
      ResultSet rs = stmt.executeQuery();
      
      // Runs at most once; with no match su stays the empty StockUnit made above, never null.
      while(rs.next()) {
        su = resolveStockUnit(rs);
      }
    } catch (Exception e) {
      LOGGER.error("Stock load by name failed [" + e.getMessage() + "] qry[" + qry +"]");
    }
    return su;
  }
  
  /**
   * Copies id, name, code, tenant_name, sync_status and src onto a new unit. A read error stops
   * the copying there, is logged with whatever name was set, and the partly filled unit is still
   * returned.
   */
  private static synchronized StockUnit resolveStockUnit(ResultSet rs){
    StockUnit su = new StockUnit();
    try {
      su.setId(rs.getLong("id"));
      su.setName(rs.getString("name"));
      su.setCode(rs.getString("code"));
      su.setTenantName(rs.getString("tenant_name"));
      su.setSyncStatus(rs.getString("sync_status"));
      su.setSource(rs.getString("src"));
    } catch (Exception e) {
      LOGGER.error("Stock db resolve failed [" + e.getMessage() + "] for [" + su.getName() + "]");
    }
    return su;
  }
}
