package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.tally.data.registry.GodownManager;

import java.util.function.BiPredicate;

/**
 * Recognises non-Tally ledgers under "Current Assets" that stand for a godown
 * allocation, named "[godown] Godown" or "[godown] Store". The base name must
 * itself carry such a suffix or be a known godown of the company.
 */
public final class GodownLedgers {

    /**
     * Suffixes are tried in order and matched case-insensitively; the first match wins.
     */
    private static final String[] SUFFIXES = {" Godown", " Store"};

    /** Is (name, company) a real stored godown? */
    static BiPredicate<String, String> godownKnown = (name, company) -> {
        try {
            // An id of -1 means no stored godown. Any exception from the lookup also counts as
            // unknown.
            return GodownManager.loadByName(name, company).getId() != -1l;
        } catch (Exception e) {
            return false;
        }
    };

    private GodownLedgers() {}

    // Strips a known suffix (case-insensitive); null when none matches.
    static String base(String name) {
        if (name == null)
            return null;
        String n = name.trim();
        for (String s : SUFFIXES) {
            // The name must be longer than the suffix, so a bare "Godown" or "Store" yields null.
            // Example: "Main Godown" gives "Main".
            if (n.length() > s.length()
                    && n.toLowerCase().endsWith(s.toLowerCase())) {
                return n.substring(0, n.length() - s.length()).trim();
            }
        }
        return null;
    }

    public static boolean isCloudGodownLedger(String name, String parent,
            String source, String company) {
        // Ledgers sourced from Tally never match.
        if (source != null && source.trim().equalsIgnoreCase("tally")) return false;
        if (parent == null
                || !parent.trim().equalsIgnoreCase("Current Assets")) return false;
        String b = base(name);
        if (b == null || b.isEmpty()) return false;
        // Example: for "North Store Godown" the base "North Store" has a suffix itself, so it
        // matches without a godown lookup.
        return base(b) != null
                || godownKnown.test(b, company);
    }

    public static boolean isCloudGodownLedger(Ledger l) {
        return l != null && isCloudGodownLedger(l.getName(),
                l.getParentName(), l.getSource(), l.getTenantName());
    }
}
