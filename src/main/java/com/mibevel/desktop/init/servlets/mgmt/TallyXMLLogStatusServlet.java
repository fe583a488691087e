/*
 * Reports over GET whether Tally XML logging is enabled, as a one-field JSON object.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.config.CommonConfigStore;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TallyXMLLogStatusServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
	    resp.setStatus(200);
	    // The JSON is built by hand; the boolean prints bare, e.g. {"status":true}.
	    resp.getWriter().print("{\"status\":" + CommonConfigStore.isTallyXMLLoggingEnabled() + "}");
	}

}
