/*
 * Totals ledger amounts for the active company over the vouchers matched by the request's filters.
 * Each filter parameter is copied as-is into a criteria map, together with the active company name
 * under tnn. TransactionManager.loadLedgersByCriteria returns the matching ledger entries, and
 * their amounts are summed per ledger name into Ledger objects loaded through LedgerManager. The
 * body is the toString of the collected ledgers rather than mapper-built JSON.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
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

public class TransactionLedgerGroupServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(TransactionLedgerGroupServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Company cmp = AppContext.INSTANCE.getActiveCompany();
		String tnn = cmp.getName();
		
		// Absent parameters become null entries rather than missing keys; how a null is treated is
		// decided by loadLedgersByCriteria.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("in", req.getParameter("in"));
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
		List<VoucherLedgerEntry> entries = TransactionManager.loadLedgersByCriteria(paramMap);
		Map<String, Ledger> statsMap = new HashMap<String, Ledger>();
		Iterator<VoucherLedgerEntry> iterator = entries.iterator();
		while(iterator.hasNext()) {
			VoucherLedgerEntry vle = iterator.next();
			String vln = vle.getName();
			// The first entry for a ledger name loads the ledger once and zeroes netcbal, so the
			// total comes only from the entries and not from the stored balance. For example,
			// entries for one ledger of 100 and -40 give a netcbal of 60.
			if(statsMap.get(vln) == null) {
				Ledger ledger = LedgerManager.loadByName(vln, tnn);
				ledger.setNetcbal(0.0);
				statsMap.put(vln, ledger);
			}
			Ledger l = statsMap.get(vln);
			l.setNetcbal(l.getNetcbal() + vle.getAmt());
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		// The ledgers appear in HashMap iteration order, not in the order of the entries.
		resp.getWriter().println(statsMap.values().toString());
	};
}
