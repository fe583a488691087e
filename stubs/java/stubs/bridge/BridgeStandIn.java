// Stand-in for the desktop bridge, the maker's separate program (see the class comment below).
package stubs.bridge;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Stand-in for the desktop bridge (the maker's separate program, not in this project): a websocket server on loopback
 * that takes the agent's API registration at /api (api.register), answers licence.key with no key, status and
 * stream.publish, relays API calls to the registered agent (api.call -> api.reply) and refuses licence offers at
 * /licence. It prints what it receives.
 * Usage: java -Dclosebee.bridge.port=13990 stubs.bridge.BridgeStandIn [METHOD PATH [BODY ['Name: value'...]]]
 */
public class BridgeStandIn {

  private final Server server;
  private final Map<String, ArrayBlockingQueue<JSONObject>> replies = new ConcurrentHashMap<>();
  private volatile Peer agent;
  private volatile JSONObject registration;

  public BridgeStandIn(int port) throws Exception {
    server = new Server();
    ServerConnector http = new ServerConnector(server);
    http.setHost("127.0.0.1");
    http.setPort(port);
    server.addConnector(http);
    server.setHandler(new WebSocketHandler() {
      @Override
      public void configure(WebSocketServletFactory factory) {
        factory.getPolicy().setMaxTextMessageSize(16 * 1024 * 1024);
        factory.getPolicy().setIdleTimeout(Integer.MAX_VALUE);
        factory.setCreator((req, resp) -> {
          String path = req.getRequestURI().getPath();
          return "/api".equals(path) || "/licence".equals(path) ? new Peer(path) : null;
        });
      }
    });
    server.start();
    System.out.println("Bridge stand-in listening on ws://127.0.0.1:" + port + "/api and /licence");
  }

  public void stop() throws Exception {
    server.stop();
  }

  /** The params of the last api.register received, or null. */
  public JSONObject registration() {
    return registration;
  }

  /** Waits until an agent has registered its API; false on timeout. */
  public boolean awaitAgent(long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (agent == null && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    return agent != null;
  }

  /** Relays one API call to the registered agent and returns the params of its api.reply. */
  public JSONObject relay(String method, String path, String body, String... headers) throws Exception {
    Peer p = agent;
    if (p == null) {
      throw new IllegalStateException("No agent has registered");
    }
    String id = UUID.randomUUID().toString();
    JSONObject params = new JSONObject().put("id", id).put("method", method).put("path", path);
    JSONObject h = new JSONObject();
    if (body != null) {
      params.put("body", body);
      h.put("Content-Type", "application/json");
    }
    for (String header : headers) {
      int c = header.indexOf(':');
      h.put(header.substring(0, c).trim(), header.substring(c + 1).trim());
    }
    params.put("headers", h);
    ArrayBlockingQueue<JSONObject> q = new ArrayBlockingQueue<>(1);
    replies.put(id, q);
    try {
      p.send(new JSONObject().put("action", "api.call").put("params", params));
      JSONObject reply = q.poll(180, TimeUnit.SECONDS);
      if (reply == null) {
        throw new IllegalStateException("The agent did not reply to " + method + " " + path);
      }
      return reply;
    } finally {
      replies.remove(id);
    }
  }

  /** The body of an api.reply as text. */
  public static String body(JSONObject reply) throws Exception {
    return reply.has("bodyBase64")
        ? new String(Base64.getDecoder().decode(reply.getString("bodyBase64")), StandardCharsets.UTF_8)
        : reply.optString("body", "");
  }

  private void handle(Peer peer, String message) throws Exception {
    JSONObject msg = new JSONObject(message);
    String action = msg.optString("action");
    JSONObject params = msg.optJSONObject("params") == null ? new JSONObject() : msg.optJSONObject("params");
    JSONObject answer = new JSONObject().put("uid", msg.optString("uid"));
    if ("/licence".equals(peer.path)) {
      System.out.println("Licence offer (" + action + ") for app [" + params.optString("app") + "] refused: this stand-in keeps no key");
      answer.put("error", "This bridge stand-in keeps no licence key");
    } else if ("api.register".equals(action)) {
      registration = params;
      agent = peer;
      System.out.println("Registered API prefix " + params.optString("prefix") + " (product " + params.optString("product")
          + " " + params.optString("version") + "), handlers " + params.opt("handlers") + ", agents " + params.opt("agents"));
      answer.put("result", "api, stream");
    } else if ("api.reply".equals(action)) {
      ArrayBlockingQueue<JSONObject> q = replies.get(params.optString("id"));
      if (q != null) {
        q.offer(params);
      }
      return;
    } else if ("licence.key".equals(action)) {
      answer.put("result", "");
    } else if ("status".equals(action)) {
      answer.put("result", new JSONObject().put("messaging", new JSONObject().put("streaming", true)));
    } else if ("stream.publish".equals(action)) {
      System.out.println("Stream [" + params.optString("topic") + "]: " + params.optString("body"));
      answer.put("result", true);
    } else {
      System.out.println("Unknown action [" + action + "]");
      answer.put("error", "Unknown action: " + action);
    }
    peer.send(answer);
  }

  private final class Peer extends WebSocketAdapter {
    final String path;

    Peer(String path) {
      this.path = path;
    }

    synchronized void send(JSONObject o) throws Exception {
      getRemote().sendString(o.toString());
    }

    @Override
    public void onWebSocketText(String message) {
      try {
        handle(this, message);
      } catch (Exception e) {
        System.out.println("Unreadable message on " + path + ": " + e.getMessage());
      }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
      if (agent == this) {
        agent = null;
        System.out.println("Agent disconnected (" + statusCode + ")");
      }
    }
  }

  public static void main(String[] args) throws Exception {
    BridgeStandIn bridge = new BridgeStandIn(Integer.getInteger("closebee.bridge.port", 13990));
    if (args.length >= 2) {
      while (!bridge.awaitAgent(60_000)) {
        System.out.println("Waiting for an agent to register...");
      }
      JSONObject reply = bridge.relay(args[0].toUpperCase(), args[1], args.length > 2 ? args[2] : null,
          Arrays.copyOfRange(args, Math.min(3, args.length), args.length));
      System.out.println("Reply " + reply.optInt("status") + " " + reply.opt("headers") + "\n" + body(reply));
    }
    bridge.server.join();
  }
}
