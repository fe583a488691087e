package com.mibevel.desktop.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.desktop.init.servlets.mgmt.VersionServlet;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

import stubs.bridge.BridgeStandIn;

class BridgeLinkTest {

  @Test
  void registersAndAnswersRelayedCallsLikePlainHttp() throws Exception {
    int bridgePort;
    try (ServerSocket s = new ServerSocket(0)) {
      bridgePort = s.getLocalPort();
    }
    BridgeStandIn bridge = new BridgeStandIn(bridgePort);
    Server server = new Server();
    ServerConnector http = new ServerConnector(server);
    http.setHost("127.0.0.1");
    LocalConnector local = new LocalConnector(server);
    server.setConnectors(new Connector[] { http, local });
    new ServletContextHandler(server, "/").addServlet(VersionServlet.class.getName(), "/api/tp/version");
    server.start();
    try {
      BridgeLink.INSTANCE.registerApi("/api/tp", local, Arrays.asList("transaction", "ledger"));
      BridgeLink.INSTANCE.start("127.0.0.1", bridgePort);
      // The registration is read only after the agent has connected.
      assertTrue(bridge.awaitAgent(10_000));
      assertEquals("/api/tp", bridge.registration().getString("prefix"));
      assertEquals("[\"transaction\",\"ledger\"]", bridge.registration().getJSONArray("handlers").toString());

      JSONObject reply = bridge.relay("GET", "/api/tp/version", null);
      String plain;
      try (InputStream in = new URL("http://127.0.0.1:" + http.getLocalPort() + "/api/tp/version").openStream()) {
        plain = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      assertEquals(200, reply.getInt("status"));
      assertEquals(plain, BridgeStandIn.body(reply));
      assertEquals("", BridgeLink.INSTANCE.licenceKey());
    } finally {
      BridgeLink.INSTANCE.stop();
      server.stop();
      bridge.stop();
    }
  }
}
