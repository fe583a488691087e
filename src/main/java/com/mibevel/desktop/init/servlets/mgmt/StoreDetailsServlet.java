/*
 * Serves one store's JSON metadata from the class path. The "sc" request parameter picks the file
 * meta/store/<sc>.json, which is read as UTF-8 and written back unchanged with status 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class StoreDetailsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String sc = req.getParameter("sc");

		// With no "sc" parameter, nothing is written and no status is set explicitly.
		if (sc != null) {
			ClassLoader ccl = Thread.currentThread().getContextClassLoader();
			InputStream is = ccl.getResourceAsStream("meta/store/" + sc + ".json");
			String sjson = IOUtils.toString(is, "UTF-8");

			resp.setStatus(200);
			resp.getWriter().println(sjson);
		}
	}

}
