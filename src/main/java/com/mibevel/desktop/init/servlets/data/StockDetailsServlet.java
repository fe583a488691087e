/*
 * Returns one stock item of the active company, looked up by the name in parameter n, as JSON
 * through GlobalContext.jmapper.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.StockManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StockDetailsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String name = req.getParameter("n");
		// Without n, this new StockItem is serialized as it is, so the reply is still a JSON
		// object.
		StockItem item = new StockItem();

		if(name != null) {
			Company cmp = AppContext.INSTANCE.getActiveCompany();
			// The lookup is scoped by the active company's name, as in the ledger details lookup.
			item = StockManager.loadByName(name, cmp.getName());				
		}
		
		String str = GlobalContext.jmapper.writeValueAsString(item);
		resp.getWriter().println(str);
		resp.setStatus(200);
	}
}
