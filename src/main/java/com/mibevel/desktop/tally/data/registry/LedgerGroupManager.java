/*
 * Keeps ledger-group rows in the local LEDGER_GROUP_DEF table over the long-running local
 * connection. log first asks MasterRowGuard.resolveId which row matches the group. It then either
 * inserts a full row, or overwrites balances and sync fields and passes the parent link to
 * updateParent. Separate methods rewrite status, category or closing balances by id, and the
 * loaders map rows back through resolveLedgerGroup. Each method catches and logs its errors, so
 * failures surface only as defaults such as an empty LedgerGroup, an empty list or an empty
 * category.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.MasterRowGuard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerGroupManager {

	private static Log LOGGER = LogFactory.getLog(LedgerGroupManager.class);

	public static void log(LedgerGroup lg) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			// The id returned here, derived from the table name, the group's id, tenant, name and
			// remote id, is the only key used to look the row up.
			long existing = MasterRowGuard.resolveId(conn, "LEDGER_GROUP_DEF", lg.getId(), lg.getTenantName(), lg.getName(),
					lg.getRemoteId());
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt
					.executeQuery("SELECT id, netcbal, sync_status FROM LEDGER_GROUP_DEF WHERE id=" + existing + " LIMIT 1");
			boolean rowFound = rs.next();
			// rowId is captured before the result set and statement are closed, because the write
			// below and updateParent still need it. Closing first leaves only the write statement
			// open.
			int rowId = rowFound ? rs.getInt("id") : 0;
			rs.close();
			stmt.close();
			if (!rowFound) {
				// The insert supplies no id. It stores the group's source reference in oref and
				// its remote id in remote_id.
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO LEDGER_GROUP_DEF (name, code, parent_name, parent_code, tenant_name," + " src, sync_status, obal, crcbal, drcbal, netcbal, category, oref, remote_id)" + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				ps.setString(1, lg.getName());
				ps.setString(2, lg.getCode());
				ps.setString(3, lg.getParentName());
				ps.setString(4, lg.getParentCode());
				ps.setString(5, lg.getTenantName());
				ps.setString(6, lg.getSource());
				ps.setString(7, lg.getSyncStatus());
				ps.setDouble(8, lg.getObal());
				ps.setDouble(9, lg.getCrcbal());
				ps.setDouble(10, lg.getDrcbal());
				ps.setDouble(11, lg.getNetcbal());
				ps.setString(12, lg.getCategory());
				ps.setLong(13, lg.getSourceRef());
				ps.setString(14, lg.getRemoteId());
				ps.execute();
				ps.close();
			} else {
				// On update, oref receives lg.getId() rather than the source reference. Name, code
				// and remote_id stay as stored.
				PreparedStatement ps = conn.prepareStatement("UPDATE LEDGER_GROUP_DEF SET src=?, sync_status=?, msg=?,"
						+ " crcbal=?, drcbal=?, netcbal=?, tenant_name=?, category=?, obal=?, oref=?, update_date=NOW()" + " WHERE id=" + rowId);
				ps.setString(1, lg.getSource());
				ps.setString(2, lg.getSyncStatus());
				ps.setString(3, "updated on request");
				ps.setDouble(4, lg.getCrcbal());
				ps.setDouble(5, lg.getDrcbal());
				ps.setDouble(6, lg.getNetcbal());
				ps.setString(7, lg.getTenantName());
				ps.setString(8, lg.getCategory());
				ps.setDouble(9, lg.getObal());
				ps.setLong(10, lg.getId());
				ps.execute();
				ps.close();
				// Runs only on the update path, so a newly inserted row keeps the parent it was
				// inserted with, without these checks.
				updateParent(conn, rowId, lg);
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Ledger group registry log failed [" + e.getMessage() + "]");
		}
	}

	/**
	 * Persist a real parent and mark the row scheduled, but only when it
	 * differs from what is stored.
	 */
	static boolean updateParent(Connection conn, long rowId, LedgerGroup lg) {
		// A null parent becomes "" and whitespace is trimmed, so " Primary " counts as "Primary".
		// Empty, "Primary" in any case, or the group's own name are skipped, and the method
		// returns false.
		String p = lg.getParentName() == null ? "" : lg.getParentName().trim();
		if (p.isEmpty() || p.equalsIgnoreCase("Primary") || p.equalsIgnoreCase(lg.getName())) {
			return false;
		}
		// The NULL branch is needed because parent_name<>? is not true when parent_name is NULL in
		// SQL. A true result means the parent changed and the row was set back to 'scheduled'.
		try (PreparedStatement ps = conn.prepareStatement(
				"UPDATE LEDGER_GROUP_DEF SET parent_name=?, parent_code=?, sync_status='scheduled', update_date=NOW()"
						+ " WHERE id=? AND (parent_name IS NULL OR parent_name<>?)")) {
			ps.setString(1, p);
			// An absent or empty parent code is replaced by Sha1Hex.makeSHA1Hash of the trimmed
			// parent name.
			ps.setString(2, (lg.getParentCode() != null && !lg.getParentCode().isEmpty()) ? lg.getParentCode() : Sha1Hex.makeSHA1Hash(p));
			ps.setLong(3, rowId);
			ps.setString(4, p);
			return ps.executeUpdate() > 0;
		} catch (Exception e) {
			LOGGER.error("Ledger group parent update failed [" + e.getMessage() + "]");
			return false;
		}
	}

	/**
	 * oref is taken from the first argument, and the row is chosen by lgid. create_date is
	 * assigned its own value, so it stays as stored.
	 */
	public static void updateLog(long oref, String status, String msg, long lgid) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE LEDGER_GROUP_DEF SET sync_status=?, msg=?, oref=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, msg);
			ps.setLong(3, oref);
			ps.setLong(4, lgid);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Ledger group registry log failed [" + e.getMessage() + "]");
		}
	}

	public static void updateCategory(String id, String category) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE LEDGER_GROUP_DEF SET category=?, create_date=create_date WHERE id=?");
			ps.setString(1, category);
			ps.setString(2, id);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Ledger group category update failed [" + e.getMessage() + "]");
		}
	}

	/**
	 * Returns "" when no row matches or the query fails. A stored NULL category comes back as
	 * null.
	 */
	public static String fetchCategory(String id) {
		String category = "";
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement("SELECT category FROM LEDGER_GROUP_DEF WHERE id=? LIMIT 1");
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				category = rs.getString("category");
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Ledger group category load failed [" + e.getMessage() + "]");
		}
		return category;
	}

	/**
	 * Touches only the credit, debit and net closing balances and src of the given row, and stamps
	 * update_date.
	 */
	public static void updateClosing(String id, LedgerGroup lg) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE LEDGER_GROUP_DEF SET crcbal=?, drcbal=?, netcbal=?, src=?, update_date=NOW() WHERE id=?");
			ps.setDouble(1, lg.getCrcbal());
			ps.setDouble(2, lg.getDrcbal());
			ps.setDouble(3, lg.getNetcbal());
			ps.setString(4, lg.getSource());
			ps.setString(5, id);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Ledger group closing update failed [" + e.getMessage() + "]");
		}
	}

	public static void updateSyncStatus(String id, String status) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE LEDGER_GROUP_DEF SET sync_status=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, id);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Ledger group status update failed [" + e.getMessage() + "]");
		}
	}

	/**
	 * Returns the highest-id row with this name in the tenant, or an empty LedgerGroup. Failures
	 * are logged at info level.
	 */
	public static LedgerGroup loadByName(String name, String tnn) {
		LedgerGroup group = new LedgerGroup();
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn
					.prepareStatement("SELECT * FROM LEDGER_GROUP_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
			stmt.setString(1, name);
			stmt.setString(2, tnn);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				group = resolveLedgerGroup(rs);
			}
			rs.close();
		} catch (Exception e) {
			LOGGER.info("Error in loading ledgergroup by name [" + e.getMessage() + "]");
		}
		return group;
	}

	/**
	 * Rows mapped before a failure are still returned.
	 */
	public static List<LedgerGroup> loadByCompany(Company cmp) {
		List<LedgerGroup> groups = new ArrayList<>();
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM LEDGER_GROUP_DEF WHERE tenant_name=?");
			stmt.setString(1, cmp.getName());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				groups.add(resolveLedgerGroup(rs));
			}
			rs.close();
		} catch (Exception e) {
			LOGGER.info("Error in loading all ledger groups [" + e.getMessage() + "]");
		}
		return groups;
	}

	/**
	 * Reads remote_id but not oref or msg. If a column read fails, the fields after it keep their
	 * defaults and the partial group is returned.
	 */
	private static LedgerGroup resolveLedgerGroup(ResultSet rs) {
		LedgerGroup lx = new LedgerGroup();
		try {
			lx.setId(rs.getLong("id"));
			lx.setRemoteId(rs.getString("remote_id"));
			lx.setName(rs.getString("name"));
			lx.setCode(rs.getString("code"));
			lx.setParentName(rs.getString("parent_name"));
			lx.setParentCode(rs.getString("parent_code"));
			lx.setTenantName(rs.getString("tenant_name"));
			lx.setSyncStatus(rs.getString("sync_status"));
			lx.setCategory(rs.getString("category"));
			lx.setSource(rs.getString("src"));
			lx.setObal(rs.getDouble("obal"));
			lx.setCrcbal(rs.getDouble("crcbal"));
			lx.setDrcbal(rs.getDouble("drcbal"));
			lx.setNetcbal(rs.getDouble("netcbal"));
		} catch (Exception e) {
			LOGGER.info("Error in resolve ledger from db [" + e.getMessage() + "]");
		}
		return lx;
	}

}
