/*
 * Returns every ledger group that LedgerGroupManager loads for the active company, printed as the
 * list's toString text on one line of the response. The request itself is not read.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LedgerGroupCachedServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();
		// The whole Company object is passed here, while the ledger lookups by name pass only the
		// company name.
		List<LedgerGroup> groups = LedgerGroupManager.loadByCompany(activeCompany);
		
		// The status is set before the body is printed.
		resp.setStatus(200);
		resp.getWriter().println(groups.toString());
	}
}
