/*
 * Passes a Pcs stock unit, coded by the SHA-1 hash of its name, to the stock unit processor for a
 * company.
 */
package com.mibevel.common.init;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.erp.updates.StockUnitProcessor;

public class DefaultUnitsCreator {

    /**
     * One shared instance; each create call overwrites its tenant name.
     */
    private static StockUnit pcs = new StockUnit();

    static {
        pcs.setName("Pcs");
        pcs.setCode(Sha1Hex.makeSHA1Hash(pcs.getName()));
    }

    public static void create(Company c) {
        pcs.setTenantName(c.getName());
        pcs.setSource("peanode");
        pcs.setSyncStatus("complete");
        // It is processed on every call, without first looking for an existing unit.
        StockUnitProcessor.process(pcs);
    }

}
