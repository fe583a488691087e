/*
 * Builds each godown's closing stock from Tally and rolls the totals up into the godowns and the
 * stock items. It works in three passes over one godown collection. First it zeroes the godown
 * totals and the company's godown stock entries. Then it sends one request per godown and logs an
 * entry for each listed row that resolves to a known stock item. Last it re-reads the entries,
 * sums them per godown and per item name, and logs the godowns and processes the items.
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.GodownStockEntry;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.util.NumberUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.tally.data.registry.GodownManager;
import com.mibevel.desktop.tally.data.registry.GodownStockManager;
import com.mibevel.desktop.tally.data.registry.StockGroupManager;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyAmountParser;
import com.mibevel.desktop.util.TextUtils;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyGodownStockLoader {

    private static Log LOGGER = LogFactory.getLog(TallyGodownStockLoader.class);

    /**
     * Loads the closing stock of each godown of the company from tally.
     *
     * @param c the company
     * @throws Exception
     */
    public void load(Company c) throws Exception {
        AppContext ctxt = AppContext.INSTANCE;
        // When Tally is not ready nothing is read or changed; the else branch only logs the skip.
        if (ctxt.tallyReady) {
            try {
                /* Tally Godown Stock Item System Load */
                ClassLoader cl = getClass().getClassLoader();
                // The template is read once and kept unchanged as baseXML, so each godown's
                // request starts from a fresh copy.
                InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/godown_items.xml");
                String baseXML = IOUtils.toString(is, "UTF-8");
                is.close();
                // This same collection is walked in all three passes, so the godown objects zeroed
                // here are the ones that take the sums and get logged at the end.
                Collection<Godown> godowns = GodownManager.loadByCompany(c);
                Iterator<Godown> giter = godowns.iterator();
                while (giter.hasNext()) {
                    Godown g = giter.next();
                    // The totals are reset so the third pass adds onto zero instead of onto values
                    // carried in from an earlier load.
                    g.setClamt(0.0);
                    g.setClqty(0.0);
                    g.setClrate(0.0);
                    // All of the company's entries are loaded and zeroed once for every godown;
                    // nothing in this pass logs them back.
                    List<GodownStockEntry> gses = GodownStockManager.loadByCompany(c);
                    Iterator<GodownStockEntry> gsiter = gses.iterator();
                    while (gsiter.hasNext()) {
                        GodownStockEntry gse = gsiter.next();
                        gse.setClamt(0d);
                        gse.setClqty(0d);
                        gse.setClrate(0d);
                    }
                }
                Iterator<Godown> giter1 = godowns.iterator();
                while (giter1.hasNext()) {
                    Godown g = giter1.next();
                    String inputXML = baseXML.replaceAll("__company__", c.getName());
                    inputXML = inputXML.replaceAll("__godownname__", g.getName());
                    String response = TallyHttpHandler.send(inputXML, "gditems");
                    String xml = XMLUtils.stripInvalidXMLCharacters(response);
                    // An empty response adds no entries for this godown, but the godown is still
                    // summed and logged later.
                    if (xml.trim().equals("")) {
                        /* Continue when there is no data to be parsed */
                        continue;
                    }
                    try {
                        /* Now parse the XML for the response */
                        VTDGen vg = new VTDGen();
                        vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
                        vg.parse(false);
                        VTDNav rootNav = vg.getNav().cloneNav();
                        AutoPilot rootAp = new AutoPilot(rootNav);
                        // Each DSPDISPNAME names one row of the godown report, and a row may be a
                        // godown, a stock group or a stock item.
                        rootAp.selectXPath("/ENVELOPE/DSPACCNAME/DSPDISPNAME");
                        while ((rootAp.evalXPath()) != -1) {
                            VTDNav apgnav = rootAp.getNav();
                            // The cursor of the row iterator is saved here and restored by the pop
                            // below, so that the next evalXPath resumes from this row.
                            apgnav.push();
                            String name = VTDXMLUtils.getXpathValue(apgnav, ".//text()");
                            /*
                             * Possible that the name contains special characters like '*', etc.
                             */
                            name = TextUtils.cleanText(name);
                            // Rows are tested as godown, then as stock group, then as stock item,
                            // so a name matching a godown or group is never logged as an item; an
                            // id of -1 marks not found.
                            Godown fgd = GodownManager.loadByName(name, c.getName());
                            if (fgd.getId() != -1) {
                                /* It is a godown, not a stock item, skip it */
                            } else {
                                /* A godown or stock group would return an identifier */
                                StockGroup fsg = StockGroupManager.loadByName(name, c.getName());
                                if (fsg != null && fsg.getId() != null && fsg.getId() != -1) {
                                    /* It is a stock group, not a stock item, skip it */
                                } else {
                                    /* Now check if this is a stock item */
                                    StockItem item = StockManager.loadByName(name, c.getName());
                                    if (item.getId() != -1) {
                                        /* Now we are dealing with a stock item else ignore */
                                        GodownStockEntry gse = new GodownStockEntry();
                                        gse.setGname(g.getName());
                                        gse.setGcode(g.getCode());
                                        gse.setName(item.getName());
                                        gse.setCode(item.getCode());
                                        gse.setTenantName(c.getName());
                                        // A clone is searched so that the row iterator's navigator
                                        // is not moved.
                                        VTDNav clnav = rootNav.cloneNav();
                                        AutoPilot apcl = new AutoPilot(clnav);
                                        try {
                                            // This picks the first DSPSTKINFO after each
                                            // DSPACCNAME whose name equals the cleaned name, so a
                                            // row matches only when its display text equals that
                                            // cleaned form.
                                            apcl.selectXPath("/ENVELOPE/DSPACCNAME[DSPDISPNAME=" + xpathLiteral(name) + "]" + "/following-sibling::DSPSTKINFO[1]");
                                            while ((apcl.evalXPath()) != -1) {
                                                /* Capture the balances */
                                                VTDNav stkinfonav = apcl.getNav();
                                                stkinfonav.push();
                                                String clqty = VTDXMLUtils.getXpathValue(stkinfonav, ".//DSPSTKCL/DSPCLQTY/text()");
                                                gse.setClqty(NumberUtils.getNumericFromStr(clqty));
                                                String clrate = VTDXMLUtils.getXpathValue(stkinfonav, ".//DSPSTKCL/DSPCLRATE/text()");
                                                gse.setClrate(NumberUtils.getNumericFromStr(clrate));
                                                String clamt = VTDXMLUtils.getXpathValue(stkinfonav, ".//DSPSTKCL/DSPCLAMTA/text()");
                                                /* The closing amount is parsed with its side by the shared parser */
                                                gse.setClamt(TallyAmountParser.balanceOf(clamt));
                                                stkinfonav.pop();
                                                stkinfonav = null;
                                                /* The source field tag */
                                                gse.setSource("tally");
                                                /* Finally capture this item for the godown */
                                                GodownStockManager.log(gse);
                                            }
                                        } catch (Exception e) {
                                            // A failure for one item is logged and the loop moves
                                            // on to the next row.
                                            LOGGER.error("Godown stock parsing error [" + e.getMessage() + "]" + " for name[" + gse.getName() + "]");
                                        }
                                        apcl = null;
                                        clnav = null;
                                    }
                                }
                            }
                            apgnav.pop();
                        }
                        rootAp = null;
                        rootNav = null;
                        vg = null;
                    } catch (Exception e) {
                        // A failure for one godown's response is logged; rows already logged for
                        // it stay, and the next godown is processed.
                        LOGGER.error("Godown stock response parsing error [" + e.getMessage() + "]", e);
                    }
                }

                /*
                 * Update the stock items with the global balances accounted in the godowns
                 */
                Map<String, Double> sqtymap = new HashMap<>();
                // Both maps are keyed by stock item name and sum closing quantity and amount
                // across every godown.
                Map<String, Double> samtmap = new HashMap<>();
                Iterator<Godown> giter2 = godowns.iterator();
                while (giter2.hasNext()) {
                    Godown g = giter2.next();
                    // The company's entries are read again and filtered by godown name, so each
                    // godown sums only its own rows.
                    List<GodownStockEntry> gses = GodownStockManager.loadByCompany(c);
                    Iterator<GodownStockEntry> iterator = gses.iterator();
                    while (iterator.hasNext()) {
                        GodownStockEntry gse = iterator.next();
                        if (!g.getName().equals(gse.getGname())) continue;
                        g.setClamt(gse.getClamt() + g.getClamt());
                        g.setClqty(gse.getClqty() + g.getClqty());
                        // The rate is recomputed after every entry, so it ends as total amount
                        // over total quantity; for example, amounts 100 and 50 with quantities 3
                        // and 1 give 150 / 4 = 37.50.
                        if (g.getClqty() != 0) {
                            g.setClrate(new BigDecimal(g.getClamt() / g.getClqty()).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
                        } else {
                            // With zero total quantity the rate takes the rounded amount, so an
                            // amount of 12.345 gives 12.34 under half-even rounding.
                            g.setClrate(new BigDecimal(g.getClamt()).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
                        }
                        String sname = gse.getName();
                        if (sqtymap.get(sname) == null) {
                            sqtymap.put(sname, 0.0);
                        }
                        if (samtmap.get(sname) == null) {
                            samtmap.put(sname, 0.0);
                        }
                        Double clqty = sqtymap.get(sname);
                        clqty = (clqty + gse.getClqty());
                        sqtymap.put(sname, clqty);
                        Double clamt = samtmap.get(sname);
                        clamt = (clamt + gse.getClamt());
                        samtmap.put(sname, clamt);
                    }
                    // Each godown is logged, and one with no matching entries keeps the zeros set
                    // in the first pass.
                    GodownManager.log(g);
                }
                Set<String> sikeys = sqtymap.keySet();
                Iterator<String> siiter = sikeys.iterator();
                while (siiter.hasNext()) {
                    String sname = siiter.next();
                    // Only item names that had at least one entry are updated; for example, 5
                    // units worth 200 in one godown plus 3 worth 120 in another give netqty 8 and
                    // netcbal 320.
                    StockItem siz = StockManager.loadByName(sname, c.getName());
                    if (sqtymap.get(sname) == null) {
                        siz.setNetqty(0.0d);
                        siz.setNetcbal(0.0d);
                    } else {
                        siz.setNetqty(sqtymap.get(sname).doubleValue());
                        siz.setNetcbal(samtmap.get(sname).doubleValue());
                    }
                    // The item is marked complete before it is handed to the stock processor.
                    siz.setStatus("complete");
                    StockProcessor.process(siz);
                }
                System.gc();
            } catch (Exception e) {
                // The error is logged and then rethrown, so the caller still sees the failure.
                LOGGER.error("Godown stock loading error", e);
                throw e;
            }
        } else {
            LOGGER.info("Skipping godown stock loading as tally is not ready for company [" + c.getName() + "]");
        }
    }

    /* Quotes a value as an XPath string literal, also when it holds quotes */
    private static String xpathLiteral(String s) {
        // A null value becomes the text "null".
        String v = String.valueOf(s);
        if (v.indexOf('\'') < 0) {
            return "'" + v + "'";
        }
        if (v.indexOf('"') < 0) {
            return "\"" + v + "\"";
        }
        // With both quote kinds present, the value is split at single quotes and joined through
        // concat; for example, a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + v.replace("'", "',\"'\",'") + "')";
    }

}
