/*
 * Applies a stock group closing pushed from the remote side unless the group's tenant is one of
 * the companies AppContext lists. The group named by sgid and oid is loaded through
 * StockGroupApiHandler. Only when no company name matches is it marked sync complete and passed to
 * StockGroupProcessor.processClosing. No source is set and no UI notification is sent on this
 * path.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.StockGroupProcessor;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.platform.data.load.StockGroupApiHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockGroupClosingDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(StockGroupClosingDownstreamHandler.class);

	public StockGroupClosingDownstreamHandler() {
	}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {

		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			JsonNode sgidNode = contentNode.get("sgid");
			JsonNode oidNode = contentNode.get("oid");
			if (sgidNode != null) {
				long sgid = sgidNode.longValue();
				long oid = oidNode.longValue();
				StockGroup sg = StockGroupApiHandler.loadById(sgid, oid);
				boolean process = true;
				String tnn = sg.getTenantName();
				List<Company> tallyCompanies = AppContext.INSTANCE.getTallyCompanies();
				Iterator<Company> iterator = tallyCompanies.iterator();
				// All companies are scanned; one case-insensitive match, e.g. tenant "main"
				// against "MAIN", leaves process false. An empty company list or a null tenant
				// name keeps process true.
				while (iterator.hasNext()) {
					Company c = iterator.next();
					if (c.getName().equalsIgnoreCase(tnn))
						process = false;
				}
				if (process) {
					sg.setSyncStatus("complete");
					StockGroupProcessor.processClosing(sg);
					LOGGER.info("Processed stock group closing [" + sg.getName() + "] from remote");
				}
			}

		} catch (Exception e) {
			// Every failure, from parsing to processing, is caught and only logged, so handle
			// never throws to its caller.
			LOGGER.error("Error in processing stock group closing", e);
		}
	}
}
