package com.mibevel.desktop.agent;

import com.closebee.agent.Instruction;
import com.closebee.agent.InstructionHandler;
import com.mibevel.desktop.common.scanner.ScannerRegistry;

import java.util.Map;

/**
 * Remote commands that list, run, disable and enable the scanners of the {@code ScannerRegistry}.
 * {@code params.key} selects the scanner; every command is answered with text.
 */
public final class ScannerCommands {

    public static final String LIST = "scanner_list";

    public static final String RUN = "scanner_run";

    public static final String DISABLE = "scanner_disable";

    public static final String ENABLE = "scanner_enable";

    /**
     * All scanner command names.
     */
    public static final String[] NAMES = new String[] { LIST, RUN, DISABLE, ENABLE };

    private ScannerCommands() {
    }

    /**
     * Carries out a scanner command.
     *
     * @param agent the agent that delivered the command, used for attribution in the log
     * @throws IllegalArgumentException when the command lacks its key, is refused by the registry
     *                                  or is not a scanner command
     */
    public static String apply(ScannerRegistry registry, String command, Map<String, String> params, long agent) {
        // Computed for every command, though only RUN, DISABLE and ENABLE use it.
        String who = who(params, agent);
        if(LIST.equals(command)) {
            // LIST needs no key.
            return registry.describe();
        }
        String key = key(params);
        if(key.isEmpty()) {
            // The message lists the valid keys from the registry.
            throw new IllegalArgumentException(command + " needs params.key, one of: "
                    + String.join(", ", registry.keys()));
        }
        try {
            if(RUN.equals(command)) {
                return registry.runNow(key, "remote", who);
            } else if(DISABLE.equals(command)) {
                return registry.setRemote(key, false, who);
            } else if(ENABLE.equals(command)) {
                return registry.setRemote(key, true, who);
            }
        } catch(ScannerRegistry.Refused e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // Reached only for a name that is none of the four commands; LIST has already returned.
        throw new IllegalArgumentException("not a scanner command: " + command);
    }

    /**
     * {@code params.key} when present, else {@code params.scanner}; empty when neither is given.
     */
    static String key(Map<String, String> params) {
        if(params == null) {
            return "";
        }
        String key = params.get("key");
        // A blank key falls back to params.scanner. Example: key " " and scanner " disk " give
        // "disk".
        if(key == null || key.trim().isEmpty()) {
            key = params.get("scanner");
        }
        return key == null ? "" : key.trim();
    }

    /**
     * Who issued the command, for the log; an optional {@code params.by} is added only when it
     * is up to 80 plain characters.
     */
    static String who(Map<String, String> params, long agent) {
        String by = params == null ? null : params.get("by");
        String base = "remote command to agent " + agent;
        // Example: "ops team" is added. A value longer than 80 characters, or one with any other
        // character such as a newline, is dropped entirely.
        if(by != null && by.matches("[A-Za-z0-9_.@ -]{1,80}")) {
            return base + " (by " + by.trim() + ")";
        }
        return base;
    }

    /**
     * Handler for the scanner command with the given name.
     */
    public static InstructionHandler handler(final ScannerRegistry registry, final String name) {
        return new InstructionHandler() {
            @Override
            public String commandName() {
                return name;
            }

            @Override
            public String apply(Instruction instruction) {
                // The instruction's agent id is passed for attribution in the log.
                return ScannerCommands.apply(registry, name, instruction.params, instruction.aid);
            }
        };
    }
}
