/*
 * Answers GET requests with sync progress for the active company's LEDGER_DEF rows, optionally
 * limited by creation date. Two queries run in turn against the local database: a GROUP BY that
 * fills a four-key count summary, then a full select mapped into LedgerRegistryItem records. Both
 * build the same date and tenant filter. Each runs in its own try, so a failure in one leaves
 * zeroes or a short list while the other still reports. "status" stays "0" and "msg" stays "Fetch
 * success" either way.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.registry.LedgerRegistryItem;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncLedgerDataServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(SyncLedgerDataServlet.class);
	/**
	 * Request dates arrive as eight digits (year, month, day) and are re-emitted with dashes for
	 * the SQL literal. Default lenient parsing rolls an out-of-range month or day into the next
	 * period instead of failing.
	 */
	private SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat dbdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AppContext ctxt = AppContext.INSTANCE;

		// "dt" selects a single day and takes precedence. "sdt" and "edt" give an inclusive range
		// only when both are present; otherwise no date filter applies.
		String dt = req.getParameter("dt");
		String sdt = req.getParameter("sdt");
		String edt = req.getParameter("edt");

		Map<String, Object> response = new HashMap<String, Object>();

		response.put("status", "0");
		response.put("msg", "Fetch success");

		// All four counters are preset to zero, so statuses with no matching rows still appear in
		// the JSON.
		Map<String, Integer> summary = new HashMap<String, Integer>();
		summary.put("complete", 0);
		summary.put("error", 0);
		summary.put("scheduled", 0);
		summary.put("executing", 0);
		response.put("summary", summary);
		// "WHERE 1" lets each later filter be appended uniformly as " AND ...".
		String qry = "SELECT sync_status, COUNT(*) as cnt FROM LEDGER_DEF WHERE 1";
		try {
			if (dt == null) {
				if (sdt != null && edt != null) {
					// An unparseable date throws ParseException, which skips the whole summary
					// query and leaves every count at zero.
					Date sdtParsed = idf.parse(sdt);
					Date edtParsed = idf.parse(edt);

					// BETWEEN includes both ends. date(create_date) drops the time part, so rows
					// created at any hour of the end day are counted.
					qry += " AND date(create_date) BETWEEN '" + dbdf.format(sdtParsed) + "' AND '"
							+ dbdf.format(edtParsed) + "' ";
				}
			} else {
				Date dtParsed = idf.parse(dt);
				qry += " AND date(create_date) = '" + dbdf.format(dtParsed) + "' ";
			}

			// The tenant name is bound as a parameter. If no company is active, getName throws and
			// the catch leaves the summary at zeroes.
			Company activeCompany = ctxt.getActiveCompany();
			qry += " AND tenant_name=? GROUP BY sync_status";

			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			stmt.setString(1, activeCompany.getName());

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				String status = rs.getString("sync_status");

				// Matching ignores case. A sync_status outside the four known values is dropped
				// rather than added as a new key.
				if(status.equalsIgnoreCase("complete")) {
					summary.put("complete", rs.getInt("cnt"));
				}

				if(status.equalsIgnoreCase("error")) {
					summary.put("error", rs.getInt("cnt"));
				}

				if(status.equalsIgnoreCase("scheduled")) {
					summary.put("scheduled", rs.getInt("cnt"));
				}

				if(status.equalsIgnoreCase("executing")) {
					summary.put("executing", rs.getInt("cnt"));
				}
			}

			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			LOGGER.error("Summary fetch error [" + e.getMessage() + "]");
		}

		List<LedgerRegistryItem> records = new ArrayList<LedgerRegistryItem>();
		// The record query repeats the same date and tenant filter, so the list covers the same
		// rows as the summary.
		qry = "SELECT * FROM LEDGER_DEF WHERE 1 ";
		try {

			if (dt == null) {
				if (sdt != null && edt != null) {
					Date sdtParsed = idf.parse(sdt);
					Date edtParsed = idf.parse(edt);

					qry += " AND date(create_date) BETWEEN '" + dbdf.format(sdtParsed) + "' AND '"
							+ dbdf.format(edtParsed) + "' ";
				}
			} else {
				Date dtParsed = idf.parse(dt);
				qry += " AND date(create_date) = '" + dbdf.format(dtParsed) + "' ";
			}

			Company activeCompany = ctxt.getActiveCompany();
			qry += " AND tenant_name=?";

			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			stmt.setString(1, activeCompany.getName());

			ResultSet rs = stmt.executeQuery();

			// Because the list lives outside the try, rows added before a mid-loop failure stay in
			// the response.
			while (rs.next()) {
				LedgerRegistryItem log = new LedgerRegistryItem();

				log.setId(rs.getLong("id"));
				log.setName(rs.getString("name"));
				log.setCode(rs.getString("code"));
				log.setStatus(rs.getString("sync_status"));
				log.setMsg(rs.getString("msg"));
				log.setTenantName(rs.getString("tenant_name"));
				// Timestamps are stored as epoch milliseconds. A null create_date or update_date
				// throws here and ends the loop.
				log.setCreateDate(rs.getTimestamp("create_date").getTime());
				log.setUpdateDate(rs.getTimestamp("update_date").getTime());

				records.add(log);
			}

			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			LOGGER.error("Records fetch error [" + e.getMessage() + "]");
		}

		response.put("records", records);

		// A fresh mapper serializes summary and records together. On failure the body is a blank
		// line, still with status 200.
		ObjectMapper mapper = new ObjectMapper();
		String str = "";
		try {
			str += mapper.writeValueAsString(response);
		} catch (Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}

		resp.setStatus(200);
		resp.getWriter().println(str);
	}

}
