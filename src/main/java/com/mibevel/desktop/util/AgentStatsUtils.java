/*
 * Gathers per-status row counts from the local sync tables and serializes them, with a timestamp,
 * into one JSON string. buildStatsJson runs countByStatus once per table on a single long-running
 * connection and nests each result under a group key. Any query or serialization error propagates
 * to the caller.
 */
package com.mibevel.desktop.util;

import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the agent's operations stats JSON payload (master-load, voucher-queue,
 * erp-update and transaction status buckets).
 */
public final class AgentStatsUtils {

  /**
   * Counts rows per distinct statusColumn value, keyed by the lower-cased status with null
   * becoming "unknown", plus a "total" entry, all as strings. E.g. 3 "Synced" rows and 2 null ones
   * give {synced=3, unknown=2, total=5}; an empty table gives only {total=0}. Table and column are
   * spliced into the SQL, and buildStatsJson passes only fixed names.
   */
  private static Map<String, String> countByStatus(Connection conn, String table, String statusColumn) throws Exception{
    Map<String, String> map = new HashMap<String, String>();
    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery("SELECT COALESCE(count(*), 0) as cnt, " + statusColumn + " FROM " + table + " group BY " + statusColumn);
    int total = 0;
    while(rs.next()) {
      String status = rs.getString(statusColumn);
      status = status != null ? status.toLowerCase() : "unknown";
      int cnt = rs.getInt("cnt");
      map.put(status, "" + cnt);
      total += cnt;
    }
    map.put("total", "" + total);
    rs.close();
    stmt.close();
    return map;
  }

  /**
   * Builds the operations stats JSON as a string
   * 
   * @return JSON string
   * @throws Exception if the query or serialization fails
   */
  public static String buildStatsJson() throws Exception {
    // This one connection serves all nine count queries and is not closed here.
    Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();

    Map<String,Map<String, String>> masterLoad = new HashMap<String, Map<String, String>>();
    masterLoad.put("ledger", countByStatus(conn, "LEDGER_DEF", "sync_status"));
    masterLoad.put("ledger_group", countByStatus(conn, "LEDGER_GROUP_DEF", "sync_status"));
    masterLoad.put("stock", countByStatus(conn, "STOCK_DEF", "sync_status"));
    masterLoad.put("stock_group", countByStatus(conn, "STOCK_GROUP_DEF", "sync_status"));
    masterLoad.put("godown", countByStatus(conn, "GODOWN_DEF", "sync_status"));
    masterLoad.put("godown_stock", countByStatus(conn, "GODOWN_STOCK_DEF", "sync_status"));

    Map<String,Map<String, String>> voucherQueue = new HashMap<String, Map<String, String>>();
    voucherQueue.put("voucher_load_queue", countByStatus(conn, "VOUCHER_LOAD_QUEUE", "status"));

    Map<String,Map<String, String>> erpUpdate = new HashMap<String, Map<String, String>>();
    erpUpdate.put("erp_updates", countByStatus(conn, "ERP_UPDATES", "status"));

    Map<String,Map<String, String>> transactionStatus = new HashMap<String, Map<String, String>>();
    transactionStatus.put("transactions", countByStatus(conn, "TRANSACTION_DEF", "sync_status"));

    Map<String, Object> stats = new HashMap<String, Object>();
    stats.put("masterLoad", masterLoad);
    stats.put("voucherQueue", voucherQueue);
    stats.put("erpUpdate", erpUpdate);
    stats.put("transactionStatus", transactionStatus);
    // ts is the build time in epoch milliseconds, letting readers tell how fresh the counts are.
    stats.put("ts", System.currentTimeMillis());

    return GlobalContext.jmapper.writeValueAsString(stats);
  }
}
