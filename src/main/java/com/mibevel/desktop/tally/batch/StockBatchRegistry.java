package com.mibevel.desktop.tally.batch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process batch registry keyed by tenant name. Fetched snapshots are applied into
 * versioned state; per oid and tenant, the registry remembers which row versions were
 * already sent, so only new or changed rows come back as pending.
 *
 * A row whose signature changed gets a new version and replaces the old row; a row that
 * left the snapshot is replaced by an inactive copy. All methods share one lock.
 */
public final class StockBatchRegistry {

    /**
     * Single shared registry for the whole process.
     */
    public static final StockBatchRegistry INSTANCE = new StockBatchRegistry();

    private StockBatchRegistry() {
    }

    // trimmed, lower-cased tenant name; null becomes empty
    private static String key(String tenantName) {
        // " Main" and "main" resolve to the same tenant.
        return tenantName == null ? "" : tenantName.trim().toLowerCase();
    }

    // per tenant: remote id -> current row (Linked = stable order)
    private final Map<String, LinkedHashMap<String, StockBatchEntry>> state =
            new HashMap<String, LinkedHashMap<String, StockBatchEntry>>();
    private final Map<String, String> markers = new HashMap<String, String>(); // tenant key -> marker
    private final Map<String, Long> pulledAt = new HashMap<String, Long>(); // tenant key -> last apply
    // "oid/tenant key" -> (remote id -> version last sent)
    private final Map<String, Map<String, Long>> sent = new HashMap<String, Map<String, Long>>();

    // strictly increasing: a changed row always gets a higher version than anything before
    private long versionSeq = 0;

    public synchronized String lastMarker(String tenantName) {
        return markers.get(key(tenantName));
    }

    // when a snapshot was last applied for this tenant, 0 if never
    public synchronized long lastPulledAt(String tenantName) {
        Long t = pulledAt.get(key(tenantName));
        return t == null ? 0 : t;
    }

    /** Applies a fetched snapshot into the versioned state and records the tenant's marker.
     * Bumps the version of every changed/new/removed row and returns their count; unchanged
     * rows are left untouched. */
    public synchronized int applySnapshot(String tenantName, List<StockBatchEntry> rows,
            String marker) {
        String ck = key(tenantName);
        LinkedHashMap<String, StockBatchEntry> cur = state.get(ck);
        if (cur == null) {
            cur = new LinkedHashMap<String, StockBatchEntry>();
            state.put(ck, cur);
        }
        // fold duplicate remote ids in the snapshot by summing qty and value
        Map<String, StockBatchEntry> seen = new HashMap<String, StockBatchEntry>();
        int changed = 0;
        for (StockBatchEntry e : rows) {
            // The first row with a remote id absorbs the qty and value of later rows, and that row
            // object itself is changed.
            if (seen.containsKey(e.getRemoteId())) {
                StockBatchEntry prev = seen.get(e.getRemoteId());
                prev.setQty(prev.getQty() + e.getQty());
                prev.setValue(prev.getValue() + e.getValue());
                continue;
            }
            seen.put(e.getRemoteId(), e);
        }
        // New remote ids are appended to cur in HashMap order, not snapshot order.
        for (StockBatchEntry e : seen.values()) {
            StockBatchEntry old = cur.get(e.getRemoteId());
            // Signatures are compared after folding, so summed qty counts. An unchanged row keeps
            // its old object and version, so it stays acknowledged.
            if (old != null && old.signature().equals(e.signature())) {
                continue; // unchanged — keep version
            }
            e.setVersion(++versionSeq);
            // Replacing an existing key keeps its position in the LinkedHashMap.
            cur.put(e.getRemoteId(), e);
            changed++;
        }
        // Iterates a copy because cur is written inside the loop. An empty snapshot turns every
        // active row inactive.
        for (StockBatchEntry old : new ArrayList<StockBatchEntry>(cur.values())) {
            if (!seen.containsKey(old.getRemoteId()) && !"inactive".equals(old.getStatus())) {
                // batch left the snapshot — replace it with an inactive row
                StockBatchEntry gone = old.copyAsInactive();
                gone.setVersion(++versionSeq);
                cur.put(gone.getRemoteId(), gone);
                changed++;
            }
        }
        // The marker and the time are recorded even when nothing changed.
        markers.put(ck, marker);
        pulledAt.put(ck, System.currentTimeMillis());
        return changed;
    }

    /** Up to {@code limit} rows of the tenant not yet sent for this oid at their current
     * version, in stable order. */
    public synchronized List<StockBatchEntry> pending(String tenantName, long oid, int limit) {
        List<StockBatchEntry> out = new ArrayList<StockBatchEntry>();
        String ck = key(tenantName);
        LinkedHashMap<String, StockBatchEntry> cur = state.get(ck);
        if (cur == null) {
            return out;
        }
        Map<String, Long> acks = sent.get(oid + "/" + ck);
        for (StockBatchEntry e : cur.values()) {
            Long v = acks == null ? null : acks.get(e.getRemoteId());
            // A row is skipped only when the acknowledged version equals its current one. Any bump
            // makes it pending again.
            if (v != null && v == e.getVersion()) {
                continue;
            }
            out.add(e);
            // Checked after adding, so a limit of 0 or less still yields one row when any row is
            // pending.
            if (out.size() >= limit) {
                break;
            }
        }
        return out;
    }

    /** Marks the given rows as sent for this oid at their current version. */
    public synchronized void acknowledge(String tenantName, long oid, List<StockBatchEntry> rows) {
        // Stores the versions passed in. A row bumped after pending() stays pending at its newer
        // version.
        String sk = oid + "/" + key(tenantName);
        Map<String, Long> acks = sent.get(sk);
        if (acks == null) {
            acks = new HashMap<String, Long>();
            sent.put(sk, acks);
        }
        for (StockBatchEntry e : rows) {
            acks.put(e.getRemoteId(), e.getVersion());
        }
    }

    /** Wipes all carried state. */
    public synchronized void clear() {
        state.clear();
        markers.clear();
        pulledAt.clear();
        sent.clear();
    }

}
