// Stand-in for com.closebee.agent.InstructionReceiver of the maker's agent platform library (not served by any registry):
// parses a posted instruction, runs its handler by command name, drops a repeated id and logs the answer.
package com.closebee.agent;

import com.mibevel.desktop.common.cache.GlobalContext;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstructionReceiver {

    private static Log LOGGER = LogFactory.getLog(InstructionReceiver.class);

    static final String SEEN = "instructions.seen";

    private static final int SEEN_KEPT = 200;

    /**
     * RETRY: the instruction was not run and should be delivered again.
     */
    public enum Outcome {
        DONE, REFUSED, DUPLICATE, GIVEN_UP, RETRY
    }

    public static class Result {
        public Outcome outcome;
        public String detail;

        Result(Outcome outcome, String detail) {
            this.outcome = outcome;
            this.detail = detail;
        }
    }

    private final InstructionRegistry registry;
    private final LongSupplier aid;
    private final LongSupplier oid;
    private final FileAgentStore store;
    private AgentLog log;

    public InstructionReceiver(InstructionRegistry registry, LongSupplier aid, LongSupplier oid, FileAgentStore store) {
        this.registry = registry;
        this.aid = aid;
        this.oid = oid;
        this.store = store;
    }

    public void setAgentLog(AgentLog log) {
        this.log = log;
    }

    public synchronized Result receive(byte[] body) {
        Instruction in = parse(body);
        if(in == null) {
            return answer(null, new Result(Outcome.REFUSED, "unreadable instruction"));
        }
        if(in.id != null && seen().contains(in.id)) {
            LOGGER.info("Instruction [" + in.id + "] was received before; dropped");
            return new Result(Outcome.DUPLICATE, "instruction " + in.id + " was received before");
        }
        try {
            remember(in.id);
        } catch(RuntimeException e) {
            return new Result(Outcome.RETRY, "instruction " + in.id + " could not be recorded [" + e.getMessage() + "]");
        }
        InstructionHandler handler = registry.get(in.command);
        if(handler == null) {
            return answer(in, new Result(Outcome.REFUSED, "unknown command: " + in.command));
        }
        try {
            return answer(in, new Result(Outcome.DONE, handler.apply(in)));
        } catch(IllegalArgumentException e) {
            return answer(in, new Result(Outcome.REFUSED, e.getMessage()));
        }
    }

    /**
     * Answers the instruction as failed; its id is already recorded, so it is not run again.
     */
    public synchronized void giveUp(byte[] body, String reason) {
        answer(parse(body), new Result(Outcome.GIVEN_UP, reason));
    }

    private Instruction parse(byte[] body) {
        try {
            Instruction in = GlobalContext.jmapper.readValue(body, Instruction.class);
            if(in.aid <= 0) {
                in.aid = aid.getAsLong();
            }
            if(in.oid <= 0) {
                in.oid = oid.getAsLong();
            }
            if(in.params == null) {
                in.params = new HashMap<>();
            }
            return in;
        } catch(Exception e) {
            LOGGER.warn("Unreadable instruction for agent [" + aid.getAsLong() + "] [" + e.getMessage() + "]");
            return null;
        }
    }

    private Result answer(Instruction in, Result r) {
        LOGGER.info("Instruction [" + (in == null ? "" : in.id) + "] " + r.outcome + ": " + r.detail);
        if(log != null) {
            Map<String, String> p = new HashMap<>();
            p.put("instruction_id", in == null || in.id == null ? "" : in.id);
            p.put("command", in == null || in.command == null ? "" : in.command);
            p.put("outcome", r.outcome.name().toLowerCase());
            log.add(r.detail, p);
        }
        return r;
    }

    private Deque<String> seen() {
        String s = store.get(SEEN, "");
        return new ArrayDeque<>(s.isEmpty() ? Arrays.asList() : Arrays.asList(s.split("\n")));
    }

    private void remember(String id) {
        if(id == null) {
            return;
        }
        Deque<String> ids = seen();
        ids.addLast(id);
        while(ids.size() > SEEN_KEPT) {
            ids.removeFirst();
        }
        store.set(SEEN, String.join("\n", ids));
    }
}
