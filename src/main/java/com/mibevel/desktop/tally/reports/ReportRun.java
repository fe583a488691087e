package com.mibevel.desktop.tally.reports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.platform.data.load.JsonPost;
import com.mibevel.platform.data.load.ReportSnapshotApiHandler;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The daily export: for every connected Tally company it fetches the day's
 * planned report set, normalises it to the snapshot contract and ships it to
 * the cloud.
 *
 * <p>Per-report honesty is the core rule: one report Tally cannot produce
 * (GSTR on a non-GST company, a statement with nothing to read) becomes a
 * <strong>named</strong> not-available snapshot and never sinks the rest.
 * A Tally that does not answer marks the reports failed, to be tried again.
 *
 * <p>GST-on is never assumed: a company with {@code ISGSTON} blank or
 * {@code No} yields "Not applicable: GST is not turned on", not a GSTR.
 */
public final class ReportRun {

    private static final Log LOGGER = LogFactory.getLog(ReportRun.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Raw-XML cap; anything bigger ships snapshot-only. */
    static final long MAX_RAW = 8L << 20;
    /** Upper bound on the estimated size of one upload chunk. */
    static final long CHUNK_BYTES = 12L << 20;

    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** The user-visible reason for a GST report on a company without GST. */
    public static final String NOT_GST =
        "Not applicable: GST is not turned on for this company in Tally (for example a VAT company), so no GST return was read.";

    /** Everything the runner needs that isn't Tally or the network - the
     * seams tests fake. */
    public interface Env {
        List<Target> companies();
        /** Run a vetted Tally template. */
        String tally(String xml, String command) throws Exception;
        String licence();
        long now();
    }

    public static final class Target {
        public final String name;
        public final String guid;
        public final long oid;
        public Target(String name, String guid, long oid) {
            this.name = name;
            this.guid = guid;
            this.oid = oid;
        }
    }

    public static final class Outcome {
        public int companies;
        public int planned;
        public int sent;
        public int notApplicable;
        public int failed;
        public int rejected;
        public boolean complete = true;
        public final List<String> notes = new ArrayList<>();

        public String summary() {
            if (companies == 0) return "No connected Tally company is open in Tally; nothing was exported.";
            StringBuilder sb = new StringBuilder();
            sb.append(sent).append(" of ").append(planned).append(" reports sent");
            if (notApplicable > 0) sb.append(" (").append(notApplicable).append(" not applicable)");
            if (rejected > 0) sb.append(", ").append(rejected).append(" refused by the cloud");
            if (failed > 0) sb.append(", ").append(failed).append(" failed and will be tried again");
            for (String n : notes) sb.append(". ").append(n);
            return sb.toString();
        }
    }

    /** One normalised report, ready for the upload request. */
    static final class Snap {
        final ReportPlan.Item item;
        final Map<String, Object> body;
        final long size;
        /** Set when Tally's answer could not be read; the snapshot is still
         * sent, but the report is marked failed and exported again. */
        final boolean localFailure;

        Snap(ReportPlan.Item item, Map<String, Object> body, long size, boolean localFailure) {
            this.item = item;
            this.body = body;
            this.size = size;
            this.localFailure = localFailure;
        }
    }

    /** The company's GST basis, books-start and financial-year month, read
     * from its {@code COMPANY} node. */
    static final class TaxMode {
        boolean gst;
        int fyMonth = 4;
        LocalDate booksFrom;
        /** True when the company node carried the tax fields at all - false
         * means the probe could not tell, and nothing is exported. */
        boolean known;
    }

    private final Env env;
    private final ReportStore store;

    public ReportRun(Env env, ReportStore store) {
        this.env = env;
        this.store = store;
    }

    /**
     * Run the daily export for {@code day}. {@code force} re-runs the day's set
     * from zero; otherwise only the day's unfinished items are attempted, so
     * resuming picks up exactly where it stopped.
     */
    public Outcome run(LocalDate day, boolean force) {
        Outcome out = new Outcome();
        // The attempt is recorded before any reset or Tally call, so even a run that throws later
        // leaves a last-attempt time that the hourly retry is measured from.
        store.attempt(day, env.now());
        if (force) {
            // Clears the day's stored rows, so every planned item is attempted again rather than
            // only the unfinished ones.
            store.reset(day);
        }
        List<Target> targets = env.companies();
        out.companies = targets.size();
        String licence = env.licence();

        for (Target t : targets) {
            try {
                runCompany(t, day, licence, out);
            } catch (Exception e) {
                out.complete = false;
                out.notes.add(t.name + ": " + e.getMessage());
                LOGGER.error("Report export of [" + t.name + "] failed [" + e.getMessage() + "]");
            }
        }
        // A day counts as complete only with no failure and at least one company, so a run with no
        // company open is retried like a failed one.
        store.complete(day, out.complete && out.companies > 0, out.summary());
        return out;
    }

    /** Parse the tax probe into a {@link TaxMode}; the fallback is a
     * non-GST, April-year, unknown-books answer marked as not known. */
    static TaxMode taxMode(String xml) {
        TaxMode m = new TaxMode();
        Document d = TallyReportNormaliser.parse(xml);
        // An unparsable probe keeps the defaults with known false, which later fails every
        // unfinished item of the company.
        if (d == null) return m;
        NodeList nl = d.getElementsByTagName("COMPANY");
        for (int i = 0; i < nl.getLength(); i++) {
            Element c = (Element) nl.item(i);
            // COMPANY nodes with neither tax field are skipped; the first node carrying either
            // field decides, and the break ends the search.
            if (TallyReportNormaliser.child(c, "ISGSTON") == null
                    && TallyReportNormaliser.child(c, "STARTINGFROM") == null) {
                continue;
            }
            m.known = true;
            // Only the exact word Yes, in any case, turns GST on; blank, No or a missing field all
            // mean no GST.
            m.gst = TallyReportNormaliser.text(c, "ISGSTON").trim().equalsIgnoreCase("Yes");
            String fy = TallyReportNormaliser.text(c, "STARTINGFROM").trim();
            // STARTINGFROM is yyyyMMdd, so characters 4-6 are the month: "20230401" gives 4. Any
            // other shape keeps the April default.
            if (fy.matches("\\d{8}")) m.fyMonth = Integer.parseInt(fy.substring(4, 6));
            String books = TallyReportNormaliser.text(c, "BOOKSFROM").trim();
            if (books.matches("\\d{8}")) m.booksFrom = LocalDate.parse(books, YMD);
            break;
        }
        return m;
    }

    private void runCompany(Target t, LocalDate day, String licence, Outcome out) throws Exception {
        // The probe must come first because the plan's periods depend on its financial-year month
        // and books-start.
        String taxXml = env.tally(VettedTallyTemplates.render("company_tax_mode", t.name), "reportcompany");
        TaxMode tax = taxMode(taxXml);
        List<ReportPlan.Item> plan = ReportPlan.build(day, tax.fyMonth, tax.booksFrom);
        // Planned counts the whole plan, including items finished on an earlier attempt, so the
        // summary covers the full day.
        out.planned += plan.size();

        Map<String, ReportStore.Row> rows = store.rows(t.guid, day);
        List<ReportPlan.Item> todo = new ArrayList<>();
        for (ReportPlan.Item it : plan) {
            ReportStore.Row r = rows.get(it.id());
            // Rows already done are counted into the outcome but not re-exported. A done row is
            // either sent or rejected.
            if (r != null && r.done()) {
                if (r.status.equals("sent")) {
                    out.sent++;
                    // Not-applicable sends are recognised by their stored detail, which keeps the
                    // "Not applicable" reason text.
                    if (r.detail.startsWith("Not applicable")) out.notApplicable++;
                } else {
                    out.rejected++;
                }
                continue;
            }
            todo.add(it);
        }
        if (todo.isEmpty()) return;
        // An unreadable tax probe fails every remaining item, to be tried again.
        if (taxXml == null || taxXml.trim().isEmpty() || !tax.known) {
            for (ReportPlan.Item it : todo) {
                fail(t, day, it, "Tally did not answer; the report is tried again", out);
            }
            return;
        }

        Map<String, String> sides = null;
        List<Snap> snaps = new ArrayList<>();
        for (ReportPlan.Item it : todo) {
            // A GST report on a non-GST company is answered locally without asking Tally.
            if (it.gst && !tax.gst) {
                snaps.add(snapshot(it, "not_available", NOT_GST,
                    java.util.Collections.emptyList(), null, false));
                continue;
            }
            // The group sides are fetched at most once per company, and only when a non-GST report
            // is to be read.
            if (sides == null && !it.gst) {
                String groups = env.tally(VettedTallyTemplates.render("report_groups", t.name), "reportgroups");
                sides = TallyReportNormaliser.groupSides(groups);
            }
            String raw = env.tally(VettedTallyTemplates.renderReport(it.tallyReport, t.name,
                it.from.format(YMD), it.to.format(YMD)), "report");
            // An empty answer fails just this item; the remaining items are still exported.
            if (raw == null || raw.trim().isEmpty()) {
                fail(t, day, it, "Tally did not answer this export; it is tried again", out);
                continue;
            }
            // A balance sheet takes its closing stock from Tally's Stock Summary report.
            Double stock = it.report.equals("balance_sheet") ? stockSummary(t, it) : null;
            snaps.add(normalise(it, raw, sides == null ? java.util.Collections.emptyMap() : sides, stock));
        }
        // Nothing to upload when every item failed before producing a snapshot.
        if (snaps.isEmpty()) return;
        // Without a licence the snapshots are marked failed rather than dropped, so the day stays
        // incomplete and is retried.
        if (licence == null || licence.trim().isEmpty()) {
            for (Snap s : snaps) fail(t, day, s.item, "No licence key on this PC yet; the upload waits for the sign-in", out);
            return;
        }
        // Chunks are sent one after another; each chunk's outcome is recorded on its own, so one
        // refused chunk does not affect the others.
        for (List<Snap> chunk : chunks(snaps)) {
            upload(t, day, licence, chunk, out);
        }
    }

    /** The company's Stock Summary closing stock for a balance-sheet plan
     * item, or null when it cannot be read. */
    private Double stockSummary(Target t, ReportPlan.Item it) {
        try {
            String xml = env.tally(VettedTallyTemplates.render("stock_summary", t.name,
                it.from.format(YMD), it.to.format(YMD)), "stocksummary");
            return TallyReportNormaliser.stockSummaryTotal(xml);
        } catch (Exception e) {
            LOGGER.warn("Stock Summary export of [" + t.name
                + "] for " + it.to + " failed [" + e.getMessage() + "]");
            return null;
        }
    }

    /** Normalise one Tally answer into its snapshot (a line-fault becomes a
     * not-available snapshot; a wholly unparsable body becomes a failure).
     * Without a stock summary, a balance sheet is read with a null stock. */
    static Snap normalise(ReportPlan.Item it, String raw, Map<String, String> sides) {
        return normalise(it, raw, sides, null);
    }

    static Snap normalise(ReportPlan.Item it, String raw, Map<String, String> sides,
                          Double stockSummary) {
        // A line error is checked before parsing, so Tally's refusal becomes a not-available
        // snapshot instead of a parse failure.
        String err = TallyReportNormaliser.lineError(raw);
        if (err != null) {
            // Only GST reports get the "Not applicable" prefix, so only they are later counted as
            // not applicable on a resumed day.
            String detail = it.gst
                ? "Not applicable: Tally has no " + it.tallyReport + " for this company (Tally answered: " + err + ")"
                : "Tally answered: " + err;
            return snapshot(it, "not_available", detail, java.util.Collections.emptyList(), raw, false);
        }
        List<Map<String, Object>> lines;
        if (it.report.equals("trial_balance")) {
            lines = TallyReportNormaliser.parseTrialBalance(raw, sides);
        } else {
            lines = TallyReportNormaliser.parseStatement(it.report, raw,
                TallyReportNormaliser.topSides(sides));
        }
        // Null means the XML could not be read at all, unlike an empty list. The raw XML is still
        // sent, but the item stays failed.
        if (lines == null) {
            return snapshot(it, "failed", "Tally returned XML that could not be read.",
                java.util.Collections.emptyList(), raw, true);
        }
        if (lines.isEmpty()) {
            return snapshot(it, "not_available", "Not applicable: Tally returned this report with no lines to read.",
                lines, raw, false);
        }
        Snap snap = snapshot(it, "ok", "", lines, raw, false);
        if (it.report.equals("balance_sheet")) {
            // The closing stock is added to the payload from the statement lines and the stock summary.
            ((Map<String, Object>) snap.body.get("payload")).put("closing_stock",
                TallyReportNormaliser.closingStock(lines, it.periodTo.toString(), stockSummary));
        }
        return snap;
    }

    static Snap snapshot(ReportPlan.Item it, String status, String detail,
                         List<Map<String, Object>> lines, String raw, boolean localFailure) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("report", it.report);
        s.put("period_from", it.periodFrom.toString());
        s.put("period_to", it.periodTo.toString());
        s.put("status", status);
        // The detail is cut to 500 characters.
        s.put("status_detail", detail.length() > 500 ? detail.substring(0, 500) : detail);
        // Captured at the system clock in UTC to the second, not at env.now().
        s.put("captured_at", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .format(java.time.Instant.now().atOffset(ZoneOffset.UTC)));
        s.put("payload", TallyReportNormaliser.payload(it.report, lines,
            it.tallyReport, it.from.toString(), it.to.toString()));
        // The size is an estimate, not the JSON length: 50 lines and no raw XML give 2000 + 50 *
        // 300 = 17,000.
        long size = 2000 + lines.size() * 300L;
        // Raw XML over 8 MiB (8,388,608 characters) is left out and not counted in the size.
        if (raw != null && raw.length() <= MAX_RAW) {
            s.put("raw_xml", raw);
            size += raw.length();
        }
        return new Snap(it, s, size, localFailure);
    }

    /** Pack snapshots into upload chunks of at most 10 snapshots and
     * {@link #CHUNK_BYTES} estimated bytes. */
    static List<List<Snap>> chunks(List<Snap> snaps) {
        List<List<Snap>> out = new ArrayList<>();
        List<Snap> cur = new ArrayList<>();
        long bytes = 0;
        for (Snap s : snaps) {
            // A new chunk starts at 10 snapshots or when the next one would pass 12 MiB. An
            // oversized snapshot still goes alone, since an empty chunk always takes it. Sizes 5,
            // 5 and 5 MiB give [5, 5] and [5].
            if (!cur.isEmpty() && (cur.size() >= 10 || bytes + s.size > CHUNK_BYTES)) {
                out.add(cur);
                cur = new ArrayList<>();
                bytes = 0;
            }
            cur.add(s);
            bytes += s.size;
        }
        if (!cur.isEmpty()) out.add(cur);
        return out;
    }

    /** The JSON body for one upload chunk. */
    public static Map<String, Object> request(Target t, String licence, List<Snap> chunk) {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("oid", t.oid);
        req.put("l", licence);
        req.put("company_guid", t.guid);
        req.put("company_name", t.name);
        req.put("captured_by", "tallyplug-agent daily-export");
        List<Map<String, Object>> list = new ArrayList<>();
        // The list order is the index the cloud's per-snapshot results refer back to.
        for (Snap s : chunk) list.add(s.body);
        req.put("snapshots", list);
        return req;
    }

    /**
     * Any failure leaves the day incomplete, so the schedule retries it.
     */
    private void fail(Target t, LocalDate day, ReportPlan.Item it, String why, Outcome out) {
        store.mark(t.guid, day, it.id(), "failed", why, env.now());
        out.failed++;
        out.complete = false;
    }

    private void upload(Target t, LocalDate day, String licence, List<Snap> chunk, Outcome out) {
        JsonPost.Response r;
        JsonNode body = null;
        try {
            // A push that throws fails the whole chunk for a later retry.
            r = new ReportSnapshotApiHandler().push(request(t, licence, chunk));
        } catch (Exception e) {
            for (Snap s : chunk) fail(t, day, s.item,
                "The cloud could not be reached (" + e.getClass().getSimpleName() + "); tried again in an hour", out);
            return;
        }
        try {
            // An unreadable body leaves body null, which the batch branch below retries.
            body = JSON.readTree(r.body);
        } catch (Exception ignored) {
        }
        if (r.status == 200 && body != null && body.has("results")) {
            Map<Integer, JsonNode> byIndex = new LinkedHashMap<>();
            for (JsonNode res : body.get("results")) {
                // A result without an index maps to -1 and matches no snapshot. A repeated index
                // keeps the last result.
                byIndex.put(res.path("index").asInt(-1), res);
            }
            for (int i = 0; i < chunk.size(); i++) {
                Snap s = chunk.get(i);
                JsonNode res = byIndex.get(i);
                // A snapshot with no result gets an empty result and falls to the retryable
                // failure below.
                String result = res == null ? "" : res.path("result").asText("");
                if (result.equals("stored") || result.equals("replaced")) {
                    // Stored, but still marked failed, so the unreadable answer is exported again.
                    if (s.localFailure) {
                        fail(t, day, s.item, "Sent, but Tally's answer could not be read; exported again in an hour", out);
                        continue;
                    }
                    String status = String.valueOf(s.body.get("status"));
                    // A not-available snapshot keeps its reason as the stored detail, which the
                    // resume count above depends on.
                    String detail = status.equals("not_available")
                        ? String.valueOf(s.body.get("status_detail")) : "Sent (" + result + ")";
                    store.mark(t.guid, day, s.item.id(), "sent", detail, env.now());
                    out.sent++;
                    if (status.equals("not_available")) out.notApplicable++;
                } else if (result.equals("rejected")) {
                    store.mark(t.guid, day, s.item.id(), "rejected",
                        "Refused by the cloud: " + res.path("code").asText("") + " " + res.path("message").asText(""), env.now());
                    out.rejected++;
                } else {
                    fail(t, day, s.item, "The cloud could not store it"
                        + (res == null ? "" : " (" + res.path("code").asText("") + ")") + "; tried again in an hour", out);
                }
            }
            return;
        }
        // Batch-level answers: the listed statuses and an unreadable body are
        // retried hourly; any other answer is final.
        String code = body == null ? "" : body.path("code").asText("");
        // A 200 without a results list is not in this set and so is rejected as final, like 400 or
        // 403.
        boolean retry = r.status == 401 || r.status == 404 || r.status == 409
            || r.status == 503 || r.status >= 500 || r.status == 413 || body == null;
        String why = "The cloud answered " + r.status + (code.isEmpty() ? "" : " " + code)
            + (retry ? "; tried again in an hour" : "; not tried again");
        for (Snap s : chunk) {
            if (retry) {
                fail(t, day, s.item, why, out);
            } else {
                store.mark(t.guid, day, s.item.id(), "rejected", why, env.now());
                out.rejected++;
            }
        }
        LOGGER.warn("Report snapshot push for [" + t.name + "] answered " + r.status + " " + code);
    }
}
