package com.mibevel.desktop.worker;

import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records each voucher's REMOTEID against its GUID, read from a Tally voucher response, per
 * company.
 */
public final class VoucherGuidMap {

	/**
	 * REMOTEID must be the first attribute after VOUCHER. Group 2 holds the remaining attributes,
	 * where SENDERID is looked for.
	 */
	private static final Pattern VOUCHER = Pattern.compile("<VOUCHER +REMOTEID=\"([^\"]+)\"([^>]*)>");

	private static final Pattern SENDER = Pattern.compile("SENDERID=\"([^\"]+)\"");

	private static final Pattern GUID = Pattern.compile("<GUID>([^<]+)</GUID>");

	private VoucherGuidMap() {
	}

	/** REMOTEID to GUID (the SENDERID, else the GUID element) from a Tally voucher response. */
	public static Map<String, String> extract(String xml) {
		Map<String, String> out = new LinkedHashMap<>();
		if (xml == null)
			return out;

		Matcher m = VOUCHER.matcher(xml);
		while (m.find()) {
			// Keys are trimmed and lowercased. A repeated REMOTEID overwrites the earlier GUID but
			// keeps its first position.
			String rid = m.group(1).trim().toLowerCase();

			String guid = null;
			Matcher sm = SENDER.matcher(m.group(2));
			if (sm.find()) {
				guid = sm.group(1);
			} else {
				// Fall back to the GUID element inside this voucher's body.
				int next = xml.indexOf("<VOUCHER ", m.end());
				String body = xml.substring(m.end(), next == -1 ? xml.length() : next);
				Matcher gm = GUID.matcher(body);
				if (gm.find())
					guid = gm.group(1);
			}

			// Vouchers with no usable GUID are left out of the map.
			if (guid != null && !guid.trim().isEmpty())
				out.put(rid, guid.trim().toLowerCase());
		}
		return out;
	}

	/** Stores the mappings for a company (one row per REMOTEID, replacing any older one). */
	public static void record(String tenant, Map<String, String> ids) throws Exception {
		// An empty map returns without opening a connection.
		if (ids.isEmpty())
			return;

		record(ActiveConnectionFactory.getLongRunningLocalConnection(), tenant, ids);
	}

	/** Stores the mappings on a given connection. Keyed by company GUID when known. */
	public static void record(Connection conn, String tenant, Map<String, String> ids) throws Exception {
		// Write both the name and the guid, so the row is found by either.
		String companyGuid = CompanyGuids.find(conn, tenant);

		String scope = CompanyGuids.where(companyGuid,
				"company_guid", "tenant_name");

		// Delete then insert per entry, leaving one row per REMOTEID within the company's scope.
		for (Map.Entry<String, String> e : ids.entrySet()) {
			try (PreparedStatement ps = conn.prepareStatement(
					"DELETE FROM voucher_guid_map WHERE " + scope + " AND remote_id=?")) {

				int i = CompanyGuids.bind(ps, 1, companyGuid, tenant);
				ps.setString(i, e.getKey());
				ps.executeUpdate();
			}
			try (PreparedStatement ps = conn.prepareStatement(
					"INSERT INTO voucher_guid_map (tenant_name, company_guid, remote_id, guid) VALUES (?,?,?,?)")) {
				ps.setString(1, tenant);
				ps.setString(2, companyGuid);
				ps.setString(3, e.getKey());
				ps.setString(4, e.getValue());
				ps.executeUpdate();
			}
		}
	}
}
