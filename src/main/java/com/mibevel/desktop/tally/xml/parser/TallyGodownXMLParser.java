/*
 * Turns a Tally XML export into a list of godowns using VTD-XML. Each GODOWN element under the
 * TALLYMESSAGE path becomes one Godown, keyed by a SHA-1 hash of its NAME attribute and filled
 * with any state, pincode, phone and address it carries. Any exception is logged, and the godowns
 * collected before it are still returned.
 */
package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyGodownXMLParser {
	private static Log LOGGER = LogFactory.getLog(TallyGodownXMLParser.class);
	
	public List<Godown> parseFromXMLString(String input){
		List<Godown> godowns = new ArrayList<>();	
		VTDGen vg = null;
		String xml = null;
		AutoPilot ap = null;
		
		try {
			xml = XMLUtils.stripInvalidXMLCharacters(input); // remove characters that are invalid in XML
			vg = new VTDGen();
			vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
			vg.parse(false);
			ap = new AutoPilot(vg.getNav());
			ap.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE/GODOWN");
			while (ap.evalXPath() != -1) {
				VTDNav nav = ap.getNav();
				// Saving the cursor lets the nested XPath reads move it, and the pop below puts it
				// back so the outer evalXPath resumes from this GODOWN.
				nav.push();

				Godown g = new Godown();
				g.setName(VTDXMLUtils.getAttributeValue(nav, "NAME"));
				g.setName(g.getName());
				g.setCode(Sha1Hex.makeSHA1Hash(g.getName()));
				String state = VTDXMLUtils.getXpathValue(nav,".//STATENAME/text()");
				// Setters run only for non-empty text, so a missing tag leaves the Godown's own
				// value unchanged.
				if(!state.equals(""))
					g.setState(state);

				String pincode = VTDXMLUtils.getXpathValue(nav,".//PINCODE/text()");
				if(!pincode.equals(""))
					g.setPincode(pincode);

				String phone = VTDXMLUtils.getXpathValue(nav,".//PHONENUMBER/text()");
				if(!phone.equals(""))
					g.setPhone(phone);

				AutoPilot gadd = new AutoPilot(nav);
				gadd.selectXPath(".//ADDRESS.LIST");
				while (gadd.evalXPath() != -1){
					VTDNav addnav = gadd.getNav();
					addnav.push();

					String address = VTDXMLUtils.getXpathValue(addnav,".//ADDRESS/text()").trim();
					// Each ADDRESS.LIST overwrites the address, so the value read from the last
					// one is kept.
					g.setAddress(address);
					addnav.pop();
				}
				
				nav.pop();
				godowns.add(g);
			}
			
			ap = null;
			vg = null;
			xml = null;
			input = null;
		} catch (Exception e) {
			LOGGER.error("Error in stock xml parsing", e);
		}
		
		return godowns;
	}
	
	/**
	 * Replace every occurrence of "&#4" in a text string with a blank space.
	 *
	 * @param input a text string
	 * @return the text with "&#4" replaced
	 */
	public static String stripInvalidXmlCharacters(String input) throws IOException {
		// The pattern has no trailing ';', so longer references are also cut, e.g. "&#45;" becomes
		// " 5;".
		String clean = input.replaceAll("&#4", " ");

		return clean;
	}
}
