package com.mibevel.desktop.agent;

import com.mibevel.desktop.common.product.ProductVersion;
import com.mibevel.desktop.init.servlets.mgmt.VersionServlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps track of the product version each agent was registered with and decides when an agent
 * should register again because the product version changed.
 */
public final class AgentVersions {

    /**
     * How long the resolved version is cached, and the least time between two registration
     * attempts for the same agent.
     */
    public final static long CHECK_MS = 10 * 60 * 1000L;

    private final static Log LOGGER = LogFactory.getLog(AgentVersions.class);

    /**
     * Agent id mapped to the version it registered with, and agent id mapped to the clock time of
     * its last registration attempt.
     */
    private final static Map<Long, String> REGISTERED = new ConcurrentHashMap<>();
    private final static Map<Long, Long> ATTEMPTED = new ConcurrentHashMap<>();

    /**
     * The resolver and the clock can both be replaced through use(); they are volatile so other
     * threads see a replacement.
     */
    private volatile static Supplier<String> resolver = new Supplier<String>() {
        @Override
        public String get() {
            return ProductVersion.resolve(VersionServlet.productCode(), VersionServlet.productVersion());
        }
    };
    private volatile static LongSupplier clock = new LongSupplier() {
        @Override
        public long getAsLong() {
            return System.currentTimeMillis();
        }
    };

    private static String cached = "";
    /**
     * MIN_VALUE marks that nothing is cached, so the first call to current() always resolves.
     */
    private static long cachedAt = Long.MIN_VALUE;

    private AgentVersions() {
    }

    /**
     * Replaces the version resolver and the clock, and clears all state.
     */
    static void use(Supplier<String> newResolver, LongSupplier newClock) {
        resolver = newResolver;
        clock = newClock;
        reset();
    }

    static synchronized void reset() {
        REGISTERED.clear();
        ATTEMPTED.clear();
        cached = "";
        cachedAt = Long.MIN_VALUE;
    }

    /**
     * The current product version, resolved again when the cached value is older than
     * {@link #CHECK_MS} or the clock went back.
     */
    public static synchronized String current() {
        long now = clock.getAsLong();
        // Example: cached at 1,000,000 and now 1,600,000 gives 600,000, which equals CHECK_MS, so
        // it resolves again. A clock that moved back also resolves again.
        if(cachedAt == Long.MIN_VALUE || now - cachedAt >= CHECK_MS || now < cachedAt) {
            String v = resolver.get();
            // A null version becomes empty, and due() never asks for a registration on an empty
            // version.
            cached = v == null ? "" : v.trim();
            cachedAt = now;
        }
        return cached;
    }

    /**
     * The version the agent was last registered with, empty when none is known.
     */
    public static String registered(long aid) {
        String v = REGISTERED.get(aid);
        return v == null ? "" : v;
    }

    /**
     * Records the version an agent was registered with.
     */
    public static void registered(long aid, String version) {
        // Recording the same version again logs nothing.
        String v = version == null ? "" : version;
        String before = REGISTERED.put(aid, v);
        if(before == null) {
            LOGGER.info("Agent [" + aid + "] registered with product version [" + v + "]");
        } else if(!before.equals(v)) {
            LOGGER.info("Agent [" + aid + "] registered again with product version [" + v + "] (was ["
                    + before + "])");
        }
    }

    public static void forget(long aid) {
        REGISTERED.remove(aid);
        ATTEMPTED.remove(aid);
    }

    /**
     * Whether the agent should register again: the current version differs from the registered
     * one and no attempt was made within {@link #CHECK_MS}. A positive answer counts as an attempt.
     */
    public static boolean due(long aid) {
        if(aid <= 0) {
            return false;
        }
        String now = current();
        // An agent with no recorded version (null) differs from any non-empty version, so it is
        // due.
        if(now.isEmpty() || now.equals(REGISTERED.get(aid))) {
            return false;
        }
        long t = clock.getAsLong();
        Long last = ATTEMPTED.get(aid);
        // Example: last attempt at 0 and now 300,000 is within 600,000, so not due. A time before
        // the last attempt, from a clock that went back, does not hold the agent back.
        if(last != null && t >= last && t - last < CHECK_MS) {
            return false;
        }
        // The attempt is recorded before any registration is made, so a failed registration is
        // tried again only after CHECK_MS.
        ATTEMPTED.put(aid, t);
        return true;
    }
}
