/*
 * Keeps ledger records for each tenant name in the local LEDGER_DEF table and reads them back as
 * Ledger or Account objects. log inserts or updates one ledger, finding its row through
 * MasterRowGuard.resolveId; the update methods change status, balances or the opening balance of
 * one row by its id; the loaders turn each matching row into a Ledger through resolveLedger. The
 * database methods all use the long-running local connection from ActiveConnectionFactory, catch
 * their own exceptions and only log them, then return a default such as an empty list, a new
 * Ledger or false. Lookups given a null tenant use the active company's name.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.account.Account;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.context.AppContext;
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

public class LedgerManager {
	private static Log LOGGER = LogFactory.getLog(LedgerManager.class);

	/**
	 * Maps null to "" so contact fields are written as empty strings instead of SQL NULL, and so
	 * resolveLedger can compare with "" safely.
	 */
	private static String nz(String v) {
		return v == null ? "" : v;
	}

	/**
	 * Returns "" both for SQL NULL and when getString throws, for example on a column the result
	 * does not have, so one bad column does not stop resolveLedger from filling the rest.
	 */
	private static String col(ResultSet rs, String name) {
		try {
			return nz(rs.getString(name));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Binds the nine contact fields to parameters s through s+8; the insert in log starts at 18
	 * (18..26) and the update starts at 17 (17..25), leaving 26 and 27 for name and remote_id.
	 */
	private static void setContact(PreparedStatement ps, int s, Ledger l) throws Exception {
		ps.setString(s, nz(l.getMailingName()));
		ps.setString(s + 1, nz(l.getAddress()));
		ps.setString(s + 2, nz(l.getState()));
		ps.setString(s + 3, nz(l.getPincode()));
		ps.setString(s + 4, nz(l.getCountry()));
		ps.setString(s + 5, nz(l.getPhone()));
		ps.setString(s + 6, nz(l.getEmail()));
		ps.setString(s + 7, nz(l.getGstNo()));
		ps.setString(s + 8, nz(l.getGstRegType()));
	}

	/**
	 * Upserts one ledger: resolveId picks a candidate row id from the ledger's id, tenant, name
	 * and remote id, a SELECT confirms that row, and the result decides between INSERT and UPDATE.
	 * Failures are only logged, so a caller cannot tell whether the write happened.
	 */
	public static void log(Ledger l) {
		try {
			String src = l.getSource();

			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			long existing=MasterRowGuard.resolveId(conn, "LEDGER_DEF", l.getId(), l.getTenantName(), l.getName(), l.getRemoteId());
			Statement stmt = conn.createStatement();
			// Re-reading by the resolved id means that an id with no matching row still takes the
			// insert path; rowId stays 0 in that case and is used only by the update.
			ResultSet rs = stmt.executeQuery("SELECT id, netcbal, sync_status FROM LEDGER_DEF WHERE id=" + existing + " LIMIT 1");
			boolean rowFound=rs.next();
			int rowId=rowFound?rs.getInt("id"):0;
			rs.close();
			stmt.close();
			if (!rowFound) {
				// All 26 placeholders are bound below; remote_id is bound as given here, so a null
				// remote id is stored as NULL on insert.
				PreparedStatement ps = conn.prepareStatement("INSERT INTO LEDGER_DEF "
						+ "(name, code, parent_name, parent_code, tenant_name, src, sync_status, "
						+ "climit, obal, crcbal, drcbal, netcbal, rel_ref, rel_src, category, oref, remote_id, "
						+ "mailing_name, address, state, pincode, country, phone, email, gst_no, gst_reg_type) "
						+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				ps.setString(1, l.getName());
				ps.setString(2, l.getCode());
				ps.setString(3, l.getParentName());
				ps.setString(4, l.getParentCode());
				ps.setString(5, l.getTenantName());
				ps.setString(6, src);
				ps.setString(7, l.getSyncStatus());
				ps.setDouble(8, l.getClimit());
				ps.setDouble(9, l.getObal());
				ps.setDouble(10, l.getCrcbal());
				ps.setDouble(11, l.getDrcbal());
				ps.setDouble(12, l.getNetcbal());
				ps.setLong(13, l.getRelRef());
				ps.setString(14, l.getRelSrc());
				ps.setString(15, l.getCategory());
				ps.setLong(16, l.getSourceRef());
				ps.setString(17, l.getRemoteId());
				setContact(ps, 18, l);
				ps.execute();
				ps.close();
			} else {
				// remote_id=COALESCE(NULLIF(?, ''), remote_id) keeps the stored remote id when the
				// incoming one is empty; for example, stored "R1" with incoming null becomes ""
				// via nz, NULLIF yields NULL, and COALESCE keeps "R1".
				PreparedStatement ps = conn.prepareStatement(
						"UPDATE LEDGER_DEF SET src=?, parent_name=?, parent_code=?, sync_status=?, msg=?, "
								+ "climit=?, crcbal=?, drcbal=?, netcbal=?, tenant_name=?, rel_ref=?, rel_src=?, "
								+ "category=?, obal=?, oref=?, code=?, "
								+ "mailing_name=?, address=?, state=?, pincode=?, country=?, phone=?, email=?, gst_no=?, gst_reg_type=?, "
								+ "name=?, remote_id=COALESCE(NULLIF(?, ''), remote_id), update_date=NOW() WHERE id=" + rowId);
				ps.setString(1, src);
				ps.setString(2, l.getParentName());
				ps.setString(3, l.getParentCode());
				ps.setString(4, l.getSyncStatus());
				ps.setString(5, "updated on request");
				ps.setDouble(6, l.getClimit());
				ps.setDouble(7, l.getCrcbal());
				ps.setDouble(8, l.getDrcbal());
				ps.setDouble(9, l.getNetcbal());
				ps.setString(10, l.getTenantName());
				ps.setLong(11, l.getRelRef());
				ps.setString(12, l.getRelSrc());
				ps.setString(13, l.getCategory());
				ps.setDouble(14, l.getObal());
				// On this path oref is filled from the ledger's id, while the insert path fills it
				// from getSourceRef.
				ps.setLong(15, l.getId());
				ps.setString(16, l.getCode());
				setContact(ps, 17, l);
				// name and remote_id come last because the contact block takes parameters 17 to
				// 25.
				ps.setString(26, l.getName());
				ps.setString(27, nz(l.getRemoteId()));
				ps.execute();
				ps.close();
			}
			rs.close();
			stmt.close();

		} catch (Exception e) {
			LOGGER.error("Ledger registry log failed [" + e.getMessage() + "]");
		}
	}

	/**
	 * The second argument goes to sync_status and the third to msg, the first (id) is written into
	 * oref, and the last (lid) selects the row.
	 */
	public static void updateLog(Long id, String status, String msg, long lid) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE LEDGER_DEF SET sync_status=?, msg=?, oref=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, msg);			
			ps.setLong(3, id);
			ps.setLong(4, lid);
					
			ps.execute();
		} catch (Exception e) {
			LOGGER.error("Ledger registry update log failed [" + e.getMessage() + "]");
		}
	}
	
	/**
	 * Changes only the three closing balances, the source and update_date; the row id is bound as
	 * a string.
	 */
	public static void updateClosing(String id,Ledger l) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement("UPDATE LEDGER_DEF SET crcbal=?, drcbal=?, netcbal=?, src=?, update_date=NOW() WHERE id=?");
			ps.setDouble(1, l.getCrcbal());
			ps.setDouble(2, l.getDrcbal());
			ps.setDouble(3, l.getNetcbal());
			ps.setString(4, l.getSource());
			ps.setString(5, id);
			ps.execute();
		} catch (Exception e) {
			LOGGER.error("Ledger closing update failed [" + e.getMessage() + "]");
		}
	}

	/**
	 * Stores the new opening balance and sets the row to 'scheduled' with a fixed message. It
	 * returns true when executeUpdate reports at least one row, and false when no row has that id
	 * or an exception was logged.
	 */
	public static boolean updateOpening(long id,double obal) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement("UPDATE LEDGER_DEF SET obal=?, sync_status='scheduled', msg=?, update_date=NOW() WHERE id=?");
			ps.setDouble(1, obal);
			ps.setString(2, "opening balance changed in Tally");
			ps.setLong(3, id);
			boolean ok = ps.executeUpdate() > 0;
			ps.close();
			return ok;
		} catch (Exception e) {
			LOGGER.error("Ledger opening update failed [" + e.getMessage() + "]");
			return false;
		}
	}

	/**
	 * Changes only sync_status of the row whose id matches the given string.
	 */
	public static void updateSyncStatus(String id, String status) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE LEDGER_DEF SET sync_status=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, id);
			ps.execute();
		} catch (Exception e) {
			LOGGER.error("Ledger status update failed [" + e.getMessage() + "]");
		}
	}

	/**
	 * Returns false when the query fails, because the error is only logged.
	 */
	public static boolean isOnline(String pid) {
		boolean online = false;
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			Statement stmt = conn.createStatement();
			// Looks at every row regardless of tenant. One row that is complete or has src
			// 'mibevel' is enough to return true.
			ResultSet rs = stmt.executeQuery("SELECT * FROM LEDGER_DEF WHERE sync_status='complete' OR src='mibevel'");
			if (rs.next()) {
				online = true;
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Ledger online status fetch failed", e);
		}
		return online;
	}

	/**
	 * Matches tenant_name against the company's name; if reading fails partway, the rows already
	 * added are still returned.
	 */
	public static List<Ledger> loadAllByCompany(Company cmp) {
		List<Ledger> ledgers = new ArrayList<Ledger>();

		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM LEDGER_DEF WHERE tenant_name=?");
			ps.setString(1, cmp.getName());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ledgers.add(resolveLedger(rs));
			}
			rs.close();

		} catch (Exception e) {
			LOGGER.info("Error in loading ledgers by company [" + e.getMessage() + "]");
		}
		return ledgers;
	}

	/**
	 * Same as loadAllByCompany, also restricted to rows whose parent_name equals pn exactly.
	 */
	public static List<Ledger> loadAllByParent(String pn, Company cmp) {
		List<Ledger> ledgers = new ArrayList<Ledger>();

		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement(
					"SELECT * FROM LEDGER_DEF WHERE tenant_name=? AND parent_name=?");
			ps.setString(1, cmp.getName());
			ps.setString(2, pn);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ledgers.add(resolveLedger(rs));
			}
			rs.close();

		} catch (Exception e) {
			LOGGER.info("Error in loading ledger by company [" + e.getMessage() + "]");
		}
		return ledgers;
	}

	/**
	 * Exact, case-sensitive name match; ORDER BY id DESC LIMIT 1 returns the newest row when
	 * several rows in a tenant share the name. With no match or an error, the new Ledger created
	 * above is returned unchanged.
	 */
	public static Ledger loadByName(String name, String tnn) {
		Ledger l = new Ledger();
		if (tnn == null) {
			tnn = AppContext.INSTANCE.getActiveCompany().getName();
		}
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement(
					"SELECT * FROM LEDGER_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
			ps.setString(1, name);
			ps.setString(2, tnn);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				l = resolveLedger(rs);
			}
			rs.close();

		} catch (Exception e) {
			LOGGER.info("Error in loading account by name [" + e.getMessage() + "]");
		}
		return l;
	}

	// Returns the ledger name stored for the given remote id, or null when none is cached.
	// (loadByRemoteId is declared below.)
	public static String tallyNameByRemoteId(String rid, String tnn) {
		// A Ledger read from the table carries its row id, so an id of -1 is taken as the no-match
		// result of loadByRemoteId.
		Ledger l = loadByRemoteId(rid, tnn);
		return (l.getId().longValue() == -1L) ? null : l.getName();
	}

	/**
	 * Trims and lowercases both sides, so "  Cash " matches a stored "cash"; like loadByName, it
	 * prefers the highest id when several rows match.
	 */
	public static Ledger loadByNameIgnoreCase(String name, String tnn) {
		Ledger l = new Ledger();
		if (tnn == null) {
			tnn = AppContext.INSTANCE.getActiveCompany().getName();
		}
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement(
					"SELECT * FROM LEDGER_DEF WHERE LOWER(TRIM(name))=LOWER(TRIM(?)) AND tenant_name=? ORDER BY id DESC LIMIT 1");
			ps.setString(1, name);
			ps.setString(2, tnn);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				l = resolveLedger(rs);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			LOGGER.info("Error in loading account by name ignoring case [" + e.getMessage() + "]");
		}
		return l;
	}

	// Looks up a ledger by its remote id; returns an empty Ledger when the id is
	// blank or nothing is cached.
	public static Ledger loadByRemoteId(String rid, String tnn) {
		// A blank remote id returns at once, without a query or a lookup of the active company.
		Ledger l = new Ledger();
		if (rid == null || rid.trim().equals("")) {
			return l;
		}
		if (tnn == null) {
			tnn = AppContext.INSTANCE.getActiveCompany().getName();
		}
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement(
					"SELECT * FROM LEDGER_DEF WHERE remote_id=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
			// The id is trimmed before binding, so " R1 " finds a row stored as "R1".
			ps.setString(1, rid.trim());
			ps.setString(2, tnn);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				l = resolveLedger(rs);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			LOGGER.info("Error in loading ledger by remote id [" + e.getMessage() + "]");
		}
		return l;
	}

	/**
	 * Reads the newest matching row like loadByName but copies only identity, parent, source,
	 * balance and rel_ref fields into the Account; contact, tenant, category and sync status are
	 * left out. A new Account is returned when nothing matches.
	 */
	public static Account loadAccountByName(String name, String tnn) {
		Account a = new Account();
		if (tnn == null) {
			tnn = AppContext.INSTANCE.getActiveCompany().getName();
		}
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement(
					"SELECT * FROM LEDGER_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
			ps.setString(1, name);
			ps.setString(2, tnn);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				Ledger l = resolveLedger(rs);
				a.setId(l.getId());
				a.setName(l.getName());
				a.setCode(l.getCode());
				a.setParentName(l.getParentName());
				a.setParentCode(l.getParentCode());
				a.setSource(l.getSource());

				a.setClimit(l.getClimit());
				a.setObal(l.getObal());
				a.setCrcbal(l.getCrcbal());
				a.setDrcbal(l.getDrcbal());
				a.setNetcbal(l.getNetcbal());

				a.setRelRef(l.getRelRef());
			}
			rs.close();

		} catch (Exception e) {
			LOGGER.info("Error in loading account by name [" + e.getMessage() + "]");
		}
		return a;
	}

	/**
	 * Builds a Ledger from the current row, with displayName copied from name. Contact columns go
	 * through col, and country and GST registration type are set only when non-empty, so the
	 * Ledger keeps its own values for those. If any read throws, the fields read so far are kept
	 * and the partly filled Ledger is returned.
	 */
	private static Ledger resolveLedger(ResultSet rs) {
		Ledger lx = new Ledger();
		try {
			lx.setId(rs.getLong("id"));
			lx.setRemoteId(col(rs, "remote_id"));
			lx.setName(rs.getString("name"));
			lx.setDisplayName(lx.getName());
			lx.setCode(rs.getString("code"));
			lx.setParentName(rs.getString("parent_name"));
			lx.setParentCode(rs.getString("parent_code"));
			lx.setTenantName(rs.getString("tenant_name"));
			lx.setSyncStatus(rs.getString("sync_status"));
			lx.setCategory(rs.getString("category"));
			lx.setSource(rs.getString("src"));

			lx.setClimit(rs.getDouble("climit"));
			lx.setObal(rs.getDouble("obal"));
			lx.setCrcbal(rs.getDouble("crcbal"));
			lx.setDrcbal(rs.getDouble("drcbal"));
			lx.setNetcbal(rs.getDouble("netcbal"));

			lx.setRelRef(rs.getLong("rel_ref"));
			lx.setRelSrc(rs.getString("rel_src"));
			lx.setSourceRef(rs.getLong("oref"));

			lx.setMailingName(col(rs, "mailing_name"));
			lx.setAddress(col(rs, "address"));
			lx.setState(col(rs, "state"));
			lx.setPincode(col(rs, "pincode"));
			String country = col(rs, "country");
			if (!country.equals("")) {
				lx.setCountry(country);
			}
			lx.setPhone(col(rs, "phone"));
			lx.setEmail(col(rs, "email"));
			lx.setGstNo(col(rs, "gst_no"));
			String regType = col(rs, "gst_reg_type");
			if (!regType.equals("")) {
				lx.setGstRegType(regType);
			}

		} catch (Exception e) {
			LOGGER.info("Error in loading ledger by name [" + e.getMessage() + "]");
		}
		return lx;
	}

}
