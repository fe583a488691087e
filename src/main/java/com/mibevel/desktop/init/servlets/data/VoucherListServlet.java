/*
 * Returns up to 500 vouchers of the active company as JSON. Request parameters dt, sdt, edt, vt,
 * ln and st go straight into the criteria map for TransactionManager.loadByCriterial. Each
 * returned voucher then has its ledger display name filled from the ledger registry before
 * serialization.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.cache.GlobalContext;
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

public class VoucherListServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherListServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, String> paramMap = new HashMap<String, String>();
		// Absent parameters are stored as null values in the criteria map.
		paramMap.put("dt", req.getParameter("dt"));
		paramMap.put("sdt", req.getParameter("sdt"));
		paramMap.put("edt", req.getParameter("edt"));
		paramMap.put("vt", req.getParameter("vt"));
		paramMap.put("ln", req.getParameter("ln"));
		paramMap.put("st", req.getParameter("st"));
		// The tenant always comes from the active company, never from the request.
		paramMap.put("tnn", AppContext.INSTANCE.getActiveCompany().getName());
		paramMap.put("_limit", "500");

		Map<String, Object> response = new HashMap<String, Object>();
		response.put("load_status", "success");
		List<Voucher> vouchers = TransactionManager.loadByCriterial(paramMap);

		Iterator<Voucher> iterator = vouchers.iterator();
		while(iterator.hasNext()) {
			Voucher voucher = iterator.next();
			// One registry lookup runs per voucher to refresh the display name shown in the list.
			Ledger lx = LedgerManager.loadByName(voucher.getLedgerName(), voucher.getTenantName());
			voucher.setLedgerDisplayName(lx.getDisplayName());
		}

		response.put("vouchers", vouchers);

		// If serialization fails, "{}" is sent, still with status 200.
		String str = "{}";
		try {
			str = GlobalContext.jmapper.writeValueAsString(response);
		} catch (Exception e) {
			LOGGER.error("Error in response data json conversion", e);
		}

		resp.setStatus(200);
		resp.getWriter().println(str);
	}
}
