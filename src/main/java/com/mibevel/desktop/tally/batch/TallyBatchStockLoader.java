package com.mibevel.desktop.tally.batch;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pull cycle for godown wise stock batch capture. It gates itself and only
 * reads Tally:
 *
 *  - cheap gate : one fetch of the company change markers; nothing more is
 *                 pulled when batch wise is off and was never observed, or
 *                 when the AltMst/AltVch ids are unchanged and the refresh
 *                 interval has not yet passed.
 *  - bulk pull  : two collection fetches (per-item mrp/flags + batch stock)
 *                 otherwise, scanned fully by the parser.
 *
 * Failures are logged and yield 0; the next cycle retries.
 */
public class TallyBatchStockLoader {

    private static Log LOGGER = LogFactory.getLog(TallyBatchStockLoader.class);

    /**
     * Run one batch capture pull for the company.
     *
     * @return the count of batch snapshot changes accepted, 0 for no-op /
     *         skipped / failed cycles
     */
    public int load(Company c) {
        final AppContext ctxt = AppContext.INSTANCE;
        // These checks run before any request to Tally.
        if (c == null || !ctxt.tallyReady || !CommonConfigStore.stockBatchCaptureEnabled()) {
            return 0;
        }
        final String cname = c.getName();
        try {
            // cheap gate
            final String markerXml = TallyHttpHandler.send(
                    VettedTallyTemplates.render("batch_change_marker", cname), "batchmarker");
            if (markerXml.trim().equals("")) {
                return 0; // empty reply
            }
            final TallyBatchStockXMLParser.ChangeMarker marker
                    = TallyBatchStockXMLParser.parseChangeMarker(markerXml, cname);
            if (marker == null) {
                LOGGER.info("Batch capture: company [" + cname + "] not found in Tally response");
                return 0;
            }

            final StockBatchRegistry reg = StockBatchRegistry.INSTANCE;
            // Known means the registry already holds a marker for this company.
            final boolean known = reg.lastMarker(cname) != null;
            // A company seen before keeps being pulled after batch wise is switched off.
            if (!marker.batchWiseOn && !known) {
                // batch wise off and never captured before - nothing to pull
                return 0;
            }
            // Age is in milliseconds, so the refresh interval is compared as milliseconds.
            final long age = System.currentTimeMillis() - reg.lastPulledAt(cname);
            // Skipping needs both an unchanged key and a fresh pull. A changed key pulls at once.
            // An unchanged key still re-pulls once the interval has passed.
            if (known && marker.key().equals(reg.lastMarker(cname))
                    && age < CommonConfigStore.stockBatchRefreshInterval()) {
                return 0; // unchanged, still within the refresh window
            }

            // item facts (date wise mrp, perishable, mfg date)
            final String mrpXml = TallyHttpHandler.send(
                    VettedTallyTemplates.render("batch_stock_mrp", cname), "batchmrp");
            // An empty item reply ends the cycle rather than pulling stock without item facts.
            if (mrpXml.trim().equals("")) {
                return 0;
            }
            final Map<String, TallyBatchStockXMLParser.ItemInfo> items
                    = TallyBatchStockXMLParser.parseItemInfo(mrpXml, new Date());

            // godown wise stock batches
            final String stockXml = TallyHttpHandler.send(
                    VettedTallyTemplates.render("batch_stock", cname), "batchstock");
            if (stockXml.trim().equals("")) {
                return 0;
            }
            final List<StockBatchEntry> rows = TallyBatchStockXMLParser.parseBatchStock(stockXml, cname, items);
            // The marker key goes in with the snapshot. The gate above compares later keys against
            // reg.lastMarker.
            final int changed = reg.applySnapshot(cname, rows, marker.key());
            LOGGER.info("Batch capture: company [" + cname + "] batches [" + rows.size()
                    + "] changed [" + changed + "]");
            return changed;
        } catch (Exception e) {
            // failures are logged, never thrown
            LOGGER.error("Batch capture failed for company [" + cname + "] [" + e.getMessage() + "]");
            // This also covers parser exceptions such as an unexpected root, so the cycle returns
            // 0.
            return 0;
        }
    }

}
