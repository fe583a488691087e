// Stand-in for com.closebee.agent.Instruction of the maker's agent platform library (not served by any registry).
package com.closebee.agent;

import java.util.HashMap;
import java.util.Map;

/**
 * One remote command as posted: {"id", "command", "oid", "aid", "params": {name: text}}.
 */
public class Instruction {

    public String id;

    public String command;

    public long oid;

    public long aid;

    public Map<String, String> params = new HashMap<>();
}
