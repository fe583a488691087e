package com.mibevel.platform.data.load;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.registry.APIRegistry;
import com.mibevel.desktop.tally.batch.StockBatchEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the platform stock batch sync endpoint.
 */
public class StockBatchApiHandler {

	/** POST one page of batch rows of a company; returns the remote ids the platform saved. */
	public static List<String> push(String cname, List<StockBatchEntry> rows, long oid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("rows", rows);
		TenantRefStore.augment(req, cname);
		JsonPost.Response r = JsonPost.post(APIRegistry.SYNC_STOCK_BATCH, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("Stock batch sync failed [" + r.status + "] " + r.body);
		}
		List<String> saved = new ArrayList<String>();
		for (JsonNode rid : GlobalContext.jmapper.readTree(r.body).path("saved")) {
			saved.add(rid.asText());
		}
		return saved;
	}
}
