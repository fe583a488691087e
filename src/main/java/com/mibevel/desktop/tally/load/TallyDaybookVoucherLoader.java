package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.desktop.tally.xml.parser.TallyVoucherXMLProcessor;
import com.mibevel.desktop.util.VoucherUtils;
import com.mibevel.desktop.worker.VoucherGuidMap;
import com.mibevel.desktop.worker.VoucherIdList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

/**
 * Loads the vouchers of a day from tally. A day above the size limit, or one that recently ran out
 * of memory, is read in ALTERID chunks instead of all at once.
 */
public class TallyDaybookVoucherLoader {

    private static Log LOGGER = LogFactory.getLog(TallyDaybookVoucherLoader.class);

    /**
     * Gateway to the tally interface, the seam where tests can supply their
     * own instance instead of the active one.
     */
    public interface Gateway {
        String send(String request, String name) throws Exception;
    }

    /* How long a "day too large to read" decision is remembered for a
       company and date, the day is read in chunks meanwhile, across loads */
    static final long TOO_LARGE_RETRY_MS = 6 * 60 * 60 * 1000L;

    /* Company|date days that failed too-large, with the time of failure */
    static final Map<String, Long> TOO_LARGE = new ConcurrentHashMap<String, Long>();

    /**
     * The largest day book read at once, bigger days are read in ALTERID
     * chunks instead
     *
     * @return voucher count beyond which a day is chunked, 0 or less to not
     * chunk by size
     */
    static int maxDayVouchers() {
        try {
            // A missing or unparsable value falls back to 100. A value of 0 or less only turns off
            // size chunking, and a day marked too large is still chunked.
            return Integer.parseInt(System.getProperty("tally.daybook.max.vouchers", "100").trim());
        } catch (Exception e) {
            return 100;
        }
    }

    /* Pause between the chunked day book reads */
    static long chunkPauseMs() {
        try {
            // A negative value is clamped to 0, which means no pause.
            return Math.max(0L, Long.parseLong(System.getProperty("tally.daybook.chunk.pause", "3000").trim()));
        } catch (Exception e) {
            return 3000L;
        }
    }

    /* Identifiers of the vouchers of the last day read */
    private Set<String> lastIds = null;

    /* The chunk count of the last day load */
    private int lastChunks = 0;

    /**
     * @return identifiers of the vouchers seen in the last day read, null
     * when they could not be captured
     */
    public Set<String> lastIds() {
        return this.lastIds;
    }

    /**
     * @return the chunk count of the last day load, 0 when read in one gulp
     */
    public int lastChunks() {
        return this.lastChunks;
    }

    /**
     * Collect the identifiers of vouchers of a day book response
     *
     * @param xml response from tally
     * @return the voucher identifiers of the day, ids and guid: prefixed guids
     */
    public static Set<String> idsOf(String xml) {
        Set<String> out = new LinkedHashSet<String>();
        Map<String, String> m = VoucherGuidMap.extract(xml);
        for (Map.Entry<String, String> e : m.entrySet()) {
            out.add(e.getKey());
            // The prefix keeps guids apart from voucher ids in the same set.
            out.add("guid:" + e.getValue());
        }
        return out;
    }

    /**
     * Ids and guids of a list projection
     */
    public static Set<String> idsOf(List<VoucherIdList.Entry> entries) {
        Set<String> out = new LinkedHashSet<String>();
        for (VoucherIdList.Entry e : entries) {
            // An entry without a remote id is listed by its bare guid, so the set can hold that
            // guid both bare and prefixed.
            out.add(e.remoteId.isEmpty() ? e.guid : e.remoteId);
            out.add("guid:" + e.guid);
        }
        return out;
    }

    /**
     * AlterID ranges of a day, each covering at most the given count of
     * vouchers. Consecutive ranges do not overlap.
     *
     * @param entries voucher identifiers of the day
     * @param size    vouchers per chunk
     * @return after-to AlterID pairs, in ascending AlterID order
     */
    public static List<long[]> chunks(List<VoucherIdList.Entry> entries, int size) {
        List<Long> alters = new ArrayList<Long>();
        for (VoucherIdList.Entry e : entries) {
            // Entries with an ALTERID of 0 or less fall in no range, so the chunked read never
            // loads them.
            if (e.alterId > 0) {
                alters.add(e.alterId);
            }
        }
        Collections.sort(alters);
        List<long[]> out = new ArrayList<long[]>();
        // A size of 0 or less is treated as 1.
        int step = Math.max(1, size);
        for (int i = 0; i < alters.size(); i += step) {
            long lo = alters.get(i);
            // Example: ALTERIDs 5, 6, 7, 20 and 21 with size 2 give the pairs 4-6, 6-20 and 20-21,
            // each starting at the end of the one before.
            long hi = alters.get(Math.min(i + step, alters.size()) - 1);
            /* Start one below the lowest ALTERID of the chunk, but never
               before the end of the previous range */
            long after = Math.max(0L, lo - 1);
            // Duplicate ALTERIDs across a chunk border would make the next range start below the
            // end of the previous one, so it is moved up to that end.
            if (!out.isEmpty() && after < out.get(out.size() - 1)[1]) {
                after = out.get(out.size() - 1)[1];
            }
            // A chunk whose ALTERIDs all equal the end of the previous range is dropped, because
            // those vouchers are already covered.
            if (hi > after) {
                out.add(new long[]{after, hi});
            }
        }
        return out;
    }

    public List<Voucher> loadDate(String dt,
                                  Company c) throws Exception {
        final List<Voucher> vouchers = new ArrayList<Voucher>();
        loadDate(dt, c, new Consumer<Voucher>() {
            public void accept(Voucher v) {
                vouchers.add(v);
            }
        });
        return vouchers;
    }

    /**
     * Loads the vouchers of a day and passes each of them to the given
     * consumer, large days are read in ALTERID chunks.
     *
     * @param dt   date of the day, dd-MM-yyyy
     * @param c    company
     * @param sink receives the loaded vouchers
     * @return voucher count processed
     */
    public int loadDate(String dt,
                         Company c, Consumer<Voucher> sink) throws Exception {
        int count = 0;
        AppContext ctxt = AppContext.INSTANCE;
        // Returns before lastIds and lastChunks are reset, so they keep the values of the previous
        // load.
        if (!ctxt.tallyReady) {
            return count;
        }
        this.lastIds = null;
        this.lastChunks = 0;
        /* Tally system load */
        if (dt == null) {
            dt = new DateTime().toString("dd-MM-yyyy");
        }
        LOGGER.info("Loading vouchers for date [" + dt + "] for company [" + c.getName() + "]");
        // The key uses the company name and the date exactly as given, so other date forms make
        // separate keys.
        String tooBig = c.getName() + "|" + dt;
        Long failedAt = TOO_LARGE.get(tooBig);
        boolean recentlyTooLarge = failedAt != null
                && (System.currentTimeMillis() - failedAt) < TOO_LARGE_RETRY_MS;
        int max = maxDayVouchers();
        /* Ask the size of the day, small days are read in one gulp */
        if (dt.matches("\\d{2}-\\d{2}-\\d{4}") && (max > 0 || recentlyTooLarge)) {
            String ymd = dt.substring(6, 10) + dt.substring(3, 5) + dt.substring(0, 2);
            String ids = gateway.send(VettedTallyTemplates.render("voucher_id_list", c.getName(),
                    ymd, ymd), "daybooksize");
            // A null or blank list gives zero vouchers. With a recent too-large mark, the chunked
            // read then has no ranges, returns 0 and clears the mark.
            List<VoucherIdList.Entry> day = ids == null || ids.trim().isEmpty() ? new ArrayList<VoucherIdList.Entry>()
                    : VoucherIdList.parse(ids, ymd, ymd);
            int n = day.size();
            if ((max > 0 && n > max) || recentlyTooLarge) {
                LOGGER.info("Day book of [" + dt + "] for company [" + c.getName() + "] has ["
                        + n + "] vouchers, it is read in chunks of at most ["
                        + chunkSize(max) + "]");
                return loadChunked(dt, ymd, c, day, sink, tooBig);
            }
        } else if (recentlyTooLarge) {
            throw new Exception("the day book of [" + dt + "] was too large to read at once, "
                    + "it is not read again before [" + new DateTime(failedAt + TOO_LARGE_RETRY_MS) + "]");
        }

        ClassLoader classLoader = TallyDaybookVoucherLoader.class.getClassLoader();
        InputStream is = classLoader.getResourceAsStream("data/interchange/tally/request/export/daybook_date.xml");
        String inputXML = IOUtils.toString(is, "UTF-8");
        is.close();
        inputXML = inputXML.replaceAll("__tdate__", dt);
        inputXML = inputXML.replaceAll("__company__", c.getName());
        String response;
        List<Voucher> vouchers;
        try {
            response = gateway.send(inputXML, "daybook");
            /* Remember the identifiers of the day when the response is a
               tally envelope */
            this.lastIds = (response != null && response.contains("<ENVELOPE")) ? idsOf(response) : null;
            /* Parse the vouchers of the day */
            vouchers = new TallyVoucherXMLProcessor().parseXMLVTD(response, c, dt);
        } catch (OutOfMemoryError oom) {
            response = null;
            vouchers = null;
            System.gc();
            TOO_LARGE.put(tooBig, System.currentTimeMillis());
            LOGGER.error("Day book of [" + dt + "] for company [" + c.getName()
                    + "] is too large to read at once; it is read in chunks next time");
            throw new Exception("the day book of [" + dt + "] is too large to read at once");
        }

        /* Remember the internal global identities of the vouchers of the day */
        try {
            // A failure to record guids is only logged, and the vouchers are still passed on.
            VoucherGuidMap.record(c.getName(), VoucherGuidMap.extract(response));
        } catch (Exception ge) {
            LOGGER.error("Voucher guid capture failed [" + ge.getMessage() + "]");
        }
        // The response is released before the vouchers are handed on, to free its memory.
        response = null;

        for (Voucher v : vouchers) {
            v.setSource("tally");
            v.setNamt(v.getAmt());
            v.setSyncStatus("scheduled");
            // The voucher returned by processLoadedVoucher is the one passed to the sink.
            v = VoucherUtils.processLoadedVoucher(v);
            sink.accept(v);
            count++;
        }
        LOGGER.info("Loaded [" + count + "] vouchers for date [" + dt + "] for company [" + c.getName() + "]");
        return count;
    }

    /**
     * Vouchers read per chunk, the change loader page capped by the day
     * limit, at least 10
     */
    static int chunkSize(int max) {
        // Example: a page of 500 with a limit of 100 gives 100, and a page of 5 gives 10. A limit
        // of 0 or less caps at 100.
        long page = TallyVoucherChangeLoader.page();
        int cap = max > 0 ? max : 100;
        return (int) Math.max(10, Math.min(page, cap));
    }

    /**
     * Reads a large day in ALTERID chunks, pausing between the chunks.
     *
     * @param dt    date of the day, dd-MM-yyyy
     * @param ymd   yyyyMMdd form of the date
     * @param c     company
     * @param day   voucher identifiers of the day
     * @param sink  receives the loaded vouchers
     * @param tooBig company|date of the day, the too large flag is reset on
     *               success of the chunked read
     * @return voucher count processed
     */
    private int loadChunked(String dt, String ymd, Company c, List<VoucherIdList.Entry> day,
                            Consumer<Voucher> sink, String tooBig) throws Exception {
        // Taken from the id list rather than from the responses, so it also holds vouchers that no
        // chunk reads.
        this.lastIds = idsOf(day);
        List<long[]> ranges = chunks(day, chunkSize(maxDayVouchers()));
        TallyVoucherChangeLoader loader = new TallyVoucherChangeLoader();
        int count = 0;
        int received = 0;
        int otherViews = 0;
        long pause = chunkPauseMs();
        long started = System.currentTimeMillis();
        for (int i = 0; i < ranges.size(); i++) {
            // Pauses only between chunks, never before the first.
            if (i > 0 && pause > 0) {
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag before failing, so callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new Exception("the chunked day book of [" + dt + "] was interrupted");
                }
            }
            long[] r = ranges.get(i);
            TallyVoucherChangeLoader.Page p;
            try {
                p = loader.loadDayRange(c, ymd, r[0], r[1]);
            } catch (OutOfMemoryError oom) {
                System.gc();
                LOGGER.error("Day book chunk [" + r[0] + "]-[" + r[1] + "] of [" + dt
                        + "] for company [" + c.getName() + "] ran out of memory");
                throw new Exception("the day book chunk [" + r[0] + "]-[" + r[1] + "] of ["
                        + dt + "] is too large to read");
            }
            received += p.received;
            // Counts the chunks that reported vouchers in other views, which were left out.
            otherViews += p.fallbackDates.isEmpty() ? 0 : 1;
            for (Voucher v : p.vouchers) {
                sink.accept(v);
                count++;
            }
            this.lastChunks++;
        }
        // The too-large mark is cleared only after every chunk succeeds. A failed chunk leaves it
        // set, so the next load within the window chunks again.
        TOO_LARGE.remove(tooBig);
        LOGGER.info("Loaded [" + count + "] of [" + day.size() + "] listed vouchers for date [" + dt
                + "] for company [" + c.getName() + "] in [" + this.lastChunks + "] chunks, ["
                + received + "] received"
                + (otherViews > 0 ? ", [" + otherViews + "] chunks had vouchers in other views left out" : "")
                + ", took [" + (System.currentTimeMillis() - started) + "] ms");
        return count;
    }

    /* The active gateway unless tests inject their own */
    static volatile Gateway gateway = new Gateway() {
        @Override
        public String send(String request, String name) throws Exception {
            return TallyHttpHandler.send(request, name);
        }
    };
}
