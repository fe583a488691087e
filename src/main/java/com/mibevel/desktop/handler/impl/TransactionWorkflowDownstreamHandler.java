/*
 * Handles a remote transaction workflow sync: it decodes the UTF-8 JSON body, reads tref and oid,
 * passes them to TransactionWorkflowProcessor.hold, then publishes a UI update keyed by tref. Any
 * exception is logged rather than rethrown.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.processing.buffer.TransactionWorkflowProcessor;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionWorkflowDownstreamHandler implements MessageHandler {

    private static Log LOGGER = LogFactory.getLog(TransactionWorkflowDownstreamHandler.class);

    @Override
    public void handle(byte[] body, Map<String, String> headers) throws Exception {
        try {
            String content = new String(body, "UTF-8");
            JsonNode contentNode = GlobalContext.jmapper.readTree(content);

            // A missing field makes get return null, so the resulting exception lands in the
            // catch; a non-numeric field yields 0.
            long tref = contentNode.get("tref").longValue();
            long oid = contentNode.get("oid").longValue();

            TransactionWorkflowProcessor.hold(tref, oid);

            // The tref is sent as a string key, e.g. 42 becomes "42".
            StandardUINotificationPublisher.publish("" + tref, "mibevel_update", "transactionworkflow_update");

            LOGGER.info("Processed transaction workflow sync [" + tref + "] from remote");
        } catch (Exception e) {
            LOGGER.error("Error in processing mibevel transaction", e);
        }
    }
}
