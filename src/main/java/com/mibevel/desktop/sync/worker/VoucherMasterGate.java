package com.mibevel.desktop.sync.worker;

import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether a voucher may be pushed now or must wait for the masters it references
 * (ledgers, then stock groups, units, godowns and items, per the enabled settings). A master
 * that exists locally but has no 'complete' row blocks its voucher; a master with no local
 * row blocks only when the caller asks for it. A blocked voucher is held for at most
 * {@link #MAX_WAIT_CYCLES} cycles and then pushed anyway, see {@link Waits}.
 */
public final class VoucherMasterGate {

    // wait-for-masters: cycles to hold a voucher before pushing it no matter what
    public static final int MAX_WAIT_CYCLES = 6;

    /**
     * Immutable result of Waits.evaluate.
     */
    public static final class Decision {
        // push this voucher now
        public final boolean release;
        // log to show, null for none
        public final String log;
        // log as a warning instead of info
        public final boolean warn;

        Decision(boolean release, String log, boolean warn) {
            this.release = release;
            this.log = log;
            this.warn = warn;
        }
    }

    // per-voucher wait state
    public static final class Waits {
        /**
         * Number of cycles each voucher id has been held; removed once nothing blocks it.
         */
        private final Map<Long, Integer> cycles = new HashMap<Long, Integer>();
        /**
         * Last logged waiting list per voucher, or "released", used to suppress repeated log
         * lines.
         */
        private final Map<Long, String> logged = new HashMap<Long, String>();

        /**
         * waiting = names of referenced masters still unsynced. Returns the decision for
         * voucher id and advances its wait counter. A log comes back only when it changed:
         * "waits for masters" when the waiting set changes, and a warning once on
         * release after the maximum number of cycles.
         */
        public Decision evaluate(Long id, List<String> waiting) {
            // Clearing both maps means a later wait starts counting from zero again.
            if (waiting.isEmpty()) {
                cycles.remove(id);
                logged.remove(id);
                return new Decision(true, null, false);
            }
            String w = String.join(", ", waiting);
            int n = cycles.containsKey(id) ? cycles.get(id) : 0;
            // With MAX_WAIT_CYCLES = 6, calls 1 to 6 hold the voucher (counter 0 to 5, stored as 1
            // to 6) and call 7 releases it. The counter is not advanced after release, so every
            // later call releases too.
            if (n >= MAX_WAIT_CYCLES) {
                String msg = "Voucher [" + id + "] pushed without masters [" + w
                        + "] after waiting";
                // "released" marks that the warning was already given, so it is logged only once.
                String prev = logged.put(id, "released");
                return new Decision(true, "released".equals(prev) ? null : msg, true);
            }
            cycles.put(id, n + 1);
            // The waiting string is compared as a whole, so a change in order alone also logs
            // again.
            String prev = logged.put(id, w);
            return new Decision(false, w.equals(prev) ? null
                    : "Voucher [" + id + "] waits for masters [" + w + "]", false);
        }
    }

    private VoucherMasterGate() {
    }

    /**
     * Skips null, blank and "NA" in any case. Trimming folds " X" and "X" into one name.
     */
    private static void add(Set<String> names, String n) {
        if (n != null && !n.trim().isEmpty() && !n.trim().equalsIgnoreCase("NA")) {
            names.add(n.trim());
        }
    }

    // true = the master has local rows but none is 'complete', or it has no local row and
    // absentBlocks is set
    private static boolean unsynced(Connection conn, String table, String name, String cname,
            boolean absentBlocks) throws Exception {
        // Any row marked 'complete' unblocks, even when other rows with the same name are not
        // complete.
        boolean any = false;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT sync_status FROM " + table + " WHERE name=? AND " + CompanyScope.clause(cname))) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    any = true;
                    // a fully synced row unblocks
                    String st = rs.getString(1);
                    if (st != null && st.equalsIgnoreCase("complete")) {
                        return false;
                    }
                }
            }
        }
        // Reached only when no row was complete: a row exists, or no row exists and absentBlocks
        // is set.
        return any || absentBlocks;
    }

    /**
     * The referenced masters blocking this voucher's push now (empty = push).
     * ledgers/stock = per the company setting; godown masters only when godownOn is set.
     * absentLedgerBlocks=true treats a ledger with no local master row as blocking too.
     */
    public static List<String> waitingFor(Connection conn, Voucher v, String cname,
            boolean ledgerOn, boolean stockOn, boolean godownOn, boolean absentLedgerBlocks) throws Exception {
        // The check order is ledgers, stock groups, units, godowns, items. It also sets the order
        // of the waiting list and of its log text.
        List<String> waiting = new ArrayList<String>();
        if (ledgerOn) {
            Set<String> ledgers = new LinkedHashSet<String>();
            // Covers the voucher's own ledger plus every entry ledger. The set drops duplicates
            // and keeps first-seen order.
            add(ledgers, v.getLedgerName());
            for (VoucherLedgerEntry le : v.getLentries()) {
                add(ledgers, le.getName());
            }
            for (String n : ledgers) {
                // Only ledgers can block while absent; stock masters with no local row never
                // block.
                if (unsynced(conn, "LEDGER_DEF", n, cname, absentLedgerBlocks)) {
                    waiting.add("ledger " + n);
                }
            }
        }
        if (stockOn) {
            Set<String> items = new LinkedHashSet<String>();
            Set<String> groups = new LinkedHashSet<String>();
            Set<String> units = new LinkedHashSet<String>();
            Set<String> godowns = new LinkedHashSet<String>(); // one godown master per distinct stock-line godown
            for (VoucherStockEntry se : v.getStentries()) {
                add(items, se.getName());
                add(groups, se.getParentName());
                add(units, se.getUnit());
                // Godown names are collected even when godownOn is off; they are checked only when
                // it is on.
                add(godowns, se.getGname());
            }
            for (String n : groups) {
                if (unsynced(conn, "STOCK_GROUP_DEF", n, cname, false)) {
                    waiting.add("stock group " + n);
                }
            }
            for (String n : units) {
                if (unsynced(conn, "UNIT_DEF", n, cname, false)) {
                    waiting.add("unit " + n);
                }
            }
            if (godownOn) {
                for (String n : godowns) {
                    if (unsynced(conn, "GODOWN_DEF", n, cname, false)) {
                        waiting.add("godown " + n);
                    }
                }
            }
            for (String n : items) {
                if (unsynced(conn, "STOCK_DEF", n, cname, false)) {
                    waiting.add("item " + n);
                }
            }
        }
        return waiting;
    }
}
