package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.init.BridgeLink;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports whether the Closebee Desktop bridge is reachable.
 *
 * <p>Responds with {@code {"ready": true}} when the bridge link is connected,
 * otherwise with {@code "ready": false} plus a message and detail text.</p>
 */
public class BridgeReadyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// Product name depends on the agent code of the running agent.
	public static String productName() {
		String agentCode = AppContext.INSTANCE.getAgentCode();
		return agentCode != null && agentCode.equalsIgnoreCase("billy") ? "Billy" : "TallyPlug";
	}

	public static String notReadyMessage() {
		return productName() + " services are not ready yet.";
	}

	public static String notReadyDetail() {
		return "The Closebee Desktop Bridge is not running or not reachable. The "
				+ productName() + " agent could not connect to the bridge on port "
				+ BridgeLink.configuredPort() + ".";
	}

	// Minimal escaping of backslashes and double quotes for a JSON string value.
	public static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void fill(final Map<String, Object> rmap) {
		rmap.put("status", "failure");
		rmap.put("reason", "bridge_not_ready");
		rmap.put("message", notReadyMessage());
		rmap.put("detail", notReadyDetail());
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		final boolean ready = BridgeLink.INSTANCE.connected();
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setHeader("Cache-Control", "no-store");
		resp.setContentType("application/json;charset=UTF-8");
		// Always 200; readiness is carried in the body via the ready flag.
		final StringBuilder body = new StringBuilder("{\"ready\":").append(ready);
		if (!ready) {
			body.append(",\"message\":\"").append(json(notReadyMessage()))
					.append("\",\"detail\":\"").append(json(notReadyDetail())).append("\"");
		}
		resp.getWriter().print(body.append("}").toString());
	}

}
