/*
 * Looks up one stored update message by the "id" request parameter and returns it as JSON. The
 * reply map always carries a "content" entry holding the literal text "{}". A "msg" entry, holding
 * the blob decoded as UTF-8, is added only when a row matches. A database or read failure is
 * logged, and the reply still goes out with status 200 and only the "content" entry.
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

public class UpdatesMessageServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(UpdatesMessageServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String id = req.getParameter("id");
		
		Map<String, Object> response = new HashMap<String, Object>();
		
		// This is set before the query, so it is present even when no row is found or the fetch
		// throws.
		response.put("content", "{}");

		String qry = "SELECT msg FROM ERP_UPDATES WHERE id=? LIMIT 1";
			
		try {
			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			// The id is bound as a parameter, so a missing or unknown id just matches no row.
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
			
			if(rs.next()) {
				Blob cblob = rs.getBlob("msg");
				InputStream stream = cblob.getBinaryStream();
				// The whole blob is read into memory before the JSON step.
				String str = IOUtils.toString(stream, "UTF-8");
				response.put("msg", str);
			}
			rs.close();
			stmt.close();
			conn.close();
		} catch(Exception e) {
			LOGGER.error("Content fetch error [" + e.getMessage() + "]");
		}
		
		ObjectMapper mapper = new ObjectMapper();
		String str = "";
		
		try {
			// If serialization fails, str stays empty and an empty line is written.
			str = mapper.writeValueAsString(response);
		} catch(Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		
		resp.setStatus(200);
		resp.getWriter().println(str);
	}

}
