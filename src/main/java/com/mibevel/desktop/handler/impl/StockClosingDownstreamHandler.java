/*
 * Applies a stock item closing pushed from the remote side unless the item's tenant is one of the
 * companies AppContext lists. The item named by sid and oid is loaded through StockApiHandler.
 * Only when no company name matches is it marked sync complete and passed to
 * StockProcessor.processClosing. No source is set and no UI notification is sent on this path.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.platform.data.load.StockApiHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockClosingDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(StockClosingDownstreamHandler.class);
	
	public StockClosingDownstreamHandler() {}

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
				boolean process = true;
				String tnn = si.getTenantName();
				List<Company> tallyCompanies = AppContext.INSTANCE.getTallyCompanies();
				Iterator<Company> iterator = tallyCompanies.iterator();

				// The scan continues past a match; any single case-insensitive hit, e.g. tenant
				// "main" against "MAIN", sets process false. An empty company list or a null
				// tenant name leaves process true.
				while (iterator.hasNext()) {
					Company c = iterator.next();
					if (c.getName().equalsIgnoreCase(tnn)) {
						process = false;
					}
				}

				if (process) {
					si.setSyncStatus("complete");
					StockProcessor.processClosing(si);
					LOGGER.info("Processed stock closing [" + si.getName() + "] from remote");
				}
			}

		} catch (Exception e) {
			// Every failure, including a parse error or a missing oid, is only logged, so handle
			// never throws to its caller.
			LOGGER.error("Error in processing stock closing update", e);
		}
	}
}
