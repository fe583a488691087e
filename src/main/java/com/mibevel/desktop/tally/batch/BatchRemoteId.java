package com.mibevel.desktop.tally.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote identity of a batch: batches with the same name under different items or
 * different godowns are distinct rows. Format: "item||godown||batch-name", with backslash
 * and pipe escaped inside each part so they round-trip through the split.
 */
public final class BatchRemoteId {

    public static final String SEPARATOR = "||";

    private BatchRemoteId() {
    }

    /**
     * Backslash is escaped before pipe, otherwise the backslash added for a pipe would be doubled
     * again. Example: "a|b" becomes "a\|b".
     */
    public static String escape(String part) {
        String s = part == null ? "" : part;
        return s.replace("\\", "\\\\").replace("|", "\\|");
    }

    public static String build(String itemGuid, String godownName, String batchName) {
        // Example: ("I", "G|1", "B") gives "I||G\|1||B".
        return escape(itemGuid) + SEPARATOR + escape(godownName) + SEPARATOR + escape(batchName);
    }

    // "item||batch-name" — the batch identity without the godown
    public static String batchIdentity(String itemGuid, String batchName) {
        // Has only two parts, so split() returns null for it.
        return escape(itemGuid) + SEPARATOR + escape(batchName);
    }

    /**
     * Splits a remoteId into [itemGuid, godownName, batchName], or null when the string is not
     * the three-part format. Strict: a trailing backslash, an escape of any other character,
     * or a pipe not doubled is malformed too.
     */
    public static String[] split(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        int n = remoteId.length();
        int i = 0;
        // Escapes are consumed before separators are looked for, so "\|" inside a part never
        // starts a separator.
        while (i < n) {
            char c = remoteId.charAt(i);
            if (c == '\\') {
                if (i + 1 >= n) {
                    return null; // lone trailing backslash
                }
                char next = remoteId.charAt(i + 1);
                if (next == '\\' || next == '|') {
                    cur.append(next);
                    i += 2;
                    continue;
                }
                return null; // invalid escape
            }
            if (c == '|') {
                if (i + 1 < n && remoteId.charAt(i + 1) == '|') {
                    parts.add(cur.toString());
                    cur.setLength(0);
                    i += 2;
                    continue;
                }
                return null; // lone pipe — must have been escaped
            }
            cur.append(c);
            i++;
        }
        // The last part is added even when empty: "a||b||" gives an empty batch name, and "" gives
        // one part and so null.
        parts.add(cur.toString());
        if (parts.size() == 3) {
            return parts.toArray(new String[3]);
        }
        return null;
    }

}
