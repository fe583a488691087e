package com.mibevel.desktop.common.product;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The one gate in front of the Tally XML gateway (default
 * <code>http://localhost:12996</code>).
 *
 * <ol>
 *   <li>Tally requests run one at a time through this pipeline, also across
 *       Closebee programs on the machine (file lock on
 *       <code>tally-pipeline.lock</code>).</li>
 *   <li>Between two requests there is a gap: it grows (up to a maximum) when
 *       Tally answers slowly and shrinks again while it answers quickly.</li>
 *   <li>While Tally is not healthy, all work is held and Tally is
 *       <em>probed</em> with the version request, at growing intervals, until
 *       it answers quickly and calmly again.</li>
 *   <li>A health watch samples the CPU and memory of tally.exe; tally.exe
 *       pegged at high CPU for a while, or its memory growing by a lot, hold
 *       the work. CPU burnt while TallyPlug sends nothing counts as the user
 *       working in Tally, and background work gives way.</li>
 *   <li>Nothing is sent to the gateway unless its xml-string has passed the
 *       installed request validator; without one every request is refused.</li>
 *   <li>Requests per minute, per hour and background requests per day
 *       (<code>tally.pipeline.max.background.per.day</code>) are capped.</li>
 *   <li>Every job is logged: type, name, size, wait, duration, gap, outcome.
 *       Every <code>tally.pipeline.summary.ms</code> a summary is logged:
 *       jobs, mix by name, max/p95 duration, max wait, gap, health.</li>
 *   <li>If the lock cannot be taken in time the request is <em>skipped</em>
 *       instead of waiting forever.</li>
 * </ol>
 */
public final class TallyPipeline {

    private static Log LOGGER = LogFactory.getLog(TallyPipeline.class);

    // The cheapest request, used when probing a Tally that does not answer well.
    public static final String PROBE_XML = "<ENVELOPE><HEADER><VERSION>1</VERSION><TALLYREQUEST>Export</TALLYREQUEST>"
            + "<TYPE>Function</TYPE><ID>$$SysInfo:Version</ID></HEADER><BODY><DESC></DESC></BODY></ENVELOPE>";

    /**
     * The order of these constants is the queue order used by Job.compareTo; reordering them
     * changes which work Tally gets first.
     */
    public enum Priority { WRITE, SCAN, BACKGROUND, PROBE }

    public enum Health { STARTING, HEALTHY, BUSY, NOT_RESPONDING }

    /**
     * A Tally access was held back or not allowed - but nothing was broken and nothing
     * was lost. Counted separately from real failures, and worded calmly.
     */
    public static class TallyHeldException extends TallyGuard.TallyUnavailableException {
        private static final long serialVersionUID = 1L;
        public TallyHeldException(String msg) {
            super(msg);
        }
    }

    /** A request outside the bounds was refused before it reached Tally. */
    public static class TallyRefusedException extends Exception {
        private static final long serialVersionUID = 1L;
        public TallyRefusedException(String msg) {
            super(msg);
        }
    }

    /** How requests reach Tally, as an interface so tests can use a fake Tally. */
    public interface Transport {
        String post(String url, String body, int readTimeoutMs) throws Exception;
        boolean connect(String host, int port, int timeoutMs);
    }

    /** Refuses a request outside the bounds with the reason, null when it fits. */
    public interface Validator {
        String refusal(String xml, String name);
    }

    /** Live events from the pipeline: every single Tally job and health changes. */
    public interface Listener {
        void job(long seq, String name, String phase, String detail, long durationMs);

        void health(Health health, String text);
    }

    /** The machine: CPU time and memory of the tally.exe process, the monotonic
        clock and sleeping; an interface so tests can fake them. */
    public interface Machine {
        long tallyCpuNanos();

        long tallyMemoryBytes();

        long nanos();

        void sleepMs(long ms) throws InterruptedException;
    }

    public static final class Limits {

        // gap between two jobs, in milliseconds
        public long minGapMs = prop("tally.pipeline.gap.ms", 3000);
        public long maxGapMs = prop("tally.pipeline.gap.max.ms", 60000);
        // gap used at start, after recovery and while the user works in Tally
        public long cautiousGapMs = prop("tally.pipeline.gap.cautious.ms", 15000);
        // a real answer slower than this makes the gap grow, faster makes it shrink again
        public long slowMs = prop("tally.pipeline.slow.ms", 5000);
        // an answer slower than this means Tally is struggling; the work is held at once
        public long holdMs = prop("tally.pipeline.hold.response.ms", 10000);
        public long fastMs = prop("tally.pipeline.fast.ms", 1500);
        // longest wait accepted for Tally - past it the request times out
        public long readTimeoutMs = prop("tally.request.timeout.ms", 60000);
        // longest wait in the pipeline queue
        public long queueWaitMs = prop("tally.pipeline.queue.wait.ms", 600000);
        // longest wait for the cross-program lock file; past it the request is skipped,
        // never blocked for good
        public long lockWaitMs = prop("tally.pipeline.lock.wait.ms", 120000);

        // probing with growing pause when Tally does not answer well
        public long probeFirstMs = prop("tally.pipeline.probe.first.ms", 10000);
        public long probeMaxMs = prop("tally.pipeline.probe.max.ms", 300000);
        // an answer at most this fast counts as recovered
        public long probeOkMs = prop("tally.pipeline.probe.ok.ms", 2000);

        // health watch: the CPU share of tally.exe (in one core) above this counts as pegged,
        // held for this long at once.
        public double cpuPeg = dprop("tally.pipeline.cpu.peg", 0.85);
        public long cpuPegMs = prop("tally.pipeline.cpu.peg.ms", 60000);
        // and must fall below this again before a probe is sent
        public double cpuCalm = dprop("tally.pipeline.cpu.calm", 0.40);
        // the user is considered to use Tally when tally.exe takes this much CPU while
        // TallyPlug itself sends nothing
        public double cpuUserActive = dprop("tally.pipeline.cpu.user", 0.30);
        // memory of tally.exe growing by this much within the window counts as harmful
        public long memGrowBytes = prop("tally.pipeline.mem.grow.mb", 400) * 1024L * 1024L;
        public long memGrowWindowMs = prop("tally.pipeline.mem.grow.window.ms", 120000);

        public long sampleMs = prop("tally.pipeline.sample.ms", 5000);
        // summary log every so often
        public long summaryMs = prop("tally.pipeline.summary.ms", 600000);
        // own memory below this fraction of max: no background work starts
        public double agentMemLow = dprop("tally.pipeline.agent.mem.low", 0.10);

        // Caps on how much traffic reaches a live Tally.
        // The background budget counts background jobs across the day.
        public long minuteMs = 60000;
        public long hourMs = 3600000;
        public int perMinute = (int) prop("tally.pipeline.max.per.minute", 12);
        public int perHour = (int) prop("tally.pipeline.max.per.hour", 300);
        public int backgroundPerDay = (int) prop("tally.pipeline.max.background.per.day", 1500);

        public Map<String, Object> asMap() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("gap_ms", minGapMs);
            m.put("gap_max_ms", maxGapMs);
            m.put("gap_cautious_ms", cautiousGapMs);
            m.put("slow_ms", slowMs);
            m.put("hold_response_ms", holdMs);
            m.put("read_timeout_ms", readTimeoutMs);
            m.put("queue_wait_ms", queueWaitMs);
            m.put("probe_first_ms", probeFirstMs);
            m.put("probe_max_ms", probeMaxMs);
            m.put("cpu_peg", cpuPeg);
            m.put("cpu_peg_ms", cpuPegMs);
            m.put("cpu_user_active", cpuUserActive);
            m.put("mem_grow_mb", memGrowBytes / (1024L * 1024L));
            m.put("mem_grow_window_ms", memGrowWindowMs);
            m.put("max_per_minute", perMinute);
            m.put("max_per_hour", perHour);
            m.put("max_background_per_day", backgroundPerDay);
            return m;
        }
    }

    /**
     * A missing, blank or unparsable property gives the default: "abc" for a long property gives
     * def.
     */
    static long prop(String name, long def) {
        try {
            String v = System.getProperty(name);
            return v == null || v.trim().isEmpty() ? def : Long.parseLong(v.trim());
        }
        catch (Exception e) {
            return def;
        }
    }

    static double dprop(String name, double def) {
        try {
            String v = System.getProperty(name);
            return v == null || v.trim().isEmpty() ? def : Double.parseDouble(v.trim());
        }
        catch (Exception e) {
            return def;
        }
    }

    private static final class Job implements Comparable<Job> {
        final long seq;
        final Priority priority;
        final String name;
        // xml-string to send, null when this is a probe by TCP connect instead of HTTP
        final String body;
        // tcp probe target, body is null then
        final String host;
        final int port;
        final long submitted;
        final CompletableFuture<String> result = new CompletableFuture<String>();

        Job(long seq, Priority priority, String name, String body, String host, int port, long submitted) {
            this.seq = seq;
            this.priority = priority;
            this.name = name;
            this.body = body;
            this.host = host;
            this.port = port;
            this.submitted = submitted;
        }

        /**
         * Queue order follows the declaration order of Priority, so WRITE jobs leave before SCAN,
         * SCAN before BACKGROUND, and PROBE last; jobs of the same priority leave first-come
         * first-served by their sequence number.
         */
        public int compareTo(Job o) {
            int c = priority.compareTo(o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    // The Tally address this install talks to; localhost:12996 until set.
    private static volatile String tallyUrl = null;
    private static volatile String tallyHost = "localhost";
    private static volatile int tallyPort = 12996;

    /** Host TallyPlug talks to; localhost by default. */
    public static String tallyHost() { return tallyHost; }

    /** Port TallyPlug talks to; 12996 when none or no valid one was set. */
    public static int tallyPort() { return tallyPort; }

    public static void setTallyAddress(String host, String port) {
        String h = host == null || host.trim().isEmpty() ? "localhost" : host.trim();
        int p;
        try {
            p = port == null || port.trim().isEmpty() ? 12996 : Integer.parseInt(port.trim());
        } catch (Exception e) {
            p = 12996;
        }
        tallyHost = h;
        tallyPort = p;
        // The URL is written last, and exchange reads only the URL.
        tallyUrl = "http://" + h + ":" + p;
    }

    /** The process-wide pipeline, built and started on first use. */
    public static TallyPipeline get() {
        // instance is volatile, so it is read once into a local and the lock is taken only while
        // no instance exists yet.
        TallyPipeline p = instance;
        if (p == null) {
            synchronized (TallyPipeline.class) {
                if (instance == null) {
                    boolean offline = "true".equalsIgnoreCase(System.getProperty("tally.pipeline.offline", "false").trim());
                    instance = new TallyPipeline(new Limits(),
                            offline ? offlineTransport() : httpTransport(),
                            osMachine(),
                            offline ? null : lockFile());
                    instance.start();
                }
                p = instance;
            }
        }
        return p;
    }

    /** Replace the singleton - for services with their own transport, and
        for tests. Stops any earlier instance. */
    public static synchronized void replace(TallyPipeline p) {
        // start is a no-op on an instance that already runs, so a pipeline passed in twice is
        // neither stopped nor started again.
        TallyPipeline old = instance;
        instance = p;
        if (old != null && old != p) {
            old.stop();
        }
        if (p != null) {
            p.start();
        }
    }

    static File lockFile() {
        // The lock file lives in the parent folder of closebee.home when it is set,
        // otherwise in temp.
        String home = System.getProperty("closebee.home", "");
        File base;
        if (home.trim().isEmpty()) {
            base = new File(System.getProperty("java.io.tmpdir"));
        }
        else {
            base = new File(home).getAbsoluteFile().getParentFile();
            // A home at the root of a drive has no parent; the lock then lives in the home itself.
            if (base == null) {
                base = new File(home);
            }
        }
        return new File(base, "tally-pipeline.lock");
    }

    static Transport offlineTransport() {
        return new Transport() {
            public String post(String url, String body, int readTimeoutMs) throws Exception {
                throw new IOException("the Tally pipeline is offline (tally.pipeline.offline=true), nothing is sent");
            }

            public boolean connect(String host, int port, int timeoutMs) {
                return false;
            }
        };
    }

    static Transport httpTransport() {
        return new Transport() {
            public String post(String url, String body, int readTimeoutMs) throws Exception {
                // A new client per request: no shared sockets, no keep-alive between jobs -
                // every job is its own short conversation.
                HttpClient client = new HttpClient();
                // Connecting is capped at 15 s separately from the read timeout, so a gateway that
                // is not listening fails fast.
                client.getParams().setParameter("http.connection.timeout", 15000);
                client.getParams().setParameter("http.socket.timeout", readTimeoutMs);
                PostMethod method = new PostMethod(url);
                try {
                    // zero retries: a timed out Tally request must not run twice
                    // against a Tally that may be mid inserting
                    method.getParams().setParameter(
                            "http.method.retry-handler",
                            new DefaultHttpMethodRetryHandler(0, false));
                    method.getParams().setSoTimeout(readTimeoutMs);
                    method.addRequestHeader("Content-Type", "application/xml");
                    method.addRequestHeader("Connection", "close");
                    method.setRequestEntity(new StringRequestEntity(body));
                    client.executeMethod(method);

                    InputStream responseStream = method.getResponseBodyAsStream();
                    // A response without a body gives an empty string rather than null.
                    return responseStream == null ? "" : IOUtils.toString(responseStream, "UTF-8");
                }
                finally {
                    method.releaseConnection();
                }
            }

            public boolean connect(String host, int port, int timeoutMs) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeoutMs);
                    return true;
                }
                catch (Exception e) {
                    return false;
                }
            }
        };
    }

    static Machine osMachine() {
        return new Machine() {
            public long tallyCpuNanos() {
                // Sum over all running tally.exe processes; -1 when none is found.
                try {
                    // The first process found turns -1 into 0 before adding, so -1 remains only
                    // when no tally.exe reports its CPU time.
                    long total = -1;
                    for (ProcessHandle ph : (Iterable<ProcessHandle>) ProcessHandle.allProcesses()::iterator) {
                        ProcessHandle.Info info = ph.info();
                        String cmd = info.command().orElse("");
                        if (cmd.toLowerCase().endsWith("\\tally.exe") || cmd.equalsIgnoreCase("tally.exe")) {
                            long n = info.totalCpuDuration().map(d -> d.toNanos()).orElse(-1L);
                            if (n >= 0) {
                                total = Math.max(total, 0) + n;
                            }
                        }
                    }
                    return total;
                }
                catch (Throwable t) {
                    // the gate must keep working even when the platform denies reading processes
                    return -1;
                }
            }

            private long memAt = 0;
            private long memVal = -1;

            public long tallyMemoryBytes() {
            	// spawning tasklist every few seconds is wasteful - the value is reused for 30 seconds
                long now = System.currentTimeMillis();
                // memAt starts at 0, so the first call always runs tasklist; a failed run is
                // cached as -1 for the same 30 s.
                if (now - memAt < 30000) {
                    return memVal;
                }
                memAt = now;
                try {
                    Process p = new ProcessBuilder("tasklist", "/FI", "IMAGENAME eq tally.exe", "/FO", "CSV", "/NH")
                            .redirectErrorStream(true).start();
                    String out = IOUtils.toString(p.getInputStream(), "UTF-8");
                    p.waitFor(10, TimeUnit.SECONDS);
                    long sum = -1;
                    for (String line : out.split("\r?\n")) {
                        // "tally.exe","9376","Console","1","205.788 KB" - the fifth column is the memory in KB
                        String[] f = line.split("\",\"");
                        // Splitting on "," between quotes leaves a quote on the first field, which
                        // is removed before comparing.
                        if (f.length >= 5 && f[0].replace("\"", "").equalsIgnoreCase("tally.exe")) {
                            // All non-digits are dropped, so "205.788 KB" and "205,788 KB" both
                            // give 205788 KB, which is 210,726,912 bytes.
                            String k = f[4].replaceAll("[^0-9]", "");
                            if (!k.isEmpty()) {
                                sum = Math.max(sum, 0) + Long.parseLong(k) * 1024L;
                            }
                        }
                    }
                    memVal = sum;
                }
                catch (Throwable t) {
                    memVal = -1;
                }
                return memVal;
            }

            public long nanos() {
                return System.nanoTime();
            }

            public void sleepMs(long ms) throws InterruptedException {
                // A zero or negative wait returns at once without calling Thread.sleep.
                if (ms > 0) {
                    Thread.sleep(ms);
                }
            }
        };
    }

    private static volatile TallyPipeline instance = null;

    private final Limits limits;
    private final Transport transport;
    private final Machine machine;
    private final File lockPath;
    private final PriorityBlockingQueue<Job> queue = new PriorityBlockingQueue<Job>();
    private final AtomicLong seq = new AtomicLong();

    private volatile Validator validator = null;
    private volatile Listener listener = null;

    private volatile Thread worker = null;
    private volatile Thread watcher = null;
    private volatile boolean running = false;

    private volatile Health health = Health.STARTING;
    private volatile String healthReason = "TallyPlug has just started and checks Tally first";
    private volatile boolean yielding = false;

    private volatile long gapMs;
    private volatile long lastEnd = 0;
    // time of the last real Tally answer, 0 when there was none yet
    private volatile long lastOk = 0;
    private volatile long probeGapMs;
    private volatile long nextProbeAt = 0;

    private volatile boolean inFlight = false;
    private volatile String inFlightName = "";
    private volatile long inFlightSince = 0;

    // cpu sampling: cputime delta over wall delta of tally.exe; memory history per window
    private long cpuPrevNanos = -1;
    /**
     * The CPU and memory sampling fields are touched only by sample().
     */
    private long cpuPrevWall = 0;
    private volatile double cpuNow = -1;
    private long pegSince = 0;
    private long userSince = 0;
    private final List<long[]> memHistory = new ArrayList<long[]>();
    private volatile long memNow = -1;

    // statistics: whole life and current window
    private final Object statLock = new Object();
    private long jobs = 0;
    private long refused = 0;
    private long held = 0;
    private long failures = 0;
    private long windowStart = 0;
    private final Map<String, int[]> windowByName = new TreeMap<String, int[]>();
    private final List<Long> windowDurations = new ArrayList<Long>();
    private long windowMaxWait = 0;
    private long windowJobs = 0;

    // last 500 journal lines
    private final List<String> journal = Collections.synchronizedList(new ArrayList<String>());

    public TallyPipeline(Limits limits, Transport transport, Machine machine, File lockPath) {
        this.limits = limits;
        this.transport = transport;
        this.machine = machine;
        this.lockPath = lockPath;
        this.gapMs = limits.cautiousGapMs;
        this.probeGapMs = limits.probeFirstMs;
    }

    public Limits limits() {
        return limits;
    }

    public void setValidator(Validator v) {
        this.validator = v;
    }

    /** Install the live event listener. Null clears it. */
    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * Probes and TCP connect jobs never reach the listener; only XML requests do.
     */
    private void tell(Job job, String phase, String detail, long durationMs) {
        Listener l = listener;
        if (l == null || job.priority == Priority.PROBE || job.body == null) {
            return;
        }
        try {
            l.job(job.seq, job.name, phase, detail, durationMs);
        }
        catch (Throwable t) {
            LOGGER.debug("Tally job listener failed: " + t.getMessage());
        }
    }

    private void tellHealth() {
        Listener l = listener;
        if (l == null) {
            return;
        }
        try {
            l.health(health, healthText());
        }
        catch (Throwable t) {
            LOGGER.debug("Tally health listener failed: " + t.getMessage());
        }
    }

    /** The singleton if some service already created it - null otherwise,
        never creates one as a side effect. */
    public static TallyPipeline peek() {
        return instance;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        // The first summary comes one summaryMs after start.
        windowStart = ms();
        LOGGER.info("Tally pipeline starts in cautious mode: probe first, gap ["
                + limits.cautiousGapMs + "] ms; limits " + limits.asMap()
                + ", lock [" + (lockPath == null ? "-" : lockPath.getAbsolutePath()) + "]");
        worker = new Thread(new Runnable() {
            public void run() {
                workLoop();
            }
        }, "tally-pipeline");
        worker.setDaemon(true);
        worker.start();
        watcher = new Thread(new Runnable() {
            public void run() {
                watchLoop();
            }
        }, "tally-health-watch");
        watcher.setDaemon(true);
        watcher.start();
    }

    public synchronized void stop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
        if (watcher != null) {
            watcher.interrupt();
        }
        // Callers still waiting get a held exception at once instead of waiting out their timeout.
        Job j;
        while ((j = queue.poll()) != null) {
            j.result.completeExceptionally(new TallyHeldException("TallyPlug is stopping, the Tally request was not sent"));
        }
    }

    private long ms() {
        return TimeUnit.NANOSECONDS.toMillis(machine.nanos());
    }

    public Health health() {
        return health;
    }

    /** Work is in flight or waiting. */
    public boolean isBusy() {
        return inFlight || !queue.isEmpty();
    }

    /** Tally is anything but healthy, work is held. */
    public boolean isHolding() {
        // STARTING counts as holding as well.
        return health != Health.HEALTHY;
    }

    /** Milliseconds since the last real Tally answer; Long.MAX_VALUE if there was none yet. */
    public long msSinceLastOk() {
        // Both sides are from the monotonic pipeline clock, not wall time.
        return lastOk == 0 ? Long.MAX_VALUE : ms() - lastOk;
    }

    /**
     * Send one request through the pipeline. Blocks until its turn, runs it,
     * and returns the response text, or throws:
     * <ul>
     *   <li>{@link TallyRefusedException} - outside the bounds, refused;</li>
     *   <li>{@link TallyHeldException} - held gently, nothing broken;</li>
     *   <li>{@link TallyGuard.TallyBusyException} - another Closebee program
     *       kept the lock past {@code tally.pipeline.lock.wait.ms}, or the
     *       request waited too long in the queue; the request was skipped;</li>
     *   <li>any other exception - the call itself failed.</li>
     * </ul>
     */
    public String send(String body, String name, Priority priority) throws Exception {
        Job job = new Job(seq.incrementAndGet(), priority, name, body, null, 0, ms());
        return submit(job);
    }

    /** Whether host:port is accepting connections - a TCP connect job run through the same
        pipeline as the XML requests; false when it could not be run. */
    public boolean portOpen(String host, int port, String name) {
        // Any failure, held or refused included, gives false, so false does not only mean the port
        // is closed.
        try {
            Job job = new Job(seq.incrementAndGet(), Priority.SCAN, name, null, host, port, ms());
            return "open".equals(submit(job));
        }
        catch (Exception e) {
            return false;
        }
    }

    private String submit(Job job) throws Exception {
        if (!running) {
            throw new TallyHeldException("the Tally pipeline is not running, the request ["
                    + job.name + "] was not sent");
        }
        if (job.body != null) {
            Validator v = validator;
            // Without a validator every XML request is refused. TCP connect jobs carry no body and
            // skip this check.
            String why = v == null ? "no request bounds are installed" : v.refusal(job.body, job.name);
            if (why != null) {
                synchronized (statLock) {
                    refused++;
                }
                LOGGER.error("Tally pipeline refused [" + job.name + "]: " + why);
                throw new TallyRefusedException("the request [" + job.name
                        + "] is outside the safe bounds: " + why);
            }
        }
        // Hold at once instead of queueing when Tally is busy or not responding,
        // or when background work has to give way.
        String holdWhy = holdReasonFor(job.priority);
        // Holding before queueing keeps the caller from waiting on work that would only be failed
        // later.
        if (holdWhy != null) {
            synchronized (statLock) {
                held++;
            }
            tell(job, "held", null, 0);
            throw new TallyHeldException(holdWhy);
        }
        queue.add(job);
        try {
            // The caller waits at most the queue wait plus one read timeout, 600000 + 60000 =
            // 660000 ms at the defaults.
            return job.result.get(limits.queueWaitMs + limits.readTimeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (java.util.concurrent.TimeoutException te) {
            // The job is taken out of the queue and cancelled; if the worker already runs it, its
            // later completion has no effect on this caller.
            queue.remove(job);
            job.result.cancel(false);
            throw new TallyGuard.TallyBusyException("Tally busy, the request [" + job.name
                    + "] waited too long and was not sent");
        }
        catch (java.util.concurrent.ExecutionException ee) {
            // Unwrapped so callers see TallyHeldException, TallyRefusedException or
            // TallyBusyException directly.
            Throwable c = ee.getCause();
            if (c instanceof Exception) {
                throw (Exception) c;
            }
            throw new Exception(c);
        }
    }

    private String holdReasonFor(Priority p) {
        // BUSY and NOT_RESPONDING hold every priority. Yielding and low agent memory hold only
        // BACKGROUND.
        if (health == Health.BUSY || health == Health.NOT_RESPONDING) {
            return "Tally is " + (health == Health.BUSY ? "busy" : "not responding")
                    + ", TallyPlug is holding its work (" + healthReason + ")";
        }
        if (p == Priority.BACKGROUND && (yielding || agentMemoryLow())) {
            return yielding
                    ? "Tally is being used, TallyPlug holds its background work"
                    : "TallyPlug is low on memory, background work is held";
        }
        return null;
    }

    private boolean agentMemoryLow() {
        Runtime rt = Runtime.getRuntime();
        // Free means unused heap up to the maximum: with a 1024 MB maximum and 950 MB used, 74 MB
        // is below 10% (102.4 MB), so memory counts as low.
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        return free < (long) (rt.maxMemory() * limits.agentMemLow);
    }

    // ---- One worker does the actual Tally exchange - pauses, probes, locking ----
    private void workLoop() {
        while (running) {
            try {
                // STARTING counts as not healthy too, so the first round probes at once
                // (nextProbeAt starts at 0) and no job runs before a probe has succeeded.
                if (health != Health.HEALTHY) {
                    // Jobs queued while health is not HEALTHY (including STARTING, which submit
                    // does not hold) are failed here as held rather than left waiting.
                    failQueued();
                    long now = ms();
                    if (now >= nextProbeAt) {
                        probe();
                    }
                    else {
                        // Sleeps at most 1 s so a stop or a change in health is noticed soon.
                        machine.sleepMs(Math.min(1000, nextProbeAt - now));
                    }
                    continue;
                }
                // The 1 s poll lets the summary run and health be rechecked while the queue is
                // empty.
                Job job = queue.poll(1, TimeUnit.SECONDS);
                if (job == null) {
                    summaryIfDue();
                    continue;
                }
                // A job whose caller timed out and cancelled it may still have been in the queue;
                // it is dropped without being sent.
                if (job.result.isDone()) {
                    continue;
                }
                // health can have slipped while waiting in the queue
                String why = holdReasonFor(job.priority);
                // The daily background budget is checked only here, on the worker thread, which
                // alone touches bgDay, bgCount and sends.
                if (why == null && job.priority == Priority.BACKGROUND && !backgroundBudgetLeft()) {
                    why = "today's background budget of " + limits.backgroundPerDay
                            + " Tally requests is used, the rest carries over to tomorrow";
                }
                if (why != null) {
                    tell(job, "held", null, 0);
                    synchronized (statLock) {
                        held++;
                    }
                    job.result.completeExceptionally(new TallyHeldException(why));
                    continue;
                }
                run(job);
                summaryIfDue();
            }
            catch (InterruptedException ie) {
                if (!running) {
                    return;
                }
            }
            catch (Throwable t) {
                LOGGER.error("Tally pipeline worker error [" + t + "]");
            }
        }
    }

    private void failQueued() {
        Job j;
        while ((j = queue.poll()) != null) {
            synchronized (statLock) {
                held++;
            }
            j.result.completeExceptionally(new TallyHeldException(
                    "Tally is " + (health == Health.NOT_RESPONDING ? "not responding" : "busy")
                            + ", TallyPlug is holding its work (" + healthReason + ")"));
        }
    }

    private final ArrayDeque<Long> sends = new ArrayDeque<Long>();
    private String bgDay = "";
    private int bgCount = 0;

    private String today() {
        return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
    }

    /**
     * The day is the local calendar date; the count resets the first time a new date is seen.
     */
    private boolean backgroundBudgetLeft() {
        String d = today();
        if (!d.equals(bgDay)) {
            bgDay = d;
            bgCount = 0;
        }
        return bgCount < limits.backgroundPerDay;
    }

    /** Blocks until a new request fits the per-minute and per-hour budget. */
    private void waitBudget() throws InterruptedException {
        while (true) {
            long now = ms();
            // drop sends older than an hour
            while (!sends.isEmpty() && now - sends.peekFirst() >= limits.hourMs) {
                sends.pollFirst();
            }
            int minute = 0;
            long oldestInMinute = 0;
            for (Long t : sends) {
                if (now - t < limits.minuteMs) {
                    if (minute == 0) {
                        oldestInMinute = t;
                    }
                    minute++;
                }
            }
            long waitMs = 0;
            // The hour cap is checked first. Example for the minute cap: 12 sends in the last 60
            // s, the oldest 45 s ago, gives a wait of 15 s.
            if (sends.size() >= limits.perHour) {
                waitMs = limits.hourMs - (now - sends.peekFirst());
            }
            else if (minute >= limits.perMinute) {
                waitMs = limits.minuteMs - (now - oldestInMinute);
            }
            if (waitMs <= 0) {
                return;
            }
            // Sleeps in 1 s slices so a stop is noticed.
            machine.sleepMs(Math.min(1000, waitMs));
            if (!running) {
                throw new InterruptedException();
            }
        }
    }

    private void countSend(Job job) {
        sends.addLast(ms());
        if (job.priority == Priority.BACKGROUND) {
            // Called first so a new day resets the count before this send is added.
            backgroundBudgetLeft();
            bgCount++;
        }
    }

    private static FileLock tryLock(FileChannel ch) throws IOException {
        try {
            return ch.tryLock();
        }
        catch (OverlappingFileLockException e) {
            return null;
        }
    }

    private void waitGap(long gap) throws InterruptedException {
        waitBudget();
        while (true) {
            long remaining = lastEnd + gap - ms();
            // No job has ended yet, so there is no gap to wait.
            if (lastEnd == 0 || remaining <= 0) {
                return;
            }
            machine.sleepMs(Math.min(remaining, 1000));
            if (!running) {
                throw new InterruptedException();
            }
        }
    }

    private String exchange(Job job) throws Exception {
        if (job.body == null) {
            // tcp endpoint probe
            return transport.connect(job.host, job.port, 1500) ? "open" : "closed";
        }
        String url = tallyUrl;
        if (url == null) {
            // no address was set yet: build the URL from the current host and port
            setTallyAddress(tallyHost, String.valueOf(tallyPort));
            url = tallyUrl;
        }
        return transport.post(url, job.body, (int) limits.readTimeoutMs);
    }

    /**
     * Budget and gap are waited out before the lock is taken, so another program is never kept off
     * the lock while this one only sleeps. The measured duration starts after the lock is held, so
     * lock wait never makes the gap grow.
     */
    private void run(Job job) throws InterruptedException {
        // While the user works in Tally, the gap is at least the cautious gap, e.g. 15000 ms even
        // when the adaptive gap has shrunk to 3000 ms.
        long gap = yielding ? Math.max(gapMs, limits.cautiousGapMs) : gapMs;
        waitGap(gap);
        long start = ms();
        long waited = start - job.submitted;
        FileLock fl = null;
        RandomAccessFile raf = null;
        String resp = null;
        Exception err = null;
        inFlight = true;
        inFlightName = job.name;
        inFlightSince = start;
        long sent = start;
        try {
            if (lockPath != null) {
                lockPath.getParentFile().mkdirs();
                raf = new RandomAccessFile(lockPath, "rw");
                FileChannel ch = raf.getChannel();
                long until = start + limits.lockWaitMs;
                // tryLock returns null while another program holds the file, and
                // OverlappingFileLockException (mapped to null) while this JVM already holds it.
                // Both are polled every 250 ms until lockWaitMs runs out, and the request is then
                // skipped, not failed.
                while ((fl = tryLock(ch)) == null) {
                    if (ms() > until) {
                        throw new TallyGuard.TallyBusyException(
                                "another Closebee program is using Tally, the request ["
                                        + job.name + "] was not sent");
                    }
                    machine.sleepMs(250);
                }
            }
            // Reset after the lock wait so the duration covers only the exchange with Tally.
            sent = ms();
            // Counted before the exchange, so attempts that fail still use up the per-minute,
            // per-hour and daily budgets.
            countSend(job);
            tell(job, "started", null, 0);
            resp = exchange(job);
        }
        catch (InterruptedException ie) {
            err = ie;
        }
        catch (Exception e) {
            err = e;
        }
        finally {
            try {
                if (fl != null) {
                    fl.release();
                }
                if (raf != null) {
                    raf.close();
                }
            }
            catch (Exception ignore) {
            }
            inFlight = false;
        }
        long end = ms();
        long dur = end - sent;
        lastEnd = end;
        boolean lockBusy = err instanceof TallyGuard.TallyBusyException;
        record(job, waited, dur, gap, err == null ? "ok" : (lockBusy ? "lock-busy" : "failed"));
        tell(job, err == null ? "done" : "failed", resp, dur);
        if (err != null) {
            job.result.completeExceptionally(err);
            // Only a failed XML request holds all work; a skipped lock or a failed TCP connect
            // leaves health as it is. An interrupt during the exchange also counts as a failure
            // here before it is rethrown.
            if (!lockBusy && job.body != null) {
                synchronized (statLock) {
                    failures++;
                }
                // An error or a timeout from a real Tally request means trouble; a lock
                // held by another Closebee program does not.
                hold(Health.NOT_RESPONDING, "the request [" + job.name + "] failed after " + dur + " ms: "
                        + err.getMessage());
            }
            if (err instanceof InterruptedException) {
                throw (InterruptedException) err;
            }
            return;
        }
        adapt(job, dur);
        // lastOk moves only on an XML answer or an open port, never on a closed one.
        if (job.body != null || "open".equals(resp)) {
            // a tcp probe with "closed" was no real answer
            lastOk = end;
        }
        job.result.complete(resp == null ? "" : resp);
    }

    /**
     * Order matters: an answer at or past holdMs holds all work, one at or past slowMs doubles the
     * gap, one at or below fastMs shrinks it by a quarter, and one in between leaves the gap as it
     * is. Example with the defaults: a 6000 ms answer takes a 3000 ms gap to 6000, then 12000, up
     * to 60000. Fast answers then give 12000 to 9000 to 6750 to 5062 to 3796 to 3000, never below
     * minGapMs.
     */
    private void adapt(Job job, long dur) {
        if (job.body == null) {
            // tcp endpoint probe / scan - not a Tally request, duration tells nothing
            return;
        }
        if (dur >= limits.holdMs) {
            hold(Health.BUSY, "Tally took " + dur + " ms to answer [" + job.name + "]");
        }
        else if (dur >= limits.slowMs) {
            long ng = Math.min(limits.maxGapMs, Math.max(limits.minGapMs, gapMs * 2));
            if (ng != gapMs) {
                LOGGER.info("Tally answered [" + job.name + "] in [" + dur + "] ms, the gap grows to ["
                        + ng + "] ms");
            }
            gapMs = ng;
        }
        else if (dur <= limits.fastMs && gapMs > limits.minGapMs) {
            gapMs = Math.max(limits.minGapMs, gapMs * 3 / 4);
        }
    }

    /**
     * Every hold restarts probing at the first, shortest interval. Listener and warning fire only
     * on the step away from HEALTHY; further holds only replace the reason.
     */
    private void hold(Health h, String why) {
        boolean was = health == Health.HEALTHY;
        health = h;
        healthReason = why;
        probeGapMs = limits.probeFirstMs;
        nextProbeAt = ms() + probeGapMs;
        if (was) {
            tellHealth();
            LOGGER.warn("Tally pipeline holds all work: " + why + "; Tally is probed with the tiny version"
                    + " request from [" + probeGapMs + "] ms");
        }
    }

    /**
     * Unknown CPU (-1) counts as calm. While the CPU is high, the next check comes after the
     * current probe interval without doubling it.
     */
    private void probe() throws InterruptedException {
        boolean calm = cpuNow < 0 || cpuNow < limits.cpuCalm;
        if (!calm) {
            // Tally's own CPU is still high, sending a probe would only add to it
            healthReason = "Tally's CPU is still high (" + Math.round(cpuNow * 100) + "% of one core)";
            nextProbeAt = ms() + Math.min(limits.probeMaxMs, probeGapMs);
            return;
        }
        Job p = new Job(seq.incrementAndGet(), Priority.PROBE, "probe", PROBE_XML, null, 0, ms());
        waitGap(limits.minGapMs);
        long t0 = ms();
        String r = null;
        Exception err = null;
        FileLock fl = null;
        RandomAccessFile raf = null;
        inFlight = true;
        inFlightName = "probe";
        inFlightSince = t0;
        try {
            if (lockPath != null) {
                lockPath.getParentFile().mkdirs();
                raf = new RandomAccessFile(lockPath, "rw");
                // The lock is tried once, without waiting. When it is busy the probe is retried
                // after 2 s, without being recorded and without any backoff.
                fl = tryLock(raf.getChannel());
            }
            if (lockPath != null && fl == null) {
                err = new TallyGuard.TallyBusyException("lock busy");
            }
            else {
                t0 = ms();
                countSend(p);
                r = transport.post(
                        tallyUrl == null ? "http://" + tallyHost + ":" + tallyPort : tallyUrl,
                        PROBE_XML,
                        (int) Math.min(10000, limits.readTimeoutMs));
            }
        }
        catch (Exception e) {
            err = e;
        }
        finally {
            try {
                if (fl != null) {
                    fl.release();
                }
                if (raf != null) {
                    raf.close();
                }
            }
            catch (Exception ignore) {
            }
            inFlight = false;
        }
        long dur = ms() - t0;
        // lastEnd moves even for a skipped probe, so the next job still waits out its gap from
        // here.
        lastEnd = ms();
        if (err instanceof TallyGuard.TallyBusyException) {
            nextProbeAt = ms() + 2000;
            return;
        }
        record(p, 0, dur, limits.minGapMs, err == null ? "ok" : "failed");
        // A probe counts as recovered only when it answers within probeOkMs. An answer that comes
        // but is slower counts as a failure and doubles the interval: 10000, 20000, 40000 ... up
        // to probeMaxMs.
        if (err == null && r != null && dur <= limits.probeOkMs) {
            Health before = health;
            health = Health.HEALTHY;
            lastOk = ms();
            healthReason = "Tally answers quickly";
            // Work resumes at no less than the cautious gap, so a Tally that has just recovered is
            // not hit at full pace.
            gapMs = Math.max(gapMs, limits.cautiousGapMs);
            probeGapMs = limits.probeFirstMs;
            tellHealth();
            LOGGER.info("Tally answered the probe in [" + dur + "] ms, work resumes gently at a gap of ["
                    + gapMs + "] ms (was " + before + ")");
        }
        else {
            // Only the first failed probe after start changes health, from STARTING to
            // NOT_RESPONDING. A BUSY Tally stays BUSY until a probe succeeds.
            if (health == Health.STARTING) {
                health = Health.NOT_RESPONDING;
                tellHealth();
            }
            healthReason = err != null
                    ? "Tally does not answer (" + err.getMessage() + ")"
                    : "Tally answered the probe slowly (" + dur + " ms)";
            probeGapMs = Math.min(limits.probeMaxMs, probeGapMs * 2);
            nextProbeAt = ms() + probeGapMs;
            LOGGER.info("Tally probe: " + healthReason + ", next probe in [" + probeGapMs + "] ms");
        }
    }

    // ---- Health watch: CPU share and memory of tally.exe ----

    private void watchLoop() {
        while (running) {
            try {
                machine.sleepMs(limits.sampleMs);
                sample();
            }
            catch (InterruptedException ie) {
                if (!running) {
                    return;
                }
            }
            catch (Throwable t) {
                LOGGER.error("Tally health watch error [" + t + "]");
            }
        }
    }

    /** One watch round - package-private so tests can drive it deterministically. */
    void sample() {
        long now = ms();
        long cpu = machine.tallyCpuNanos();
        if (cpu >= 0 && cpuPrevNanos >= 0 && now > cpuPrevWall) {
            cpuNow = ((cpu - cpuPrevNanos) / 1e6) / (now - cpuPrevWall);
        }
        else if (cpu < 0) {
            cpuNow = -1;
        }
        cpuPrevNanos = cpu;
        cpuPrevWall = now;

        if (cpuNow >= limits.cpuPeg) {
            if (pegSince == 0) {
                pegSince = now;
            }
            // The CPU has to stay at or above the peg for cpuPegMs (about 12 samples at the
            // defaults) without dipping, and it only trips from HEALTHY.
            if (now - pegSince >= limits.cpuPegMs && health == Health.HEALTHY) {
                hold(Health.BUSY, "Tally's CPU has been at " + Math.round(cpuNow * 100)
                        + "% of one core for " + ((now - pegSince) / 1000) + " s");
            }
        }
        else {
            pegSince = 0;
        }

        // user activity: Tally busy by itself while TallyPlug sends nothing
        boolean userActive = !inFlight && cpuNow >= limits.cpuUserActive && (now - lastEnd) > 3000;
        if (userActive) {
            if (userSince == 0) {
                userSince = now;
            }
        }
        else if (cpuNow >= 0 && cpuNow < limits.cpuUserActive / 2) {
            userSince = 0;
        }
        // The user must be active for a steady 15 s before background work gives way.
        boolean y = userSince != 0 && (now - userSince) >= 15000;
        if (y != yielding) {
            yielding = y;
            LOGGER.info(y
                    ? "Tally is being used (CPU " + Math.round(cpuNow * 100)
                    + "% while TallyPlug sends nothing), TallyPlug gives way: longer gaps, essential work only"
                    : "Tally is quiet again, TallyPlug works at its normal pace");
        }

        long mem = machine.tallyMemoryBytes();
        // Zero or -1 means no tally.exe or no reading; such samples are neither stored nor
        // compared.
        if (mem > 0) {
            memNow = mem;
            memHistory.add(new long[] { now, mem });
            while (!memHistory.isEmpty() && now - memHistory.get(0)[0] > limits.memGrowWindowMs) {
                memHistory.remove(0);
            }
            long low = Long.MAX_VALUE;
            for (long[] m : memHistory) {
                low = Math.min(low, m[1]);
            }
            // Growth is measured against the lowest reading still in the window: a low of 600 MB
            // and a reading of 1050 MB within 120 s is 450 MB, over the 400 MB default.
            if (mem - low >= limits.memGrowBytes && health == Health.HEALTHY) {
                hold(Health.BUSY, "Tally's memory grew by " + ((mem - low) / (1024 * 1024)) + " MB in "
                        + (limits.memGrowWindowMs / 1000) + " s");
                // Cleared so the same growth does not hold the work again right after recovery.
                memHistory.clear();
            }
        }

        // while a request is running too long: health text shows it, the gate
        // itself cannot act on it from outside
        if (inFlight && health == Health.HEALTHY && now - inFlightSince > limits.holdMs) {
            healthReason = "the request [" + inFlightName + "] is taking more than "
                    + ((now - inFlightSince) / 1000) + " s";
        }
    }

    // ---- Journal and summaries ----

    private void record(Job job, long waited, long dur, long gap, String outcome) {
        String line = job.priority + " " + job.name
                + " size=" + (job.body == null ? 0 : job.body.length())
                + " wait=" + waited + "ms dur=" + dur + "ms gap=" + gap + "ms " + outcome;
        LOGGER.info("Tally job " + line);
        journal.add(System.currentTimeMillis() + " " + line);
        // Keeps only the last 500 lines; probes and TCP jobs are recorded too.
        while (journal.size() > 500) {
            journal.remove(0);
        }
        synchronized (statLock) {
            jobs++;
            windowJobs++;
            int[] c = windowByName.get(job.name);
            if (c == null) {
                c = new int[1];
                windowByName.put(job.name, c);
            }
            c[0]++;
            windowDurations.add(Long.valueOf(dur));
            windowMaxWait = Math.max(windowMaxWait, waited);
        }
    }

    private void summaryIfDue() {
        long now = ms();
        String line = null;
        // The line is built under the lock and logged outside it, so logging never blocks record()
        // or status().
        synchronized (statLock) {
            if (now - windowStart < limits.summaryMs) {
                return;
            }
            List<Long> d = new ArrayList<Long>(windowDurations);
            Collections.sort(d);
            long max = d.isEmpty() ? 0 : d.get(d.size() - 1);
            // p95 is the value at index ceil(n*0.95)-1 of the sorted durations: with 20 jobs the
            // 19th smallest, and with a single job that job's duration.
            long p95 = d.isEmpty() ? 0 : d.get(Math.min(d.size() - 1,
                    (int) Math.ceil(d.size() * 0.95) - 1));
            Map<String, Integer> byName = new TreeMap<String, Integer>();
            for (Map.Entry<String, int[]> e : windowByName.entrySet()) {
                byName.put(e.getKey(), e.getValue()[0]);
            }
            line = "Tally pipeline 10-minute summary: jobs [" + windowJobs + "] " + byName
                    + ", max [" + max + "] ms, p95 [" + p95 + "] ms, max wait [" + windowMaxWait
                    + "] ms, gap [" + gapMs + "] ms, health [" + health + "], total jobs [" + jobs
                    + "], refused [" + refused + "], held [" + held + "], failures [" + failures + "]";
            windowStart = now;
            windowJobs = 0;
            windowByName.clear();
            windowDurations.clear();
            windowMaxWait = 0;
        }
        LOGGER.info(line);
    }

    // ---- Status ----

    /** Human readable health text. */
    public String healthText() {
        switch (health) {
        case HEALTHY:
            return yielding
                    ? "Healthy: Tally is in use, TallyPlug gives way and sends only essential work"
                    : "Healthy";
        case BUSY:
            return "Busy, holding work: " + healthReason;
        case NOT_RESPONDING:
            return "Not responding, waiting: " + healthReason;
        default:
            return "Starting: checking Tally before any work";
        }
    }

    public Map<String, Object> status() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("health", health.name());
        m.put("text", healthText());
        m.put("yielding", yielding);
        m.put("gap_ms", gapMs);
        m.put("queued", queue.size());
        m.put("in_flight", inFlight ? inFlightName : "");
        m.put("tally_cpu_pct", cpuNow < 0 ? -1L : Math.round(cpuNow * 100));
        m.put("tally_mem_mb", memNow < 0 ? -1L : memNow / (1024 * 1024));
        synchronized (statLock) {
            m.put("jobs", jobs);
            m.put("refused", refused);
            m.put("held", held);
            m.put("failures", failures);
        }
        return m;
    }

    /** Number of jobs recorded so far, probes and port scans included. */
    public long jobCount() {
        synchronized (statLock) {
            return jobs;
        }
    }

    public List<String> journal() {
        // The copy iterates the synchronized list, so it has to hold that list's own monitor.
        synchronized (journal) {
            return new ArrayList<String>(journal);
        }
    }
}
