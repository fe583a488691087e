package com.mibevel.desktop.common.db;

import com.mibevel.desktop.util.TallyIdentity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps one local row per master: finds the row a master is written to, and removes the older
 * duplicates of a master at start. Two rows with the same name but different Tally ids are
 * different masters.
 */
public final class MasterRowGuard {

	private static Log LOGGER = LogFactory.getLog(MasterRowGuard.class);

	/** the guarded tables and whether they carry remote_id */
	private static final String[][] TABLES = {{"LEDGER_DEF", "y"}, {"LEDGER_GROUP_DEF", "y"}, {"STOCK_GROUP_DEF", "y"},
			{"GODOWN_DEF", "y"}, {"UNIT_DEF", ""}};

	private MasterRowGuard() {
	}

	/**
	 * The id of the row this master is stored in, or -1: the row with its id, else the newest row
	 * of the tenant with its remote id, else the newest row of the tenant with its name whose
	 * Tally id does not differ.
	 */
	public static long resolveId(Connection conn, String table, Long id, String tenantName, String name, String remoteId)
			throws Exception {
		if (id != null && id > 0) {
			try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM " + table + " WHERE id=?")) {
				ps.setLong(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return id;
					}
				}
			}
		}
		String rid = TallyIdentity.nz(remoteId);
		if (!rid.isEmpty()) {
			try (PreparedStatement ps = conn.prepareStatement(
					"SELECT id FROM " + table + " WHERE remote_id=? AND tenant_name=? ORDER BY id DESC LIMIT 1")) {
				ps.setString(1, rid);
				ps.setString(2, tenantName);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return rs.getLong(1);
					}
				}
			}
		}
		boolean tallyId = TallyIdentity.isTallyId(rid);
		try (PreparedStatement ps = conn.prepareStatement("SELECT id" + (tallyId ? ", remote_id" : "") + " FROM " + table
				+ " WHERE name=? AND tenant_name=? ORDER BY id DESC")) {
			ps.setString(1, name);
			ps.setString(2, tenantName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (!tallyId || !otherMaster(rid, rs.getString(2))) {
						return rs.getLong(1);
					}
				}
			}
		}
		return -1;
	}

	/** Deletes, per tenant and name, the rows older than the newest one of the same master. */
	public static void dedupe(Connection conn) {
		for (String[] t : TABLES) {
			boolean hasRid = !t[1].isEmpty();
			try (Statement st = conn.createStatement()) {
				Map<String, String> kept = new HashMap<String, String>();
				List<Long> gone = new ArrayList<Long>();
				try (ResultSet rs = st.executeQuery("SELECT id, tenant_name, name" + (hasRid ? ", remote_id" : "")
						+ " FROM " + t[0] + " ORDER BY id DESC")) {
					while (rs.next()) {
						String k = (TallyIdentity.nz(rs.getString(2)) + "\n" + TallyIdentity.nz(rs.getString(3)))
								.toLowerCase(Locale.ROOT);
						String rid = hasRid ? TallyIdentity.nz(rs.getString(4)) : "";
						if (!kept.containsKey(k)) {
							kept.put(k, rid);
						} else if (!otherMaster(kept.get(k), rid)) {
							gone.add(rs.getLong(1));
						}
					}
				}
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + t[0] + " WHERE id=?")) {
					for (Long id : gone) {
						ps.setLong(1, id);
						ps.executeUpdate();
					}
				}
				if (!gone.isEmpty()) {
					LOGGER.info("Removed [" + gone.size() + "] duplicate rows from [" + t[0] + "]");
				}
			} catch (Exception e) {
				LOGGER.error("Duplicate check of [" + t[0] + "] failed [" + e.getMessage() + "]");
			}
		}
	}

	private static boolean otherMaster(String rid, String storedRid) {
		String s = TallyIdentity.nz(storedRid);
		return TallyIdentity.isTallyId(rid) && TallyIdentity.isTallyId(s) && !rid.equals(s);
	}
}
