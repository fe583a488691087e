package com.mibevel.desktop.common.context;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Coarse voucher-load position: the server-wide state (loading, waiting for
 * masters or idle), the current load, the last completed load, the last run's
 * totals and the vouchers loaded today.
 *
 * Cycle counters and the load being worked on are kept per thread; the
 * shared fields are updated under the instance lock.
 */
public final class VoucherLoadStatus {
    public static final String IDLE = "idle";
    public static final String LOADING = "loading";
    public static final String WAITING = "waiting-for-masters";

    public static final VoucherLoadStatus INSTANCE = new VoucherLoadStatus();

    /**
     * Counted across all threads; state() reports loading while this is above 0.
     */
    private int loads;            // loads currently in flight
    private boolean gated;        // waiting for masters
    private String curDate = "";
    private String curCompany = "";

    // Per-thread cycle counters.
    private final ThreadLocal<int[]> cycle = ThreadLocal.withInitial(() -> new int[]{0, 0, 0});   // active, loads, vouchers

    // The load being worked on, per thread: date, company.
    private final ThreadLocal<String[]> pending = ThreadLocal.withInitial(() -> new String[]{"", ""});

    // Last completed load that returned vouchers.
    private String lastLoadDate = "";
    private String lastLoadCompany = "";
    private int    lastLoadVouchers;
    private long   lastLoadTime;

    // Last finished cycle.
    private long lastRunTime;
    private int  lastRunVouchers;

    // Vouchers loaded today. Day key = year*1000+dayOfYear.
    private int totalToday;
    /**
     * -1 until the first endLoad. Day of year is at most 366, so year*1000 keeps the keys
     * distinct.
     */
    private int totalDay = -1;

    private String lastError = "";

    /** A voucher-loading cycle starts: activate accumulation, clear this run's totals. */
    public synchronized void startCycle() {
        int[] c = cycle.get();
        c[0] = 1;
        c[1] = 0;
        c[2] = 0;
    }

    /** Waiting for masters to be loaded. */
    public synchronized void waitingForMasters() {
        gated = true;
    }

    /** Masters are loaded; voucher loads can proceed. */
    public synchronized void mastersOpen() {
        gated = false;
    }

    /** One load step begins. Any in-flight load makes the server-wide state loading. */
    public synchronized void beginLoad(String date, String company) {
        loads++;
        cycle.get()[1]++;
        gated = false;          // a run has started — the wait is over
        curDate = date == null ? "" : date;
        curCompany = company == null ? "" : company;
        String[] p = pending.get();
        p[0] = curDate;
        p[1] = curCompany;
    }

    /**
     * A load step finished. Adds the count to this cycle's and today's totals and,
     * when vouchers were loaded, records this thread's pending load as the last load.
     *
     * @param vouchers number of vouchers loaded
     * @param nowMs    finish time, for the last-load stamp and the daily total rollover
     */
    public synchronized void endLoad(int vouchers, long nowMs) {
        // Never drops below 0, so an endLoad without a matching beginLoad cannot make loads
        // negative.
        finishLoad();
        cycle.get()[2] += vouchers;
        // A zero-count load leaves the last-load fields from an earlier load in place.
        if (vouchers > 0) {
            String[] p = pending.get();
            lastLoadDate = p[0];
            lastLoadCompany = p[1];
            lastLoadVouchers = vouchers;
            lastLoadTime = nowMs;
        }
        int day = dayOf(nowMs);
        // The first load finishing on a new day resets the total before adding its count.
        if (day != totalDay) {
            totalDay = day;
            totalToday = 0;
        }
        totalToday += vouchers;
        // A successful load clears any earlier error.
        lastError = "";
    }

    /** A load step failed; records the message (single line, at most 160 characters). */
    public synchronized void failLoad(String message) {
        finishLoad();
        String m = message == null ? "" : message.replace('\r', ' ').replace('\n', ' ').trim();
        // For example, a 200-character message keeps only its first 160 characters.
        lastError = m.length() > 160 ? m.substring(0, 160) : m;
    }

    /**
     * The voucher-loading cycle is complete — records the last run's time and count.
     * No-op when no cycle was active or it ran no loads, so an idle loop does not stamp the fields.
     */
    public synchronized void finishCycle(long nowMs) {
        int[] c = cycle.get();
        if (c[0] == 1 && c[1] > 0) {
            lastRunTime = nowMs;
            lastRunVouchers = c[2];
        }
        c[0] = 0; c[1] = 0; c[2] = 0;
    }

    /** Server-wide coarse position: loading dominates; else waiting for masters; else idle. */
    public synchronized String state() {
        if (loads > 0) return LOADING;
        return gated ? WAITING : IDLE;
    }

    public synchronized int lastRunVouchers() { return lastRunVouchers; }
    public synchronized long lastRunTime() { return lastRunTime; }
    public synchronized String lastLoadDate() { return lastLoadDate; }
    public synchronized String lastLoadCompany() { return lastLoadCompany; }
    public synchronized int lastLoadVouchers() { return lastLoadVouchers; }
    public synchronized long lastLoadTime() { return lastLoadTime; }
    /** This thread's running voucher total for the current cycle. */
    public synchronized int cycleVouchers() { return cycle.get()[2]; }

    /** Total Loaded today, or 0 once the day has rolled over with nothing loaded yet. */
    public synchronized int totalToday(long nowMs) {
        // Only reads; the stored total is reset by the next endLoad on the new day.
        return dayOf(nowMs) == totalDay ? totalToday : 0;
    }

    public synchronized String lastError() { return lastError; }

    /** A point-in-time map of all status fields. */
    public synchronized Map<String, String> snapshot(long nowMs) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("voucher_state", state());
        // Current date and company are reported only while a load is in flight, because the fields
        // keep the last values afterwards.
        m.put("voucher_current_date", loads > 0 ? curDate : "");
        m.put("voucher_current_company", loads > 0 ? curCompany : "");
        m.put("voucher_last_run", String.valueOf(lastRunTime));
        m.put("voucher_last_count", String.valueOf(lastRunVouchers));
        m.put("voucher_last_load_date", lastLoadDate);
        m.put("voucher_last_load_company", lastLoadCompany);
        m.put("voucher_last_load_count", String.valueOf(lastLoadVouchers));
        m.put("voucher_last_load_time", String.valueOf(lastLoadTime));
        m.put("voucher_total_today", String.valueOf(totalToday(nowMs)));
        m.put("voucher_last_error", lastError);
        return m;
    }

    /** Clears one in-flight load slot. */
    private void finishLoad() {
        if (loads > 0) loads--;
    }

    private static int dayOf(long ms) {
        // Uses the default time zone, so "today" follows the machine's local calendar.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
    }
}
