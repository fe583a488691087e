/*
 * Records a godown stock entry pushed from the remote side. The godown named by whid is fetched
 * first, only as an existence check. If it exists, the entry named by wsid is fetched under the
 * same oid, marked with source mibevel and sync status complete, and passed to
 * GodownStockManager.log. No UI notification is published on this path.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.GodownStockEntry;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.tally.data.registry.GodownStockManager;
import com.mibevel.platform.data.load.GodownApiHandler;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GodownStockClosingDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(GodownStockClosingDownstreamHandler.class);
	
	public GodownStockClosingDownstreamHandler() {}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {
		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			JsonNode whidNode = contentNode.get("whid");
			JsonNode wsidNode = contentNode.get("wsid");
			JsonNode oidNode = contentNode.get("oid");

			if (whidNode != null) {
				long whid = whidNode.longValue();
				long oid = oidNode.longValue();
				Godown gd = GodownApiHandler.loadById(whid, oid);

				// A godown that is null or whose name is blank after trimming, e.g. "  ", counts
				// as not found. In that case wsid is never read and no entry is loaded or logged.
				if (gd == null || gd.getName().trim().equals("")) {
					LOGGER.info("Godown not found for id [" + whid + "]");
				} else {
					long wsid = wsidNode.longValue();
					GodownStockEntry gse = GodownApiHandler.loadItemById(wsid, oid);
					gse.setSource("mibevel");
					gse.setSyncStatus("complete");
					GodownStockManager.log(gse);
					LOGGER.info("Processed godown stock closing [" + gse.getName() + "] from remote");
				}
			}

		} catch (Exception e) {
			// Every failure is caught and only logged, so handle never throws to its caller.
			LOGGER.error("Error in processing ledger update", e);
		}
	}
}
