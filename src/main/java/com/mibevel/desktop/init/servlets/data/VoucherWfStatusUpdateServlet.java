/*
 * Changes a voucher's workflow status. The voucher is loaded by id, given the new wfstatus and
 * this agent's code as source, and saved through VoucherProcessor. Its id and status are then
 * passed to InstantTransactionWorkflowSynchronizer.hold. The JSON reply holds the voucher as rdata
 * and a status.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.VoucherProcessor;
import com.mibevel.desktop.processing.buffer.InstantTransactionWorkflowSynchronizer;
import com.mibevel.desktop.tally.data.registry.TransactionManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoucherWfStatusUpdateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherWfStatusUpdateServlet.class);

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, Object> rmap = new HashMap<String, Object>();

		try {
			String id = req.getParameter("id");
			String wfstatus = req.getParameter("wfstatus");

			Voucher v = TransactionManager.loadById(id);
			// An unknown id or missing wfstatus skips the update but still reports success, with
			// rdata as the loaded voucher or null.
			if (v != null && wfstatus != null) {
				v.setWfstatus(wfstatus);
				v.setSource(AppContext.INSTANCE.getAgentCode());
				VoucherProcessor.process(v);
				// The voucher is saved through VoucherProcessor before hold is called, and the id
				// is passed as a string.
				InstantTransactionWorkflowSynchronizer.hold("" + v.getId(), wfstatus);
			}
			rmap.put("rdata", v);
			rmap.put("status", "success");

		} catch (Exception e) {
			LOGGER.error("Error in processing voucher update [" + e.getMessage() + "]");
			rmap.put("status", "failure");
		}

		resp.setStatus(200);

		ObjectMapper mapper = new ObjectMapper();
		// If serialization fails, the body is empty.
		String response = "";
		try {
			response = mapper.writeValueAsString(rmap);
		} catch (Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}

		resp.getWriter().print(response);
	}
}
