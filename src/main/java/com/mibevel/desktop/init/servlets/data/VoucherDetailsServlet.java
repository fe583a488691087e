/*
 * Returns one voucher, looked up either by its source reference tref or by id.
 * VoucherUtils.loadVoucherAttributes fills in the voucher's attributes before it is written with
 * toString, and a JSON body with status error is written instead when no voucher is found.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.desktop.util.VoucherUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VoucherDetailsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String tref = req.getParameter("tref");
		String id = req.getParameter("id");
		Voucher voucher = null;
		// Exactly one of tref and id must be given; when both or neither are present, voucher
		// stays null.
		if(id == null && tref != null) {
			voucher = TransactionManager.loadBySourceRef(tref);
		} else if(id != null && tref == null) {
			voucher = TransactionManager.loadById(id);
		}
		
		VoucherUtils.loadVoucherAttributes(voucher);
		
		resp.setStatus(HttpServletResponse.SC_OK);
		if(voucher != null) {
			resp.getWriter().println(voucher.toString());
		} else {
			Map<String, String> rmap = new HashMap<String, String>();
			rmap.put("status", "error");
			// The error body is still sent under HTTP 200, so callers tell failure apart by the
			// status key.
			resp.getWriter().println(GlobalContext.jmapper.writeValueAsString(rmap));
		}
	}
}
