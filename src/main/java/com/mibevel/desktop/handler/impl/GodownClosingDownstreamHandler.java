/*
 * Applies a godown closing pushed from the remote side. The JSON body gives a godown id in whid
 * and an oid. The godown is fetched through GodownApiHandler, marked with source mibevel and sync
 * status complete, handed to GodownProcessor.processClosing, and announced to the UI as
 * godown_closing. A body without whid is ignored without a log line.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.erp.updates.GodownProcessor;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;
import com.mibevel.platform.data.load.GodownApiHandler;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GodownClosingDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(GodownClosingDownstreamHandler.class);
	
	public GodownClosingDownstreamHandler() {}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {
		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			JsonNode whidNode = contentNode.get("whid");
			JsonNode oidNode = contentNode.get("oid");

			if (whidNode != null) {
				// longValue returns 0 for a non-numeric node, so a body like {"whid":"12"} looks
				// up id 0 rather than 12.
				long whid = whidNode.longValue();
				long oid = oidNode.longValue();
				Godown gd = GodownApiHandler.loadById(whid, oid);
				gd.setSource("mibevel");
				gd.setSyncStatus("complete");
				GodownProcessor.processClosing(gd);
				StandardUINotificationPublisher.publish(gd.getName(), "mibevel_update", "godown_closing");
				LOGGER.info("Processed godown closing [" + gd.getName() + "] from remote");
			}

		} catch (Exception e) {
			// Every failure ends here and is only logged, including a parse error, a missing oid
			// or a null godown, so handle never throws to its caller.
			LOGGER.error("Error in processing ledger update", e);
		}
	}
}
