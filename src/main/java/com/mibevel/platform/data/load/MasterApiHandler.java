package com.mibevel.platform.data.load;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the platform master bulk sync endpoint.
 */
public class MasterApiHandler {

	/**
	 * POST one batch of masters of one type; returns the platform ids in batch order (-1 for a
	 * master the platform refused). A failed call throws.
	 */
	public static List<Long> updateBatch(String type, List<?> batch, long oid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("type", type);
		req.put("items", batch);
		TenantRefStore.augmentFromEntity(req, batch);
		JsonPost.Response r = JsonPost.post(APIRegistry.SYNC_MASTER_BULK, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("Master batch [" + type + "] failed [" + r.status + "] " + r.body);
		}
		List<Long> ids = new ArrayList<Long>();
		for (JsonNode id : GlobalContext.jmapper.readTree(r.body).path("ids")) {
			ids.add(id.asLong(-1));
		}
		return ids;
	}
}
