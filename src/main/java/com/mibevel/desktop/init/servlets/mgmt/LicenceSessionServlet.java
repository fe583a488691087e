/*
 * Answers the sign-in screen's POST with one JSON result, but only for callers on this machine, as
 * judged by local(). It first asks LicenceSession for the active key and, if there is one, copies
 * that session's map into the reply. Without a key it falls back to BridgeReadyServlet.fill when
 * the bridge is missing, and otherwise reports no_licence. Any exception replaces the whole reply
 * with reason unreachable, and the HTTP status is always 200.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.licence.LicenceSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers the sign-in screen, for local callers only: the session for the active licence key, the
 * bridge state when the bridge is missing, or <code>no_licence</code> otherwise.
 */
public class LicenceSessionServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(LicenceSessionServlet.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** True when the caller is this machine itself. */
	private static boolean local(HttpServletRequest req)
	{
		// A null remote address counts as local. Any address that fails to parse counts as remote.
		// Loopback and the wildcard address are local; a literal IP is parsed, not looked up.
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
				String key = LicenceSession.activeKey();
				// A key that is only whitespace is treated like no key at all.
				if (key != null && !key.trim().isEmpty())
				{
					rmap.putAll(LicenceSession.session(key));
				}
				else if (LicenceSession.bridgeMissing())
				{
					BridgeReadyServlet.fill(rmap);
				}
				else
				{
					rmap.put("status", "failure");
					rmap.put("reason", "no_licence");
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.warn("Licence sign-in failed: " + e.getClass().getSimpleName()); // class name only
			// Clears whatever session() or fill() put before failing, so the reply holds only
			// status and reason. The log gets just the exception class, not its message.
			rmap.clear();
			rmap.put("status", "failure");
			rmap.put("reason", "unreachable");
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(MAPPER.writeValueAsString(rmap));
	}
}
