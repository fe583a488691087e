/*
 * Applies a ledger closing pushed from the remote side unless the ledger's tenant is one of the
 * companies AppContext lists. The ledger named by lid and oid is loaded through LedgerApiHandler.
 * Only when no company name matches is it marked sync complete and passed to
 * LedgerProcessor.processClosing. Unlike the ledger update path, this path sets no source and
 * sends no UI notification.
 */
package com.mibevel.desktop.handler.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.handler.MessageHandler;
import com.mibevel.platform.data.load.LedgerApiHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LedgerClosingDownstreamHandler implements MessageHandler {

	private static Log LOGGER = LogFactory.getLog(LedgerClosingDownstreamHandler.class);
	
	public LedgerClosingDownstreamHandler() {}

	@Override
	public void handle(byte[] body, Map<String, String> headers) throws Exception {
		try {
			String content = new String(body, "UTF-8");
			JsonNode contentNode = GlobalContext.jmapper.readTree(content);
			JsonNode lidNode = contentNode.get("lid");
			JsonNode oidNode = contentNode.get("oid");

			if (lidNode != null) {
				long lid = lidNode.longValue();
				long oid = oidNode.longValue();
				Ledger lx = LedgerApiHandler.loadById(lid, oid);
				boolean process = true;
				String tnn = lx.getTenantName();
				List<Company> tallyCompanies = AppContext.INSTANCE.getTallyCompanies();
				Iterator<Company> iterator = tallyCompanies.iterator();

				// The loop does not stop at a match; a single case-insensitive match anywhere,
				// e.g. tenant "main" against company "MAIN", skips the ledger. An empty company
				// list or a null tenant name leaves process true.
				while (iterator.hasNext()) {
					Company c = iterator.next();
					if (c.getName().equalsIgnoreCase(tnn)) {
						process = false;
					}
				}

				if (process) {
					lx.setSyncStatus("complete");
					LedgerProcessor.processClosing(lx);
					LOGGER.info("Processed ledger closing [" + lx.getName() + "] from remote");
				}
			}

		} catch (Exception e) {
			// Parse errors, a missing oid and any failure inside processing are only logged, so
			// handle never throws to its caller.
			LOGGER.error("Error in processing ledger update", e);
		}
	}
}
