/*
 * Loads one godown, or one godown stock entry, from the platform by id. Both lookups post the same
 * {"oid", "id"} request through JsonPost and map the answer's "data" field to the requested type;
 * any non-200 status throws.
 */
package com.mibevel.platform.data.load;

import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.GodownStockEntry;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client for the platform godown endpoints.
 */
public class GodownApiHandler {

	public static Godown loadById(long whid, long oid) throws Exception {
		return load(APIRegistry.LOAD_GODOWN, whid, oid, Godown.class);
	}

	public static GodownStockEntry loadItemById(long wsid, long oid) throws Exception {
		return load(APIRegistry.LOAD_GODOWN_ITEM, wsid, oid, GodownStockEntry.class);
	}

	private static <T> T load(String url, long id, long oid, Class<T> type) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("id", id);
		JsonPost.Response r = JsonPost.post(url, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			// The simple class name tells the two callers apart in the message, for example
			// "Godown [12] not loaded [404] ...".
			throw new Exception(type.getSimpleName() + " [" + id + "] not loaded [" + r.status + "] " + r.body);
		}
		return GlobalContext.jmapper.treeToValue(GlobalContext.jmapper.readTree(r.body).get("data"), type);
	}
}
