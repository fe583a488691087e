/*
 * Returns all stock groups that StockGroupManager loads for the active company as a JSON array,
 * serialized with the shared GlobalContext.jmapper. The request itself is not read.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.StockGroupManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StockGroupListingServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();
		// The Company object itself is passed, as in the ledger group listing.
		List<StockGroup> sgs = StockGroupManager.loadByCompany(activeCompany);
		
		String str = GlobalContext.jmapper.writeValueAsString(sgs);
		// The status is set before the body is printed.
		resp.setStatus(200);
		resp.getWriter().println(str);
	}
}
