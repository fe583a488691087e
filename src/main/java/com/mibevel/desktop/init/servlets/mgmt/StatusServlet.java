/*
 * Builds a flat JSON status report for GET requests from shared singletons. It gathers the
 * readiness flag and message from AppContext, a voucher-load snapshot taken at the current time,
 * agent and log-stream connectivity, pipeline health when a TallyPipeline exists, and the text
 * forms of the config and company lists. Every value goes into one String-to-String map, which the
 * shared GlobalContext mapper serializes. If anything inside the try block throws, the error is
 * logged and a blank line is sent, still with status 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.context.VoucherLoadStatus;
import com.mibevel.desktop.common.product.TallyPipeline;
import com.mibevel.desktop.init.BridgeStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(StatusServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, String> response = new HashMap<String, String>();

		AppContext ctxt = AppContext.INSTANCE;

		// "status" is "1" only when tallyReady is set; every other state reports "-1".
		if (ctxt.tallyReady) {
			response.put("status", "1");
		} else {
			response.put("status", "-1");
		}

		response.put("msg", ctxt.getMsg());

		// voucher load progress
		response.putAll(VoucherLoadStatus.INSTANCE.snapshot(System.currentTimeMillis()));

		// connectivity
		response.put("agent_connected", ctxt.agentConnected ? "1" : "0");
		// The empty-string concatenation keeps the map String-valued. The heartbeat is written
		// whatever agent_connected says.
		response.put("agent_last_heartbeat", "" + ctxt.lastHeartbeatTime);
		response.put("log_stream_connected", BridgeStream.connected() ? "1" : "0");
		// health of the Tally pipeline, if one exists
		TallyPipeline tp = TallyPipeline.peek();
		// Both health keys are left out when no pipeline exists, so clients must treat them as
		// optional. String.valueOf turns a missing "health" or "text" entry into the text "null".
		if (tp != null) {
			Map<String, Object> th = tp.status();
			response.put("tally_health", String.valueOf(th.get("health")));
			response.put("tally_health_text", String.valueOf(th.get("text")));
		}

		// Starting empty means a failure in the try block still yields a response body, a blank
		// line.
		String str = "";
		try {
			ObjectMapper jmapper = GlobalContext.jmapper;

			// These calls sit inside the try, so a null config or company list is caught and
			// logged instead of failing the request. Values are the objects' toString text, not
			// nested JSON.
			response.put("mibevel_config", ctxt.getMibevelConfig().toString());
			response.put("companies", ctxt.getConnectedCompanies().toString());
			response.put("onlinecompanies", ctxt.getOnlineCompanies().toString());
			response.put("tallycompanies", ctxt.getTallyCompanies().toString());

			// The active company is optional; its key is omitted when none is set.
			if (ctxt.getActiveCompany() != null) {
				response.put("company", ctxt.getActiveCompany().toString());
			}

			str = jmapper.writeValueAsString(response);

		} catch (Exception e) {
			LOGGER.error("Error in response data json conversion", e);
		}

		// 200 is sent even when serialization failed.
		resp.setStatus(200);
		resp.getWriter().println(str);
	}
}
