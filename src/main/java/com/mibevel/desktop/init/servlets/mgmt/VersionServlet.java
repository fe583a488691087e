/*
 * Serves the running module's product code and version as a small hand-built JSON object. Both
 * values come from the static helpers, which other code can also call without a request.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.product.ProductModule;
import com.mibevel.desktop.common.product.ProductModules;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports the running {@link ProductModule} code and version as JSON. Version is sourced from the
 * module's jar manifest {@code Implementation-Version}, falling back to this package's manifest;
 * code from {@link ProductModule#code()}.
 */
public class VersionServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	public static String productCode() {
		ProductModule p = ProductModules.current();
		// A missing module or code yields an empty string. Otherwise the code is trimmed and
		// lower-cased with English rules, so the output does not depend on the default locale.
		return (p == null || p.code() == null) ? "" : p.code().trim().toLowerCase(Locale.ENGLISH);
	}

	public static String productVersion() {
		ProductModule p = ProductModules.current();
		String v = null;
		if (p != null && p.getClass().getPackage() != null) {
			v = p.getClass().getPackage().getImplementationVersion();
		}
		if (v == null || v.trim().isEmpty()) {
			Package core = VersionServlet.class.getPackage();
			v = (core == null) ? null : core.getImplementationVersion();
		}
		// When neither manifest gives a non-blank version, "0.0.0" is returned.
		return (v == null || v.trim().isEmpty()) ? "0.0.0" : v.trim();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setStatus(200);
		// no-store makes each request read the current values instead of a cached reply.
		resp.setHeader("Cache-Control", "no-store");
		resp.setContentType("application/json;charset=UTF-8");
		// Each value is passed through BridgeReadyServlet.json before being placed between the
		// quotes.
		resp.getWriter().print("{\"product\":\"" + BridgeReadyServlet.json(productCode()) + "\",\"version\":\""
				+ BridgeReadyServlet.json(productVersion()) + "\"}");
	}

}
