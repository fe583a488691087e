/*
 * Handles the two steps of logging a shop out of this machine, both against the local database
 * from ConnectionManager. GET counts the bills in TRANSACTION_DEF that are not complete, so a
 * caller can warn before wiping. POST finds the tables from JDBC metadata and deletes their rows
 * in a single transaction. Every reply goes through write as a JSON map with a status field and
 * HTTP 200, also on failure.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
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
 * Logs the shop out of this machine. GET reports how many bills are not yet synced; POST deletes the
 * rows of every local table except SQLite's own and <code>_local_meta</code>, in one transaction.
 */
public class LicenceLogoutServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	private static Log LOGGER = LogFactory.getLog(LicenceLogoutServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Map<String, Object> rmap = new HashMap<>();
		// count(*) always yields exactly one row, so the single rs.next() needs no check. Rows
		// whose sync_status is NULL are not counted, because <> gives unknown for NULL.
		try (Connection conn = ConnectionManager.getLocalDBConnection();
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT count(*) FROM TRANSACTION_DEF WHERE sync_status <> 'complete'"))
		{
			rs.next();
			rmap.put("unsynced", rs.getInt(1));
			rmap.put("status", "success");
		}
		catch (Exception e)
		{
			LOGGER.error("Could not count unsynced bills", e);
			rmap.put("status", "failure");
			rmap.put("msg", e.getMessage());
		}
		write(resp, rmap);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Map<String, Object> rmap = new HashMap<>();
		try (Connection conn = ConnectionManager.getLocalDBConnection())
		{
			// Enumerate the tables from the database metadata.
			List<String> tables = new ArrayList<>();
			DatabaseMetaData md = conn.getMetaData();
			try (ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE" }))
			{
				while (rs.next())
				{
					String t = rs.getString("TABLE_NAME");
					// The sqlite_ prefix is matched in any letter case, but _local_meta only
					// exactly; tables found here are only emptied, never dropped.
					if (!t.toLowerCase().startsWith("sqlite_") && !t.equals("_local_meta"))
					{
						tables.add(t);
					}
				}
			}
			// All-or-nothing: any failure rolls the whole wipe back.
			boolean auto = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try (Statement st = conn.createStatement())
			{
				for (String t : tables)
				{
					st.executeUpdate("DELETE FROM " + t);
				}
				conn.commit();
			}
			catch (Exception e)
			{
				// Rolls back the deletes already run, then rethrows so the outer catch reports
				// failure with the message.
				conn.rollback();
				throw e;
			}
			finally
			{
				conn.setAutoCommit(auto);
			}
			LOGGER.info("Logged out: cleared " + tables.size() + " local tables");
			// cleared is the number of tables emptied, not the number of rows deleted.
			rmap.put("cleared", tables.size());
			rmap.put("status", "success");
		}
		catch (Exception e)
		{
			LOGGER.error("Logout wipe failed", e);
			rmap.put("status", "failure");
			rmap.put("msg", e.getMessage());
		}
		write(resp, rmap);
	}

	/**
	 * Shared by GET and POST so that both reply with HTTP 200 and JSON, leaving success or failure
	 * to the status field.
	 */
	private void write(HttpServletResponse resp, Map<String, Object> rmap) throws IOException
	{
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().print(new ObjectMapper().writeValueAsString(rmap));
	}
}
