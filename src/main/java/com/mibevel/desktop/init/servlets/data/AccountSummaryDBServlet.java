/*
 * Lists the active company's account groups as one JSON array for a drill-down view, and below the
 * primary level it also lists the ledgers. The cat and pn query parameters default to all and
 * primary. Groups are read from LEDGER_GROUP_DEF and tagged type group. When pn is not primary,
 * the ledgers whose parent is pn are read from LEDGER_DEF, tagged type ledger and appended after
 * the groups.
 */
package com.mibevel.desktop.init.servlets.data;

import com.mibevel.common.model.erp.report.AccountDisplayElement;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountSummaryDBServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(AccountSummaryDBServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String cat = req.getParameter("cat");
		if (cat == null) {
			cat = "all";
		}

		String pn = req.getParameter("pn");
		if (pn == null) {
			pn = "primary";
		}

		AppContext ctxt = AppContext.INSTANCE;
		String tnn = ctxt.getActiveCompany().getName();

		List<AccountDisplayElement> aes = new LinkedList<>();
		Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
		try {

			// Grouped data first
			List<String> params = new LinkedList<>();
			// The WHERE clause and params grow together, so each ? lines up with the string at the
			// same index when the loop below binds them.
			String qry = "SELECT * FROM LEDGER_GROUP_DEF WHERE tenant_name=?";
			params.add(tnn);
			// With a category chosen, the parent filter applies only when pn is not primary. For
			// example, cat=Assets, pn=Primary gives tenant_name=? AND category=? bound to the
			// tenant name and assets.
			if (cat.equalsIgnoreCase("all") == false) {
				qry += " AND category=?";
				params.add(cat.toLowerCase());
				if (pn.toLowerCase().equals("primary") == false) {
					qry += " AND parent_name=?";
					params.add(pn);
				}
			} else {
				// With cat all, the parent name is a suffix match. For example, pn=Cash binds
				// %Cash and matches any parent name ending in Cash.
				qry += " AND parent_name LIKE ?";
				params.add("%" + pn);
			}

			qry += " ORDER BY category DESC";

			PreparedStatement stmt = conn.prepareStatement(qry);
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				AccountDisplayElement ae = new AccountDisplayElement();
				ae.setId(rs.getLong("id"));
				ae.setName(rs.getString("name"));
				ae.setCode(rs.getString("code"));
				ae.setParentName(rs.getString("parent_name"));
				ae.setParentCode(rs.getString("parent_code"));
				ae.setCrcbal(rs.getDouble("crcbal"));
				ae.setDrcbal(rs.getDouble("drcbal"));
				ae.setNetcbal(rs.getDouble("netcbal"));
				ae.setType("group");
				ae.setCategory(rs.getString("category"));
				ae.setSyncStatus(rs.getString("sync_status"));
				ae.setSourceRef(rs.getLong("oref"));

				aes.add(ae);
			}
			rs.close();
			stmt.close();

			// Only if drill is not at primary level
			if (pn.equalsIgnoreCase("primary") == false) {

				// Ledgers are matched on the exact parent name only, so the cat parameter does not
				// filter them.
				qry = "SELECT * FROM LEDGER_DEF WHERE tenant_name=? AND parent_name=?";
				stmt = conn.prepareStatement(qry);
				stmt.setString(1, tnn);
				stmt.setString(2, pn);

				rs = stmt.executeQuery();
				while (rs.next()) {
					AccountDisplayElement ae = new AccountDisplayElement();
					ae.setId(rs.getLong("id"));
					ae.setName(rs.getString("name"));
					ae.setCode(rs.getString("code"));

					ae.setName(rs.getString("name"));
					ae.setParentName(rs.getString("parent_name"));
					ae.setParentCode(rs.getString("parent_code"));

					ae.setCrcbal(rs.getDouble("crcbal"));
					ae.setDrcbal(rs.getDouble("drcbal"));
					ae.setNetcbal(rs.getDouble("netcbal"));
					ae.setType("ledger");
					ae.setCategory(rs.getString("category"));
					ae.setSyncStatus(rs.getString("sync_status"));
					ae.setSourceRef(rs.getLong("oref"));

					aes.add(ae);
				}
				rs.close();
				stmt.close();
			}

		} catch (Exception e) {
			// A failure is only logged, and the rows read before it are still written out with
			// status 200.
			LOGGER.error("Error in fetching account summary listing from DB", e);
		}

		// Uses the shared GlobalContext mapper, and an empty list is written as [].
		String body = GlobalContext.jmapper.writeValueAsString(aes);
		resp.setStatus(200);
		resp.getWriter().println(body);
	}
}
