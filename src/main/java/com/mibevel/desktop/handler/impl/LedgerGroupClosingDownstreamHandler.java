/*
 * Applies a ledger group closing pushed from the remote side unless the group's tenant is one of
 * the companies AppContext lists. The group named by lgid and oid is loaded through
 * LedgerGroupApiHandler. Only when no company name matches is it marked sync complete and passed
 * to LedgerGroupProcessor.processClosing. No source is set and no UI notification is sent on this
 * path.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.LedgerGroupProcessor;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.platform.data.load.LedgerGroupApiHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerGroupClosingDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(LedgerGroupClosingDownstreamHandler.class);

	public LedgerGroupClosingDownstreamHandler() {
	}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {

		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			JsonNode lgidNode = contentNode.get("lgid");
			JsonNode oidNode = contentNode.get("oid");
			if (lgidNode != null) {
				long lgid = lgidNode.longValue();
				long oid = oidNode.longValue();
				LedgerGroup lg = LedgerGroupApiHandler.loadById(lgid, oid);
				boolean process = true;
				String tnn = lg.getTenantName();
				List<Company> tallyCompanies = AppContext.INSTANCE.getTallyCompanies();
				Iterator<Company> iterator = tallyCompanies.iterator();
				// The loop scans every company without stopping; one case-insensitive match, e.g.
				// tenant "main" against "MAIN", blocks processing. An empty list or a null tenant
				// name leaves process true.
				while (iterator.hasNext()) {
					Company c = iterator.next();
					if (c.getName().equalsIgnoreCase(tnn))
						process = false;
				}
				if (process) {
					lg.setSyncStatus("complete");
					LedgerGroupProcessor.processClosing(lg);
					LOGGER.info("Processed ledger group [" + lg.getName() + "] from remote");
				}
			}

		} catch (Exception e) {
			// Every failure is caught and only logged, so handle never throws to its caller and
			// the outcome is visible only in the log.
			LOGGER.error("Error in processing ledger group closing", e);
		}
	}
}
