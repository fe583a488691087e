/*
 * Routes local messages to handlers registered in MessageHandlers. POST takes the handler id from
 * the last /m/ segment of the path, reads the whole body into memory and copies every header into
 * a map. It then passes both to the handler's handle method. GET returns the registered ids as a
 * JSON array built by hand. Both methods start with the same local-caller check, answering 403 to
 * anyone else; an unknown id gets 404.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.handler.MessageHandlers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands the raw POST body and headers to the message handler named in the path,
 * <code>.../m/&lt;handler&gt;</code>: 200 means the handler took the message, 503 that it did not.
 * GET lists the handler ids. Local callers only.
 */
public class MessageServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(MessageServlet.class);

	/** True when the caller is this machine. */
	private static boolean local(HttpServletRequest req)
	{
		// A null address counts as local, and an unparsable one as remote.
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

	/** The handler id from the path: .../m/&lt;id&gt; -> id, without any query. */
	private static String handlerId(HttpServletRequest req)
	{
		// lastIndexOf makes the last /m/ win: "/a/m/x/m/printer" gives "printer". A path without
		// /m/ gives "", which goes to MessageHandlers.get like any other id.
		String uri = req.getRequestURI();
		int i = uri == null ? -1 : uri.lastIndexOf("/m/");
		if (i < 0) return "";
		String id = uri.substring(i + 3);
		int q = id.indexOf('?');
		return q >= 0 ? id.substring(0, q) : id;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (!local(req))
		{
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		resp.setContentType("application/json;charset=UTF-8");
		StringBuilder sb = new StringBuilder("{\"handlers\":[");
		boolean first = true;
		for (String id : MessageHandlers.ids())
		{
			// Places a comma before every id but the first, and writes each id between quotes as
			// it stands.
			sb.append(first ? "" : ",").append('"').append(id).append('"');
			first = false;
		}
		resp.getWriter().print(sb.append("]}").toString());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (!local(req))
		{
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String id = handlerId(req);
		MessageHandler handler = MessageHandlers.get(id);
		if (handler == null)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler " + id);
			return;
		}
		byte[] body;
		// The body is fully read before the handler runs, so the handler receives a byte array and
		// never the request stream.
		try (InputStream in = req.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			body = out.toByteArray();
		}
		Map<String, String> raw = new HashMap<>();
		Enumeration<String> names = req.getHeaderNames();
		while (names != null && names.hasMoreElements())
		{
			String name = names.nextElement();
			// getHeader returns only the first value of a repeated header, so the map holds one
			// value per name.
			raw.put(name, req.getHeader(name));
		}
		try
		{
			handler.handle(body, MessageHandlers.headers(raw));
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().print("ok");
		}
		catch (Throwable e)
		{
			LOGGER.warn("Handler " + id + " did not take the message [" + e.getMessage() + "]");
			resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().print(String.valueOf(e.getMessage()));
		}
	}
}
