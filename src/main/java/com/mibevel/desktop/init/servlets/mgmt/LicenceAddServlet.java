package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.licence.LicenceManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds the activation key from the POST body (<code>{"key": "..."}</code>) through {@link LicenceManager}
 * and reports the resulting licence, its <code>link</code> for issued licences, and the merged app names.
 */
public class LicenceAddServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(LicenceAddServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> rmap = new HashMap<>();

		try
		{
			JsonNode in = mapper.readTree(IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8));
			String key = in.path("key").asText("");

			Map<String, Object> licence = LicenceManager.add(key);
			rmap.put("licence", licence);

			if ("issued".equals(licence.get("category")))
			{
				try
				{
					rmap.put("link", LicenceManager.link(key));
				}
				catch (Exception le)
				{
					// The licence is added; linking is retried on the next start.
					LOGGER.warn("Licence added but not linked yet, will retry on next start: " + le.getMessage());
					// Report the field explicitly as null rather than leaving it out.
					rmap.put("link", null);
				}
			}

			rmap.put("apps", LicenceManager.mergedAppNames());
			rmap.put("status", "success");
		}
		catch (Exception e)
		{
			LOGGER.warn("Licence not added: " + e.getMessage());
			rmap.put("status", "failure");
			rmap.put("msg", e.getMessage());
		}

		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(mapper.writeValueAsString(rmap));
	}
}
