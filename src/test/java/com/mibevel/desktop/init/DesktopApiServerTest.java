package com.mibevel.desktop.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DesktopApiServerTest {

  static int port;

  @BeforeAll
  static void start() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    System.setProperty("closebee.home", Files.createTempDirectory("home").toString());
    System.setProperty("closebee.agent.port", String.valueOf(port));
    CommonConfigStore.init();
    new DesktopApiServer().start();
  }

  static String get(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/tp" + path).openConnection();
    assertEquals(200, c.getResponseCode());
    return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
  }

  @Test
  void versionNamesTheProduct() throws Exception {
    assertTrue(get("/version").startsWith("{\"product\":\"tallyplug\""));
  }

  @Test
  void toggleFlipsTallyXmlLogging() throws Exception {
    boolean before = get("/mgmt/log/tally/status").contains("true");
    get("/mgmt/log/tally/toggle");
    assertEquals(!before, get("/mgmt/log/tally/status").contains("true"));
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
      StandardUINotificationPublisher.publish("keep_alive", "web_socket", "socket_update");
      msg = got.poll(100, TimeUnit.MILLISECONDS);
    }
    s.close();
    assertTrue(msg != null && msg.contains("keep_alive"), String.valueOf(msg));
  }
}
