/*
 * Loads ledgers from the platform by id or by name, and sends local ledgers to it, all through
 * JsonPost. Both lookups go through load, which posts the request map and maps the answer's "data"
 * field. loadById lets a failure propagate, while loadByName turns any failure into null. Update
 * passes its request through TenantRefStore with the ledger's tenant name before posting.
 */
package com.mibevel.platform.data.load;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client for the platform ledger endpoints.
 */
public class LedgerApiHandler {

	private static Log LOGGER = LogFactory.getLog(LedgerApiHandler.class);

	public static Ledger loadById(long lid, long oid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("id", lid);
		return load(req);
	}

	/** The platform ledger of that name, or null when it is missing or could not be loaded. */
	public static Ledger loadByName(String name, String tnn, long oid) {
		try {
			Map<String, Object> req = new LinkedHashMap<String, Object>();
			req.put("oid", oid);
			req.put("name", name);
			req.put("tnn", tnn);
			return load(req);
		} catch (Exception e) {
			LOGGER.info("Ledger [" + name + "] not loaded from the platform [" + e.getMessage() + "]");
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static void update(Ledger l, Long oid) throws Exception {
		Map<String, Object> req = GlobalContext.jmapper.convertValue(l, Map.class);
		req.put("oid", oid);
		TenantRefStore.augment(req, l.getTenantName());
		JsonPost.Response r = JsonPost.post(APIRegistry.SYNC_LEDGER, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("Ledger [" + l.getName() + "] update failed [" + r.status + "] " + r.body);
		}
	}

	private static Ledger load(Map<String, Object> req) throws Exception {
		JsonPost.Response r = JsonPost.post(APIRegistry.LOAD_LEDGER, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			// The message prints the whole request map, which shows whether the lookup was by id
			// or by name.
			throw new Exception("Ledger " + req + " not loaded [" + r.status + "] " + r.body);
		}
		return GlobalContext.jmapper.treeToValue(GlobalContext.jmapper.readTree(r.body).get("data"), Ledger.class);
	}
}
