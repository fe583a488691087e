package com.mibevel.desktop.common.licence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.common.util.CurrencyMaster;

import java.io.IOException;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pulls the currency master (name, symbol, country, flag) from the cloud once a day into the
 * local currency_def table and installs it into CurrencyMaster. All the work runs on one
 * thread. A failed pull leaves the table untouched and is retried after RETRY_MS.
 */
public final class CurrencyMasterPuller {

    private static final Log LOGGER = LogFactory.getLog(CurrencyMasterPuller.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final long RETRY_MS = 5L * 60 * 1000;

    private static final Object LOCK = new Object();

    /**
     * There is one thread, so cycles never overlap and each one schedules the next.
     */
    private static final ScheduledExecutorService TIMER
            = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "currency-master-pull");
            t.setDaemon(true);
            return t;
        }
    });

    static final String URL
            = "https://api.vendor.example/api/static/currency_flags.php";

    /** The POST the pull goes through; package access so tests can replace it. */
    interface Source {
        String post(String url, String body) throws IOException;
    }

    static Source source = new Source() {
        public String post(String url, String body) throws IOException {
            return LicenceSession.post(url, body, 30000);
        }
    };

    /** Opens the local database; package access so tests can replace it. */
    interface Connections {
        Connection open() throws Exception;
    }

    static Connections connections = new Connections() {
        public Connection open() throws Exception {
            return ConnectionManager.getLocalDBConnection();
        }
    };

    /**
     * This flag is read and written only under LOCK. It is never reset, so later calls to ensure
     * do nothing.
     */
    private static boolean started;
    private static volatile boolean running;
    private static volatile long lastSuccess;
    private static volatile long lastAttempt;
    private static volatile int rowCount;
    private static volatile String lastError = "";

    private CurrencyMasterPuller() {}

    /** Starts the pull cycle, once per run. */
    public static void ensure() {
        synchronized (LOCK) {
            if (started) return;
            started = true;
        }
        // The first cycle runs on the timer thread, not under the lock.
        TIMER.execute(new Runnable() {
            public void run() { cycle(); }
        });
    }

    private static void cycle() {
        // A day is 86400000 ms; the retry gap is 300000 ms.
        long next = DAY_MS;
        try {
            // loadCache swallows its own errors, so only a pull failure reaches the catch and
            // shortens the wait.
            loadCache(); // the stored copy is shown even when the pull fails
            pullOnce();
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            LOGGER.info("Currency master not refreshed, local copy kept: " + lastError);
            next = RETRY_MS;
        }
        // Success waits a day, a failure retries sooner.
        TIMER.schedule(new Runnable() {
            public void run() { cycle(); }
        }, next, TimeUnit.MILLISECONDS);
    }

    /**
     * Parses the cloud's list into one row per ISO code. Non-ISO codes are skipped; a
     * repeated code replaces the earlier row only when it has a flag the earlier one lacks.
     */
    static List<CurrencyMaster.Row> parse(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        // A non-array or empty answer throws, which leaves the table untouched and brings the
        // retry forward.
        if (root == null || !root.isArray() || root.size() == 0) {
            throw new IOException("the cloud answered without a currency list");
        }
        Map<String, CurrencyMaster.Row> out = new LinkedHashMap<String, CurrencyMaster.Row>();
        for (JsonNode n : root) {
            // "currency" wins over "code", and "country_code" wins over "country".
            String code = n.path("currency").asText(n.path("code").asText("")).trim();
            if (!CurrencyCodes.isIso(code)) continue;
            CurrencyMaster.Row r = new CurrencyMaster.Row(code,
                    n.path("name").asText(""), n.path("symbol").asText(""),
                    n.path("country_code").asText(n.path("country").asText("")),
                    n.path("flag").isNull() ? "" : n.path("flag").asText("")); // a null flag counts as empty
            CurrencyMaster.Row prior = out.get(r.code);
            // For two USD rows, a flagless first row is replaced by a flagged second. A flagged
            // first row is kept whatever follows, and of two flagless rows the first is kept. A
            // replaced row keeps its first-seen position in the LinkedHashMap.
            if (prior != null && (!prior.flag.isEmpty() || r.flag.isEmpty())) continue;
            out.put(r.code, r);
        }
        if (out.isEmpty()) throw new IOException("the currency list had no usable rows");
        return new ArrayList<CurrencyMaster.Row>(out.values());
    }

    /**
     * Updates the non-empty fields of each row or inserts it, then fills a blank stored name
     * from the built-in currency names. All in one transaction.
     */
    static void upsert(Connection c, List<CurrencyMaster.Row> rows) throws Exception {
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        // Every row touched in this call gets the same update_date.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // For each field, a blank value keeps the stored one, so the cloud can never blank a
        // field. update_date is always set.
        try (PreparedStatement up = c.prepareStatement(
                "UPDATE currency_def SET name = CASE WHEN ? = '' THEN name ELSE ? END,"
                        + " symbol = CASE WHEN ? = '' THEN symbol ELSE ? END,"
                        + " country = CASE WHEN ? = '' THEN country ELSE ? END,"
                        + " flag = CASE WHEN ? = '' THEN flag ELSE ? END,"
                        + " update_date = ? WHERE code = ?");
             PreparedStatement ins = c.prepareStatement(
                     "INSERT INTO currency_def (code, name, symbol, country, flag, update_date)"
                             + " VALUES (?, ?, ?, ?, ?, ?)");
             // Sets a name only where the stored one is blank.
             PreparedStatement seed = c.prepareStatement(
                     "UPDATE currency_def SET name = ? WHERE code = ? AND name = ''")) {
            for (CurrencyMaster.Row r : rows) {
                int i = 1;
                up.setString(i++, r.name); up.setString(i++, r.name);
                up.setString(i++, r.symbol); up.setString(i++, r.symbol);
                up.setString(i++, r.country); up.setString(i++, r.country);
                up.setString(i++, r.flag); up.setString(i++, r.flag);
                up.setString(i++, now);
                up.setString(i, r.code);
                // Zero updated rows means no stored row has this code. The insert then stores the
                // fields as sent, blanks included.
                if (up.executeUpdate() == 0) {
                    ins.setString(1, r.code); ins.setString(2, r.name); ins.setString(3, r.symbol);
                    ins.setString(4, r.country); ins.setString(5, r.flag); ins.setString(6, now);
                    ins.executeUpdate();
                }
                // The cloud sent no name: fall back to the built-in one.
                String builtIn = CurrencyCodes.nameOf(r.code);
                // seed matches only a blank stored name, so a name stored by an earlier pull is
                // kept.
                if (r.name.isEmpty() && builtIn != null) {
                    seed.setString(1, builtIn); seed.setString(2, r.code);
                    seed.executeUpdate();
                }
            }
            c.commit();
        } catch (Exception e) {
            // After the rollback the table is as before the pull. The rethrow makes the cycle
            // retry sooner, and the finally restores the caller's auto-commit mode.
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    static List<CurrencyMaster.Row> readAll(Connection c) throws Exception {
        List<CurrencyMaster.Row> out = new ArrayList<CurrencyMaster.Row>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT code, name, symbol, country, flag FROM currency_def")) {
            while (rs.next()) {
                out.add(new CurrencyMaster.Row(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5)));
            }
        }
        return out;
    }

    static void loadCache() {
        try (Connection c = connections.open()) {
            CurrencyMaster.install(readAll(c));
        } catch (Throwable t) {
            // The table may not exist yet; the installed cache is left as it is.
            LOGGER.info("Currency master not read from this PC: " + t.getClass().getSimpleName());
        }
    }

    /** Fetches and stores the list once; throws when the pull fails. */
    static void pullOnce() throws Exception {
        // When a pull is already running this returns without throwing, so the cycle treats it as
        // a success and waits a day. The check and set are not atomic.
        if (running) return;
        running = true;
        lastAttempt = System.currentTimeMillis();
        try {
            List<CurrencyMaster.Row> rows = parse(source.post(URL, "{}"));
            try (Connection c = connections.open()) {
                upsert(c, rows);
                // This reads the whole table, so stored codes missing from this pull stay
                // installed.
                CurrencyMaster.install(readAll(c)); // name/symbol changes land immediately too
            }
            // This counts the parsed rows, not the rows in the table.
            rowCount = rows.size();
            lastSuccess = System.currentTimeMillis();
            // lastError is cleared only here, on success.
            lastError = "";
            LOGGER.info("Currency master pulled: " + rows.size() + " currencies");
        } finally {
            running = false;
        }
    }

    public static Map<String, Object> state() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("running", running);
        m.put("last_success", lastSuccess);
        m.put("last_attempt", lastAttempt);
        m.put("currency_count", rowCount);
        m.put("last_error", lastError);
        return m;
    }
}
