/*
 * Passes the voucher id from the request to TransactionProcessor.hold, with the org id of the
 * active company's first mapping and false as the third argument. Nothing is held without an id or
 * a mapping, and the reply is an empty 200.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.processing.buffer.TransactionProcessor;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TransactionRestoreServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AppContext ctxt = AppContext.INSTANCE;
		Company activeCompany = ctxt.getActiveCompany();
		
		String id = req.getParameter("id");	
		if(id != null) {
			final List<EplugCompanyMapping> mappings = activeCompany.getMappings();
			if(mappings.size() > 0) {
				EplugCompanyMapping mapping = mappings.get(0);
				Long oid = mapping.getOrg().getDetails().getId();
				// An id that is not numeric makes Long.parseLong throw NumberFormatException out
				// of doGet.
				TransactionProcessor.hold(Long.parseLong(id), oid, false);
			}
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
	}
}
