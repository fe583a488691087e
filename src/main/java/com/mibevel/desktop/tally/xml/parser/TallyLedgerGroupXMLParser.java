package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.db.SyncExtras;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
import com.ximpleware.VTDNav;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyLedgerGroupXMLParser {

	private static Log LOGGER = LogFactory.getLog(TallyLedgerGroupXMLParser.class);

	public static LedgerGroup parse(VTDNav nav, Company c) {
		try {
			LedgerGroup lg = new LedgerGroup();

			lg.setName(VTDXMLUtils.getAttributeValue(nav, "NAME"));
			lg.setCode(Sha1Hex.makeSHA1Hash(lg.getName()));

			// Read the direct PARENT child first, fall back to any
			// descendant PARENT, then strip the &#4; control character.
			String tallyParent = VTDXMLUtils.getXpathValue(nav, "./PARENT/text()").trim();
			if (tallyParent.equals("")) {
				tallyParent = VTDXMLUtils.getXpathValue(nav, ".//PARENT/text()").trim();
			}
			// "primary" in any case becomes "Primary", so parent names and their hashes stay
			// consistent.
			tallyParent = cleanParent(tallyParent);


			// Flags are saved for every group, new or existing, before the lookup.
			saveFlags(nav, c.getName(), lg.getName());

			LedgerGroup lgx = LedgerGroupManager.loadByName(lg.getName(), c.getName());
			if (lgx.getId() == -1) { // new ledger group
				lg.setTenantName(c.getName());
				lg.setParentName(tallyParent);
				// A group with no usable parent is placed under "Primary".
				if (lg.getParentName().equals(""))
					lg.setParentName("Primary");

				String dp = VTDXMLUtils.getXpathValue(nav, ".//ISDEEMEDPOSITIVE/text()");
				// Only a non-blank value is stored, lowercased.
				if (dp.trim().equals("")) dp = "yes" ;
				else lg.setDeemedPositive(dp.toLowerCase());

				lg.setParentName(lg.getParentName());
				// The parent code uses the same SHA-1-of-name rule as the group's own code, so it
				// equals the parent group's code.
				lg.setParentCode(Sha1Hex.makeSHA1Hash(lg.getParentName()));
				lg.setCon(System.currentTimeMillis());
				lg.setUon(System.currentTimeMillis());

			} else { // duplicate case
				// For an existing group, only the parent can change. The name and deemed-positive
				// values just read are not applied.
				lg = lgx; // load the existing entity
				// Update the parent from the value Tally sent, if it is
				// non-empty and differs from the current one.
				if (refreshParent(lg, tallyParent)) {
					LOGGER.info("Ledger group [" + lg.getName()
							+ "] parent corrected to [" + lg.getParentName() + "] from Tally");
				}
			}

			return lg;
		} catch (Exception e) {
			LOGGER.error("Error in ledger group xml parsing", e);
		}
		// Returns null on any error, so callers must check for it.
		return null;
	}

	/**
	 * Strip Tally's invalid &#4; control character and normalise "Primary".
	 * An empty result means no usable parent for this element.
	 */
	public static String cleanParent(String raw) {
		if (raw == null) return "";
		String t = raw.replace("&#4;", "").replace("&#x4;", "")
				.replace(String.valueOf((char) 4), "").trim();
		if (t.equalsIgnoreCase("Primary")) return "Primary";
		return t;
	}

	/**
	 * Apply a non-empty Tally parent to an existing ledger group. Ignores an
	 * empty parent, self-parenting, and a parent equal (ignoring case) to the
	 * current one. Returns true when the parent was changed.
	 */
	public static boolean refreshParent(LedgerGroup lg, String tallyParent) {
		if (tallyParent == null) return false;
		String p = tallyParent.trim();
		if (p.isEmpty()) return false;
		// A group named as its own parent is never applied, which prevents a self-loop.
		if (p.equalsIgnoreCase(lg.getName())) return false;
		String current = lg.getParentName() == null ? "" : lg.getParentName().trim();
		if (p.equalsIgnoreCase(current)) return false;
		lg.setParentName(p);
		lg.setParentCode(Sha1Hex.makeSHA1Hash(p));
		// Marks the changed group for another sync.
		lg.setSyncStatus("scheduled");
		return true;
	}

	/** Record the Tally group classification flags as sync extras. */
	static void saveFlags(VTDNav nav, String tenant, String name) {
		Map<String, String> ex = new LinkedHashMap<>();
		flag(nav, "ISREVENUE", "tally_is_revenue", ex);
		flag(nav, "AFFECTSGROSSPROFIT", "tally_affects_gross_profit", ex);
		flag(nav, "ISDEEMEDPOSITIVE", "tally_is_deemed_positive", ex);
		String primary = VTDXMLUtils.getXpathValue(nav, "./_PRIMARYGROUP/text()").trim();
		if (!primary.isEmpty()) ex.put("tally_primary_group", primary);
		// Nothing is stored when no flag or primary group was present.
		if (!ex.isEmpty()) SyncExtras.put(tenant, "ledgergroup", name, ex);
	}
	private static void flag(VTDNav nav, String tag, String key, Map<String, String> ex) {
		String v = VTDXMLUtils.getXpathValue(nav, "./" + tag + "/text()").trim().toLowerCase();
		// Only an exact "yes" or "no" is recorded. Any other value is dropped.
		if (v.equals("yes") || v.equals("no")) ex.put(key, v);
	}
}
