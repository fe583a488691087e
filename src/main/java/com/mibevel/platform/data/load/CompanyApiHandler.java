/*
 * Sends a company to the platform as JSON through JsonPost, to either the company sync endpoint or
 * the config endpoint. Both calls post the same body: the company converted to a map, with its
 * mappings dropped and the organization id added. Only the sync call passes that body through
 * TenantRefStore first and hands the answer to it afterwards.
 */
package com.mibevel.platform.data.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client for the platform company endpoints.
 */
public class CompanyApiHandler {

	private static Log LOGGER = LogFactory.getLog(CompanyApiHandler.class);

	/** Sends the company; returns its platform id, or -1 when the platform refused it. */
	public static long updateCompany(Company c, long oid) throws Exception {
		Map<String, Object> req = request(c, oid);
		TenantRefStore.augment(req, c.getName());
		JsonPost.Response r = JsonPost.post(APIRegistry.SYNC_COMPANY, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			LOGGER.error("Company [" + c.getName() + "] update failed [" + r.status + "] " + r.body);
			return -1;
		}
		TenantRefStore.rememberConnect(c.getName(), r.body);
		// A 200 answer without an "id" field also gives -1, because path returns a missing node
		// and asLong falls back to its default.
		return GlobalContext.jmapper.readTree(r.body).path("id").asLong(-1);
	}

	/**
	 * Unlike updateCompany, a non-200 answer throws here instead of returning -1, and a null oid
	 * fails when it is unboxed.
	 */
	public static void updateConfig(Long oid, Company c) throws Exception {
		JsonPost.Response r = JsonPost.post(APIRegistry.UPDATE_COMPANY_CONFIG,
				GlobalContext.jmapper.writeValueAsString(request(c, oid)));
		if (r.status != 200) {
			throw new Exception("Company [" + c.getName() + "] config update failed [" + r.status + "] " + r.body);
		}
	}

	/** The company without its local mappings, with the organization id. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> request(Company c, long oid) {
		Map<String, Object> req = GlobalContext.jmapper.convertValue(c, Map.class);
		req.remove("mappings");
		// Set after conversion, so it replaces any oid property the company map already holds.
		req.put("oid", oid);
		return req;
	}
}
