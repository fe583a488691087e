package com.mibevel.desktop.common.product;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The ERP backend of the current product.
 */
public final class ErpBackends {

    public static final ReentrantLock LOCK = new ReentrantLock();

    private ErpBackends() {
    }

    /** Never null: with no product enabled, the first shipped product's backend. */
    public static ErpBackend get() {
        ProductModule p = ProductModules.current();
        return (p != null ? p : ProductModules.ALL.get(0)).erpBackend();
    }
}
