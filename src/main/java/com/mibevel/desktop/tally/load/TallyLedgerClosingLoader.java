/*
 * Refreshes the closing balances of one company's ledgers and ledger groups from Tally. load
 * zeroes every stored ledger and group, fetches the company trial balance and copies debit, credit
 * and net closing figures onto the matching objects in the ledgers and groups maps. Each listed
 * group then goes through processLedgerGroupClosingBalance, which fetches that group's own
 * breakdown and recurses into sub-groups, with processedGroups keeping a group from being fetched
 * twice. All three methods write to those shared maps, so figures set during recursion land on the
 * same instances that load finally marks complete and passes to LedgerProcessor and
 * LedgerGroupProcessor.
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.erp.updates.LedgerGroupProcessor;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyAmountParser;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyLedgerClosingLoader {
    
    private static Log LOGGER = LogFactory.getLog(TallyLedgerClosingLoader.class);
    
    /**
     * Names of groups whose group request has already been sent; a name is added before its
     * request goes out, so a group listed again, even inside its own breakdown, is not fetched
     * again. The list is never cleared, so a second load on the same instance sends the per-name
     * ledger request for those groups instead of the group request.
     */
    private List<String> processedGroups = new ArrayList<String>();

    /** The company's ledgers and groups by name: the instances whose figures are saved at the end. */
    private final Map<String, Ledger> ledgers = new HashMap<String, Ledger>();
    /**
     * Membership in this map is what load uses to decide whether a listed name is a group or a
     * ledger.
     */
    private final Map<String, LedgerGroup> groups = new HashMap<String, LedgerGroup>();
    
    /**
     * Rounds the net figure by formatting it and parsing it back, with no grouping separators and
     * at most 20 fraction digits; for example 1500.0 + -400.0 formats as "1100" and parses back to
     * 1100.0.
     */
    private static DecimalFormat dfx = new DecimalFormat("#####.####################");
    
    /**
     * Returns without touching anything unless tallyReady is set. Figures are zeroed before the
     * request, so any ledger or group absent from the reply is handed on with zero balances.
     * Errors before parsing are logged and rethrown, while parsing errors are only logged and
     * leave everything unprocessed.
     */
    public void load(final Company c) throws Exception {

        final AppContext ctxt = AppContext.INSTANCE;
        if (!ctxt.tallyReady) {
            LOGGER.info("Skipping trial balance load as tally is not ready for company [" + c.getName() + "]");
            //do not proceed if tally is not ready
            return;
        }
        
        try {
            final ClassLoader cl = getClass().getClassLoader();
            InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/ledger_tb.xml");
            String baseXML = IOUtils.toString(is, "UTF-8");
            is.close();

            //reset the closing balances of all ledgers for this company
            final Collection<Ledger> ls = LedgerManager.loadAllByCompany(c);
            // These are the same instances passed to LedgerProcessor at the end, so figures
            // written through the map reach them.
            for (final Ledger l : ls) {
                l.setCrcbal(0.00);
                l.setDrcbal(0.00);
                l.setNetcbal(0.00);
                ledgers.put(l.getName(), l);
            }
            
            //reset all ledger groups for this company
            final List<LedgerGroup> lgs = LedgerGroupManager.loadByCompany(c);
            for (final LedgerGroup grp : lgs) {
                grp.setCrcbal(0.00);
                grp.setDrcbal(0.00);
                grp.setNetcbal(0.00);
                groups.put(grp.getName(), grp);
            }
            
            // The first argument of replaceAll is a regex, and every occurrence of the placeholder
            // in the template is replaced.
            String inputXML = baseXML.replaceAll("__company__", c.getName());
            
            final String response = TallyHttpHandler.send(inputXML, "ledgerclosing");
            String xml = XMLUtils.stripInvalidXMLCharacters(response);

            // An empty reply ends the load before the processor loops, so the zeroed figures are
            // never passed to LedgerProcessor or LedgerGroupProcessor.
            if (xml.trim().equals("")) {
                //exit if ledger closing details not obtained
                return;
            }
            
            try {
                VTDGen vg = new VTDGen();
                vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
                // Parsing is not namespace-aware; the XPath steps below use plain element names.
                vg.parse(false);
                // VTDGen now holds the bytes, so the string is dropped and a collection is
                // requested; System.gc is only a hint to the JVM.
                xml = null;
                System.gc();
                VTDNav rootNav = vg.getNav().cloneNav();
                AutoPilot rootAp = new AutoPilot(rootNav);

                //select all accounts in the balance sheet
                rootAp.selectXPath("/ENVELOPE/DSPACCNAME/DSPDISPNAME");
                // Each DSPDISPNAME holds an account name; that account's balances sit in the
                // DSPACCINFO element that follows its DSPACCNAME parent.
                while (rootAp.evalXPath() != -1) {
                    final VTDNav nav = rootAp.getNav();
                    // The cursor is saved here and restored by the pop at the end of the pass, so
                    // evalXPath continues from the right node.
                    nav.push();

                    final String name = VTDXMLUtils.getXpathValue(nav, ".//text()");
                    LedgerGroup lg = groups.get(name);
                    if (lg == null) {
                        //this is a ledger
                        final Ledger l = ledgers.getOrDefault(name, new Ledger());
                        if (l.getId() != -1) {
                            try {
                                final VTDNav acnav = nav.cloneNav();
                                AutoPilot apcl = new AutoPilot(acnav);
                                // The search starts at the document root, so it takes the
                                // DSPACCINFO after the first DSPACCNAME with this name. A name
                                // containing a single quote breaks the expression, and the catch
                                // below skips the account, which keeps zero balances.
                                apcl.selectXPath("/ENVELOPE/DSPACCNAME[DSPDISPNAME='" + name + "']/following-sibling::DSPACCINFO[1]");
                                if (apcl.evalXPath() != -1) {
                                    final VTDNav accnav = apcl.getNav(); 
                                    accnav.push();
                                    String drval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLDRAMT/DSPCLDRAMTA/text()");
                                    double drcbal = TallyAmountParser.balanceOf(drval);
                                    l.setDrcbal(drcbal);

                                    String crval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLCRAMT/DSPCLCRAMTA/text()");
                                    double crcbal = TallyAmountParser.balanceOf(crval);
                                    l.setCrcbal(crcbal);

                                    // Net is the sum of the two parsed figures, so its sign
                                    // follows whatever signs TallyAmountParser.balanceOf gives
                                    // each side.
                                    l.setNetcbal(Double.parseDouble(dfx.format(drcbal+crcbal)));

                                    accnav.pop();
                                }
                            }
                            catch (Exception e) {
                                LOGGER.info("Did not find ledger info node for account [" + name + "]. Ignoring");
                            }
                        }
                    }
                    else {
                        //this is a ledger group. go down the tree and process further
                        //find ledger group info node
                        try {
                            final VTDNav acnav = nav.cloneNav();
                            AutoPilot apcl = new AutoPilot(acnav);
                            apcl.selectXPath("/ENVELOPE/DSPACCNAME[DSPDISPNAME='" + name + "']/following-sibling::DSPACCINFO[1]");
                            if (apcl.evalXPath() != -1) {
                                final VTDNav accnav = apcl.getNav(); 
                                accnav.push();
                                String drval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLDRAMT/DSPCLDRAMTA/text()");
                                double drcbal = TallyAmountParser.balanceOf(drval);
                                lg.setDrcbal(drcbal);

                                String crval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLCRAMT/DSPCLCRAMTA/text()");
                                double crcbal = TallyAmountParser.balanceOf(crval);
                                lg.setCrcbal(crcbal);

                                lg.setNetcbal(Double.parseDouble(dfx.format(drcbal+crcbal)));

                                accnav.pop();
                            }
                            
                            // Runs even when no info node was found for the group, so its
                            // sub-groups and ledgers still get their figures; errors inside it are
                            // logged there.
                            processLedgerGroupClosingBalance(c, lg);
                        }
                        catch (Exception e) {
                            LOGGER.info("Did not find ledger group info node for account [" + name + "]. Ignoring");
                        }
                    }
                    nav.pop();
                }

                //log ledger and ledger group balances
                for (Ledger l : ls) {
                    l.setStatus("complete");
                    LedgerProcessor.process(l);
                }
                
                for (final LedgerGroup lg : lgs) {
                    lg.setStatus("complete");
                    LedgerGroupProcessor.process(lg);
                }

                vg = null;
                xml = null;
                System.gc();
            }
            catch (Exception e) {
                // A parsing or processor error stops here: remaining ledgers and groups are not
                // processed, and load returns normally.
                LOGGER.error("Ledger trial balance response parsing error", e);
            }
        }
        catch (Exception e) {
            LOGGER.error("Ledger trial balance loading error", e);
            throw e;
        }
    }

    private void processLedgerGroupClosingBalance(final Company c, final LedgerGroup grp) {
        try {
            // A repeated group skips the group request: processLedgerTrialBalance sends a ledger
            // request with the group's name and applies figures only if a ledger of that name is
            // in the map.
            if (processedGroups.contains(grp.getName())) {
                //group already processed. do not fire the group request again
                processLedgerTrialBalance(c, grp.getName());
                return;
            }
            
            //log this group val onto the list
            processedGroups.add(grp.getName());
                        
            final ClassLoader cl = getClass().getClassLoader();
            InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/ledger_group_trial_balance.xml");
            final String baseXML = IOUtils.toString(is, "UTF-8");
            is.close();

            String inputXML = baseXML.replaceAll("__company__", c.getName());
            // The reply is read with the same DSPACCNAME / DSPACCINFO paths as the company trial
            // balance.
            inputXML = inputXML.replaceAll("__groupname__", grp.getName());

            final String response = TallyHttpHandler.send(inputXML, "ledgergrouptb");
            // No empty-reply check here: an empty string fails in parse and is logged by the catch
            // below.
            String xml = XMLUtils.stripInvalidXMLCharacters(response);
            
            try {
                VTDGen vg = new VTDGen();
                vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
                vg.parse(false);
                xml = null;
                System.gc();
                VTDNav rootNav = vg.getNav().cloneNav();
                AutoPilot rootAp = new AutoPilot(rootNav);

                //select all accounts in the balance sheet
                rootAp.selectXPath("/ENVELOPE/DSPACCNAME/DSPDISPNAME");
                while (rootAp.evalXPath() != -1) {
                    final VTDNav nav = rootAp.getNav();
                    nav.push();

                    final String name = VTDXMLUtils.getXpathValue(nav, ".//text()");
                    // The test is reversed from load: a name counts as a ledger when its group
                    // lookup gives id -1, which covers names missing from the map when a fresh
                    // LedgerGroup has that id.
                    final LedgerGroup lg = groups.getOrDefault(name, new LedgerGroup());
                    if (lg.getId() == -1) {
                        //this is a ledger
                        final Ledger l = ledgers.get(name);
                        // Names that are neither known groups nor known ledgers are skipped.
                        if (l != null) {
                            try {
                                final VTDNav acnav = nav.cloneNav();
                                AutoPilot apcl = new AutoPilot(acnav);
                                apcl.selectXPath("/ENVELOPE/DSPACCNAME[DSPDISPNAME='" + name + "']/following-sibling::DSPACCINFO[1]");
                                if (apcl.evalXPath() != -1) {
                                    final VTDNav accnav = apcl.getNav(); 
                                    accnav.push();
                                    String drval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLDRAMT/DSPCLDRAMTA/text()");
                                    double drcbal = TallyAmountParser.balanceOf(drval);
                                    l.setDrcbal(drcbal);

                                    String crval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLCRAMT/DSPCLCRAMTA/text()");
                                    double crcbal = TallyAmountParser.balanceOf(crval);
                                    l.setCrcbal(crcbal);

                                    l.setNetcbal(Double.parseDouble(dfx.format(drcbal+crcbal)));

                                    accnav.pop();
                                }
                            }
                            catch (Exception e) {
                                LOGGER.info("Did not find ledger info node for account [" + name + "]. Ignoring");
                            }
                        }
                    }
                    else {
                        //this is a ledger group. go down the tree and process further

                        //find ledger group info node
                        try {
                            final VTDNav acnav = nav.cloneNav();
                            AutoPilot apcl = new AutoPilot(acnav);
                            apcl.selectXPath("/ENVELOPE/DSPACCNAME[DSPDISPNAME='" + name + "']/following-sibling::DSPACCINFO[1]");
                            if (apcl.evalXPath() != -1) {
                                final VTDNav accnav = apcl.getNav();
                                accnav.push();
                                String drcval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLDRAMT/DSPCLDRAMTA/text()");
                                double drcbal = TallyAmountParser.balanceOf(drcval);
                                lg.setDrcbal(drcbal);

                                String crcval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLCRAMT/DSPCLCRAMTA/text()");
                                double crcbal = TallyAmountParser.balanceOf(crcval);
                                lg.setCrcbal(crcbal);

                                lg.setNetcbal(Double.parseDouble(dfx.format(drcbal+crcbal)));

                                accnav.pop();
                            }

                            // The flag is read again at each level, so once it turns false no
                            // deeper group requests are sent.
                            if (AppContext.INSTANCE.tallyReady) {
                                // Depth follows the group tree; the processedGroups check at the
                                // top stops a group that lists itself or an ancestor from looping.
                                processLedgerGroupClosingBalance(c, lg);
                            }
                        }
                        catch (Exception e) {
                            LOGGER.info("Did not find ledger group info node for account [" + name + "]. Ignoring");
                        }
                    }
                    nav.pop();
                }
            }
            catch (Exception e) {
                // Figures already written before the error stay on the shared objects and are
                // still passed to the processors by load.
                LOGGER.error("Error in ledger group trial balance loading", e);
            }
        }
        catch (Exception e) {
            LOGGER.error("Error in firing group balance export", e);
        }
    }
    
    /**
     * Fetches one account's trial balance by name and writes its figures onto the ledger of that
     * name in the map; every failure, including an empty reply or a missing template, is swallowed
     * without a log.
     */
    private void processLedgerTrialBalance(final Company c, final String name) {
        try {
            final ClassLoader cl = getClass().getClassLoader();
            InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/ledger_trial_balance.xml");
            final String baseXML = IOUtils.toString(is, "UTF-8");
            is.close();

            String inputXML = baseXML.replaceAll("__company__", c.getName());
            inputXML = inputXML.replaceAll("__ledgername__", name);

            final String response = TallyHttpHandler.send(inputXML, "ledgertb");
            String xml = XMLUtils.stripInvalidXMLCharacters(response);
            
            VTDGen vg = new VTDGen();
            vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
            vg.parse(false);
            xml = null;
            VTDNav rootNav = vg.getNav().cloneNav();
            AutoPilot rootAp = new AutoPilot(rootNav);

            //select all accounts in the balance sheet
            rootAp.selectXPath("/ENVELOPE/DSPACCNAME/DSPDISPNAME");
            // The body never reads the current DSPDISPNAME: each pass looks up the same name and
            // the first matching DSPACCNAME, so every entry in the reply rewrites the same
            // figures.
            while (rootAp.evalXPath() != -1) {
                final VTDNav nav = rootAp.getNav();
                nav.push();
                //this is a ledger
                final Ledger l = ledgers.get(name);
                if (l != null) {
                    try {
                        final VTDNav acnav = nav.cloneNav();
                        AutoPilot apcl = new AutoPilot(acnav);
                        apcl.selectXPath("/ENVELOPE/DSPACCNAME[DSPDISPNAME='" + name + "']/following-sibling::DSPACCINFO[1]");
                        if (apcl.evalXPath() != -1) {
                            final VTDNav accnav = apcl.getNav(); 
                            accnav.push();
                            String drval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLDRAMT/DSPCLDRAMTA/text()");
                            double drcbal = TallyAmountParser.balanceOf(drval);
                            l.setDrcbal(drcbal);

                            String crval = VTDXMLUtils.getXpathValue(accnav, ".//DSPCLCRAMT/DSPCLCRAMTA/text()");
                            double crcbal = TallyAmountParser.balanceOf(crval);
                            l.setCrcbal(crcbal);

                            l.setNetcbal(Double.parseDouble(dfx.format(drcbal+crcbal)));

                            accnav.pop();
                        }
                    }
                    catch (Exception e) {
                        LOGGER.info("Did not find info for account [" + name + "]. Ignoring");
                    }
                }
                nav.pop();
            }
        }
        catch (Exception e) {
            //do nothing
        }
    }
}
