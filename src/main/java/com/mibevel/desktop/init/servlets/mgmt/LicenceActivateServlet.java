package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.licence.LicenceManager;
import com.mibevel.desktop.common.product.ProductModule;
import com.mibevel.desktop.common.product.ProductModules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Activates the configured licence. Two phases:
 *   1. validate - send the licence to the validation endpoint; an invalid licence
 *      reports 'failure'.
 *   2. drive connect - post the validated org/profile/user to the local connect
 *      endpoint. Only a successful connect reports 'success'.
 */
public class LicenceActivateServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(LicenceActivateServlet.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/*
	 * Licence-validation endpoint.
	 */
	private static final String VALIDATE_URL = "https://api.licensing.example/extn/org/bizl.php";

	/*
	 * POST a JSON body and return the response body; throws on any failure (non-200
	 * included) so callers can treat a thrown exception as 'unreachable'.
	 */
	private static String post(String url, String body, int timeoutMs) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setConnectTimeout(timeoutMs);
		con.setReadTimeout(timeoutMs);
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream os = con.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (is != null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
		}
		if (code != 200) {
			throw new IOException("HTTP " + code + " from " + url);
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpServletResponse resp, Map<String, Object> rmap) throws IOException {
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(MAPPER.writeValueAsString(rmap));
	}

	/*
	 * Already activated when the config holds companies and, if a product module is
	 * present, its activation check is satisfied.
	 */
	private static boolean alreadyActivated() {
		AppContext ctxt = AppContext.INSTANCE;
		List<Company> companies = ctxt.getMibevelConfig().getCompanies();
		if (companies.isEmpty()) {
			return false;
		}
		ProductModule product = ProductModules.current();
		return product == null || product.activationSatisfied(companies);
	}

	/*
	 * Ensure the agent is activated, performing it now (validate the licence, then
	 * drive the connect locally) when it is not. Returns true when already activated
	 * or activation just succeeded.
	 */
	public static boolean activateNow(String connectPath) {
		try {
			if (alreadyActivated()) {
				return true;
			}
			String key = LicenceManager.activationKey();
			if (key == null || key.trim().isEmpty()) {
				return false;
			}

			/*
			 * Phase 1 - validate.
			 */
			ObjectNode validateBody = MAPPER.createObjectNode();
			validateBody.put("l", key);
			JsonNode biz = MAPPER.readTree(post(VALIDATE_URL, MAPPER.writeValueAsString(validateBody), 30000));
			if (biz == null || !biz.has("org") || biz.get("org").isNull()) {
				return false;
			}

			/*
			 * Phase 2 - drive the connect. A nested address node ({"address":{...}})
			 * is unwrapped before posting.
			 */
			ObjectNode payload = (ObjectNode) biz.deepCopy();
			ObjectNode orgNode = (ObjectNode) payload.get("org");
			JsonNode address = orgNode.get("address");
			if (address != null && address.isObject() && address.has("address")) {
				orgNode.set("address", address.get("address"));
			}
			payload.put("tkn", key); /* the validated licence, re-saved as the token */

			post("http://127.0.0.1:" + CommonConfigStore.agentPort() + connectPath,
					MAPPER.writeValueAsString(payload), 140000);
			LOGGER.info("Activated licence for business [" + orgNode.path("name").asText() + "]");
			return true;
		} catch (Exception e) {
			LOGGER.error("Licence activation failed", e);
			return false;
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Map<String, Object> rmap = new HashMap<String, Object>();

		try {
			if (alreadyActivated()) {
				rmap.put("status", "success");
				rmap.put("activated", "already");
				reply(resp, rmap);
				return;
			}

			String key = LicenceManager.activationKey();
			if (key == null || key.trim().isEmpty()) {
				rmap.put("status", "failure");
				rmap.put("reason", "no_licence");
				reply(resp, rmap);
				return;
			}

			/* Phase 1 - validate. */
			ObjectNode validateBody = MAPPER.createObjectNode();
			validateBody.put("l", key);
			JsonNode biz = MAPPER.readTree(post(VALIDATE_URL, MAPPER.writeValueAsString(validateBody), 30000));
			if (biz == null || !biz.has("org") || biz.get("org").isNull()) {
				rmap.put("status", "failure");
				rmap.put("reason", "invalid_licence");
				reply(resp, rmap);
				return;
			}

			/* Phase 2 - drive the connect. A nested address node ({"address":{...}})
			 * is unwrapped before posting to this webapp's own connect endpoint. */
			ObjectNode payload = (ObjectNode) biz.deepCopy();
			ObjectNode orgNode = (ObjectNode) payload.get("org");
			JsonNode address = orgNode.get("address");
			if (address != null && address.isObject() && address.has("address")) {
				orgNode.set("address", address.get("address"));
			}
			payload.put("tkn", key); /* the validated licence, re-saved as the token */

			String self = req.getRequestURI();
			String connectPath = self.substring(0, self.length() - "/licence/activate".length())
					+ "/cfg/mibevel/connect";
			post("http://127.0.0.1:" + CommonConfigStore.agentPort() + connectPath,
					MAPPER.writeValueAsString(payload), 140000);

			LOGGER.info("Activated licence for business [" + orgNode.path("name").asText() + "]");
			rmap.put("status", "success");
			rmap.put("activated", "now");
			rmap.put("business_name", orgNode.path("name").asText());
		} catch (Exception e) {
			LOGGER.error("Licence activation failed", e);
			rmap.put("status", "failure");
			rmap.put("reason", "unreachable");
		}

		reply(resp, rmap);
	}
}
