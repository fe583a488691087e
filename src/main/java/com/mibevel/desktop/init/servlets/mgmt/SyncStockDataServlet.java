/*
 * Serves sync progress for the active company's STOCK_DEF rows, with an optional creation-date
 * filter taken from the request. It first counts rows per sync_status into a four-key summary,
 * then reads every matching row into StockRegistryItem records. Both queries share the same date
 * and tenant clauses. Each sits in a separate try, so a failing query leaves its part at defaults
 * without stopping the other. The returned "status" and "msg" are fixed at "0" and "Fetch
 * success".
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.registry.StockRegistryItem;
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

public class SyncStockDataServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(SyncStockDataServlet.class);
	/**
	 * Request dates are eight digits, year then month then day, and are reformatted with dashes
	 * for the SQL literal. Default lenient parsing rolls invalid fields forward instead of
	 * throwing.
	 */
	private SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat dbdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AppContext ctxt = AppContext.INSTANCE;

		// "dt" picks one day and overrides the range. "sdt" with "edt" gives an inclusive range
		// only when both exist; otherwise dates are not filtered.
		String dt = req.getParameter("dt");
		String sdt = req.getParameter("sdt");
		String edt = req.getParameter("edt");

		Map<String, Object> response = new HashMap<String, Object>();

		response.put("status", "0");
		response.put("msg", "Fetch success");

		// Each counter starts at zero, so every status key is present in the output even with no
		// rows.
		Map<String, Integer> summary = new HashMap<String, Integer>();
		summary.put("complete", 0);
		summary.put("error", 0);
		summary.put("scheduled", 0);
		summary.put("executing", 0);
		response.put("summary", summary);
		// "WHERE 1" makes every added condition a uniform " AND ..." suffix.
		String qry = "SELECT sync_status, COUNT(*) as cnt FROM STOCK_DEF WHERE 1";
		try {
			if (dt == null) {
				if (sdt != null && edt != null) {
					// ParseException from a bad date aborts the summary query, leaving all four
					// counts at zero.
					Date sdtParsed = idf.parse(sdt);
					Date edtParsed = idf.parse(edt);

					// date(create_date) strips the time, and BETWEEN includes both bounds, so the
					// whole end day is counted.
					qry += " AND date(create_date) BETWEEN '" + dbdf.format(sdtParsed) + "' AND '"
							+ dbdf.format(edtParsed) + "' ";
				}
			} else {
				Date dtParsed = idf.parse(dt);
				qry += " AND date(create_date) = '" + dbdf.format(dtParsed) + "' ";
			}

			// No active company makes getName throw, which the catch turns into an all-zero
			// summary.
			Company activeCompany = ctxt.getActiveCompany();
			qry += " AND tenant_name=? GROUP BY sync_status";

			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			stmt.setString(1, activeCompany.getName());

			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				String status = rs.getString("sync_status");

				// Case is ignored, and any status other than the four known ones is skipped.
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

		List<StockRegistryItem> records = new ArrayList<StockRegistryItem>();
		// The filter matches the summary query, so the records correspond to the counted rows.
		qry = "SELECT * FROM STOCK_DEF WHERE 1 ";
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

			// The list is outside the try, so items added before an error are still returned.
			while (rs.next()) {
				StockRegistryItem log = new StockRegistryItem();

				log.setId(rs.getLong("id"));
				log.setName(rs.getString("name"));
				log.setCode(rs.getString("code"));
				log.setStatus(rs.getString("sync_status"));
				log.setMsg(rs.getString("msg"));
				log.setTenantName(rs.getString("tenant_name"));
				// Timestamps are kept as epoch milliseconds; a null value throws and ends the loop
				// early.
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

		// Summary and records are serialized together by a per-request mapper. A failure yields a
		// blank line, still with status 200.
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
