// Stand-in for com.closebee.agent.InstructionHandler of the maker's agent platform library (not served by any registry).
package com.closebee.agent;

/**
 * Carries out one command; an IllegalArgumentException refuses the instruction.
 */
public interface InstructionHandler {

    String commandName();

    String apply(Instruction in);
}
