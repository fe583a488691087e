/*
 * Returns the active company's stock items as JSON through GlobalContext.jmapper. When pn is
 * given, the items are narrowed to those whose parent name equals it, ignoring case.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.StockManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StockListingServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();
		List<StockItem> items = StockManager.loadByCompany(activeCompany);
		
		String pn = req.getParameter("pn");
		List<StockItem> fitems = new ArrayList<StockItem>();
		
		// The full company list is always loaded first, and filtering happens here in memory.
		if(pn != null){
			//filter by parent name
			Iterator<StockItem> iiter = items.iterator();	
			while(iiter.hasNext()) {
				StockItem si = iiter.next();
				if(si.getParentName().equalsIgnoreCase(pn)) {
					fitems.add(si);
				}
			}
		}
		
		// An empty filtered list falls back to the full list. For example, a pn that matches no
		// item's parent returns every item rather than an empty array, and an absent pn does the
		// same.
		if(fitems.size() > 0) {
			items = fitems;
		}
		
		// The list is serialized whole before the status and body are written.
		String str = GlobalContext.jmapper.writeValueAsString(items);
		resp.setStatus(200);
		resp.getWriter().println(str);
	}
}
