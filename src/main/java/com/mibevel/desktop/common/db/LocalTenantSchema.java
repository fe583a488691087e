/*
 * Holds two read-only lists of table names, wrapped with Collections.unmodifiableList so that
 * callers cannot change them; QUEUE_TABLES is a subset of TENANT_TABLES. The private constructor
 * keeps the class from being instantiated.
 */
package com.mibevel.desktop.common.db;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists of local tables that hold per-tenant data.
 */
public final class LocalTenantSchema {

    /** tables holding per-tenant rows */
    public static final List<String> TENANT_TABLES = Collections.unmodifiableList(Arrays.asList(
            "data_load_jobs", "erp_updates",
            "godown_def", "godown_stock_def",
            "ledger_def", "ledger_group_def",
            "stock_def", "stock_group_def",
            "transaction_def", "transaction_item",
            "transaction_ledger", "transaction_type",
            "unit_def", "voucher_load_queue",
            "voucher_type"));

    /** queue and job tables */
    public static final List<String> QUEUE_TABLES = Collections.unmodifiableList(Arrays.asList(
            "voucher_load_queue", "erp_updates", "data_load_jobs"));

    private LocalTenantSchema() {
    }
}
