/*
 * Turns licence keys into LICENSE_DEF rows in the local database and reads those rows back. decode
 * parses the middle segment of a dot-separated key as JSON and requires a positive src_org_id. add
 * builds on decode to store each trimmed key only once, and list, activationKey, activePayload and
 * mergedAppNames read the active rows. link posts a key to a remote endpoint and accepts only an
 * HTTP 200 whose JSON status is "success", and linkIssuedInBackground runs it for every issued row
 * on a daemon thread. Each database method opens its own connection through ConnectionManager and
 * closes it before returning.
 */
package com.mibevel.desktop.common.licence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reading licence keys, storing them as LICENSE_DEF rows, and building the
 * merged app list from the stored rows.
 *
 * <p>The key is a JWT-style token — header.payload.signature, base64url —
 * and only its payload is read here; no signature is checked on this side.
 */
public final class LicenceManager {

    /**
     * Used only by the background linking thread, to log failures that cannot reach a caller.
     */
    private static final Log LOGGER = LogFactory.getLog(LicenceManager.class);

    /**
     * Shared by every method and thread here. Jackson's ObjectMapper is safe for concurrent
     * readTree and writeValueAsBytes calls once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String LINK_URL =
            "https://api.licence-portal.example/tallyplug/licence/link.php";

    private LicenceManager() {
    }

    /** Decodes a licence key's payload. */
    public static JsonNode decode(String key) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException("No licence key was given");
        }
        // split drops trailing empty strings, so "a.b." yields two parts and is rejected, as are
        // "a.b" and "a.b.c.d". Only "x.y.z" shapes pass.
        String[] parts = key.trim().split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("This is not a Northwind licence key");
        }
        JsonNode payload;
        // A base64 error and a JSON error both end in the same message, so the caller cannot tell
        // the two apart.
        try {
            payload = MAPPER.readTree(new String(
                    Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalArgumentException("This is not a Northwind licence key");
        }
        // The invariant the key is built to: the source organization named.
        if (payload.path("src_org_id").asLong(-1L) <= 0) {
            throw new IllegalArgumentException("The licence key does not name a business");
        }
        return payload;
    }

    /** The business name a key advertises, whatever name the payload carries it under. */
    public static String tenantName(JsonNode payload) {
        // The claims are tried in this order and the first one that is not blank wins. For
        // example, a tenant_name of "  " with a company of "X" gives "X". When none match, the
        // result is an empty string.
        for (String claim : new String[]{"tnn", "tenant_name", "business_name", "company_name", "cmpn", "company"}) {
            String v = payload.path(claim).asText("").trim();
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /** Decoded payload of the device's active key, or null if there is none or it cannot be read. */
    public static JsonNode activePayload() {
        // Every failure, database errors included, becomes null, so callers cannot tell "no key
        // stored" from "key unreadable".
        try {
            String key = activationKey();
            return key == null ? null : decode(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a pasted key and stores it as a LICENSE_DEF row. Returns the row
     * plus an "added" flag telling the caller whether it was stored now or
     * was already there.
     */
    public static synchronized Map<String, Object> add(String key) throws Exception {
        // The trimmed key is what is both looked up and stored, so keys that differ only in
        // surrounding whitespace share one row.
        String k = key.trim();
        JsonNode p = decode(k);

        try (Connection conn = ConnectionManager.getLocalDBConnection()) {
            // Idempotent by key.
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM LICENSE_DEF WHERE license_key=?")) {
                ps.setString(1, k);
                try (ResultSet rs = ps.executeQuery()) {
                    // A row that already exists is returned as it is, without the one-business
                    // check below being run again.
                    if (rs.next()) {
                        Map<String, Object> existing = row(rs);
                        existing.put("added", false);
                        return existing;
                    }
                }
            }

            long src = p.path("src_org_id").asLong(-1);
            // When there is no target_org_id, target equals src, and the row's category becomes
            // "self".
            long target = p.path("target_org_id").asLong(src);
            String appName = p.path("app_name").asText("");

            // TallyPlug may only be connected to one business at a time.
            if (AppContext.isTallyPlugCode(AppContext.INSTANCE.getAgentCode())) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT business_name FROM LICENSE_DEF "
                                + "WHERE status='active' AND src_org_ref<>? LIMIT 1")) {
                    ps.setLong(1, src);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            String current = rs.getString("business_name");
                            // The stored business name is used in the message, with a generic
                            // fallback when it is null or empty.
                            throw new IllegalArgumentException("TallyPlug is already connected to "
                                    + (current != null && !current.isEmpty() ? current : "another business")
                                    + ". Log out first to connect a different business.");
                        }
                    }
                }
            }

            // iat stands in for an issuance timestamp (UNIX).
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO LICENSE_DEF (license_key, product_code, product_name, app_type, "
                            + "app_name, src_org_ref, target_org_ref, business_name, login_id, "
                            + "category, status, issued_at) VALUES (?,?,?,?,?,?,?,?,?,?,'active',?)")) {
                ps.setString(1, k);
                ps.setString(2, appName);
                // product_name is app_name with its first letter upper-cased, for example "report"
                // becomes "Report". An empty name stays empty.
                ps.setString(3, appName.isEmpty() ? "" : Character.toUpperCase(appName.charAt(0)) + appName.substring(1));
                ps.setString(4, p.path("app_type").asText("standard"));
                ps.setString(5, appName);
                ps.setLong(6, src);
                ps.setLong(7, target);
                ps.setString(8, tenantName(p));
                ps.setString(9, p.path("observer_login_id").asText(""));
                // The category is "self" when both orgs match (src 42, target 42) and "issued"
                // otherwise (src 42, target 7). activationKey and linkIssuedInBackground rely on
                // this value.
                ps.setString(10, src == target ? "self" : "issued");
                // When iat is absent, issued_at is stored as -1.
                ps.setLong(11, p.path("iat").asLong(-1));
                ps.executeUpdate();
            }
            // Reading the row back brings in the columns the insert did not set, such as id and
            // create_date, so the caller gets the same shape as from list().
            try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM LICENSE_DEF WHERE license_key=?")) {
                ps.setString(1, k);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    Map<String, Object> added = row(rs);
                    added.put("added", true);
                    return added;
                }
            }
        }
    }

    /**
     * Links a key with the server, which decides whether this device may adopt
     * its tenant. Returns the server's response when it reports success.
     */
    public static JsonNode link(String key) throws Exception {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("license_key", key.trim());

        HttpURLConnection con = (HttpURLConnection) new URL(LINK_URL).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // The connect attempt is limited to 15 seconds and each read to 30 seconds. A timeout
        // surfaces as an exception from the calls below.
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = con.getOutputStream()) {
            os.write(MAPPER.writeValueAsBytes(body));
        }

        int code = con.getResponseCode();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // For codes of 400 and above the body comes from the error stream, which may be null,
        // hence the guard. The loop stops when read returns -1.
        try (InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
            if (is != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
            }
        }
        // Any code other than 200, including other 2xx codes, throws, and the body that was read
        // is discarded.
        if (code != 200) {
            throw new IOException("HTTP " + code + " from " + LINK_URL);
        }
        JsonNode out = MAPPER.readTree(new String(bos.toByteArray(), StandardCharsets.UTF_8));
        // The response must carry status "success". Otherwise its own message is used, or a
        // default text when it has none.
        if (!"success".equals(out.path("status").asText())) {
            throw new IOException(out.path("message").asText("The key could not be linked"));
        }
        return out;
    }

    /**
     * Links every stored "issued" row on a daemon thread, so a slow or offline
     * server never holds up the caller. Failures are only logged.
     */
    public static void linkIssuedInBackground() {
        Thread t = new Thread(() -> {
            try {
                // list() is a snapshot of the active rows. row() leaves out license_key, so the
                // key is fetched again by id for each issued row.
                for (Map<String, Object> l : list()) {
                    if (!"issued".equals(l.get("category"))) {
                        continue;
                    }
                    try (Connection conn = ConnectionManager.getLocalDBConnection();
                         PreparedStatement ps = conn.prepareStatement("SELECT license_key FROM LICENSE_DEF WHERE id=?")) {
                        // row() stores id as a Long, so this cast just unboxes it.
                        ps.setLong(1, (long) l.get("id"));
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                link(rs.getString("license_key"));
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one row is logged and the loop moves on to the next. The
                        // outer catch covers list() itself failing.
                        LOGGER.warn("Licence link retry failed: " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Licence link retry skipped: " + e.getMessage());
            }
        }, "licence-link");
        // As a daemon, the thread does not keep the JVM alive if it is still waiting on the server
        // at shutdown.
        t.setDaemon(true);
        t.start();
    }

    /** Every active licence as a LICENSE_DEF-shaped row. */
    public static List<Map<String, Object>> list() throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        try (Connection conn = ConnectionManager.getLocalDBConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT * FROM LICENSE_DEF WHERE status='active' ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(row(rs));
            }
        }
        return out;
    }

    /** The raw active key — the device's own key first. */
    public static String activationKey() throws Exception {
        // Rows with category "self" sort first, then the lowest id wins. With an issued row at id
        // 1 and a self row at id 5, the key from id 5 is returned.
        try (Connection conn = ConnectionManager.getLocalDBConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT license_key FROM LICENSE_DEF WHERE status='active' "
                             + "ORDER BY CASE WHEN category='self' THEN 0 ELSE 1 END, id LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString("license_key") : null;
        }
    }

    /** Distinct app names of the active licences, comma-joined: "TallyPlug,Report,...". */
    public static String mergedAppNames() throws Exception {
        // A LinkedHashSet keeps names in first-seen order and drops exact duplicates after
        // trimming. For example, rows "A", "B", "A" give "A,B". Comparison is case-sensitive.
        Set<String> apps = new LinkedHashSet<>();
        for (Map<String, Object> l : list()) {
            String a = String.valueOf(l.get("app_name")).trim();
            if (!a.isEmpty()) {
                apps.add(a);
            }
        }
        return String.join(",", apps);
    }

    /**
     * Copies a fixed set of columns into an ordered map. license_key, product_name and issued_at
     * are left out, so the maps returned by list() and add never carry the raw key.
     */
    private static Map<String, Object> row(ResultSet rs) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", rs.getLong("id"));
        m.put("product_code", rs.getString("product_code"));
        m.put("app_type", rs.getString("app_type"));
        m.put("app_name", rs.getString("app_name"));
        m.put("src_org_ref", rs.getLong("src_org_ref"));
        m.put("target_org_ref", rs.getLong("target_org_ref"));
        m.put("business_name", rs.getString("business_name"));
        m.put("login_id", rs.getString("login_id"));
        m.put("category", rs.getString("category"));
        m.put("status", rs.getString("status"));
        m.put("create_date", rs.getString("create_date"));
        return m;
    }
}
