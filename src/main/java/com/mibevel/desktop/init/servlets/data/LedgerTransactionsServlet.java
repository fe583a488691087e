/*
 * Gathers ledger-entry filters from the query string into a map, adds the active company's name
 * under tnn, and hands the map to TransactionManager.loadLedgersByCriteria. The matching voucher
 * ledger entries come back as a JSON array written with GlobalContext.jmapper.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.TransactionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerTransactionsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(LedgerTransactionsServlet.class);
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Company cmp = AppContext.INSTANCE.getActiveCompany();

		String tnn = cmp.getName();
		// Every key is put even when its parameter is absent, so the map always holds the same
		// eleven keys, ten from the request plus tnn. Missing filters show up as null values, and
		// how a null is treated is left to loadLedgersByCriteria.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("ln", req.getParameter("ln"));
		paramMap.put("inpns", req.getParameter("inpns"));
		paramMap.put("expns", req.getParameter("expns"));
		paramMap.put("inlpns", req.getParameter("inlpns"));
		paramMap.put("exlpns", req.getParameter("exlpns"));
		paramMap.put("invts", req.getParameter("invts"));
		paramMap.put("exvts", req.getParameter("exvts"));
		paramMap.put("dt", req.getParameter("dt"));
		paramMap.put("sdt", req.getParameter("sdt"));
		paramMap.put("edt", req.getParameter("edt"));
		// tnn is taken from the active company and put last, so a tnn in the query string is never
		// read and cannot choose another company.
		paramMap.put("tnn", tnn);
		
		List<VoucherLedgerEntry> entries = TransactionManager.loadLedgersByCriteria(paramMap);

		// Serialized with the shared mapper, so the entries' JSON shape follows its settings.
		String str = GlobalContext.jmapper.writeValueAsString(entries);
		resp.setStatus(200);
		resp.getWriter().println(str);
	}
}
