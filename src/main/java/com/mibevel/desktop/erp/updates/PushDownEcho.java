package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.desktop.tally.data.registry.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Decides whether a voucher fetched from the cloud needs to be written back to Tally, by
 * comparing it with the local copy stored under the same remote id.
 */
public final class PushDownEcho {

    private static Log LOGGER = LogFactory.getLog(PushDownEcho.class);

    public static final String BASE_PREFIX = "pushdown-base:";

    /** The local copy a decision compares cloud content against. */
    public interface Store {
        /** The stored voucher with this remote id, or null if there is none. */
        Voucher local(String remoteId);
    }

    /**
     * The decision plus its evidence: {@code push} says whether it is written to Tally,
     * {@code reason} says why, and {@code base} holds the fingerprint of the local copy when the
     * cloud copy differed from it.
     */
    public static final class Decision {
        public final boolean push;
        public final String reason;
        /**
         * Left empty unless the push is caused by a difference from the local copy.
         */
        public String base = "";

        Decision(boolean push, String reason) {
            this.push = push;
            this.reason = reason;
        }
    }

    /** Default store: looks up the local voucher by remote id. */
    public static volatile Store store = new Store() {
        public Voucher local(String remoteId) {
            Map<String, String> filter = new HashMap<String, String>();
            filter.put("rid", remoteId);
            filter.put("_limit", "1");
            // Only the first match is used.
            List<Voucher> found = TransactionManager.loadByCriterial(filter);
            return found.isEmpty() ? null : found.get(0);
        }
    };

    /** Decisions keyed by lower-cased remote id; cleared once more than 1000 are held. */
    private static final Map<String, Decision> DECISIONS = new ConcurrentHashMap<String, Decision>();

    private PushDownEcho() {
    }

    /**
     * Should this cloud voucher change be written back to Tally? Vouchers not from Tally are
     * always pushed; Tally vouchers are pushed only when there is no local copy or the cloud copy
     * differs from it, unless a newer Tally change is still waiting to sync up.
     */
    public static Decision decide(Voucher pushedDown) {
        // The key is trimmed and lower-cased, so ids differing only in case share one recorded
        // decision.
        String rid = key(pushedDown.getRemoteId());
        Decision decision;
        // Non-Tally vouchers are pushed even without a remote id; such decisions are logged but
        // not recorded.
        if (!"tally".equalsIgnoreCase(nz(pushedDown.getSource()))) {
            decision = new Decision(true,
                    "the voucher did not originate in Tally (source [" + nz(pushedDown.getSource()) + "])");
        }
        else if (rid.isEmpty()) {
            decision = new Decision(false, "the Tally voucher has no remote id");
        }
        else {
            // The lookup uses the trimmed id in its original case, not the lower-cased key.
            Voucher local = store.local(nz(pushedDown.getRemoteId()));
            if (local == null) {
                decision = new Decision(true, "there is no local copy of it");
            }
            else if ("scheduled".equalsIgnoreCase(nz(local.getSyncStatus()))
                    && "tally".equalsIgnoreCase(nz(local.getSource()))) {
                // Tally's own later edit of the same voucher is still waiting to sync up;
                // writing the cloud copy now would overwrite it.
                decision = new Decision(false,
                        "a newer Tally change of this voucher is waiting to sync up; Tally's version wins");
            }
            else {
                List<String> differing = differences(local, pushedDown);
                if (differing.isEmpty()) {
                    decision = new Decision(false,
                            "the cloud copy is the same as the one last synced from this agent (echo)");
                }
                else {
                    decision = new Decision(true,
                            "the cloud copy changed since the last sync: " + String.join(", ", differing));
                    decision.base = fingerprint(local);
                }
            }
        }
        if (!rid.isEmpty()) {
            // The whole map is dropped at once when it passes 1000 entries, so peek and take can
            // return null for a voucher that was decided.
            if (DECISIONS.size() > 1000) {
                DECISIONS.clear();
            }
            DECISIONS.put(rid, decision);
        }
        LOGGER.info("[PUSH_DOWN_DECISION] voucher [" + nz(pushedDown.getType()) + " "
                + nz(pushedDown.getNumber()) + "] dated [" + nz(pushedDown.getDateTxt())
                + "], id [" + nz(pushedDown.getRemoteId()) + "], company ["
                + nz(pushedDown.getTenantName()) + "]: "
                + (decision.push ? "write to Tally" : "not written") + ", " + decision.reason);
        return decision;
    }

    /** The recorded decision for a voucher, or null. */
    public static Decision peek(String remoteId) {
        return DECISIONS.get(key(remoteId));
    }

    /** {@link #peek} that also removes the recorded decision. */
    public static Decision take(String remoteId) {
        return DECISIONS.remove(key(remoteId));
    }

    /**
     * Business fields on which two copies of a voucher differ, empty when they agree. Money is
     * rounded and lines are compared unordered, so storage round trips do not count as changes.
     */
    public static List<String> differences(Voucher local, Voucher fromTally) {
        List<String> found = new ArrayList<String>();
        // Numbers are compared case-sensitively after trimming; status ignores case.
        if (!nz(local.getNumber()).equals(nz(fromTally.getNumber()))) {
            found.add("number");
        }
        if (!ymd(local.getDateTxt()).equals(ymd(fromTally.getDateTxt()))) {
            found.add("date");
        }
        if (!nz(local.getStatus()).equalsIgnoreCase(nz(fromTally.getStatus()))) {
            found.add("status");
        }
        if (!money(local.getAmt()).equals(money(fromTally.getAmt()))) {
            found.add("amount");
        }
        if (!narration(local.getNarration()).equals(narration(fromTally.getNarration()))) {
            found.add("narration");
        }
        if (!ledgers(local).equals(ledgers(fromTally))) {
            found.add("ledger lines");
        }
        if (!items(local).equals(items(fromTally))) {
            found.add("item lines");
        }
        return found;
    }

    /**
     * Built from the same normalised fields that differences compares, in the form
     * number|yyyyMMdd|status|amount|narration|ledger lines|item lines.
     */
    public static String fingerprint(Voucher v) {
        return nz(v.getNumber()) + '|' + ymd(v.getDateTxt()) + '|'
                + nz(v.getStatus()).toLowerCase(java.util.Locale.ROOT) + '|'
                + money(v.getAmt()) + '|' + narration(v.getNarration()) + '|'
                + ledgers(v) + '|' + items(v);
    }

    /** Unordered ledger lines, rounded to the paisa. */
    static String ledgers(Voucher v) {
        List<String> lines = new ArrayList<String>();
        for (VoucherLedgerEntry trans : v.getLentries()) {
            // A line reads "name=amount", e.g. "cash=-100.00". The sign is kept for ledger lines;
            // item lines use absolute values.
            lines.add(name(trans.getName()) + '=' + money(trans.getAmt()));
        }
        // Sorting makes line order irrelevant.
        Collections.sort(lines);
        return String.join(";", lines);
    }

    /** Unordered item lines: name, absolute quantity, absolute amount and godown. */
    static String items(Voucher v) {
        List<String> lines = new ArrayList<String>();
        for (VoucherStockEntry trans : v.getStentries()) {
            // Falls back to the net amount when the amount is zero.
            double amt = trans.getAmt() != 0.0 ? trans.getAmt() : trans.getNamt();
            // Quantity also goes through money, so it is compared to two decimals.
            lines.add(name(trans.getName()) + "=" + money(Math.abs(trans.getQty()))
                    + "@" + money(Math.abs(amt)) + "#" + name(trans.getGname()));
        }
        Collections.sort(lines);
        return String.join(";", lines);
    }

    /** Rounded to the paisa so import rounding does not register as a change. */
    static String money(double amt) {
        // Works on the exact binary value of the double, so 2.675 becomes "2.67", because the
        // stored double is slightly below 2.675.
        return new java.math.BigDecimal(amt)
                .setScale(2, java.math.RoundingMode.HALF_EVEN).toPlainString();
    }

    /** Names are compared unescaped, trimmed and lower-cased. */
    static String name(String raw) {
        return unescape(nz(raw)).trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** Narration text before the "//PN//" marker, unescaped, with normalised line breaks. */
    static String narration(String raw) {
        String n = nz(raw);
        // Everything from the marker onwards is ignored.
        int mark = n.indexOf("//PN//");
        if (mark != -1) {
            n = n.substring(0, mark);
        }
        // Converting CRLF to LF keeps line-ending differences from counting as a change.
        return unescape(n).replace("\r\n", "\n").trim();
    }

    /** XML-unescapes the text; on any failure the text is returned unchanged. */
    static String unescape(String s) {
        try {
            return StringEscapeUtils.unescapeXml(s);
        }
        catch (Throwable t) {
            return s;
        }
    }

    /** Normalises dd-MM-yyyy and yyyy-MM-dd dates to yyyyMMdd; other values pass through. */
    static String ymd(String tallyDate) {
        String d = nz(tallyDate);
        // dd-MM-yyyy is reordered into yyyyMMdd. For yyyy-MM-dd, only the first ten characters
        // count, so a trailing time is ignored.
        if (d.matches("\\d{2}-\\d{2}-\\d{4}")) {
            return d.substring(6, 10) + d.substring(3, 5) + d.substring(0, 2);
        }
        if (d.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            return d.substring(0, 4) + d.substring(5, 7) + d.substring(8, 10);
        }
        return d;
    }

    static String key(String remoteId) {
        return nz(remoteId).toLowerCase(Locale.ROOT);
    }

    static String nz(String s) {
        // Trims as well as mapping null to "".
        return s == null ? "" : s.trim();
    }
}
