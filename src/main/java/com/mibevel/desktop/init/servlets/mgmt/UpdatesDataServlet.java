/*
 * Serves a JSON report of ERP update log entries for the active company, filtered optionally by
 * day or date range on create_date, by category and by status. As in the sync report servlets, a
 * grouped count by status fills the summary and a second query loads the rows, each step catching
 * and logging its own errors. Here the category and status filters are bound as placeholders
 * collected in a list whose order must match the "?" marks. Records come back newest first, and
 * the reply is always HTTP 200 with a "status" of "0".
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.ERPUpdateLog;
import com.mibevel.common.model.erp.Company;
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

public class UpdatesDataServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(UpdatesDataServlet.class);
	
	/**
	 * Parses the eight-digit year-month-day dt, sdt and edt parameters.
	 */
	private SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Formats parsed dates in the dash-separated form compared with date(create_date).
	 */
	private SimpleDateFormat dbdf = new SimpleDateFormat("yyyy-MM-dd");
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			
		String dt = req.getParameter("dt");
		String sdt = req.getParameter("sdt");
		String edt = req.getParameter("edt");
		// cat is matched upper-cased, while st is matched exactly as sent.
		String cat = req.getParameter("cat");
		String st = req.getParameter("st");
		
		Map<String,Object> response = new HashMap<String, Object>();
		
		response.put("status", "0");
		response.put("msg", "Fetch success");
		
		Map<String,Integer> summary = new HashMap<String, Integer>();
		
		summary.put("complete", 0);
		summary.put("error", 0);
		summary.put("scheduled", 0);
		summary.put("executing", 0);
		
	    response.put("summary", summary);
	    
	    AppContext ctxt = AppContext.INSTANCE;
	    
	    if(cat != null){
	    	// Upper-cased once here so both queries use the same category value.
	    	cat = cat.toUpperCase();
	    }
	    
	    String qry = "SELECT STATUS, COUNT(*) as cnt FROM ERP_UPDATES WHERE 1";
	    
	    try {
		    
	    	// values bound to the query placeholders, in order
	    	List<String> params = new ArrayList<String>();
	    	
		    // dt wins over the range; the range needs both sdt and edt, and a malformed date
		    // throws before the query runs.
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
		    
		    // Each "?" appended to qry is paired with a params entry in the same order, because
		    // binding below is purely positional.
		    if(cat != null){
		    	qry += " AND category=? ";
		    	params.add(cat);
		    }
		    
		    if(st != null){
		    	qry += " AND status=? ";
		    	params.add(st);
		    }
		    
		    Company activeCompany = ctxt.getActiveCompany();
			qry += " AND tenant_name=? GROUP BY status";
			// The tenant name is always last: with cat and st given, params is cat, st, tenant,
			// bound to indices 1, 2 and 3.
			params.add(activeCompany.getName());
		    
		    Connection conn = ConnectionManager.getLocalDBConnection();
		    PreparedStatement stmt = conn.prepareStatement(qry);
		    for(int i = 0; i < params.size(); i++){
		    	stmt.setString(i + 1, params.get(i));
		    }
		    ResultSet rs = stmt.executeQuery();
		    
		    while(rs.next()){
		    	
		    	// Lower-cased first, so matching ignores case; a null status throws and ends the
		    	// loop with earlier counts kept.
		    	String status = rs.getString("status").toLowerCase();
		    	
		    	// "success" and "failure" rows add keys of those names beside the four seeded
		    	// ones, so "complete" and "error" stay zero.
		    	if(status.equals("success")){
		    		summary.put("success", rs.getInt("cnt"));
		    	}
		    	
		    	if(status.equals("failure")){
		    		summary.put("failure", rs.getInt("cnt"));
		    	}
		    	
		    	// Pending and scheduled rows share one key, and the later row's count replaces the
		    	// earlier: with pending 3 read before scheduled 5, the value is 5.
		    	if(status.equals("scheduled") || status.equals("pending")){
		    		summary.put("scheduled", rs.getInt("cnt"));
		    	}
		    	
		    	if(status.equals("executing")){
		    		summary.put("executing", rs.getInt("cnt"));
		    	}
		    	
		    }
		    
		    rs.close();
		    stmt.close();
		    conn.close();
		    
	    }catch(Exception e){
	    	LOGGER.error("Summary fetch error ["+e.getMessage()+"]");
	    }
	    
	    List<ERPUpdateLog> records = new ArrayList<ERPUpdateLog>();
	    
	    qry = "SELECT * FROM ERP_UPDATES WHERE 1 ";
	    
	    try {
		    
	    	List<String> params = new ArrayList<String>();
	    	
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

	    	if(cat != null){
		    	qry += " AND category=? ";
		    	params.add(cat);
		    }
	    	
	    	if(st != null){
		    	qry += " AND status=? ";
		    	params.add(st);
		    }

	    	Company activeCompany = ctxt.getActiveCompany();
			// Sorted by create_date descending so the newest entries come first.
			qry += " AND tenant_name=? ORDER BY create_date desc ";
			params.add(activeCompany.getName());
		    
		    Connection conn = ConnectionManager.getLocalDBConnection();
		    PreparedStatement stmt = conn.prepareStatement(qry);
		    for(int i = 0; i < params.size(); i++){
		    	stmt.setString(i + 1, params.get(i));
		    }
		    ResultSet rs = stmt.executeQuery();
		    
		    while(rs.next()){
		    	ERPUpdateLog log = new ERPUpdateLog();
		    	log.setId(rs.getLong("id"));
		    	log.setName(rs.getString("name"));
		    	log.setCategory(rs.getString("category"));
		    	log.setStatus(rs.getString("status"));
		    	log.setStatusCode(rs.getInt("status_code"));
		    	log.setMsg(rs.getString("msg"));
		    	// A null create_date throws here, so records keeps only the rows read before it.
		    	log.setCreateDate(rs.getTimestamp("create_date").getTime());
		    	records.add(log);
		    }
		    
		    rs.close();
		    stmt.close();
		    conn.close();
		    
	    }catch(Exception e){
	    	// Unlike the summary step, this logs the full stack trace.
	    	LOGGER.error("Fetch error", e);
	    }
	    
	    response.put("records", records);
	    
	    ObjectMapper mapper = new ObjectMapper();
	    
	    String str = "";
	    
	    try{
	    	// A serialization error leaves the body as an empty line.
	    	str = mapper.writeValueAsString(response);
	    }catch(Exception e){
	    	LOGGER.error("Error in job data json conversion", e);
	    }
	    
	    resp.setStatus(200);
	    
	    resp.getWriter().println(str);
	    
	}

}
