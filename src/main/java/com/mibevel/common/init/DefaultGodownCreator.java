/*
 * Creates a godown named Main Location for a company when its tenant has none by that name, and
 * passes it to the godown processor.
 */
package com.mibevel.common.init;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.erp.updates.GodownProcessor;
import com.mibevel.desktop.tally.data.registry.GodownManager;

public class DefaultGodownCreator {

    /**
     * Shared by every call; each call overwrites its tenant name before processing it.
     */
    public static final Godown ml = new Godown();

    static {
        ml.setName("Main Location");
        // The code is the SHA-1 hash of the name, so it is the same for every company.
        ml.setCode(Sha1Hex.makeSHA1Hash(ml.getName()));
    }

    public static void create(Company company) {
        String tenantName = company.getName();
        Godown existing = GodownManager.loadByName(ml.getName(), tenantName);
        // A lookup id of -1 means no godown with this name exists for the tenant.
        if(existing.getId()==-1) {
            ml.setTenantName(tenantName);
            ml.setAffinity("buy.sell");
            ml.setSyncStatus("complete");
            GodownProcessor.process(ml);
        }
    }
}
