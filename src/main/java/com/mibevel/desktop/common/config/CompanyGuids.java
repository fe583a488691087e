package com.mibevel.desktop.common.config;

import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/* Company GUID lookup and bookkeeping: an in-memory cache backed by the company_details table, stamping
   of the GUID onto local rows, tracking of which GUID has been pushed, and GUID-or-name query helpers. */
public final class CompanyGuids {

	private static final Log LOGGER = LogFactory.getLog(CompanyGuids.class);

	private CompanyGuids() {
	}

	/* values longer than this are treated as noise rather than a GUID */
	private static final int MAX_LENGTH = 64;

	/* Trims surrounding whitespace; null or anything over MAX_LENGTH becomes empty. */
	public static String normalize(String guid) {
		// A 65-character value becomes "", the same as null.
		String g = guid == null ? "" : guid.trim();
		return g.length() > MAX_LENGTH ? "" : g;
	}

	/* company name key -> GUID */
	private static final Map<String, String> CACHE = new ConcurrentHashMap<String, String>();

	/* Clears both the GUID cache and the pushed-GUID memory. */
	public static void forget() {
		CACHE.clear();
		PUSHED.clear();
	}

	/* Caches a name/GUID pair; no-op for an empty name or GUID. */
	public static void cache(String name, String guid) {

		String g = normalize(guid);
		if(name == null || name.trim().isEmpty() || g.isEmpty()) {
			return;
		}

		// Keys go through TenantNames.key(), so every lookup must use the same key function.
		CACHE.put(TenantNames.key(name), g);

	}

	/* The GUID of a company, or empty when unknown. Checks the cache first, then reads it from the local
	   company_details table. */
	public static String find(String name) {

		if(name == null || name.trim().isEmpty()) {
			return "";
		}

		// An empty GUID is never cached, so a company without one hits the database on each call.
		String g = CACHE.get(TenantNames.key(name));
		if(g != null) {
			return g;
		}

		try {
			return find(ActiveConnectionFactory.getLongRunningLocalConnection(), name);
		} catch(Throwable t) {
			return "";
		}

	}

	public static String find(Connection conn, String name) {

		if(name == null || name.trim().isEmpty()) {
			return "";
		}

		String g = CACHE.get(TenantNames.key(name));
		if(g != null) {
			return g;
		}

		if(conn == null) {
			return "";
		}

		/* the most recent row carrying a GUID wins; a later row without one does not mask it */
		try(PreparedStatement ps = conn.prepareStatement("SELECT company_guid FROM company_details WHERE name=? AND company_guid IS NOT NULL AND company_guid<>'' ORDER BY id DESC LIMIT 1")) {
			// SQL matches the name exactly, whereas the cache matches on TenantNames.key(name).
			ps.setString(1, name);
			try(ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					String found = normalize(rs.getString(1));
					cache(name, found);
					return found;
				}
			}
		} catch(Throwable t) {
			// a failed lookup yields empty, never fatal
		}

		return "";

	}

	/* Caches a name/GUID pair and stamps it into the local database. Persistence failure is logged, never
	   propagated -- the in-memory cache still carries the GUID. */
	public static void remember(String name, String guid) {

		String g = normalize(guid);
		if(name == null || name.trim().isEmpty() || g.isEmpty()) {
			return;
		}

		cache(name, g);

		try {
			stamp(ActiveConnectionFactory.getLongRunningLocalConnection(), name, g);
		} catch(Throwable t) {
			LOGGER.error("Company GUID of [" + name + "] could not be written to the local database [" + t.getMessage() + "]");
		}

	}

	/* Clears the GUID from every company_details row except the newest one for this name, writes it onto
	   that newest row if it does not carry it yet, then backfills it into related tables. */
	public static synchronized void stamp(Connection conn, String name, String guid) throws Exception {

		// -1 means no company_details row has this name. Then only the backfills below run.
		long id = -1;

		try(PreparedStatement ps = conn.prepareStatement("SELECT MAX(id) FROM company_details WHERE name=?")) {
			ps.setString(1, name);
			try(ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					id = rs.getLong(1);
					if(rs.wasNull()) {
						id = -1;
					}
				}
			}
		}

		if(id > 0) {
			// Clearing first keeps the GUID on at most one company_details row. It is taken from
			// any other row holding it, whatever that row's name.
			try(PreparedStatement ps = conn.prepareStatement("UPDATE company_details SET company_guid=NULL WHERE company_guid=? AND id<>?")) {
				ps.setString(1, guid);
				ps.setLong(2, id);
				int moved = ps.executeUpdate();
				if(moved > 0) {
					LOGGER.info("[COMPANY_GUID] GUID [" + guid + "] moved to company [" + name + "] from [" + moved + "] older row(s)");
				}
			}
			try(PreparedStatement ps = conn.prepareStatement("UPDATE company_details SET company_guid=? WHERE id=? AND (company_guid IS NULL OR company_guid<>?)")) {
				ps.setString(1, guid);
				ps.setLong(2, id);
				ps.setString(3, guid);
				if(ps.executeUpdate() > 0) {
					LOGGER.info("[COMPANY_GUID] company [" + name + "] GUID [" + guid + "]");
				}
			}
		}

		/* rows stored with only the company name get the GUID filled in */
		backfill(conn, "voucher_guid_map", "tenant_name", name, guid);

		backfill(conn, "data_load_jobs", "tenant_name", name, guid);

		backfill(conn, "voucher_count_snapshot", "company_name", name, guid);

	}

	private static void backfill(Connection conn, String table, String nameCol, String name, String guid) {

		// Only rows whose company_guid is the empty string are filled; NULL rows stay as they are.
		// Table and column names are concatenated, and every caller here passes literals.
		try(PreparedStatement ps = conn.prepareStatement("UPDATE " + table + " SET company_guid=? WHERE company_guid='' AND " + nameCol + "=?")) {
			ps.setString(1, guid);
			ps.setString(2, name);
			int n = ps.executeUpdate();
			if(n > 0) {
				LOGGER.info("[COMPANY_GUID] stamped [" + n + "] row(s) of [" + table + "] for company [" + name + "]");
			}
		} catch(Exception e) {
			LOGGER.error("Company GUID backfill of [" + table + "] failed [" + e.getMessage() + "]");
		}

	}

	/* In-memory record of the GUIDs already pushed, so the column need not be re-read on every call. */
	private static final Map<String, String> PUSHED = new ConcurrentHashMap<String, String>();

	/* The GUID that still has to be pushed for this company, or "" when there is none or it has already
	   been pushed. */
	public static String pendingPush(String name) {

		String guid = find(name);
		if(guid.isEmpty()) {
			return "";
		}

		// equalsIgnoreCase(null) is false, so a name with no memory entry falls through to the
		// database check.
		if(guid.equalsIgnoreCase(PUSHED.get(TenantNames.key(name)))) {
			return "";
		}

		// Only the newest row for the name is compared.
		try(PreparedStatement ps = ActiveConnectionFactory.getLongRunningLocalConnection().prepareStatement("SELECT company_guid_pushed FROM company_details WHERE name=? ORDER BY id DESC LIMIT 1")) {
			ps.setString(1, name);
			try(ResultSet rs = ps.executeQuery()) {
				if(rs.next() && guid.equalsIgnoreCase(rs.getString(1))) {
					PUSHED.put(TenantNames.key(name), guid);
					return "";
				}
			}
		} catch(Throwable t) {
			// on a failed lookup the GUID is treated as still pending
		}

		return guid;

	}

	/* Records that this GUID has been pushed, in memory and in company_details. */
	public static void markPushed(String name, String guid) {

		String g = normalize(guid);
		if(name == null || name.trim().isEmpty() || g.isEmpty()) {
			return;
		}

		// Memory is updated before the database write. A failed write therefore still suppresses
		// the push until forget() runs or the process restarts.
		PUSHED.put(TenantNames.key(name), g);

		// Marks every row with this name, not only the newest.
		try(PreparedStatement ps = ActiveConnectionFactory.getLongRunningLocalConnection().prepareStatement("UPDATE company_details SET company_guid_pushed=? WHERE name=?")) {
			ps.setString(1, g);
			ps.setString(2, name);
			ps.executeUpdate();
		} catch(Throwable t) {
			LOGGER.error("Pushed company GUID of [" + name + "] could not be recorded [" + t.getMessage() + "]");
		}

	}

	/* WHERE fragment matching rows by GUID, plus rows without a GUID by name; by name only when the GUID
	   is empty. */
	public static String where(String guid, String guidCol, String nameCol) {

		if(normalize(guid).isEmpty()) {
			return nameCol + "=?";
		}

		// where("g", "company_guid", "tenant_name") gives "(company_guid=? OR (company_guid='' AND
		// tenant_name=?))", which has two placeholders. bind() must get the same GUID so that the
		// placeholder counts agree.
		return "(" + guidCol + "=? OR (" + guidCol + "='' AND " + nameCol + "=?))";

	}

	/* Bind companion for where(): writes the GUID and/or name into the prepared statement at the given
	   position and returns the next free position. */
	public static int bind(PreparedStatement ps, int index, String guid, String name) throws Exception {

		String g = normalize(guid);

		if(g.isEmpty()) {
			ps.setString(index, name);
			return index + 1;
		}

		ps.setString(index, g);
		ps.setString(index + 1, name);

		return index + 2;

	}

}
