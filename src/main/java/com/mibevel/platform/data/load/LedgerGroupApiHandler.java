/*
 * Loads one ledger group from the platform by id. It posts {"oid", "id"} through JsonPost, throws
 * on any status other than 200, and maps the answer's "data" field to a LedgerGroup.
 */
package com.mibevel.platform.data.load;

import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client for the platform ledger group endpoint.
 */
public class LedgerGroupApiHandler {

	public static LedgerGroup loadById(long id, long oid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("id", id);
		JsonPost.Response r = JsonPost.post(APIRegistry.LOAD_LEDGER_GROUP, GlobalContext.jmapper.writeValueAsString(req));
		// Only 200 counts as success, so other 2xx statuses also throw.
		if (r.status != 200) {
			throw new Exception("Ledger group [" + id + "] not loaded [" + r.status + "] " + r.body);
		}
		return GlobalContext.jmapper.treeToValue(GlobalContext.jmapper.readTree(r.body).get("data"), LedgerGroup.class);
	}
}
