/*
 * Loads one stock group by posting its id and organization id as JSON. Any status other than 200
 * throws with the status and body. Otherwise the answer's data node is mapped to a StockGroup.
 */
package com.mibevel.platform.data.load;

import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client for the platform stock group endpoint.
 */
public class StockGroupApiHandler {

	public static StockGroup loadById(long id, long oid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("id", id);
		JsonPost.Response r = JsonPost.post(APIRegistry.LOAD_STOCK_GROUP, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("Stock group [" + id + "] not loaded [" + r.status + "] " + r.body);
		}
		return GlobalContext.jmapper.treeToValue(GlobalContext.jmapper.readTree(r.body).get("data"), StockGroup.class);
	}
}
