/*
 * Sums stock quantity and net amount per parent stock group for the active company. The request
 * filters and the company name go to TransactionManager.loadStockByCriteria. Each returned stock
 * entry is resolved to its parent group through StockGroupManager, keyed by group name, and its
 * qty and namt are added to that group. The groups are written as a JSON array with the shared
 * GlobalContext.jmapper.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.StockGroupManager;
import com.mibevel.desktop.tally.data.registry.TransactionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionStockGroupServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(TransactionStockGroupServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Unlike the ledger and stock list servlets, this one passes no name or in/ex parent-name
		// (inpns, expns) filters.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("inlpns", req.getParameter("inlpns"));
		paramMap.put("exlpns", req.getParameter("exlpns"));
		paramMap.put("invts", req.getParameter("invts"));
		paramMap.put("exvts", req.getParameter("exvts"));
		paramMap.put("dt", req.getParameter("dt"));
		paramMap.put("sdt", req.getParameter("sdt"));
		paramMap.put("edt", req.getParameter("edt"));
		paramMap.put("tnn", AppContext.INSTANCE.getActiveCompany().getName());
		
		List<VoucherStockEntry> entries = TransactionManager.loadStockByCriteria(paramMap);
		
		Map<String, StockGroup> statsMap = new HashMap<String, StockGroup>();
		Iterator<VoucherStockEntry> iterator = entries.iterator();
		while(iterator.hasNext()) {
			VoucherStockEntry vse = iterator.next();
			// The group is looked up with the entry's own tenant name, not the active company
			// name. A lookup runs for every entry, even when the group is already in the map;
			// later instances are then discarded in favour of the stored one.
			StockGroup sg = StockGroupManager.loadByName(vse.getParentName(), vse.getTenantName());
			StockGroup statsGroup = null;
			if(statsMap.get(sg.getName()) == null) {
				// Only the first instance for a name is zeroed, so the stored group totals are not
				// part of the sum. For example, two entries in one group with qty 5 and 3 and namt
				// 50 and 30 give netqty 8 and netcbal 80.
				sg.setNetqty(0.0);
				sg.setNetcbal(0.0);
				statsMap.put(sg.getName(), sg);
			}
			statsGroup = statsMap.get(sg.getName());
			statsGroup.setNetqty(vse.getQty() + statsGroup.getNetqty());
			statsGroup.setNetcbal(vse.getNamt() + statsGroup.getNetcbal());
		}
		
		// If serialization fails, the body is an empty line, still sent with status 200.
		String json = "";
		try {
			json = GlobalContext.jmapper.writeValueAsString(statsMap.values());
		} catch(Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(json);
	}
}
