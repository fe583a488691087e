/*
 * Drives a per-company pass over an Env, which supplies the companies, the Tally calls and the
 * clock, and an EwayBillStore, which holds each voucher's last signature and status. run walks the
 * companies in order. For each one it reads Tally in windows of up to 31 days, compares the bills
 * with the stored rows, and posts the changed and vanished bills in slices of MAX_BATCH. It then
 * records the scan time. Counts from all companies go into one Outcome.
 */
package com.mibevel.desktop.tally.ewaybill;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.tally.batch.TallyBatchStockXMLParser;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.platform.data.load.EwayBillApiHandler;
import com.mibevel.platform.data.load.JsonPost;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One pass of the e-way bill feed: for each connected company it reads the e-way bill and
 * e-invoice details of the recent vouchers from Tally, sends the new and changed ones to the
 * cloud, and those that vanished as deleted. The state of every voucher is kept in the
 * {@link EwayBillStore}, so an unchanged bill is not sent again.
 */
public final class EwayBillRun {

    private static final Log LOGGER = LogFactory.getLog(EwayBillRun.class);

    /** days a quick pass reads, ending today */
    static final int RECENT_DAYS = 7;
    /** days a full pass reads, in windows of at most 31 days */
    static final int FULL_DAYS = 93;
    /** a full pass runs when the last one is older than this */
    static final long FULL_EVERY_MS = 24L * 60 * 60 * 1000;

    /**
     * Formats window bounds as eight digits, year then month then day, for the Tally request.
     */
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** The agent's side of a pass: companies, Tally and the clock. */
    public interface Env {
        List<Target> companies();

        /**
         * Returns Tally's raw reply to the rendered XML; a null or blank reply is taken as a
         * failed read.
         */
        String tally(String xml, String command) throws Exception;

        long now();

        LocalDate today();
    }

    /**
     * A connected company: its name goes into the Tally request and serves as tenant name, its
     * guid keys the store, and the three ids travel with each cloud batch.
     */
    public static final class Target {
        public final String name;
        public final String guid;
        public final long oid;
        public final long uid;
        public final long aid;

        public Target(String name, String guid, long oid, long uid, long aid) {
            this.name = name;
            this.guid = guid;
            this.oid = oid;
            this.uid = uid;
            this.aid = aid;
        }
    }

    /**
     * Totals accumulated over every company of one run; tallyFailed is set when any company's read
     * failed.
     */
    public static final class Outcome {
        public int companies;
        public int withData;
        public int sent;
        public int deleted;
        public int failed;
        public boolean tallyFailed;

        public String summary() {
            // With no companies the other counts are not mentioned; deletions, failures and the
            // Tally failure appear only when present.
            if (companies == 0) return "No connected Tally company is open in Tally; nothing was read.";
            StringBuilder sb = new StringBuilder();
            sb.append(withData).append(" vouchers with e-way bill or e-invoice details, ").append(sent).append(" sent");
            if (deleted > 0) sb.append(", ").append(deleted).append(" sent as deleted");
            if (failed > 0) sb.append(", ").append(failed).append(" not stored by the cloud");
            if (tallyFailed) sb.append(". Tally could not be read for every company; tried again on the next pass");
            return sb.toString();
        }
    }

    private final Env env;
    private final EwayBillStore store;

    public EwayBillRun(Env env, EwayBillStore store) {
        this.env = env;
        this.store = store;
    }

    public Outcome run() throws Exception {
        Outcome out = new Outcome();
        List<Target> targets = env.companies();
        out.companies = targets.size();
        // An exception thrown for one company ends the run and skips the later ones; a failed
        // Tally read does not throw but returns early.
        for (Target t : targets) {
            runCompany(t, out);
        }
        return out;
    }

    private void runCompany(Target t, Outcome out) throws Exception {
        long now = env.now();
        // A full pass is chosen once a day has passed since the stored full scan, e.g. 25 hours
        // gives 90,000,000 ms ≥ 86,400,000, so the pass is full.
        boolean full = now - store.fullScanAt(t.guid) >= FULL_EVERY_MS;
        LocalDate to = env.today();
        // The range includes today: a quick pass covers today and the 6 days before it, a full
        // pass today and the 92 days before it.
        LocalDate from = to.minusDays((full ? FULL_DAYS : RECENT_DAYS) - 1);

        Map<String, Map<String, Object>> seen = new LinkedHashMap<>();
        try {
            // Windows step 31 days, and each ends 30 days after its start or at today; a 93-day
            // range gives three 31-day windows, a 7-day range gives one.
            for (LocalDate f = from; !f.isAfter(to); f = f.plusDays(31)) {
                LocalDate e = f.plusDays(30).isAfter(to) ? to : f.plusDays(30);
                String xml = env.tally(VettedTallyTemplates.render(VettedTallyTemplates.EWAY_BILL_VOUCHERS, t.name,
                    f.format(YMD), e.format(YMD)), "ewaybills");
                // A blank reply must not pass as "no vouchers", since an empty read would turn
                // every stored bill in range into a deletion.
                if (xml == null || xml.trim().isEmpty()) throw new Exception("Tally did not answer");
                seen.putAll(bills(xml, t.name));
            }
        } catch (Exception e) {
            // nothing is sent or marked deleted from a partial read
            out.tallyFailed = true;
            LOGGER.error("E-way bill read of [" + t.name + "] failed [" + e.getMessage() + "]");
            return;
        }
        out.withData += seen.size();

        Map<String, EwayBillStore.Row> rows = store.rows(t.guid);
        List<Map<String, Object>> batch = new ArrayList<>();
        for (Map<String, Object> b : seen.values()) {
            EwayBillStore.Row r = rows.get(b.get("remote_id"));
            // A bill is sent when it is new to the store, when its content hash changed, or when
            // its last send is still pending; sent and rejected bills with unchanged content are
            // skipped.
            if (r == null || !r.signature.equals(signature(b)) || EwayBillStore.PENDING.equals(r.status)) batch.add(b);
        }
        for (EwayBillStore.Row r : rows.values()) {
            // A stored bill becomes a deletion only if it was not read now, is not already
            // deleted, and its voucher date lies in this pass's range; older bills wait for a full
            // pass that covers them.
            if (seen.containsKey(r.remoteId) || EwayBillStore.DELETED.equals(r.status) || !within(r.voucherDate, from, to)) continue;
            Map<String, Object> gone = new LinkedHashMap<>();
            gone.put("remote_id", r.remoteId);
            gone.put("tenant_name", t.name);
            gone.put("voucher_date", r.voucherDate);
            gone.put("alter_id", r.alterId);
            gone.put("status", "deleted");
            batch.add(gone);
        }

        // Slices of at most MAX_BATCH items, e.g. 250 bills with a limit of 100 go as 100, 100 and
        // 50.
        for (int i = 0; i < batch.size(); i += EwayBillApiHandler.MAX_BATCH) {
            send(t, batch.subList(i, Math.min(batch.size(), i + EwayBillApiHandler.MAX_BATCH)), rows, now, out);
        }
        // Reached only after a complete read; bills whose send failed are stored as pending and
        // are sent again on the next pass, whatever their signature.
        store.scanned(t.guid, full, now);
    }

    /** Sends one batch and records each bill's result: sent, deleted, rejected, or pending to retry. */
    private void send(Target t, List<Map<String, Object>> part, Map<String, EwayBillStore.Row> rows, long now, Outcome out)
        throws Exception {
        // results stays null when the reply has no results field or cannot be parsed, and then
        // every bill of an accepted batch counts as stored.
        JsonNode results = null;
        String detail;
        boolean ok;
        try {
            JsonPost.Response r = new EwayBillApiHandler().updateBatch(new ArrayList<>(part), t.oid, t.uid, t.aid, t.name);
            // Any 2xx status counts as accepted; a transport exception leaves ok false, so every
            // bill of the slice is stored as pending.
            ok = r.status >= 200 && r.status < 300;
            detail = "The cloud answered " + r.status;
            try {
                results = GlobalContext.jmapper.readTree(r.body).get("results");
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            ok = false;
            detail = "The cloud could not be reached [" + e.getMessage() + "]";
        }
        for (int j = 0; j < part.size(); j++) {
            Map<String, Object> b = part.get(j);
            String rid = String.valueOf(b.get("remote_id"));
            boolean gone = "deleted".equals(b.get("status"));
            // Results are matched to bills by position, so the reply's results array must follow
            // the order of part.
            JsonNode res = results == null ? null : results.get(j);
            String status;
            String why = detail;
            if (!ok) {
                status = EwayBillStore.PENDING;
            } else if (res != null && "rejected".equals(res.path("result").asText())) {
                status = EwayBillStore.REJECTED;
                why = "Refused by the cloud: " + res.path("message").asText("");
            } else {
                status = gone ? EwayBillStore.DELETED : EwayBillStore.SENT;
            }
            if (status.equals(EwayBillStore.SENT)) out.sent++;
            else if (status.equals(EwayBillStore.DELETED)) out.deleted++;
            else out.failed++;
            EwayBillStore.Row old = rows.get(rid);
            // A deletion keeps the stored signature, since there is no current bill to hash; with
            // no stored row, an empty signature is stored.
            String sig = gone ? (old == null ? "" : old.signature) : signature(b);
            long alterId = b.get("alter_id") instanceof Number ? ((Number) b.get("alter_id")).longValue() : 0;
            store.put(t.guid, rid, String.valueOf(b.get("voucher_date")), alterId, sig, status, why, now);
        }
    }

    /** The vouchers of a reply that carry an e-way bill or an e-invoice, keyed by remote id. */
    static Map<String, Map<String, Object>> bills(String xml, String tenant) throws Exception {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        NodeList nl = TallyBatchStockXMLParser.parse(xml).getElementsByTagName("VOUCHER");
        for (int i = 0; i < nl.getLength(); i++) {
            Element v = (Element) nl.item(i);
            // Remote ids are lowercased and fall back to the GUID child, so a voucher is keyed the
            // same way whichever of the two it carries.
            String rid = v.getAttribute("REMOTEID").trim().toLowerCase();
            if (rid.isEmpty()) rid = text(v, "GUID").toLowerCase();
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("remote_id", rid);
            b.put("guid", text(v, "GUID").toLowerCase());
            b.put("tenant_name", tenant);
            b.put("voucher_date", TallyBatchStockXMLParser.toIsoDate(text(v, "DATE")));
            b.put("voucher_type", text(v, "VOUCHERTYPENAME"));
            b.put("voucher_number", text(v, "VOUCHERNUMBER"));
            b.put("party_name", text(v, "PARTYLEDGERNAME"));
            b.put("party_gstin", text(v, "PARTYGSTIN"));
            b.put("amount", Math.abs(TallyBatchStockXMLParser.toNumber(text(v, "AMOUNT"))));
            b.put("alter_id", (long) TallyBatchStockXMLParser.toNumber(text(v, "ALTERID")));
            b.put("ewb_no", text(v, "EWAYBILLDETAILS.LIST", "BILLNUMBER"));
            b.put("ewb_date", TallyBatchStockXMLParser.toIsoDate(text(v, "EWAYBILLDETAILS.LIST", "BILLDATE")));
            b.put("ewb_valid_upto", TallyBatchStockXMLParser.toIsoDate(text(v, "EWAYBILLDETAILS.LIST", "VALIDUPTO")));
            b.put("ewb_status", yes(text(v, "EWAYBILLDETAILS.LIST", "ISCANCELLED")) ? "cancelled" : "active");
            b.put("transporter_name", text(v, "EWAYBILLDETAILS.LIST", "TRANSPORTDETAILS.LIST", "TRANSPORTERNAME"));
            b.put("transporter_id", text(v, "EWAYBILLDETAILS.LIST", "TRANSPORTDETAILS.LIST", "TRANSPORTERID"));
            b.put("transport_mode", text(v, "EWAYBILLDETAILS.LIST", "TRANSPORTDETAILS.LIST", "TRANSPORTMODE"));
            b.put("vehicle_no", text(v, "EWAYBILLDETAILS.LIST", "TRANSPORTDETAILS.LIST", "VEHICLENUMBER"));
            b.put("distance_km", TallyBatchStockXMLParser.toNumber(text(v, "EWAYBILLDETAILS.LIST", "TRANSPORTDETAILS.LIST", "DISTANCE")));
            b.put("irn", text(v, "IRN"));
            b.put("irn_ack_no", text(v, "IRNACKNO"));
            b.put("irn_ack_date", TallyBatchStockXMLParser.toIsoDate(text(v, "IRNACKDATE")));
            b.put("irn_status", yes(text(v, "IRNCANCELLED")) ? "cancelled" : "active");
            b.put("status", yes(text(v, "ISCANCELLED")) ? "cancelled" : "active");
            // vouchers without either document are not e-way bill data
            if (!rid.isEmpty() && !(text(v, "EWAYBILLDETAILS.LIST", "BILLNUMBER").isEmpty() && text(v, "IRN").isEmpty()
                && text(v, "IRNACKNO").isEmpty())) {
                // A remote id repeated in one reply keeps its first position but takes the later
                // voucher's content.
                out.put(rid, b);
            }
        }
        return out;
    }

    static boolean within(String isoDate, LocalDate from, LocalDate to) {
        try {
            // Unparseable or null dates give false, so such rows are never sent as deleted; both
            // ends of the range are inclusive.
            LocalDate d = LocalDate.parse(isoDate);
            return !d.isBefore(from) && !d.isAfter(to);
        } catch (Exception e) {
            return false;
        }
    }

    static String signature(Map<String, Object> bill) throws Exception {
        // Hashes the bill's JSON text with SHA-256 into 64 lower-case hex digits, so a change in
        // any serialized value changes the signature.
        byte[] d = MessageDigest.getInstance("SHA-256")
            .digest(GlobalContext.jmapper.writeValueAsString(bill).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : d) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static boolean yes(String s) {
        // Flags compare case-insensitively after trimming, so "Yes" and " yes" are true; anything
        // else, including empty, is false.
        return "yes".equalsIgnoreCase(s.trim());
    }

    /** Text of the element reached through direct children by the tag path; "" when a step is absent. */
    private static String text(Element e, String... tags) {
        // Only direct children are searched, first match per step, so EWAYBILLDETAILS.LIST then
        // BILLNUMBER reads the first bill's number and ignores same-named tags nested deeper.
        Element cur = e;
        for (String tag : tags) {
            Element next = null;
            for (Node n = cur.getFirstChild(); n != null && next == null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals(tag)) next = (Element) n;
            }
            if (next == null) return "";
            cur = next;
        }
        return cur.getTextContent().trim();
    }
}
