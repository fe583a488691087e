/*
 * Lists the stock units of the active company: StockUnitManager.loadByCompany supplies them, and
 * the reply is the list's toString with status 200, so the body format comes from StockUnit's
 * toString rather than from a JSON mapper.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.StockUnitManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UnitListingServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();
		List<StockUnit> units = StockUnitManager.loadByCompany(activeCompany);
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(units.toString());
	}
}
