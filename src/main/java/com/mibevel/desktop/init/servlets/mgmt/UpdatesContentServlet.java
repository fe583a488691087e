/*
 * Returns the stored content of one ERP_UPDATES row, looked up by the id parameter, wrapped as a
 * JSON object with a single "content" field. The blob is decoded as UTF-8 and put in as a string,
 * so its text appears escaped inside the outer object rather than as a nested object. When no row
 * matches or the lookup fails, "content" keeps the string "{}", and the reply is always HTTP 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdatesContentServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(UpdatesContentServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			
		String id = req.getParameter("id");
		
		Map<String,Object> response = new HashMap<String, Object>();
		
		// Default sent when no row is found or the lookup throws.
		response.put("content", "{}");
	    
	    String qry = "SELECT content FROM ERP_UPDATES WHERE id=? LIMIT 1";
	    
	    try {
	    	
	    	Connection conn = ConnectionManager.getLocalDBConnection();
		    PreparedStatement stmt = conn.prepareStatement(qry);
		    // A missing id binds SQL NULL, which equals no row, so the default stays.
		    stmt.setString(1, id);
		    ResultSet rs = stmt.executeQuery();
		    
		    if(rs.next()){
		    	// A null content column makes getBinaryStream throw, which is caught and leaves
		    	// "{}".
		    	Blob cblob = rs.getBlob("content");
		    	InputStream stream = cblob.getBinaryStream();
		    	// Reads the whole blob into memory before it is put in the response.
		    	String str = IOUtils.toString(stream, "UTF-8");
		    	response.put("content", str);
		    }
		    
		    rs.close();
		    stmt.close();
		    conn.close();
	    	
	    }catch(Exception e){
	    	LOGGER.error("Content fetch error ["+e.getMessage()+"]");
	    }
	    
	    ObjectMapper mapper = new ObjectMapper();
	    
	    String str = "";
	    
	    try{
	    	// If this fails the body is an empty line rather than JSON.
	    	str = mapper.writeValueAsString(response);
	    }catch(Exception e){
	    	LOGGER.error("Error in job data json conversion", e);
	    }
	    
	    resp.setStatus(200);
	    
	    resp.getWriter().println(str);
	    
	}

}
