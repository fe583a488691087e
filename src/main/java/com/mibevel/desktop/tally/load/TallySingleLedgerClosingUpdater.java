/*
 * Refreshes the closing balance of one named ledger from Tally into the locally stored ledger
 * record. A classpath template gets the company and ledger names filled in and is sent as
 * "ledgercb_single". Only the first LEDGER element in the reply is read. Its CLOSINGBALANCE text
 * is converted by TallyAmountParser.balanceOf into netcbal, the record is marked "scheduled" and
 * written back through LedgerManager.log.
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyAmountParser;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallySingleLedgerClosingUpdater {

	private static Log LOGGER = LogFactory.getLog(TallySingleLedgerClosingUpdater.class);


	public void update(Company c, String ledgerName) throws Exception {
		AppContext ctxt = AppContext.INSTANCE;
		if(ctxt.tallyReady) {
			try {
				ClassLoader cl = getClass().getClassLoader();
				InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/ledger_cb.xml");
				String baseXML = IOUtils.toString(is,"UTF-8");
				is.close();
				String inputXML = baseXML.replaceAll("__company__", c.getName());
				inputXML = inputXML.replaceAll("__ledgername__", ledgerName);
				// The local record is looked up before the request is sent. If it comes back null,
				// the request still goes out but nothing is stored.
				Ledger l = LedgerManager.loadByName(ledgerName, c.getName());
			    String response = TallyHttpHandler.send(inputXML,"ledgercb_single");
			    String xml = XMLUtils.stripInvalidXMLCharacters(response);
			    try {
			        VTDGen vg = new VTDGen();
			        vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
			        vg.parse(false);
			        xml = null;
			        VTDNav rootNav = vg.getNav();
			        AutoPilot rootAp = new AutoPilot(rootNav);
			        rootAp.selectXPath("/ENVELOPE/BODY/DATA/TALLYMESSAGE/LEDGER");
			        // Only the first matching LEDGER is used. With no match, the stored record is
			        // left as it was.
			        if (rootAp.evalXPath() != -1) {
			        	VTDNav nav = rootAp.getNav();
						nav.push();
						if(l != null ) {
							// The relative ".//" path finds a CLOSINGBALANCE element at any depth
							// under the matched ledger.
							String cbText = VTDXMLUtils.getXpathValue(nav,".//CLOSINGBALANCE/text()");
							// Blank balance text leaves the stored balance and sync status
							// unchanged.
							if(!cbText.trim().equals("")) {
								l.setNetcbal(TallyAmountParser.balanceOf(cbText));
								l.setSyncStatus("scheduled");
								LedgerManager.log(l);
							}							
						}
					}
			        rootNav = null;
			        vg = null;
		        	System.gc();					
			    } catch (Exception e) {
			        // Parse errors are logged with the message only, and the method returns
			        // normally.
			        LOGGER.error("Ledger trial balance response parsing error ["+e.getMessage()+"]");
			    }
				
			} catch (Exception e) {}
		} else {
			LOGGER.info("Skipping trial balance load as tally is not ready for company ["+c.getName()+"]");
		}
		
	}

}
