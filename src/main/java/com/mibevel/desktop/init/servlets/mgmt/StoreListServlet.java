/*
 * Returns the bundled meta/stores.json class-path resource as UTF-8 text, copied verbatim into the
 * response with status 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class StoreListServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// The resource is found through the current thread's context class loader and read whole
		// into memory before anything is written.
		ClassLoader ccl = Thread.currentThread().getContextClassLoader();
		InputStream is = ccl.getResourceAsStream("meta/stores.json");
		String sjson = IOUtils.toString(is, "UTF-8");

		resp.setStatus(200);
		resp.getWriter().println(sjson);
	}

}
