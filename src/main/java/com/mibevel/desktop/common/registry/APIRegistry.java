/*
 * Holds the endpoint URLs the desktop client calls, as public constants. Two of them are fixed
 * absolute addresses; every other one joins the base string from CommonConfigStore.apiUrl() with a
 * path that starts with a slash, so no separator is added between them. All fields are static
 * final, so each derived URL is built once, when the class is first initialised, and keeps that
 * value even if the configured base changes later in the run.
 */
package com.mibevel.desktop.common.registry;

import com.mibevel.desktop.common.config.CommonConfigStore;

/**
 * The fields fall into groups: "sync_up" paths, load and list lookups, godown lookups, and agent
 * endpoints.
 */
public class APIRegistry {

    /**
     * This and the next constant are pure literals, so they are compile-time constants that javac
     * copies into each class that uses them; changing one means recompiling those classes too.
     */
    public static final String CLOUD_API_HB = "https://api.vendor-cloud.example/banchichi.php";
    public static final String VALIDATE_LICENSE = "https://api.vendor-cloud.example/extn/org/bizl.php";
    /**
     * This is the first of the fields that call apiUrl(); if that call throws during class
     * initialisation, the JVM raises ExceptionInInitializerError and later uses of APIRegistry
     * fail with NoClassDefFoundError. These fields are not compile-time constants, so callers read
     * them at run time.
     */
    public static final String SYNC_LEDGER = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/ledger.php";
    public static final String SYNC_LEDGER_GROUP = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/ledger_group.php";
    public static final String SYNC_STOCK = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/stock.php";
    public static final String SYNC_STOCK_GROUP = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/stock_group.php";
    public static final String SYNC_STOCK_UNIT = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/stock_unit.php";
    public static final String SYNC_GODOWN = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/godown.php";
    public static final String SYNC_GODOWN_STOCK = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/godown_stock.php";
    public static final String SYNC_VOUCHER = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/transaction.php";
    public static final String SYNC_VOUCHER_BULK = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/transaction_bulk.php";
    public static final String SYNC_MASTER_BULK = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/master_bulk.php";
    public static final String SYNC_EWAY_BILL_BULK = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/eway_bill_bulk.php";
    /**
     * This path sits under /tallyplug/reports rather than the /api/org prefix that the other
     * derived paths share.
     */
    public static final String REPORT_SNAPSHOT_PUSH = CommonConfigStore.apiUrl() + "/tallyplug/reports/snapshot_push.php";
    public static final String SYNC_STOCK_BATCH = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/stock_batch.php";
    public static final String STATUS_UPDATE_VOUCHER = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/wfupdate.php";
    public static final String SYNC_COMPANY = CommonConfigStore.apiUrl() + "/api/org/profile/sync_up/company.php";
    public static final String UPDATE_COMPANY_CONFIG = CommonConfigStore.apiUrl() + "/api/org/profile/company/update_config.php";

    /**
     * The lookup paths do not all share one folder: company, stock and group details sit under
     * /api/org/profile, while ledger and transaction lookups sit directly under /api/org.
     */
    public static final String LOAD_COMPANY = CommonConfigStore.apiUrl() + "/api/org/profile/company/detailsc.php";
    public static final String LOAD_TRANSACTION = CommonConfigStore.apiUrl() + "/api/org/transactions/details.php";
    public static final String LOAD_TRANSACTION_CRITERIA = CommonConfigStore.apiUrl() + "/api/org/transactions/downstream/criteria.php";
    public static final String LOAD_LEDGER = CommonConfigStore.apiUrl() + "/api/org/accounts/detailsx.php";
    public static final String LOAD_LEDGER_GROUP = CommonConfigStore.apiUrl() + "/api/org/profile/ledgergroup/details.php";
    public static final String LOAD_ALL_LEDGER = CommonConfigStore.apiUrl() + "/api/org/accounts/listxy.php";
    public static final String LOAD_ALL_LEDGER_GROUP = CommonConfigStore.apiUrl() + "/api/org/accounts/groups/listxy.php";
    public static final String LOAD_STOCK = CommonConfigStore.apiUrl() + "/api/org/profile/stock/details.php";
    public static final String LOAD_STOCK_NAME = CommonConfigStore.apiUrl() + "/api/org/profile/stock/details_name.php";
    public static final String LOAD_STOCK_GROUP = CommonConfigStore.apiUrl() + "/api/org/profile/stockgroup/details.php";
    public static final String LOAD_ALL_STOCK = CommonConfigStore.apiUrl() + "/api/org/profile/stock/list.php";
    public static final String LOAD_ALL_STOCK_GROUP = CommonConfigStore.apiUrl() + "/api/org/profile/stockgroup/list.php";
    public static final String LOAD_DOMAIN_STOCK = CommonConfigStore.apiUrl() + "/api/org/profile/stock/domain_stock.php";
    /**
     * The reset endpoint sits beside the stock lookups, not with the sync_up paths.
     */
    public static final String RESET_ITEMS = CommonConfigStore.apiUrl() + "/api/org/profile/stock/reset.php";

    /**
     * Single-godown lookups use /api/org/warehouse, while the godown lists use
     * /api/org/profile/godown.
     */
    public static final String LOAD_GODOWN = CommonConfigStore.apiUrl() + "/api/org/warehouse/details.php";
    public static final String LOAD_ALL_GODOWN = CommonConfigStore.apiUrl() + "/api/org/profile/godown/list.php";
    public static final String LOAD_ALL_GODOWN_ITEMS = CommonConfigStore.apiUrl() + "/api/org/profile/godown/items/listxy.php";
    public static final String LOAD_GODOWN_ITEM = CommonConfigStore.apiUrl() + "/api/org/warehouse/details_item.php";

    /**
     * The registration, check and hb paths share the business_agent folder.
     */
    public static final String REGISTER_AGENT = CommonConfigStore.apiUrl() + "/api/org/profile/business_agent/register.php";
    public static final String IS_REGISTERED_AGENT = CommonConfigStore.apiUrl() + "/api/org/profile/business_agent/is_registered.php";
    public static final String HB_AGENT = CommonConfigStore.apiUrl() + "/api/org/profile/business_agent/hb.php";
    /**
     * This path is the only one under /api/agent rather than /api/org.
     */
    public static final String NOTIFY_AGENT = CommonConfigStore.apiUrl() + "/api/agent/npersist.php";
}
