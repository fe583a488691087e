/*
 * Answers a GET with the number of ERP_UPDATES rows per category as a JSON object of string
 * counts. It is seeded with seven known categories at "0", so they appear even when they have no
 * rows. Any failure returns an empty object with status 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class ERPSyncStatusServlet
 */
public class ERPSyncStatusServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		try {

			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			
			Statement stmt = null;
			ResultSet rs = null;
			
			/*
			 * NOTE: default status
			 */
			Map<String,String> mmap = new LinkedHashMap<String, String>();
			// The linked map keeps these keys in this order in the output. Categories not listed
			// here are appended after them.
			mmap.put("ledger", "0");
			mmap.put("ledger_group", "0");
			mmap.put("stock", "0");
			mmap.put("stock_group", "0");
			mmap.put("godown", "0");
			mmap.put("godown_stock", "0");
			mmap.put("voucher", "0");

			/*
			 * NOTE: number of ERP_UPDATES rows per category
			 */
			String lqry = "SELECT COALESCE(count(*), 0) as cnt, category FROM ERP_UPDATES GROUP BY category";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(lqry);
			while(rs.next()) {
				String cat = rs.getString("category");
				// Category names are lower-cased. For example, "LEDGER" with 12 rows overwrites
				// the "ledger" default with "12".
				String catl = cat.toLowerCase();
				int cnt = rs.getInt("cnt");
				mmap.put(catl, ""+cnt);
			}
			rs.close();
			stmt.close();
			
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println(GlobalContext.jmapper.writeValueAsString(mmap));
		
		}catch(Exception e) {
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println("{}");
		}
	}
}
