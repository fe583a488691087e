/*
 * Tests the agent's cloud jobs against a CloudStandIn HTTP server on loopback, seeded with one
 * ledger, one stock item and one godown. start() writes a config directory whose api.url points at
 * that server, loads the config through a class loader that sees only that directory, and builds
 * the operations database in the same temp home. One test runs a full CloudSyncProcessor cycle and
 * checks that cloud ids come back as oref. The others post cloud messages through MessageServlet
 * on a short-lived Jetty, or run DefaultMastersPuller, and check what got stored locally. All
 * tests share the same home, database and server state, and held() reads that state as JSON.
 */
package com.mibevel.platform.data.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.org.OrgDetails;
import com.mibevel.common.model.org.Organization;
import com.mibevel.common.model.user.User;
import com.mibevel.common.model.user.UserDetails;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.registry.APIRegistry;
import com.mibevel.desktop.erp.updates.DefaultMastersPuller;
import com.mibevel.desktop.erp.updates.GodownProcessor;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.handler.CoreMessageHandlers;
import com.mibevel.desktop.handler.MessageHandlers;
import com.mibevel.desktop.init.servlets.mgmt.MessageServlet;
import com.mibevel.desktop.main.InfraBuilder;
import com.mibevel.desktop.sync.worker.CloudSyncProcessor;
import com.mibevel.desktop.tally.data.registry.GodownManager;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.cloud.CloudStandIn;

/** The cloud jobs against the cloud stand-in on loopback: the sync cycle and cloud messages. */
class CloudApiTest {

    @TempDir
    static Path home;

    static HttpServer cloud;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        // The seed ids 501, 504 and 700 and org 42 are the ids the message bodies below name, and
        // the quantity 4 is what the closing checks read back.
        Path seed = Files.writeString(home.resolve("seed.json"), "{\"ledgers\":[{\"id\":501,\"name\":\"Acme Traders\","
                + "\"parent_name\":\"Sundry Debtors\",\"tenant_name\":\"Demo Co\",\"gst_no\":\"\"}],"
                + "\"stock_items\":[{\"id\":504,\"name\":\"Widget\",\"tenant_name\":\"Demo Co\",\"netqty\":4}],"
                + "\"godowns\":[{\"id\":700,\"name\":\"Main Location\",\"tenant_name\":\"Demo Co\",\"clqty\":4}]}");
        // start(0) binds an ephemeral port, and base is built from the port actually bound.
        cloud = new CloudStandIn(seed.toFile(), home.resolve("state.json").toFile()).start(0);
        base = "http://127.0.0.1:" + cloud.getAddress().getPort();

        System.setProperty(CommonConfigStore.HOME_PROPERTY, home.toString());
        // The config files sit in home/cp/config so they can be found on the class path built from
        // home/cp below.
        Path config = Files.createDirectories(home.resolve("cp/config"));
        Files.writeString(config.resolve("system.properties"), "api.url=" + base);
        for (String f : new String[] {"db.properties", "index.properties"}) {
            // Copies db.properties and index.properties from the test resources; a missing
            // resource gives a null stream and fails Files.copy.
            try (InputStream in = CloudApiTest.class.getResourceAsStream("/config/" + f)) {
                Files.copy(in, config.resolve(f));
            }
        }
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // A URLClassLoader with a null parent sees only home/cp and the bootstrap classes, so
        // config read through the context loader during init comes from the files written above;
        // the previous loader is restored right after.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {home.resolve("cp").toUri().toURL()}, null));
        CommonConfigStore.init();
        Thread.currentThread().setContextClassLoader(before);
        // APIRegistry's URLs are built once per JVM, so if an earlier test set them from another
        // api.url, these calls would miss this server; the check fails early instead.
        assertTrue(APIRegistry.LOAD_LEDGER.startsWith(base), "APIRegistry was built on another api.url in this JVM");
        ActiveConnectionFactory.getLongRunningLocalConnection().close(); // reopened on this home
        assertTrue(new InfraBuilder().buildOperationsDatabase());
    }

    @AfterAll
    static void stop() {
        cloud.stop(0);
    }

    static JsonNode held(String collection) throws Exception {
        // GET on the server root returns all its state as JSON; path gives a missing node for an
        // absent collection, so get(0) on it is null.
        return GlobalContext.jmapper.readTree(new URL(base + "/").openStream()).path(collection);
    }

    static String one(String sql) throws Exception {
        try (ResultSet rs = ActiveConnectionFactory.getLongRunningLocalConnection().createStatement().executeQuery(sql)) {
            assertTrue(rs.next(), sql);
            return rs.getString(1);
        }
    }

    @Test
    void syncCycleSendsCompanyMastersAndVouchers() throws Exception {
        // A connected mapping with org id 42 and user id 5 is added both to the in-memory config
        // and to the database, since the sync cycle may read either.
        Company c = new Company();
        c.setName("Sync Co");
        c.setSource("tally");
        EplugCompanyMapping m = new EplugCompanyMapping();
        m.setStatus("connected");
        m.setAid(3L);
        m.setOrg(new Organization());
        m.getOrg().setDetails(new OrgDetails());
        m.getOrg().getDetails().setId(42L);
        m.setUser(new User());
        m.getUser().setDetails(new UserDetails());
        m.getUser().getDetails().setId(5L);
        c.getMappings().add(m);
        AppContext.INSTANCE.getMibevelConfig().getCompanies().add(c);
        CompanyManager.persist(c);

        // Two ledgers marked scheduled, so the cycle picks them up and their sync_status can reach
        // complete.
        for (String name : new String[] {"Cash", "Sales"}) {
            Ledger l = new Ledger();
            l.setName(name);
            l.setParentName(name.equals("Cash") ? "Cash-in-Hand" : "Sales Accounts");
            l.setTenantName("Sync Co");
            l.setSource("tally");
            l.setSyncStatus("scheduled");
            LedgerProcessor.process(l, false);
        }
        Voucher v = new Voucher();
        v.setRemoteId("v-1");
        v.setType("Sales");
        v.setTenantName("Sync Co");
        v.setSource("tally");
        v.setSyncStatus("scheduled");
        v.setLedgerName("Cash");
        v.setDateTxt("20240401");
        // Cash -100 and Sales +100 give a balanced voucher.
        for (String name : new String[] {"Cash", "Sales"}) {
            VoucherLedgerEntry e = new VoucherLedgerEntry();
            e.setName(name);
            e.setAmt(name.equals("Cash") ? -100 : 100);
            v.getLentries().add(e);
        }
        TransactionManager.log(v);

        // A single cycle must send the company, then its ledgers and the voucher, and write back
        // status and oref.
        new CloudSyncProcessor().execute();

        assertEquals("complete", one("SELECT sync_status FROM COMPANY_DETAILS WHERE name='Sync Co'"));
        // oref must equal the id the server assigned to the first company it holds.
        assertEquals(held("companies").get(0).path("id").asText(), one("SELECT oref FROM COMPANY_DETAILS WHERE name='Sync Co'"));
        // A count of "0" means every ledger of the company reached complete.
        assertEquals("0", one("SELECT COUNT(*) FROM LEDGER_DEF WHERE tenant_name='Sync Co' AND sync_status<>'complete'"));
        assertEquals("complete", one("SELECT sync_status FROM transaction_def WHERE remote_id='v-1'"));
        JsonNode sent = held("transactions").get(0);
        assertEquals("v-1", sent.path("remote_id").asText());
        // The voucher's oref must equal the id the server gave the transaction it received.
        assertEquals(sent.path("id").asText(), one("SELECT oref FROM transaction_def WHERE remote_id='v-1'"));
    }

    /** Posts a cloud message through the agent's message servlet. */
    static void message(String type, String body) throws Exception {
        // A fresh Jetty on an ephemeral loopback port serves MessageServlet for each message and
        // is stopped in finally, even when the assertion fails.
        Server jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        new ServletContextHandler(jetty, "/").addServlet(MessageServlet.class, "/api/tp/m/*");
        // The handler for this type is registered before start, so the servlet can dispatch the
        // POST to it.
        MessageHandlers.registerAll(CoreMessageHandlers.create(type));
        jetty.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/api/tp/m/" + type).openConnection();
            c.setRequestMethod("POST");
            // setDoOutput(true) is needed before getOutputStream can write the POST body.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            assertEquals(200, c.getResponseCode());
        } finally {
            jetty.stop();
        }
    }

    @Test
    void ledgerMessageStoresTheCloudLedger() throws Exception {
        // lid 501 and oid 42 name the seeded ledger and its org.
        message("ledger", "{\"lid\":501,\"oid\":42}");
        Ledger l = LedgerManager.loadByName("Acme Traders", "Demo Co");
        // The stored ledger keeps the cloud's parent group and gets source "mibevel".
        assertEquals(List.of("Sundry Debtors", "mibevel"), List.of(l.getParentName(), l.getSource()));
    }

    @Test
    void closingMessagesUpdateTheStoredStockAndGodown() throws Exception {
        // The stock item and godown are stored locally first, so the closing messages have rows to
        // update.
        StockItem si = new StockItem();
        si.setName("Widget");
        si.setTenantName("Demo Co");
        StockProcessor.process(si);
        Godown g = new Godown();
        g.setName("Main Location");
        g.setTenantName("Demo Co");
        GodownProcessor.process(g);
        message("stock_closing", "{\"sid\":504,\"oid\":42}");
        message("godown_closing", "{\"whid\":700,\"oid\":42}");
        // Both closing quantities come from the seed, 4, and read back as "4.0".
        assertEquals("4.0", one("SELECT netqty FROM STOCK_DEF WHERE name='Widget'"));
        assertEquals("4.0", one("SELECT clqty FROM GODOWN_DEF WHERE name='Main Location'"));
    }

    @Test
    void defaultMastersArePulledIntoTheCompany() throws Exception {
        // pullAsync returns before the work is done, so the loop polls until the godown loads with
        // an id other than -1, up to 100 times at 50 ms, about 5 seconds.
        DefaultMastersPuller.pullAsync("Default Co", 42);
        for (int i = 0; i < 100 && GodownManager.loadByName("Main Location", "Default Co").getId() == -1; i++) Thread.sleep(50);
        assertEquals("Sundry Debtors", LedgerManager.loadByName("Acme Traders", "Default Co").getParentName());
        assertEquals("mibevel", StockManager.loadByName("Widget", "Default Co").getSource());
        // The godown's oref is the cloud id 700 from the seed.
        assertEquals("700", one("SELECT oref FROM GODOWN_DEF WHERE tenant_name='Default Co'"));
    }
}
