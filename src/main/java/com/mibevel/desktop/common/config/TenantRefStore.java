/*
 * Keeps a mapping from local tenant names to positive server-issued tenant references, persisted
 * as a JSON file and cached in memory. The file is read lazily on first use, and the whole file is
 * rewritten after each accepted entry. Static helpers parse a connect response, record it, and
 * stamp the reference into the local database tenant tables and company_details. Other helpers add
 * tenant and company fields to outgoing request maps. A process-wide instance is built on demand
 * and can be replaced. Errors are logged or swallowed rather than thrown.
 */
package com.mibevel.desktop.common.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.LocalTenantSchema;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TenantRefStore {

    /**
     * Immutable record of one tenant. The constructor passes localName through TenantNames.clean
     * and turns a null name or type into "".
     */
    public static final class Entry {
        public final String localName;
        public final long tenantRef;
        public final String tenantName;
        public final String tenantType;

        public Entry(String localName, long tenantRef, String tenantName, String tenantType) {
            this.localName = TenantNames.clean(localName);
            this.tenantRef = tenantRef;
            this.tenantName = tenantName == null ? "" : tenantName;
            this.tenantType = tenantType == null ? "" : tenantType;
        }
    }

    private static final Log LOGGER = LogFactory.getLog(TenantRefStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String FILE_NAME = "tenant_refs.json";

    /**
     * Built by shared() on first call under the class lock, unless useShared installed an instance
     * earlier.
     */
    private static TenantRefStore shared;

    private final File file;
    /**
     * Keyed by TenantNames.key of the local name. Re-putting an existing key replaces the entry
     * but keeps its original position, so the file keeps a stable order.
     */
    private final Map<String, Entry> byKey = new LinkedHashMap<>();
    /**
     * Set before reading, so a failed or partial read is never retried and the store continues
     * with whatever was loaded.
     */
    private boolean loaded = false;

    public TenantRefStore(File file) {
        this.file = file;
    }

    public static synchronized TenantRefStore shared() {
        if (shared == null) {
            shared = new TenantRefStore(new File(CommonConfigStore.home() + "/data", FILE_NAME));
        }
        return shared;
    }

    /**
     * Replaces the process-wide instance. Passing null makes the next shared() call build the
     * default file-backed store again.
     */
    public static synchronized void useShared(TenantRefStore store) {
        shared = store;
    }

    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            // A missing file simply leaves the map empty.
            if (file.isFile()) {
                JsonNode root = MAPPER.readTree(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JsonNode list = root == null ? null : root.get("companies");
                if (list != null && list.isArray()) {
                    Iterator<JsonNode> it = list.iterator();
                    while (it.hasNext()) {
                        JsonNode n = it.next();
                        // Entries whose tenant_ref is missing or not positive are skipped. For
                        // example, a ref of 0 or an absent field yields a value of 0 or -1 and is
                        // dropped.
                        long ref = n.path("tenant_ref").asLong(-1);
                        if (ref > 0) {
                            String local = n.path("tenant_name").asText("");
                            String resolved = n.path("resolved_name").asText("");
                            Entry e = new Entry(local, ref, resolved, n.path("tenant_type").asText(""));
                            // After cleaning, a blank name cannot form a key, so the entry is
                            // dropped.
                            if (!e.localName.isEmpty()) {
                                byKey.put(TenantNames.key(e.localName), e);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Tenant reference store could not be read [" + t.getMessage() + "]");
        }
    }

    /**
     * Always rewrites the entire map. It is called only from remember, which already holds the
     * instance lock.
     */
    private void flush() {
        try {
            ObjectNode root = MAPPER.createObjectNode();
            ArrayNode arr = root.putArray("companies");
            Collection<Entry> values = byKey.values();
            for (Entry e : values) {
                ObjectNode n = arr.addObject();
                n.put("tenant_name", e.localName);
                n.put("tenant_ref", e.tenantRef);
                n.put("resolved_name", e.tenantName);
                n.put("tenant_type", e.tenantType);
            }
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // Write to a temporary file first, then move it over the store file.
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), MAPPER.writeValueAsBytes(root));
            // If writing fails, the in-memory map keeps the new entry while the file keeps its
            // previous contents.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) {
            LOGGER.error("Tenant reference store could not be written [" + t.getMessage() + "]");
        }
    }

    /**
     * Loading first ensures that entries already on disk survive the full rewrite in flush.
     * Entries with a non-positive ref or an empty name are ignored without notice.
     */
    public synchronized void remember(Entry e) {
        ensureLoaded();
        if (e == null || e.tenantRef <= 0 || e.localName.isEmpty()) {
            return;
        }
        byKey.put(TenantNames.key(e.localName), e);
        flush();
    }

    public synchronized Entry find(String name) {
        ensureLoaded();
        // A null or blank name returns null, and so does an unknown name.
        if (byKey.isEmpty() || name == null || name.trim().isEmpty()) {
            return null;
        }
        return byKey.get(TenantNames.key(name));
    }

    public synchronized List<Entry> all() {
        ensureLoaded();
        // Returns a copy, so callers can iterate it while other threads add entries.
        return new ArrayList<>(byKey.values());
    }

    /**
     * Returns null for an empty body, a non-object body, "legacy": true, a missing or null
     * tenant_ref, a ref of 0 or less, or any parse error. The caller's tenantName becomes the
     * local name, and the response's tenant_name becomes the resolved name.
     */
    public static Entry parseConnectResponse(String tenantName, String responseBody) {
        try {
            if (responseBody == null || responseBody.trim().isEmpty()) {
                return null;
            }
            JsonNode n = MAPPER.readTree(responseBody);
            if (n == null || !n.isObject() || n.path("legacy").asBoolean(false)) {
                return null;
            }
            JsonNode refNode = n.get("tenant_ref");
            if (refNode == null || refNode.isNull()) {
                return null;
            }
            // The ref can be a number or a numeric string. For example, " 17 " is trimmed and
            // parsed to 17, while "abc" throws and the method returns null.
            long ref = refNode.isNumber() ? refNode.asLong(-1) : Long.parseLong(refNode.asText("-1").trim());
            if (ref <= 0) {
                return null;
            }
            return new Entry(tenantName, ref, n.path("tenant_name").asText(""), n.path("tenant_type").asText(""));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The reference is stored in the file before it is stamped into the database. A response that
     * parses to nothing changes nothing and logs nothing.
     */
    public static void rememberConnect(String tenantName, String responseBody) {
        try {
            Entry e = parseConnectResponse(tenantName, responseBody);
            if (e != null) {
                TenantRefStore.shared().remember(e);
                TenantRefStore.stampLocal(e);
                LOGGER.info("[TENANT_REF] tenant [" + tenantName + "] tenant_ref [" + e.tenantRef + "]");
            }
        } catch (Throwable t) {
            LOGGER.error("Tenant reference could not be kept [" + t.getMessage() + "]");
        }
    }

    public static void stampAll() {
        try {
            // stampLocal catches its own errors, so a failure for one entry does not stop the
            // remaining entries.
            for (Entry e : TenantRefStore.shared().all()) {
                stampLocal(e);
            }
        } catch (Throwable t) {
            LOGGER.error("Tenant reference stamping failed [" + t.getMessage() + "]");
        }
    }

    /**
     * Synchronized on the class, so stamping runs one entry at a time across all store instances.
     */
    public static synchronized void stampLocal(Entry e) {
        if (e == null || e.tenantRef <= 0) {
            return;
        }
        try {
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            for (String table : LocalTenantSchema.TENANT_TABLES) {
                List<String> names = new ArrayList<>();
                // Distinct names are collected and the result set is closed before any update runs
                // on the same connection.
                try (Statement st = conn.createStatement();
                        ResultSet rs = st.executeQuery("SELECT DISTINCT tenant_name FROM " + table
                                + " WHERE tenant_ref<>" + e.tenantRef)) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
                for (String name : names) {
                    // Matching uses TenantNames.same, but each update targets the exact stored
                    // spelling. This way every variant that is judged equal to the local name
                    // receives the ref.
                    if (TenantNames.same(name, e.localName)) {
                        try (PreparedStatement ps = conn.prepareStatement("UPDATE " + table
                                + " SET tenant_ref=? WHERE tenant_name=?")) {
                            ps.setLong(1, e.tenantRef);
                            ps.setString(2, name);
                            ps.executeUpdate();
                        }
                    }
                }
            }
            // company_details is matched by exact equality with the cleaned local name, not by
            // TenantNames.same, and tenant_type is also written here.
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE company_details SET tenant_ref=?, tenant_type=? WHERE name=?")) {
                ps.setLong(1, e.tenantRef);
                ps.setString(2, e.tenantType);
                ps.setString(3, e.localName);
                ps.executeUpdate();
            }
        } catch (Throwable t) {
            LOGGER.error("Tenant reference could not be written to the local database [" + t.getMessage() + "]");
        }
    }

    /**
     * Fills only keys that the request does not already contain. For example, for an unknown
     * tenant, tenant_ref becomes -1L and no tenant_type is added. tenant_type is copied only when
     * the stored type is non-empty.
     */
    public static Map<String, Object> augment(Map<String, Object> req, String tenantName) {
        try {
            if (req == null || tenantName == null || tenantName.trim().isEmpty()) {
                return req;
            }
            if (!req.containsKey("tenant_name")) {
                req.put("tenant_name", TenantNames.clean(tenantName));
            }
            // The tenant name is also used as the company name for the company fields.
            augmentCompany(req, tenantName);
            if (!req.containsKey("tenant_ref")) {
                Entry e = TenantRefStore.shared().find(tenantName);
                req.put("tenant_ref", e == null ? -1L : e.tenantRef);
                if (e != null && !e.tenantType.isEmpty() && !req.containsKey("tenant_type")) {
                    req.put("tenant_type", e.tenantType);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Tenant reference lookup failed [" + t.getMessage() + "]");
        }
        return req;
    }

    /**
     * company_guid is added only when CompanyGuids.find returns a non-empty value. An existing
     * company_name or company_guid is never overwritten.
     */
    public static Map<String, Object> augmentCompany(Map<String, Object> req, String companyName) {
        try {
            if (req == null || companyName == null || companyName.trim().isEmpty()) {
                return req;
            }
            if (!req.containsKey("company_name")) {
                req.put("company_name", TenantNames.clean(companyName));
            }
            if (!req.containsKey("company_guid")) {
                String guid = com.mibevel.desktop.common.config.CompanyGuids.find(companyName);
                if (!guid.isEmpty()) {
                    req.put("company_guid", guid);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Company GUID lookup failed [" + t.getMessage() + "]");
        }
        return req;
    }

    public static Map<String, Object> augmentFromEntity(Map<String, Object> req, Object entity) {
        try {
            // For a list, only the first element is used, and an empty list leaves the request
            // unchanged.
            if (entity instanceof List<?> l) {
                entity = l.isEmpty() ? null : l.get(0);
            }
            if (entity == null) {
                return req;
            }
            // If the entity has no public getTenantName, readString returns "" and augment returns
            // the request untouched.
            return augment(req, readString(entity, "getTenantName"));
        } catch (Throwable t) {
            return req;
        }
    }

    private static String readString(Object o, String getter) {
        try {
            // getMethod finds only public, no-argument methods, including inherited ones. Any
            // lookup or invocation error yields "".
            Object v = o.getClass().getMethod(getter).invoke(o);
            return v == null ? "" : v.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
