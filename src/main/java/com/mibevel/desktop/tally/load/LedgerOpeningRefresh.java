package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.batch.TallyBatchStockXMLParser;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.desktop.tally.xml.parser.TallyAmountParser;
import com.mibevel.desktop.util.TallyIdentity;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Change-detected refresh of ledger opening balances from the opened Tally company.
 *
 * <p>Each tenant's ledger openings are read from Tally, matched to local ledgers by
 * remoteId (ledger name fallback), and a changed figure is written through
 * {@link LedgerManager#updateOpening}.
 *
 * <p>A pass runs only when the company's ALTMSTID has moved since the last
 * successful read, and at most once per tenant per {@link #MIN_GAP_MS}.
 *
 * <p>Enabled with -Dtally.ledger.openings.enabled=true (default off).
 */
public final class LedgerOpeningRefresh {

    private static final Log LOGGER = LogFactory.getLog(LedgerOpeningRefresh.class);

    /**
     * With a last check at 1,000, a poll at 60,999 is skipped and one at 61,000 runs.
     */
    static final long MIN_GAP_MS = 60_000L;

    /**
     * Holds the last ALTMSTID that was fully read and applied, as a string, per normalized tenant
     * key.
     */
    private static final Map<String, String> MARKERS = new ConcurrentHashMap<>();
    private static final Map<String, Long> CHECKED = new ConcurrentHashMap<>();

    /**
     * Volatile so a swapped sender is seen by polling threads. Null means the HTTP handler is
     * used.
     */
    private static volatile BiFunction<String, String, String> sender = null;

    public static final class Opening {
        public final String name;
        public final String remoteId;
        public final double obal;

        Opening(String name, String remoteId, double obal) {
            this.name = name;
            this.remoteId = remoteId;
            this.obal = obal;
        }
    }

    public static final class Result {
        public boolean read;
        public int ledgers;
        public int changed;
        public final List<String> names = new ArrayList<>();
    }

    private LedgerOpeningRefresh() {
    }

    /** Swap the Tally transport. Defaults to TallyHttpHandler. */
    static void setSender(BiFunction<String, String, String> newSender) {
        sender = newSender;
    }

    /** Drop pass state. */
    static void resetState() {
        MARKERS.clear();
        CHECKED.clear();
    }

    private static String send(String xml, String name) throws Exception {
        // Read once into a local, so a concurrent swap cannot turn into a null call between the
        // check and the use.
        BiFunction<String, String, String> fn = sender;
        return fn != null ? fn.apply(xml, name) : TallyHttpHandler.send(xml, name);
    }

    private static String key(String tenant) {
        // Trimmed and lower-cased, so "Acme " and "acme" share one gap and one marker.
        return tenant == null ? "" : tenant.trim().toLowerCase();
    }

    /**
     * Refresh the opening balances of {@code tenant} from Tally if (and only if)
     * the company's master change marker has moved since the last successful pass and
     * the tenant was not checked inside {@link #MIN_GAP_MS}. Never throws.
     *
     * @param now epoch millis of the poll cycle
     */
    public static Result maybeRefresh(String tenant, long now) {
        Result result = new Result();
        if (tenant == null || tenant.trim().isEmpty()) {
            return result;
        }
        // Only "true", in any case, enables the refresh. A missing property means off.
        String flag = System.getProperty("tally.ledger.openings.enabled", "false").trim();
        if (!"true".equalsIgnoreCase(flag)) {
            return result;
        }
        String k = key(tenant);
        Long last = CHECKED.get(k);
        if (last != null && now - last < MIN_GAP_MS) {
            return result;
        }
        // Recorded before any request, so a failed or unchanged pass still waits the full gap
        // before the next try.
        CHECKED.put(k, now);
        try {
            String response = send(VettedTallyTemplates.render("batch_change_marker", tenant),
                    "ledgeropeningmarker");
            if (response == null || response.trim().isEmpty()) {
                return result;
            }
            TallyBatchStockXMLParser.ChangeMarker marker =
                    TallyBatchStockXMLParser.parseChangeMarker(response, tenant);
            // A negative ALTMSTID is treated as unreadable, and nothing is stored.
            if (marker == null || marker.altMstId < 0) {
                return result;
            }
            String marked = String.valueOf(marker.altMstId);
            if (marked.equals(MARKERS.get(k))) {
                return result;
            }
            String data = send(VettedTallyTemplates.render("ledger_openings", tenant),
                    "ledgeropenings");
            List<Opening> openings = parse(data);
            if (openings == null) {
                return result; // marker not stored: try again next cycle
            }
            result.read = true;
            result.ledgers = openings.size();
            apply(tenant, openings, result);
            // Stored only after a successful parse and apply. An exception thrown earlier leaves
            // the old marker, so the next cycle reads again.
            MARKERS.put(k, marked);
            if (result.changed > 0) {
                LOGGER.info("Opening balances changed in Tally for [" + tenant + "] (ALTMSTID "
                        + marked + "): " + result.changed + " of " + result.ledgers
                        + " ledgers scheduled for the cloud " + result.names);
            } else {
                LOGGER.info("Opening balances read from Tally for [" + tenant + "] (ALTMSTID "
                        + marked + "): " + result.ledgers + " ledgers, none changed");
            }
        } catch (Exception e) {
            LOGGER.error("Opening balance refresh failed for [" + tenant + "] ["
                    + e.getMessage() + "]");
        }
        return result;
    }

    /**
     * Parse the ledger data reply into openings. Returns null when the response
     * carries no LEDGER element and no COLLECTION at all, or cannot be read.
     * Unparseable individual amounts are skipped, never coerced.
     */
    public static List<Opening> parse(String response) {
        if (response == null || response.trim().isEmpty()) {
            return null;
        }
        List<Opening> out = new ArrayList<>();
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(XMLUtils.stripInvalidXMLCharacters(response).getBytes(StandardCharsets.UTF_8));
            vg.parse(false);
            VTDNav root = vg.getNav();
            AutoPilot ap = new AutoPilot(root);
            ap.selectXPath("/ENVELOPE/BODY/DATA/COLLECTION/LEDGER");
            boolean any = false;
            while (ap.evalXPath() != -1) {
                any = true;
                VTDNav nav = ap.getNav();
                nav.push();
                String name = VTDXMLUtils.getAttributeValue(nav, "NAME");
                String rid = TallyIdentity.read(nav);
                String raw = VTDXMLUtils.getXpathValue(nav, "./OPENINGBALANCE/text()");
                nav.pop();
                // Rows with neither a name nor an identity cannot be matched to a local ledger.
                if ((name == null || name.trim().isEmpty()) && rid.isEmpty()) {
                    continue;
                }
                TallyAmountParser.Result pr = TallyAmountParser.parse(raw);
                if (!pr.ok) {
                    continue; // never write a figure we could not read
                }
                out.add(new Opening(name == null ? "" : name.trim(), rid, pr.base));
            }
            // A COLLECTION with no LEDGER yields an empty list, not null, so the marker is still
            // stored.
            if (!any && response.indexOf("<COLLECTION") == -1) {
                return null;
            }
            return out;
        } catch (Exception e) {
            LOGGER.error("Opening balance response could not be read [" + e.getMessage() + "]");
            return null;
        }
    }

    /** Diff each decoded opening against the local ledger registry (matched by
     *  remoteId, name fallback) and update changed figures. */
    static void apply(String tenant, List<Opening> openings, Result result) {
        for (Opening o : openings) {
            Ledger ledger = LedgerManager.loadByRemoteId(o.remoteId, tenant);
            if (ledger.getId() == -1 && !o.name.isEmpty()) {
                // Single quotes are doubled for the name lookup; for example, O'Brien becomes
                // O''Brien.
                ledger = LedgerManager.loadByName(o.name.replace("'", "''"), tenant);
            }
            if (ledger.getId() == -1) {
                continue; // no matching local ledger
            }
            // Differences under 0.005 count as equal. For example, 100.004 against 100.00 is
            // skipped, while 100.01 is written.
            if (Math.abs(ledger.getObal() - o.obal) < 0.005d) {
                continue;
            }
            // A ledger is counted as changed only when the update reports success.
            if (LedgerManager.updateOpening(ledger.getId(), o.obal)) {
                result.changed++;
                // Only the first 20 changes are listed, which keeps the log line bounded.
                if (result.names.size() < 20) {
                    result.names.add(ledger.getName() + " " + ledger.getObal()
                            + " -> " + o.obal);
                }
            }
        }
    }
}
