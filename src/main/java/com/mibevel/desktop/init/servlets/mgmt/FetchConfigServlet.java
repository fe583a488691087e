/*
 * Answers a GET with one JSON object holding the local config, the cloud config and the active
 * company, all read from the shared application context at call time.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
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
 * Servlet implementation class FetchConfigServlet
 */
public class FetchConfigServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(FetchConfigServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		try {
			
			ObjectMapper mapper = new ObjectMapper();
			AppContext ctxt = AppContext.INSTANCE;
			
			/*
			 * NOTE: data to be sent along with status
			 */
			Map<String,Object> response = new HashMap<String, Object>();
			response.put("local_config", ctxt.getLocalConfig());
			response.put("mibevel_config", ctxt.getMibevelConfig());
			response.put("selected_company", ctxt.getActiveCompany());
			
			String str = "";
			try {
				// A serialization failure leaves the body as an empty line, still with status 200.
				str = mapper.writeValueAsString(response);
			}catch(Exception e) {
				LOGGER.error("Error in response data json conversion",e);
			}
			
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println(str);
			
		}catch(Exception e) {
			// For failures outside serialization, only the message is logged. No status or body is
			// written here.
			LOGGER.error("Error in fetching config status ["+e.getMessage()+"]");
		}
	}
}
