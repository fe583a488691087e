/*
 * Sends vetted Tally XML requests through the shared TallyPipeline and turns the pipeline's job
 * and health callbacks into live-feed operation events. pipeline() fetches the current pipeline
 * and configures it once. Configuration sets the Tally address, request bounds, an optional cloud
 * event sink, and a listener that routes job callbacks to event() and health changes to a "health"
 * event. event() maps a request name to an operation through opOf, which relies on priorityOf,
 * then counts objects in the response and builds a label before emitting. send() optionally logs
 * requests and responses. It rethrows busy and unavailable errors and answers every other failure
 * with an empty string.
 */
package com.mibevel.desktop.tally.transact.push;

import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.util.StringUtils;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.product.ErpBackends;
import com.mibevel.desktop.common.product.TallyGuard;
import com.mibevel.desktop.common.product.TallyOpEvents;
import com.mibevel.desktop.common.product.TallyPipeline;
import com.mibevel.desktop.logging.TallyInteractionStreamer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyHttpHandler {
    private static Log LOGGER = LogFactory.getLog(TallyHttpHandler.class);
    /**
     * Read once when the class loads and never updated, so every log file written by write() uses
     * this same numeric suffix.
     */
    private static Long currentTime = System.currentTimeMillis();

    /**
     * This is the same lock object as ErpBackends.LOCK, so holding either one means holding both.
     */
    public static final ReentrantLock TALLY_LOCK = ErpBackends.LOCK;

    // tenant -> company guid, cached.
    private static final Map<String, String> GUIDS = new ConcurrentHashMap<>();

    // The pipeline last configured; a replaced pipeline is configured on its
    // first request.
    private static volatile TallyPipeline configured = null;

    /**
     * Double-checked: the volatile read skips locking once this pipeline is configured. The
     * recheck under the class monitor ensures only one thread configures a newly replaced
     * pipeline.
     */
    static TallyPipeline pipeline() {
        TallyPipeline p = TallyPipeline.get();
        if (configured != p) {
            synchronized (TallyHttpHandler.class) {
                if (configured != p) configure(p);
            }
        }
        return p;
    }

    /** Wires Tally address, request bounds, operation events and health reporting. */
    public static void configure(TallyPipeline p) {
        // Marked first, so a later pipeline() call sees this pipeline as configured and does not
        // configure it again.
        configured = p;
        try {
            // A null local config leaves the address untouched. Any failure while reading it
            // resets the address to null host and port.
            EplugLocalConfig lc = AppContext.INSTANCE.getLocalConfig();
            if (lc != null) TallyPipeline.setTallyAddress(lc.getTallyServerIP(), lc.getTallyServerPort());
        } catch (Throwable t) {
            TallyPipeline.setTallyAddress(null, null);
        }
        p.setValidator(new TallyRequestBounds());
        // Operation events go to the cloud unless disabled or running offline.
        boolean cloud = !"false".equalsIgnoreCase(
                System.getProperty("tally.events.cloud", "true").trim());
        // The cloud sink is added only when tally.events.cloud is not "false" and
        // tally.pipeline.offline is "true" for neither; both properties are trimmed and compared
        // ignoring case.
        boolean offline = "true".equalsIgnoreCase(
                System.getProperty("tally.pipeline.offline", "false").trim());
        if (cloud && !offline) TallyOpEvents.addSink(TallyOpEvents.cloudSink());
        // Health transitions are reported as a "health" operation.
        p.setListener(new TallyPipeline.Listener() {
            @Override public void job(long id, String name, String status, String response, long ms) {
                event(id, name, status, response, ms);
            }

            @Override public void health(TallyPipeline.Health health, String text) {
                // Any state other than HEALTHY, BUSY or NOT_RESPONDING is labelled "Starting". The
                // event id comes from the current time, and count and duration are both 0.
                String label = health == TallyPipeline.Health.HEALTHY ? "Healthy"
                        : health == TallyPipeline.Health.BUSY ? "Busy"
                        : health == TallyPipeline.Health.NOT_RESPONDING ? "Not responding" : "Starting";
                TallyOpEvents.emit("health-" + System.currentTimeMillis(), company(),
                        guid(company()), "health", label, "done", 0, 0);
            }
        });
    }

    /** Test hook: an in-memory transport, no probes. */
    public static void useForTest(Transport t, TallyGuard guard) {
        TallyPipeline.Limits l = new TallyPipeline.Limits();
        l.minGapMs = 0;
        l.cautiousGapMs = 0;
        l.probeFirstMs = 0;
        l.holdMs = Long.MAX_VALUE / 4;
        l.slowMs = Long.MAX_VALUE / 4;
        l.cpuPeg = 10;
        l.cpuUserActive = 10;
        l.agentMemLow = -1;
        // The pipeline's URL and read timeout are ignored and only the body reaches the test
        // Transport. connect always reports success, so no real socket is opened.
        TallyPipeline p = new TallyPipeline(l, new TallyPipeline.Transport() {
            @Override public String post(String url, String body, int readTimeoutMs) throws Exception { return t.post(body); }
            @Override public boolean connect(String host, int port, int timeoutMs) { return true; }
        }, testMachine(), null);
        // The guard and pipeline are swapped in before configure(). After configure() runs,
        // pipeline() finds the new pipeline already configured.
        TallyGuard.replace(guard);
        TallyPipeline.replace(p);
        configure(p);
    }

    static TallyPipeline.Machine testMachine() {
        return new TallyPipeline.Machine() {
            // -1 for CPU and memory, so the test machine supplies no process readings.
            @Override public long tallyCpuNanos() { return -1; }
            @Override public long tallyMemoryBytes() { return -1; }
            @Override public long nanos() { return System.nanoTime(); }
            @Override public void sleepMs(long ms) throws InterruptedException { if (ms > 0) Thread.sleep(ms); }
        };
    }

    /**
     * Classifies a request name into the pipeline's priority lanes: writes,
     * scans and everything else in the background.
     */
    public static TallyPipeline.Priority priorityOf(String reqname) {
        // The WRITE test runs first, so any name it catches is never SCAN. For example,
        // "masterledgers" is WRITE because it starts with "master". "voucheridentity", which
        // VoucherIdentityGuard sends, is SCAN. "ledgercollection" matches neither test and falls
        // to BACKGROUND.
        String n = reqname == null ? "" : reqname.toLowerCase();
        if (n.equals("voucherupdate") || n.equals("voucherdelete")
                || n.startsWith("master") || n.contains("import")
                || n.contains("create") || n.contains("alter")
                || n.endsWith("update") || n.contains("entry")) {
            return TallyPipeline.Priority.WRITE;
        }
        if (n.equals("vouchermarker") || n.equals("voucherchanges")
                || n.equals("voucherdaychunk") || n.equals("daybook")
                || n.equals("daybooksize")
                || n.equals("voucheridentity") || n.equals("voucherstate")
                || n.equals("companies") || n.equals("companyguid")) {
            return TallyPipeline.Priority.SCAN;
        }
        return TallyPipeline.Priority.BACKGROUND;
    }

    /** Operation name for the client's live feed, or null when not reported. */
    static String opOf(String reqname) {
        String n = reqname == null ? "" : reqname.toLowerCase();
        // Checked before the WRITE test because "voucherdelete" is also WRITE and would otherwise
        // be reported as push_down.
        if (n.equals("voucherdelete")) return "delete";
        // For example, "journalentry" gives entry_create and "stockitemcreate" gives push_down.
        // Because this test comes first, "ledgercreate" is push_down rather than masters.
        if (n.equals("voucherupdate") || priorityOf(n) == TallyPipeline.Priority.WRITE)
            return n.contains("entry") ? "entry_create" : "push_down";
        if (n.equals("voucheridlist")) return "reconcile";
        if (n.equals("voucherstate")) return "snapshot";
        if (n.equals("ewaybills")) return "eway";
        if (n.equals("voucherchanges") || n.equals("voucherdaychunk") || n.equals("daybook")) return "scan";
        if (n.startsWith("ledger") || n.startsWith("stock") || n.startsWith("godown")
                || n.startsWith("voucher-types") || n.equals("currency")
                || n.startsWith("gd") || n.endsWith("collection")) return "masters";
        // For example, "voucheridentity" is SCAN priority but matches no case here, so identity
        // checks never reach the live feed.
        return null; // other requests are not user-facing
    }

    /** Records one operation for the client's live feed. */
    static void event(long id, String name, String status, String response, long ms) {
        String op = opOf(name);
        if (op == null) return;
        int count = 0;
        // A null response leaves count at 0. Read operations then report nothing on "done".
        if (response != null) {
            // Reads count the objects returned; writes count what Tally reports
            // as created, altered or deleted, at least one.
            count = TallyRequestBounds.count(response, "<VOUCHER ")
                    + TallyRequestBounds.count(response, "<LEDGER ")
                    + TallyRequestBounds.count(response, "<STOCKITEM ");
            // For writes, the object tally is replaced by Tally's created, altered and deleted
            // flags. Two "<CREATED>1" and one "<ALTERED>1" give 3, and a response with none still
            // gives 1.
            if (op.equals("push_down") || op.equals("delete") || op.equals("entry_create"))
                count = Math.max(1, TallyRequestBounds.count(response, "<CREATED>1")
                        + TallyRequestBounds.count(response, "<ALTERED>1")
                        + TallyRequestBounds.count(response, "<DELETED>1"));
        }

        // Reads report only their result, and only when it returned something;
        // writes report every state.
        boolean write = op.equals("push_down") || op.equals("delete") || op.equals("entry_create");
        // For example, a scan that finishes with count 0 emits nothing, while a scan that is
        // "held" or "failed" is still reported.
        if (!write && ("started".equals(status) || ("done".equals(status) && count == 0))) return;

        String label = label(op, status, count);
        String company = company();
        TallyOpEvents.emit(String.valueOf(id), company, guid(company), op, label, status, count, ms);
    }

    /**
     * The count appears only in the scan text: 1 gives "Read 1 changed voucher from Tally" and 3
     * gives "voucher" with an "s". A write that reaches "done" is replaced by a short
     * confirmation.
     */
    static String label(String op, String status, int count) {
        String what;
        if (op.equals("push_down")) what = "Saving to Tally";
        else if (op.equals("entry_create")) what = "Creating an entry in Tally";
        else if (op.equals("delete")) what = "Deleting a voucher in Tally";
        else if (op.equals("scan")) what = "Read " + count + " changed voucher"
                + (count == 1 ? "" : "s") + " from Tally";
        else if (op.equals("masters")) what = "Read masters from Tally";
        else if (op.equals("eway")) what = "Read e-way bill details from Tally";
        else if (op.equals("reconcile")) what = "Checked Tally's voucher list";
        else what = "Checked a voucher in Tally";
        if ("held".equals(status)) return what + ": held while Tally is busy";
        if ("failed".equals(status)) return what + ": failed";
        if ("done".equals(status) && (op.equals("push_down") || op.equals("entry_create") || op.equals("delete")))
            return op.equals("delete") ? "Deleted in Tally" : "Saved in Tally";
        return what;
    }

    /**
     * Any failure while reading the active company yields "". guid("") then returns "" without a
     * lookup.
     */
    static String company() {
        try {
            Company c = AppContext.INSTANCE.getActiveCompany();
            return c == null ? "" : c.getName();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Misses are cached as "" as well, so each company name is looked up at most once while GUIDS
     * holds it; nothing here ever removes entries. Two concurrent first calls may both query, and
     * the later put wins.
     */
    static String guid(String company) {
        if (company == null || company.isEmpty()) return "";
        String g = GUIDS.get(company);
        if (g != null) return g;
        try {
            g = CompanyGuids.find(ActiveConnectionFactory.getLongRunningLocalConnection(), company);
        } catch (Throwable t) {
            g = null;
        }
        g = g == null ? "" : g;
        GUIDS.put(company, g);
        return g;
    }

    /**
     * Sends an XML request to Tally through the pipeline and returns the raw
     * response.
     *
     * <p>Requests not from a vetted template are blocked. Busy and
     * unavailable errors propagate; a refused request or any other failure is
     * logged and answered with an empty string.</p>
     *
     * @param input the XML request to send
     * @param reqname a name identifying the kind of request
     * @return the raw Tally response body, or an empty string if the request
     *   was blocked or failed
     */
    public static String send(String input, String reqname) throws Exception {
        // Returned unchanged when the request is blocked or fails. VoucherIdentityGuard's
        // production gateway turns that empty answer into an exception.
        String output = "";
        // The vetting check comes before logging, so a blocked request never reaches the XML logs
        // or the interaction stream.
        if (!VettedTallyTemplates.isAllowed(input)) {
            LOGGER.error("Blocked Tally request [" + reqname + "]: TDL is not from a vetted template");
            return output;
        }
        if (CommonConfigStore.isTallyXMLLoggingEnabled()) {
            logInput(input, reqname);
            TallyInteractionStreamer.publish("REQUEST", reqname, input);
        }
        try {
            output = pipeline().send(input, reqname, priorityOf(reqname));
        } catch (TallyGuard.TallyBusyException e) {
            throw e;
        } catch (TallyGuard.TallyUnavailableException e) {
            throw e;
        } catch (TallyPipeline.TallyRefusedException e) {
            LOGGER.error("Tally request [" + reqname + "] not sent: " + e.getMessage());
            return output;
        } catch (Exception e) {
            LOGGER.error("Tally connection error [" + e.getMessage() + "]");
            return output;
        }
        // The response is logged only when the pipeline returned normally. Failed requests leave
        // just their request file.
        if (CommonConfigStore.isTallyXMLLoggingEnabled()) {
            logOutput(output, reqname);
            TallyInteractionStreamer.publish("RESPONSE", reqname, output);
        }
        return output;
    }

    /**
     * Request transport used by {@link #useForTest}.
     */
    public interface Transport {
        public String post(String xmlin) throws Exception;
    }

    private static void logInput(String xmlin, String reqname) {
        write(xmlin, reqname, "req-");
    }

    private static void logOutput(String output, String reqname) {
        write(output, reqname, "res-");
    }

    /**
     * Files land in <log location>/<reqname>/<formatted date>/<prefix><currentTime>.xml. mkdirs
     * creates missing directories and its result is not checked. Any failure is logged and
     * swallowed, so file logging never makes send() fail.
     */
    private static void write(String xml, String reqname, String prefix) {
        try {
            String rdirpath = CommonConfigStore.getTallyHttpLogLocation();
            SimpleDateFormat sdf = new SimpleDateFormat(StringUtils.getDateFormat1());
            String fs = sdf.format(new Date());
            File dir = new File(rdirpath + "/" + reqname + "/" + fs);
            dir.mkdirs();
            File f = new File(dir, prefix + currentTime + ".xml");
            FileUtils.write(f, xml, "UTF-8");
        } catch (Exception e) {
            LOGGER.error("Error in writing Tally log [" + e.getMessage() + "]");
        }
    }

}
