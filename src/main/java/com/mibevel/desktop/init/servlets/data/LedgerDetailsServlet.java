/*
 * Answers a GET with one ledger of the active company, looked up by the name in request parameter
 * n. The reply is the ledger's toString text, not JSON.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.LedgerManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LedgerDetailsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String n = req.getParameter("n");

		Company cmp = AppContext.INSTANCE.getActiveCompany();
		// The lookup is scoped by the active company's name, so a ledger with the same name in
		// another company is not returned.
		Ledger ledger = LedgerManager.loadByName(n, cmp.getName());

		resp.getWriter().println(ledger.toString());
		resp.setStatus(200);
	}
}
