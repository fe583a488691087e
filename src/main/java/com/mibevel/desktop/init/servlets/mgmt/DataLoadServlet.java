/*
 * Answers a GET with the data load jobs of the active company as JSON. The reply holds a summary
 * of complete, error and scheduled counts from a grouped query, and every job row from a second
 * query. Each query opens its own local database connection. A failure in one is logged without
 * stopping the other, and the reply is 200 with whatever was gathered.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.DataLoadLog;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet implementation class DataLoadServlet
 */
public class DataLoadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(DataLoadServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		AppContext ctxt = AppContext.INSTANCE;
		Map<String,Object> response = new HashMap<String, Object>();
		// status and msg are fixed and do not reflect whether the queries below succeeded.
		response.put("status","0");
		response.put("msg","Fetch success");
		
		Map<String, Integer> summary = new HashMap<String, Integer>();
		// Counts start at zero, so a status with no rows, or a failed summary query, still reports
		// 0.
		summary.put("complete", 0);
		summary.put("error", 0);
		summary.put("scheduled", 0);
		
		response.put("summary", summary);
		
		Connection conn;
		PreparedStatement stmt;
		ResultSet rs;
		
		Company activeCompany = ctxt.getActiveCompany();
		// The active company must be set. This lookup sits outside both try blocks, so a missing
		// company ends the request with an exception rather than an empty summary.
		String tenantName = activeCompany.getName();
		
		String qry = "SELECT STATUS, COUNT(*) as cnt FROM DATA_LOAD_JOBS WHERE tenant_name=? ";
		try {

			qry += " GROUP BY status";
			
			conn = ConnectionManager.getLocalDBConnection();
			stmt = conn.prepareStatement(qry);
			stmt.setString(1, tenantName);
			
			rs = stmt.executeQuery();
			while(rs.next()) {
				String status = rs.getString("status");
				// Statuses are matched ignoring case, and any other status is dropped. For
				// example, rows (COMPLETE, 4) and (paused, 2) give complete = 4, and the paused
				// count is lost.
				if(status.equalsIgnoreCase("complete")) {
					summary.put("complete", rs.getInt("cnt"));
				}
				if(status.equalsIgnoreCase("error")) {
					summary.put("error", rs.getInt("cnt"));
				}
				if(status.equalsIgnoreCase("scheduled")) {
					summary.put("scheduled", rs.getInt("cnt"));
				}
			}
			rs.close();
			stmt.close();
			conn.close();
		}catch(Exception e) {
			LOGGER.error("Summary fetch error ["+e.getMessage()+"]");
		}
		

		List<DataLoadLog> records = new ArrayList<DataLoadLog>();
		qry = "SELECT * FROM DATA_LOAD_JOBS WHERE tenant_name=? ";
		try {
			conn = ConnectionManager.getLocalDBConnection();
			stmt = conn.prepareStatement(qry);
			stmt.setString(1, tenantName);
			
			rs = stmt.executeQuery();
			while(rs.next()) {
				DataLoadLog log = new DataLoadLog();
				log.setId(rs.getLong("id"));
				log.setName(rs.getString("name"));
				log.setStatus(rs.getString("status"));
				log.setInputData(rs.getString("input_data"));
				log.setResultData(rs.getString("result_data"));
				// create_date and update_date must be non-null. A null one throws, and the rows
				// read before it are kept while the rest are dropped.
				log.setCreateDate(rs.getTimestamp("create_date").getTime());
				log.setUpdateDate(rs.getTimestamp("update_date").getTime());
				
				Timestamp startDate = rs.getTimestamp("start_date");
				// Start and end dates stay unset for jobs that have not started or finished yet.
				if(startDate != null) {
					log.setStartDate(startDate.getTime());
				}
				
				Timestamp endDate = rs.getTimestamp("end_date");
				if(endDate != null) {
					log.setEndDate(endDate.getTime());
				}
				
				records.add(log);
			}
			rs.close();
			stmt.close();
			conn.close();
		}catch(Exception e) {
			LOGGER.error("Fetch error",e);
		}
		
		response.put("records", records);
		ObjectMapper mapper = new ObjectMapper();
		String str = "";
		try {
			// If conversion fails, the body is an empty line with status 200.
			str = mapper.writeValueAsString(response);
		}catch(Exception e) {
			LOGGER.error("Error in job data json conversion",e);
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(str);
	}
	
}
