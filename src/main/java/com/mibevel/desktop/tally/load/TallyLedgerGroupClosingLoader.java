/*
 * Fetches the company's group collection from Tally and records each group's opening and net
 * closing balance through LedgerGroupManager.log. Each GROUP element's NAME is cleaned with
 * TextUtil.cleanText before the lookup by name, and the figures come from its TBALOPENING and
 * CLOSINGBALANCE descendants.
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.TextUtil;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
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

public class TallyLedgerGroupClosingLoader {
	
	private static Log LOGGER = LogFactory.getLog(TallyLedgerGroupClosingLoader.class);
	
	/**
	 * Does nothing unless tallyReady is set. Request and template errors are logged and rethrown;
	 * parsing errors are only logged, and groups already logged before the failure stay logged.
	 */
	public static void load(final Company c) throws Exception {

        AppContext ctxt = AppContext.INSTANCE;
        if (ctxt.tallyReady) {        
            try {
                ClassLoader cl = TallyLedgerGroupClosingLoader.class.getClassLoader();
                InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/ledger_group_collection.xml");
                String inputXML = IOUtils.toString(is, "UTF-8");
                is.close();
                
                inputXML = inputXML.replaceAll("__company__", c.getName());
                final String response = TallyHttpHandler.send(inputXML, "groupcollection");
                String xml = XMLUtils.stripInvalidXMLCharacters(response);
                try {
                    VTDGen vg = new VTDGen();
                    vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
                    vg.parse(false);
                    xml = null;
                    System.gc();

                    final VTDNav rootNav = vg.getNav();
                    
                    final VTDNav lnav = rootNav.cloneNav();
                    AutoPilot aplg = new AutoPilot(lnav);
                    aplg.selectXPath("/ENVELOPE/BODY/DATA/COLLECTION/GROUP");
                    
                    while (aplg.evalXPath() != -1) {
                        final VTDNav nav = aplg.getNav();
                        nav.push();
                        
                        String name = VTDXMLUtils.getAttributeValue(nav, "NAME");
                        // The cleaned name is the one loadByName matches against.
                        name = TextUtil.cleanText(name);
                        //a ledger group has been found. process it
                        final LedgerGroup grp = LedgerGroupManager.loadByName(name, c.getName());
                        // An id of -1 means no stored group has this name; its balances stay
                        // unset, but LedgerGroupManager.log below still runs for it as for a
                        // matched group.
                        if (grp.getId() != -1) {
                            // Opening comes only from TBALOPENING, with no OPENINGBALANCE fallback
                            // as in the ledger collection.
                            grp.setObal(TallyAmountParser.balanceOf(VTDXMLUtils.getXpathValue(nav, ".//TBALOPENING/text()")));
                            grp.setNetcbal(TallyAmountParser.balanceOf(VTDXMLUtils.getXpathValue(nav, ".//CLOSINGBALANCE/text()")));
                        }
                        //log group closing balance
                        LedgerGroupManager.log(grp);
                        
                        nav.pop();
                    }
                    
                    aplg = null;         
                    vg = null;
                    xml = null;
                    System.gc();
                }
                catch (Exception e) {
                    LOGGER.error("Ledger response parsing error [" + e.getMessage() + "]");
                }
            }
            catch (Exception e) {
                LOGGER.error("Ledger loading error", e);
                throw e;
            }
        }
	}
}
