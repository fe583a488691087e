/*
 * Keeps extra string fields for each master in the master_extra table and adds them to outgoing
 * payloads. key() normalizes master names, so put() and get() address the same rows whatever the
 * letter case. ensureTable() must run first, because a missing table only makes reads and writes
 * log errors. groupNature() walks ledger_group_def parents to a primary group and derives its
 * accounting nature. augment() opens one connection per batch, and augmentOne() merges stored
 * extras and derived group nature into each item's JSON tree.
 */
package com.mibevel.desktop.common.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.util.TextUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores extra key/value fields per master (ledger group, ledger, company) in the
 * master_extra table, keyed by tenant, kind and normalized name, and attaches them to
 * outgoing payloads.
 */
public final class SyncExtras {

    private static final Log LOGGER = LogFactory.getLog(SyncExtras.class);

    public static final int PAYLOAD_REV = 2;

    /**
     * Values for the kind column; augmentOne handles only the group and ledger kinds and returns
     * any other item unchanged.
     */
    public static final String GROUP = "ledgergroup";
    public static final String LEDGER = "ledger";
    public static final String COMPANY = "company";

    private SyncExtras() {
    }

    /**
     * Null becomes the empty string, which put() treats as "nothing to store". Lowercasing with
     * Locale.ROOT keeps keys the same on every default locale, and primaryRow relies on this
     * matching the lowercase PRIMARY entries.
     */
    public static String key(String name) {
        if (name == null) {
            return "";
        }
        return TextUtil.cleanText(name.trim()).toLowerCase(Locale.ROOT);
    }

    /**
     * Both dialects keep one row per field under the key (tenant, kind, name_key, k). Tenant and
     * kind compare case-insensitively through NOCASE or the _ci collation. The 500-character v
     * column in MySQL matches the truncation in put().
     */
    public static void ensureTable(Connection conn, boolean sqlite) {
        try (Statement st = conn.createStatement()) {
            if (sqlite) {
                st.execute("CREATE TABLE IF NOT EXISTS \"master_extra\" ("
                        + "\"tenant_name\" TEXT COLLATE NOCASE NOT NULL DEFAULT '', "
                        + "\"kind\" TEXT COLLATE NOCASE NOT NULL DEFAULT '', "
                        + "\"name_key\" TEXT NOT NULL DEFAULT '', "
                        + "\"k\" TEXT NOT NULL DEFAULT '', "
                        + "\"v\" TEXT NOT NULL DEFAULT '', "
                        + "\"update_date\" TEXT NULL DEFAULT (datetime('now','localtime')), "
                        + "PRIMARY KEY (\"tenant_name\", \"kind\", \"name_key\", \"k\"))");
            } else {
                st.execute("CREATE TABLE IF NOT EXISTS `master_extra` ("
                        + "`tenant_name` varchar(250) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT '', "
                        + "`kind` varchar(30) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT '', "
                        + "`name_key` varchar(250) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT '', "
                        + "`k` varchar(60) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT '', "
                        + "`v` varchar(500) COLLATE utf8mb4_unicode_ci NOT NULL DEFAULT '', "
                        + "`update_date` timestamp NULL DEFAULT current_timestamp(), "
                        + "PRIMARY KEY (`tenant_name`,`kind`,`name_key`,`k`)"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            }
        } catch (Exception e) {
            // Failure is only logged; callers carry on, and later reads return empty maps.
            LOGGER.error("Error creating master_extra ["+e.getMessage()+"]");
        }
    }

    /** Stores the given values for one master. Returns true when anything changed. */
    public static boolean put(String tenant, String kind, String name, Map<String, String> values) {
        // Any exception, including failing to obtain the connection, yields false, the same result
        // as "nothing changed".
        try {
            return put(ActiveConnectionFactory.getLongRunningLocalConnection(), tenant, kind, name, values);
        } catch (Exception e) {
            LOGGER.error("Master extra save failed for ["+kind+"] ["+name+"] ["+e.getMessage()+"]");
            return false;
        }
    }

    /**
     * Synchronized on the class so the read-compare-write sequence of concurrent callers in this
     * JVM does not interleave. A null tenant, name or map, an empty map, or a name that normalizes
     * to empty returns false before touching the database.
     */
    public static synchronized boolean put(Connection conn, String tenant, String kind, String name, Map<String, String> values)
            throws Exception {
        if (tenant == null || name == null || values == null || values.isEmpty()) {
            return false;
        }
        String nk = key(name);
        if (nk.isEmpty()) {
            return false;
        }
        boolean changed = false;
        // Stored values are already trimmed and truncated, so saving "Yes " over a stored "Yes"
        // compares equal and writes nothing.
        Map<String, String> have = get(conn, tenant, kind, name);
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Null keys or values are skipped, so put() cannot remove a field.
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            String v = e.getValue().trim();
            // Cut to 500 characters so the value fits the MySQL column and compares equal on the
            // next save.
            if (v.length() > 500) {
                v = v.substring(0, 500);
            }
            if (v.equals(have.get(e.getKey()))) {
                continue;
            }
            // Delete followed by insert works whether or not the row exists and uses only SQL that
            // both dialects accept.
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM master_extra WHERE tenant_name=? AND kind=? AND name_key=? AND k=?")) {
                ps.setString(1, tenant);
                ps.setString(2, kind);
                ps.setString(3, nk);
                ps.setString(4, e.getKey());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO master_extra (tenant_name, kind, name_key, k, v) VALUES (?,?,?,?,?)")) {
                ps.setString(1, tenant);
                ps.setString(2, kind);
                ps.setString(3, nk);
                ps.setString(4, e.getKey());
                ps.setString(5, v);
                ps.executeUpdate();
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Returns an empty map when no connection can be obtained, so callers see the same result as
     * "no extras".
     */
    public static Map<String, String> get(String tenant, String kind, String name) {
        try {
            return get(ActiveConnectionFactory.getLongRunningLocalConnection(), tenant, kind, name);
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    /** Reads one master's extras. Returns an empty map, never null. */
    public static Map<String, String> get(Connection conn, String tenant, String kind, String name) {
        // LinkedHashMap keeps the ORDER BY k order for the JSON output. On a read error, rows
        // fetched before the failure are still returned.
        Map<String, String> out = new LinkedHashMap<>();
        if (conn == null || tenant == null || name == null) {
            return out;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT k, v FROM master_extra WHERE tenant_name=? AND kind=? AND name_key=? ORDER BY k")) {
            ps.setString(1, tenant);
            ps.setString(2, kind);
            // The name must be normalized exactly as put() stored it, or the lookup finds nothing.
            ps.setString(3, key(name));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(rs.getString(1), rs.getString(2));
                }
            }
        } catch (Exception e) {
            LOGGER.error("Master extra read failed for ["+kind+"] ["+name+"] ["+e.getMessage()+"]");
        }
        return out;
    }

    // ==================================================================================
    // Derivation of a group's primary ancestor and accounting nature.
    // ==================================================================================

    /** Primary group : accounting nature : is_revenue : affects_gross_profit. */
    private static final String[][] PRIMARY = {
        {"capital account",        "liability", "no",  "no"},
        {"loans (liability)",      "liability", "no",  "no"},
        {"current liabilities",    "liability", "no",  "no"},
        {"branch / divisions",    "liability", "no",  "no"},
        {"suspense a/c",           "liability", "no",  "no"},
        {"fixed assets",           "asset",     "no",  "no"},
        {"investments",            "asset",     "no",  "no"},
        {"current assets",         "asset",     "no",  "no"},
        {"misc. expenses (asset)", "asset",     "no",  "no"},
        {"sales accounts",         "income",    "yes", "yes"},
        {"purchase accounts",      "expense",   "yes", "yes"},
        {"direct incomes",         "income",    "yes", "yes"},
        {"direct expenses",        "expense",   "yes", "yes"},
        {"indirect incomes",       "income",    "yes", "no"},
        {"indirect expenses",      "expense",   "yes", "no"},
    };

    /**
     * Linear scan over PRIMARY; returns the shared row array itself, so callers must not modify
     * it. Returns null for any name not in the table.
     */
    static String [] primaryRow(String name) {
        String k = key(name);
        for (String[] r : PRIMARY) {
            if (r[0].equals(k)) {
                return r;
            }
        }
        return null;
    }

    /**
     * When a group name has several definitions, the highest id wins. The name is matched as
     * given, not through key(). Any SQL error returns null, which groupNature treats as reaching
     * the root.
     */
    static String parentOf(Connection conn, String tenant, String name) {
        if (conn == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT parent_name FROM ledger_group_def WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, name);
            ps.setString(2, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Derives the primary group and accounting nature of a group by walking its parent chain,
     * falling back to the group's own flags, its name and its stored category.
     */
    public static Map<String, String> groupNature(Connection conn, String tenant, String name, Map<String, String> flags) {
        // Example: "Debtors North" has parent "Sundry Debtors", which has parent "Current Assets",
        // which has parent "Primary". The first two steps climb because neither name is in
        // PRIMARY. "Current Assets" matches with a root parent, so the result is asset, no, no.
        Map<String, String> out = new LinkedHashMap<>();
        String primary = null;
        String cur = name;
        int guard = 0;
        // The 40-step cap stops parent cycles longer than a self-reference. Hitting the cap leaves
        // primary null, and the method returns an empty map.
        while (cur != null && guard++ < 40) {
            String p = parentOf(conn, tenant, cur);
            // A table name counts only at the root; a group named like a primary but nested under
            // another parent keeps climbing.
            boolean isPrimary = primaryRow(cur) != null
                    && (p == null || p.trim().isEmpty() || p.trim().equalsIgnoreCase("Primary"));
            if (isPrimary) {
                primary = cur;
                break;
            }
            // A self-parent is detected case-insensitively, so "Sales" with parent "SALES" also
            // stops here.
            if (p == null || p.trim().isEmpty() || p.trim().equalsIgnoreCase("Primary") || p.trim().equalsIgnoreCase(cur)) {
                // Reached the root or a group that is its own parent.
                primary = cur;
                break;
            }
            cur = p.trim();
        }
        if (primary == null) {
            return out;
        }
        out.put("primary_group", primary);

        String[] row = primaryRow(primary);
        if (row != null) {
            out.put("nature", row[1]);
            out.put("is_revenue", row[2]);
            out.put("affects_gross_profit", row[3]);
        } else if (flags != null) {
            // Primary not in the table: use the flags stored for the group itself.
            if (flags.containsKey("tally_is_revenue")) {
                out.put("is_revenue", flags.get("tally_is_revenue"));
            }
            if (flags.containsKey("tally_affects_gross_profit")) {
                out.put("affects_gross_profit", flags.get("tally_affects_gross_profit"));
            }
            String nature = natureFromFlags(flags.get("tally_is_revenue"), flags.get("tally_is_deemed_positive"));
            if (nature != null) {
                out.put("nature", nature);
            }
        }

        // Still no nature: try the primary's name, then its stored category.
        if (!out.containsKey("nature") && !key(primary).equals("primary")) {
            String nature = natureFromName(primary);
            if (nature == null) {
                nature = natureFromCategory(categoryOf(conn, tenant, primary));
            }
            if (nature != null) {
                out.put("nature", nature);
                if (!out.containsKey("is_revenue")) {
                    // Only income and expense count as revenue; asset and liability do not.
                    out.put("is_revenue", (nature.equals("income") || nature.equals("expense")) ? "yes" : "no");
                }
                if (!out.containsKey("affects_gross_profit")) {
                    String k = key(primary);
                    // Example: "Direct Costs" with category "expenses" gives expense, then
                    // is_revenue yes and affects_gross_profit yes. "Indirect Costs" also contains
                    // "direct", hence the extra exclusion. The check compares against lowercase
                    // "yes" exactly.
                    boolean trading = out.get("is_revenue").equals("yes")
                            && k.contains("direct") && !k.contains("indirect");
                    out.put("affects_gross_profit", trading ? "yes" : "no");
                }
            }
        }
        return out;
    }

    /** Revenue and not debit-positive -> income, revenue and debit-positive -> expense,
     *  not revenue and debit-positive -> asset, not revenue and not debit-positive -> liability. */
    static String natureFromFlags(String isRevenue, String deemedPositive) {
        if (isRevenue == null || deemedPositive == null) {
            return null;
        }
        boolean rev = isRevenue.equalsIgnoreCase("yes");
        boolean dr = deemedPositive.equalsIgnoreCase("yes");
        // Only yes or no, in any case, is accepted; a value such as "true" gives null rather than
        // being read as no.
        if (!rev && !isRevenue.equalsIgnoreCase("no")) {
            return null;
        }
        if (!dr && !deemedPositive.equalsIgnoreCase("no")) {
            return null;
        }
        return rev ? (dr ? "expense" : "income") : (dr ? "asset" : "liability");
    }

    /** Equity-looking group names are treated as liabilities. */
    static String natureFromName(String name) {
        String k = key(name);
        // Substring match, so "Reserves and Surplus" and "Partners Capital" both come out as
        // liability.
        for (String w : new String[]{"retained earning", "reserve", "surplus", "equity", "capital"}) {
            if (k.contains(w)) {
                return "liability";
            }
        }
        return null;
    }

    /**
     * Any category starting with "expense", such as "expenses", maps to expense. The other three
     * natures must match exactly after trimming and lowercasing, and anything else gives null.
     */
    static String natureFromCategory(String category) {
        if (category == null) {
            return null;
        }
        String c = category.trim().toLowerCase(Locale.ROOT);
        if (c.startsWith("expense")) {
            return "expense";
        }
        if (c.equals("income") || c.equals("asset") || c.equals("liability")) {
            return c;
        }
        return null;
    }

    /**
     * Uses the same latest-definition lookup as parentOf, returning null on no row or any error.
     */
    static String categoryOf(Connection conn, String tenant, String name) {
        if (conn == null || name == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT category FROM ledger_group_def WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, name);
            ps.setString(2, tenant);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    // ==================================================================================
    // Attaching the extras to outgoing JSON payloads.
    // ==================================================================================

    public static List<Object> augment(String type, List<?> items, ObjectMapper mapper) {
        // The output has the same size and order as the input. If no connection is available, conn
        // stays null, get() returns empty maps, and groupNature treats each group as its own root.
        List<Object> out = new ArrayList<>();
        // One connection for the whole batch.
        Connection conn = null;
        try {
            conn = ActiveConnectionFactory.getLongRunningLocalConnection();
        } catch (Exception e) {
            conn = null;
        }
        for (Object it : items) {
            out.add(augmentOne(conn, type, it, mapper));
        }
        return out;
    }

    /**
     * Returns the original item for an unsupported type, when there is nothing to add, or on any
     * failure. Otherwise it returns an ObjectNode, so the list can mix models and JSON trees.
     */
    static Object augmentOne(Connection conn, String type, Object item, ObjectMapper mapper) {
        try {
            String tenant;
            String name;
            if (GROUP.equals(type) && item instanceof LedgerGroup) {
                tenant = ((LedgerGroup) item).getTenantName();
                name = ((LedgerGroup) item).getName();
            } else if (LEDGER.equals(type) && item instanceof Ledger) {
                tenant = ((Ledger) item).getTenantName();
                name = ((Ledger) item).getName();
            } else {
                return item;
            }
            Map<String, String> ex = get(conn, tenant, type, name);
            if (GROUP.equals(type)) {
                // The stored extras double as the flags for groupNature, and its derived keys
                // overwrite stored extras with the same names in this map.
                ex.putAll(groupNature(conn, tenant, name, ex));
            }
            if (ex.isEmpty()) {
                return item;
            }
            // The cast assumes the item serializes to a JSON object; a ClassCastException here is
            // caught below and the plain item is returned.
            ObjectNode n = (ObjectNode) mapper.valueToTree(item);
            for (Map.Entry<String, String> e : ex.entrySet()) {
                // Never overwrite a non-blank key the payload already carries.
                if (n.has(e.getKey()) && !n.get(e.getKey()).isNull() && !n.get(e.getKey()).asText().trim().isEmpty()) {
                    continue;
                }
                n.put(e.getKey(), e.getValue());
            }
            return n;
        } catch (Exception e) {
            LOGGER.error("Master extra augment failed ["+e.getMessage()+"]");
            return item;
        }
    }

}
