/*
 * Normalises an incoming ledger, settles which stored ledger row and remote id it maps to, and
 * then stores it and, for non-Tally updates sent toward the ERP, queues an ERP update. The main
 * process method cleans the name and parent name, derives their SHA-1 codes, fills in tenant,
 * display name and GST registration type, and then resolves identity by remote id first and by
 * name second. The list entry points default each tenant, set a sync status and run each ledger
 * through process. processClosing writes only closing balances onto a ledger already stored under
 * the same name, and falls back to a full process when none exists.
 */
package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.LedgerManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerProcessor {

    private static Log LOGGER = LogFactory.getLog(LedgerProcessor.class);

    /**
     * Same as process(ledger, true), so the ledger is queued for the ERP unless its source is
     * "tally".
     */
    public synchronized static void process(Ledger ledger) {
        process(ledger, true);
    }

    public synchronized static void process(Ledger ledger, boolean toErp) {
        // Null ledgers and blank names are skipped with no effect.
        if (ledger != null && !(ledger.getName().trim().equals(""))) {
            AppContext ctxt = AppContext.INSTANCE;
            ledger.setName(TextUtil.cleanText(ledger.getName()));
            // The code is the SHA-1 hash of the cleaned name, so it must be recomputed whenever
            // the name is replaced.
            ledger.setCode(Sha1Hex.makeSHA1Hash(ledger.getName()));
            if (ledger.getTenantName().trim().equals("")) {
                ledger.setTenantName(ctxt.getActiveCompany().getName());
            }

            String displayName = ledger.getDisplayName();
            if (displayName == null || displayName.equals("")) {
                displayName = ledger.getName().trim();
                // The display name is the trimmed name cut before its last hyphen, e.g. "Acme
                // Traders-Pune" becomes "Acme Traders"; a name without a hyphen is used whole.
                if (displayName.lastIndexOf("-") != -1)
                    displayName = displayName.substring(0, displayName.lastIndexOf("-"));
                ledger.setDisplayName(displayName);
            }
            ledger.setParentName(TextUtil.cleanText(ledger.getParentName()));
            ledger.setParentCode(Sha1Hex.makeSHA1Hash(ledger.getParentName()));

            // Upper-casing only feeds this blank test and is not written back; any non-blank GST
            // number gives "regular".
            String gstNo = ledger.getGstNo().trim().toUpperCase();
            if (!gstNo.equals(""))
                ledger.setGstRegType("regular");
            else
                ledger.setGstRegType("unregistered");

            // Identity is resolved by remote id first, then by name.
            // A Tally-sourced snapshot wins identity; an ERP-sourced upsert must never rename
            // an existing ledger.
            boolean fromTally = "tally".equals(ledger.getSource());
            String rid = com.mibevel.desktop.util.TallyIdentity.nz(ledger.getRemoteId());
            Ledger cached = LedgerManager.loadByRemoteId(rid, ledger.getTenantName());
            // A returned ledger whose id is -1 stands for no stored match.
            if (cached.getId().longValue() != -1L) {
                // A rename coming from Tally is accepted; otherwise the cached name is kept.
                if (!cached.getName().equals(ledger.getName())) {
                    if (fromTally) {
                        LOGGER.info("LEDGER renamed in Tally [" + cached.getName() + "] -> ["
                                + ledger.getName() + "], remote id [" + rid + "]");
                    }
                    else {
                        ledger.setName(cached.getName());
                        ledger.setCode(Sha1Hex.makeSHA1Hash(ledger.getName()));
                    }
                }
            }
            else {
                // Only reached when the remote id matched nothing, so the name lookup is the
                // fallback.
                cached = LedgerManager.loadByName(ledger.getName(), ledger.getTenantName());
                String cachedRid = com.mibevel.desktop.util.TallyIdentity.nz(cached.getRemoteId());
                // The name matches a ledger that carries a different Tally id: that is another
                // ledger, so this one is treated as new under its own identity.
                if (cached.getId().longValue() != -1L && fromTally
                        && com.mibevel.desktop.util.TallyIdentity.isTallyId(rid)
                        && com.mibevel.desktop.util.TallyIdentity.isTallyId(cachedRid)
                        && !cachedRid.equals(rid)) {
                    LOGGER.info("LEDGER name [" + ledger.getName() + "] now belongs to another "
                            + "Tally ledger [" + rid + "], cached one is [" + cachedRid + "]");
                    cached = new Ledger();
                }
            }
            if (cached.getId().longValue() != -1L) {
                // The incoming ledger takes over the stored row's id, so logging it updates that
                // row.
                ledger.setId(cached.getId());
                String cachedRid = com.mibevel.desktop.util.TallyIdentity.nz(cached.getRemoteId());
                // Adopt the incoming id only when it is a Tally id and (source is tally OR the
                // cached row has no Tally id). Anything else keeps the cached id.
                boolean adopt = com.mibevel.desktop.util.TallyIdentity.isTallyId(rid)
                        && (fromTally || !com.mibevel.desktop.util.TallyIdentity.isTallyId(cachedRid));
                // When adopting, the incoming remote id is left in place. Otherwise a non-blank
                // cached id wins, a blank incoming id with a blank cached id gets a new one, and a
                // non-blank incoming id is kept when the cached one is blank. E.g. an ERP-sourced
                // ledger whose cached row already holds a Tally id keeps that cached id.
                if (adopt) {
                    if (!rid.equals(cachedRid)) {
                        LOGGER.info("LEDGER [" + ledger.getName() + "] remote id [" + cachedRid
                                + "] -> Tally identity [" + rid + "]");
                    }
                }
                else if (!cachedRid.equals(""))
                    ledger.setRemoteId(cachedRid);
                else if (rid.equals(""))
                    ledger.setRemoteId(com.mibevel.desktop.util.TallyIdentity.newId());
            }
            else {
                // No stored row: only a blank remote id is replaced with a newly generated one.
                if (rid.equals(""))
                    ledger.setRemoteId(com.mibevel.desktop.util.TallyIdentity.newId());
            }

            // The parent group is handled, with the same toErp flag, before the ledger itself is
            // logged.
            LedgerGroupProcessor.processLedgerDependency(ledger, toErp);
            LedgerManager.log(ledger);
            // Tally-sourced ledgers and calls with toErp false end here, with no ERP update
            // queued.
            if (!toErp || ledger.getSource().equals("tally")) {
                return;
            }
            ERPDependencyLogger.logLedger(ledger);
        }
    }

    /**
     * Every ledger is marked "scheduled" before processing; the same list is returned with its
     * elements changed in place.
     */
    public synchronized static List<Ledger> processSync(List<Ledger> ledgers) {
        AppContext ctxt = AppContext.INSTANCE;
        for (Ledger ledger : ledgers) {
            if (ledger.getTenantName().trim().equals("")) {
                ledger.setTenantName(ctxt.getActiveCompany().getName());
            }
            ledger.setSyncStatus("scheduled");
            process(ledger);
        }
        return ledgers;
    }

    public synchronized static List<Ledger> processUpdate(List<Ledger> ledgers) {
        AppContext ctxt = AppContext.INSTANCE;
        for (Ledger ledger : ledgers) {
            if (ledger.getTenantName().trim().equals("")) {
                ledger.setTenantName(ctxt.getActiveCompany().getName());
            }
            // Known names keep their stored sync status; unknown ones become "scheduled".
            Ledger cachedLedger = LedgerManager.loadByName(ledger.getName(), ledger.getTenantName());
            if (cachedLedger.getId().longValue() == -1L) {
                ledger.setSyncStatus("scheduled");
            }
            else {
                ledger.setSyncStatus(cachedLedger.getSyncStatus());
            }
            process(ledger);
        }
        return ledgers;
    }

    public synchronized static void processClosing(Ledger ledger) {
        if (ledger != null && !(ledger.getName().trim().equals(""))) {
            // The tenant is used as given here, with no default from the active company.
            Ledger cached = LedgerManager.loadByName(ledger.getName(), ledger.getTenantName());
            if (cached.getId() != -1l) {
                cached.setNetcbal(ledger.getNetcbal());
                cached.setCrcbal(ledger.getCrcbal());
                cached.setDrcbal(ledger.getDrcbal());
                cached.setSource(ledger.getSource());
                cached.setPoints(ledger.getPoints());
                // Only the balances, source and points are copied onto the stored row before its
                // sync status is set to "complete".
                LedgerManager.updateClosing("" + cached.getId(), cached);
                LedgerManager.updateSyncStatus("" + cached.getId(), "complete");
            }
            else {
                LOGGER.info("LEDGER [" + ledger.getName() + "] not found for closing. Adding up.");
                process(ledger);
            }
        }
    }
}
