package com.mibevel.desktop.tally;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.product.TallyPipeline;
import com.mibevel.desktop.main.InfraBuilder;
import com.mibevel.desktop.tally.ewaybill.EwayBillRun;
import com.mibevel.desktop.tally.ewaybill.EwayBillStore;
import com.mibevel.desktop.tally.load.TallyDaybookVoucherLoader;
import com.mibevel.desktop.tally.reports.ReportRun;
import com.mibevel.desktop.tally.reports.ReportStore;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.worker.TallyDailyVoucherScanner;
import com.mibevel.desktop.worker.TallyGodownClosingScanner;
import com.mibevel.desktop.worker.TallyLedgerClosingBalanceScanner;
import com.mibevel.desktop.worker.TallyMasterDataScanner;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.tally.TallyStandIn;

/**
 * The jobs that read Tally, run through the agent's own code against the Tally stand-in (the example
 * data set) and a loopback cloud; each test builds on the state the earlier ones left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TallyReadJobsTest {

    /**
     * DEMO_GUID is the company guid the refresh must find; it also prefixes the voucher remote id
     * deleted in the e-way bill test.
     */
    static final String DEMO = "Demo Traders";
    static final String DEMO_GUID = "6a1e2f40-7b3c-4d2e-9f10-a1b2c3d4e5f6";

    /**
     * A static temp dir is created once for the class, so home, config and imports persist across
     * all ordered tests.
     */
    @TempDir
    static Path tmp;

    static HttpServer tally;
    static HttpServer cloud;
    static int tallyPort;
    /**
     * Copy-on-write because the handler adds from server threads while tests iterate over it.
     */
    static final List<JsonNode> posted = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        for (String[] p : new String[][] {{"tally.pipeline.gap.ms", "0"}, {"tally.pipeline.gap.cautious.ms", "0"},
                {"tally.pipeline.max.per.minute", "10000"}, {"tally.pipeline.max.per.hour", "100000"}, {"tally.events.cloud", "false"}}) {
            System.setProperty(p[0], p[1]);
        }
        cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Requests carrying ewbs or snapshots are recorded and answered with one result per item,
        // so two items give index 0 and index 1, each "stored"; any other request gets an empty
        // object and is not recorded.
        cloud.createContext("/", x -> {
            JsonNode req = GlobalContext.jmapper.readTree(x.getRequestBody().readAllBytes());
            ObjectNode res = GlobalContext.jmapper.createObjectNode();
            JsonNode items = req.has("ewbs") ? req.get("ewbs") : req.get("snapshots");
            if (items != null) {
                posted.add(req);
                ArrayNode results = res.putArray("results");
                for (int i = 0; i < items.size(); i++) results.addObject().put("index", i).put("result", "stored");
            }
            byte[] b = res.toString().getBytes("UTF-8");
            // The content length is the byte length of the UTF-8 body, not its character count.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        cloud.start();

        Path home = Files.createDirectories(tmp.resolve("home"));
        System.setProperty("closebee.home", home.toString());
        Path config = Files.createDirectories(tmp.resolve("cp/config"));
        // Copies three shipped config files into tmp/cp/config; (?m) makes ^ and $ match at each
        // line, so only the api.url line is replaced with the loopback address.
        for (String f : new String[] {"system.properties", "db.properties", "index.properties"}) {
            try (InputStream in = TallyReadJobsTest.class.getClassLoader().getResourceAsStream("config/" + f)) {
                String s = new String(in.readAllBytes(), "UTF-8");
                Files.writeString(config.resolve(f), s.replaceAll("(?m)^api\\.url=.*$", "api.url=http://127.0.0.1:" + cloud.getAddress().getPort()));
            }
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // With a null parent, resources looked up through this loader come only from tmp/cp, where
        // the rewritten files sit; the previous context loader is restored right after init.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new java.net.URL[] {tmp.resolve("cp").toUri().toURL()}, null));
        CommonConfigStore.init();
        Thread.currentThread().setContextClassLoader(before);
        assertTrue(new InfraBuilder().buildOperationsDatabase());

        try (ServerSocket s = new ServerSocket(0)) {
            tallyPort = s.getLocalPort();
        }
        tally = TallyStandIn.start(tallyPort, new File("stubs/tally-data"), tmp.resolve("imports").toFile());
        TallyPipeline.replace(null);
        AppContext.INSTANCE.getLocalConfig().setTallyServerIP("127.0.0.1");
        AppContext.INSTANCE.getLocalConfig().setTallyServerPort("" + tallyPort);
        for (int i = 0; i < 100 && !AppContext.INSTANCE.isTallyReady(); i++) Thread.sleep(100);
        assertTrue(AppContext.INSTANCE.tallyReady);
    }

    @AfterAll
    static void stop() {
        // Both servers stop with no delay; the same pipeline reset as in start runs first.
        TallyPipeline.replace(null);
        tally.stop(0);
        cloud.stop(0);
    }

    static Company demo() {
        // Throws AssertionError when the company is absent, which fails the calling test with the
        // company name in the message.
        for (Company c : AppContext.INSTANCE.getTallyCompanies()) if (c.getName().equals(DEMO)) return c;
        throw new AssertionError(DEMO + " is not among the Tally companies");
    }

    static String one(String sql) throws Exception {
        // Only the statement and result set are closed; the long-running connection is shared and
        // stays open. Null is returned for no rows.
        try (Statement st = ActiveConnectionFactory.getLongRunningLocalConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void execute(String sql) throws Exception {
        try (Statement st = ActiveConnectionFactory.getLongRunningLocalConnection().createStatement()) {
            st.execute(sql);
        }
    }

    /** Imports into the stand-in, as a user keying into Tally would. */
    static void enterInTally(String objects) throws Exception {
        String xml = "<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC>"
                + "<REPORTNAME>Vouchers</REPORTNAME><STATICVARIABLES><SVCURRENTCOMPANY>" + DEMO + "</SVCURRENTCOMPANY></STATICVARIABLES>"
                + "</REQUESTDESC><REQUESTDATA><TALLYMESSAGE>" + objects + "</TALLYMESSAGE></REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>";
        String res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tallyPort))
                .POST(HttpRequest.BodyPublishers.ofString(xml)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // The reply must report zero errors, or the test fails with the full reply.
        assertTrue(res.contains("<ERRORS>0</ERRORS>"), res);
    }

    @Test
    @Order(1)
    void companyRefreshFindsTheOpenCompaniesWithGuidAndCurrency() {
        // The refresh must list exactly the two open companies, in this order, and record DEMO's
        // guid and INR currency.
        AppContext.INSTANCE.refreshCompanyCache();
        List<String> names = new ArrayList<>();
        for (Company c : AppContext.INSTANCE.getTallyCompanies()) names.add(c.getName());
        assertEquals(List.of(DEMO, "Sunrise Exports"), names);
        assertEquals(DEMO_GUID, CompanyGuids.find(DEMO));
        assertEquals("INR", demo().getCurrency());
    }

    @Test
    @Order(2)
    void masterScanLoadsMastersWithBalancesAndVoucherTypes() throws Exception {
        // The checks follow three scanner runs; the loaded flag must then be set for DEMO.
        for (int i = 0; i < 3; i++) TallyMasterDataScanner.INSTANCE.execute();
        assertTrue(TallyMasterDataScanner.isMasterDataLoaded(demo()));
        assertEquals("10", one("SELECT COUNT(*) FROM ledger_def WHERE tenant_name='Demo Traders'"));
        assertEquals("11", one("SELECT COUNT(*) FROM ledger_group_def WHERE tenant_name='Demo Traders'"));
        assertEquals("-29500.0", one("SELECT netcbal FROM ledger_def WHERE name='Acme Retail'"));
        assertEquals("Sundry Debtors", one("SELECT parent_name FROM ledger_def WHERE name='Acme Retail'"));
        assertEquals("18.0", one("SELECT gst_percent FROM stock_def WHERE name='LED Lamp 9W'"));
        assertEquals("2", one("SELECT COUNT(*) FROM godown_def WHERE tenant_name='Demo Traders'"));
        assertEquals("Nos", one("SELECT name FROM unit_def WHERE tenant_name='Demo Traders'"));
        // The voucher-type job stores its result as JSON, here with a count of 6.
        assertEquals("{\"vtcnt\":6}", one("SELECT result_data FROM data_load_jobs WHERE name='voucherTypeDataLoadJob' AND tenant_name='Demo Traders'"));
        // No row in any of these master tables may leave the scheduled sync state, since nothing
        // has acknowledged them.
        for (String t : new String[] {"ledger_group_def", "ledger_def", "stock_group_def", "stock_def", "unit_def", "godown_def"})
            assertEquals("0", one("SELECT COUNT(*) FROM " + t + " WHERE sync_status<>'scheduled'"), t + " waits for the cloud");
    }

    @Test
    @Order(3)
    void closingScannersTakeTallysTrialBalanceAndGodownStock() throws Exception {
        // Balances are zeroed first, so any value read afterwards must come from the two closing
        // scanners and not from the master scan.
        execute("UPDATE ledger_def SET netcbal=0, drcbal=0, crcbal=0");
        TallyLedgerClosingBalanceScanner.INSTANCE.execute();
        TallyGodownClosingScanner.INSTANCE.execute();
        assertEquals("-29500.0", one("SELECT drcbal FROM ledger_def WHERE name='Acme Retail'"));
        assertEquals("-5310.0", one("SELECT netcbal FROM ledger_def WHERE name='CGST'"));
        assertEquals("-10620.0", one("SELECT netcbal FROM ledger_group_def WHERE name='Duties & Taxes'"));
        // The || concatenation reads quantity and amount from one row in a single query, here 40
        // and -64000.
        assertEquals("40.0|-64000.0", one("SELECT clqty || '|' || clamt FROM godown_stock_def WHERE name='Ceiling Fan 1200mm' AND gname='Warehouse 2'"));
        assertEquals("80.0|-4800.0", one("SELECT clqty || '|' || clamt FROM godown_def WHERE name='Main Location'"));
    }

    @Test
    @Order(4)
    void dayBookAndChangeScanReadTheVouchers() throws Exception {
        // Loads a single day's Day Book; exactly one voucher must come back, with the optional
        // journal left out.
        List<com.mibevel.common.model.erp.Voucher> day = new TallyDaybookVoucherLoader().loadDate("14-12-2026", demo());
        assertEquals(1, day.size(), "the optional journal of the day is not in the Day Book");
        assertEquals("GS/1", day.get(0).getNumber());
        assertEquals("FAN-2611", day.get(0).getStentries().get(0).getBatchNo(), "an alter must name Tally's batch");

        // The first run comes before the new entry, so the second run must pick up the Receipt as
        // a change.
        TallyDailyVoucherScanner.INSTANCE.execute();
        // A Receipt of 5000 that credits Acme Retail and debits Cash, keyed in the way a user
        // entry would be.
        enterInTally("<VOUCHER VCHTYPE=\"Receipt\" ACTION=\"Create\" OBJVIEW=\"Accounting Voucher View\"><DATE>20261212</DATE>"
                + "<VOUCHERTYPENAME>Receipt</VOUCHERTYPENAME><VOUCHERNUMBER>7</VOUCHERNUMBER><PARTYLEDGERNAME>Acme Retail</PARTYLEDGERNAME>"
                + "<ALLLEDGERENTRIES.LIST><LEDGERNAME>Acme Retail</LEDGERNAME><ISDEEMEDPOSITIVE>No</ISDEEMEDPOSITIVE><AMOUNT>5000.00</AMOUNT></ALLLEDGERENTRIES.LIST>"
                + "<ALLLEDGERENTRIES.LIST><LEDGERNAME>Cash</LEDGERNAME><ISDEEMEDPOSITIVE>Yes</ISDEEMEDPOSITIVE><AMOUNT>-5000.00</AMOUNT></ALLLEDGERENTRIES.LIST></VOUCHER>");
        TallyDailyVoucherScanner.INSTANCE.execute();
        assertEquals("active|Receipt|Acme Retail|5000.0", one("SELECT status || '|' || type || '|' || ledger_name || '|' || amt FROM transaction_def WHERE date_txt='20261212'"));
    }

    @Test
    @Order(5)
    void dailyReportsWaitForALicenceKeyAndCarryTallysFigures() throws Exception {
        // The key lives in a one-element list so the Env below reads the value the test changes
        // later; it starts as an empty string.
        List<String> key = new ArrayList<>(List.of(""));
        ReportRun.Env env = new ReportRun.Env() {
            public List<ReportRun.Target> companies() {
                return List.of(new ReportRun.Target(DEMO, DEMO_GUID, 3));
            }
            public String tally(String xml, String command) throws Exception {
                return TallyHttpHandler.send(xml, command);
            }
            public String licence() {
                return key.get(0);
            }
            public long now() {
                return System.currentTimeMillis();
            }
        };
        ReportStore store = new ReportStore(ActiveConnectionFactory::getLongRunningLocalConnection);
        LocalDate day = LocalDate.of(2026, 12, 15);
        // Without a licence key, every planned report fails and nothing reaches the cloud.
        ReportRun.Outcome none = new ReportRun(env, store).run(day, true);
        assertEquals(none.planned, none.failed);
        assertTrue(posted.isEmpty());

        key.set(0, "test-key");
        // With a key set, every planned report must be sent; the summary explains any shortfall.
        ReportRun.Outcome o = new ReportRun(env, store).run(day, true);
        assertEquals(o.planned, o.sent, o.summary());
        JsonNode bs = null, tb = null;
        // The first balance_sheet payload is kept and the last trial_balance payload wins, across
        // every recorded snapshots request.
        for (JsonNode req : posted) for (JsonNode s : req.get("snapshots")) {
            if (s.get("report").asText().equals("balance_sheet") && bs == null) bs = s.get("payload");
            if (s.get("report").asText().equals("trial_balance")) tb = s.get("payload");
        }
        // Closing stock must agree between the sheet amount and the stock summary total, both
        // -68800.
        assertEquals(-68800.0, bs.path("closing_stock").path("amount").asDouble());
        assertEquals(-68800.0, bs.path("closing_stock").path("stock_summary_total").asDouble());
        assertTrue(tb.get("lines").toString().contains("\"label\":\"Capital Account\",\"kind\":\"group\",\"level\":0,\"amount\":200000.0"),
                tb.get("lines").toString());
        // Cleared so that posted.get(0) in the next test is its first e-way bill request.
        posted.clear();
    }

    @Test
    @Order(6)
    void ewayBillsAreSentOnceAndAVanishedOneAsDeleted() throws Exception {
        EwayBillRun.Env env = new EwayBillRun.Env() {
            public List<EwayBillRun.Target> companies() {
                return List.of(new EwayBillRun.Target(DEMO, DEMO_GUID, 3, -1, -1));
            }
            public String tally(String xml, String command) throws Exception {
                return TallyHttpHandler.send(xml, command);
            }
            public long now() {
                return System.currentTimeMillis();
            }
            public LocalDate today() {
                return LocalDate.of(2026, 12, 15);
            }
        };
        EwayBillStore store = new EwayBillStore(ActiveConnectionFactory::getLongRunningLocalConnection);
        // The first run sends two bills; a second run sends none, because the store remembers what
        // was sent.
        EwayBillRun.Outcome first = new EwayBillRun(env, store).run();
        assertEquals(2, first.sent, first.summary());
        assertTrue(posted.get(0).toString().contains("\"ewb_no\":\"321009876544\""));
        assertEquals(0, new EwayBillRun(env, store).run().sent);

        enterInTally("<VOUCHER REMOTEID=\"" + DEMO_GUID + "-00000069\" VCHTYPE=\"GST Sales\" ACTION=\"Delete\"></VOUCHER>");
        EwayBillRun.Outcome after = new EwayBillRun(env, store).run();
        assertEquals(1, after.deleted, after.summary());
        // The last recorded request carries the vanished bill, with its remote id and status
        // deleted.
        JsonNode gone = posted.get(posted.size() - 1).get("ewbs").get(0);
        assertEquals(DEMO_GUID + "-00000069|deleted", gone.get("remote_id").asText() + "|" + gone.get("status").asText());
    }
}
