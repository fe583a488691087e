package com.mibevel.desktop.worker;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The set of Tally companies currently being connected, so that overlapping
 * connects of the same company can be skipped instead of run at once.
 */
public class CompanyConnectGate {

	/**
	 * A concurrent key set, so add and remove are atomic across threads.
	 */
	private static final Set<String> CONNECTING = ConcurrentHashMap.newKeySet();

	/**
	 * Claim the company's connect. Returns false when another caller holds it.
	 */
	public static boolean tryAcquire(String tenantName) {
		// Returns true only for the first caller until release. Holders must release even when the
		// connect fails, or later connects of that tenant keep being skipped. A null name throws.
		return CONNECTING.add(tenantName);
	}

	/** Release the claim. */
	public static void release(String tenantName) {
		CONNECTING.remove(tenantName);
	}
}
