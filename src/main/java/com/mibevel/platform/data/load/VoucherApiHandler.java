/*
 * Sends vouchers to the platform. updateBatch posts many at once and writes each returned id back
 * onto its voucher, update posts one flattened voucher, and updateStatus posts a workflow status
 * for a known source ref. The batch and status calls go through post, which throws on any non-200
 * answer, while update turns a failed answer into -1.
 */
package com.mibevel.platform.data.load;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for the platform voucher sync endpoints.
 */
public class VoucherApiHandler {

	/**
	 * POST one batch of vouchers. Returns a new list of the sent vouchers, each carrying its
	 * platform source ref (-1 when refused); a failed call throws.
	 */
	public List<Voucher> updateBatch(List<Voucher> batch, long oid, long uid, long aid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("uid", uid);
		req.put("aid", aid);
		req.put("vouchers", batch);
		TenantRefStore.augmentFromEntity(req, batch);
		JsonNode ids = post(APIRegistry.SYNC_VOUCHER_BULK, req).path("ids");
		List<Voucher> out = new ArrayList<Voucher>();
		// Ids match vouchers by position: with three vouchers and ids [101, 102], the third gets
		// -1, because the missing index reads as -1. The vouchers are changed in place, so out
		// holds the same objects as batch.
		for (int i = 0; i < batch.size(); i++) {
			Voucher v = batch.get(i);
			v.setSourceRef(ids.path(i).asLong(-1));
			out.add(v);
		}
		return out;
	}

	/** POST one voucher; returns its platform source ref, or -1 when refused. */
	@SuppressWarnings("unchecked")
	public long update(Voucher v, long oid, Long uid, Long aid) throws Exception {
		// The voucher becomes a map so oid, uid and aid sit beside its own fields at the top level
		// of the request.
		Map<String, Object> req = GlobalContext.jmapper.convertValue(v, Map.class);
		req.put("oid", oid);
		req.put("uid", uid);
		req.put("aid", aid);
		TenantRefStore.augment(req, v.getTenantName());
		JsonPost.Response r = JsonPost.post(APIRegistry.SYNC_VOUCHER, GlobalContext.jmapper.writeValueAsString(req));
		return r.status == 200 ? GlobalContext.jmapper.readTree(r.body).path("id").asLong(-1) : -1;
	}

	public void updateStatus(long sourceRef, Long oid, Long uid, Long aid, String wfstatus) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("uid", uid);
		req.put("aid", aid);
		req.put("id", sourceRef);
		req.put("wfstatus", wfstatus);
		post(APIRegistry.STATUS_UPDATE_VOUCHER, req);
	}

	private static JsonNode post(String url, Map<String, Object> req) throws Exception {
		JsonPost.Response r = JsonPost.post(url, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("Voucher sync failed [" + r.status + "] " + r.body);
		}
		return GlobalContext.jmapper.readTree(r.body);
	}
}
