/*
 * Reads and writes StockUnit rows in the local UNIT_DEF table, scoped by tenant name. log inserts
 * a unit when no row carries its id, updateLog records sync status and message, and the loaders
 * rebuild units through resolveStockUnit. Each method uses the long-running connection from
 * ActiveConnectionFactory without closing it, and logs and swallows any exception.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionTypeManager {

  private static Log LOGGER = LogFactory.getLog(TransactionTypeManager.class);
  
  /**
   * Log the unit being loaded
   * 
   * @param unit unit
   */
  public static void log(StockUnit unit) {
    try {
      Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
      Statement stmt = conn.createStatement();
      // The existence check uses the unit's own id, quoted into the SQL text; LIMIT 1 because only
      // presence matters.
      ResultSet rs = stmt.executeQuery("SELECT * FROM UNIT_DEF WHERE id='" + unit.getId() + "' LIMIT 1");
      
      if(!rs.next()){
        // The id is not written, so the new row gets a database-assigned id; a later call with the
        // same unchanged unit id that still matches no row inserts again.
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

      // create_date is assigned to itself, leaving it unchanged; WHERE is keyed by uid, and oref
      // takes id.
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
   * Returns all UNIT_DEF rows for the company's name as tenant. If the query fails midway, the
   * rows read so far are still returned, so the list is never null.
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
      // Descending id with LIMIT 1 returns the newest row among duplicates of a name within a
      // tenant.
      qry = "SELECT * FROM UNIT_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1";
      PreparedStatement stmt = conn.prepareStatement(qry);
      stmt.setString(1, name);
      stmt.setString(2, tnn);
      ResultSet rs = stmt.executeQuery();
      
      // At most one pass; with no match the empty StockUnit above is returned, never null.
      while(rs.next()) {
        su = resolveStockUnit(rs);
      }
    } catch (Exception e) {
      LOGGER.error("Stock load by name failed [" + e.getMessage() + "] qry[" + qry +"]");
    }
    return su;
  }
  
  /**
   * Copies the row's id, name, code, tenant_name, sync_status and src onto a new unit. A read
   * error halts the copying, is logged, and the partial unit is returned.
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
