/*
 * Lists ledgers of the active company as JSON through the shared GlobalContext.jmapper. With the
 * pn parameter present, the list is narrowed to those LedgerManager returns for that parent name;
 * without it, every ledger of the company is listed.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.LedgerManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LedgerListingServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String pn = req.getParameter("pn");

		AppContext ctxt = AppContext.INSTANCE;
		Company ac = ctxt.getActiveCompany();
		List<Ledger> ledgers = null;
		
		// Only an absent pn selects the full list. An empty value such as ?pn= is still non-null
		// and goes to the parent lookup with an empty name.
		if(pn == null) {
			ledgers = LedgerManager.loadAllByCompany(ac);
		}else {
			ledgers = LedgerManager.loadAllByParent(pn, ac);
		}

		// The list is serialized whole into one string before anything is written.
		String str = GlobalContext.jmapper.writeValueAsString(ledgers);
		resp.setStatus(200);
		resp.getWriter().println(str);
	}
}
