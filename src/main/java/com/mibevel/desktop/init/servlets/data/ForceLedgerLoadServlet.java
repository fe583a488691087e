/*
 * Asks LedgerUtils to reload the ledger master for the active company and replies with a JSON map.
 * On success the map holds status_code 0 and a message saying the load runs when that company is
 * selected in Tally. On failure it holds status failure, status_code 3 and the exception message,
 * and the HTTP status is 200 either way.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.util.LedgerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ForceLedgerLoadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(ForceLedgerLoadServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		ObjectMapper mapper = new ObjectMapper();

		Map<String, String> rdata = new HashMap<>();

		AppContext ctxt = AppContext.INSTANCE;

		try {

			// Any exception from reading the active company or from scheduling the reload lands in
			// the catch below.
			String tenantName = ctxt.getActiveCompany().getName();
			LedgerUtils.reloadLedgerMaster(tenantName);
			rdata.put("status_code", "0");
			rdata.put("msg", "Load scheduled successfully and will execute when [" + tenantName + "] company is selected in Tally");

		} catch (Exception e) {
			// Only failures carry a status key, so status_code is the field present in both
			// outcomes.
			rdata.put("status", "failure");
			rdata.put("status_code", "3");
			rdata.put("msg", e.getMessage());
		}

		String body = "";
		try {
			body = mapper.writeValueAsString(rdata);
		} catch (Exception e) {
			// If serialisation fails, an empty body is sent.
			LOGGER.error("Error in response data json conversion", e);
		}
		resp.setStatus(200);
		resp.getWriter().println(body);
	}
}
