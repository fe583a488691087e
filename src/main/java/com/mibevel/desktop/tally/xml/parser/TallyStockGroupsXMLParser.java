/*
 * Turns a whole Tally XML export string into StockGroup objects, one per STOCKGROUP element under
 * TALLYMESSAGE. It removes invalid XML characters, indexes the bytes with VTD-XML, then walks the
 * matches. Names and parent names are SHA-1 hashed into codes. Errors are logged and the groups
 * gathered so far are returned.
 */
package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.util.TallyIdentity;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyStockGroupsXMLParser {

	private static Log LOGGER = LogFactory.getLog(TallyStockGroupsXMLParser.class);

	public List<StockGroup> parse(String input, String tenantName) {
		List<StockGroup> sgroups = new ArrayList<StockGroup>();
		try {
			String xml = XMLUtils.stripInvalidXMLCharacters(input);
			VTDGen vg = new VTDGen();
			vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
			// Parses without namespace awareness, so the plain element names in the xpath match as
			// written.
			vg.parse(false);
			AutoPilot ap = new AutoPilot(vg.getNav());
			
			ap.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE/STOCKGROUP");
			while (ap.evalXPath() != -1) {
				// The navigator sits on the current STOCKGROUP, so the relative lookups read that
				// group's children.
				VTDNav nav = ap.getNav();
				StockGroup sg = new StockGroup();
				String sname = VTDXMLUtils.getAttributeValue(nav, "NAME");
				sg.setName(sname);
				sg.setCode(Sha1Hex.makeSHA1Hash(sg.getName()));
				sg.setRemoteId(TallyIdentity.read(nav));
				sg.setParentName(VTDXMLUtils.getXpathValue(nav,	".//PARENT/text()"));
				sg.setParentCode(Sha1Hex.makeSHA1Hash(sg.getParentName()));				
				sg.setTenantName(tenantName);
				sgroups.add(sg);
			}
			
			ap = null;
			vg = null;
			xml = null;
			input = null;
			
			System.gc();
		} catch (Exception e) {
			LOGGER.error("Stock group xml parsing", e);
		}
		// After a parsing error this list holds only the groups read before it, and may be empty.
		return sgroups;
	}

}
