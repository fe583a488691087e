/*
 * Schedules a voucher load for one tenant and date through the VOUCHER_LOAD_QUEUE table in the
 * local database. The newest queue row for that date and tenant is set to scheduled if it holds
 * another status. If no such row exists, a new scheduled row is inserted with the date text and
 * its parsed timestamp. The reply is a JSON map sent with HTTP 200: status_code 0 on success, 1
 * when dt is missing and 3 on any exception, with a msg and, for failures, status set to failure.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.util.StringUtils;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoucherDayLoadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherDayLoadServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		Map<String, String> rdata = new HashMap<String, String>();
		
		String dt = req.getParameter("dt");
		String tnn = req.getParameter("tnn");
		// The tenant is resolved before dt is checked, and queue rows store the resolved company's
		// name, not the raw tnn text.
		Company company = CompanyManager.resolveByName(tnn);
		
		if(dt != null) {
			try {
				Connection conn = ConnectionManager.getLocalDBConnection();
				// ORDER BY id DESC LIMIT 1 looks at only the newest row for the pair, so older
				// rows for the same date and tenant are left as they are.
				PreparedStatement stmt = conn.prepareStatement("SELECT * FROM VOUCHER_LOAD_QUEUE WHERE date_txt=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
				stmt.setString(1, dt);
				stmt.setString(2, company.getName());
				ResultSet rs = stmt.executeQuery();
				if(rs.next()) {
					String status = rs.getString("status");
					// A row that is already scheduled is left untouched, so repeated calls for one
					// date write at most once. For example, a row with status done becomes
					// scheduled, while one with Scheduled stays as it is because the check ignores
					// case.
					if(!status.equalsIgnoreCase("scheduled")) {
						long id = rs.getLong("id");
						PreparedStatement ps = conn.prepareStatement("UPDATE VOUCHER_LOAD_QUEUE SET status='scheduled' WHERE id=?");
						ps.setLong(1, id);
						ps.execute();
						ps.close();
					}
				} else {
					PreparedStatement ps = conn.prepareStatement("INSERT INTO VOUCHER_LOAD_QUEUE (date_txt, date_stamp, tenant_name, status) VALUES (?,?,?,?)");
					// dt must match the pattern from StringUtils.getDateFormat1(). A parse failure
					// lands in the catch with status_code 3 and the parser's message, and no row
					// is inserted.
					SimpleDateFormat sdf = new SimpleDateFormat(StringUtils.getDateFormat1());
					Date schDate = sdf.parse(dt);
					ps.setString(1, dt);
					ps.setTimestamp(2, new Timestamp(schDate.getTime()));
					ps.setString(3, company.getName());
					ps.setString(4, "scheduled");
					ps.execute();
					ps.close();
				}
				rs.close();
				stmt.close();
				conn.close();
				rdata.put("status_code", "0");
				rdata.put("msg", "Load scheduled successfully");
			} catch(Exception e) {
				rdata.put("status", "failure");
				rdata.put("status_code", "3");
				rdata.put("msg", e.getMessage());
			}
		} else {
			rdata.put("status", "failure");
			rdata.put("status_code", "1");
			rdata.put("msg", "Missing load date");
		}
		String json = "";
		try {
			json = mapper.writeValueAsString(rdata);
		} catch(Exception e) {
			LOGGER.error("Error in response data json conversion", e);
		}
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().println(json);
	}
}
