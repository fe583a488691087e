/*
 * Reads the log file eplug.default.log under the configured home directory from its last line to
 * its first, newest entry first. Each line is passed through TextUtils.jsonifyString and wrapped
 * in double quotes. The reply is the list's toString, so entries are joined by ", " inside square
 * brackets. It is always sent with status 200 and no content type. A read error is logged, and the
 * lines collected up to that point, possibly none, are still sent as "[]" or a partial list.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogDisplayServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(LogDisplayServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
				
		File file = new File(CommonConfigStore.home() + "/logs/eplug.default.log");
		String line;
		List<String> lines = new ArrayList<>();
		try (ReversedLinesFileReader reader = new ReversedLinesFileReader(file, StandardCharsets.UTF_8))
		{
			while ((line = reader.readLine()) != null)
			{
				String cleanText = TextUtils.jsonifyString(line);
				cleanText = "\"" + cleanText + "\"";
				lines.add(cleanText);
			}
		} catch (IOException e) {
			LOGGER.error("Error reading log", e);
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(lines);
	}
}
