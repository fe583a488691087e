/*
 * Queues voucher loads for several tenant and date pairs in a single POST. The request body is
 * read line by line into one string and parsed with Jackson into a tree. Each element of that tree
 * is expected to carry tnn and dt, and each pair is handed to VoucherUtils.enqueLoad. Errors while
 * enqueueing are logged by message only, and the reply is still 200 with an empty line.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.util.VoucherUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoucherBulkDayLoadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherBulkDayLoadServlet.class);
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		StringBuffer jb = new StringBuffer();
	  String line = null;
	  try {
	    BufferedReader reader = req.getReader();
	    // Lines are joined with no separator, so the body's line breaks are dropped, which JSON
	    // parsing does not need.
	    while ((line = reader.readLine()) != null)
	      jb.append(line);
	  } catch (Exception e) { }
		
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// Malformed JSON makes readTree throw out of doPost before anything is queued, since this
		// call sits outside the try.
		JsonNode dataNode = mapper.readTree(jb.toString());
		Iterator<JsonNode> elements = dataNode.elements();
		try {
			Connection conn = ConnectionManager.getLocalDBConnection();			
			// An element missing tnn or dt makes get return null, and the exception that follows
			// ends the loop: earlier pairs stay queued and later ones are not queued.
			while(elements.hasNext()) {
				JsonNode loadNode = elements.next();
				JsonNode tnnNode = loadNode.get("tnn");
				String tnn = tnnNode.asText();
				String dt = loadNode.get("dt").asText(); 
				VoucherUtils.enqueLoad(tnn, dt);
			}
			conn.close();
		} catch(Exception e) {
			LOGGER.error("Error in executing bulk voucher load [" + e.getMessage() + "]");
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println("");
	}
}
