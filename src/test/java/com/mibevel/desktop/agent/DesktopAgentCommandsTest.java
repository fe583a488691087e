/*
 * Runs the agent's remote commands end to end. A loopback HttpServer stands in for the cloud and
 * records each JSON body posted to the notice path, a config under a temporary home points api.url
 * at it, and Jetty serves MessageServlet with the command handlers. Each test posts a command with
 * X-Aid and X-Oid headers, then polls the recorded notices for the one whose params.instruction_id
 * matches. Notices, config and agent state are shared across tests, so each test uses its own
 * instruction ids.
 */
package com.mibevel.desktop.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.handler.CoreMessageHandlers;
import com.mibevel.desktop.handler.MessageHandlers;
import com.mibevel.desktop.init.servlets.mgmt.MessageServlet;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote commands posted to /api/tp/m/command, answered through the agent log to a loopback cloud.
 */
class DesktopAgentCommandsTest {

    @TempDir
    static Path home;

    static HttpServer cloud;
    /**
     * The server's handler threads add to it while answer() iterates it on the test thread, which
     * a copy-on-write list allows.
     */
    static final List<JsonNode> notices = new CopyOnWriteArrayList<>();
    static Server jetty;
    static String commandUrl;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes any free port, read back below for api.url.
        cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.createContext("/api/agent/npersist.php", x -> {
            notices.add(GlobalContext.jmapper.readTree(x.getRequestBody().readAllBytes()));
            // Length -1 sends the 200 with no body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        cloud.start();

        System.setProperty("closebee.home", home.toString());
        Path config = Files.createDirectories(home.resolve("cp/config"));
        Files.writeString(config.resolve("system.properties"), "api.url=http://127.0.0.1:" + cloud.getAddress().getPort());
        Files.writeString(config.resolve("db.properties"), "");
        Files.writeString(config.resolve("index.properties"), "");
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // A loader with a null parent over home/cp only, so resources looked up through the
        // context loader during init come from the files written above and not the test classpath.
        // The previous loader is restored right after.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new java.net.URL[] { home.resolve("cp").toUri().toURL() }, null));
        CommonConfigStore.init();
        Thread.currentThread().setContextClassLoader(before);

        jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        new ServletContextHandler(jetty, "/").addServlet(MessageServlet.class, "/api/tp/m/*");
        // Handlers are registered before Jetty starts, so no command arrives before they exist.
        MessageHandlers.registerAll(CoreMessageHandlers.create(CoreMessageHandlers.COMMAND));
        jetty.start();
        commandUrl = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/api/tp/m/command";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        cloud.stop(0);
    }

    static int post(long aid, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(commandUrl)).header("X-Aid", "" + aid).header("X-Oid", "3")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Waits up to 100 rounds of 100 ms, about 10 s, and throws an AssertionError instead of
     * returning null.
     */
    static JsonNode answer(String id) throws Exception {
        for(int i = 0; i < 100; i++) {
            for(JsonNode n : notices) {
                if(id.equals(n.path("params").path("instruction_id").asText())) {
                    return n;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no answer for instruction " + id);
    }

    @Test
    void setIntervalOverridesTheIntervalAndIsAnswered() throws Exception {
        assertEquals(200, post(7, "{\"id\":\"a1\",\"command\":\"set_interval\",\"params\":{\"name\":\"agent.heartbeat.interval\",\"value\":\"45000\"}}"));
        JsonNode n = answer("a1");
        assertEquals("done", n.path("params").path("outcome").asText());
        assertEquals(7, n.path("aid").asLong());
        assertEquals(3, n.path("oid").asLong());
        // The config value is polled on its own, up to 50 rounds of 100 ms, instead of being
        // assumed set once the answer arrives.
        for(int i = 0; i < 50 && CommonConfigStore.agentHeartbeatInterval() != 45000; i++) {
            Thread.sleep(100);
        }
        assertEquals(45000, CommonConfigStore.agentHeartbeatInterval());
    }

    @Test
    void repeatedInstructionIdIsDropped() throws Exception {
        assertEquals(200, post(7, "{\"id\":\"b1\",\"command\":\"set_interval\",\"params\":{\"name\":\"cloud.sync.interval\",\"value\":\"61000\"}}"));
        answer("b1");
        // Same id b1 with a reset; a dropped command sends no notice to wait for, so a fixed 500
        // ms sleep comes before checking that 61000 still stands.
        assertEquals(200, post(7, "{\"id\":\"b1\",\"command\":\"reset_interval\",\"params\":{\"name\":\"cloud.sync.interval\"}}"));
        Thread.sleep(500);
        assertEquals(61000, CommonConfigStore.cloudSyncInterval());
    }

    @Test
    void unknownCommandIsRefused() throws Exception {
        // An unknown command is still accepted with HTTP 200; the refusal comes in the notice,
        // whose msg names the command.
        assertEquals(200, post(7, "{\"id\":\"c1\",\"command\":\"format_disk\"}"));
        JsonNode n = answer("c1");
        assertEquals("refused", n.path("params").path("outcome").asText());
        assertTrue(n.path("msg").asText().contains("format_disk"));
    }

    @Test
    void scannerCommandWithoutKeyIsRefused() throws Exception {
        assertEquals(200, post(7, "{\"id\":\"d1\",\"command\":\"scanner_run\",\"params\":{}}"));
        JsonNode n = answer("d1");
        assertEquals("refused", n.path("params").path("outcome").asText());
        assertTrue(n.path("msg").asText().contains("needs params.key"));
    }

    @Test
    void stoppedAgentStaysStoppedAfterARestart() throws Exception {
        // aid 8 is kept apart from the 7 used by the other tests, so this stop cannot touch them.
        assertEquals(200, post(8, "{\"id\":\"e1\",\"command\":\"stop\",\"params\":{\"reason\":\"moved\"}}"));
        assertEquals("done", answer("e1").path("params").path("outcome").asText());
        assertTrue(DesktopAgentCommands.isStopped(8));
        // After detach, a command for aid 8 is answered 503, so the stopped state outlives the
        // detach.
        DesktopAgentCommands.detach(8);
        assertEquals(503, post(8, "{\"id\":\"e2\",\"command\":\"load_stats\"}"));
    }
}
