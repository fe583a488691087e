/*
 * Publishes one Tally exchange to the "interaction" bridge stream as "[direction] reqname", a
 * newline, then the XML.
 */
package com.mibevel.desktop.logging;

import com.mibevel.desktop.init.BridgeStream;

public class TallyInteractionStreamer {

    public static void publish(String direction, String reqname, String xml) {
    	BridgeStream.publish("interaction", "[" + direction + "] " + reqname + "\n" + xml);
    }
}
