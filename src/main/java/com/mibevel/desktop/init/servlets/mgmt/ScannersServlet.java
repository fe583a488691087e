/*
 * Maps the path info to a ScannerRegistry action: empty, "/" or "/list" only read state, "/set"
 * switches one scanner, and "/run" starts one now. Each outcome sets an HTTP status and an ok
 * flag: 404 for an unknown path, 400 for IllegalArgumentException, and 409 for
 * ScannerRegistry.Refused. After either of those handled failures, the registry's time, scanner
 * list and changes are still added. Any other exception skips the snapshot and the JSON reply
 * entirely.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.scanner.ScannerRegistry;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The custom-sync management endpoint: registry state plus the set and run actions. All rules live in
 * {@link ScannerRegistry}; this class only maps HTTP to it and always answers with the registry snapshot.
 */
public class ScannersServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * A static, non-final field, so every instance of this servlet shares one registry reference.
	 */
	static ScannerRegistry registry = ScannerRegistry.INSTANCE;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// GET and POST are handled the same, so set and run also work over GET.
		handle(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handle(req, resp);
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		Map<String, Object> out = new LinkedHashMap<>();
		int status = 200;
		try {
			if (path.isEmpty() || path.equals("/") || path.equals("/list")) {
				out.put("ok", true);
			} else if (path.equals("/set")) {
				// Strict: on=true|false, nothing truthier.
				String on = req.getParameter("on");
				// The check is case-sensitive: "TRUE", "1" or "yes" throw and end as 400 with this
				// message.
				if (on == null || !(on.equals("true") || on.equals("false")))
					throw new IllegalArgumentException("Say on=true or on=false.");
				out.put("ok", true);
				out.put("message", registry.setLocal(req.getParameter("key"), Boolean.parseBoolean(on),
						ScannerRegistry.localUser()));
			} else if (path.equals("/run")) {
				out.put("ok", true);
				// Whatever runNow returns becomes the message; a Refused thrown here becomes 409.
				out.put("message", registry.runNow(req.getParameter("key"), "local", ScannerRegistry.localUser()));
			} else {
				status = 404;
				out.put("ok", false);
				out.put("message", "Unknown sync action.");
			}
		} catch (ScannerRegistry.Refused e) {
			status = 409;
			out.put("ok", false);
			out.put("message", e.getMessage());
		} catch (IllegalArgumentException e) {
			status = 400;
			out.put("ok", false);
			out.put("message", e.getMessage());
		}
		// Added after the try on both the success path and the handled failure paths, so the
		// snapshot always reflects state after the action.
		out.put("now", registry.now());
		out.put("scanners", registry.list());
		out.put("changes", registry.changes(20));
		resp.setStatus(status);
		resp.setContentType("application/json; charset=utf-8");
		resp.setHeader("Cache-Control", "no-store");
		resp.getWriter().write(GlobalContext.jmapper.writeValueAsString(out));
	}
}
