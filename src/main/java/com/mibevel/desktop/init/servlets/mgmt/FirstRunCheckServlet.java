/*
 * Answers a GET with a JSON object whose status is always the string "true" and whose config is
 * the local configuration from the application context.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.desktop.common.context.AppContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet implementation class FirstRunCheckServlet
 */
public class FirstRunCheckServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(FirstRunCheckServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		AppContext ctxt = AppContext.INSTANCE;
		ObjectMapper mapper = new ObjectMapper();
		  
		Map<String, Object> cdata = new HashMap<String, Object>();
		EplugLocalConfig config = ctxt.getLocalConfig();
		
		// status is a string, not a boolean, and is not derived from the config.
		cdata.put("status","true");
		cdata.put("config",config);
		
		String str = "";
		try {
			// On a serialization failure the response is still 200, with an empty line as the
			// body.
			str = mapper.writeValueAsString(cdata);
		}catch(Exception e) {
			LOGGER.error("Error in response data json conversion",e);
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(str);
	}
}
