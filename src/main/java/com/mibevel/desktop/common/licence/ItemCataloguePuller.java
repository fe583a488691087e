/*
 * Keeps the local STOCK_DEF rows in step with a licence's active cloud product list, using a
 * self-rescheduling pull on one daemon thread. ensure records the oid, tenant, uid and menu
 * identity under LOCK and starts a chain. Each cycle checks that this identity is still the
 * scheduled one, runs pullOnce, then schedules itself again after the normal interval or the retry
 * delay. pullOnce fetches the items, fingerprints each one and compares an overall signature with
 * the JSON state file, so only new or changed items go to the Store. Volatile status fields record
 * each outcome and are reported by state().
 */
package com.mibevel.desktop.common.licence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.company.TenantMerge;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.platform.data.load.StockApiHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pulls the cloud item catalogue of a licence into the local STOCK_DEF table
 * on a recurring timer.
 */
public final class ItemCataloguePuller {

    private static final Log LOGGER = LogFactory.getLog(ItemCataloguePuller.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Pull interval in hours. Default is every six hours. */
    private static final String HOURS_PROPERTY = "closebee.items.pull.hours";

    /** Pause after each batch of stored items. */
    private static final int BATCH = 100;
    private static final long BATCH_PAUSE_MS = 50;

    /** Delay before trying again after a failed pull. */
    private static final long RETRY_MS = 5L * 60L * 1000L;

    /**
     * Guards the four scheduled* fields, which ensure writes and cycle reads to decide whether a
     * chain may continue.
     */
    private static final Object LOCK = new Object();
    /**
     * There is only one thread, so cycles from old and new chains run one after another and never
     * overlap. The daemon flag keeps this thread from holding the JVM open.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "item-catalogue-pull");
            t.setDaemon(true);
            return t;
        }
    });

    static final String LIST_URL = "https://api.vendor.example/api/org/inventory/product/listxy.php";
    static final String MENU_URL = "https://api.vendor.example/api/org/inventory/menu/cart_displayxy.php";

    /** Access to the cloud and the local store. */
    static Source source = new Source() {
        // The default Source sends every cloud request through LicenceSession.post, with 60_000 as
        // its third argument.
        @Override
        public String post(String url, String body) throws IOException {
            return LicenceSession.post(url, body, 60_000);
        }
    };
    /**
     * The default Store passes writes to StockProcessor and lookups to this class's JDBC helpers.
     * The field is package-private and can be replaced.
     */
    static Store store = new Store() {
        @Override
        public void process(StockItem si) { StockProcessor.process(si); }
        @Override
        public int localCount(String tenant) { return ItemCataloguePuller.localCount(tenant); }
        @Override
        public boolean localHas(StockItem si, String tenant) { return ItemCataloguePuller.localHas(si, tenant); }
    };

    /**
     * -1 means nothing is scheduled yet. Because ensure rejects any oid <= 0, the first valid call
     * never matches this value.
     */
    private static long scheduledOid = -1L;
    private static String scheduledTenant = null;
    private static String scheduledUid = "";
    private static String scheduledMenu = "";

    /**
     * Set for the length of a pullOnce call, so a second call that arrives meanwhile returns at
     * once.
     */
    private static volatile boolean running;
    private static volatile long lastSuccess;
    private static volatile long lastAttempt;
    private static volatile int itemCount;
    private static volatile int lastChanged;
    /**
     * An empty string means the last attempt succeeded. cycle reads this to choose between the
     * normal interval and RETRY_MS.
     */
    private static volatile String lastError = "";
    /**
     * The state key of the last message stateLog wrote, so a repeated outcome is logged only once.
     */
    private static volatile String lastLogged = "";

    private ItemCataloguePuller() {}

    /**
     * The system property is read on every call, so a change takes effect at the next scheduling.
     * For example, "12" gives 43,200,000 ms, "0" or "-3" is raised to 1 hour, and "abc" falls back
     * to 6 hours.
     */
    static long intervalMs() {
        long hours = 6L;
        try {
            String v = System.getProperty(HOURS_PROPERTY);
            if (v != null && !v.trim().isEmpty()) hours = Math.max(1L, Long.parseLong(v.trim()));
        } catch (NumberFormatException ignored) {
            hours = 6L;
        }
        return hours * 60L * 60L * 1000L;
    }

    /**
     * Start the recurring item pull for this licence. Idempotent per identity:
     * re-ensuring the same oid, tenant, uid and menu does not start a second timer chain.
     */
    public static void ensure(final long oid, final String tenantName, final String uid, final String menuRef) {
        // Bad input is ignored without any message. Null uid and menu become "" so they compare
        // equal to the stored trimmed values.
        if (oid <= 0 || tenantName == null || tenantName.trim().isEmpty()) return;
        final String u = uid == null ? "" : uid.trim();
        final String m = menuRef == null ? "" : menuRef.trim();
        synchronized (LOCK) {
            // If the identity is identical, no chain is started. If any field differs, the
            // identity is replaced, and the earlier chain stops at its next cycle when its own
            // check fails.
            if (scheduledOid == oid && tenantName.equals(scheduledTenant)
                    && u.equals(scheduledUid) && m.equals(scheduledMenu)) return;
            scheduledOid = oid;
            scheduledTenant = tenantName;
            scheduledUid = u;
            scheduledMenu = m;
        }
        // The first pull runs right away, on the timer thread rather than the caller's thread.
        TIMER.execute(new Runnable() {
            @Override
            public void run() { cycle(oid, tenantName, u, m); }
        });
    }

    /** One guarded pull, then the next one is scheduled; after a failure the retry delay is used.
     *  A chain whose identity is no longer the scheduled one stops. */
    private static void cycle(final long oid, final String tenantName, final String uid, final String menuRef) {
        long next = intervalMs();
        try {
            // Returning here, before the schedule call below, is what ends a chain whose identity
            // has been replaced.
            synchronized (LOCK) {
                if (scheduledOid != oid || !tenantName.equals(scheduledTenant)
                        || !uid.equals(scheduledUid) || !menuRef.equals(scheduledMenu)) return;
            }
            pullOnce(oid, tenantName, uid, menuRef);
        } catch (Throwable e) {
            fail(e.getClass().getSimpleName() + ": " + e.getMessage());
            next = RETRY_MS;
        }
        // The retry delay is also used when pullOnce returns without throwing but lastError is
        // still non-empty. For example, pullOnce may skip because a run is in progress and leave
        // an earlier error in place.
        if (!lastError.isEmpty()) next = RETRY_MS;
        TIMER.schedule(new Runnable() {
            @Override
            public void run() { cycle(oid, tenantName, uid, menuRef); }
        }, next, TimeUnit.MILLISECONDS);
    }

    /**
     * The log key includes the message, so a pull that fails the same way every five minutes is
     * logged once. A different error, or a success, is logged again.
     */
    private static void fail(String msg) {
        lastError = msg == null ? "failed" : msg;
        running = false;
        stateLog("failed:" + lastError, "Item catalogue pull failed, local items kept: " + lastError);
    }

    /** Log a message only when its state key differs from the last logged one. */
    private static void stateLog(String key, String message) {
        // Keys used are "failed:<msg>", "empty", "unchanged:<sig>" and "done:<sig>". A new
        // signature therefore always logs, while the same outcome does not log twice.
        if (!key.equals(lastLogged)) {
            lastLogged = key;
            LOGGER.info(message);
        }
    }

    /** A SHA-1 hash of an item's effective fields. */
    static String fingerprint(StockItem si) {
        // Null fields appear as the text "null". The field order is part of the hash, so
        // reordering these appends changes every fingerprint and makes the next pull rewrite every
        // item.
        StringBuilder sb = new StringBuilder();
        sb.append(si.getName()).append('|').append(si.getParentName()).append('|')
                .append(si.getUnit()).append('|').append(si.getRate()).append('|')
                .append(si.getMrp()).append('|').append(si.getSaleRate()).append('|')
                .append(si.getPurchaseRate()).append('|').append(si.getGstPercent()).append('|')
                .append(si.getGstHsn()).append('|').append(si.getStype()).append('|')
                .append(si.getRemoteId()).append('|').append(si.getStatus());
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder h = new StringBuilder();
            // A SHA-1 digest is 20 bytes, so this gives a 40-character lowercase hex string.
            for (byte b : d) h.append(String.format("%02x", b));
            return h.toString();
        } catch (Exception e) {
            // If hashing fails, the joined field string itself is returned. It still compares
            // equal only for equal fields.
            return sb.toString();
        }
    }

    /** Stable key for a cloud item across pulls. */
    static String itemKey(StockItem si) {
        // The key is chosen in this order: a positive id gives "i42", otherwise a trimmed remote
        // id gives "rABC", otherwise the name gives "nTea". The prefixes keep an id of 42 apart
        // from a remote id of "42". Items that share a key overwrite each other in the prints map.
        if (si.getId() != null && si.getId() > 0) return "i" + si.getId();
        String rid = si.getRemoteId() == null ? "" : si.getRemoteId().trim();
        return rid.isEmpty() ? "n" + si.getName() : "r" + rid;
    }

    /** The single signature over every item fingerprint. */
    static String signature(Map<String, String> prints) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Sorting the entries in a TreeMap makes the signature independent of the order the
            // cloud returns items. Each entry is hashed as "i42=<hex>;".
            for (Map.Entry<String, String> e : new TreeMap<String, String>(prints).entrySet()) {
                md.update((e.getKey() + "=" + e.getValue() + ";").getBytes(StandardCharsets.UTF_8));
            }
            StringBuilder h = new StringBuilder();
            for (byte b : md.digest()) h.append(String.format("%02x", b));
            return h.toString();
        } catch (Exception e) {
            // Without SHA-1, the signature falls back to the item count. Two different lists of
            // the same size would then look unchanged.
            return String.valueOf(prints.size());
        }
    }

    static File stateFile() {
        // There is only one state file, so it holds the state of one oid and tenant at a time.
        // Writing for another licence replaces it.
        return new File(new File(CommonConfigStore.home(), "data"), "items-pull.json");
    }

    /**
     * Returns null when the file is missing, unreadable or belongs to another oid or tenant.
     * pullOnce then has no earlier prints and treats every item as changed.
     */
    private static ObjectNode readState(long oid, String tenant) {
        try {
            File f = stateFile();
            if (!f.isFile()) return null;
            JsonNode n = MAPPER.readTree(f);
            if (n == null || !n.isObject() || n.path("oid").asLong(-1) != oid
                    || !tenant.equals(n.path("tenant").asText(""))) return null;
            return (ObjectNode) n;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Re-tags the stored pull state from one tenant name to another, so it
     * keeps answering for the same items.
     */
    public static void retagState(String from, String to) {
        // Changes only the tenant, and only when the stored tenant equals from. The oid and prints
        // are kept. The new file is written to a .tmp file first and then moved over the old one.
        try {
            File f = stateFile();
            if (!f.isFile() || from == null || to == null || from.equals(to)) return;
            JsonNode n = MAPPER.readTree(f);
            if (n == null || !n.isObject() || !from.equals(n.path("tenant").asText(""))) return;
            ((ObjectNode) n).put("tenant", to);
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            Files.write(tmp.toPath(), MAPPER.writeValueAsBytes(n));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.warn("Could not re-tag the item pull info: " + e.getClass().getSimpleName());
        }
    }

    /**
     * The last_success value written here must already be set, which pullOnce does just before
     * each call. If the write fails, it is only logged, and the older file stays for the next
     * comparison.
     */
    private static void writeState(long oid, String tenant, String sig, Map<String, String> prints) {
        try {
            ObjectNode root = MAPPER.createObjectNode();
            root.put("oid", oid);
            root.put("tenant", tenant);
            root.put("signature", sig);
            root.put("count", prints.size());
            root.put("last_success", lastSuccess);
            ObjectNode fp = root.putObject("prints");
            for (Map.Entry<String, String> e : prints.entrySet()) fp.put(e.getKey(), e.getValue());
            File f = stateFile();
            f.getParentFile().mkdirs();
            File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
            Files.write(tmp.toPath(), MAPPER.writeValueAsBytes(root));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.warn("Could not keep the item pull info on this PC: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Fetch the licence's active items from the cloud. When the licence pins a
     * menu, keep only the active items listed in that menu. Throws when the
     * cloud did not answer with a list: an unreadable answer must never be
     * mistaken for "no items".
     */
    static List<StockItem> fetch(long oid, String uid, String menuRef) throws Exception {
        // nopagination asks for the whole list in one answer. uid is sent only when it is
        // non-empty.
        Map<String, Object> req = new LinkedHashMap<String, Object>();
        req.put("oid", oid);
        if (uid != null && !uid.isEmpty()) req.put("uid", uid);
        req.put("itype", "product");
        req.put("istatus", "active");
        req.put("nopagination", true);

        JsonNode resp = MAPPER.readTree(source.post(LIST_URL, MAPPER.writeValueAsString(req)));
        if (resp == null || !resp.has("data") || !resp.get("data").isArray()) {
            throw new IOException("the cloud answered without an item list");
        }
        List<StockItem> all = StockApiHandler.parseProductRows(resp.get("data"));
        if (menuRef == null || menuRef.isEmpty()) return all;

        Set<String> refs;
        try {
            Map<String, Object> mreq = new LinkedHashMap<String, Object>();
            mreq.put("oid", oid);
            mreq.put("id", menuRef);
            refs = StockApiHandler.parseMenuItemRefs(
                    MAPPER.readTree(source.post(MENU_URL, MAPPER.writeValueAsString(mreq))));
        } catch (Exception e) {
            // Without the menu, every active item is used. The next pull tries the menu again.
            LOGGER.info("Menu items not read, using all active items (" + e.getClass().getSimpleName() + ")");
            return all;
        }
        // An empty menu is treated like no menu: every active item is kept.
        if (refs.isEmpty()) return all;
        List<StockItem> in = new ArrayList<StockItem>();
        for (StockItem si : all) {
            // Menu references are matched against the text form of the cloud id. An item with a
            // null id becomes "null" and so does not match a numeric reference.
            if (refs.contains(String.valueOf(si.getId()))) in.add(si);
        }
        return in;
    }

    /** One pull: fetch, signature-compare, store only the changed/new rows. */
    static void pullOnce(long oid, String cloudTenant, String uid, String menuRef) throws Exception {
        if (running) return;
        running = true;
        lastAttempt = System.currentTimeMillis();
        boolean okRun = false;
        try {
            List<StockItem> items = fetch(oid, uid, menuRef);
            // The state file, the local count and the stored rows all use the local tenant name
            // from TenantMerge, not the cloud name.
            String local = TenantMerge.itemTenant(cloudTenant);
            // An empty answer leaves local rows and the state file as they are. It only records
            // the success.
            if (items.isEmpty()) {
                // An empty list is a real answer, not a failure.
                lastChanged = 0;
                itemCount = 0;
                lastSuccess = System.currentTimeMillis();
                lastError = "";
                okRun = true;
                stateLog("empty", "Item catalogue pulled: the cloud has no active items for this licence");
                return;
            }
            Map<String, String> prints = new LinkedHashMap<String, String>();
            for (StockItem si : items) {
                // Items with no name are left out of the prints, the signature and itemCount.
                if (si == null || si.getName() == null || si.getName().trim().isEmpty()) continue;
                prints.put(itemKey(si), fingerprint(si));
            }
            String sig = signature(prints);
            ObjectNode prior = readState(oid, local);
            boolean same = prior != null && sig.equals(prior.path("signature").asText(""));
            if (same) {
                int have = store.localCount(local);
                // A matching signature is trusted only if enough cloud-origin rows are still
                // present locally. For example, 120 prints but 118 local rows falls through to the
                // per-item check, which stores the missing ones again.
                if (have >= prints.size()) {
                    lastChanged = 0;
                    itemCount = prints.size();
                    lastSuccess = System.currentTimeMillis();
                    lastError = "";
                    okRun = true;
                    writeState(oid, local, sig, prints);
                    stateLog("unchanged:" + sig, "Item catalogue unchanged, " + prints.size() + " items already on this PC");
                    return;
                }
            }

            // An item is skipped only if its earlier print matches, it has a positive id, and
            // Store still finds it locally. The local check is what lets an item whose store
            // failed last time be tried again, even though its print was saved.
            JsonNode oldPrints = prior == null ? null : prior.get("prints");
            List<StockItem> todo = new ArrayList<StockItem>();
            for (StockItem si : items) {
                if (si == null || si.getName() == null || si.getName().trim().isEmpty()) continue;
                // Inactive items are not stored, but they still count in prints, the signature and
                // itemCount.
                if ("inactive".equalsIgnoreCase(si.getStatus())) continue;
                String k = itemKey(si);
                boolean unchangedItem = oldPrints != null
                        && prints.get(k).equals(oldPrints.path(k).asText(""))
                        && si.getId() != null && si.getId() > 0
                        && store.localHas(si, local);
                if (!unchangedItem) todo.add(si);
            }

            int done = 0;
            for (int i = 0; i < todo.size(); i++) {
                StockItem si = todo.get(i);
                // The cloud id is carried as the local source reference.
                si.setSourceRef(si.getId() == null ? -1L : si.getId());
                si.setTenantName(local);
                si.setSource("mibevel");
                si.setSyncStatus("complete");
                if (si.getParentName() == null) si.setParentName("");
                if (si.getDescription() == null) si.setDescription("");
                if (si.getGstApplicableDate() == null) si.setGstApplicableDate("");
                if (si.getStype() == null || si.getStype().trim().isEmpty()) si.setStype("buy.sell");
                // A single item that fails is logged and skipped. The pull still succeeds, and
                // done counts only the items that were stored.
                try {
                    store.process(si);
                    done++;
                } catch (Throwable e) {
                    LOGGER.warn("Item [" + si.getName() + "] not stored: " + e.getClass().getSimpleName());
                }
                if ((i + 1) % BATCH == 0) Thread.sleep(BATCH_PAUSE_MS);
            }
            lastChanged = done;
            itemCount = prints.size();
            lastSuccess = System.currentTimeMillis();
            lastError = "";
            okRun = true;
            writeState(oid, local, sig, prints);
            stateLog("done:" + sig, "Item catalogue pulled: " + prints.size() + " items, " + done + " stored or updated");
        } finally {
            running = false;
            if (!okRun && lastError.isEmpty()) lastError = "pull did not finish";
        }
    }

    /** How many cloud-origin items the local company already holds. */
    static int localCount(String tenant) {
        // Only rows with oref > 0, that is cloud-origin rows, are counted. Any error counts as 0,
        // which rules out the unchanged shortcut and forces the per-item path.
        try {
            Connection c = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM STOCK_DEF WHERE tenant_name = ? AND oref > 0");
            try {
                ps.setString(1, tenant);
                ResultSet rs = ps.executeQuery();
                try {
                    return rs.next() ? rs.getInt(1) : 0;
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Looks up by remote id when one is present, otherwise by name. A hit needs a real local id
     * and a positive source reference. Any error returns false, so the item is stored again.
     */
    static boolean localHas(StockItem si, String local) {
        try {
            String rid = si.getRemoteId() == null ? "" : si.getRemoteId().trim();
            if (!rid.isEmpty()) {
                StockItem l = StockManager.loadByRemoteId(rid, local);
                return l.getId() != -1L && l.getSourceRef() > 0;
            }
            StockItem l = StockManager.loadByName(si.getName(), local);
            return l.getId() != -1L && l.getSourceRef() > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Current catalogue pull state. */
    public static Map<String, Object> state() {
        // interval_hours uses whole-hour division of the current interval in milliseconds.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("running", running);
        m.put("last_success", lastSuccess);
        m.put("last_attempt", lastAttempt);
        m.put("item_count", itemCount);
        m.put("last_changed", lastChanged);
        m.put("last_error", lastError);
        m.put("interval_hours", intervalMs() / 3600000L);
        return m;
    }

    /**
     * Every cloud request made by fetch goes through the static source field of this type.
     */
    interface Source {
        String post(String url, String body) throws IOException;
    }

    /**
     * pullOnce stores items, counts local rows and checks for a local row only through the static
     * store field of this type.
     */
    interface Store {
        void process(StockItem si);

        int localCount(String tenant);

        boolean localHas(StockItem si, String tenant);
    }
}
