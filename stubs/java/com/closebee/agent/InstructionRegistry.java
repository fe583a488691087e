// Stand-in for com.closebee.agent.InstructionRegistry of the maker's agent platform library (not served by any registry).
package com.closebee.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers by command name; registering a name again replaces its handler.
 */
public class InstructionRegistry {

    private final Map<String, InstructionHandler> handlers = new ConcurrentHashMap<>();

    public void register(InstructionHandler handler) {
        handlers.put(handler.commandName(), handler);
    }

    InstructionHandler get(String command) {
        return command == null ? null : handlers.get(command);
    }
}
