/*
 * Applies a ledger update pushed from the remote side. The JSON body gives a ledger id in lid and
 * an oid. The ledger is loaded through LedgerApiHandler, marked with source mibevel and sync
 * status complete, passed to LedgerProcessor.process, and announced to the UI as ledger_update. A
 * body without lid is ignored without a log line.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;
import com.mibevel.platform.data.load.LedgerApiHandler;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(LedgerDownstreamHandler.class);
	
	public LedgerDownstreamHandler() {}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {
		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			JsonNode lidNode = contentNode.get("lid");
			JsonNode oidNode = contentNode.get("oid");

			if (lidNode != null) {
				// longValue returns 0 for a non-numeric node, so {"lid":"5"} loads ledger id 0.
				long lid = lidNode.longValue();
				long oid = oidNode.longValue();
				Ledger lx = LedgerApiHandler.loadById(lid, oid);
				lx.setSource("mibevel");
				lx.setSyncStatus("complete");
				LedgerProcessor.process(lx);
				StandardUINotificationPublisher.publish(lx.getName(), "mibevel_update", "ledger_update");
				LOGGER.info("Processed ledger [" + lx.getName() + "] from remote");
			}

		} catch (Exception e) {
			// Any failure, such as a parse error or a missing oid, is only logged here, so handle
			// never throws to its caller.
			LOGGER.error("Error in processing ledger update", e);
		}
	}
}
