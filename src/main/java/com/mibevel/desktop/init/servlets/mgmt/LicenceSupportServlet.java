/*
 * Fetches a support sign-in token for the active licence from a fixed remote endpoint and passes
 * it back to a caller on this machine. After the local check and a non-blank activation key from
 * LicenceManager, it reads optional product, lang and app_version fields from the request body.
 * Those fields and the trimmed key are POSTed as JSON over HttpURLConnection. The remote reply is
 * buffered, parsed and reduced to either a token or a reason code. The HTTP status to the caller
 * is always 200, with failure carried in the status and reason fields.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.desktop.common.licence.LicenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches a support sign-in token for the activated licence from the token endpoint and hands it to
 * the local caller.
 */
public class LicenceSupportServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(LicenceSupportServlet.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final String TOKEN_URL = "https://api.vendor.example/api/support/login_token.php";

	/** True when the caller is this machine. */
	private static boolean local(HttpServletRequest req)
	{
		// A null address counts as local, and one that does not parse counts as remote.
		String addr = req.getRemoteAddr();
		if (addr == null) return true;
		try
		{
			InetAddress a = InetAddress.getByName(addr);
			return a.isLoopbackAddress() || a.isAnyLocalAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Reads an optional text field from the body, defaulting when absent and cut to max characters. */
	private static String text(JsonNode in, String field, String fallback, int max)
	{
		// The fallback is applied before the cut, and only when the trimmed value is empty. For
		// example, lang absent gives "en", and a 40-character product gives its first 32
		// characters.
		String v = in == null ? "" : in.path(field).asText("").trim();
		if (v.isEmpty()) v = fallback;
		return v.length() > max ? v.substring(0, max) : v;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Map<String, Object> rmap = new HashMap<>();
		try
		{
			if (!local(req))
			{
				rmap.put("status", "failure");
				rmap.put("reason", "not_local");
			}
			else
			{
				// No activation key, no token.
				String key = LicenceManager.activationKey();
				if (key == null || key.trim().isEmpty())
				{
					rmap.put("status", "failure");
					rmap.put("reason", "no_licence");
				}
				else
				{
					JsonNode in = null;
					// A missing or unparsable body leaves in null, so text() returns every
					// fallback.
					try { in = MAPPER.readTree(req.getInputStream()); } catch (Exception ignored) { }

					ObjectNode body = MAPPER.createObjectNode();
					body.put("l", key.trim());
					body.put("product", text(in, "product", "billy", 32));
					body.put("lang", text(in, "lang", "en", 16));
					body.put("app_version", text(in, "app_version", "", 32));

					HttpURLConnection con = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					// Connect waits up to 15 s and read up to 20 s. A timeout throws into the
					// outer catch and is reported as unreachable.
					con.setConnectTimeout(15000);
					con.setReadTimeout(20000);
					con.setRequestProperty("Content-Type", "application/json");
					try (OutputStream os = con.getOutputStream())
					{
						os.write(MAPPER.writeValueAsBytes(body));
					}

					int code = con.getResponseCode();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// For codes of 400 and up, getErrorStream can return null. try-with-resources
					// accepts a null resource, and the null check then skips reading.
					try (InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream())
					{
						if (is != null)
						{
							byte[] buf = new byte[8192];
							int n;
							while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
						}
					}
					JsonNode out = null;
					// A body that is not JSON leaves out null, which always ends in the failure
					// branch.
					try { out = MAPPER.readTree(new String(bos.toByteArray(), StandardCharsets.UTF_8)); } catch (Exception ignored) { }

					String token = out == null ? "" : out.path("token").asText("");
					// All four conditions must hold. For example, HTTP 200 with status "error", or
					// a token that is empty, gives reason unavailable, not invalid_licence.
					if (code == 200 && out != null && "success".equals(out.path("status").asText()) && !token.isEmpty())
					{
						rmap.put("status", "success");
						rmap.put("token", token);
					}
					else
					{
						rmap.put("status", "failure");
						// 401 means the licence was refused; anything else is reported as unavailable.
						rmap.put("reason", code == 401 ? "invalid_licence" : "unavailable");
						LOGGER.info("Support sign-in token refused (HTTP " + code + ")");
					}
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.warn("Support sign-in token failed: " + e.getClass().getSimpleName()); // class name only
			rmap.put("status", "failure");
			rmap.put("reason", "unreachable");
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(MAPPER.writeValueAsString(rmap));
	}
}
