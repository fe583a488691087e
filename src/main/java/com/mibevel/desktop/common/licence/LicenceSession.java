package com.mibevel.desktop.common.licence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.desktop.common.company.DefaultCompany;
import com.mibevel.desktop.common.company.TenantMerge;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.DefaultMastersPuller;
import com.mibevel.desktop.init.BridgeLink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The signed-in licence session: org, user and tenant resolved for an activation key.
 * <p>
 * Every entry is keyed by a SHA-256 of the key alone. A server answer is stored as one unit
 * (org, user, tenant).
 * <p>
 * It is kept in memory and on this PC (data/licence-session.json under the config home, keyed by
 * key hash, reachable offline). A refresh that fails keeps the stored copy; only the server
 * rejecting the licence drops it.
 */
public final class LicenceSession {

    private static final Log LOGGER = LogFactory.getLog(LicenceSession.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String VALIDATE_URL = "https://api.licensing.example/extn/org/bizl.php";
    private static final String RESOLVE_MENU_URL = "https://api.licensing.example/api/org/tenant/resolve_menu.php";
    // The fallback that fills tenant_type/variant/subvariant the menu resolver may leave blank.
    private static final String LIST_TENANTS_URL = "https://api.licensing.example/api/org/tenant/list.php";
    private static final String[] TENANT_FIELDS =
            {"tenant_ref", "tenant_name", "tenant_type", "tenant_variant", "tenant_subvariant", "menu_ref", "menu_name"};
    // Owner metadata stamped on a linked tenant document (see linkOwner).
    private static final String[] OWNER_FIELDS = {"owner_oid", "owner_tenant_ref"};

    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long REFRESH_MS = 15 * 60 * 1000L;  // a resolved session is trusted this long
    private static final long RETRY_MS   = 60 * 1000L;       // offline or partial answers are retried this soon
    private static final long FIRST_WAIT_SECONDS = 40L;      // how long a caller waits on a first-ever fetch

    /**
     * Holds invalid answers too, so a rejected key is not re-asked on every call.
     */
    private static final Map<String, Resolved> MEM = new ConcurrentHashMap<String, Resolved>();
    private static final Map<String, Future<Resolved>> FLIGHT = new ConcurrentHashMap<String, Future<Resolved>>();
    private static final Object FILE_LOCK = new Object();

    /**
     * Two workers, so different keys resolve in parallel; the same key is deduplicated through
     * FLIGHT.
     */
    private static final ExecutorService WORK =
            Executors.newFixedThreadPool(2, daemon("licence-session"));
    private static final ScheduledExecutorService WATCHER =
            Executors.newSingleThreadScheduledExecutor(daemon("licence-watch"));

    /** An immutable session answer, stored and served whole. */
    public static final class Resolved {
        final String hash;
        final boolean valid;
        final JsonNode org;
        final JsonNode user;
        final ObjectNode tenant;
        final boolean offline;
        final long nextRefresh;

        Resolved(String hash, boolean valid, JsonNode org, JsonNode user, ObjectNode tenant,
                boolean offline, long nextRefresh) {
            this.hash = hash;
            this.valid = valid;
            this.org = org;
            this.user = user;
            this.tenant = tenant;
            this.offline = offline;
            this.nextRefresh = nextRefresh;
        }
    }

    private LicenceSession() {
    }

    /**
     * Daemon threads, so these pools never keep the JVM alive.
     */
    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Background watcher: pull on boot, react to the bridge connecting, refresh on a schedule.
    // ---------------------------------------------------------------------------------------------

    private static volatile boolean watching;

    /** Start the background watcher (idempotent). */
    public static void watch() {
        // The check-and-set is atomic, so only the first call registers the bridge listener and
        // the first tick.
        synchronized (LicenceSession.class) {
            if (watching) return;
            watching = true;
        }
        BridgeLink.INSTANCE.onConnected(new Runnable() {
            public void run() { tick(); }
        });
        WATCHER.schedule(new Runnable() {
            public void run() { tick(); }
        }, 5000L, TimeUnit.MILLISECONDS);
    }

    private static void tick() {
        // With no key, the next check is 5 s away.
        long next = 5000L;
        try {
            // Offer this PC's activation key to the running bridge. Best-effort.
            try {
                if (BridgeLink.INSTANCE.running()) {
                    // The bridge is offered the locally stored key, not activeKey().
                    BridgeLink.INSTANCE.offerLicence(LicenceManager.activationKey());
                }
            } catch (Exception e) {
                LOGGER.debug("Licence offer skipped: " + e.getClass().getSimpleName());
            }
            String key = activeKey();
            if (key == null || key.trim().isEmpty()) {
                // No key yet: check again shortly.
            } else {
                // With a key, the watcher ticks every minute, so a 15-minute refresh fires within
                // about a minute of falling due.
                next = RETRY_MS;
                String h = keyHash(key);
                Resolved r = MEM.get(h);
                // Nothing in memory yet: load the copy on this PC or start a first fetch.
                if (r == null) warm(key);
                else if (System.currentTimeMillis() >= r.nextRefresh) refreshAsync(key);
            }
        } catch (Throwable e) {
            // Throwable is caught so the reschedule below always runs.
            LOGGER.warn("Licence watch failed: " + e.getClass().getSimpleName());
        }
        if (watching) {
            final long delay = next;
            WATCHER.schedule(new Runnable() {
                public void run() { tick(); }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Cache and network.
    // ---------------------------------------------------------------------------------------------

    /**
     * The active activation key: the connected bridge's key when it has one, otherwise the
     * locally stored activation key; null when neither is available.
     */
    public static String activeKey() {
        if (BridgeLink.INSTANCE.connected()) {
            String k = BridgeLink.INSTANCE.licenceKey();
            // The bridge's key wins over the local one when the bridge is connected and has one;
            // both are trimmed.
            if (k != null && !k.trim().isEmpty()) return k.trim();
        }
        try {
            String k = LicenceManager.activationKey();
            return (k != null && !k.trim().isEmpty()) ? k.trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the bridge is running but not connected. */
    public static boolean bridgeMissing() {
        return BridgeLink.INSTANCE.running() && !BridgeLink.INSTANCE.connected();
    }

    /** Load the copy kept on this PC and refresh it in the background, or start a first fetch. */
    private static void warm(String key) {
        String h = keyHash(key);
        Resolved kept = fromFile(h);
        if (kept != null) {
            // Claims are applied before the copy is served, so link and identity follow the
            // current key.
            claimed(kept.tenant, key);
            MEM.put(h, kept);
            LOGGER.info("Licence session [" + shortHash(h) + "] loaded from this PC: "
                    + describe(kept));
            // A copy loaded from disk is always revalidated.
            refreshAsync(key); // validate in the background
        } else {
            resolveAsync(key); // nothing kept for this key: fetch it
        }
    }

    /**
     * The session to serve a page. Memory, then this PC's own record, then the network. A refresh
     * runs in the background whenever the held answer is overdue; only a first-ever pull waits
     * (bounded).
     */
    public static Map<String, Object> session(String key) throws Exception {
        String h = keyHash(key);
        Resolved r = MEM.get(h);
        if (r == null) {
            Resolved kept = fromFile(h);
            if (kept != null) {
                claimed(kept.tenant, key);
                MEM.put(h, kept);
                r = kept;
                LOGGER.info("Licence session [" + shortHash(h) + "] served from this PC: "
                        + describe(kept));
            }
        }
        if (r != null) {
            // An overdue answer is still served at once; the refresh runs in the background.
            if (System.currentTimeMillis() >= r.nextRefresh) refreshAsync(key);
            return toMap(r);
        }
        Future<Resolved> f = resolveAsync(key);
        try {
            return toMap(f.get(FIRST_WAIT_SECONDS, TimeUnit.SECONDS));
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            // The cause is unwrapped so callers see the IOException thrown by post or resolve.
            throw c instanceof Exception ? (Exception) c : e;
        } catch (TimeoutException e) {
            // The fetch keeps running after the timeout and fills MEM for the next call.
            throw new IOException("The licence server did not answer in time");
        }
    }

    private static void refreshAsync(String key) {
        resolveAsync(key);
    }

    /**
     * Synchronized so that only one fetch per key hash is ever started; the isDone check covers a
     * task that finished and removed itself from FLIGHT before the put below ran, leaving a done
     * future that must not be reused.
     */
    private static synchronized Future<Resolved> resolveAsync(final String key) {
        final String h = keyHash(key);
        Future<Resolved> running = FLIGHT.get(h);
        if (running != null && !running.isDone()) return running;
        Future<Resolved> f = WORK.submit(new Callable<Resolved>() {
            public Resolved call() throws Exception {
                try {
                    return resolve(key, h);
                } finally {
                    FLIGHT.remove(h);
                }
            }
        });
        FLIGHT.put(h, f);
        return f;
    }

    /**
     * Validate and resolve the tenant in sequence, then store the complete answer keyed by this
     * key's hash. When validation cannot be reached and a copy is held for the key, that copy is
     * served and retried in a minute.
     */
    private static Resolved resolve(String key, String h) throws Exception {
        Resolved held = MEM.get(h);
        Resolved kept = held != null ? held : fromFile(h);
        long t0 = System.currentTimeMillis();
        ObjectNode body = MAPPER.createObjectNode();
        body.put("l", key);
        JsonNode biz;
        try {
            // 6 s when a copy is held so the fallback is served quickly, 20 s on a first fetch;
            // worst case 20 + 6 (resolver) + 8 (list) = 34 s, inside the 40 s a first caller
            // waits.
            biz = MAPPER.readTree(post(VALIDATE_URL, MAPPER.writeValueAsString(body),
                    kept != null ? 6000 : 20000));
        } catch (IOException e) {
            if (kept == null) {
                LOGGER.warn("Licence session [" + shortHash(h) + "] could not be validated "
                        + "and nothing is kept on this PC (" + e.getClass().getSimpleName() + ")");
                throw e;
            }
            // The held copy keeps its valid flag, is marked offline and is retried after RETRY_MS
            // instead of being trusted for the full period.
            Resolved off = new Resolved(h, kept.valid, kept.org, kept.user, kept.tenant,
                    true, System.currentTimeMillis() + RETRY_MS);
            MEM.put(h, off);
            LOGGER.info("Licence session [" + shortHash(h) + "] validation offline ("
                    + e.getClass().getSimpleName() + "), serving the copy kept on this PC");
            return off;
        }

        // An answer without org.id counts as a rejection; the invalid entry stays in memory for
        // REFRESH_MS, so neither the watcher nor session() asks again before then.
        if (biz == null || !biz.has("org") || !biz.get("org").has("id")) {
            Resolved bad = new Resolved(h, false, null, null, null, false,
                    System.currentTimeMillis() + REFRESH_MS);
            MEM.put(h, bad);
            forget(h); // an invalid key is not a sign-in worth keeping
            LOGGER.warn("Licence session [" + shortHash(h) + "] rejected by the server");
            return bad;
        }

        JsonNode user = biz.get("user");
        // The password is stripped before the answer is stored, so neither remember() nor toMap()
        // ever carries it.
        if (user != null && user.isObject()) ((ObjectNode) user).remove("password");

        // The tenant already held for this key is the fallback when the resolver does not answer.
        ObjectNode tenant = resolveTenant(RESOLVE_MENU_URL, LIST_TENANTS_URL, key,
                kept != null ? kept.tenant : null);
        // An unresolved tenant is retried soon rather than trusted for the full period.
        long next = System.currentTimeMillis() + (tenant == null ? RETRY_MS : REFRESH_MS);
        Resolved ok = new Resolved(h, true, biz.get("org"), user, tenant, false, next);
        MEM.put(h, ok);
        remember(ok);
        // Prewarm the item catalogue for this session.
        startCataloguePull(ok);
        CompanyCloudTrigger.licenceResolved(h);
        LOGGER.info("Licence session [" + shortHash(h) + "] resolved online in "
                + (System.currentTimeMillis() - t0) + " ms: " + describe(ok));
        return ok;
    }

    /**
     * Prewarm the item catalogue (and currency masters) right after a successful tenant resolve,
     * keyed on the active company name from TenantMerge. Never fails the session.
     */
    private static void startCataloguePull(Resolved r) {
        try {
            // Runs only after an online success; both org and tenant are needed.
            if (r.org == null || r.tenant == null) return;
            boolean link = linked(r.tenant);
            // A linked tenant passes 0 for its own ref and its owner's tenant_ref; an unlinked one
            // passes its own ref and 0.
            String tnn = DefaultCompany.name(r.tenant.path("tenant_name").asText("").trim(),
                    link ? 0L : r.tenant.path("tenant_ref").asLong(-1L),
                    link ? r.tenant.path("owner_tenant_ref").asLong(0L) : 0L,
                    r.org.path("name").asText("").trim());
            // The licence tenant name is kept for the masters pull; the catalogue uses the active company name.
            String licenceTenant = tnn;
            tnn = TenantMerge.activeCompanyName(tnn);
            // A linked tenant uses the owner's org id, otherwise the licence org; -1 when missing.
            long oid = link ? r.tenant.path("owner_oid").asLong(-1L)
                    : r.org.path("id").asLong(-1L);
            // The user id is sent only for an unlinked tenant.
            String uid = !link && r.user != null ? r.user.path("id").asText("") : "";
            CurrencyMasterPuller.ensure();
            ItemCataloguePuller.ensure(oid, tnn, uid, r.tenant.path("menu_ref").asText(""));
            // Tally plug: prewarm the default masters for the connected Tally company too.
            if (AppContext.isTallyPlugCode(AppContext.INSTANCE.getAgentCode())) {
                // A linked tenant is keyed by the owner's tenant_ref, otherwise by its own.
                long tref = link ? r.tenant.path("owner_tenant_ref").asLong(0L)
                        : r.tenant.path("tenant_ref").asLong(0L);
                DefaultMastersPuller.ensureForCompany(oid, tref, licenceTenant,
                        TenantMerge.connectedTallyName());
            }
        } catch (Throwable e) {
            // Throwable is caught so a prewarm failure never fails the session.
            LOGGER.warn("Item catalogue pull not started: " + e.getClass().getSimpleName());
        }
    }

    static void putTenant(Map<String, Object> rmap, JsonNode t) {
        if (t != null && t.isObject()) {
            // tenant_resolved is set only for an object tenant; every tenant field appears, null
            // when absent.
            rmap.put("tenant_resolved", true);
            for (String f : TENANT_FIELDS) rmap.put(f, t.has(f) ? t.get(f) : null);
            // Owner fields are exposed only for a linked tenant.
            if (linked(t)) {
                rmap.put("owner_oid", t.get("owner_oid"));
                rmap.put("owner_tenant_ref", t.get("owner_tenant_ref"));
            }
        }
    }

    /** Render a stored or fresh answer as a response map. */
    public static Map<String, Object> toMap(Resolved r) {
        Map<String, Object> m = new HashMap<String, Object>();
        // An invalid answer carries only status and reason, with no org or tenant.
        if (!r.valid) {
            m.put("status", "failure");
            m.put("reason", "invalid_licence");
            return m;
        }
        m.put("status", "success");
        m.put("org", r.org);
        m.put("user", r.user);
        putTenant(m, r.tenant);
        if (r.offline) m.put("offline", true);
        return m;
    }

    private static String describe(Resolved r) {
        if (!r.valid) return "invalid";
        StringBuilder sb = new StringBuilder("org=")
                .append(r.org == null ? "?" : r.org.path("id").asText("?"));
        if (r.tenant == null) return sb.append(", tenant not resolved").toString();
        for (String f : TENANT_FIELDS) {
            sb.append(", ").append(f).append('=')
                    .append(r.tenant.path(f).isNull() || r.tenant.path(f).isMissingNode()
                            ? "-" : r.tenant.path(f).asText());
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP post.
    // ---------------------------------------------------------------------------------------------

    static String post(String url, String body, int timeoutMs) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(timeoutMs);
        con.setReadTimeout(timeoutMs);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // The error stream may be null, in which case the body is left empty.
        InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (is != null) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
        }
        // Any status other than 200 throws, even 2xx; the message starts with "HTTP ", which
        // tenantInfo's log relies on.
        if (code != 200) throw new IOException("HTTP " + code + " from " + url);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------------------------------
    // SHA-256 of the activation key alone, and the on-disk record.
    // ---------------------------------------------------------------------------------------------

    public static String keyHash(String key) {
        try {
            // The key is trimmed first, so keys that differ only in surrounding whitespace share
            // one entry; the result is 64 lowercase hex characters.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(key.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String shortHash(String h) {
        // The first 8 hex characters, for logs.
        return h.length() > 8 ? h.substring(0, 8) : h;
    }

    static File cacheFile() {
        return new File(new File(CommonConfigStore.home(), "data"), "licence-session.json");
    }

    /** POST {l: key} to the menu resolver and return its tenant_* fields, or null on any failure. */
    static ObjectNode tenantInfo(String url, String key) {
        try {
            ObjectNode body = MAPPER.createObjectNode();
            body.put("l", key);
            JsonNode r = MAPPER.readTree(post(url, MAPPER.writeValueAsString(body), 6000));
            // Only a status of "success" is accepted; anything else is treated like a failure.
            if (r == null || !"success".equals(r.path("status").asText(""))) return null;
            ObjectNode t = MAPPER.createObjectNode();
            for (String f : TENANT_FIELDS) {
                // Every tenant field is present, missing ones as JSON null, so later steps can
                // tell absent from blank.
                t.set(f, r.has(f) ? r.get(f) : MAPPER.getNodeFactory().nullNode());
            }
            return t;
        } catch (Exception e) {
            LOGGER.info("Tenant menu not resolved (" + e.getClass().getSimpleName()
                    + (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("HTTP ")
                    ? ": " + e.getMessage().replaceAll(" from .*$", "") : "") + ")");
            return null;
        }
    }

    /**
     * Render a value as plain text, stripping any surrounding single/double quotes, so quoted
     * claim values do not leak quotes into tenant fields.
     */
    public static String plain(Object o) {
        if (o == null) return "";
        String s = (o instanceof JsonNode)
                ? (((JsonNode) o).isNull() || ((JsonNode) o).isMissingNode() ? "" : ((JsonNode) o).asText(""))
                : String.valueOf(o);
        s = s.trim();
        // Strips repeatedly, so "'abc'" wrapped in double quotes becomes abc; a lone quote
        // character is left as it is.
        while (s.length() >= 2) {
            boolean dq = s.startsWith("\"") && s.endsWith("\"");
            boolean sq = s.startsWith("'") && s.endsWith("'");
            if (!dq && !sq) break;
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * A claim read from the activation key's payload. Returns "" on a null key or any decode
     * problem so it can never break the session.
     */
    public static String claim(String key, String field) {
        try {
            return key == null ? "" : plain(LicenceManager.decode(key).path(field));
        } catch (Exception e) {
            return "";
        }
    }

    /** Is this a linked tenant document - one carrying a positive owner_oid and owner_tenant_ref? */
    public static boolean linked(JsonNode tenant) {
        // Both owner fields must be positive; non-numeric text reads as 0 and so is not linked.
        return tenant != null && tenant.isObject()
                && tenant.path("owner_tenant_ref").asLong(0) > 0
                && tenant.path("owner_oid").asLong(0) > 0;
    }

    private static void linkOwner(ObjectNode tenant, String key) {
        long ownerRef = 0;
        long ownerOid = 0;
        try {
            // Both claims must parse; an empty or malformed claim throws, leaving the other at 0,
            // so the tenant stays unlinked.
            ownerRef = Long.parseLong(claim(key, "owner_tenant_ref"));
            ownerOid = Long.parseLong(claim(key, "target_org_id"));
        } catch (NumberFormatException e) {
            // missing or malformed claims leave the tenant unlinked
        }
        if (ownerRef > 0 && ownerOid > 0) {
            tenant.put("owner_tenant_ref", ownerRef);
            tenant.put("owner_oid", ownerOid);
            // A linked tenant is served through its owner: drop its own tenant_ref.
            tenant.set("tenant_ref", MAPPER.getNodeFactory().nullNode());
        } else {
            tenant.remove(OWNER_FIELDS[0]);
            tenant.remove(OWNER_FIELDS[1]);
        }
    }

    /**
     * Apply the key's claims to one resolved tenant document, in place: the link owner from the
     * key, and tenant_type, tenant_variant and tenant_subvariant key-first, falling back to the
     * document's own value. Returns null for a null document.
     */
    public static ObjectNode claimed(ObjectNode tenant, String key) {
        if (tenant == null) return null;
        linkOwner(tenant, key);
        for (String f : new String[]{"tenant_type", "tenant_variant", "tenant_subvariant"}) {
            String c = claim(key, f);
            String v = c.isEmpty() ? plain(tenant.get(f)) : c; // key first, then resolver
            // A field is written only if it already exists or a value was found, so a missing
            // field with no claim stays absent; a null field becomes "".
            if (tenant.has(f) || !v.isEmpty()) tenant.put(f, v);
        }
        return tenant;
    }

    /** A field the caller must fill: absent, null, or blank. */
    private static boolean blank(JsonNode t, String f) {
        return !t.has(f) || t.get(f).isNull() || t.get(f).asText("").trim().isEmpty();
    }

    /** True when a tenant with a positive tenant_ref lacks a usable identity field. */
    static boolean lacksIdentity(JsonNode t) {
        if (t == null || !t.isObject() || t.path("tenant_ref").asLong(-1) <= 0) return false;
        // Only type and variant must be non-blank; an empty tenant_subvariant counts as present,
        // and only an absent or null one is missing.
        return blank(t, "tenant_type") || blank(t, "tenant_variant") || !t.has("tenant_subvariant")
                || t.get("tenant_subvariant").isNull();
    }

    /**
     * Fetch the caller's tenant list and return the raw response, or null on any failure.
     * Best-effort: a failure simply leaves the fields unfilled.
     */
    static JsonNode listTenants(String url, String key) {
        try {
            ObjectNode body = MAPPER.createObjectNode();
            body.put("l", key);
            return MAPPER.readTree(post(url, MAPPER.writeValueAsString(body), 8000));
        } catch (Exception e) {
            LOGGER.info("Tenant list not resolved (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    /**
     * Return {@code tenant} with blank tenant_type, tenant_variant and tenant_subvariant filled
     * from the tenant-list row with the same tenant_ref, then from the prior tenant with the same
     * tenant_ref. Never overrides a non-blank value. No-op when nothing is missing.
     */
    static ObjectNode completeIdentity(ObjectNode tenant, JsonNode prior,
            Supplier<JsonNode> list) {
        if (tenant == null || !lacksIdentity(tenant)) return tenant;
        long ref = tenant.path("tenant_ref").asLong(-1);
        // The list is requested lazily, only when a field is missing.
        JsonNode all = list == null ? null : list.get();
        JsonNode rows = all == null ? null : all.get("tenants");
        if (rows != null && rows.isArray()) {
            for (JsonNode row : rows) {
                // Only the first row with a matching tenant_ref is used.
                if (row.path("tenant_ref").asLong(-1) != ref) continue;
                // The list labels the group field "type", falling back to "category".
                String type = row.path("type").asText("").trim();
                if (type.isEmpty()) type = row.path("category").asText("").trim();
                // Values from the list are lowercased; fill writes even an empty value over a
                // null, so an empty subvariant from the row then counts as present.
                fill(tenant, "tenant_type", type.toLowerCase());
                fill(tenant, "tenant_variant", row.path("variant").asText("").trim().toLowerCase());
                fill(tenant, "tenant_subvariant", row.path("subvariant").asText("").trim().toLowerCase());
                break;
            }
        }
        if (lacksIdentity(tenant) && prior != null && prior.isObject()
                && prior.path("tenant_ref").asLong(-2) == ref) {
            for (String f : new String[]{"tenant_type", "tenant_variant", "tenant_subvariant"}) {
                // Prior values are copied as they are, without lowercasing.
                if (blank(tenant, f) && !blank(prior, f)) tenant.set(f, prior.get(f));
            }
        }
        return tenant;
    }

    private static void fill(ObjectNode tenant, String field, String value) {
        if (blank(tenant, field)) tenant.put(field, value);
    }

    /**
     * Resolve the tenant for a key and return the claim-filled tenant document, falling back to a
     * copy of the prior tenant when the menu resolver does not answer; null when neither exists.
     */
    static ObjectNode resolveTenant(String resolveUrl, String listUrl, String key,
            final JsonNode priorTenant) {
        ObjectNode tenant = tenantInfo(resolveUrl, key);
        if (tenant == null && priorTenant != null && priorTenant.isObject()) {
            // Work on a copy so filling and claiming never mutate the tenant held by the Resolved
            // that is still being served.
            tenant = ((ObjectNode) priorTenant).deepCopy();
        }
        // Identity is completed before claims are applied because linkOwner nulls tenant_ref on a
        // linked tenant, and lacksIdentity needs a positive tenant_ref to match list rows.
        return claimed(completeIdentity(tenant, priorTenant,
                new Supplier<JsonNode>() {
                    public JsonNode get() {
                        return listTenants(listUrl, key);
                    }
                }), key);
    }

    /** All entries kept on this PC, keyed by key hash, or null when there is no readable file. */
    private static ObjectNode readFile() {
        try {
            File f = cacheFile();
            if (!f.isFile()) return null;
            JsonNode c = MAPPER.readTree(f);
            if (c == null || !c.isObject()) return null;
            ObjectNode all = MAPPER.createObjectNode();
            if (c.has("entries") && c.get("entries").isObject()) {
                all.setAll((ObjectNode) c.get("entries"));
            } else if (c.has("key_hash")) {
                // A single-entry file: adopt it.
                all.set(c.path("key_hash").asText(""), c);
            }
            return all;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeFile(ObjectNode entries) throws IOException {
        ObjectNode root = MAPPER.createObjectNode();
        root.set("entries", entries);
        File f = cacheFile();
        f.getParentFile().mkdirs();
        // Written to a sibling .tmp first, so a failed write leaves the previous file in place.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        Files.write(tmp.toPath(), MAPPER.writeValueAsBytes(root));
        Files.move(tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Record a resolved sign-in on this PC, merged into the key-hash map: only this key's
     * entry is touched, every other key's record survives. Best-effort.
     */
    static void remember(Resolved r) {
        // One lock around read-modify-write, so two resolves for different keys on the pool's two
        // threads cannot drop each other's entry.
        synchronized (FILE_LOCK) {
            try {
                ObjectNode all = readFile();
                // An unreadable file is replaced by a map holding only this entry.
                if (all == null) all = MAPPER.createObjectNode();
                ObjectNode c = MAPPER.createObjectNode();
                c.put("key_hash", r.hash);
                c.set("org", r.org);
                c.set("user", r.user);
                // With no tenant the entry carries none, and fromFile then yields a null tenant.
                if (r.tenant != null) c.set("tenant", r.tenant);
                c.put("saved_at", System.currentTimeMillis());
                all.set(r.hash, c);
                writeFile(all);
            } catch (Exception e) {
                LOGGER.warn("Could not keep the licence sign-in on this PC: " + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Drop this key's entry alone when the server rejects the licence; every other key's record
     * survives. Best-effort.
     */
    static void forget(String h) {
        synchronized (FILE_LOCK) {
            try {
                ObjectNode all = readFile();
                if (all != null && all.has(h)) {
                    all.remove(h);
                    writeFile(all);
                }
            } catch (Exception e) {
                LOGGER.warn("Could not drop a rejected licence sign-in from this PC: "
                        + e.getClass().getSimpleName());
            }
        }
    }

    /**
     * The answer kept on this PC for {@code h}, or null. It carries no freshness stamp, so it is
     * refreshed on its next use.
     */
    static Resolved fromFile(String h) {
        synchronized (FILE_LOCK) {
            ObjectNode all = readFile();
            JsonNode c = all == null ? null : all.get(h);
            // An entry without org.id is ignored, as though nothing were kept.
            if (c == null || !c.path("org").has("id")) return null;
            JsonNode t = c.get("tenant");
            // Only valid answers are ever remembered, so valid is true; nextRefresh 0 makes any
            // use trigger a refresh.
            return new Resolved(h, true, c.get("org"), c.get("user"),
                    t != null && t.isObject() ? (ObjectNode) t : null, false, 0L);
        }
    }

    /** Test seam: clear the in-memory state, not the file on disk. */
    static void resetForTests() {
        MEM.clear();
        // Clearing FLIGHT does not cancel running fetches; they still finish and write MEM.
        FLIGHT.clear();
    }
}
