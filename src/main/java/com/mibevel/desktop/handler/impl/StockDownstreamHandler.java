/*
 * Applies a stock item update pushed from the remote side. The item named by sid and oid is loaded
 * through StockApiHandler. Its tenant name is normalised through TenantMerge, it is tagged with
 * source mibevel and sync status complete, and it is given sid as both id and source ref. It is
 * then passed to StockProcessor.process and announced to the UI as stock_update.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.company.TenantMerge;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;
import com.mibevel.platform.data.load.StockApiHandler;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(StockDownstreamHandler.class);

	public StockDownstreamHandler() {
	}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {
		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			JsonNode sidNode = contentNode.get("sid");
			JsonNode oidNode = contentNode.get("oid");

			if (sidNode != null) {
				long sid = sidNode.longValue();
				long oid = oidNode.longValue();
				StockItem si = StockApiHandler.loadById(sid, oid);

				// Only a name exactly equal to "" is skipped, so a name of spaces still passes. A
				// null name throws and ends in the log.
				if (!si.getName().equals("")) {
					// The tenant name is replaced by whatever TenantMerge.ingestTenant returns for
					// it, before StockProcessor sees the item.
					si.setTenantName(TenantMerge.ingestTenant(si.getTenantName()));
					si.setSource("mibevel");
					si.setSyncStatus("complete");
					// Both the id and the source ref are set to the requested sid, overriding the
					// values the loaded item carried.
					si.setId(sid);
					si.setSourceRef(sid);
					StockProcessor.process(si);
					StandardUINotificationPublisher.publish(si.getName(), "mibevel_update", "stock_update");
					LOGGER.info("Processed stock item [" + si.getName() + "] from remote");
				}
			}

		} catch (Exception e) {
			// Any failure is only logged, so handle never throws to its caller.
			LOGGER.error("Error in processing stock update", e);
		}
	}
}
