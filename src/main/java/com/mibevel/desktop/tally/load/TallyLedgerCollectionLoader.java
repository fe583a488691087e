/*
 * Reads the company's ledger collection from Tally and returns the stored ledgers it can match,
 * each carrying the opening and net closing balances from the reply. Each LEDGER element is
 * matched first by the remote id from TallyIdentity.read and then by its NAME attribute, and
 * unmatched ledgers are left out. No store call is made on the updated objects in this method.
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
import com.mibevel.desktop.util.TallyIdentity;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyLedgerCollectionLoader {
	
	private static Log LOGGER = LogFactory.getLog(TallyLedgerCollectionLoader.class);
	
	/**
	 * Returns an empty list when Tally is not ready or the reply cannot be parsed; a parse failure
	 * part-way through returns the ledgers matched so far. Errors before parsing, such as a failed
	 * request, are logged and rethrown.
	 */
	public List<Ledger> load(final Company c) throws Exception {
		final List<Ledger> ledgers = new ArrayList<Ledger>();
        AppContext ctxt = AppContext.INSTANCE;
        if (ctxt.tallyReady) {
        	try {
        		final ClassLoader cl = getClass().getClassLoader();
            	InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/ledger_collection.xml");
                String inputXML = IOUtils.toString(is, "UTF-8");
                is.close();
                
                inputXML = inputXML.replaceAll("__company__", c.getName());
                
                final String response = TallyHttpHandler.send(inputXML, "ledgercollection");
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
                    aplg.selectXPath("/ENVELOPE/BODY/DATA/COLLECTION/LEDGER");
                    
                    while (aplg.evalXPath() != -1) {
                        final VTDNav nav = aplg.getNav();
                        nav.push();
                        
                        String name = VTDXMLUtils.getAttributeValue(nav, "NAME");
                        String rid = TallyIdentity.read(nav);
                        //a ledger has been found. process it
                    	
                    	Ledger ledger = LedgerManager.loadByRemoteId(rid, c.getName());
                        // An id of -1 marks a failed lookup, and only then is the name tried.
                        if (ledger.getId() == -1) {
                            ledger = LedgerManager.loadByName(name, c.getName());
                            if (ledger.getId() != -1) {
                            	// The incoming remote id replaces the stored one only when it is
                            	// non-empty and the stored one is not already a Tally id, so a
                            	// name match never overwrites an existing Tally id. The change is
                            	// made on the object only.
                            	if (!rid.equals("") && !TallyIdentity.isTallyId(ledger.getRemoteId())) {
                            		ledger.setRemoteId(rid);
                            	}
                            }
                        }
                        
                        if (ledger.getId() != -1) {
                            String opening = VTDXMLUtils.getXpathValue(nav, "./OPENINGBALANCE/text()");
                            // Falls back to the TBALOPENING descendant when OPENINGBALANCE is
                            // absent or blank.
                            if (opening == null || opening.trim().isEmpty()) {
                                opening = VTDXMLUtils.getXpathValue(nav, ".//TBALOPENING/text()");
                            }
                            
                            ledger.setObal(TallyAmountParser.balanceOf(opening));
                            // Only the net closing figure is set; the debit and credit closing
                            // fields keep their loaded values.
                            ledger.setNetcbal(TallyAmountParser.balanceOf(VTDXMLUtils.getXpathValue(nav, ".//CLOSINGBALANCE/text()")));
                            ledgers.add(ledger);
                        }
                        
                        nav.pop();
                    }
                    
                    aplg = null;         
                    vg = null;
                    xml = null;
                    System.gc();
                }
                catch (Exception e) {
                    // Only the message is logged, with no stack trace.
                    LOGGER.error("Ledger response parsing error [" + e.getMessage() + "]");
                }
        	}
        	catch (Exception e) {
                LOGGER.error("Ledger loading error", e);
                throw e;
            }
        }
        
        return ledgers;
	}

}
