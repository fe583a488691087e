/*
 * Normalises stock groups, resolves each to a stored row by remote id and then by name, forces it
 * active, stores it, and queues an ERP update unless its source is "tally". Stock items reach the
 * same path through processStockItemDependency, which creates a missing parent group by name or
 * re-processes an existing one whose source is "mibevel". processClosing only writes closing
 * values onto the row found by name and marks it complete.
 */
package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.tally.data.registry.StockGroupManager;

import java.util.List;

public class StockGroupProcessor {

    public synchronized static void process(StockGroup stockGroup) {
        if (stockGroup == null || stockGroup.getName().trim().equals(""))
            return;

        stockGroup.setName(TextUtil.cleanText(stockGroup.getName()));
        stockGroup.setCode(Sha1Hex.makeSHA1Hash(stockGroup.getName()));

        // Identity is resolved by remote id first, then by name; Tally-sourced snapshots win identity.
        boolean fromTally = "tally".equals(stockGroup.getSource());
        String rid = com.mibevel.desktop.util.TallyIdentity.nz(stockGroup.getRemoteId());
        StockGroup cached = StockGroupManager.loadByRemoteId(rid, stockGroup.getTenantName());
        // A remote-id match with a different name is renamed back to the stored name unless the
        // update comes from Tally.
        if (cached.getId().longValue() != -1L
                && !cached.getName().equals(stockGroup.getName()) && !fromTally) {
            stockGroup.setName(cached.getName());
            stockGroup.setCode(Sha1Hex.makeSHA1Hash(stockGroup.getName()));
        }

        // The name lookup runs only when the remote id found no stored row.
        if (cached.getId().longValue() == -1L) {
            cached = StockGroupManager.loadByName(stockGroup.getName(), stockGroup.getTenantName());
            String cachedRid = com.mibevel.desktop.util.TallyIdentity.nz(cached.getRemoteId());
            // Same name but a different Tally id: that is another stock group.
            if (cached.getId().longValue() != -1L && fromTally
                    && com.mibevel.desktop.util.TallyIdentity.isTallyId(rid)
                    && com.mibevel.desktop.util.TallyIdentity.isTallyId(cachedRid)
                    && !cachedRid.equals(rid)) {
                cached = new StockGroup();
            }
        }
        if (cached.getId().longValue() != -1L) {
            stockGroup.setId(cached.getId());
            String cachedRid = com.mibevel.desktop.util.TallyIdentity.nz(cached.getRemoteId());
            boolean adopt = com.mibevel.desktop.util.TallyIdentity.isTallyId(rid)
                    && (fromTally || !com.mibevel.desktop.util.TallyIdentity.isTallyId(cachedRid));
            // Without adoption the remote id is the cached one if non-blank, else the incoming one
            // if non-blank, else a new one; e.g. blank cached and incoming ids give a fresh id.
            if (!adopt)
                stockGroup.setRemoteId(cachedRid.equals("") ? (rid.equals("")
                        ? com.mibevel.desktop.util.TallyIdentity.newId() : rid) : cachedRid);
        }
        else {
            if (rid.equals(""))
                stockGroup.setRemoteId(com.mibevel.desktop.util.TallyIdentity.newId());
        }

        // Every processed group is stored as "active", whatever status it arrived with.
        stockGroup.setStatus("active");
        StockGroupManager.log(stockGroup);
        if (stockGroup.getSource().equals("tally"))
            return;
        ERPDependencyLogger.logStockGroup(stockGroup);
    }

    /**
     * Groups are processed in list order, and the same list is returned.
     */
    public synchronized static List<StockGroup> process(List<StockGroup> stockGroups) {
        for (StockGroup group : stockGroups)
            process(group);
        return stockGroups;
    }

    public synchronized static void processStockItemDependency(StockItem stockItem) {
        StockGroup stockGroup = StockGroupManager.loadByName(stockItem.getParentName(), stockItem.getTenantName());
        // A missing parent gets a minimal group holding only name, code and tenant, which then
        // goes through full processing.
        if (stockGroup.getId().longValue() == -1) {
            stockGroup = new StockGroup();
            stockGroup.setName(stockItem.getParentName());
            stockGroup.setCode(Sha1Hex.makeSHA1Hash(stockGroup.getName()));
            stockGroup.setTenantName(stockItem.getTenantName());
            process(stockGroup);
            return;
        }
        // Existing parents are re-processed only when their source is "mibevel"; others are left
        // untouched.
        if (stockGroup.getSource().equals("mibevel"))
            process(stockGroup);
    }

    public synchronized static void processClosing(StockGroup stockGroup) {
        if (stockGroup == null || stockGroup.getName().trim().equals(""))
            return;
        // The id comes from the name lookup before the closing values are written and the sync
        // status is set to "complete".
        stockGroup.setId(StockGroupManager.loadByName(stockGroup.getName(), stockGroup.getTenantName()).getId());
        StockGroupManager.updateClosing(stockGroup);
        StockGroupManager.updateSyncStatus("" + stockGroup.getId(), "complete");
    }
}
