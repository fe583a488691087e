/*
 * Builds unsaved ledgers for one tenant: a round-off ledger under Indirect Expenses, and sales and
 * purchase allocation ledgers whose names come from configuration. Each code and parent code is
 * the SHA-1 hash of the matching name, so the same name always gives the same code in every
 * tenant. Each method returns a new object and saves nothing.
 */
package com.mibevel.common.init;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.config.CommonConfigStore;

public class DefaultLedgerCreator {

    public static final Ledger roundoff = new Ledger();

    public static Ledger createRoundOffLedger(String tenantName) {
        Ledger roundoff = new Ledger();
        roundoff.setName("Round Off");
        roundoff.setCode(Sha1Hex.makeSHA1Hash(roundoff.getName()));
        roundoff.setParentName("Indirect Expenses");
        roundoff.setParentCode(Sha1Hex.makeSHA1Hash(roundoff.getParentName()));
        roundoff.setTenantName(tenantName);
        // Every ledger built here gets the source "mibevel".
        roundoff.setSource("mibevel");
        return roundoff;
    }

    public static Ledger createSalesAllocationLedger(String tenantName) {
        Ledger salesAllocation = new Ledger();
        // The name is read from configuration at each call, so a changed setting gives a different
        // name and therefore a different code.
        salesAllocation.setName(CommonConfigStore.getItemAllocationSalesLedger());
        salesAllocation.setCode(Sha1Hex.makeSHA1Hash(salesAllocation.getName()));
        salesAllocation.setParentName("Sales Accounts");
        salesAllocation.setParentCode(Sha1Hex.makeSHA1Hash(salesAllocation.getParentName()));
        salesAllocation.setTenantName(tenantName);
        salesAllocation.setSource("mibevel");
        return salesAllocation;
    }

    public static Ledger createPurchaseAllocationLedger(String tenantName) {
        Ledger purchaseAllocation = new Ledger();
        purchaseAllocation.setName(CommonConfigStore.getItemAllocationPurchaseLedger());
        purchaseAllocation.setCode(Sha1Hex.makeSHA1Hash(purchaseAllocation.getName()));
        purchaseAllocation.setParentName("Purchase Accounts");
        purchaseAllocation.setParentCode(Sha1Hex.makeSHA1Hash(purchaseAllocation.getParentName()));
        purchaseAllocation.setTenantName(tenantName);
        purchaseAllocation.setSource("mibevel");
        return purchaseAllocation;
    }



}
