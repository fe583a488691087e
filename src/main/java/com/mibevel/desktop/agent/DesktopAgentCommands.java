package com.mibevel.desktop.agent;

import com.closebee.agent.AgentLog;
import com.closebee.agent.AgentPlatform;
import com.closebee.agent.FileAgentStore;
import com.closebee.agent.Instruction;
import com.closebee.agent.InstructionHandler;
import com.closebee.agent.InstructionReceiver;
import com.closebee.agent.InstructionRegistry;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.processing.buffer.RemoteCommandProcessor;
import com.mibevel.platform.data.load.AgentApiHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongConsumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives remote commands for desktop agents and hands them to the desktop command processor,
 * the scanner registry or the stop handling.
 */
public final class DesktopAgentCommands {

    /**
     * Commands handed to the desktop command processor.
     */
    public final static String[] COMMANDS = new String[] {
            "voucher_load", "master_load", "set_interval", "reset_interval", "reset_all_intervals",
            "set_debug_mode", "run_daybook_scan", "load_stats"
    };

    private final static Log LOGGER = LogFactory.getLog(DesktopAgentCommands.class);

    public static final String STOP_COMMAND = "stop";

    /**
     * The receiver and the log of one attached agent.
     */
    private static final class Attached {

        final InstructionReceiver receiver;

        final AgentLog log;

        Attached(InstructionReceiver receiver, AgentLog log) {
            this.receiver = receiver;
            this.log = log;
        }
    }

    /**
     * Registers an agent again and moves it to a new id.
     */
    public interface Rewire {

        /**
         * Ask the platform for the agent again and return the id it knows now, or a value not
         * above zero when that failed.
         */
        long register() throws Exception;

        /**
         * Move the agent identity to the new id everywhere it is kept on this desktop.
         */
        void moveTo(long newAid) throws Exception;
    }

    /**
     * Handler that hands the named command to the desktop command processor.
     */
    public static InstructionHandler queued(final String name) {
        return new InstructionHandler() {

            @Override
            public String commandName() {
                return name;
            }

            @Override
            public String apply(Instruction in) {
                // The params are copied into a new map and held for the processor. The answer goes
                // out right away, before the command runs.
                RemoteCommandProcessor.hold(in.oid, name, new HashMap<>(in.params));
                return "handed to the desktop command processor";
            }
        };
    }

    /**
     * Registry with the desktop commands and the scanner commands.
     */
    public static InstructionRegistry registry() {
        // There is no stop handler here; attach() adds one per agent because it needs that agent's
        // log and store.
        InstructionRegistry r = new InstructionRegistry();
        for(String c : COMMANDS) {
            r.register(queued(c));
        }
        for (String c : ScannerCommands.NAMES) {
            r.register(ScannerCommands.handler(ScannerRegistry.INSTANCE, c));
        }
        return r;
    }

    /**
     * Whether the platform stopped this agent.
     */
    public static boolean isStopped(long aid) {
        // Read from the agent's state file on every call, not from memory. Ids not above zero are
        // never treated as stopped.
        return aid > 0 && "1".equals(new FileAgentStore(stateFile(aid)).get(STOPPED, ""));
    }

    /**
     * Keys under which a stop by the platform is kept in the agent's state file.
     */
    static final String STOPPED = "agent.stopped";
    static final String STOPPED_REASON = "agent.stopped.reason";

    /**
     * How long the agent log is flushed before the agent is stopped.
     */
    static final long STOP_FLUSH_MS = 10_000L;

    /**
     * Stops the consumers of an agent.
     */
    static volatile LongConsumer stopper = DesktopAgentCommands::stopConsumers;

    /**
     * Handler for the platform's stop command: keeps the stop in the store, then flushes the log
     * and stops the consumers on a separate thread so the answer can still be sent.
     */
    static InstructionHandler stopHandler(final long aid, final AgentLog log, final FileAgentStore store) {
        return new InstructionHandler() {

            @Override
            public String commandName() {
                return STOP_COMMAND;
            }

            @Override
            public String apply(Instruction in) {
                // A missing reason is stored as empty.
                String reason = (String) in.params.get("reason");
                store.set(STOPPED_REASON, reason == null ? "" : reason);
                store.set(STOPPED, "1");
                LOGGER.warn("The platform told agent [" + aid + "] to stop; it stays stopped");

                // The consumers are stopped on another thread because apply() must return before
                // its answer can be sent. The thread is a daemon, so it does not keep the JVM
                // running.
                final Thread stop = new Thread(() -> {
                    long until = System.currentTimeMillis() + STOP_FLUSH_MS;
                    try {
                        // Give the answer time to be sent
                        Thread.sleep(300);
                        // Flushes every 200 ms until nothing is waiting or the 10 s deadline
                        // passes. The deadline is counted from before the 300 ms pause.
                        while(System.currentTimeMillis() < until) {
                            log.flush();
                            if(log.waiting() == 0) {
                                break;
                            }
                            Thread.sleep(200);
                        }
                    } catch(InterruptedException ignored) {
                        // stop anyway
                    }
                    try {
                        // A failure is only logged; the stop flag in the store stays set either
                        // way.
                        stopper.accept(aid);
                    } catch(RuntimeException e) {
                        LOGGER.error("Agent [" + aid + "] could not be stopped completely [" + e + "]");
                    }
                }, "closebee-desktop-agent-stop");
                stop.setDaemon(true);
                stop.start();
                return "this desktop agent stops and stays stopped";
            }
        };
    }

    /**
     * Unbinds every company mapping that holds the given agent.
     */
    static void stopConsumers(long aid) {
        try {
            for(Company company : AppContext.INSTANCE.getMibevelConfig().getCompanies()) {
                for(EplugCompanyMapping mapping : company.getMappings()) {
                    // Null ids are skipped first, so the Long can be unboxed and compared with
                    // aid.
                    if(mapping.getAid() != null && mapping.getAid() == aid) {
                        AgentBindings.INSTANCE.unbind(mapping);
                    }
                }
            }
        } catch(Exception e) {
            // The try wraps the whole loop, so one failing unbind ends it and the remaining
            // mappings stay bound.
            LOGGER.error("Stopping the consumers of agent [" + aid + "] failed ["+ e.getMessage() + "]");
        }
    }

    static File stateFile(long aid) {
        // closebee.home is used when set and not blank; otherwise the Closebee folder under the
        // user's home. Example: aid 42 gives base/agent/desktop-agent-42.properties.
        String home = System.getProperty("closebee.home", "").trim();
        File base = home.isEmpty() ? new File(System.getProperty("user.home"), "Closebee") : new File(home);
        return new File(new File(base, "agent"), "desktop-agent-" + aid + ".properties");
    }

    /**
     * Sets up the command handling for an agent, unless it was stopped by the platform or is
     * already attached.
     */
    public static synchronized void attach(long aid, long oid) {
        // Checked here too because handle() calls attach() directly, without bind().
        if(isStopped(aid)) {
            LOGGER.info("Agent [" + aid + "] was stopped by the platform; it is not started again");
            return;
        }
        // Attaching twice does nothing, so each agent has exactly one receiver and one log.
        if(ATTACHED.containsKey(aid)) {
            return;
        }
        AgentPlatform platform = new AgentPlatform(CommonConfigStore.apiUrl());
        String agentName = AppContext.INSTANCE.getAgentName();
        // The ids are captured by the suppliers at this call and do not change for this log.
        AgentLog log = new AgentLog(platform::notify, agentName, () -> oid, () -> aid);
        final FileAgentStore store = new FileAgentStore(stateFile(aid));
        // This is the same store the stop handler writes the stop flag into.
        log.persistIn(store);

        InstructionRegistry registry = registry();
        // The stop command is handled per agent
        registry.register(stopHandler(aid, log, store));

        InstructionReceiver receiver = new InstructionReceiver(registry, () -> aid, () -> oid, store);
        receiver.setAgentLog(log);

        log.start();
        ATTACHED.put(aid, new Attached(receiver, log));
        LOGGER.info("Commands of agent [" + aid + "] are handled on the shared receiver");
    }

    /**
     * Removes an agent from the attached agents and stops its log.
     */
    public static synchronized void detach(long aid) {
        // Detaching an agent that is not attached does nothing.
        Attached a = ATTACHED.remove(aid);
        if(a != null) {
            a.log.stop();
        }
    }

    /**
     * Guarded by the class lock: every access is in a synchronized static method or a block
     * synchronized on this class.
     */
    private final static Map<Long, Attached> ATTACHED = new HashMap<>();

    /**
     * A missing or unparsable value becomes -1, which handle() never attaches.
     */
    private static long number(String v) {
        try {
            return Long.parseLong(v == null ? "" : v.trim());
        } catch(NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Passes a delivered command to the receiver of its agent. Throws when the agent is stopped
     * or unknown, or when the command should be delivered again.
     */
    public static void handle(byte[] body, Map<String, String> headers) {
        long aid = number(headers.get("X-Aid"));
        long oid = number(headers.get("X-Oid"));

        Attached a, attach;
        synchronized(DesktopAgentCommands.class) {
            a = ATTACHED.get(aid);
        }
        // The lock is released before attach(), which takes it itself. The map is read again
        // because attach() adds nothing for a stopped agent.
        if(a == null && aid > 0) {
            // A command arrived before the agent was attached
            attach(aid, oid);
            synchronized(DesktopAgentCommands.class) {
                a = ATTACHED.get(aid);
            }
        }
        if(a == null) {
            throw new IllegalStateException("Agent [" + aid +
                    "] is stopped or unknown; its command is not taken");
        }
        attach = a;

        InstructionReceiver.Result result;
        try {
            result = attach.receiver.receive(body);
        } catch(RuntimeException e) {
            LOGGER.error("Error in processing remote command", e);
            // An unexpected error gives the command up instead of throwing, so it is not delivered
            // again.
            attach.receiver.giveUp(body, "unexpected error: " + e.getClass().getSimpleName());
            return;
        }
        // Only RETRY throws; every other outcome returns normally.
        if(result.outcome == InstructionReceiver.Outcome.RETRY) {
            // Throwing makes the command be delivered again
            throw new IllegalStateException(result.detail);
        }
    }

    /**
     * Registers the agent again when the platform no longer knows it. Returns the agent id in
     * use afterwards.
     */
    public static long reRegisterIfRemoved(AgentPlatform platform, long aid, Rewire rewire) {
        // A check that throws keeps the current id and registers nothing.
        try {
            if(aid <= 0 || platform.isRegistered(aid)) {
                return aid;
            }
        } catch(Exception e) {
            // When the check fails the agent is taken as still registered
            return aid;
        }
        LOGGER.info("The platform no longer has agent [" + aid + "]; registering again");
        try {
            long now = rewire.register();
            // A result not above zero keeps the old id; the next call checks again.
            if(now <= 0) {
                LOGGER.info("Agent [" + aid + "] could not be registered again now; it is tried again with the next heartbeat");
                return aid;
            }
            // The agent is moved only when the platform returns a different id.
            if(now != aid) {
                rewire.moveTo(now);
                LOGGER.info("This desktop is now agent [" + now + "] (was [" + aid + "])");
            }
            return now;
        } catch(Exception e) {
            LOGGER.error("Registering agent [" + aid + "] again failed ["+ e.getMessage() + "]");
            return aid;
        }
    }

    /**
     * Keeps the agent of a company mapping registered: registers it again when the platform
     * removed it or the product version changed.
     */
    public static void keepRegistered(final Company company, final EplugCompanyMapping mapping) {
        // Mappings without an agent id or org details are skipped, because register() needs the
        // org id.
        if(mapping == null || mapping.getAid() == null || mapping.getOrg() == null
                || mapping.getOrg().getDetails() == null) {
            return;
        }
        if(isStopped(mapping.getAid())) {
            return;
        }
        if(!AgentApiHandler.mayRegister(AppContext.INSTANCE.getAgentCode(),
                company == null ? null : company.getSource())) {
            return;
        }
        final Rewire rewire = new Rewire() {
            @Override
            public long register() {
                Long aid = new AgentApiHandler().register(AppContext.INSTANCE.getAgentName(), "active",
                        mapping.getOrg().getDetails().getId(), company);
                return aid == null ? -1 : aid;
            }

            @Override
            public void moveTo(long newAid) throws Exception {
                // The unbind uses the old id, so the old agent's commands and bridge link are
                // removed before the new id is bound.
                AgentBindings.INSTANCE.unbind(mapping);
                mapping.setAid(newAid);
                AgentBindings.INSTANCE.bind(mapping);
                // Save the new id so it is used after a restart
                CompanyManager.updateCompany(company);
            }
        };
        long aid = reRegisterIfRemoved(new AgentPlatform(CommonConfigStore.apiUrl()), mapping.getAid(), rewire);
        // Use the id that is in use after the check above
        reRegisterIfVersionChanged(aid, rewire);
    }

    /**
     * Registers the agent again when the product version changed.
     */
    public static long reRegisterIfVersionChanged(long aid, Rewire rewire) {
        // due() counts this as an attempt even when the registration below fails.
        if(!AgentVersions.due(aid)) {
            return aid;
        }
        try {
            long now = rewire.register();
            if(now <= 0) {
                return aid;
            }
            if(now != aid) {
                rewire.moveTo(now);
                // The old id's recorded version and attempt time are dropped once the agent has
                // moved.
                AgentVersions.forget(aid);
                LOGGER.info("This desktop is now agent [" + now + "] (was [" + aid + "])");
            }
            return now;
        } catch(Exception e) {
            LOGGER.error("Registering agent [" + aid + "] with the new product version failed [" + e.getMessage() + "]");
            return aid;
        }
    }
}
