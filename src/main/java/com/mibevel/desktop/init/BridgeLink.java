package com.mibevel.desktop.init;

import com.mibevel.desktop.init.servlets.mgmt.VersionServlet;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.server.LocalConnector;

/**
 * Client link to the shared local desktop bridge.
 *
 * Connects to the bridge over WebSocket, registers this product's local API
 * under its path prefixes, and answers relayed API calls by dispatching them
 * in-process through the registered local connector.
 */
public final class BridgeLink {

    private static final Log LOGGER = LogFactory.getLog(BridgeLink.class);

    /**
     * Reconnect delays double from 1 s up to 30 s: 1, 2, 4, 8, 16, 30, 30 and so on.
     */
    private static final long BACKOFF_START_MS = 1_000;
    private static final long BACKOFF_MAX_MS = 30_000;
    private static final long CALL_TIMEOUT_SECONDS = 180;
    private static final long CALL_CONNECT_WAIT_MS = 5_000;
    /**
     * How long a packaged product waits for a shared bridge to answer before
     * falling back to its in-process bridge.
     */
    private static final long DEFAULT_DECIDE_WAIT_MS = 5_000;

    public static final BridgeLink INSTANCE = new BridgeLink();

    /**
     * At most 8 relayed calls run at once and later ones queue. The threads are daemons, so they
     * never keep the JVM alive.
     */
    private final ExecutorService calls = Executors.newFixedThreadPool(8, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "bridge-link-call");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<String, LocalConnector> prefixes = new ConcurrentHashMap<>();
    private final Map<String, List<String>> handlers = new ConcurrentHashMap<>();
    /**
     * The agent ids bound to this product, each with its oid. They are sent
     * with every registration that lists handlers.
     */
    private final Map<Long, Long> agents = new java.util.LinkedHashMap<Long, Long>();
    /**
     * Each call uid maps to a one-slot queue that receives the bridge's reply.
     */
    private final Map<String, ArrayBlockingQueue<JSONObject>> pending = new ConcurrentHashMap<>();
    private final List<Runnable> connectListeners = new CopyOnWriteArrayList<>();
    private volatile Session session;
    private volatile boolean running;
    /**
     * The shared bridge port and the host the link dials.
     */
    private volatile int port = 13990;
    private volatile String host = "127.0.0.1";
    /**
     * Whether this product fell back to the in-process bridge; decided once
     * by embeddedFallback.
     */
    private volatile Boolean embedded;
    /**
     * The state last logged for the bridge's licence response, so the log
     * line is written once per state change.
     */
    private volatile String lastKeyState;
    private Thread loop;
    /**
     * The separate connection the licence key is offered over.
     */
    private volatile Session offerSession;

    private BridgeLink() {
    }

    /**
     * The shared bridge port: the closebee.bridge.port system property,
     * 13990 by default.
     */
    public static int configuredPort() {
        return Integer.getInteger("closebee.bridge.port", 13990);
    }

    /**
     * Starts following the shared bridge on the local host at the configured port.
     */
    public synchronized void start() {
        start("127.0.0.1", configuredPort());
    }

    /**
     * Starts the bridge link to the given host and port; does nothing when
     * the link is already running.
     */
    public synchronized void start(String bridgeHost, int bridgePort) {
        // A stopped link can be started again, because stop clears running.
        if (running) {
            return;
        }
        this.host = bridgeHost;
        this.port = bridgePort;
        running = true;
        loop = new Thread(new Runnable() {
            @Override
            public void run() {
                connectLoop();
            }
        }, "bridge-link");
        loop.setDaemon(true);
        loop.start();
        LOGGER.info("Desktop bridge link started for ws://" + bridgeHost + ":" + bridgePort + "/api");
    }

    public synchronized void stop() {
        running = false;
        Session o = offerSession;
        offerSession = null;
        // Clearing the offered key makes the next offer open a new channel and send again.
        offeredKey = "";
        if (o != null) {
            try { o.close(); } catch (Exception ignored) { }
        }
        Session s = session;
        if (s != null) {
            try { s.close(); } catch (Exception ignored) { }
        }
        if (loop != null) {
            // The interrupt wakes the connect loop from its sleep or its wait on the session, so
            // it exits at once.
            loop.interrupt();
            loop = null;
        }
    }

    /** Registers the local API to serve under the given path prefix. */
    public void registerApi(String apiPrefix, LocalConnector local) {
        registerApi(apiPrefix, local, new ArrayList());
    }

    /**
     * Registers the local API to serve under the given path prefix, together
     * with the handler ids the product runs. The ids and the bound agents are
     * sent to the bridge only when the list is not empty.
     */
    public void registerApi(String apiPrefix, LocalConnector local, List<String> handlerIds) {
        // Registering the same prefix again replaces its connector and handler ids. Unless the
        // link is up now, the registration goes out on the next connect.
        prefixes.put(apiPrefix, local);
        handlers.put(apiPrefix, new ArrayList(handlerIds));
        Session s = session;
        if (s != null && s.isOpen()) {
            sendRegister(s, apiPrefix);
        }
    }

    /**
     * Binds an agent to the bridge and re-sends the registrations. Binding
     * the same agent to the same oid again does nothing.
     */
    public void bindAgent(long aid, long oid) {
        // Non-positive agent ids are ignored.
        if (aid <= 0) {
            return;
        }
        // The agents map is only touched while holding its own lock. Rebinding an agent to a
        // different oid replaces it and re-sends.
        synchronized (agents) {
            Long before = agents.put(aid, oid);
            if (before != null && before.longValue() == oid) {
                return;
            }
        }
        LOGGER.info("Agent [" + aid + "] is bound to the desktop bridge");
        // The log and the re-send happen outside the lock, so sendRegister can take it again.
        resendRegistrations();
    }

    /** Forgets an agent and re-sends the registrations. */
    public void unbindAgent(long aid) {
        synchronized (agents) {
            if (agents.remove(Long.valueOf(aid)) == null) {
                return;
            }
        }
        LOGGER.info("Agent [" + aid + "] is no longer bound to the desktop bridge");
        resendRegistrations();
    }

    /** Re-sends every registration so the bridge learns the current agents. */
    private void resendRegistrations() {
        Session s = session;
        if (s != null && s.isOpen()) {
            for (String p : new ArrayList<String>(prefixes.keySet())) {
                sendRegister(s, p);
            }
        }
    }

    /**
     * Runs the listener on every (re)connect to the shared bridge, and at
     * once when the link is already up.
     */
    public void onConnected(Runnable listener) {
        // The listener is stored first, so it also runs on every later reconnect.
        connectListeners.add(listener);
        if (connected()) {
            runListener(listener);
        }
    }

    /**
     * Decides once whether this product follows a shared bridge or falls back
     * to the in-process one. When the bridge server is packaged, waits up to
     * closebee.bridge.wait.ms for a shared bridge and, unanswered, stops the
     * link; otherwise the link keeps retrying.
     *
     * @return true when this product runs the in-process bridge.
     */
    public synchronized boolean embeddedFallback() {
        // The decision is cached. Later calls return it even after the link has been stopped.
        if (embedded != null) {
            return embedded.booleanValue();
        }
        start();
        boolean packaged = packaged();
        // Without a packaged bridge the wait is zero, so the current link state decides at once.
        long wait = packaged ? Long.getLong("closebee.bridge.wait.ms", DEFAULT_DECIDE_WAIT_MS).longValue() : 0;
        boolean shared = awaitConnected(wait);
        if (shared) {
            embedded = Boolean.FALSE;
            LOGGER.info("A shared desktop bridge answers on port " + port + ", no embedded bridge will be started");
        } else if (packaged) {
            embedded = Boolean.TRUE;
            // The link stops so it no longer dials the shared port once the in-process bridge is
            // chosen.
            stop();
            LOGGER.warn("No shared desktop bridge answered on port " + port + " within " + wait
                    + " ms, falling back to the in-process bridge");
        } else {
            embedded = Boolean.FALSE;
            LOGGER.warn("No shared desktop bridge answers on port " + port + " yet and none is packaged, the link keeps retrying");
        }
        return embedded;
    }

    /**
     * Any Throwable, including linkage errors, counts as not packaged.
     */
    static boolean packaged() {
        try {
            Class.forName("com.closebee.bridge.BridgeServer");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Waits until a shared bridge answers, for so long as timeoutMs allows. */
    public boolean awaitConnected(long timeoutMs) {
        // Polls every 100 ms. A timeout of zero checks once, and an interrupt ends the wait early
        // with the interrupt flag restored.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!connected() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return connected();
    }

    public boolean connected() {
        Session s = session;
        return s != null && s.isOpen();
    }

    public boolean running() {
        return running;
    }

    /**
     * Asks the shared bridge for the licence key it holds. Empty when the
     * bridge holds none, null when the call failed.
     */
    public String licenceKey() {
        String key = null;
        String state;
        try {
            Object r = call("licence.key", new JSONObject());
            // A missing result or a JSON null both become the empty key. Null is returned only
            // when the call throws.
            key = r == null || JSONObject.NULL.equals(r) ? "" : r.toString().trim();
            state = key.isEmpty() ? "empty" : "served";
        } catch (Exception e) {
            state = "failed: " + e.getMessage();
        }
        // Each distinct failure message counts as a new state, so it is logged again.
        String before = lastKeyState;
        if (!state.equals(before)) {
            lastKeyState = state;
            LOGGER.info("licence.key from the bridge: " + (key == null ? "not served (" + state + ")"
                    : key.isEmpty() ? "not served, the bridge holds no licence yet" : "served"));
        }
        return key;
    }

    /**
     * The key last offered over the offer channel; empty until an offer has
     * been sent on the current channel.
     */
    private volatile String offeredKey = "";

    /**
     * Offers the licence key to the shared bridge over the offer channel; an
     * empty key withdraws the offer. The channel is kept open and the key is
     * sent again only when it changes.
     *
     * @return true when the offer was sent to a running bridge.
     */
    public synchronized boolean offerLicence(String key) {
        String k = key == null ? "" : key.trim();
        Session s = offerSession;
        // An empty or null key closes the offer channel and always returns false.
        if (k.isEmpty()) {
            if (s != null) {
                offerSession = null;
                offeredKey = "";
                try { s.close(); } catch (Exception ignored) { }
                LOGGER.info("Licence offer to the bridge withdrawn: this PC holds no licence key");
            }
            return false;
        }
        if (!running) {
            return false;
        }
        // The same key on an open channel is not sent again.
        if (s != null && s.isOpen() && k.equals(offeredKey)) {
            return true;
        }
        try {
            if (s == null || !s.isOpen()) {
                int originPort = port;
                ClientEndpointConfig cfg = ClientEndpointConfig.Builder.create()
                        .configurator(new ClientEndpointConfig.Configurator() {
                            @Override
                            public void beforeRequest(Map<String, List<String>> headers) {
                                headers.put("Origin", Arrays.asList("http://127.0.0.1:" + originPort));
                            }
                        }).build();
                s = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
                    @Override
                    public void onOpen(Session sess, EndpointConfig config) {
                        sess.addMessageHandler(new javax.websocket.MessageHandler.Whole<String>() {
                            @Override
                            public void onMessage(String message) {
                                if (message.contains("\"error\"")) {
                                    LOGGER.warn("The bridge refused the licence offer");
                                }
                            }
                        });
                    }
                }, cfg, new URI("ws://" + host + ":" + port + "/licence"));
                // A new channel starts with no offered key, so the first send on it is logged.
                offerSession = s;
                offeredKey = "";
            }
            send(s, new JSONObject().put("uid", "offer-" + System.currentTimeMillis())
                    .put("action", "provide")
                    .put("params", new JSONObject().put("key", k).put("app", VersionServlet.productCode())));
            boolean first = offeredKey.isEmpty();
            offeredKey = k;
            if (first) {
                LOGGER.info("Licence key offered to the bridge, so the relay presence link can open");
            }
            return true;
        } catch (Throwable e) {
            // Dropping the channel makes the next offer reconnect.
            offerSession = null;
            offeredKey = "";
            LOGGER.debug("Licence offer to the bridge failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Calls an action on the shared bridge and waits for its result.
     */
    public Object call(String action, JSONObject params) throws Exception {
        // A call made while disconnected waits up to 5 s for the link before failing.
        Session s = session;
        if (s == null || !s.isOpen()) {
            awaitConnected(CALL_CONNECT_WAIT_MS);
            s = session;
        }
        if (s == null || !s.isOpen()) {
            throw new IllegalStateException("The desktop bridge is not connected");
        }
        String uid = UUID.randomUUID().toString();
        // The queue holds one reply. handle offers without blocking, so a second reply with the
        // same uid is dropped.
        ArrayBlockingQueue<JSONObject> q = new ArrayBlockingQueue<JSONObject>(1);
        pending.put(uid, q);
        try {
            send(s, new JSONObject().put("uid", uid).put("action", action)
                    .put("params", params == null ? new JSONObject() : params));
            // Waits up to 180 s for the reply.
            JSONObject reply = q.poll(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (reply == null) {
                throw new IllegalStateException("The desktop bridge did not answer " + action);
            }
            // An "error" field in the reply becomes an exception. Otherwise the result is
            // returned, or null when the reply has none.
            if (reply.has("error")) {
                throw new IllegalStateException(reply.optString("error"));
            }
            return reply.opt("result");
        } finally {
            // The uid is removed even on timeout, so a late reply no longer matches anything in
            // pending.
            pending.remove(uid);
        }
    }

    /**
     * Runs on the "bridge-link" thread until stop. Each pass connects, registers, notifies
     * listeners and waits for the session to close, then sleeps for the backoff.
     */
    private void connectLoop() {
        long backoff = BACKOFF_START_MS;
        boolean wasUp = false;
        while (running) {
            // The lock object is new for each attempt, so callbacks from an earlier session cannot
            // wake this wait.
            final Object closed = new Object();
            try {
                WebSocketContainer container = ContainerProvider.getWebSocketContainer();
                // Present a local origin on the bridge port; the port is
                // captured here for the configurator.
                final int originPort = port;
                ClientEndpointConfig cfg = ClientEndpointConfig.Builder.create()
                        .configurator(new ClientEndpointConfig.Configurator() {
                            @Override
                            public void beforeRequest(Map<String, List<String>> headers) {
                                headers.put("Origin", Arrays.asList("http://127.0.0.1:" + originPort));
                            }
                        }).build();
                final Session s = container.connectToServer(new Endpoint() {
                    @Override
                    public void onOpen(final Session sess, EndpointConfig config) {
                        // Relayed calls can carry sizeable bodies; lift the text buffer to 16 MB.
                        sess.setMaxTextMessageBufferSize(16 * 1024 * 1024);
                        sess.addMessageHandler(new javax.websocket.MessageHandler.Whole<String>() {
                            @Override
                            public void onMessage(String message) {
                                handle(sess, message);
                            }
                        });
                    }

                    @Override
                    public void onClose(Session sess, CloseReason reason) {
                        synchronized (closed) {
                            closed.notifyAll();
                        }
                    }

                    @Override
                    public void onError(Session sess, Throwable t) {
                        LOGGER.debug("Bridge link error: " + t.getMessage());
                        synchronized (closed) {
                            closed.notifyAll();
                        }
                    }
                }, cfg, new URI("ws://" + host + ":" + port + "/api"));
                session = s;
                // The backoff is reset after a successful connect, so a drop is retried after 1 s.
                backoff = BACKOFF_START_MS;
                wasUp = true;
                LOGGER.info("Bridge link connected to ws://" + host + ":" + port + "/api");
                // Publishing the session before registering makes connected() true for the
                // listeners. Prefixes are copied so concurrent registerApi calls cannot disturb
                // the loop.
                for (String p : new ArrayList<String>(prefixes.keySet())) {
                    sendRegister(s, p);
                }
                // Each listener runs on its own thread so none holds up the link.
                for (Runnable l : connectListeners) {
                    runListener(l);
                }
                // The 2 s timeout rechecks running and isOpen in case the close notification fired
                // before this wait began.
                synchronized (closed) {
                    while (running && s.isOpen()) {
                        closed.wait(2000);
                    }
                }
                session = null;
                if (running) {
                    LOGGER.warn("Bridge link dropped, reconnecting");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable e) {
                session = null;
                // Only the first failure after a working connection is a warning. Later retries
                // log at debug level.
                if (wasUp) {
                    LOGGER.warn("Bridge link dropped and the bridge is not reachable ("
                            + e.getMessage() + ")");
                    wasUp = false;
                } else {
                    LOGGER.debug("Desktop bridge not reachable yet (" + e.getMessage() + ")");
                }
            }
            if (!running) {
                return;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                return;
            }
            backoff = Math.min(backoff * 2, BACKOFF_MAX_MS);
        }
    }

    /** Runs a listener off the connect thread, one failure must not stop the rest. */
    private static void runListener(final Runnable l) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    l.run();
                } catch (Throwable e) {
                    LOGGER.warn("Bridge connect listener failed: " + e.getMessage());
                }
            }
        }, "bridge-link-listener");
        t.setDaemon(true);
        t.start();
    }

    private void sendRegister(Session s, String prefix) {
        // Prefixes that were never registered are skipped.
        if (prefixes.get(prefix) == null) {
            return;
        }
        try {
            JSONObject params = new JSONObject().put("prefix", prefix);
            String productCode = VersionServlet.productCode();
            if (!productCode.isEmpty()) {
                params.put("product", productCode).put("version", VersionServlet.productVersion());
            }
            List<String> ids = handlers.get(prefix);
            // Handler ids and bound agents are sent only together, and only when the prefix has
            // handler ids.
            if (ids != null && !ids.isEmpty()) {
                JSONArray hs = new JSONArray();
                for (String id : ids) {
                    hs.put(id);
                }
                params.put("handlers", hs);
                JSONArray as = new JSONArray();
                synchronized (agents) {
                    for (java.util.Map.Entry<Long, Long> e : agents.entrySet()) {
                        as.put(new JSONObject().put("aid", e.getKey().longValue())
                                .put("oid", e.getValue().longValue()));
                    }
                }
                params.put("agents", as);
            }
            // The uid "reg:" plus the prefix lets handle pair the bridge's answer with this
            // prefix.
            send(s, new JSONObject().put("uid", "reg:" + prefix)
                    .put("action", "api.register").put("params", params));
        } catch (Exception e) {
            LOGGER.warn("Could not register the desktop API with the bridge: " + e.getMessage());
        }
    }

    private static void send(Session s, JSONObject o) throws Exception {
        // Locking on the session keeps writes from the call pool, the connect loop and callers
        // from interleaving on one connection. A closed session drops the message.
        synchronized (s) {
            if (s.isOpen()) {
                s.getBasicRemote().sendText(o.toString());
            }
        }
    }

    private void handle(Session s, String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String uid = msg.optString("uid", "");
            // An api.call runs on the call pool, so a slow local request does not hold up the
            // message thread.
            if ("api.call".equals(msg.optString("action"))) {
                final JSONObject p = msg.getJSONObject("params");
                // A missing "params" object throws before submission and is logged as an
                // unreadable message.
                calls.submit(new Runnable() {
                    @Override
                    public void run() {
                        answer(s, p);
                    }
                });
            } else if (uid.startsWith("reg:")) {
                if (msg.has("error")) {
                    LOGGER.warn("The bridge refused the API registration at "
                            + uid.substring(4) + ": " + msg.optString("error"));
                } else {
                    LOGGER.info("Desktop API registered with the bridge at " + uid.substring(4)
                            + " (bridge modules: " + msg.opt("result") + ")");
                }
            } else if (!uid.isEmpty() && pending.containsKey(uid)) {
                pending.get(uid).offer(msg);
            } else if (msg.has("error")) {
                LOGGER.warn("The bridge refused a message: " + msg.optString("error"));
            }
        } catch (Exception e) {
            LOGGER.warn("Unreadable message from the bridge: " + e.getMessage());
        }
    }

    /**
     * Every relayed call gets an api.reply. A failure becomes status 502 with a plain-text "body"
     * in place of "bodyBase64".
     */
    private void answer(Session s, JSONObject p) {
        JSONObject reply = new JSONObject();
        String shown = "?";
        int status = 502;
        long t0 = System.nanoTime();
        try {
            reply.put("id", p.getString("id"));
            // The query string is cut from the logged path.
            shown = p.optString("path", "?").split("\\?")[0];
            Dispatched d = dispatch(p);
            status = d.status;
            reply.put("status", d.status);
            JSONObject h = new JSONObject();
            for (Map.Entry<String, String> e : d.headers.entrySet()) {
                h.put(e.getKey(), e.getValue());
            }
            reply.put("headers", h);
            reply.put("bodyBase64", Base64.getEncoder().encodeToString(d.body));
        } catch (Throwable e) {
            LOGGER.warn("api.call " + shown + " failed: " + e.getMessage());
            try {
                reply.put("status", 502);
                reply.put("headers", new JSONObject().put("content-type", "text/plain; charset=utf-8"));
                reply.put("body", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        try {
            send(s, new JSONObject().put("action", "api.reply").put("params", reply));
            LOGGER.info("api.call " + p.optString("method", "GET") + " " + shown + " -> " + status
                    + " replied in " + (System.nanoTime() - t0) / 1_000_000 + " ms");
        } catch (Exception e) {
            LOGGER.warn("Could not send the API reply to the bridge: " + e.getMessage());
        }
    }

    /** A parsed response of the local API. */
    static final class Dispatched {
        /**
         * The body is empty unless the response carries one.
         */
        int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
    }

    /**
     * Finds the local connector serving the requested URL path: the registered
     * prefix the path starts with, the longest one when several match, and the
     * lone prefix when only one is registered.
     */
    private LocalConnector connectorFor(String path) {
        // A prefix matches only at a path boundary: "/api" matches "/api", "/api/x" and "/api?x"
        // but not "/apix". For "/api/v2/x", "/api/v2" wins over "/api".
        LocalConnector best = null;
        int len = -1;
        for (Map.Entry<String, LocalConnector> e : prefixes.entrySet()) {
            String pre = e.getKey();
            if ((path.equals(pre) || path.startsWith(pre + "/") || path.startsWith(pre + "?"))
                    && pre.length() > len) {
                best = e.getValue();
                len = pre.length();
            }
        }
        // With a single registered prefix, that connector serves every path, even ones that do not
        // match it.
        if (best == null && prefixes.size() == 1) {
            best = prefixes.values().iterator().next();
        }
        return best;
    }

    /**
     * Dispatches one relayed call in-process: the request is written as raw
     * HTTP into the local connector and its response is parsed.
     */
    private Dispatched dispatch(JSONObject p) throws Exception {
        String method = p.optString("method", "GET").trim().toUpperCase(Locale.ENGLISH);
        String path = p.getString("path");
        // A CR, LF or space would end the request line early or add header lines.
        if (!path.startsWith("/") || path.contains("\r") || path.contains("\n") || path.contains(" ")) {
            throw new IllegalArgumentException("Invalid API path");
        }
        LocalConnector local = connectorFor(path);
        if (local == null) {
            throw new IllegalStateException("The local API is not running");
        }
        byte[] payload = new byte[0];
        if (p.has("bodyBase64")) {
            payload = Base64.getDecoder().decode(p.getString("bodyBase64"));
        } else if (p.has("body")) {
            payload = p.getString("body").getBytes(StandardCharsets.UTF_8);
        }

        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        head.append("Host: 127.0.0.1\r\n");
        // Connection: close limits the exchange to a single response.
        head.append("Connection: close\r\n");
        JSONObject headers = p.optJSONObject("headers");
        if (headers != null) {
            Iterator<?> it = headers.keys();
            while (it.hasNext()) {
                String k = String.valueOf(it.next());
                String v = headers.optString(k, "");
                // Skip malformed names and values, and the headers set here:
                // Host, Content-Length and Connection.
                if (k.matches("[A-Za-z0-9-]+")
                        && !k.equalsIgnoreCase("host")
                        && !k.equalsIgnoreCase("content-length")
                        && !k.equalsIgnoreCase("connection")
                        && !v.contains("\r")
                        && !v.contains("\n")) {
                    head.append(k).append(": ").append(v).append("\r\n");
                }
            }
        }
        // Content-Length is sent for every POST, including "Content-Length: 0" for an empty one,
        // and for any method that has a body.
        if (method.equals("POST") || payload.length > 0) {
            head.append("Content-Length: ").append(payload.length).append("\r\n");
        }
        head.append("\r\n");

        // ISO-8859-1 maps each header character to exactly one byte.
        byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer raw = ByteBuffer.allocate(headBytes.length + payload.length);
        raw.put(headBytes).put(payload).flip();
        // Null means no response within 180 s.
        ByteBuffer out = local.getResponse(raw, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (out == null) {
            throw new IllegalStateException("The local service did not respond in time");
        }
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        return parse(bytes);
    }

    static Dispatched parse(byte[] bytes) {
        // The header block ends at the first blank line (CR LF CR LF). The body starts 4 bytes
        // after it.
        int split = indexOf(bytes, new byte[]{13, 10, 13, 10}, 0);
        if (split < 0) {
            throw new IllegalStateException("The local service sent an incomplete response");
        }
        String[] lines = new String(bytes, 0, split, StandardCharsets.ISO_8859_1).split("\r\n");
        // With at most 3 parts, "HTTP/1.1 404 Not Found" gives "404" as the second part.
        String[] status = lines[0].split(" ", 3);
        Dispatched r = new Dispatched();
        // Header names are lowercased. When a header repeats, its last value wins.
        r.status = Integer.parseInt(status[1]);
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) {
                r.headers.put(lines[i].substring(0, c).trim().toLowerCase(Locale.ENGLISH),
                        lines[i].substring(c + 1).trim());
            }
        }
        int start = split + 4;
        if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
            r.body = dechunk(bytes, start);
        } else {
            // Content-Length can shorten the body but never read past the received bytes. A
            // negative length becomes an empty body.
            int len = bytes.length - start;
            String cl = r.headers.get("content-length");
            if (cl != null) {
                len = Math.min(len, Integer.parseInt(cl));
            }
            r.body = new byte[Math.max(len, 0)];
            System.arraycopy(bytes, start, r.body, 0, r.body.length);
        }
        // The body is already decoded, so the chunked marker would no longer describe it.
        r.headers.remove("transfer-encoding");
        return r;
    }

    /**
     * Each chunk is a hex size line, an optional ";extension", CRLF, the data, then CRLF. "1a"
     * gives 26 bytes.
     */
    private static byte[] dechunk(byte[] bytes, int pos) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (pos < bytes.length) {
            int eol = indexOf(bytes, new byte[]{13, 10}, pos);
            if (eol < 0) {
                break;
            }
            String sizeLine = new String(bytes, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int semi = sizeLine.indexOf(';');
            int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
            pos = eol + 2;
            // A zero size ends the body. Any trailers after it are ignored.
            if (size == 0) {
                break;
            }
            // A truncated last chunk contributes only the bytes that arrived.
            out.write(bytes, pos, Math.min(size, bytes.length - pos));
            // Two more bytes skip the CRLF after the chunk data.
            pos += size + 2;
        }
        return out.toByteArray();
    }

    /**
     * Plain byte search from position from. Returns -1 when the pattern is absent or longer than
     * what remains.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
