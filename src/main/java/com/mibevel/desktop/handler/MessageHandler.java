package com.mibevel.desktop.handler;

import java.util.Map;

/**
 * Processes one message delivered to the desktop agent.
 */
public interface MessageHandler {

	/**
	 * @param body the raw message payload
	 * @param headers the message headers
	 */
	void handle(byte[] body, Map<String, String> headers) throws Exception;
}
