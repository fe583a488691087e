/*
 * Passes a transaction reference from the remote side to TransactionProcessor.hold and depends on
 * redelivery until that hold succeeds. The body carries tref, oid and an optional notify flag. A
 * true result from hold publishes a transaction_update notification to the UI. A false result or
 * any exception leaves hst false, and handle then throws.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.processing.buffer.TransactionProcessor;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(TransactionDownstreamHandler.class);

	public TransactionDownstreamHandler() {
	}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {

		// hst starts false, so any exception raised before hold returns still reaches the final
		// check and causes the throw.
		boolean hst = false;
		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			// A missing tref or oid makes get return null and throws here; the exception is
			// caught, logged, and then ends in the throw below.
			long tref = contentNode.get("tref").longValue();
			long oid = contentNode.get("oid").longValue();
			JsonNode ntnode = contentNode.get("notify");
			boolean notify = true;
			if(ntnode != null) {
				try {
					// Jackson's booleanValue gives false for a non-boolean node, so "notify":"yes"
					// turns notification off. A missing notify field keeps it true.
					notify = ntnode.booleanValue();
				} catch(Exception e) {
				}
			}

			LOGGER.info("Processing transaction downstream [" + tref + "]");
			hst = TransactionProcessor.hold(tref, oid, notify);

			if (hst) {
				StandardUINotificationPublisher.publish("" + tref, "mibevel_update", "transaction_update");
			}

		} catch (Exception e) {
			LOGGER.error("Error in processing mibevel transaction", e);
		}

		// Throwing leaves the message unacknowledged so it is delivered again
		if (!hst) {
			throw new IllegalStateException("The transaction is not held yet; it is delivered again");
		}
	}

}
