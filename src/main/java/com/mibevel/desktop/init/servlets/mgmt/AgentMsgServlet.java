/*
 * Answers GET with the agent message from the application context, wrapped as JSON under the key
 * msg.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.cache.GlobalContext;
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

public class AgentMsgServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(AgentMsgServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		Map<String, Object> rmap = new HashMap<String, Object>();
		
		rmap.put("msg", AppContext.INSTANCE.getAmsg());

		// The status is set before serialization, so a mapping failure still answers 200, with an
		// empty body after the logged error.
		resp.setStatus(HttpServletResponse.SC_OK);

		String response = "";
		try {
			response = GlobalContext.jmapper.writeValueAsString(rmap);
		} catch (Exception e) {
			LOGGER.error("Error in agent message json conversion", e);
		}

		// print adds no newline, so the body is exactly the JSON text or empty.
		resp.getWriter().print(response);
	}
}
