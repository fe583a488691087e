/*
 * Serves a JSON report of stock group sync rows for the active company from the local database,
 * optionally limited to one day or a date range on create_date. Two queries run in turn with the
 * same filters: a grouped count by sync_status fills the four-key summary, then a plain select
 * loads each matching row as a registry item. Each query has its own try block, so a failure in
 * one is only logged and leaves its part at its default (zero counts or an empty list) while the
 * other still runs. The reply is sent with HTTP 200 and a "status" of "0" whatever happened.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.registry.StockGroupRegistryItem;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

public class SyncStockGroupDataServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(SyncStockGroupDataServlet.class);
	
	/**
	 * Parses the request's compact eight-digit year-month-day parameters; a value in another shape
	 * throws ParseException.
	 */
	private SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Re-renders a parsed date in the dash-separated form compared against date(create_date) in
	 * SQL.
	 */
	private SimpleDateFormat dbdf = new SimpleDateFormat("yyyy-MM-dd");
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			
		AppContext ctxt = AppContext.INSTANCE;
		
		// dt picks a single day and wins over the range; sdt and edt are used only when dt is
		// absent and both are present, and with neither there is no date filter.
		String dt = req.getParameter("dt");
		String sdt = req.getParameter("sdt");
		String edt = req.getParameter("edt");
		
		Map<String,Object> response = new HashMap<String, Object>();
		
		response.put("status", "0");
		response.put("msg", "Fetch success");
		
		Map<String,Integer> summary = new HashMap<String, Integer>();
		
		// Seeded with zero so all four keys appear in the JSON even when no row has that status.
		summary.put("complete", 0);
		summary.put("error", 0);
		summary.put("scheduled", 0);
		summary.put("executing", 0);
		
	    response.put("summary", summary);
	    
	    // "WHERE 1" is always true, so each filter can be appended uniformly as " AND ...".
	    String qry = "SELECT sync_status, COUNT(*) as cnt FROM STOCK_GROUP_DEF WHERE 1";
	    
	    try {
		    
		    if(dt == null){
		    	if(sdt != null && edt != null){
		    		// A malformed date throws here before any query runs, so the summary keeps all
		    		// zeros.
		    		Date sdtParsed = idf.parse(sdt);
			    	Date edtParsed = idf.parse(edt);
			    	// BETWEEN includes both end days; only reformatted dates are spliced into the
			    	// text, while the tenant name is bound below.
			    	qry += " AND date(create_date) BETWEEN '"+dbdf.format(sdtParsed)+"' AND '"+dbdf.format(edtParsed)+"' ";
		    	}
		    }else{
		    	Date dtParsed = idf.parse(dt);
		    	qry += " AND date(create_date) = '"+dbdf.format( dtParsed )+"' ";
		    }
		    
		    Company activeCompany = ctxt.getActiveCompany();
			// The tenant name is the only placeholder, so it is always parameter 1.
			qry += " AND tenant_name=? GROUP BY sync_status";
		    
		    Connection conn = ConnectionManager.getLocalDBConnection();
		    PreparedStatement stmt = conn.prepareStatement(qry);
		    stmt.setString(1, activeCompany.getName());
		    ResultSet rs = stmt.executeQuery();
		    
		    while(rs.next()){
		    	
		    	// Matching ignores case; statuses outside the four keys are skipped, and a null
		    	// status throws, ending the loop with the counts read so far.
		    	String status = rs.getString("sync_status");
		    	
		    	if(status.equalsIgnoreCase("complete")){
		    		summary.put("complete", rs.getInt("cnt"));
		    	}
		    	
		    	if(status.equalsIgnoreCase("error")){
		    		summary.put("error", rs.getInt("cnt"));
		    	}
		    	
		    	if(status.equalsIgnoreCase("scheduled")){
		    		summary.put("scheduled", rs.getInt("cnt"));
		    	}
		    	
		    	if(status.equalsIgnoreCase("executing")){
		    		summary.put("executing", rs.getInt("cnt"));
		    	}
		    	
		    }
		    
		    rs.close();
		    stmt.close();
		    conn.close();
		    
	    }catch(Exception e){
	    	LOGGER.error("Summary fetch error ["+e.getMessage()+"]");
	    }
	    
	    List<StockGroupRegistryItem> records = new ArrayList<StockGroupRegistryItem>();
	    
	    // Same filters as the summary query but ungrouped and unordered, so rows come back in
	    // whatever order the database returns.
	    qry = "SELECT * FROM STOCK_GROUP_DEF WHERE 1 ";
	    
	    try {
		    
	    	if(dt == null){
		    	if(sdt != null && edt != null){
		    		Date sdtParsed = idf.parse(sdt);
			    	Date edtParsed = idf.parse(edt);
			    	qry += " AND date(create_date) BETWEEN '"+dbdf.format(sdtParsed)+"' AND '"+dbdf.format(edtParsed)+"' ";
		    	}
		    }else{
		    	Date dtParsed = idf.parse(dt);
		    	qry += " AND date(create_date) = '"+dbdf.format( dtParsed )+"' ";
		    }

	    	Company activeCompany = ctxt.getActiveCompany();
			qry += " AND tenant_name=?";
		    
		    Connection conn = ConnectionManager.getLocalDBConnection();
		    PreparedStatement stmt = conn.prepareStatement(qry);
		    stmt.setString(1, activeCompany.getName());
		    ResultSet rs = stmt.executeQuery();
		    
		    while(rs.next()){
		    	StockGroupRegistryItem log = new StockGroupRegistryItem();
		    	log.setId(rs.getLong("id"));
		    	log.setName(rs.getString("name"));
		    	log.setCode(rs.getString("code"));
		    	log.setStatus(rs.getString("sync_status"));
		    	log.setMsg(rs.getString("msg"));
		    	log.setTenantName(rs.getString("tenant_name"));
		    	// A null create_date or update_date throws here, so records keeps only the rows
		    	// read before that one.
		    	log.setCreateDate(rs.getTimestamp("create_date").getTime());
		    	log.setUpdateDate(rs.getTimestamp("update_date").getTime());
		    	records.add(log);
		    }
		    
		    rs.close();
		    stmt.close();
		    conn.close();
		    
	    }catch(Exception e){
	    	LOGGER.error("Records fetch error ["+e.getMessage()+"]");
	    }
	    
	    // Added even after a failure, so "records" is always present, possibly as an empty list.
	    response.put("records", records);
	    
	    ObjectMapper mapper = new ObjectMapper();
	    
	    String str = "";
	    
	    try{
	    	// If serialization fails the body is just an empty line.
	    	str = mapper.writeValueAsString(response);
	    }catch(Exception e){
	    	LOGGER.error("Error in job data json conversion", e);
	    }
	    
	    resp.setStatus(200);
	    
	    resp.getWriter().println(str);
	    
	}

}
