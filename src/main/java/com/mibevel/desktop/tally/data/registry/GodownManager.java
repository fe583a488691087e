/*
 * Reads and writes GODOWN_DEF rows through the long-running local connection. log upserts one
 * godown: MasterRowGuard resolves the id of an existing local row from its id, tenant, name and
 * remote id, then the code inserts when no row carries that id and updates otherwise. The update
 * methods change status, message or closing figures of a row picked by id. The load methods turn
 * each result row into a Godown through resolveGodown. Each public method catches Exception and
 * logs it, returning its starting value: an empty Godown, an empty list or false.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.GodownStockEntry;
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

public class GodownManager {
	
	private static Log LOGGER = LogFactory.getLog(GodownManager.class);

	public static void log(Godown g) {
		try {
			// The connection comes from the factory and is not closed here; the statements and
			// result set opened in this method are closed on success.
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();

			// resolve the existing local row for this godown (by id, tenant, name and remote id)
			long existing = MasterRowGuard.resolveId(conn,
					"GODOWN_DEF", g.getId(), g.getTenantName(), g.getName(), g.getRemoteId());

			// The SELECT on the resolved id decides the path: no row with that id means an INSERT
			// that stores the godown's source ref as oref and its remote id, and a found row is
			// updated in place.
			Statement stmt = conn.createStatement();

			String qry = "SELECT id, clamt, sync_status FROM GODOWN_DEF WHERE id=" + existing + " LIMIT 1";

			ResultSet rs = stmt.executeQuery(qry);

			if (!rs.next()) {
				PreparedStatement ps = conn
						.prepareStatement("INSERT INTO GODOWN_DEF (name, code, tenant_name, clqty, clrate, clamt, affinity, oref, remote_id) VALUES (?,?,?,?,?,?,?,?,?)");
				
				ps.setString(1, g.getName());
				ps.setString(2, g.getCode());
				ps.setString(3, g.getTenantName());
				ps.setDouble(4, g.getClqty());
				ps.setDouble(5, g.getClrate());
				ps.setDouble(6, g.getClamt());
				ps.setString(7, g.getAffinity());
				ps.setLong(8, g.getSourceRef());
				ps.setString(9, g.getRemoteId());
				
				ps.execute();
				ps.close();
			} else {
				// update name, src, sync_status, clqty, clrate, clamt...
				PreparedStatement ps = conn
						.prepareStatement(
								"UPDATE GODOWN_DEF SET name=?, src=?, sync_status=?, msg=?, clqty=?, clrate=?, "
								+ "clamt=?, affinity=?, tenant_name=?, oref=?, update_date=NOW() WHERE id="
										+ rs.getInt("id"));

				// The update rewrites name, source, status, closing qty, rate and amount, affinity
				// and tenant. It sets msg to the fixed text "updated on request", stamps
				// update_date, and binds oref to the godown's own id. It leaves code and remote_id
				// as stored.
				ps.setString(1, g.getName());
				ps.setString(2, g.getSource());
				ps.setString(3, g.getSyncStatus());
				ps.setString(4, "updated on request");
				ps.setDouble(5, g.getClqty());
				ps.setDouble(6, g.getClrate());
				ps.setDouble(7, g.getClamt());
				ps.setString(8, g.getAffinity());
				ps.setString(9, g.getTenantName());
				ps.setLong(10, g.getId());

				ps.execute();
				ps.close();
			}

			rs.close();
			stmt.close();
		} catch (Exception e) {
			// The error is logged and not rethrown, so a caller cannot tell from this method
			// whether the row was written.
			LOGGER.error("Godown registry log failed [" + e.getMessage() + "]");
		}
	}
	
	public static void updateLog(long id, String status, String msg, long gdid) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			
			// The parameter id is written to oref, and gdid selects the row. Assigning create_date
			// to itself keeps its value if the column has an automatic on-update timestamp.
			PreparedStatement ps = conn.prepareStatement(
					"UPDATE GODOWN_DEF SET sync_status=?, msg=?, oref=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, msg);
			ps.setLong(3, id);
			ps.setLong(4, gdid);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Godown log update failed [" + e.getMessage() + "]");
		}
	}
	
	public static void updateClosing(Godown gd) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			
			// Only closing figures and src change; sync_status and msg are left as they are. The
			// numeric id is bound as a string.
			PreparedStatement ps = conn.prepareStatement("UPDATE GODOWN_DEF SET clamt=?, clqty=?, clrate=?, src=?, update_date=NOW() WHERE id=?");
			ps.setDouble(1, gd.getClamt());
			ps.setDouble(2, gd.getClqty());
			ps.setDouble(3, gd.getClrate());
			ps.setString(4, gd.getSource());
			ps.setString(5, gd.getId() + "");
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Godown closing update failed [" + e.getMessage() + "]");
		}
	}
	
	public static void updateSyncStatus(String id, String status) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			
			// Same create_date self-assignment as in updateLog; only sync_status changes.
			PreparedStatement ps = conn.prepareStatement("UPDATE GODOWN_DEF SET sync_status=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, id);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Godown status update failed [" + e.getMessage() + "]");
		}
	}
	
	/**
	 * True when at least one GODOWN_DEF row of any tenant is complete or has src 'mibevel'. Also
	 * false when the query fails.
	 */
	public static boolean isOnline(String id) {
		boolean online = false;

		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			
			Statement stmt = conn.createStatement();

			String qry = "SELECT * FROM GODOWN_DEF WHERE sync_status='complete' OR src='mibevel'";

			ResultSet rs = stmt.executeQuery(qry);

			// One matching row from any tenant is enough to return true; the rest of the result is
			// not read.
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
	
	public static Godown loadByName(String name, String tnn) {
		Godown gd = new Godown();
		String qry = "";
		
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			
			// Sorting by id descending makes the highest-id row win when several rows share the
			// name and tenant.
			qry = "SELECT * FROM GODOWN_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC";

			try (PreparedStatement stmt = conn.prepareStatement(qry)) {
				stmt.setString(1, name);
				stmt.setString(2, tnn);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						gd = resolveGodown(rs);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Godown load by name failed [" + e.getMessage() + "] qry[" + qry + "]");
		}

		return gd;
	}
	
	public static List<Godown> loadByCompany(Company c) {
		List<Godown> items = new ArrayList<Godown>();
		
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			
			// Matches tenant_name exactly against the company name; rows whose company is recorded
			// elsewhere are not found by this query.
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM GODOWN_DEF WHERE tenant_name=?");
			stmt.setString(1, c.getName());
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				items.add(resolveGodown(rs));
			}
		} catch (Exception e) {
			LOGGER.error("Stock load all by company failed [" + e.getMessage() + "]");
		}

		return items;
	}
	
	/**
	 * If a column read throws, the fields set before it keep their values and the rest stay at the
	 * Godown defaults. For example, a missing remote_id column leaves only the id set, so the
	 * error log shows a null name.
	 */
	private synchronized static Godown resolveGodown(ResultSet rs) {
		Godown gd = new Godown();

		try {
			gd.setId(rs.getLong("id"));
			gd.setRemoteId(rs.getString("remote_id"));
			gd.setName(rs.getString("name"));
			gd.setCode(rs.getString("code"));
			gd.setTenantName(rs.getString("tenant_name"));
			gd.setSyncStatus(rs.getString("sync_status"));
			gd.setAffinity(rs.getString("affinity"));
			gd.setSource(rs.getString("src"));
			gd.setClqty(rs.getDouble("clqty"));
			gd.setClrate(rs.getDouble("clrate"));
			gd.setClamt(rs.getDouble("clamt"));
			gd.setSourceRef(rs.getLong("oref"));
		} catch (Exception e) {
			LOGGER.error("Godown db resolve failed [" + e.getMessage() + "] for [" + gd.getName() + "]");
		}

		return gd;
	}
	
	@SuppressWarnings("unused")
	private synchronized static GodownStockEntry resolveGodownItem(ResultSet rs) {
		GodownStockEntry gse = new GodownStockEntry();

		try {
			gse.setId(rs.getLong("id"));
			gse.setName(rs.getString("name"));
			gse.setCode(rs.getString("code"));
			gse.setGname(rs.getString("gname"));
			gse.setGcode(rs.getString("gcode"));
			gse.setGdid(rs.getLong("gdid"));
			gse.setTenantName(rs.getString("tenant_name"));
			gse.setSyncStatus(rs.getString("sync_status"));
			gse.setSource(rs.getString("src"));
			gse.setClqty(rs.getDouble("clqty"));
			gse.setClrate(rs.getDouble("clrate"));
			gse.setClamt(rs.getDouble("clamt"));
		} catch (Exception e) {
			LOGGER.error("Godown db resolve failed [" + e.getMessage() + "] for [" + gse.getName() + "]");
		}

		return gse;
	}


}
