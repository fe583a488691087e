/*
 * Reads the licence list and the merged app names from LicenceManager into one JSON object with a
 * status field. It answers HTTP 200 whether or not the calls succeed. A failure is logged with its
 * stack trace but reported only as status failure, without a message.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.licence.LicenceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lists the licences and the merged app names they unlock.
 */
public class LicenceListServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(LicenceListServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Map<String, Object> rmap = new HashMap<>();

		try
		{
			// If list() succeeds but mergedAppNames() throws, the reply still carries licences
			// next to status failure, because rmap is not cleared in the catch.
			rmap.put("licences", LicenceManager.list());
			rmap.put("apps", LicenceManager.mergedAppNames());
			rmap.put("status", "success");
		}
		catch (Exception e)
		{
			LOGGER.error("Licence listing failed", e);
			rmap.put("status", "failure");
		}

		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(new ObjectMapper().writeValueAsString(rmap));
	}
}
