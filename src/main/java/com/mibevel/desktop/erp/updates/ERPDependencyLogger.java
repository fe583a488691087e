/*
 * Decides whether a locally changed master record (ledger, ledger group, stock item, stock group,
 * unit or godown) should be queued for writing to Tally. If so, it serialises the record to JSON
 * with the shared mapper and passes it to ERPUpdateLogger.addUpdate. Each log method runs a chain
 * of early returns: the queue guard, null, the agent code, status, a blank name and a per-kind
 * sync-down switch. It queues nothing once any of these checks fails. The methods share only the
 * mapper, the app context and, for ledgers, two one-shot flags. Callers get no result, so a
 * skipped or failed record shows up at most as a log line.
 */
package com.mibevel.desktop.erp.updates;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ERPDependencyLogger {

    /**
     * Shared Jackson mapper from GlobalContext, used by every log method to turn the entity into
     * the JSON content stored with the update.
     */
    private static ObjectMapper mapper = GlobalContext.jmapper;
    private static Log LOGGER = LogFactory.getLog(ERPDependencyLogger.class);

    /**
     * Singleton context captured once at class load; each method reads its agent code and checks
     * it with isTallyPlugCode before queueing.
     */
    private static AppContext ctxt = AppContext.INSTANCE;

    // Only the first skipped ledger of each kind is logged; later ones are skipped silently.
    private static final AtomicBoolean godownLogged = new AtomicBoolean(false);
    private static final AtomicBoolean walkInLogged = new AtomicBoolean(false);

    /**
     * Status and name are read before the sync switch, and cloud godown ledgers are excluded
     * before walk-in ledgers, so a ledger matching both gets the godown message. Example: a
     * non-"tally" ledger "Main Store Godown" under "Current Assets" strips to "Main Store". That
     * base itself ends in " Store", so the ledger is excluded here without a godown lookup.
     */
    public static void logLedger(Ledger l) {
        // A true result from ErpQueueGuard.skip() stops every log method before any other check.
        if(ErpQueueGuard.skip()) return;
        if (l == null)
            return;
        if (!AppContext.isTallyPlugCode(ctxt.getAgentCode()))
            return;
        // Records already marked "complete" are not queued again.
        if (l.getStatus().equals("complete"))
            return;
        if (l.getName().trim().equals(""))
            return;
        if (!CommonConfigStore.ledgerSyncDownEnabled())
            return;

        if (GodownLedgers.isCloudGodownLedger(l)) {
            // compareAndSet(false, true) succeeds for exactly one caller even under concurrency,
            // and the flags are never reset, so each message appears at most once while the class
            // is loaded.
            if (godownLogged.compareAndSet(false, true)) {
                LOGGER.info("Cloud godown allocation ledgers such as ["
                        + l.getName() + "] are not pushed to Tally");
            }
            return;
        }
        if (PosLedgers.isWalkIn(l)) {
            if (walkInLogged.compareAndSet(false, true)) {
                LOGGER.info("POS walk-in ledgers such as ["
                        + l.getName() + "] are not pushed to Tally");
            }
            return;
        }
        try {
            // Serialisation happens only after every filter passes; a JsonProcessingException is
            // logged below and the ledger is not queued.
            String str = mapper.writeValueAsString(l);
            String tnn = l.getTenantName();
            // The tenant name lets addUpdate resolve the company; its return code (-2 unknown
            // company, -3 company source not "tally", -1 no key) is ignored here.
            ERPUpdateLogger.addUpdate("LEDGER_UPDATE", str, "LEDGER", null,
                    tnn, l.getId() + "", l.getSource());
        } catch (JsonProcessingException e) {
            LOGGER.error("Error in update logging [" + e.getMessage() + "]");
        }
    }

    /**
     * Same filter chain as logLedger without the godown and walk-in exclusions; it uses the ledger
     * sync switch too, so turning that switch off stops groups as well as ledgers.
     */
    public static void logLedgerGroup(LedgerGroup lg) {
        if(ErpQueueGuard.skip()) return;
        if (lg == null)
            return;
        if (!AppContext.isTallyPlugCode(ctxt.getAgentCode()))
            return;
        if (lg.getStatus().equals("complete"))
            return;
        if (lg.getName().trim().equals(""))
            return;
        if (!CommonConfigStore.ledgerSyncDownEnabled())
            return;

        try {
            String str = mapper.writeValueAsString(lg);
            String tnn = lg.getTenantName();
            ERPUpdateLogger.addUpdate("LEDGER_GROUP_UPDATE", str,
                    "LEDGER_GROUP", null, tnn, lg.getId() + "", lg.getSource());
        } catch (JsonProcessingException e) {
            LOGGER.error("Error in update logging [" + e.getMessage() + "]");
        }
    }

    /**
     * Stock items check the name before the status and use the stock switch; status "inactive"
     * turns the entry into a delete.
     */
    public static void logStockItem(StockItem si) {
        if(ErpQueueGuard.skip()) return;
        if (si == null)
            return;
        if (!AppContext.isTallyPlugCode(ctxt.getAgentCode()))
            return;
        if (si.getName().trim().equals(""))
            return;
        if (si.getStatus().equals("complete"))
            return;
        if (!CommonConfigStore.stockSyncDownEnabled())
            return;
        try {
            String tnn = si.getTenantName();
            String id = si.getId() + "";
            String src = si.getSource();
            String str = mapper.writeValueAsString(si);
            // Example: an item with status "inactive" is queued as STOCK_ITEM_DELETE, and any
            // other non-complete status as STOCK_ITEM_UPDATE; both use category STOCK.
            if (si.getStatus().equals("inactive"))
                ERPUpdateLogger.addUpdate("STOCK_ITEM_DELETE", str, "STOCK",
                        null, tnn, id, src);
            else
                ERPUpdateLogger.addUpdate("STOCK_ITEM_UPDATE", str, "STOCK",
                        null, tnn, id, src);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error in update logging [" + e.getMessage() + "]");
        }
    }

    /**
     * Shares the stock sync switch with stock items and units, so one setting governs all three.
     */
    public static void logStockGroup(StockGroup sg) {
        if(ErpQueueGuard.skip()) return;
        if (sg == null)
            return;
        if (!AppContext.isTallyPlugCode(ctxt.getAgentCode()))
            return;
        if (sg.getName().trim().equals(""))
            return;
        if (sg.getStatus().equals("complete"))
            return;
        if (!CommonConfigStore.stockSyncDownEnabled())
            return;
        try {
            String tnn = sg.getTenantName();
            String id = sg.getId() + "";
            String src = sg.getSource();
            String str = mapper.writeValueAsString(sg);
            ERPUpdateLogger.addUpdate("STOCK_GROUP_UPDATE", str, "STOCK_GROUP",
                    null, tnn, id, src);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error in update logging [" + e.getMessage() + "]");
        }
    }

    /**
     * Units have no status check, so a unit is queued on every call that passes the other filters.
     */
    public static void logUnit(StockUnit u) {
        if(ErpQueueGuard.skip()) return;
        if (u == null)
            return;
        if (!AppContext.isTallyPlugCode(ctxt.getAgentCode()))
            return;
        if (u.getName().trim().equals(""))
            return;
        if (!CommonConfigStore.stockSyncDownEnabled())
            return;
        try {
            String str = mapper.writeValueAsString(u);
            String tnn = u.getTenantName();
            String id = u.getId() + "";
            String src = u.getSource();
            ERPUpdateLogger.addUpdate("UNIT_UPDATE", str, "UNIT", null, tnn,
                    id, src);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error in update logging [" + e.getMessage() + "]");
        }
    }

    /**
     * Godowns likewise skip the status check and use their own godown sync switch.
     */
    public static void logGodown(Godown g) {
        if(ErpQueueGuard.skip()) return;
        if (g == null)
            return;
        if (!AppContext.isTallyPlugCode(ctxt.getAgentCode()))
            return;
        if (g.getName().trim().equals(""))
            return;
        if (!CommonConfigStore.godownSyncDownEnabled())
            return;
        try {
            String tnn = g.getTenantName();
            String id = g.getId() + "";
            String src = g.getSource();
            String str = mapper.writeValueAsString(g);
            ERPUpdateLogger.addUpdate("GODOWN_UPDATE", str, "GODOWN", null,
                    tnn, id, src);
        } catch (JsonProcessingException e) {
            LOGGER.error("Error in update logging [" + e.getMessage() + "]");
        }
    }
}
