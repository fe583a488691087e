/*
 * Runs a LocalNetworkScanner against the application's local config on each GET. It replies 200
 * with that config's toString as read after the scan returns. No exception is caught here, so a
 * failing scan reaches the servlet container instead of this reply.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.installation.meta.LocalNetworkScanner;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RescanNetworkServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		
		AppContext ctxt = AppContext.INSTANCE;
		
		LocalNetworkScanner scanner = new LocalNetworkScanner();
		scanner.scan(ctxt.getLocalConfig());
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(ctxt.getLocalConfig());
	}
}
