/*
 * Builds a per-day voucher-load report for the active company: a status summary plus one record
 * per day. Queue rows are filtered by status ("st"), or, when st is blank, by one day ("dt") or a
 * day range ("sdt"/"edt"). They are always restricted to the active company's name. Requested days
 * with no queue row get "unprocessed" placeholders, and each day is counted into the summary by
 * its status. The result is first nested under the tenant name, then flattened into a totals map
 * and a record list, and that is what gets serialized.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.VoucherProcessingLog;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.common.util.DateUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

public class VoucherProcessingServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(VoucherProcessingServlet.class);
	
	private SimpleDateFormat idf = new SimpleDateFormat("yyyyMMdd");
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		String dt = req.getParameter("dt");
		String sdt = req.getParameter("sdt");
		String edt = req.getParameter("edt");
		String st = req.getParameter("st");
		
		Company activeCompany = AppContext.INSTANCE.getActiveCompany();
		Map<String, Object> rdata = new HashMap<String, Object>();
		
		ObjectMapper mapper = new ObjectMapper();
		String str = "";
		
		Map<String, Object> cdata = new HashMap<String, Object>();
		// Keyed by date_txt, so when several rows share a day only the last one read is kept;
		// given the descending order, that is the oldest.
		Map<String, VoucherProcessingLog> records = new HashMap<String, VoucherProcessingLog>();
		cdata.put("records", records);
		
		Map<String, Integer> summary = new HashMap<String, Integer>();
		summary.put("scheduled", 0);
		summary.put("error", 0);
		summary.put("complete", 0);
		summary.put("executing", 0);
		summary.put("unprocessed", 0);
		
		String tenantName = activeCompany.getName();
		cdata.put("summary", summary);
		
		String qry = "SELECT * FROM VOUCHER_LOAD_QUEUE WHERE 1";
		List<String> params = new ArrayList<String>();
		
		Map<String, String> daysMap = new HashMap<String, String>();
		
		try {
			// A non-blank st takes precedence and the date parameters are ignored. "all", in any
			// case, adds no status filter. Here daysMap starts empty, so only days that have rows
			// are reported and no placeholders are made.
			if((st == null) || (st.trim().equals(""))) {
				if(dt == null) {
					if(sdt != null && edt != null) {
						Date sdtParsed = idf.parse(sdt);
						Date edtParsed = idf.parse(edt);
						DateTime startDateTime = new DateTime(sdtParsed.getTime());
						DateTime endDateTime = new DateTime(edtParsed.getTime());
						// Only the keys are used for the IN list here. Rows read later overwrite
						// the value for their day.
						daysMap = DateUtils.getDayMap(startDateTime, endDateTime);
						// Keys are quoted and comma-joined; for keys d1 and d2 the clause becomes
						// IN ('d1','d2').
						String inclause = "'" + StringUtils.join(daysMap.keySet(), "','") + "'";
						qry += (" AND date_txt IN (" + inclause + ") ");
					}
				} else {
					// The single day starts as "unprocessed", so it gets a placeholder if no row
					// exists.
					daysMap.put(dt, "unprocessed");
					qry += (" AND date_txt = ?");
					params.add(dt);
				}
			} else {
				
				if(!st.equalsIgnoreCase("all")) {
					qry += (" AND status=? ");
					params.add(st);
				}
			}
			
			// The tenant name is always the last bound parameter, matching the order in which
			// params were filled.
			qry += (" AND tenant_name=? ORDER BY create_date desc");
			params.add(tenantName);
			
			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			for(int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next()) {
				String status = rs.getString("status");
				String dtxt = rs.getString("date_txt");
				
				// Replaces the day's starting status with the row's status, so days that have a
				// row are not treated as unprocessed.
				daysMap.put(dtxt, status);
				
				VoucherProcessingLog log = new VoucherProcessingLog();
				log.setId(rs.getLong("id"));
				log.setDateTxt(dtxt);
				log.setStatus(status);
				
				log.setVcnt(rs.getInt("vcnt"));
				
				log.setCreateDate(rs.getTimestamp("create_date").getTime());
				
				log.setTenantName(tenantName);
				
				records.put(dtxt, log);

			}
			rs.close();
			stmt.close();
			conn.close();

			Set<String> dayKeys = daysMap.keySet();
			
			Iterator<String> dayIter = dayKeys.iterator();
			
			while(dayIter.hasNext()) {
				String dayKey = dayIter.next();
				String dayStatus = daysMap.get(dayKey);
				
				// days without a queue entry get a placeholder record
				if(dayStatus.equals("unprocessed")) {
					VoucherProcessingLog vpl = new VoucherProcessingLog();
					vpl.setTenantName(tenantName);
					vpl.setDateTxt(dayKey);
					vpl.setStatus(dayStatus);
					records.put(dayKey, vpl);
				}
				
				// Counts days rather than rows: each day adds one to the entry for its final
				// status.
				Integer dayVal = summary.get(dayStatus);

				summary.put(dayStatus, ++dayVal);
			}
		} catch(Exception e) {
			LOGGER.error("Log fetch error [" + e.getMessage() + "]");
		}

		// rdata only ever holds the active company, so the totals loop below runs once and totals
		// ends up equal to summary.
		rdata.put(tenantName, cdata);
		
		try {
			Map<String, Integer> totals = new HashMap<String, Integer>();
			totals.put("scheduled", 0);
			totals.put("error", 0);
			totals.put("complete", 0);
			totals.put("executing", 0);
			totals.put("unprocessed", 0);
			
			Set<String> keySet = rdata.keySet();
			
			List<VoucherProcessingLog> logRecs = new ArrayList<VoucherProcessingLog>();
			
			for(String code : keySet) {
				// These casts rely on cdata having been filled with the summary map and the
				// day-keyed records map above.
				Map<String, Object> companyData = (Map<String, Object>)rdata.get(code);
				Map<String, Integer> csummary = (Map<String, Integer>)companyData.get("summary");
				
				totals.put("scheduled", csummary.get("scheduled") + totals.get("scheduled"));
				totals.put("error", csummary.get("error") + totals.get("error"));
				totals.put("complete", csummary.get("complete") + totals.get("complete"));
				totals.put("executing", csummary.get("executing") + totals.get("executing"));
				totals.put("unprocessed", csummary.get("unprocessed") + totals.get("unprocessed"));
				Map<String, VoucherProcessingLog> crecords = (Map<String, VoucherProcessingLog>)companyData.get("records");
				Set<String> dkeys = crecords.keySet();
				Iterator<String> dayIter = dkeys.iterator();
				while(dayIter.hasNext()) {
					String dtxt = dayIter.next();
					logRecs.add(crecords.get(dtxt));
				}
			}
			// Replaces the nested entries in cdata, so the serialized "summary" is the totals and
			// "records" is a flat list instead of a day-keyed map. The rdata nesting itself is
			// never written out.
			cdata.put("summary", totals);
			cdata.put("records", logRecs);
				 
			// If anything here fails, str stays empty and a blank line is still sent with status
			// 200.
			str = mapper.writeValueAsString(cdata);
		} catch(Exception e) {
			LOGGER.error("Error in job data json conversion", e);
		}
		
		resp.setStatus(200);
		resp.getWriter().println(str);
	}

}
