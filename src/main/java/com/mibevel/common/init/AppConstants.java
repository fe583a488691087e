/*
 * Shared timing constants, all in milliseconds, plus the record batch sizes used for sync.
 */
package com.mibevel.common.init;

public class AppConstants {

    /**
     * Each interval multiplies minutes by 60 and by 1000, with the long suffix on the last factor;
     * 5 * 60 * 1000 gives 300000 ms, five minutes.
     */
    public static final long AGENT_HEARTBEAT_INTERVAL = 5 * 60 * 1000l;

    public static final long MASTER_INTERVAL = 1 * 60 * 1000l;
    public static final long RECURRING_MASTER_INTERVAL = 12 * 60 * 60 * 1000l;

    public static final long RECURRING_VOUCHER_INTERVAL = 5 * 60 * 1000l;
    public static final long ENQUEUED_VOUCHER_INTERVAL = 5 * 60 * 1000l;

    public static final long LEDGER_CLOSING_INTERVAL = 2 * 60 * 60 * 1000l;
    public static final long GODOWN_CLOSING_INTERVAL = 3 * 60 * 60 * 1000l;

    public static final long ERP_UPDATE_INTERVAL = 10 * 60 * 1000l;

    public static final long CLOUD_SYNC_INTERVAL = 5 * 60 * 1000l;
    /**
     * Batch sizes are counts of records, not times.
     */
    public static final int VOUCHER_SYNC_BATCH_SIZE = 100;
    public static final int MASTER_SYNC_BATCH_SIZE = 100;

}
