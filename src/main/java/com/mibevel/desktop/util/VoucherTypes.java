package com.mibevel.desktop.util;

import com.mibevel.common.model.Attribute;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Voucher types. A voucher's type is the standard Tally type it belongs to (the end of the
 * parent chain of its Tally type, e.g. "Sales" for "GST Sales"); the Tally type name and the
 * nature (GROWTH, DECAY or NEUTRAL) travel with the voucher as its "type_name" and "nature"
 * attributes, and are stored in transaction_def.type_name and nature. The company's types are
 * kept in voucher_type.
 */
public final class VoucherTypes {

	private static Log LOGGER = LogFactory.getLog(VoucherTypes.class);

	static final String TYPE_NAME = "type_name";
	static final String NATURE = "nature";

	private static final List<String> GROWTH = Arrays.asList("purchase", "receipt", "credit note", "receipt note",
			"rejections in", "material in");
	private static final List<String> DECAY = Arrays.asList("sales", "payment", "debit note", "delivery note",
			"rejections out", "material out");
	private static final List<String> NEUTRAL = Arrays.asList("contra", "journal", "memorandum", "reversing journal",
			"stock journal", "physical stock", "sales order", "purchase order", "job work in order",
			"job work out order", "attendance", "payroll");

	/** A type loaded from Tally. */
	public static class Row {
		public String name = "";
		public String parent = "";
		public String numberingMethod = "";
		public String prefix = "";
		public String suffix = "";
		public boolean active = true;
	}

	private VoucherTypes() {
	}

	/** Whether the name is one of Tally's predefined voucher types (any case). */
	public static boolean isStandard(String type) {
		String t = low(type);
		return GROWTH.contains(t) || DECAY.contains(t) || NEUTRAL.contains(t);
	}

	/** GROWTH for types that bring stock or money in, DECAY for those that take it out, else NEUTRAL. */
	public static String changeTypeOf(String type) {
		String t = low(type);
		return GROWTH.contains(t) ? "GROWTH" : DECAY.contains(t) ? "DECAY" : "NEUTRAL";
	}

	/** GROWTH, DECAY or NEUTRAL in upper case; anything else gives "". */
	public static String normalizeNature(String nature) {
		String n = nz(nature).trim().toUpperCase(Locale.ROOT);
		return n.equals("GROWTH") || n.equals("DECAY") || n.equals("NEUTRAL") ? n : "";
	}

	/** The Tally type name of the voucher: its carried name, else its type. */
	public static String typeNameOf(Voucher v) {
		String n = attr(v, TYPE_NAME);
		return n.isEmpty() ? nz(v.getType()) : n;
	}

	/** The carried Tally type name when it differs from the voucher's type, else "". */
	public static String customNameOf(Voucher v) {
		String n = attr(v, TYPE_NAME);
		return n.equalsIgnoreCase(nz(v.getType()).trim()) ? "" : n;
	}

	/** The carried nature, else the nature of the voucher's type. */
	public static String natureOf(Voucher v) {
		String n = normalizeNature(attr(v, NATURE));
		return n.isEmpty() ? changeTypeOf(v.getType()) : n;
	}

	/** Puts a stored or received type name and nature back on the voucher; blank values are dropped. */
	public static void restore(Voucher v, String typeName, String nature) {
		put(v, TYPE_NAME, typeName);
		put(v, NATURE, normalizeNature(nature));
	}

	/** Sets the type of a voucher read from Tally from its Tally type name and the company's stored types. */
	public static void stampFromTally(Voucher v, String tenantName, String vchType) {
		String name = nz(vchType).trim();
		String base = name;
		try {
			base = baseOf(parents(ActiveConnectionFactory.getLongRunningLocalConnection(), tenantName), name);
		} catch (Exception e) {
			LOGGER.error("Voucher type lookup of [" + name + "] failed [" + e.getMessage() + "]");
		}
		v.setType(base);
		restore(v, name, changeTypeOf(base));
	}

	/** Stores the company's types: new ones are added, changed ones updated and scheduled for cloud sync. */
	public static int save(Connection conn, String tenantName, List<Row> rows) throws Exception {
		Map<String, String[]> snapshot = new LinkedHashMap<String, String[]>();
		for (Row r : rows) {
			if (!nz(r.name).trim().isEmpty()) {
				snapshot.put(low(r.name), new String[] {r.name.trim(), nz(r.parent).trim()});
			}
		}
		int saved = 0;
		for (Row r : rows) {
			String name = nz(r.name).trim();
			if (name.isEmpty()) {
				continue;
			}
			String[] vals = {nz(r.parent).trim(), changeTypeOf(baseOf(snapshot, name)), nz(r.numberingMethod),
					nz(r.prefix), nz(r.suffix)};
			int custom = isStandard(name) ? 0 : 1;
			int active = r.active ? 1 : 0;
			long id = -1;
			boolean same = false;
			try (PreparedStatement ps = conn.prepareStatement("SELECT id, parent_name, nature, numbering_method, prefix, suffix,"
					+ " is_custom, is_active FROM voucher_type WHERE tenant_name=? AND name=? ORDER BY id DESC LIMIT 1")) {
				ps.setString(1, tenantName);
				ps.setString(2, name);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						id = rs.getLong(1);
						same = rs.getInt(7) == custom && rs.getInt(8) == active;
						for (int i = 0; i < vals.length; i++) {
							same &= vals[i].equals(nz(rs.getString(i + 2)));
						}
					}
				}
			}
			if (id == -1) {
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO voucher_type (parent_name, nature, numbering_method,"
						+ " prefix, suffix, is_custom, is_active, name, tenant_name, sync_status) VALUES (?,?,?,?,?,?,?,?,?,'scheduled')")) {
					bind(ps, vals, custom, active, name, tenantName);
					ps.executeUpdate();
				}
			} else if (!same) {
				try (PreparedStatement ps = conn.prepareStatement("UPDATE voucher_type SET parent_name=?, nature=?, numbering_method=?,"
						+ " prefix=?, suffix=?, is_custom=?, is_active=?, name=?, sync_status='scheduled', msg='' WHERE tenant_name=? AND id=?")) {
					bind(ps, vals, custom, active, name, tenantName);
					ps.setLong(10, id);
					ps.executeUpdate();
				}
			}
			saved++;
		}
		return saved;
	}

	/** Gives the stored vouchers of custom types the standard type their type belongs to. */
	public static int realign(Connection conn, String tenantName) throws Exception {
		Map<String, String[]> types = parents(conn, tenantName);
		int changed = 0;
		for (String[] t : types.values()) {
			String base = baseOf(types, t[0]);
			if (base.equalsIgnoreCase(t[0])) {
				continue;
			}
			try (PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def SET type=?, type_name=?, create_date=create_date"
					+ " WHERE tenant_name=? AND type<>? AND (type_name=? OR (type=? AND COALESCE(type_name,'')=''))")) {
				ps.setString(1, base);
				ps.setString(2, t[0]);
				ps.setString(3, tenantName);
				ps.setString(4, base);
				ps.setString(5, t[0]);
				ps.setString(6, t[0]);
				changed += ps.executeUpdate();
			}
		}
		return changed;
	}

	/** Writes the nature of each stored type onto the stored vouchers of that type. */
	public static int restamp(Connection conn, String tenantName) throws Exception {
		Map<String, String> natures = new HashMap<String, String>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT name, nature FROM voucher_type WHERE tenant_name=?")) {
			ps.setString(1, tenantName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String n = normalizeNature(rs.getString(2));
					natures.put(nz(rs.getString(1)), n.isEmpty() ? "NEUTRAL" : n);
				}
			}
		}
		int changed = 0;
		for (Map.Entry<String, String> e : natures.entrySet()) {
			try (PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def SET nature=?, create_date=create_date"
					+ " WHERE tenant_name=? AND COALESCE(nature,'')<>? AND (type_name=? OR (type=? AND COALESCE(type_name,'')=''))")) {
				ps.setString(1, e.getValue());
				ps.setString(2, tenantName);
				ps.setString(3, e.getValue());
				ps.setString(4, e.getKey());
				ps.setString(5, e.getKey());
				changed += ps.executeUpdate();
			}
		}
		return changed;
	}

	/** Records the cloud's answer for a stored type. */
	public static void updateLog(Connection conn, long rid, String status, String msg, long id) {
		try (PreparedStatement ps = conn.prepareStatement("UPDATE voucher_type SET sync_status=?, msg=?, oref=? WHERE id=?")) {
			ps.setString(1, status);
			ps.setString(2, msg);
			ps.setLong(3, rid);
			ps.setLong(4, id);
			ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.error("Voucher type update log failed [" + e.getMessage() + "]");
		}
	}

	/** Copies the types kept in the older transaction_type table that voucher_type lacks. */
	public static void migrateLegacy(Connection conn) throws Exception {
		try (Statement st = conn.createStatement()) {
			int n = st.executeUpdate("INSERT INTO voucher_type (name, tenant_name, parent_name, nature, numbering_method, prefix,"
					+ " suffix, is_custom, is_active) SELECT t.name, t.tenant_name, t.parent_name, t.nature, t.numbering_method,"
					+ " t.prefix, t.suffix, t.is_custom, t.is_active FROM transaction_type t WHERE COALESCE(t.name,'')<>''"
					+ " AND NOT EXISTS (SELECT 1 FROM voucher_type v WHERE v.tenant_name=t.tenant_name AND v.name=t.name)");
			if (n > 0) {
				LOGGER.info("Moved [" + n + "] voucher types from transaction_type");
			}
		}
	}

	private static void bind(PreparedStatement ps, String[] vals, int custom, int active, String name, String tenantName)
			throws Exception {
		for (int i = 0; i < vals.length; i++) {
			ps.setString(i + 1, vals[i]);
		}
		ps.setInt(6, custom);
		ps.setInt(7, active);
		ps.setString(8, name);
		ps.setString(9, tenantName);
	}

	/** lower-cased name -> {name, parent} of the company's stored types */
	private static Map<String, String[]> parents(Connection conn, String tenantName) throws Exception {
		Map<String, String[]> m = new LinkedHashMap<String, String[]>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT name, parent_name FROM voucher_type WHERE tenant_name=? ORDER BY id")) {
			ps.setString(1, tenantName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					m.put(low(rs.getString(1)), new String[] {nz(rs.getString(1)).trim(), nz(rs.getString(2)).trim()});
				}
			}
		}
		return m;
	}

	/** Follows the parents up to a standard type, or as far as they are known. */
	private static String baseOf(Map<String, String[]> types, String name) {
		String cur = name;
		for (int i = 0; i < 10 && !isStandard(cur); i++) {
			String[] t = types.get(low(cur));
			if (t == null || t[1].isEmpty() || t[1].equalsIgnoreCase(cur)) {
				break;
			}
			cur = t[1];
		}
		return cur;
	}

	private static String attr(Voucher v, String name) {
		for (Attribute a : v.getAttrs()) {
			if (name.equals(a.getName())) {
				return nz(a.getValue()).trim();
			}
		}
		return "";
	}

	private static void put(Voucher v, String name, String value) {
		v.getAttrs().removeIf(a -> name.equals(a.getName()));
		if (!nz(value).trim().isEmpty()) {
			Attribute a = new Attribute();
			a.setName(name);
			a.setValue(value.trim());
			a.setCategory("vtype");
			v.getAttrs().add(a);
		}
	}

	private static String low(String s) {
		return nz(s).trim().toLowerCase(Locale.ROOT);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
