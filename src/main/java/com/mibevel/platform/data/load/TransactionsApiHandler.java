/*
 * Reads platform transactions in two ways. loadTransaction posts one id and maps the answer's data
 * node to a Transaction, turning every failure into a logged null. pullTransactionsByCriteria
 * posts the caller's criteria and hands each returned id to TransactionProcessor.hold, letting
 * failures propagate.
 */
package com.mibevel.platform.data.load;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.transaction.Transaction;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.registry.APIRegistry;
import com.mibevel.desktop.processing.buffer.TransactionProcessor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client for the platform transaction endpoints.
 */
public class TransactionsApiHandler {

	private static Log LOGGER = LogFactory.getLog(TransactionsApiHandler.class);

	/** The platform transaction, or null when it could not be loaded. */
	public static Transaction loadTransaction(long tref, long oid) {
		try {
			Map<String, Object> req = new LinkedHashMap<String, Object>();
			req.put("oid", oid);
			req.put("id", tref);
			JsonPost.Response r = JsonPost.post(APIRegistry.LOAD_TRANSACTION, GlobalContext.jmapper.writeValueAsString(req));
			// A non-200 answer is thrown only to reach the catch below, so HTTP and parse failures
			// end alike: logged, then null.
			if (r.status != 200) {
				throw new Exception("[" + r.status + "] " + r.body);
			}
			return GlobalContext.jmapper.treeToValue(GlobalContext.jmapper.readTree(r.body).get("data"), Transaction.class);
		} catch (Exception e) {
			LOGGER.error("Transaction [" + tref + "] not loaded [" + e.getMessage() + "]");
			return null;
		}
	}

	/** Holds every platform transaction that matches the criteria for local processing. */
	public static void pullTransactionsByCriteria(Map<String, Object> params) throws Exception {
		JsonPost.Response r = JsonPost.post(APIRegistry.LOAD_TRANSACTION_CRITERIA, GlobalContext.jmapper.writeValueAsString(params));
		if (r.status != 200) {
			throw new Exception("Transactions by criteria failed [" + r.status + "] " + r.body);
		}
		// params must hold oid as a Number; a missing oid throws NullPointerException, checked
		// only after the POST has succeeded.
		long oid = ((Number) params.get("oid")).longValue();
		for (JsonNode t : GlobalContext.jmapper.readTree(r.body).path("data")) {
			// An entry without an id holds 0, since asLong() defaults to 0.
			TransactionProcessor.hold(t.path("id").asLong(), oid, false);
		}
	}
}
