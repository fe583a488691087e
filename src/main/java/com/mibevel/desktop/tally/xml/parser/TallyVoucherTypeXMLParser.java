/*
 * Reads a Tally export XML string and turns each VOUCHERTYPE element into a VoucherTypes.Row with
 * name, parent, numbering method, prefix, suffix and an active flag. Invalid characters are
 * stripped, the text is indexed with VTD-XML, and an XPath AutoPilot walks the matches; on any
 * failure the error is logged and the rows gathered so far are returned.
 */
package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.util.VoucherTypes;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses a Tally export response into tally voucher type rows.
 */
public class TallyVoucherTypeXMLParser {

	private static Log LOGGER = LogFactory.getLog(TallyVoucherTypeXMLParser.class);

	public List<VoucherTypes.Row> parseFromXMLString(String input) {
		List<VoucherTypes.Row> rows = new ArrayList<>();
		try {
			// "&#4;" is a character reference that XML 1.0 forbids, so it is removed before
			// parsing.
			String xml = XMLUtils.stripInvalidXMLCharacters(input).replaceAll("&#4;", "");
			VTDGen vg = new VTDGen();
			vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
			vg.parse(false);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot(vn);
			ap.selectXPath("//VOUCHERTYPE");
			while (ap.evalXPath() != - 1) {
				VTDNav nav = ap.getNav();
				// push saves the cursor on this VOUCHERTYPE element; both exits from the loop body
				// pop it so the AutoPilot resumes from the right place.
				nav.push();

				VoucherTypes.Row r = new VoucherTypes.Row();
				r.name = VTDXMLUtils.getAttributeValue(nav, "NAME").trim();
				// Types with no NAME attribute are skipped.
				if (r.name.isEmpty()) {
					nav.pop();
					continue;
				}
				r.parent = VTDXMLUtils.getXpathValue(nav, "./PARENT/text()").trim();
				// A type with no PARENT becomes its own parent.
				if (r.parent.isEmpty()) { r.parent = r.name; }
				r.numberingMethod = first(nav, "./VOUCHERNUMBERSERIES.LIST/NUMBERINGMETHOD/text()", "./NUMBERINGMETHOD/text()");
				r.prefix = first(nav, "./VOUCHERNUMBERSERIES.LIST/PREFIXLIST.LIST/NAME/text()",
						"./VOUCHERNUMBERSERIES.LIST/PREFIXLIST.LIST/PREFIXLIST/text()",
						"./PREFIXLIST.LIST/NAME/text()", "./PREFIXLIST.LIST/PREFIXLIST/text()");
				r.suffix = first(nav, "./VOUCHERNUMBERSERIES.LIST/SUFFIXLIST.LIST/NAME/text()",
						"./VOUCHERNUMBERSERIES.LIST/SUFFIXLIST.LIST/SUFFIXLIST/text()",
						"./SUFFIXLIST.LIST/NAME/text()", "./SUFFIXLIST.LIST/SUFFIXLIST/text()");
				String active = VTDXMLUtils.getXpathValue(nav, "./ISACTIVE/text()").trim();
				// Only an explicit "No" in any case marks the type inactive; an empty or absent
				// ISACTIVE counts as active.
				r.active = ! active.equalsIgnoreCase("No");

				rows.add(r);
				nav.pop();
			}
		}
		catch (Exception e) {
			LOGGER.error("Error in voucher type xml parsing", e);
		}
		return rows;
	}

	/**
	 * Returns the first non-empty trimmed value, trying paths in the given order, so
	 * VOUCHERNUMBERSERIES.LIST paths win over top-level ones; empty when none match.
	 */
	private static String first(VTDNav nav, String... xpaths) {
		for (String xp : xpaths) {
			String v = VTDXMLUtils.getXpathValue(nav, xp).trim();
			if (! v.isEmpty()) { return v; }
		}
		return "";
	}
}
