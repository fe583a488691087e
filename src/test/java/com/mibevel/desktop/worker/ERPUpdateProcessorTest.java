/*
 * Runs ERPUpdateProcessor against a local Tally server started by TallyStandIn, which writes each
 * import request it receives as a file under the shared imports directory. start() prepares a
 * fresh config home and operations database, sets the pipeline's tally.pipeline.* properties,
 * points both AppContext and TallyPipeline at the server, and waits until Tally reports ready.
 * Each test queues ERP_UPDATES rows, calls execute() once, and then checks two things: each row's
 * outcome through row(), and the XML the server received through sent(). The imports directory is
 * never cleared between tests, so sent() also returns requests from earlier tests, and assertions
 * only test containment.
 */
package com.mibevel.desktop.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.product.TallyPipeline;
import com.mibevel.desktop.erp.updates.ERPUpdateLogger;
import com.mibevel.desktop.init.servlets.data.VoucherWfStatusUpdateServlet;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.desktop.main.InfraBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.tally.TallyStandIn;

/** Queued changes written into the Tally stand-in by the update run, and the rows' outcome. */
class ERPUpdateProcessorTest {

    static final String CO = "Demo Traders";
    static Path imports;

    @BeforeAll
    static void start() throws Exception {
        // The four pipeline properties are set before CommonConfigStore.init and the server start,
        // so they are already in place when config and pipeline code first runs.
        for (String[] p : new String[][] {{"gap.ms", "0"}, {"gap.cautious.ms", "0"}, {"max.per.minute", "10000"}, {"max.per.hour", "100000"}})
            System.setProperty("tally.pipeline." + p[0], p[1]);
        // HOME_PROPERTY must be set before init(), because init reads the home from it; a new temp
        // directory gives each run its own config and local database.
        System.setProperty(CommonConfigStore.HOME_PROPERTY, Files.createTempDirectory("home").toString());
        CommonConfigStore.init();
        // Closing the long-running connection makes the next getLongRunningLocalConnection open
        // one again, this time under the new home.
        ActiveConnectionFactory.getLongRunningLocalConnection().close();
        // buildOperationsDatabase reports success as true, so a schema that fails to build stops
        // the suite here.
        assertTrue(new InfraBuilder().buildOperationsDatabase());
        int port;
        // Binding port 0 makes the OS pick a free port, which is then passed to TallyStandIn once
        // the probe socket is closed.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        imports = Files.createTempDirectory("imports");
        // Company data is read from stubs/tally-data relative to the working directory, and each
        // import it receives is written under imports.
        TallyStandIn.start(port, new File("stubs/tally-data"), imports.toFile());
        AppContext ctxt = AppContext.INSTANCE;
        // The address goes into the local config and into TallyPipeline, because readiness and the
        // update run may each take it from either place.
        ctxt.getLocalConfig().setTallyServerIP("127.0.0.1");
        ctxt.getLocalConfig().setTallyServerPort(String.valueOf(port));
        TallyPipeline.setTallyAddress("127.0.0.1", String.valueOf(port));
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds, and then asserts the
        // tallyReady field directly.
        for (int i = 0; i < 100 && !ctxt.isTallyReady(); i++)
            Thread.sleep(100);
        assertTrue(ctxt.tallyReady);
        // Reloads the company cache only after Tally answers, so the queued updates for CO can
        // find their company.
        ctxt.refreshCompanyCache();
    }

    /**
     * Serialises o with GlobalContext.jmapper and queues it for company CO with the given name and
     * category, returning the row id that row() looks up later.
     */
    static long queue(String name, String category, Object o) throws Exception {
        return ERPUpdateLogger.addUpdate(name, GlobalContext.jmapper.writeValueAsString(o), category, null, CO, "-1", "test");
    }

    /** status|code|msg of a queue row, or "gone" once the run cleared it. */
    static String row(long id) throws Exception {
        // msg is cast to TEXT so getString returns its text; a null status_code reads as 0 through
        // getInt.
        try (PreparedStatement ps = ActiveConnectionFactory.getLongRunningLocalConnection()
                .prepareStatement("SELECT status, status_code, CAST(msg AS TEXT) FROM ERP_UPDATES WHERE id=?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getString(3) : "gone";
            }
        }
    }

    /** Every import the stand-in received, in order. */
    static String sent() throws Exception {
        List<String> all = new ArrayList<>();
        try (var s = Files.list(imports)) {
            s.sorted().forEach(f -> all.add(f.toString()));
        }
        StringBuilder sb = new StringBuilder();
        for (String f : all) sb.append(Files.readString(Path.of(f)));
        return sb.toString();
    }

    /**
     * Queues a godown create, a ledger create and the delete of a stock item that Tally lacks, all
     * handled by a single run.
     */
    @Test
    void mastersReachTallyAndARefusalFails() throws Exception {
        Godown g = new Godown();
        g.setName("Back Store");
        g.setAddress("Lane 4");
        g.setTenantName(CO);
        long gid = queue("GODOWN_UPDATE", "GODOWN", g);
        Ledger l = new Ledger();
        l.setName("Walk-in Buyer & Co");
        l.setParentName("Sundry Debtors");
        l.setTenantName(CO);
        long lid = queue("LEDGER_UPDATE", "LEDGER", l);
        StockItem si = new StockItem();
        si.setName("Ghost Item");
        si.setStatus("inactive");
        si.setTenantName(CO);
        long sid = queue("STOCK_ITEM_DELETE", "STOCK", si);

        // A single execute() works through every row queued above.
        ERPUpdateProcessor.INSTANCE.execute();

        // A row that Tally accepted is deleted, so row() reports "gone".
        assertEquals("gone", row(gid));
        assertEquals("gone", row(lid));
        // A refused row is kept with status failure, code -4 and the message built from Tally's
        // reply.
        assertEquals("failure|-4|Stock item [Ghost Item] not saved in company [Demo Traders]: Stockitem 'Ghost Item' does not exist", row(sid));
        String sent = sent();
        // The & in the ledger name must reach Tally escaped as &amp;, and the refused delete is
        // still sent with ACTION="Delete".
        assertTrue(sent.contains("<GODOWN NAME=\"Back Store\">") && sent.contains("<LEDGER NAME=\"Walk-in Buyer &amp; Co\">")
                && sent.contains("<STOCKITEM NAME=\"Ghost Item\" ACTION=\"Delete\">"), sent);
    }

    /**
     * Builds a two-line voucher whose entries cancel out: the party gets amt and other gets -amt,
     * so amt 500 gives party +500 and Cash -500.
     */
    static Voucher voucher(String remoteId, String source, String date, String type, String number, String party, double amt, String other) {
        Voucher v = new Voucher();
        v.setTenantName(CO);
        v.setRemoteId(remoteId);
        v.setSource(source);
        v.setDateTxt(date);
        v.setType(type);
        v.setNumber(number);
        v.setLedgerName(party);
        v.setAmt(amt);
        // The autoboxed double in e[1] is a Double, so the cast at the setAmt call holds.
        for (Object[] e : new Object[][] {{party, amt}, {other, -amt}}) {
            VoucherLedgerEntry le = new VoucherLedgerEntry();
            le.setName((String) e[0]);
            le.setAmt((Double) e[1]);
            v.getLentries().add(le);
        }
        return v;
    }

    @Test
    void vouchersAreCreatedAlteredAndDeleted() throws Exception {
        // made here: not in Tally, so created by its remote id
        long created = ERPUpdateLogger.addVoucherUpdate(voucher("5d2c8f10-aa41-4e6b-9c3e-0b7f1e2d3c4a", "test", "20261201",
                "Receipt", "R-9", "Bharat Suppliers", 500, "Cash"), "");
        // Tally's own purchase BS/4471, changed and written back
        long altered = ERPUpdateLogger.addVoucherUpdate(voucher("6a1e2f40-7b3c-4d2e-9f10-a1b2c3d4e5f6-00000065", "tally", "20261120",
                "Purchase", "BS/4471", "Bharat Suppliers", 7200, "Purchase - GST 18%"), "", true);
        // A delete is sent using the voucher number as its TAGVALUE, as the check for BS/4502
        // below shows.
        long deleted = ERPUpdateLogger.addVoucherDelete(voucher("6a1e2f40-7b3c-4d2e-9f10-a1b2c3d4e5f6-0000006b", "tally", "20261125",
                "Purchase", "BS/4502", "Bharat Suppliers", 94400, "Purchase - GST 18%"), "");
        // no Tally id: altered by its remote id, which Tally does not know
        long refused = ERPUpdateLogger.addVoucherUpdate(voucher("9b1e77aa01", "test", "20261202", "Receipt", "R-10",
                "Bharat Suppliers", 90, "Cash"), "");

        // The four vouchers are written in one run; only the one Tally does not know is refused.
        ERPUpdateProcessor.INSTANCE.execute();

        assertEquals("gone", row(created));
        assertEquals("gone", row(altered));
        assertEquals("gone", row(deleted));
        // The failed alter keeps its row with the voucher's type and number in the message.
        assertEquals("failure|-4|Voucher [Receipt R-10] not saved in company [Demo Traders]: Voucher does not exist", row(refused));
        String sent = sent();
        // Creation is matched by REMOTEID, while alter and delete are matched by DATE, TAGNAME
        // "Voucher Number" and TAGVALUE; the altered amount must arrive as 7200.
        assertTrue(sent.contains("REMOTEID=\"5d2c8f10-aa41-4e6b-9c3e-0b7f1e2d3c4a\" VCHTYPE=\"Receipt\" ACTION=\"Create\"")
                && sent.contains("DATE=\"20261120\" TAGNAME=\"Voucher Number\" TAGVALUE=\"BS/4471\" VCHTYPE=\"Purchase\" ACTION=\"Alter\"")
                && sent.contains("<AMOUNT>7200</AMOUNT>")
                && sent.contains("TAGVALUE=\"BS/4502\" VCHTYPE=\"Purchase\" ACTION=\"Delete\""), sent);
    }

    /**
     * Only setting a workflow status through the servlet can queue the alter here, so the final
     * assertion passes only if that POST leaves an update queued for the Tally-sourced voucher.
     */
    @Test
    void aWorkflowChangeOfATallyVoucherIsAltered() throws Exception {
        Voucher v = TransactionManager.log(voucher("6a1e2f40-7b3c-4d2e-9f10-a1b2c3d4e5f6-00000067", "tally", "20261205",
                "Receipt", "1", "Acme Retail", 2360, "State Bank"));
        // Jetty binds an ephemeral loopback port, and the real port is read from its first
        // ServerConnector once started.
        Server jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        new ServletContextHandler(jetty, "/").addServlet(VoucherWfStatusUpdateServlet.class, "/wf");
        jetty.start();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort()
                + "/wf?id=" + v.getId() + "&wfstatus=approved").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        jetty.stop();

        ERPUpdateProcessor.INSTANCE.execute();

        // sent() is called a second time only to supply the failure message.
        assertTrue(sent().contains("TAGVALUE=\"1\" VCHTYPE=\"Receipt\" ACTION=\"Alter\""), sent());
    }
}
