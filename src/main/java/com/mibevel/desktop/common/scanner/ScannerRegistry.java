/*
 * Keeps an in-memory table of switchable background jobs keyed by identifier, mirrored to a
 * current-state table and a capped change-log table on whatever connection the supplier returns.
 * Registration loads a stored row or writes a default one, so a job switched off before a restart
 * comes back off. Two control paths change the on/off flag: the local path can override anything,
 * while the remote path may only turn on what a remote command turned off, and its refusals are
 * logged. Runs report back through started, finished and nextRun. The reporting methods read the
 * in-memory entries, except changes, which queries the log table. The registry monitor guards the
 * map and each state change, and Entry fields are volatile so unlocked readers still see fresh
 * values.
 */
package com.mibevel.desktop.common.scanner;

import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The single register of background jobs that can be switched off - the
 * "scanners". Each scanner registers here instead of having its own on/off
 * setting, and can be turned on or off either on this PC or by a remote
 * command. A scanner turned off on this PC cannot be turned back on by a
 * remote command, and a turned-off scanner refuses to be run on demand.
 *
 * State lives in two tables of the local database (the current state and a
 * change log), so it survives restarts.
 */
public final class ScannerRegistry {

    private static final Log LOGGER = LogFactory.getLog(ScannerRegistry.class);

    // Stable identifiers; each scanner's stored state is kept under its identifier.
    public static final String VOUCHERS = "vouchers";
    public static final String MASTERS = "masters";
    public static final String LEDGER_BALANCES = "ledger_balances";
    public static final String GODOWN_STOCK = "godown_stock";
    public static final String REPORTS = "reports";
    public static final String EWAY_BILLS = "eway_bills";

    /**
     * Besides being a disabledBy reason, LOCAL and REMOTE are also the changedBy values and the
     * actor column values in the change log.
     */
    public static final String LOCAL = "local";     // off because the local PC turned it off
    public static final String REMOTE = "remote";   // off because a remote command turned it off

    /**
     * Values of lastResult; RESULT_NEVER stays until a run finishes, and finished() stores
     * RESULT_OK when it is given a null result.
     */
    public static final String RESULT_NEVER = "never";
    public static final String RESULT_OK = "ok";
    public static final String RESULT_FAILED = "failed";
    public static final String RESULT_PARTIAL = "partial";
    public static final String RESULT_NOTHING = "nothing";

    /**
     * Cap on the stored lastDetail; finished() trims the text and cuts it to this many characters,
     * which fits inside the 400-character last_detail column.
     */
    static final int DETAIL_MAX = 300;
    /**
     * audit() deletes every row at or below the id of the 501st newest row, so 500 rows remain
     * after each insert.
     */
    static final int AUDIT_KEEP = 500;   // history is trimmed so the table stays small

    /** Thrown when a request is declined; the text explains why. */
    public static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Refused(String message) {
            super(message);
        }
    }

    /**
     * Process-wide registry using the default connection supplier and the system clock; tests
     * build separate instances through forTest.
     */
    public static final ScannerRegistry INSTANCE = new ScannerRegistry();

    /** One registered job. Mutable - guarded by {@code this} in the registry. */
    public static final class Entry {
        public final String key;
        public final String name;
        public final String description;
        volatile Runnable runner;             // null => can be turned off but not run on demand
        /**
         * Every mutable field is volatile, so readers that skip the registry lock, such as isOn
         * and the run-now thread clearing running, see the latest write.
         */
        volatile boolean enabled = true;
        volatile String disabledBy = "";      // LOCAL, REMOTE, or "" while on
        /**
         * Epoch milliseconds from the registry clock, as are lastRunAt, lastEndAt and nextRunAt; 0
         * means not set yet.
         */
        volatile long changedAt;
        volatile String changedBy = "";
        volatile long lastRunAt;
        volatile long lastEndAt;
        volatile String lastResult = RESULT_NEVER;
        volatile String lastDetail = "";
        volatile long nextRunAt;              // 0 when unknown
        /**
         * Set by runNow under the lock and by started(); cleared by finished() and by the run-now
         * thread when its task ends.
         */
        volatile boolean running;

        Entry(String key, String name, String description) {
            this.key = key;
            this.name = name;
            this.description = description;
        }

        public boolean enabled() {
            return enabled;
        }

        public String disabledBy() {
            return disabledBy;
        }

        public String lastResult() {
            return lastResult;
        }

        public String lastDetail() {
            return lastDetail;
        }

        public long nextRunAt() {
            return nextRunAt;
        }

        public boolean running() {
            return running;
        }
    }

    /**
     * Insertion-ordered, so list, summary, describe and the error text in known() show scanners in
     * registration order. Every access happens while holding the registry monitor.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /** Supplies the connection the scanner state is kept on. */
    private volatile Supplier<Connection> db = ActiveConnectionFactory::getLongRunningLocalConnection;
    /**
     * Replaced by forTest so tests can control the time values that land in both tables.
     */
    private volatile LongSupplier clock = System::currentTimeMillis;
    private volatile boolean sqlite = true;   // settled once the real driver is seen
    /**
     * Read without the lock in conn() as the fast path of a double-checked test; volatile makes
     * the write after table creation visible to other threads.
     */
    private volatile boolean tablesReady;

    /**
     * Cached pool of daemon threads, so each on-demand run gets its own thread and none of them
     * keeps the JVM alive at exit.
     */
    private final ExecutorService runNow = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "scanner-run-now");
        t.setDaemon(true);
        return t;
    });

    /**
     * Package-private, so outside code goes through INSTANCE or forTest.
     */
    ScannerRegistry() {
    }

    /** Test seam - builds a registry wired to the given connection and clock. */
    public static ScannerRegistry forTest(Supplier<Connection> db, LongSupplier clock) {
        // sqlite and tablesReady keep their defaults, so the given connection is probed and its
        // tables created on first use.
        ScannerRegistry r = new ScannerRegistry();
        r.db = db;
        r.clock = clock;
        return r;
    }

    public long now() {
        return clock.getAsLong();
    }

    /** Creates the two state tables on the given connection. Safe to run again. */
    public static void ensureTables(Connection conn, boolean sqlite) {
        try (Statement st = conn.createStatement()) {
            // The SQLite branch uses quoted identifiers, AUTOINCREMENT ids and TEXT columns; the
            // other branch uses backticks, InnoDB and sized varchar columns whose widths the cuts
            // in audit() and finished() stay within.
            if (sqlite) {
                st.execute("CREATE TABLE IF NOT EXISTS \"scanner_state\" ("
                        + "\"scanner_key\" TEXT NOT NULL PRIMARY KEY, "
                        + "\"enabled\" INTEGER NOT NULL DEFAULT 1, "
                        + "\"disabled_by\" TEXT NOT NULL DEFAULT '', "
                        + "\"changed_at\" INTEGER NOT NULL DEFAULT 0, "
                        + "\"changed_by\" TEXT NOT NULL DEFAULT '', "
                        + "\"last_run_at\" INTEGER NOT NULL DEFAULT 0, "
                        + "\"last_end_at\" INTEGER NOT NULL DEFAULT 0, "
                        + "\"last_result\" TEXT NOT NULL DEFAULT 'never', "
                        + "\"last_detail\" TEXT NOT NULL DEFAULT '', "
                        + "\"next_run_at\" INTEGER NOT NULL DEFAULT 0)");
                // The id column gives insertion order, which changes() and the trimming in audit()
                // use instead of the at timestamp.
                st.execute("CREATE TABLE IF NOT EXISTS \"scanner_audit\" ("
                        + "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "\"at\" INTEGER NOT NULL DEFAULT 0, "
                        + "\"scanner_key\" TEXT NOT NULL DEFAULT '', "
                        + "\"action\" TEXT NOT NULL DEFAULT '', "
                        + "\"actor\" TEXT NOT NULL DEFAULT '', "
                        + "\"actor_detail\" TEXT NOT NULL DEFAULT '', "
                        + "\"old_state\" TEXT NOT NULL DEFAULT '', "
                        + "\"new_state\" TEXT NOT NULL DEFAULT '', "
                        + "\"detail\" TEXT NOT NULL DEFAULT '')");
            } else {
                st.execute("CREATE TABLE IF NOT EXISTS `scanner_state` ("
                        + "`scanner_key` varchar(60) NOT NULL, "
                        + "`enabled` int NOT NULL DEFAULT 1, "
                        + "`disabled_by` varchar(20) NOT NULL DEFAULT '', "
                        + "`changed_at` bigint NOT NULL DEFAULT 0, "
                        + "`changed_by` varchar(200) NOT NULL DEFAULT '', "
                        + "`last_run_at` bigint NOT NULL DEFAULT 0, "
                        + "`last_end_at` bigint NOT NULL DEFAULT 0, "
                        + "`last_result` varchar(20) NOT NULL DEFAULT 'never', "
                        + "`last_detail` varchar(400) NOT NULL DEFAULT '', "
                        + "`next_run_at` bigint NOT NULL DEFAULT 0, "
                        + "PRIMARY KEY (`scanner_key`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
                st.execute("CREATE TABLE IF NOT EXISTS `scanner_audit` ("
                        + "`id` bigint NOT NULL AUTO_INCREMENT, "
                        + "`at` bigint NOT NULL DEFAULT 0, "
                        + "`scanner_key` varchar(60) NOT NULL DEFAULT '', "
                        + "`action` varchar(40) NOT NULL DEFAULT '', "
                        + "`actor` varchar(20) NOT NULL DEFAULT '', "
                        + "`actor_detail` varchar(200) NOT NULL DEFAULT '', "
                        + "`old_state` varchar(40) NOT NULL DEFAULT '', "
                        + "`new_state` varchar(40) NOT NULL DEFAULT '', "
                        + "`detail` varchar(400) NOT NULL DEFAULT '', "
                        + "PRIMARY KEY (`id`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci");
            }
        } catch (Exception e) {
            // Failure is only logged; conn() still marks the tables ready afterwards, and later
            // statements then log their own errors.
            LOGGER.error("Error creating the scanner tables [" + e.getMessage() + "]");
        }
    }

    /**
     * Returns the supplier's connection, and the first time it is non-null decides the dialect and
     * creates the tables; a null connection is returned as is, and every caller then skips its
     * database work.
     */
    private Connection conn() {
        Connection c = db.get();
        if (c != null && !tablesReady) {
            // Double-checked: only one thread probes and creates, while the others wait and then
            // find tablesReady already set.
            synchronized (this) {
                if (!tablesReady) {
                    try {
                        // The configured setting is the first guess, with SQLite assumed if it
                        // cannot be read; the connection's own metadata below overrides it when
                        // available.
                        sqlite = ConnectionManager.isSqlite();
                    } catch (Throwable t) {
                        sqlite = true;
                    }
                    // Ask the connection itself which database it is.
                    try {
                        String product = c.getMetaData().getDatabaseProductName();
                        // A missing product name counts as SQLite; a product name such as MySQL
                        // gives false and selects the backtick DDL.
                        sqlite = product == null || product.toLowerCase().contains("sqlite");
                    } catch (Exception ignore) {
                        // keep the flag as is
                    }
                    ensureTables(c, sqlite);
                    tablesReady = true;
                }
            }
        }
        return c;
    }

    // ----------------------------------------------------------------
    //                      registration + the gate
    // ----------------------------------------------------------------

    /**
     * Adds a scanner and restores its stored on/off state. Re-registering an
     * existing key only refreshes the runner - the stored state stands, which
     * is what keeps a switched-off scanner off.
     */
    public synchronized Entry register(String key, String name, String description, Runnable runner) {
        // Only a first registration touches the database; later calls keep the in-memory entry, so
        // their name and description arguments have no effect.
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry(key, name, description);
            entries.put(key, e);
            // load runs while the monitor is held, so no other thread can reach the entry before
            // its stored state is applied.
            load(e);
        }
        // A null runner leaves an earlier runner in place, so a later registration without one
        // does not remove run-on-demand.
        if (runner != null) {
            e.runner = runner;
        }
        return e;
    }

    /**
     * Exact lookup with no trimming, unlike known().
     */
    public synchronized Entry entry(String key) {
        return entries.get(key);
    }

    /**
     * A copy, so callers can iterate without holding the lock.
     */
    public synchronized List<String> keys() {
        return new ArrayList<>(entries.keySet());
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /** True when the scanner should run. Safe for a key nothing has registered. */
    public boolean isOn(String key) {
        Entry e;
        synchronized (this) {
            e = entries.get(key);
        }
        // Unknown keys count as on, so a job that checks before registering still runs; enabled is
        // read outside the lock, relying on volatile.
        return e == null || e.enabled;
    }

    /**
     * Trims the key first and lists every registered key in the error; for example, " masters "
     * finds masters. Callers hold the monitor, because the map is read here without locking.
     */
    private Entry known(String key) {
        Entry e = key == null ? null : entries.get(key.trim());
        if (e == null) {
            throw new IllegalArgumentException("There is no scanner called '" + (key == null ? "" : key.trim())
                    + "'. Known scanners: " + String.join(", ", entries.keySet()));
        }
        return e;
    }

    static String state(Entry e) {
        // Gives on, off_local or off_remote for the change log; an off entry with an empty reason
        // shows as local, matching how setRemote treats it.
        return e.enabled ? "on" : "off_" + (e.disabledBy.isEmpty() ? "local" : e.disabledBy);
    }

    // ----------------------------------------------------------------
    //                  the two control paths
    // ----------------------------------------------------------------

    /**
     * The local path. Always wins: if the local PC turned something off,
     * nothing remote can turn it back on.
     */
    public synchronized String setLocal(String key, boolean on, String who) {
        Entry e = known(key);
        String before = state(e);
        // An on request for an entry that is already on is a no-op. An off request for an entry a
        // remote command turned off goes ahead. For example, enabled=false, disabledBy=remote,
        // on=false turns the entry into off_local, after which a remote command can no longer turn
        // it on.
        if (on == e.enabled && (on || LOCAL.equals(e.disabledBy))) {
            return e.name + " is already " + (on ? "on" : "off");
        }
        // Flag, reason and time change together under the lock; the row is saved before the log
        // entry is written.
        e.enabled = on;
        e.disabledBy = on ? "" : LOCAL;
        e.changedAt = now();
        e.changedBy = LOCAL;
        save(e);
        audit(e, on ? "turned_on" : "turned_off", LOCAL, who, before, state(e), on ? "Turned on on this PC" : "Turned off on this PC");
        LOGGER.info("Scanner [" + key + "] turned " + (on ? "on" : "off") + " on this PC by [" + who + "]");
        return e.name + " is now " + (on ? "on" : "off");
    }

    /**
     * The remote path. Turning a scanner on is refused when the local PC
     * turned it off; the refusal is recorded in the change log.
     */
    public synchronized String setRemote(String key, boolean on, String who) {
        Entry e = known(key);
        String before = state(e);
        // Unlike the local path, a remote off on an entry already off locally is a no-op, so it
        // cannot replace the local reason.
        if (on == e.enabled) {
            return e.name + " is already " + (on ? "on" : "off");
        }
        // Reached with on=true only when the entry is off; any reason other than remote, including
        // an empty one, counts as a local switch-off. The refusal is logged with identical before
        // and after states, and nothing is saved.
        if (on && !REMOTE.equals(e.disabledBy)) {
            // changedAt is 0 when the state never changed, and then the date is left out of the
            // message.
            String when = e.changedAt > 0 ? " on " + fmt(e.changedAt) : "";
            String why = "Refused: the customer turned off '" + e.name + "' on their PC" + when
                    + ". Only the customer can turn it back on, in TallyPlug on that PC.";
            audit(e, "turn_on_refused", REMOTE, who, before, before, why);
            LOGGER.warn("Remote request to turn on scanner [" + key + "] refused: the customer turned it off on this PC");
            throw new Refused(why);
        }
        e.enabled = on;
        e.disabledBy = on ? "" : REMOTE;
        e.changedAt = now();
        e.changedBy = REMOTE;
        save(e);
        audit(e, on ? "turned_on" : "turned_off", REMOTE, who, before, state(e), on ? "Turned on by a remote command" : "Turned off by a remote command");
        LOGGER.info("Scanner [" + key + "] turned " + (on ? "on" : "off") + " by a remote command [" + who + "]");
        return e.name + " is now " + (on ? "on" : "off");
    }

    /**
     * Starts one scanner run right away on a background thread and returns at
     * once. Refused when the scanner is switched off or cannot be run on demand.
     */
    public String runNow(String key, String actor, String who) {
        Entry e;
        Runnable r;
        // Checking and marking running happen in one locked block, so two concurrent calls cannot
        // both start the runner; the second one gets the already-running reply.
        synchronized (this) {
            e = known(key);
            if (!e.enabled) {
                throw new Refused("'" + e.name + "' is turned off, so it was not run. Turn it on first.");
            }
            if (e.running) {
                return e.name + " is already running";
            }
            r = e.runner;
            if (r == null) {
                throw new Refused("'" + e.name + "' cannot be run on demand on this agent.");
            }
            e.running = true;
            audit(e, "run_now", actor, who, state(e), state(e), REMOTE.equals(actor) ? "Run started by a remote command" : "Run started on this PC");
        }
        // Submitted after the lock is released, so the runner never executes while holding the
        // registry monitor.
        runNow.submit(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // An escaping error is recorded as a failed run naming only the exception class; a
                // normal return records no result here.
                finished(key, RESULT_FAILED, "The run stopped with an error: " + t.getClass().getSimpleName());
            } finally {
                // Cleared even though finished() may already have done it, so the scanner is free
                // for the next run-now even if recording the failure throws.
                e.running = false;
            }
        });
        return e.name + " started";
    }

    // ----------------------------------------------------------------
    //                        recorded by the runs
    // ----------------------------------------------------------------

    public void started(String key) {
        Entry e = entry(key);
        // Unknown keys are ignored here and in finished() and nextRun(), so reports for
        // unregistered jobs return quietly.
        if (e == null) {
            return;
        }
        e.running = true;
        e.lastRunAt = now();
        save(e);
    }

    public void finished(String key, String result, String detail) {
        Entry e = entry(key);
        if (e == null) {
            return;
        }
        // Runs without the monitor; the field writes rely on volatile, and save() takes the lock
        // for the database write.
        e.running = false;
        e.lastEndAt = now();
        // A finish with no recorded start uses the end time as the start too, so the entry never
        // shows an end without a start.
        if (e.lastRunAt == 0) {
            e.lastRunAt = e.lastEndAt;
        }
        e.lastResult = result == null ? RESULT_OK : result;
        String d = detail == null ? "" : detail.trim();
        // For example, a 450-character detail is stored as its first 300 characters.
        e.lastDetail = d.length() > DETAIL_MAX ? d.substring(0, DETAIL_MAX) : d;
        save(e);
    }

    public void nextRun(String key, long at) {
        Entry e = entry(key);
        if (e == null) {
            return;
        }
        // Writes only when the time changes, so a caller that reports the same next time
        // repeatedly causes no extra database writes.
        if (e.nextRunAt != at) {
            e.nextRunAt = at;
            save(e);
        }
    }

    // ----------------------------------------------------------------
    //                            reporting
    // ----------------------------------------------------------------

    /** The full state of every scanner. */
    public synchronized List<Map<String, Object>> list() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", e.key);
            m.put("name", e.name);
            m.put("description", e.description);
            m.put("enabled", e.enabled);
            m.put("disabled_by", e.disabledBy);
            // True only when the entry is off with the local reason, which is the case a remote
            // command cannot undo.
            m.put("disabled_locally", !e.enabled && LOCAL.equals(e.disabledBy));
            m.put("changed_at", e.changedAt);
            m.put("changed_by", e.changedBy);
            m.put("last_run_at", e.lastRunAt);
            m.put("last_end_at", e.lastEndAt);
            m.put("last_result", e.lastResult);
            m.put("last_detail", e.lastDetail);
            // An off scanner reports 0 as its next run, while the stored nextRunAt is kept
            // unchanged in the entry.
            m.put("next_run_at", e.enabled ? e.nextRunAt : 0L);
            m.put("running", e.running);
            m.put("can_run_now", e.runner != null);
            out.add(m);
        }
        return out;
    }

    /** A shorter per-scanner state. */
    public synchronized List<Map<String, Object>> summary() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", e.key);
            m.put("on", e.enabled);
            m.put("off_by", e.disabledBy);
            m.put("changed_at", e.changedAt);
            m.put("last_run_at", e.lastRunAt);
            m.put("last_result", e.lastResult);
            m.put("next_run_at", e.enabled ? e.nextRunAt : 0L);
            out.add(m);
        }
        return out;
    }

    /** One-line summary of all scanners. */
    public synchronized String describe() {
        if (entries.isEmpty()) {
            return "this agent has no scanners";
        }
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries.values()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.key).append('=');
            // Produces parts such as vouchers=on, last ok or masters=off (remote), last failed; an
            // empty reason prints as local.
            sb.append(e.enabled ? "on" : "off (" + (e.disabledBy.isEmpty() ? LOCAL : e.disabledBy) + ")");
            sb.append(", last ").append(e.lastResult);
            // A lastEndAt of 0 means no run has finished, so no time is printed.
            if (e.lastEndAt > 0) {
                sb.append(' ').append(fmt(e.lastEndAt));
            }
            if (e.enabled && e.nextRunAt > 0) {
                sb.append(", next ").append(fmt(e.nextRunAt));
            }
        }
        return sb.toString();
    }

    /** Recent state changes, newest first. */
    public List<Map<String, Object>> changes(int limit) {
        List<Map<String, Object>> out = new ArrayList<>();
        // The connection is fetched before locking; the query then runs under the monitor so names
        // are read from the map consistently.
        Connection c = conn();
        if (c == null) {
            return out;
        }
        synchronized (this) {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT at, scanner_key, action, actor, actor_detail, old_state, new_state, detail"
                            + " FROM scanner_audit ORDER BY id DESC LIMIT ?")) {
                // Clamped to 1..200; for example, 0 gives 1 and 500 gives 200.
                ps.setInt(1, Math.max(1, Math.min(limit, 200)));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        String key = rs.getString("scanner_key");
                        Entry e = entries.get(key);
                        m.put("at", rs.getLong("at"));
                        m.put("key", key);
                        // A logged key that is no longer registered falls back to the key as its
                        // name.
                        m.put("name", e == null ? key : e.name);
                        m.put("action", rs.getString("action"));
                        m.put("actor", rs.getString("actor"));
                        m.put("actor_detail", rs.getString("actor_detail"));
                        m.put("old_state", rs.getString("old_state"));
                        m.put("new_state", rs.getString("new_state"));
                        m.put("detail", rs.getString("detail"));
                        out.add(m);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error reading the scanner change log [" + e.getMessage() + "]");
            }
        }
        return out;
    }

    /** Describes the user of this PC, for the change log. */
    public static String localUser() {
        // Reads the JVM user.name property; a blank or missing value gives the plain label.
        String u = System.getProperty("user.name", "").trim();
        return u.isEmpty() ? "TallyPlug app on this PC" : "TallyPlug app on this PC (Windows user " + u + ")";
    }

    // ----------------------------------------------------------------
    //                          persistence
    // ----------------------------------------------------------------

    private void load(Entry e) {
        Connection c = conn();
        // A null connection leaves the entry at its in-memory defaults and writes nothing.
        if (c == null) {
            return;
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM scanner_state WHERE scanner_key=?")) {
            ps.setString(1, e.key);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    e.enabled = rs.getInt("enabled") != 0;
                    // An off row with an empty reason is read as a local switch-off.
                    e.disabledBy = e.enabled ? "" : nz(rs.getString("disabled_by"), LOCAL);
                    e.changedAt = rs.getLong("changed_at");
                    e.changedBy = nz(rs.getString("changed_by"), "");
                    e.lastRunAt = rs.getLong("last_run_at");
                    e.lastEndAt = rs.getLong("last_end_at");
                    e.lastResult = nz(rs.getString("last_result"), RESULT_NEVER);
                    e.lastDetail = nz(rs.getString("last_detail"), "");
                    e.nextRunAt = rs.getLong("next_run_at");
                    if (!e.enabled) {
                        LOGGER.info("Scanner [" + e.key + "] stays off (turned off "
                                + (REMOTE.equals(e.disabledBy) ? "by a remote command" : "on this PC") + ")");
                    }
                    return;
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error reading the state of scanner [" + e.key + "] [" + ex.getMessage() + "]");
            // A read error returns too, so a stored row that failed to read is not overwritten
            // with defaults.
            return;
        }
        // Nothing stored yet - write the default row.
        save(e);
    }

    /**
     * Writes the whole entry each time; REPLACE INTO, accepted by both SQLite and MySQL, inserts
     * the row or replaces the one with the same scanner_key. Synchronized so writes from run
     * threads do not interleave on the shared connection.
     */
    private synchronized void save(Entry e) {
        Connection c = conn();
        if (c == null) {
            return;
        }
        String sql = "REPLACE INTO scanner_state (scanner_key, enabled, disabled_by, changed_at,"
                + " changed_by, last_run_at, last_end_at, last_result, last_detail, next_run_at)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, e.key);
            ps.setInt(2, e.enabled ? 1 : 0);
            ps.setString(3, e.disabledBy);
            ps.setLong(4, e.changedAt);
            ps.setString(5, e.changedBy);
            ps.setLong(6, e.lastRunAt);
            ps.setLong(7, e.lastEndAt);
            ps.setString(8, e.lastResult);
            ps.setString(9, e.lastDetail);
            ps.setLong(10, e.nextRunAt);
            ps.executeUpdate();
        } catch (Exception ex) {
            LOGGER.error("Error saving the state of scanner [" + e.key + "] [" + ex.getMessage() + "]");
        }
    }

    /**
     * Called from inside the locked control paths; inserts one log row, then trims old rows, and
     * skips the trim if the insert failed.
     */
    private void audit(Entry e, String action, String actor, String who, String before, String after, String detail) {
        Connection c = conn();
        if (c == null) {
            return;
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO scanner_audit (at, scanner_key, action, actor, actor_detail, old_state, new_state, detail)"
                        + " VALUES (?,?,?,?,?,?,?,?)")) {
            ps.setLong(1, now());
            ps.setString(2, e.key);
            ps.setString(3, action);
            ps.setString(4, actor);
            // Cut to the actor_detail and detail widths of the MySQL schema.
            ps.setString(5, cut(who, 200));
            ps.setString(6, before);
            ps.setString(7, after);
            ps.setString(8, cut(detail, 400));
            ps.executeUpdate();
        } catch (Exception ex) {
            LOGGER.error("Error writing the scanner change log [" + ex.getMessage() + "]");
            return;
        }
        // Keep only the newest AUDIT_KEEP rows of history.
        try (Statement st = c.createStatement()) {
            // The inner SELECT finds the id just past the newest AUDIT_KEEP rows, and everything
            // at or below it is deleted. It is wrapped in the derived table old_rows because MySQL
            // does not let a DELETE subquery read its own target table directly.
            st.executeUpdate("DELETE FROM scanner_audit WHERE id <="
                    + " (SELECT id FROM (SELECT id FROM scanner_audit ORDER BY id DESC LIMIT 1 OFFSET " + AUDIT_KEEP + ") AS old_rows)");
        } catch (Exception ignore) {
            // Trimming is housekeeping - its failure must not lose a change.
        }
    }

    private static String nz(String s, String d) {
        // Null and empty are treated alike; for example, nz("", "local") gives local.
        return s == null || s.isEmpty() ? d : s;
    }

    private static String cut(String s, int n) {
        // Null becomes empty; for example, a 250-character who is cut to 200.
        String v = s == null ? "" : s;
        return v.length() > n ? v.substring(0, n) : v;
    }

    static String fmt(long ms) {
        // SimpleDateFormat is not thread-safe, so a new one is built per call; it formats in the
        // JVM default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
    }
}
