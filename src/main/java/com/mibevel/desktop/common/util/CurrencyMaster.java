package com.mibevel.desktop.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide holder for the locally cached currency master rows.
 *
 * <p>The snapshot is volatile and built off to the side, so a reinstall swaps in
 * atomically while lookups keep running lock-free.</p>
 */
public final class CurrencyMaster {

    /** One master row. */
    public static final class Row {
        public final String code;
        public final String name;
        public final String symbol;
        public final String country;
        public final String flag;

        public Row(String code, String name, String symbol, String country, String flag) {
            // Fields are never null. The code is trimmed and upper-cased, so " usd" keys as "USD".
            // The flag is kept untrimmed.
            this.code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
            this.name = name == null ? "" : name.trim();
            this.symbol = symbol == null ? "" : symbol.trim();
            this.country = country == null ? "" : country.trim();
            this.flag = flag == null ? "" : flag;
        }
    }

    private static final class Snapshot {
        final Map<String, Row> byCode = new HashMap<>();
        final Map<String, String> byName = new HashMap<>();
        final Map<String, String> bySymbol = new HashMap<>();
    }

    private static volatile Snapshot current = new Snapshot();

    private CurrencyMaster() { }

    /** Replaces the cached master wholesale. Rows without a usable code are skipped. */
    public static void install(Collection<Row> rows) {
        // Everything is built into a fresh snapshot and published by the single volatile write at
        // the end. Readers see the old master or the new one, never a half-built mix.
        // install(null) empties the master.
        Snapshot s = new Snapshot();
        Set<String> ambiguous = new HashSet<>();
        if (rows != null) {
            for (Row r : rows) {
                if (r == null || !CurrencyCodes.isIso(r.code)) {
                    continue;
                }
                // A repeated code or name lets the later row win. Only symbols are treated as
                // ambiguous.
                s.byCode.put(r.code, r);
                if (!r.name.isEmpty()) {
                    s.byName.put(r.name.toLowerCase(Locale.ROOT), r.code);
                }
                if (!r.symbol.isEmpty()) {
                    String k = r.symbol.toLowerCase(Locale.ROOT);
                    // a symbol shared by different codes is dropped — never guess a winner
                    String prior = s.bySymbol.get(k);
                    // Two rows with the same code and the same symbol do not count as a conflict.
                    if (prior != null && !prior.equals(r.code)) {
                        ambiguous.add(k);
                    }
                    s.bySymbol.put(k, r.code);
                }
            }
        }
        // Removal waits until every row is seen. If USD and AUD both use "$", the key is gone
        // however many rows share it, and lookup("$") returns null here.
        for (String k : ambiguous) {
            s.bySymbol.remove(k);
        }
        current = s;
    }

    public static int size() {
        return current.byCode.size();
    }

    /** Row for an ISO code, or null when not in the cached master. */
    public static Row get(String code) {
        return code == null ? null : current.byCode.get(code.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Resolves a display name, symbol or ISO code (any case) against the cached
     * master. Returns the ISO code, or null when the master has no answer.
     */
    public static String lookup(String raw) {
        if (raw == null) {
            return null;
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return null;
        }
        // The snapshot is read once, so all three maps come from the same install.
        Snapshot s = current;
        String key = t.toLowerCase(Locale.ROOT);
        // The check order is code, then name, then symbol. A 3-letter value only matches as a code
        // when the master holds that code.
        if (CurrencyCodes.isIso(t) && s.byCode.containsKey(t.toUpperCase(Locale.ROOT))) {
            return t.toUpperCase(Locale.ROOT);
        }
        String byName = s.byName.get(key);
        if (byName != null) {
            return byName;
        }
        return s.bySymbol.get(key);
    }
}
