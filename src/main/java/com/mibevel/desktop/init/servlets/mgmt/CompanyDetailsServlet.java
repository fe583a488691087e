/*
 * Looks up a company by the name in the tnn parameter through the company manager and writes its
 * toString form as the 200 response body.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CompanyManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CompanyDetailsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String cname = req.getParameter("tnn");

		Company company = CompanyManager.searchByName(cname);

		resp.setStatus(HttpServletResponse.SC_OK);
		// The body is toString output rather than mapper-built JSON.
		resp.getWriter().println(company.toString());
	}
}
