/*
 * Reports keep-alive status for a day or a day range as JSON: a summary of up and down counts plus
 * up to 25000 individual log rows. Two separate queries run on their own connections, and each
 * builds the same date filter from the "dt", "sdt" and "edt" parameters. "dt" wins over the range,
 * and with neither parameter every date is included. A failure in either query is logged and
 * leaves that part at its defaults, so the reply is still sent with status 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.KeepAliveLog;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UptimeDataServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(UptimeDataServlet.class);
	
	/**
	 * Incoming day parameters are parsed in compact eight-digit form and reformatted with dbdf
	 * into the dashed form used in the SQL date comparison.
	 */
	private SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
	
	private SimpleDateFormat dbdf = new SimpleDateFormat("yyyy-MM-dd");
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String dt = req.getParameter("dt");
		String sdt = req.getParameter("sdt");
		String edt = req.getParameter("edt");
		
		String process = "TALLY";
				
		// "WHERE 1" is always true, so each optional filter can be appended with a leading AND.
		String qry = "SELECT STATUS, COUNT(*) as cnt FROM KEEP_ALIVE_LOG WHERE 1 ";
		
		Map<String, Object> response = new HashMap<String, Object>();
		response.put("status", "0");
		response.put("msg", "Fetch success");
		
		Map<String, Integer> summary = new HashMap<String, Integer>();
		// These zero defaults remain when no row has that status or when the query fails.
		summary.put("up", 0);
		summary.put("down", 0);
		
		response.put("summary", summary);
		
		ObjectMapper mapper = new ObjectMapper();
		String str = "";
		
		try {
			if(dt == null) {
				if(sdt != null && edt != null) {
					Date sdtParsed = idf.parse(sdt);
					Date edtParsed = idf.parse(edt);
					// BETWEEN is inclusive, so both end days are counted, and the range applies
					// only when both ends are given.
					qry += (" AND date(create_date) BETWEEN '" + dbdf.format(sdtParsed) + "' AND '" + dbdf.format(edtParsed) + "'");
				}
			} else {
				Date dtParsed = idf.parse(dt);
				qry += (" AND date(create_date) = '" + dbdf.format(dtParsed) + "'");
			}
			
			qry += " GROUP BY STATUS";
			Connection conn = ConnectionManager.getLocalDBConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(qry);
			
			while(rs.next()) {
				int status = rs.getInt("status");
				// Status 1 counts as up and 0 as down; any other status value is left out of the
				// summary.
				if(status == 1) {
					summary.put("up", rs.getInt("cnt"));
				}
				if(status == 0) {
					summary.put("down", rs.getInt("cnt"));
				}
			}
			
			rs.close();
			stmt.close();
			conn.close();
		} catch(Exception e) {
			LOGGER.error("Fetch error", e);
		}
		
		List<KeepAliveLog> records = new ArrayList<KeepAliveLog>();
		
		// This second query reuses the date filter but, unlike the summary, also limits rows to
		// the fixed process value.
		qry = "SELECT * FROM KEEP_ALIVE_LOG WHERE 1";
		
		try {
			if(dt == null) {
				if(sdt != null && edt != null) {
					Date sdtParsed = idf.parse(sdt);
					Date edtParsed = idf.parse(edt);
					qry += (" AND date(create_date) BETWEEN '" + dbdf.format(sdtParsed) + "' AND '" + dbdf.format(edtParsed) + "' ");
				}
			} else {
				Date dtParsed = idf.parse(dt);
				qry += (" AND date(create_date) = '" + dbdf.format(dtParsed) + "'");
			}
			
			qry += " AND process='" + process + "'";
			
			// Rows come newest first, capped at 25000.
			qry += " ORDER BY create_date desc LIMIT 25000";
			
			Connection conn = ConnectionManager.getLocalDBConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(qry);
			
			while(rs.next()) {
				KeepAliveLog log = new KeepAliveLog();
				log.setId(rs.getLong("id"));
				log.setProcess(rs.getString("process"));
				log.setStatus(rs.getInt("status"));
				
				// The timestamp is stored as epoch milliseconds.
				log.setCreateDate(rs.getTimestamp("create_date").getTime());
				
				records.add(log);
			}
			
			rs.close();
			stmt.close();
			conn.close();
		} catch(Exception e) {
			LOGGER.error("Fetch error", e);
		}
		
		// Rows read before a failure stay in the list, so a partial list can be returned.
		response.put("records", records);
		
		try {
			str = mapper.writeValueAsString(response);
		} catch(Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		
		resp.setStatus(200);
		resp.getWriter().println(str);
	}
}
