package com.mibevel.desktop.common.product;

import com.mibevel.platform.data.load.AgentApiHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tally operations for the client's live feed, handed to each installed sink on one background
 * thread, in order, so a slow sink never holds up a Tally request.
 */
public final class TallyOpEvents {

    private static Log LOGGER = LogFactory.getLog(TallyOpEvents.class);

    /** Receives one operation event. */
    public interface Sink {
        void accept(Map<String, String> event);
    }

    private static final CopyOnWriteArrayList<Sink> SINKS = new CopyOnWriteArrayList<>();

    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Tally op events");
        t.setDaemon(true);
        return t;
    });

    // aid, product and version of the registered agent; null until its first heartbeat
    private static volatile Map<String, String> agent = null;

    // Sent as an agent notification once the agent is known.
    private static final Sink CLOUD = e -> {
        Map<String, String> a = agent;
        if (a == null) return;
        Map<String, String> params = new HashMap<>(e);
        params.putAll(a);
        AgentApiHandler.logNotification(e.get("label"), params);
    };

    private TallyOpEvents() {
    }

    public static Sink cloudSink() {
        return CLOUD;
    }

    /** A sink already installed is not added again. */
    public static void addSink(Sink sink) {
        SINKS.addIfAbsent(sink);
    }

    public static void setAgent(Long aid, String product, String version) {
        agent = Map.of("aid", String.valueOf(aid), "product", product, "version", version);
    }

    public static void emit(String id, String company, String guid, String op, String label, String status, int count, long ms) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("id", id);
        e.put("company", company);
        e.put("company_guid", guid);
        e.put("op", op);
        e.put("label", label);
        e.put("status", status);
        e.put("count", String.valueOf(count));
        e.put("ms", String.valueOf(ms));
        for (Sink s : SINKS) {
            POOL.execute(() -> {
                try {
                    s.accept(e);
                } catch (Exception ex) {
                    LOGGER.debug("Tally op event [" + id + "] not delivered: " + ex.getMessage());
                }
            });
        }
    }
}
