/*
 * Fetches every ledger group and ledger of one company from Tally in a single export request and
 * returns them in a map under "groups" and "ledgers". A classpath request template gets the
 * company name filled in and is sent through TallyHttpHandler. The response has invalid XML
 * characters stripped and is indexed once with VTD-XML. Two cloned navigators then walk the GROUP
 * elements and afterwards the LEDGER elements. Each parsed record gets a cleaned name, a SHA-1
 * code of that name, the tenant, source "tally" and status "complete".
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyLedgerGroupXMLParser;
import com.mibevel.desktop.tally.xml.parser.TallyLedgerXMLParser;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyLedgerLoader {

	private static Log LOGGER = LogFactory.getLog(TallyLedgerLoader.class);

	public Map<String,Object> load(Company c) throws Exception {
		Map<String,Object> data = new HashMap<String,Object>();
		List<Ledger> ledgers = new ArrayList<Ledger>();
		List<LedgerGroup> groups = new ArrayList<LedgerGroup>();
		AppContext ctxt = AppContext.INSTANCE;
		// When Tally is not ready no request is sent, and the map still gets both keys, each
		// holding an empty list.
		if(ctxt.tallyReady) {
			try {
				ClassLoader cl = getClass().getClassLoader();
				InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/ledger_accounts.xml");
				String inputXML = IOUtils.toString(is,"UTF-8");
				is.close();
				// Every occurrence of the placeholder in the template is replaced with the company
				// name.
				inputXML = inputXML.replaceAll("__company__", c.getName());
			    String response = TallyHttpHandler.send(inputXML,"ledgeraccounts");
			    // An empty reply returns the map before either key is put, so the caller sees no
			    // "ledgers" or "groups" entry at all.
			    if (response.equals("")) return data;
			    String xml = XMLUtils.stripInvalidXMLCharacters(response);
			    try {
			        VTDGen vg = new VTDGen();
			        vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
			        vg.parse(false);
			        // The parsed VTD index holds its own byte copy, so the string reference is
			        // dropped before the walk.
			        xml = null;
			        System.gc();
			        VTDNav rootNav = vg.getNav();
			        // Each query gets its own clone of the root navigator, so the LEDGER pass
			        // starts from the root and not from where the GROUP pass stopped.
			        VTDNav lgNav = rootNav.cloneNav();
			        AutoPilot aplg = new AutoPilot(lgNav);			        
			        aplg.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE/GROUP");
			        while (aplg.evalXPath() != -1) {
			        	VTDNav nav = aplg.getNav();
						// push and pop save and restore the cursor around the parser, so the next
						// evalXPath continues from the matched element.
						nav.push();
						LedgerGroup lg = TallyLedgerGroupXMLParser.parse(nav,c);
						// Entries the parser returns as null are skipped.
						if(lg!=null) {
							lg.setName(TextUtil.cleanText(lg.getName()));
							// The code is derived from the cleaned name, so two entries whose
							// names clean to the same text get the same code.
							lg.setCode(Sha1Hex.makeSHA1Hash(lg.getName()));
							lg.setTenantName(c.getName());
							lg.setSource("tally");
							lg.setStatus("complete");
							groups.add(lg);
						}
						nav.pop();						
			        }
			        aplg = null;
			        VTDNav lNav = rootNav.cloneNav();
			        AutoPilot apl = new AutoPilot(lNav);			        
			        apl.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE/LEDGER");
			        while (apl.evalXPath() != -1) {
						VTDNav nav = apl.getNav();
						nav.push();
						Ledger l = TallyLedgerXMLParser.parse(nav,c);
						if(l!=null) {
							l.setName(TextUtil.cleanText(l.getName()));
							l.setCode(Sha1Hex.makeSHA1Hash(l.getName()));
							l.setTenantName(c.getName());
							l.setSource("tally");
							l.setStatus("complete");	
							ledgers.add(l);
						}
						nav.pop();
					}
			        apl = null;
			        vg = null;
			        xml = null;
			        System.gc();
			    } catch (Exception e) {
			        LOGGER.error("Ledger response parsing error ["+e.getMessage()+"]");
			    }
			} catch (Exception e) {
				// Template or request failures are logged with the stack trace and rethrown to the
				// caller.
				LOGGER.error("Ledger loading error",e);
				throw e;
			}
		}
		data.put("ledgers",ledgers);
		data.put("groups",groups);
		return data;
	}

}
