package com.mibevel.platform.data.load;

import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the platform e-way bill bulk sync endpoint, at most
 * {@value #MAX_BATCH} bills per request.
 */
public class EwayBillApiHandler {

	/** Per-request record ceiling of the platform endpoint. */
	public static final int MAX_BATCH = 500;

	/** Request body — account and tenant identity, then the bills. */
	public static Map<String, Object> request(List<Map<String, Object>> ewbs, long oid, long uid, long aid,
			String tenantName) {
		// The insertion order fixes the JSON key order. Any new keys added by
		// TenantRefStore.augment come after ewbs.
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("uid", uid);
		req.put("aid", aid);
		req.put("tnn", tenantName);
		req.put("ewbs", ewbs);
		// Add the tenant's identity refs when known.
		TenantRefStore.augment(req, tenantName);
		return req;
	}

	/**
	 * POST one batch of at most {@value #MAX_BATCH} bills; a larger batch is
	 * rejected with an IllegalArgumentException.
	 */
	public JsonPost.Response updateBatch(List<Map<String, Object>> ewbs, long oid, long uid, long aid,
			String tenantName) throws Exception {
		// Checked before serializing, so an oversized batch never reaches the network. Exactly 500
		// passes, and an empty list is still posted.
		if (ewbs.size() > MAX_BATCH) {
			throw new IllegalArgumentException("At most " + MAX_BATCH + " e-way bills per request");
		}
		return JsonPost.post(APIRegistry.SYNC_EWAY_BILL_BULK,
				GlobalContext.jmapper.writeValueAsString(request(ewbs, oid, uid, aid, tenantName)));
	}
}
