/*
 * Drains the ERP_UPDATES queue into Tally on a background thread. start spawns a loop that calls
 * execute and then sleeps for the configured interval, until stop clears the enabled flag and the
 * thread handle. Each run lists the tenants that have scheduled rows and, for each tenant, walks
 * stock groups, ledger groups, units, ledgers, godowns and stock items, then voucher updates and
 * voucher deletes. Rows come from loadUpdates and are decoded with the shared Jackson mapper.
 * Accepted master updates are removed from the queue and re-logged in the local registry with
 * source "tally", and rejections go through markFailed. Vouchers also pass identity, currency,
 * conflict and ledger checks before their XML is sent.
 */
package com.mibevel.desktop.worker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.response.TallyResponse;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.product.TallyGuard;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.erp.updates.ERPUpdateLogger;
import com.mibevel.desktop.erp.updates.PushDownEcho;
import com.mibevel.desktop.tally.action.TallyResponseGenerator;
import com.mibevel.desktop.tally.data.registry.GodownManager;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.data.registry.StockGroupManager;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.data.registry.StockUnitManager;
import com.mibevel.desktop.tally.load.TallyVoucherChangeLoader;
import com.mibevel.desktop.tally.transact.TallyGodownHandler;
import com.mibevel.desktop.tally.transact.TallyLedgerGroupHandler;
import com.mibevel.desktop.tally.transact.TallyLedgerHandler;
import com.mibevel.desktop.tally.transact.TallyStockGroupHandler;
import com.mibevel.desktop.tally.transact.TallyStockHandler;
import com.mibevel.desktop.tally.transact.TallyStockUnitHandler;
import com.mibevel.desktop.tally.transact.TallyVoucherSnapshot;
import com.mibevel.desktop.tally.transact.VoucherIdentityGuard;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.build.TallyVoucherXMLBuilder;
import com.mibevel.desktop.tally.xml.parser.TallyVoucherXMLProcessor;
import com.mibevel.desktop.util.VoucherUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ERPUpdateProcessor {
    private static Log LOGGER = LogFactory.getLog(ERPUpdateProcessor.class);
    /**
     * Loop switch that the worker thread reads on every pass. It is volatile, so a stop from
     * another thread is seen without locking.
     */
    private volatile boolean enabled = false;
    /**
     * Set true at the start of execute, and false at its end or when the run loop catches a
     * Throwable; read through isWorking. It is static, so it is shared by the single INSTANCE.
     */
    private static boolean working  = false;
    /**
     * Handle of the current worker thread, and the loop runs only while it equals that thread.
     * After a stop and a new start, the old thread sees a different handle and leaves its loop
     * even though enabled is true again.
     */
    public volatile Thread t = null;
    /**
     * Sole instance. The constructor is private, so all scheduling goes through this object.
     */
    public final static ERPUpdateProcessor INSTANCE = new ERPUpdateProcessor();

    // Status code recorded when Tally changed a voucher after its last sync.
    public static final int CONFLICT = -5;

    private ERPUpdateProcessor() {

    }

    /**
     * Starts a worker only when not already enabled, so repeated calls while running do nothing.
     * enabled is set before t.start(), so the new thread's first loop check passes.
     */
    public synchronized void start() {
        if (!this.enabled) {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both conditions are checked only between runs, so a stop takes effect after
                    // the current execute and sleep have finished.
                    while (enabled && (t == Thread.currentThread())) {
                        try {
                            execute();
                        } catch (Throwable th) {
                            // A Throwable escaping execute would leave working true, so it is
                            // reset here. Rows this run did not finish keep their status and are
                            // read again by the next run.
                            working = false;
                            LOGGER.error("ERP update run stopped by [" + th
                                    + "], queued updates stay queued for the next run");
                        }
                        try {
                            // The interval is read on each pass, so a changed setting applies from
                            // the next sleep.
                            Thread.sleep(CommonConfigStore.erpUpdateInterval());
                        } catch (InterruptedException e) {
                            // An interrupt only cuts the current sleep short; the loop goes on
                            // while enabled holds and the handle still matches.
                            LOGGER.error("ERP Update processing thread interrupted");
                        }
                    }
                }
            });
            t.setName(this.getClass().getName() + " Thread");
            enabled = true;
            t.start();
        }
    }

    /**
     * Does not interrupt the thread. It clears the flag and the handle and lets the loop end at
     * its next check; with no thread started it does nothing.
     */
    public void stop() {
        if (t != null) {
            enabled = false;
            t = null;
            System.gc();
        }
    }

    /**
     * One pass over the queue, and nothing is done unless Tally is marked ready at the start.
     * tallyReady is checked again before each row, so rows reached after it turns false are left
     * scheduled for a later run.
     */
    public void execute() {
        working = true;
        Date startDate = new Date();
        long startTime = startDate.getTime();
        // Used only for the closing log line. The shown next run is this run's start plus the
        // interval, so a 300000 ms interval logs a time five minutes after the start, while the
        // loop actually sleeps only after this method returns.
        long endTime = startTime + CommonConfigStore.erpUpdateInterval();
        Date endDate = new Date(endTime);
        try {
            LOGGER.info("ERP Update processor started. [" + (new Date()) + "]");
            AppContext ctxt = AppContext.INSTANCE;
            if(ctxt.tallyReady) {
                Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
                ObjectMapper jmapper = GlobalContext.jmapper;
                // Lists the distinct tenants with at least one scheduled row of any category.
                // Tenants whose rows are all failed are not visited.
                String stmtStr = "SELECT tenant_name FROM ERP_UPDATES WHERE status IN ('scheduled') GROUP BY tenant_name";
                List<String> companies = new ArrayList<>();
                // The tenant list is read in full and its statement closed before the per-category
                // queries run on the same connection.
                try (Statement cstmt = conn.createStatement(); ResultSet crs = cstmt.executeQuery(stmtStr)) {
                    while (crs.next()) {
                        companies.add(crs.getString("tenant_name"));
                    }
                }
                // Within each tenant the categories run in this fixed order, so each voucher pass
                // starts after that tenant's master passes of the same run.
                for (String tnn : companies) {
                    LOGGER.info("Processing updates for company ["+tnn+"]");

                    // stock group updates
                    for (String[] row : loadUpdates(conn, tnn, "STOCK_GROUP", null)) {
                        // Each row holds id, content and msg as built by loadUpdates. Bad JSON
                        // content throws into the catch below, which logs it without changing the
                        // row's status, so the row is read again next run.
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            StockGroup sg = jmapper.readValue(content, StockGroup.class);
                            // Rechecked for each row because the flag can change during a run.
                            // When it is false, the row is skipped and left untouched.
                            if (ctxt.tallyReady) {
                                TallyResponse response = TallyStockGroupHandler.update(sg);
                                LOGGER.info("[ERP_STOCK_GROUP_UPDATE] ["
                                        + sg.getName() + "], company [" + sg.getTenantName() + "]" + " Response [" + response.getCode() + "]");
                                // Codes 1, 2 and 3 count as accepted. The queue row is deleted
                                // before the registry is refreshed, so a failure during the
                                // refresh does not bring the row back.
                                if (isDone(response)) {
                                    ERPUpdateLogger.removeLog(id);
                                    StockGroup stockGroup = StockGroupManager.loadByName(sg.getName(), sg.getTenantName());
                                    // An id of -1 is treated as no local record for the name and
                                    // tenant. The decoded update is then logged itself, so the
                                    // registry still gets an entry with source "tally".
                                    if(stockGroup.getId() != -1L) {
                                        stockGroup.setSource("tally");
                                        StockGroupManager.log(stockGroup);
                                    } else {
                                        sg.setSource("tally");
                                        StockGroupManager.log(sg);
                                    }
                                    // Skips markFailed, which is reached only when the response
                                    // was not accepted.
                                    continue;
                                }
                                markFailed(id, "Stock group", sg.getName(), sg.getTenantName(), response);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }

                    // ledger group updates
                    for (String[] row : loadUpdates(conn, tnn, "LEDGER_GROUP", null)) {
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            LedgerGroup lg = jmapper.readValue(content, LedgerGroup.class);
                            if (ctxt.tallyReady) {
                                TallyResponse response = TallyLedgerGroupHandler.update(lg);
                                LOGGER.info("[ERP_LEDGER_GROUP_UPDATE] ["
                                        + lg.getName() + "], company [" + lg.getTenantName() + "]" + " Response [" + response.getCode() + "]");
                                if (isDone(response)) {
                                    ERPUpdateLogger.removeLog(id);
                                    LedgerGroup ledgerGroup = LedgerGroupManager.loadByName(lg.getName(), lg.getTenantName());
                                    // The loaded record is marked complete and from Tally. When
                                    // its id is -1, the decoded group lg is logged as decoded
                                    // instead, without those two fields being set here.
                                    ledgerGroup.setStatus("complete");
                                    ledgerGroup.setSource("tally");
                                    LedgerGroupManager.log((ledgerGroup.getId() != -1L ? ledgerGroup : lg));
                                    continue;
                                }
                                markFailed(id, "Ledger group", lg.getName(), lg.getTenantName(), response);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }

                    // stock unit updates
                    for (String[] row : loadUpdates(conn, tnn, "UNIT", null)) {
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            StockUnit unit = jmapper.readValue(content, StockUnit.class);
                            // A unit whose name contains "Not Applicable" is never sent to Tally.
                            // Its row is deleted from the queue whether or not Tally is ready.
                            if (unit.getName().indexOf("Not Applicable") == -1) {
                                if (ctxt.tallyReady) {
                                    TallyResponse response = TallyStockUnitHandler.update(unit);
                                    LOGGER.info("[ERP_UNIT_UPDATE] ["
                                            + unit.getName() + "], company [" + unit.getTenantName() + "]" + " Response [" + response.getCode() + "]");
                                    if (isDone(response)) {
                                        ERPUpdateLogger.removeLog(id);
                                        StockUnit ux = StockUnitManager.loadByName(unit.getName(), unit.getTenantName());
                                        ux.setSource("tally");
                                        StockUnitManager.log(ux);
                                        continue;
                                    }
                                    markFailed(id, "Unit", unit.getName(), unit.getTenantName(), response);
                                }
                            } else {
                                ERPUpdateLogger.removeLog(id);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }

                    // ledger updates
                    for (String[] row : loadUpdates(conn, tnn, "LEDGER", null)) {
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            Ledger l = jmapper.readValue(content, Ledger.class);
                            if (ctxt.tallyReady) {
                                TallyResponse response = TallyLedgerHandler.update(l);
                                LOGGER.info("[ERP_LEDGER_UPDATE] ["
                                        + l.getName() + "], company [" + l.getTenantName() + "]" + " Response [" + response.getCode() + "]");
                                if (isDone(response)) {
                                    ERPUpdateLogger.removeLog(id);
                                    Ledger ledger = LedgerManager.loadByName(l.getName(), l.getTenantName());
                                    // Unlike stock groups there is no -1 check here: whatever
                                    // loadByName returns is updated and logged.
                                    ledger.setStatus("complete");
                                    ledger.setSource("tally");
                                    LedgerManager.log(ledger);
                                    continue;
                                }
                                markFailed(id, "Ledger", l.getName(), l.getTenantName(), response);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }

                    // godown updates
                    for (String[] row : loadUpdates(conn, tnn, "GODOWN", null)) {
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            Godown g = jmapper.readValue(content, Godown.class);
                            if (ctxt.tallyReady) {
                                TallyResponse response = TallyGodownHandler.update(g);
                                LOGGER.info("[ERP_GODOWN_UPDATE] ["
                                        + g.getName() + "], company [" + g.getTenantName() + "]" + " Response [" + response.getCode() + "]");
                                if (isDone(response)) {
                                    ERPUpdateLogger.removeLog(id);
                                    Godown gd = GodownManager.loadByName(g.getName(), g.getTenantName());
                                    gd.setStatus("complete");
                                    gd.setSource("tally");
                                    GodownManager.log(gd);
                                    continue;
                                }
                                markFailed(id, "Godown", g.getName(), g.getTenantName(), response);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }

                    // stock item updates
                    for (String[] row : loadUpdates(conn, tnn, "STOCK", null)) {
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            StockItem si = jmapper.readValue(content, StockItem.class);
                            if (ctxt.tallyReady) {
                                TallyResponse response = null;
                                // A stock item with status "inactive" is deleted in Tally instead
                                // of updated. A null status throws into the catch and leaves the
                                // row scheduled for the next run.
                                if (si.getStatus().equals("inactive")) {
                                    response = TallyStockHandler.delete(si);
                                } else {
                                    response = TallyStockHandler.update(si);
                                }
                                LOGGER.info("[ERP_STOCK_UPDATE] ["
                                        + si.getName() + "], company [" + si.getTenantName() + "]" + " Response [" + response.getCode() + "]");
                                if (isDone(response)) {
                                    ERPUpdateLogger.removeLog(id);
                                    StockItem six = StockManager.loadByName(si.getName(), si.getTenantName());
                                    // After Tally accepts it, the local record is set to
                                    // "scheduled" with source "tally", not to "complete" as
                                    // ledgers and godowns are.
                                    six.setStatus("scheduled");
                                    six.setSource("tally");
                                    StockManager.log(six);
                                    continue;
                                }
                                markFailed(id, "Stock item", si.getName(), si.getTenantName(), response);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }

                    // voucher updates
                    for (String[] row : loadUpdates(conn, tnn, "VOUCHER", "VOUCHER_UPDATE")) {
                        // Reads only VOUCHER rows named VOUCHER_UPDATE. The third column, the msg
                        // the row was queued with, is passed on as the base for the conflict
                        // check; loadUpdates always builds three-element rows, so it is always
                        // present.
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            Voucher v = jmapper.readValue(content, Voucher.class);
                            if (ctxt.tallyReady) {
                                LOGGER.info("[ERP_VOUCHER_UPDATE] [" + v.getLedgerName()
                                        + ", " + v.getType() + ", " + v.getAmt() + ", " + v.getDateTxt()
                                        + "], company [" + v.getTenantName() + "]");
                                processVoucherUpdate(id, v, tnn, row.length > 2 ? row[2] : "");
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }

                    // voucher deletes
                    for (String[] row : loadUpdates(conn, tnn, "VOUCHER", "VOUCHER_DELETE")) {
                        // Deletes run after all updates of the tenant, so an update and a delete
                        // queued for the same voucher reach Tally in that order within one run.
                        long id = Long.parseLong(row[0]);
                        String content = row[1];
                        try {
                            Voucher v = jmapper.readValue(content, Voucher.class);
                            if (ctxt.tallyReady) {
                                LOGGER.info("[ERP_VOUCHER_DELETE] [" + v.getLedgerName()
                                        + ", " + v.getType() + ", " + v.getAmt() + ", " + v.getDateTxt()
                                        + "], company [" + v.getTenantName() + "]");
                                processVoucherDelete(id, v, tnn);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Error in update processing", e);
                        }
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            LOGGER.error("Error in executing update processing job", e);
        }
        // On a normal return working is reset only here. An Error thrown past the catch above is
        // handled instead by the loop in start.
        LOGGER.info("ERP Update processor completed. Next Run [" + (endDate) + "]");
        working = false;
    }

    /**
     * True when a currency is set on the voucher and it is not the company's
     * base currency. An empty or unresolved currency cannot be judged and is
     * treated as base currency.
     */
    public static boolean isForeignVoucher(Voucher v) {
        String vc = CurrencyCodes.toIso(v.getCurrency());
        if (vc.isEmpty()) {
            return false;
        }
        // A company that cannot be found gives an empty base, so the result is false. Otherwise
        // the ISO codes are compared: a voucher code of USD against a base of INR gives true.
        Company c = CompanyManager.searchByName(v.getTenantName());
        String base = c == null ? "" : CurrencyCodes.toIso(c.getCurrency());
        return !base.isEmpty() && !vc.equals(base);
    }

    /**
     * Drop a foreign currency voucher from the pushdown queue instead of
     * writing it to Tally. The queue entry is removed and will not be retried.
     */
    public static boolean skipForeignVoucher(Long id, Voucher v) {
        if (!isForeignVoucher(v)) {
            return false;
        }
        LOGGER.info("Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName()
                + "], currency[" + v.getCurrency() + "] skipped on push-down: "
                + "foreign currency vouchers are not written to Tally");
        // The row is deleted rather than marked failed, so the voucher never shows up as a failure
        // and no EntryReport entry is written for it.
        ERPUpdateLogger.removeLog(id);
        return true;
    }

    /**
     * Pushes one queued voucher update. The row is removed when Tally accepts the voucher or it is
     * foreign. It is marked failure on an identity mismatch (-4), a conflict (CONFLICT), the
     * round-off limit (-2), a rejection or a build error. It stays scheduled when Tally cannot be
     * reached, the identity or snapshot cannot be read, or a needed ledger is still missing.
     */
    private void processVoucherUpdate(Long id, Voucher v, String tenantName, String queuedMsg)  {
        try {
            AppContext ctxt = AppContext.INSTANCE;
            if(!ctxt.tallyReady) {
                return;
            }
            String xml = null;
            // A foreign-currency voucher is not written to Tally and is
            // dropped from the queue.
            if (skipForeignVoucher(id, v)) {
                return;
            }
            // Identity of the voucher in Tally, checked before it is altered.
            VoucherIdentityGuard.Verdict vd = null;
            // True when the voucher is not in Tally yet and gets created by
            // its remote id instead of altered.
            boolean create = false;
            // The voucher as it stands in Tally right now, read before the
            // conflict check and handed to the builder.
            TallyVoucherSnapshot snap = null;
            // An unguarded voucher skips the identity check, the snapshot and the conflict check,
            // and is built with no Tally entry and no snapshot.
            if (!VoucherIdentityGuard.guardsAlter(v)) {
                // not guarded: the voucher is altered as queued
            } else {
                try {
                    // If the check itself fails, the method returns without touching the row, so
                    // the row stays scheduled and is checked again next run.
                    vd = VoucherIdentityGuard.check(v);
                } catch (Exception e) {
                    LOGGER.info("[ERP_VOUCHER_UPDATE] voucher num[" + v.getNumber() + "], id[" + v.getRemoteId()
                            + "], cmp[" + v.getTenantName() + "] held: could not verify it in Tally [" + e.getMessage() + "]");
                    return;
                }
                // Another Tally voucher already has this number: a cloud-born
                // voucher is then created and numbered by Tally.
                boolean otherHasNumber = !vd.ok && !vd.gone && vd.reason != null
                        && vd.reason.contains("has a different id than");
                // Creating the voucher needs all three conditions: the guard found no match, the
                // voucher is missing or its number is taken, and isCloudBorn holds. A voucher that
                // came from Tally or has a mapped guid goes to the mismatch branch instead.
                if (!vd.ok && (vd.gone || otherHasNumber) && isCloudBorn(v)) {
                    // not in this machine's Tally yet: created by its remote
                    // id instead of altered
                    create = true;
                    LOGGER.info("[ERP_VOUCHER_CREATE] voucher [" + v.getType() + " "
                            + v.getNumber() + "] dated [" + v.getDateTxt() + "], id [" + v.getRemoteId()
                            + "], cmp[" + v.getTenantName() + "] was made in the cloud and is not in Tally yet: "
                            + "it is created by its remote id"
                            + (otherHasNumber
                                    ? "; another Tally voucher already has this number, so Tally numbers it" : ""));
                    // Cleared so that the builder gets no Tally entry to alter. snap stays null
                    // because no snapshot is read on this path.
                    vd = null;
                } else if (!vd.ok) {
                    String why = "Voucher [" + v.getType() + " " + v.getNumber()
                            + "] not altered in company [" + v.getTenantName() + "]: " + vd.reason;
                    LOGGER.info("[ERP_VOUCHER_IDENTITY_MISMATCH] " + why);
                    // Marked failure with code -4 and reported. loadUpdates selects only scheduled
                    // rows, so the voucher is not retried on its own.
                    ERPUpdateLogger.updateStatus(id, "failure", -4, why);
                    EntryReport.failed(v, why);
                    return;
                } else {
                    LOGGER.info("[ERP_VOUCHER_IDENTITY_OK] voucher [" + v.getType() + " "
                            + v.getNumber() + "] dated [" + v.getDateTxt() + "], id [" + v.getRemoteId()
                            + "], cmp[" + v.getTenantName() + "] matches Tally voucher guid ["
                            + vd.entry.guid + "], alter id [" + vd.entry.alterId + "]; it is altered by date ["
                            + vd.entry.date + "], type [" + vd.entry.type + "] and number [" + vd.entry.number + "]");
                    try {
                        // The snapshot is read only after the identity has matched, using the
                        // matched entry. It feeds both the conflict check and the XML builder.
                        snap = TallyVoucherSnapshot.read(v.getTenantName(), vd.entry);
                    } catch (Exception e) {
                        LOGGER.info("[ERP_VOUCHER_UPDATE] voucher num[" + v.getNumber() + "], id[" + v.getRemoteId()
                                + "], cmp[" + v.getTenantName() + "] held: could not read its current state in Tally ["
                                + e.getMessage() + "]");
                        return;
                    }
                    // A null snapshot holds the row just as a read error does: the row is left
                    // scheduled and tried again next run.
                    if (snap == null) {
                        LOGGER.info("[ERP_VOUCHER_UPDATE] voucher num[" + v.getNumber() + "], id[" + v.getRemoteId()
                                + "], cmp[" + v.getTenantName() + "] held: Tally's export of alteration ["
                                + vd.entry.alterId + "] does not list it");
                        return;
                    }
                    // Tally changed this voucher after the last sync: the save
                    // is a conflict and Tally's version stays.
                    String conflict = tallyChangedSinceSync(v, snap, queuedMsg);
                    if (conflict != null) {
                        String why = "Voucher [" + v.getType() + " " + v.getNumber()
                                + "] not altered in company [" + v.getTenantName() + "]: " + conflict;
                        LOGGER.info("[ERP_VOUCHER_CONFLICT] " + why);
                        // Recorded as failure with CONFLICT (-5), so the row leaves the scheduled
                        // set and Tally's copy is kept.
                        ERPUpdateLogger.updateStatus(id, "failure", CONFLICT, why);
                        EntryReport.failed(v, why);
                        return;
                    }
                }
            }
            try {
                // The XML is built before the ledger checks, so a build error is recorded as a
                // failure even when a ledger is also missing. create, the entry and the snapshot
                // come from the branches above.
                xml = TallyVoucherXMLBuilder.buildXML(v, vd == null ? null : vd.entry, snap, create);
                // Either ledger check returning false only holds the row: it stays scheduled and
                // is sent again on a later run once the ledgers exist.
                if(VoucherUtils.hasRoundOffEntry(v) && !VoucherUtils.ensureRoundOffLedger(v.getTenantName())) {
                    LOGGER.info("Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "] held until Round Off ledger is created in Tally");
                    return;
                }
                if(!VoucherUtils.ensureGstLedgers(v)) {
                    LOGGER.info("Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "] held until its GST ledgers are created in Tally");
                    return;
                }
                String responseXML = TallyHttpHandler.send(xml, "voucherupdate");
                TallyResponse trs = TallyResponseGenerator.fromStatus("voucher", responseXML);
                if(trs != null) {
                    // Code 3, which isDone accepts for masters and deletes, is not accepted here
                    // and goes through markFailed.
                    int rcode = trs.getCode();
                    String rmsg = trs.getMsg();
                    LOGGER.info("Update Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "], "
                            + "code[" + rcode + "], msg[" + rmsg + "]");
                    // Codes 1 and 2 are accepted; anything else must not
                    // clear the row.
                    if (rcode == 1 || rcode == 2) {
                        ERPUpdateLogger.removeLog(id);
                        EntryReport.saved(v);
                    } else {
                        LOGGER.info("Tally rejected voucher num[" + v.getNumber() + "] response [" + responseXML + "]");
                        markFailed(id, "Voucher", v.getType() + " " + v.getNumber(), v.getTenantName(), trs);
                        EntryReport.failed(v, (rmsg == null || rmsg.trim().isEmpty()) ? "Rejected by Tally" : rmsg);
                    }
                } else {
                    // A null result means no status could be parsed from the reply. The row is set
                    // back to scheduled with code 0 rather than failed.
                    LOGGER.info("Update Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "],"
                            + " resp[" + "Not generated" + "], kept queued for the next run");
                    ERPUpdateLogger.updateStatus(id, "scheduled", 0, "No response from Tally, retried at the next run");
                }
            } catch (TallyGuard.TallyBusyException | TallyGuard.TallyUnavailableException e) {
                // A busy or unavailable Tally is treated as transient: the row goes back to
                // scheduled with code 0, and no EntryReport failure is written.
                LOGGER.info("Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "]"
                        + " kept queued: Tally is not answering [" + e.getMessage() + "]");
                ERPUpdateLogger.updateStatus(id, "scheduled", 0, "Tally is not answering, retried at the next run");
            } catch (VoucherUtils.RoundOffLimitException e) {
                // deterministic, more attempts will not fix a value outside the limit
                LOGGER.info("Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "]"
                        + " held: " + e.getMessage());
                // Code -2 with the exception message. Unlike the transient cases, this takes the
                // row out of the schedule.
                ERPUpdateLogger.updateStatus(id, "failure", -2, e.getMessage());
                EntryReport.failed(v, e.getMessage());
            } catch (Exception e) {
                // Any other error while building or sending is mapped by whileBuildingXML to a
                // code and message and recorded as a failure.
                TallyResponse resp = TallyResponseGenerator.whileBuildingXML(e);
                ERPUpdateLogger.updateStatus(id, "failure", resp.getCode(), resp.getMsg());
                EntryReport.failed(v, resp.getMsg());
            }
        } catch (Exception e) {
            // Errors outside the inner try, such as from the foreign-currency check or
            // guardsAlter, keep the row scheduled with the code and message from tallyConnect.
            TallyResponse resp = TallyResponseGenerator.tallyConnect(e);
            LOGGER.info("Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "]"
                    + " kept queued after a Tally connection error [" + e.getMessage() + "]");
            ERPUpdateLogger.updateStatus(id, "scheduled", resp.getCode(), resp.getMsg());
        }
    }

    /**
     * Compares the voucher as it stands in Tally, parsed from the snapshot,
     * with the fingerprint stamped on the queue row at its last sync. Returns
     * a conflict message when Tally changed it since, or null when it is
     * unchanged or cannot be judged.
     */
    static String tallyChangedSinceSync(Voucher v, TallyVoucherSnapshot snap, String queuedMsg) {
        // A null msg is treated as empty, and only a msg with the pushdown-base: prefix carries a
        // fingerprint. For example, "pushdown-base:abc" gives the base "abc", while an empty
        // snapshot XML leaves nothing to parse.
        String msg = queuedMsg == null ? "" : queuedMsg;
        if (!msg.startsWith("pushdown-base:") || snap.xml.isEmpty()) {
            // no base was stamped: there is nothing to compare against
            return null;
        }
        String base = msg.substring("pushdown-base:".length());
        try {
            Company c = CompanyManager.resolveByName(v.getTenantName());
            // The snapshot XML is wrapped in an ENVELOPE and converted to daybook form, so
            // parseXMLVTD can read it like a daybook export.
            String day = TallyVoucherChangeLoader
                    .toDaybook("<ENVELOPE>" + snap.xml + "</ENVELOPE>", v.getTenantName()).xml;
            List<Voucher> now = new TallyVoucherXMLProcessor().parseXMLVTD(day, c, "push-down check");
            // Zero or several parsed vouchers cannot be compared one to one, so the check gives no
            // verdict and the alter proceeds.
            if (now.size() != 1) {
                return null;
            }
            Voucher t = now.get(0);
            // the fingerprint is taken with namt set to the parsed amount
            t.setNamt(t.getAmt());
            String fp = PushDownEcho.fingerprint(t);
            // Equal fingerprints mean Tally's copy matches what was last synced, so the queued
            // change may be applied.
            if (fp.equals(base)) {
                return null;
            }
            // differences names the fields that differ between Tally's copy and the queued
            // voucher. When it finds none even though the fingerprints differ, the message says
            // "content".
            List<String> diff = PushDownEcho.differences(t, v);
            return "the voucher was changed in Tally after its last sync ("
                    + String.join(", ", diff.isEmpty() ? Arrays.asList("content") : diff)
                    + " differ); Tally's version wins and is sent to the cloud at the next sync";
        } catch (Exception e) {
            // Any parse or lookup failure gives null, so the alter goes ahead without a conflict
            // verdict.
            LOGGER.info("Push-down conflict check of voucher num[" + v.getNumber()
                    + "] skipped [" + e.getMessage() + "]");
            return null;
        }
    }

    /**
     * True when the voucher did not come from Tally and no Tally guid is
     * mapped to its remote id.
     */
    static boolean isCloudBorn(Voucher v) {
        // a voucher that came from Tally is never created again by remote id
        if ("tally".equalsIgnoreCase(v.getSource() == null ? "" : v.getSource().trim())) {
            return false;
        }
        // Reached only for vouchers whose trimmed source is not "tally" in any case. A failed
        // lookup yields false, which sends the voucher to the mismatch branch of
        // processVoucherUpdate instead of creating it.
        try {
            String mapped = VoucherIdentityGuard.gateway.mappedGuid(v.getTenantName(), v.getRemoteId());
            return mapped == null || mapped.trim().isEmpty();
        } catch (Exception e) {
            // cannot tell: treated as not cloud-born
            return false;
        }
    }

    /**
     * Pushes one queued voucher delete. Unlike updates, every voucher goes through the identity
     * check, and there is no currency, snapshot or conflict step.
     */
    private void processVoucherDelete(Long id, Voucher v, String tenantName)  {
        try {
            AppContext ctxt = AppContext.INSTANCE;
            if(!ctxt.tallyReady) {
                return;
            }
            String xml = null;
            // a delete with a bad guid must not end up deleting the daybook
            // voucher that happens to carry the requested number
            VoucherIdentityGuard.Verdict vd;
            try {
                // A failed check returns without touching the row, so the row stays scheduled for
                // the next run.
                vd = VoucherIdentityGuard.check(v);
            } catch (Exception e) {
                LOGGER.info("[ERP_VOUCHER_DELETE] voucher num[" + v.getNumber() + "], id[" + v.getRemoteId()
                        + "], cmp[" + v.getTenantName() + "] held: could not verify it in Tally [" + e.getMessage() + "]");
                return;
            }
            // gone is tested before ok, so a voucher already absent from Tally is cleared from the
            // queue as done.
            if (vd.gone) {
                // already absent from Tally: do not send the delete at all
                // and just clear the queue row
                LOGGER.info("[ERP_VOUCHER_DELETE] voucher num[" + v.getNumber() + "], id[" + v.getRemoteId()
                        + "], cmp[" + v.getTenantName() + "] nothing to delete: " + vd.reason);
                ERPUpdateLogger.removeLog(id);
                return;
            }
            if (!vd.ok) {
                String why = "Voucher [" + v.getType() + " " + v.getNumber()
                        + "] not deleted in company [" + v.getTenantName() + "]: " + vd.reason;
                LOGGER.info("[ERP_VOUCHER_IDENTITY_MISMATCH] " + why);
                // Failure -4 as for updates, but this method writes no EntryReport entry.
                ERPUpdateLogger.updateStatus(id, "failure", -4, why);
                return;
            }
            LOGGER.info("[ERP_VOUCHER_IDENTITY_OK] delete of voucher [" + v.getType() + " "
                    + v.getNumber() + "] dated [" + v.getDateTxt() + "], id [" + v.getRemoteId()
                    + "], cmp[" + v.getTenantName() + "] matches Tally voucher guid ["
                    + vd.entry.guid + "], alter id [" + vd.entry.alterId + "]");
            try {
                // The delete targets vd.entry, the Tally voucher the guard matched, rather than
                // whatever voucher carries the number.
                xml = TallyVoucherXMLBuilder.buildDeleteXML(v, vd.entry);
                String responseXML = TallyHttpHandler.send(xml, "voucherdelete");
                TallyResponse trs = TallyResponseGenerator.fromStatus("voucher", responseXML);
                if(trs != null) {
                    int rcode = trs.getCode();
                    String rmsg = trs.getMsg();
                    LOGGER.info("Delete Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "], "
                            + "code[" + rcode + "], msg[" + rmsg + "]");
                    // Accepts codes 1, 2 and 3 through isDone, whereas updates accept only 1 and
                    // 2.
                    if (isDone(trs)) {
                        ERPUpdateLogger.removeLog(id);
                    } else {
                        markFailed(id, "Voucher delete", v.getType() + " " + v.getNumber(), v.getTenantName(), trs);
                    }
                } else {
                    LOGGER.info("Delete Voucher num[" + v.getNumber() + "], cmp[" + v.getTenantName() + "]," +
                            " resp[" + "Not generated" + "]");
                    // Unlike a voucher update, a missing response marks the delete as a failure
                    // with code 0, so it is not picked up again by loadUpdates.
                    ERPUpdateLogger.updateStatus(id, "failure", 0, "No response from Tally");
                }
            } catch (Exception e) {
                // Build and send errors, and the outer errors below, are all recorded as failures,
                // whereas the update path keeps connection errors scheduled.
                TallyResponse resp = TallyResponseGenerator.whileBuildingXML(e);
                ERPUpdateLogger.updateStatus(id, "failure", resp.getCode(), resp.getMsg());
            }
        } catch (Exception e) {
            TallyResponse resp = TallyResponseGenerator.tallyConnect(e);
            ERPUpdateLogger.updateStatus(id, "failure", resp.getCode(), resp.getMsg());
        }
    }

    /**
     * Scheduled updates of a category as rows of id, content and msg. The msg
     * column carries the context an update was queued with; a msg that cannot
     * be read is taken as empty.
     */
    static List<String[]> loadUpdates(Connection conn, String tnn, String category, String name) throws Exception {
        List<String[]> rows = new ArrayList<>();
        // The name filter is added only when name is non-null. Master categories pass null and
        // match rows of any name, while vouchers pass VOUCHER_UPDATE or VOUCHER_DELETE.
        String sql = "SELECT id, content, msg FROM ERP_UPDATES WHERE status IN ('scheduled') AND tenant_name=? AND category=?"
                + (name == null ? "" : " AND name=?");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, tnn);
            ps.setString(2, category);
            if (name != null) {
                ps.setString(3, name);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    InputStream cstream = rs.getBinaryStream("content");
                    // Content and msg are read as UTF-8 from binary streams. A null content
                    // becomes an empty string, which Jackson then fails to decode in execute.
                    String content = cstream == null ? "" : IOUtils.toString(cstream, "UTF-8");
                    String msg = "";
                    try {
                        InputStream mstream = rs.getBinaryStream("msg");
                        msg = mstream == null ? "" : IOUtils.toString(mstream, "UTF-8");
                    } catch (Exception e) {
                        // A msg that cannot be read becomes "", which tallyChangedSinceSync treats
                        // as no stamped base.
                        msg = "";
                    }
                    // The id goes in as a decimal string, and each caller parses it back with
                    // Long.parseLong.
                    rows.add(new String[]{String.valueOf(rs.getLong("id")), content, msg});
                }
            }
        }
        return rows;
    }

    /**
     * Whether Tally accepted the update: response codes 1, 2 and 3.
     */
    static boolean isDone(TallyResponse response) {
        // A null response counts as not accepted.
        if (response == null) {
            return false;
        }
        int code = response.getCode();
        return code == 1 || code == 2 || code == 3;
    }

    /**
     * Records an update Tally did not accept, so a rejection never looks like a
     * save. The message is descriptive and names the company.
     */
    static void markFailed(long id, String entity, String name, String company, TallyResponse response) {
        // A null response, null message or blank message gives "Rejected by Tally". For example,
        // ledger Cash in company Main with a blank message logs "Ledger [Cash] not saved in
        // company [Main]: Rejected by Tally".
        String reason = (response == null || response.getMsg() == null || response.getMsg().trim().equals(""))
                ? "Rejected by Tally" : response.getMsg();
        String msg = entity + " [" + name + "] not saved in company [" + company + "]: " + reason;
        LOGGER.info("[ERP_UPDATE_FAILED] " + msg);
        // The status becomes failure with the response code, or -1 when there was no response.
        // loadUpdates does not select failed rows again.
        ERPUpdateLogger.updateStatus(id, "failure",
                response == null ? -1 : response.getCode(), msg);
    }

    public static boolean isWorking() {
        return working;
    }
}
