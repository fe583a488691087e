/*
 * Counts rows per sync status in seven local tables and returns all counts as one JSON object,
 * giving a picture of how far cloud sync has progressed. doGet runs the same grouped count query
 * against each table over one long-running local connection. It folds each result into a map from
 * lowercased status to count, adds a total, and nests the seven maps under fixed keys. Any
 * exception along the way replaces the whole reply with an empty object, still sent with status
 * 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CloudSyncStatusServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L; 

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		try {
		
		Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
		Statement stmt = null;
		ResultSet rs = null;
		
		int total = 0;
		
		// Each result row holds one distinct sync_status and its row count; an empty table returns
		// no groups, so its map ends up holding only total "0".
		String lqry = "SELECT COALESCE(count(*), 0) as cnt, sync_status FROM LEDGER_DEF group BY sync_status";
		Map<String, String> lmap = new HashMap<String, String>();
		
		stmt = conn.createStatement();
		rs = stmt.executeQuery(lqry);
		
		total = 0;
		while (rs.next()) {
			// Statuses are lowercased before use as keys, so groups that differ only in case share
			// one key and the later row's count replaces the earlier, while total still adds both.
			// Counts are stored as strings. Example: rows (5, COMPLETE) and (2, pending) give
			// {complete: "5", pending: "2", total: "7"}.
			String status = rs.getString("sync_status").toLowerCase();
			int cnt = rs.getInt("cnt");
			lmap.put(status, "" + cnt);
			total += cnt;
		}
		// The total key is written after the loop, so it overrides any status that is itself named
		// total.
		lmap.put("total", "" + total);
		
		rs.close();
		stmt.close();
		
		
		String lgqry = "SELECT COALESCE(count(*), 0) as cnt, sync_status FROM LEDGER_GROUP_DEF group BY sync_status";
		Map<String, String> lgmap = new HashMap<String, String>();
		
		stmt = conn.createStatement();
		rs = stmt.executeQuery(lgqry);
		
		// Total is reset before each table so every map's total covers only its own table.
		total = 0;
		while (rs.next()) {
			String status = rs.getString("sync_status").toLowerCase();
			int cnt = rs.getInt("cnt");
			lgmap.put(status, "" + cnt);
			total += cnt;
		}
		lgmap.put("total", "" + total);
		
		rs.close();
		stmt.close();
		
		
		String sqry = "SELECT COALESCE(count(*), 0) as cnt, sync_status FROM STOCK_DEF group BY sync_status";
		Map<String, String> smap = new HashMap<String, String>();
		
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sqry);
		
		total = 0;
		while (rs.next()) {
			String status = rs.getString("sync_status").toLowerCase();
			int cnt = rs.getInt("cnt");
			smap.put(status, "" + cnt);
			total += cnt;
		}
		smap.put("total", "" + total);
		
		rs.close();
		stmt.close();
		
		
		String sgqry = "SELECT COALESCE(count(*), 0) as cnt, sync_status FROM STOCK_GROUP_DEF group BY sync_status";
		Map<String, String> sgmap = new HashMap<String, String>();
		
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sgqry);
		
		total = 0;
		while (rs.next()) {
			String status = rs.getString("sync_status").toLowerCase();
			int cnt = rs.getInt("cnt");
			sgmap.put(status, "" + cnt);
			total += cnt;
		}
		sgmap.put("total", "" + total);
		
		rs.close();
		stmt.close();
		
		
		String gqry = "SELECT COALESCE(count(*), 0) as cnt, sync_status FROM GODOWN_DEF group BY sync_status";
		Map<String, String> gmap = new HashMap<String, String>();
		
		stmt = conn.createStatement();
		rs = stmt.executeQuery(gqry);
		
		total = 0;
		while (rs.next()) {
			String status = rs.getString("sync_status").toLowerCase();
			int cnt = rs.getInt("cnt");
			gmap.put(status, "" + cnt);
			total += cnt;
		}
		gmap.put("total", "" + total);
		
		rs.close();
		stmt.close();
		
		
		String gsqry = "SELECT COALESCE(count(*), 0) as cnt, sync_status FROM GODOWN_STOCK_DEF group BY sync_status";
		Map<String, String> gsmap = new HashMap<String, String>();
		
		stmt = conn.createStatement();
		rs = stmt.executeQuery(gsqry);
		
		total = 0;
		while (rs.next()) {
			String status = rs.getString("sync_status").toLowerCase();
			int cnt = rs.getInt("cnt");
			gsmap.put(status, "" + cnt);
			total += cnt;
		}
		gsmap.put("total", "" + total);
		
		rs.close();
		stmt.close();
		
		
		String vqry = "SELECT COALESCE(count(*), 0) as cnt, sync_status FROM transaction_def group BY sync_status";
		Map<String, String> vmap = new HashMap<String, String>();
		
		stmt = conn.createStatement();
		rs = stmt.executeQuery(vqry);
		
		total = 0;
		while (rs.next()) {
			String status = rs.getString("sync_status").toLowerCase();
			int cnt = rs.getInt("cnt");
			vmap.put(status, "" + cnt);
			total += cnt;
		}
		vmap.put("total", "" + total);
		
		rs.close();
		stmt.close();
		
		// The outer keys name the domain each table backs; the voucher entry comes from
		// transaction_def.
		Map<String, Map<String, String>> mmap = new HashMap<String, Map<String,String>>();
		
		mmap.put("ledger", lmap);
		mmap.put("ledger_group", lgmap);
		mmap.put("stock", smap);
		mmap.put("stock_group", sgmap);
		mmap.put("godown", gmap);
		mmap.put("godown_stock", gsmap);
		mmap.put("voucher", vmap);
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(GlobalContext.jmapper.writeValueAsString(mmap));
		
		} catch (Exception e) {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println("{}");
		}
	}
}
