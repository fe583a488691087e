/*
 * Builds per-item stock totals for the active company. The request filters, including the name
 * filter n, and the company name go to TransactionManager.loadStockByCriteria. Each stock entry is
 * resolved to its StockItem through StockManager and keyed by that item's name, adding qty into
 * netqty and namt into netcbal. The items are then sorted by netcbal into a list, keyed again by
 * name, and the map's values are written as JSON with GlobalContext.jmapper.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.data.registry.TransactionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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

public class TransactionStockListServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(TransactionStockListServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Company cmp = AppContext.INSTANCE.getActiveCompany();
		String tnn = cmp.getName();
		
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("n", req.getParameter("n"));
		paramMap.put("inpns", req.getParameter("inpns"));
		paramMap.put("expns", req.getParameter("expns"));
		paramMap.put("inlpns", req.getParameter("inlpns"));
		paramMap.put("exlpns", req.getParameter("exlpns"));
		paramMap.put("invts", req.getParameter("invts"));
		paramMap.put("exvts", req.getParameter("exvts"));
		paramMap.put("dt", req.getParameter("dt"));
		paramMap.put("sdt", req.getParameter("sdt"));
		paramMap.put("edt", req.getParameter("edt"));
		paramMap.put("tnn", tnn);
		List<VoucherStockEntry> entries = TransactionManager.loadStockByCriteria(paramMap);
		
		Map<String, StockItem> statsMap = new HashMap<String, StockItem>();
		Iterator<VoucherStockEntry> iterator = entries.iterator();
		while(iterator.hasNext()) {
			VoucherStockEntry vse = iterator.next();
			String vsname = vse.getName();
			// The key is the name of the loaded item, not the entry name, so entries that resolve
			// to items of the same name share one total.
			StockItem si = StockManager.loadByName(vsname, tnn);
			String sname = si.getName();
			// On the first hit the freshly loaded item is zeroed; on later hits the stored
			// instance replaces it and the fresh load is discarded. For example, entries with qty
			// 2 and 4 and namt 20 and 40 for one item end at netqty 6 and netcbal 60.
			if(statsMap.get(sname) == null) {
				si.setNetcbal(0.0);
				si.setNetqty(0.0);
			} else {
				si = statsMap.get(sname);
			}
			si.setNetqty(vse.getQty() + si.getNetqty());
			si.setNetcbal(vse.getNamt() + si.getNetcbal());
			// The put is needed to store the item on its first hit; on later hits it stores the
			// same instance again.
			statsMap.put(sname, si);
		}
		
		Collection<StockItem> items = statsMap.values();
		List<StockItem> itemList = new ArrayList<StockItem>();
		itemList.addAll(items);
		Collections.sort(itemList, new Comparator<StockItem>() {
			@Override
			public int compare(StockItem o1, StockItem o2) {
				// The difference is truncated to an int, so items whose netcbal differs by less
				// than 1 compare as equal; for example, 10.7 and 10.2 give (int)0.5, which is 0.
				return (int)(o1.getNetcbal() - o2.getNetcbal());
			}
		});
		
		// Items are keyed again by name in a HashMap, and the JSON array follows that map's
		// iteration order.
		Map<String, StockItem> rmap = new HashMap<String, StockItem>();
		Iterator itemIterator = itemList.iterator();
		while(itemIterator.hasNext()) {
			StockItem si = (StockItem)itemIterator.next();
			rmap.put(si.getName(), si);
		}
		
		// If serialization fails, the body is an empty line with status 200.
		String json = "";
		try {
			json = GlobalContext.jmapper.writeValueAsString(rmap.values());
		} catch(Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(json);
	}
}
