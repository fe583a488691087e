// Stand-in for com.closebee.agent.AgentLog of the maker's agent platform library (not served by any registry):
// queues an agent's notices and sends them in order in the background, keeping the unsent in the agent's store.
package com.closebee.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.mibevel.desktop.common.cache.GlobalContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongSupplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentLog {

    private static Log LOGGER = LogFactory.getLog(AgentLog.class);

    static final String UNSENT = "log.unsent";

    private static final long SEND_EVERY_MS = 2000L;

    /**
     * Sends one notice; a throw leaves it queued.
     */
    public interface Notifier {
        void notify(Long oid, Long aid, String agentName, String msg, Map<String, String> params, long time)
                throws Exception;
    }

    public static class Entry {
        public String msg;
        public Map<String, String> params;
        public long time;
    }

    private final Notifier notifier;
    private final String agentName;
    private final LongSupplier oid;
    private final LongSupplier aid;
    private final ConcurrentLinkedQueue<Entry> queue = new ConcurrentLinkedQueue<>();
    private FileAgentStore store;
    private volatile Thread sender;

    public AgentLog(Notifier notifier, String agentName, LongSupplier oid, LongSupplier aid) {
        this.notifier = notifier;
        this.agentName = agentName;
        this.oid = oid;
        this.aid = aid;
    }

    /**
     * Keeps the unsent notices in the store and takes up those left there before.
     */
    public void persistIn(FileAgentStore store) {
        this.store = store;
        try {
            queue.addAll(GlobalContext.jmapper.readValue(store.get(UNSENT, "[]"), new TypeReference<List<Entry>>() {}));
        } catch(Exception e) {
            LOGGER.error("Unsent notices of agent [" + aid.getAsLong() + "] could not be read [" + e.getMessage() + "]");
        }
    }

    void add(String msg, Map<String, String> params) {
        Entry e = new Entry();
        e.msg = msg;
        e.params = params;
        e.time = System.currentTimeMillis();
        queue.add(e);
        persist();
    }

    /**
     * Sends the queued notices in order until one fails.
     */
    public synchronized void flush() {
        Entry e;
        while((e = queue.peek()) != null) {
            try {
                notifier.notify(oid.getAsLong(), aid.getAsLong(), agentName, e.msg, e.params, e.time);
            } catch(Exception ex) {
                LOGGER.debug("Notice of agent [" + aid.getAsLong() + "] not sent yet [" + ex.getMessage() + "]");
                return;
            }
            queue.poll();
            persist();
        }
    }

    public int waiting() {
        return queue.size();
    }

    public synchronized void start() {
        if(sender != null) {
            return;
        }
        sender = new Thread(() -> {
            try {
                while(sender == Thread.currentThread()) {
                    flush();
                    Thread.sleep(SEND_EVERY_MS);
                }
            } catch(InterruptedException ignored) {
                // stopped
            }
        }, "closebee-agent-log-" + aid.getAsLong());
        sender.setDaemon(true);
        sender.start();
    }

    public void stop() {
        Thread t = sender;
        sender = null;
        if(t != null) {
            t.interrupt();
        }
    }

    private void persist() {
        if(store == null) {
            return;
        }
        synchronized(queue) {
            try {
                store.set(UNSENT, GlobalContext.jmapper.writeValueAsString(new ArrayList<>(queue)));
            } catch(Exception e) {
                LOGGER.error("Unsent notices of agent [" + aid.getAsLong() + "] could not be kept [" + e.getMessage() + "]");
            }
        }
    }
}
