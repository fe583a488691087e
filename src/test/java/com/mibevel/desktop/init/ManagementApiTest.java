/*
 * Starts the whole agent API once for the class on a free port with a temporary home, builds the
 * local operations database and registers the scanners. Tests then call /api/tp routes over HTTP
 * and the /comm websocket. They share the database and AppContext, so inserted rows stay visible
 * to later tests. The logout test, which empties the tables, runs last because unannotated methods
 * take Order.DEFAULT.
 */
package com.mibevel.desktop.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.init.LogInitializer;
import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.ConfigManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.common.product.TallyGuard;
import com.mibevel.desktop.main.InfraBuilder;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;
import com.mibevel.desktop.worker.TallyScanners;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The management routes and the UI websocket of the agent's API, called on a started DesktopApiServer with a built local DB. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagementApiTest {

  static final ObjectMapper M = new ObjectMapper();
  static final String CO = "Demo Traders";
  static int port;
  static Path home;
  /**
   * Written by every call with the response status; tests read it right after their call.
   */
  static int code;

  @BeforeAll
  static void start() throws Exception {
    // A free port is found by binding 0 and releasing the socket; it is handed over as
    // closebee.agent.port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    home = Files.createTempDirectory("home");
    System.setProperty("closebee.home", home.toString());
    System.setProperty("closebee.agent.port", String.valueOf(port));
    CommonConfigStore.init();
    LogInitializer.initialize();
    ActiveConnectionFactory.getLongRunningLocalConnection().close(); // reopened on this home
    // Setup stops here if the operations database cannot be built.
    assertTrue(new InfraBuilder().buildOperationsDatabase());
    TallyScanners.register(); // as the Tally services' start does
    new DesktopApiServer().start();
  }

  @AfterAll
  static void stop() {
    // Resets log4j, dropping the appenders configured during setup.
    LogManager.resetConfiguration();
  }

  static String call(String method, String path, String body) throws Exception {
    // Only spaces are escaped, which covers the company name: tnn=Demo Traders goes out as
    // tnn=Demo%20Traders, and any other special character is sent raw.
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/tp" + path.replace(" ", "%20")).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    code = c.getResponseCode();
    // Bodies of status 400 and above come from the error stream, since getInputStream throws for
    // them; the scanner test reads its 400 message this way.
    return IOUtils.toString(code < 400 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8);
  }

  static JsonNode get(String path) throws Exception {
    return M.readTree(call("GET", path, null));
  }

  static JsonNode post(String path, String body) throws Exception {
    return M.readTree(call("POST", path, body));
  }

  /**
   * All statements run on one Statement of one local DB connection, closed when done.
   */
  static void sql(String... statements) throws Exception {
    try (Connection c = ConnectionManager.getLocalDBConnection(); Statement st = c.createStatement()) {
      for (String s : statements) st.execute(s);
    }
  }

  /** The user's local config: the company and a Tally address where nothing listens. */
  static void configureAndRefresh() throws Exception {
    // The stored local config gets an empty Tally IP and port 14912, and the answer must be the
    // JSON string "Success".
    assertEquals("\"Success\"", call("POST", "/cfg/update/local",
        "{\"activeCompany\":{\"name\":\"" + CO + "\",\"source\":\"tally\"},\"tallyServerIP\":\"\",\"tallyServerPort\":\"14912\"}"));
    // The IP is then set in memory only, to loopback, before /company/refresh, whose first entry
    // must be the configured company.
    AppContext.INSTANCE.getLocalConfig().setTallyServerIP("127.0.0.1");
    assertEquals(CO, get("/company/refresh").get(0).get("name").asText());
  }

  @Test
  void statusAndHealthAnswer() throws Exception {
    JsonNode st = get("/mgmt/erp/status");
    // Only the shape is checked: status is 1 or -1, and the company list is JSON array text.
    assertTrue(st.get("status").asText().matches("1|-1"), st.toString());
    assertTrue(st.get("tallycompanies").asText().startsWith("["));
    assertEquals("No updates...", get("/mgmt/agent/msg").get("msg").asText());
    assertTrue(get("/mgmt/cfg/msg").has("status"));
    assertTrue(get("/mgmt/erp/config").has("local_config"));
    JsonNode bridge = get("/bridge/ready");
    // No bridge runs here, so ready must be false and the detail must mention the bridge.
    assertFalse(bridge.get("ready").asBoolean());
    assertTrue(bridge.get("detail").asText().contains("bridge"));
    assertTrue(call("GET", "/version", null).startsWith("{\"product\":\"tallyplug\""));
  }

  @Test
  void websocketReceivesNotifications() throws Exception {
    BlockingQueue<String> got = new LinkedBlockingQueue<>();
    Session s = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
      @Override
      public void onOpen(Session session, EndpointConfig config) {
        session.addMessageHandler(new MessageHandler.Whole<String>() {
          @Override
          public void onMessage(String msg) {
            got.add(msg);
          }
        });
      }
    }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://127.0.0.1:" + port + "/comm"));
    String msg = null;
    // the server takes the session in its own open callback, so publish until one arrives
    for (int i = 0; i < 50 && msg == null; i++) {
      // Each round publishes a keep_alive and waits 100 ms, for at most 50 rounds.
      StandardUINotificationPublisher.publish("keep_alive", "web_socket", "socket_update");
      msg = got.poll(100, TimeUnit.MILLISECONDS);
    }
    s.close();
    assertTrue(msg != null && msg.contains("keep_alive"), String.valueOf(msg));
  }

  @Test
  void localConfigIsStoredAndReadBackAfterRestart() throws Exception {
    configureAndRefresh();
    // The in-memory config is emptied before ConfigManager.load, so the port and company can come
    // back only from what /cfg/update/local stored.
    AppContext.INSTANCE.setLocalConfig(new EplugLocalConfig());
    ConfigManager.load(); // as the next start does
    JsonNode local = get("/mgmt/erp/config").get("local_config");
    assertEquals("14912", local.get("tallyServerPort").asText());
    assertEquals(CO, local.get("activeCompany").get("name").asText());
  }

  @Test
  void companiesAreSelectedShownAndUpdated() throws Exception {
    configureAndRefresh();
    assertEquals(CO, get("/company/select?tnn=" + CO).get("name").asText());
    assertEquals(CO, get("/company/selected").get("name").asText());
    // A completed ledgerDataLoadJob row for the company must show under the ledger key of the load
    // status.
    sql("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name, result_data) VALUES ('ledgerDataLoadJob', 'complete', '" + CO + "', '{\"lcnt\":3}')");
    JsonNode load = get("/mgmt/erp/load/status?tnn=" + CO).get(0);
    assertEquals("complete", load.get("ledger").get("status").asText());
    assertEquals(CO, load.get("cdetails").get("name").asText());
    // The update must answer success with the company's short code, and the new email must then
    // show in /company/details.
    JsonNode upd = post("/company/update", "{\"name\":\"" + CO + "\",\"source\":\"tally\",\"email\":\"a@b.in\"}");
    assertEquals("success", upd.get("status").asText());
    assertEquals("DT00", upd.get("company").get("shortCode").asText());
    assertEquals("a@b.in", get("/company/details?tnn=" + CO).get("email").asText());
  }

  @Test
  void dashboardsCountTheLocalTablesByDate() throws Exception {
    configureAndRefresh();
    get("/company/select?tnn=" + CO);
    String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
    // One row per table: a scheduled ledger stamped now in local time, a complete voucher queue
    // entry for today, a ledger update with BLOB content, and a TALLY keep-alive.
    sql("INSERT INTO LEDGER_DEF (name, tenant_name, sync_status, update_date) VALUES ('Cash', '" + CO + "', 'scheduled', datetime('now','localtime'))",
        "INSERT INTO VOUCHER_LOAD_QUEUE (date_txt, tenant_name, status, vcnt) VALUES ('" + today + "', '" + CO + "', 'complete', 4)",
        "INSERT INTO ERP_UPDATES (tenant_name, name, category, content) VALUES ('" + CO + "', 'LEDGER_UPDATE', 'LEDGER', CAST('{\"name\":\"Cash\"}' AS BLOB))",
        "INSERT INTO KEEP_ALIVE_LOG (process, status) VALUES ('TALLY', 1)");
    JsonNode l = get("/mgmt/sync/l?dt=" + today);
    assertEquals(1, l.get("summary").get("scheduled").asInt());
    assertEquals("Cash", l.get("records").get(0).get("name").asText());
    // The ledger is stamped today, so yesterday must list nothing.
    assertEquals(0, get("/mgmt/sync/l?dt=" + yesterday).get("records").size());
    assertEquals("1", get("/mgmt/sync/cloud").get("ledger").get("scheduled").asText());
    assertEquals("1", get("/mgmt/sync/erp").get("ledger").asText());
    JsonNode vp = get("/mgmt/vp/summary?sdt=" + yesterday + "&edt=" + today).get("summary");
    assertEquals(1, vp.get("complete").asInt());
    assertEquals(1, vp.get("unprocessed").asInt());
    JsonNode updates = get("/mgmt/updates?sdt=" + today + "&edt=" + today + "&cat=ledger");
    assertEquals(1, updates.get("summary").get("scheduled").asInt());
    // The id from the update list fetches its content, which must come back as the original JSON
    // text despite the BLOB storage.
    assertEquals("{\"name\":\"Cash\"}", get("/updates/content?id=" + updates.get("records").get(0).get("id").asText()).get("content").asText());
    assertEquals(1, get("/mgmt/uptime?dt=" + today).get("summary").get("up").asInt());
  }

  @Test
  void logsShowTheAgentLogAndTallyXmlIsWrittenOnlyWhileLoggingIsOn() throws Exception {
    LogFactory.getLog(ManagementApiTest.class).info("marker-for-the-log-view");
    assertTrue(call("GET", "/logs", null).contains("marker-for-the-log-view"));
    // Tally is replaced by a stub answering an empty ENVELOPE, so send works without a Tally
    // server.
    TallyHttpHandler.useForTest(xml -> "<ENVELOPE></ENVELOPE>", new TallyGuard());
    String request = VettedTallyTemplates.render(VettedTallyTemplates.COMPANY_PROFILE, CO);
    // toggle=true turns Tally XML logging on; the bare toggle two lines down turns it off, as the
    // status check confirms.
    call("GET", "/mgmt/log/tally/toggle?toggle=true", null);
    TallyHttpHandler.send(request, "logged");
    call("GET", "/mgmt/log/tally/toggle", null);
    assertEquals(false, get("/mgmt/log/tally/status").get("status").asBoolean());
    TallyHttpHandler.send(request, "unlogged");
    // Only the send made while logging was on writes under requests/<label>; days[0] is the first
    // day folder there.
    File[] days = new File(home.toFile(), "requests/logged").listFiles();
    assertEquals(2, days[0].list().length); // the request and its reply
    assertFalse(new File(home.toFile(), "requests/unlogged").exists());
  }

  @Test
  void scannerSwitchboardSwitchesRunsAndRefuses() throws Exception {
    JsonNode unknown = get("/mgmt/scanners/run?key=nope");
    // An unknown key is answered 400 with the key in the message.
    assertEquals(400, code);
    assertTrue(unknown.get("message").asText().contains("nope"));
    // on accepts only true or false; yes is refused with this message.
    assertEquals("Say on=true or on=false.", get("/mgmt/scanners/set?key=reports&on=yes").get("message").asText());
    get("/mgmt/scanners/set?key=reports&on=false");
    get("/mgmt/scanners/run?key=reports");
    // Running a disabled scanner is answered 409.
    assertEquals(409, code);
    // Starts true, so a list without the reports scanner fails the assertFalse below.
    boolean on = true;
    for (JsonNode s : get("/mgmt/scanners/list").get("scanners")) {
      if (s.get("key").asText().equals("reports")) on = s.get("enabled").asBoolean();
    }
    assertFalse(on);
    // Re-enabling reports puts the shared scanner state back for the other tests.
    assertTrue(get("/mgmt/scanners/set?key=reports&on=true").get("ok").asBoolean());
  }

  @Test
  void licenceRoutesAnswerWithTheirReasonWithoutALicence() throws Exception {
    // A key the agent does not accept must fail with a non-empty reason.
    JsonNode add = post("/licence/add", "{\"key\":\"not-a-key\"}");
    assertEquals("failure", add.get("status").asText());
    assertFalse(add.get("msg").asText().isEmpty());
    assertEquals("success", get("/licence/list").get("status").asText());
    Company seen = new Company(); // a Tally company seen but never connected to the cloud
    seen.setName(CO);
    AppContext.INSTANCE.getMibevelConfig().getCompanies().add(seen);
    // The company is removed in finally so the shared config keeps no trace of it.
    try {
      assertEquals("no_licence", post("/licence/activate", "").path("reason").asText());
    } finally {
      AppContext.INSTANCE.getMibevelConfig().getCompanies().remove(seen);
    }
    assertEquals("no_licence", post("/licence/support", "{}").get("reason").asText());
    assertTrue(post("/licence/session", "").get("reason").asText().matches("no_licence|bridge_not_ready"));
  }

  @Test
  @Order(Order.DEFAULT + 1) // empties the local tables
  void logoutCountsUnsyncedVouchersThenEmptiesTheLocalTables() throws Exception {
    // One scheduled transaction gives an unsynced count of 1. The POST's cleared count must then
    // exceed 10, after which both counts read 0.
    sql("INSERT INTO TRANSACTION_DEF (num, tenant_name, sync_status) VALUES ('S-1', '" + CO + "', 'scheduled')");
    assertEquals(1, get("/licence/logout").get("unsynced").asInt());
    assertTrue(post("/licence/logout", "").get("cleared").asInt() > 10);
    assertEquals(0, get("/licence/logout").get("unsynced").asInt());
    assertEquals(0, get("/mgmt/sync/cloud").get("voucher").get("total").asInt());
  }
}
