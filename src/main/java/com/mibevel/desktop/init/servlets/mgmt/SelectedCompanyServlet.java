/*
 * Serves the active company from the application context as the body of a GET response.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.context.AppContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectedCompanyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * The active company as JSON; "null" when none is active.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		resp.setStatus(HttpServletResponse.SC_OK);
		// String.valueOf turns a missing company into the text null and otherwise uses the
		// company's toString; println adds a line break after it.
		resp.getWriter().println(String.valueOf(AppContext.INSTANCE.getActiveCompany()));
	}
}
