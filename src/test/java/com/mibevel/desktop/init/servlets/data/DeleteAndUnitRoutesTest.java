/*
 * Starts the desktop API server once, on a free port, against a fresh temporary home and
 * operations database. It then drives voucher delete, stock delete and unit listing over HTTP, and
 * checks their effects by querying the local database directly. All tests share the one server and
 * database that start sets up, so rows logged by one test stay visible to the others.
 */
package com.mibevel.desktop.init.servlets.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.init.DesktopApiServer;
import com.mibevel.desktop.main.InfraBuilder;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.data.registry.StockUnitManager;
import com.mibevel.desktop.tally.data.registry.TransactionManager;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Voucher delete, stock delete and unit listing through the API as the agent serves it. */
class DeleteAndUnitRoutesTest {

  /**
   * Name of the single connected and active company; records logged under this tenant are the ones
   * the routes act on.
   */
  static final String CO = "Demo Traders";
  static int port;

  @BeforeAll
  static void start() throws Exception {
    // Binding port 0 twice yields two free ports; both sockets close at the end of the block, so
    // the numbers are only known to be free until the server and bridge bind them.
    try (ServerSocket s = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
      port = s.getLocalPort();
      System.setProperty("closebee.bridge.port", String.valueOf(b.getLocalPort()));
    }
    // These properties are set before CommonConfigStore.init and the database build that follow,
    // so both see a fresh, empty home and the chosen agent port.
    System.setProperty("closebee.home", Files.createTempDirectory("home").toString());
    System.setProperty("closebee.agent.port", String.valueOf(port));
    CommonConfigStore.init();
    new InfraBuilder().buildOperationsDatabase();
    // the shared connection may still point at another test's home
    ActiveConnectionFactory.getLongRunningLocalConnection().close();
    Company c = new Company();
    c.setName(CO);
    c.setSource("tally");
    // The agent code and the one company are placed in the app context before the server starts,
    // so the routes resolve the active company to CO.
    AppContext.INSTANCE.setAgentCode("tallyplug");
    AppContext.INSTANCE.setConnectedCompanies(List.of(c));
    AppContext.INSTANCE.setActiveCompany(c);
    // Started once for the whole class and never stopped here.
    new DesktopApiServer().start();
  }

  static String get(String path) throws Exception {
    // getInputStream throws for an error status, so a route answering 4xx or 5xx fails the test
    // instead of returning a body.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/tp" + path).openConnection();
    return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8).trim();
  }

  static String one(String sql) throws Exception {
    try (Connection c = ConnectionManager.getLocalDBConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      // Returns the first column of the first row as text, or null when the query matches nothing.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Test
  void voucherDeleteMarksItInactiveAndQueuesTheDelete() throws Exception {
    Voucher v = new Voucher();
    v.setType("Sales");
    v.setNumber("7");
    v.setRemoteId("rid-7");
    v.setTenantName(CO);
    v.setSource("tally");
    v.setStatus("active");
    VoucherLedgerEntry le = new VoucherLedgerEntry();
    le.setName("Cash");
    le.setAmt(100);
    v.getLentries().add(le);
    TransactionManager.log(v);
    String id = one("SELECT id FROM transaction_def WHERE remote_id='rid-7'");
    try (Connection c = ConnectionManager.getLocalDBConnection()) {
      // This update has no WHERE, so every transaction_def row is marked complete with oref 55;
      // the voucher then looks already synced before it is deleted.
      c.createStatement().executeUpdate("UPDATE transaction_def SET sync_status='complete', oref=55");
    }

    // A delete reports success in the body and then leaves three traces: status inactive,
    // sync_status scheduled, and a scheduled VOUCHER_DELETE row in erp_updates.
    assertEquals("{\"status\":\"success\"}", get("/v/delete?id=" + id));
    assertEquals("inactive", one("SELECT status FROM transaction_def WHERE remote_id='rid-7'"));
    assertEquals("scheduled", one("SELECT sync_status FROM transaction_def WHERE remote_id='rid-7'"));
    assertEquals("VOUCHER_DELETE", one("SELECT name FROM erp_updates WHERE category='VOUCHER' AND status='scheduled'"));
    // An id with no row still returns a readable body, so failure is reported in the JSON rather
    // than as an HTTP error.
    assertEquals("{\"status\":\"failure\"}", get("/v/delete?id=999999"));
  }

  @Test
  void stockDeleteQueuesTheInactiveItem() throws Exception {
    StockItem si = new StockItem();
    si.setName("LED Lamp 9W");
    si.setTenantName(CO);
    si.setSource("tally");
    si.setRemoteId("sid-1");
    StockManager.log(si);

    // The name is URL-encoded, with %20 for each space, so the route must decode it to match the
    // stored name.
    assertEquals("{\"status\":\"success\"}", get("/s/delete?n=LED%20Lamp%209W"));
    assertEquals("scheduled", one("SELECT sync_status FROM stock_def WHERE name='LED Lamp 9W'"));
    // The CAST reads the stored payload as text; the queued item must carry the name and an
    // inactive status.
    String queued = one("SELECT CAST(content AS TEXT) FROM erp_updates WHERE name='STOCK_ITEM_DELETE'");
    assertTrue(queued.contains("\"name\":\"LED Lamp 9W\"") && queued.contains("\"status\":\"inactive\""), queued);
    assertEquals("{\"status\":\"failure\"}", get("/s/delete?n=No%20Such%20Item"));
  }

  @Test
  void unitListingPrintsTheCompanysUnits() throws Exception {
    // One unit goes to CO and one to another tenant, so the listing must filter by the active
    // company.
    for (String[] u : new String[][] {{"Nos", CO}, {"Kgs", "Other Co"}}) {
      StockUnit su = new StockUnit();
      su.setName(u[0]);
      su.setTenantName(u[1]);
      StockUnitManager.log(su);
    }
    String units = get("/u/cached");
    assertTrue(units.contains("\"name\":\"Nos\""), units);
    assertFalse(units.contains("Kgs"), units);
  }
}
