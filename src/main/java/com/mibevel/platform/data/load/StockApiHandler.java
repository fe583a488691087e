package com.mibevel.platform.data.load;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.registry.APIRegistry;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client for the platform stock item endpoints, and the parsers of the item catalogue answers.
 */
public class StockApiHandler {

	private static Log LOGGER = LogFactory.getLog(StockApiHandler.class);

	public static StockItem loadById(long sid, long oid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("id", sid);
		return load(APIRegistry.LOAD_STOCK, req);
	}

	/** The platform item of that name, or null when it is missing or could not be loaded. */
	public static StockItem loadByName(String name, String tnn, long oid) {
		try {
			Map<String, Object> req = new LinkedHashMap<String, Object>();
			req.put("oid", oid);
			req.put("name", name);
			req.put("tnn", tnn);
			return load(APIRegistry.LOAD_STOCK_NAME, req);
		} catch (Exception e) {
			LOGGER.info("Stock item [" + name + "] not loaded from the platform [" + e.getMessage() + "]");
			return null;
		}
	}

	/** Asks the platform to clear the online items of the organization. */
	public static void resetOnlineItems(Long oid) throws Exception {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		JsonPost.Response r = JsonPost.post(APIRegistry.RESET_ITEMS, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("Online items of [" + oid + "] not reset [" + r.status + "] " + r.body);
		}
	}

	/** The items of a product list answer's data array. */
	public static List<StockItem> parseProductRows(JsonNode dataArray) {
		return GlobalContext.jmapper.convertValue(dataArray, new TypeReference<List<StockItem>>() {});
	}

	/** The item ids, as text, of a menu answer's data array (item objects or plain ids). */
	public static Set<String> parseMenuItemRefs(JsonNode menuResp) {
		Set<String> refs = new LinkedHashSet<String>();
		for (JsonNode n : menuResp.path("data")) {
			String ref = (n.isObject() ? n.path("id") : n).asText("").trim();
			if (!ref.isEmpty()) {
				refs.add(ref);
			}
		}
		return refs;
	}

	private static StockItem load(String url, Map<String, Object> req) throws Exception {
		JsonPost.Response r = JsonPost.post(url, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("Stock item " + req + " not loaded [" + r.status + "] " + r.body);
		}
		return GlobalContext.jmapper.treeToValue(GlobalContext.jmapper.readTree(r.body).get("data"), StockItem.class);
	}
}
