/*
 * Fetches cloud masters for a company over HTTP and feeds each one to the local processors on its
 * own daemon thread. pullAsync starts a pull at once. ensureForCompany starts one at most once per
 * name key and oid in each run; if the company is not cloud registered yet, it parks the request
 * until companyRegistered is called with that name. Requests are keyed by the normalised name, so
 * differences in case and spacing still match.
 */
package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.registry.APIRegistry;
import com.mibevel.platform.data.load.JsonPost;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pulls the masters a business keeps in the cloud (ledger groups, ledgers, stock groups, stock
 * items, godowns) into a local company, in the background.
 */
public class DefaultMastersPuller {

	private static Log LOGGER = LogFactory.getLog(DefaultMastersPuller.class);

	// pulls waiting for their company's cloud registration, by company key
	private static final Map<String, Map<String, Object>> waiting = new ConcurrentHashMap<String, Map<String, Object>>();
	// companies whose pull has been ensured in this run
	private static final Set<String> ensured = ConcurrentHashMap.newKeySet();

	/**
	 * Uses the company's own name as tenant, sends no tenant reference and has no once-per-run
	 * check, so each call starts another thread.
	 */
	public static void pullAsync(String cname, long oid) {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("tnn", cname);
		start(cname, req);
	}

	/**
	 * Pulls the licence tenant's masters into the company once per run: now when the company is
	 * registered in the cloud, otherwise when it gets registered.
	 */
	public static void ensureForCompany(long oid, long tref, String tenant, String cname) {
		// The ensured set is updated inside the condition, so a repeat call with the same name key
		// and oid returns here even while the first request is still parked; blank names and
		// non-positive oids never start a pull.
		if (cname == null || cname.trim().isEmpty() || oid <= 0 || !ensured.add(TenantNames.key(cname) + "|" + oid)) {
			return;
		}
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("oid", oid);
		req.put("tnn", tenant);
		req.put("tenant_ref", tref);
		if (CompanyManager.isCloudRegistered(cname)) {
			start(cname, req);
		} else {
			// A parked request under the same name key from another oid is replaced, so only the
			// latest one runs on registration.
			waiting.put(TenantNames.key(cname), req);
		}
	}

	public static void companyRegistered(String cname) {
		// remove makes a parked pull run once; a name with nothing parked does nothing.
		Map<String, Object> req = waiting.remove(TenantNames.key(cname));
		if (req != null) {
			start(cname, req);
		}
	}

	private static void start(String cname, Map<String, Object> req) {
		Thread t = new Thread(() -> {
			try {
				// Each master is stamped with the local company name, source and complete status
				// before processing; n counts processed masters over all five lists, and an
				// exception in any list stops the remaining lists and is only logged.
				int n = 0;
				for (LedgerGroup lg : list(APIRegistry.LOAD_ALL_LEDGER_GROUP, req, LedgerGroup.class)) {
					lg.setTenantName(cname); lg.setSource("mibevel"); lg.setSyncStatus("complete");
					LedgerGroupProcessor.process(lg); n++;
				}
				for (Ledger l : list(APIRegistry.LOAD_ALL_LEDGER, req, Ledger.class)) {
					l.setTenantName(cname); l.setSource("mibevel"); l.setSyncStatus("complete");
					LedgerProcessor.process(l); n++;
				}
				for (StockGroup sg : list(APIRegistry.LOAD_ALL_STOCK_GROUP, req, StockGroup.class)) {
					sg.setTenantName(cname); sg.setSource("mibevel"); sg.setSyncStatus("complete");
					StockGroupProcessor.process(sg); n++;
				}
				for (StockItem si : list(APIRegistry.LOAD_ALL_STOCK, req, StockItem.class)) {
					si.setTenantName(cname); si.setSource("mibevel"); si.setSyncStatus("complete");
					StockProcessor.process(si); n++;
				}
				for (Godown g : list(APIRegistry.LOAD_ALL_GODOWN, req, Godown.class)) {
					g.setTenantName(cname); g.setSource("mibevel"); g.setSyncStatus("complete");
					GodownProcessor.process(g); n++;
				}
				LOGGER.info("Default masters of [" + cname + "] pulled from the cloud [" + n + "]");
			} catch (Exception e) {
				LOGGER.error("Default masters of [" + cname + "] not pulled [" + e.getMessage() + "]");
			}
		}, "default-masters-pull");
		// Daemon, so a running pull does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
	}

	private static <T> List<T> list(String url, Map<String, Object> req, Class<T> type) throws Exception {
		// Posts the request map as JSON and treats any status other than 200 as a failure carrying
		// status and body.
		JsonPost.Response r = JsonPost.post(url, GlobalContext.jmapper.writeValueAsString(req));
		if (r.status != 200) {
			throw new Exception("[" + r.status + "] " + r.body);
		}
		// Only the data field of the reply is converted, into a list of the requested master type.
		return GlobalContext.jmapper.convertValue(GlobalContext.jmapper.readTree(r.body).path("data"),
				GlobalContext.jmapper.getTypeFactory().constructCollectionType(List.class, type));
	}
}
