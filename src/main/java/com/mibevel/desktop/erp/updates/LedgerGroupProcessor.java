/*
 * Normalises ledger groups, matches them to stored groups by cleaned name and company, assigns a
 * category and stores them via LedgerGroupManager. Unless told otherwise or the group came from
 * "tally", it then offers them to ERPDependencyLogger. Ledgers call processLedgerDependency to
 * take their category from the parent group, or to create that parent under "Primary".
 * processClosing updates balances on a stored group or falls back to process. Every entry point
 * except resolveCategory is synchronized on the class, so nested calls re-enter the same lock.
 */
package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;

import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerGroupProcessor {

    private static Log LOGGER = LogFactory.getLog(LedgerGroupProcessor.class);

    public synchronized static void process(LedgerGroup lg) {
        process(lg, true);
    }

    public synchronized static void process(LedgerGroup lg, boolean toErp) {
        if (lg == null)
            return;
        if (lg.getName().trim().equals(""))
            return;
        AppContext ctxt = AppContext.INSTANCE;

        lg.setName(TextUtil.cleanText(lg.getName()));
        lg.setCode(Sha1Hex.makeSHA1Hash(lg.getName()));
        if (lg.getTenantName().trim().equals(""))
            lg.setTenantName(ctxt.getActiveCompany().getName());
        // The parent name and code get the same cleaning and hashing as the group's own name.
        lg.setParentName(TextUtil.cleanText(lg.getParentName()));
        lg.setParentCode(Sha1Hex.makeSHA1Hash(lg.getParentName()));

        LedgerGroup lgx = LedgerGroupManager.loadByName(lg.getName(),
                lg.getTenantName());
        if (lgx.getId() != -1l) {
            lg.setRemoteId(lgx.getRemoteId());
            lg.setId(lgx.getId());
        } else {
            String uuid = UUID.randomUUID().toString();
            lg.setRemoteId(uuid.replaceAll("-", ""));
        }
        // resolveCategory must run after the stored id is copied in, since it looks up the saved
        // category by that id.
        resolveCategory(lg);
        LedgerGroupManager.log(lg);

        // Groups whose source is exactly "tally" are never queued back.
        if (toErp && !lg.getSource().equals("tally"))
            ERPDependencyLogger.logLedgerGroup(lg);
    }

    public synchronized static void processLedgerDependency(Ledger lz) {
        processLedgerDependency(lz, true);
    }

    /**
     * When the parent exists, only the ledger's category is set. When it is missing, a new parent
     * is built and processed, and this call leaves the ledger's category unchanged.
     */
    public synchronized static void processLedgerDependency(Ledger lz, boolean toErp) {
        LedgerGroup lg = LedgerGroupManager.loadByName(lz.getParentName(),
                lz.getTenantName());
        if (lg.getId() != -1l) {
            lz.setCategory(lg.getCategory());
        } else {
            lg = new LedgerGroup();
            lg.setName(lz.getParentName());
            lg.setParentName("Primary");
            lg.setTenantName(lz.getTenantName());
            lg.setSource(lz.getSource());
            process(lg, toErp);
        }
    }

    /**
     * An empty stored category triggers matching on the lower-cased parent and group names, in the
     * order income, expense, liability, asset. With no match, deemedPositive "yes" gives asset and
     * anything else gives liability. Example: parent "Indirect Expenses" yields "expenses", while
     * a group named "Income and Expense" yields "income" because that test comes first.
     */
    public static void resolveCategory(LedgerGroup lg) {
        String pn = lg.getParentName().toLowerCase();
        String ln = lg.getName().toLowerCase();
        // Stored category first; otherwise derive it from the names
        lg.setCategory(LedgerGroupManager.fetchCategory(lg.getId()+""));
        if(lg.getCategory().equals("")) {
            if (pn.indexOf("income") != -1 || ln.indexOf("income") != -1) {
                lg.setCategory("income");
            } else if (pn.indexOf("expense") != -1 || ln.indexOf("expense") != -1) {
                lg.setCategory("expenses");
            } else if (pn.indexOf("liability") != -1 || pn.indexOf("liabilities") != -1
                    || ln.indexOf("liability") != -1 || ln.indexOf("liabilities") != -1) {
                lg.setCategory("liability");
            } else if (pn.indexOf("asset") != -1 || ln.indexOf("asset") != -1) {
                lg.setCategory("asset");
            } else {
                if (lg.getDeemedPositive().toLowerCase().equals("yes"))
                    lg.setCategory("asset");
                else
                    lg.setCategory("liability");
            }
        }
    }

    /**
     * Processes each group in place with toErp true and returns the same list.
     */
    public synchronized static List<LedgerGroup> processSync(
            List<LedgerGroup> items) {
        for (LedgerGroup i : items)
            process(i);
        return items;
    }

    public synchronized static void processClosing(LedgerGroup lg) {
        if (lg == null)
            return;
        if (lg.getName().trim().equals(""))
            return;
        LedgerGroup lgx = LedgerGroupManager.loadByName(lg.getName(),
                lg.getTenantName());
        // Only the three balances and the source are copied onto the stored group before it is
        // saved and marked complete.
        if (lgx.getId() != -1l) {
            lgx.setCrcbal(lg.getCrcbal());
            lgx.setDrcbal(lg.getDrcbal());
            lgx.setNetcbal(lg.getNetcbal());
            lgx.setSource(lg.getSource());
            LedgerGroupManager.updateClosing(lgx.getId() + "", lgx);
            LedgerGroupManager.updateSyncStatus(lgx.getId()+"", "complete");
        } else {
            LOGGER.info("LEDGER_GROUP [" + lg.getName()
                    + "] not found for closing. Adding up.");
            process(lg);
        }
    }

}
