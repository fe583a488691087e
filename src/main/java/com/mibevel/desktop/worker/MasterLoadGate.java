package com.mibevel.desktop.worker;

import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds back a tenant's voucher load until its master data loads are complete.
 *
 * For each job in JOBS the latest DATA_LOAD_JOBS row of the tenant is read;
 * unless every one of them is 'complete', vouchers wait. A 30 minute ceiling,
 * measured from the first time the wait was observed, lets the vouchers run
 * regardless. Any database failure lets the vouchers proceed.
 */
public final class MasterLoadGate {
	private static Log LOGGER = LogFactory.getLog(MasterLoadGate.class);

	/**
	 * Ceiling after which vouchers proceed even though the master load never
	 * reported complete. Measured from the first time the wait was observed.
	 */
	static final long MAX_WAIT_MS = 30 * 60 * 1000L;

	/** the master load jobs vouchers wait for */
	static final String[] JOBS = {"ledgerDataLoadJob", "stockDataLoadJob", "godownDataLoadJob", "voucherTypeDataLoadJob"};

	/** tenant -> epoch ms when its incomplete masters were first observed */
	private static final Map<String, Long> WAITING_SINCE = new ConcurrentHashMap<String, Long>();
	/** tenants whose wait already ended at the ceiling (log once; behaviour is decided by WAITING_SINCE) */
	private static final Map<String, Boolean> TIMED_OUT = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Clears both maps, so every tenant starts a fresh wait and a fresh ceiling.
	 */
	static void reset() {
		WAITING_SINCE.clear();
		TIMED_OUT.clear();
	}

	private MasterLoadGate() {
	}

	/** production entry: the daemon's long-running local connection + system clock */
	public static boolean mayLoadVouchers(String tenant) {
		// The connection is fetched inside the try, so failing to obtain it also opens the gate.
		try {
			return mayLoadVouchers(ActiveConnectionFactory.getLongRunningLocalConnection(), tenant,
					System.currentTimeMillis());
		} catch (Exception e) {
			LOGGER.error("Master load gate check failed [" + e.getMessage() + "]");
			return true; // fault tolerance: never let a gate failure stop the whole voucher cycle
		}
	}

	/** true when the tenant's latest row of every job in JOBS is complete */
	static boolean mastersComplete(Connection conn, String tenant) throws Exception {
		for (String job : JOBS) {
			// Only the newest row per job (highest id) counts, so an older 'complete' row does not
			// cover a newer scheduled one. A job with no row at all keeps the gate closed.
			try (PreparedStatement ps = conn.prepareStatement(
					"SELECT status FROM data_load_jobs WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1")) {
				ps.setString(1, job);
				ps.setString(2, tenant);
				try (ResultSet rs = ps.executeQuery()) {
					// Case-insensitive match; a null status counts as incomplete.
					if (!rs.next() || !"complete".equalsIgnoreCase(rs.getString(1)))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * The gate decision, with the connection and clock passed in. While the
	 * masters are incomplete it answers false until MAX_WAIT_MS has passed
	 * since the wait began, then true.
	 */
	public static boolean mayLoadVouchers(Connection conn, String tenant, long nowMs) {
		try {
			if (mastersComplete(conn, tenant)) {
				// remove returns non-null only when a wait was recorded, so the resume line is
				// logged once per wait.
				if (WAITING_SINCE.remove(tenant) != null)
					LOGGER.info("Master load of [" + tenant + "] is complete, vouchers resume");
				TIMED_OUT.remove(tenant);
				return true;
			}
			Long since = WAITING_SINCE.get(tenant);
			if (since == null) {
				// The first incomplete check starts the clock and already answers false.
				WAITING_SINCE.put(tenant, nowMs);
				LOGGER.info("Vouchers wait for the master load of [" + tenant + "]");
				return false;
			}
			// Example: first seen at t, the answer is false until t + 1,800,000 ms and true from
			// then on.
			if (nowMs - since < MAX_WAIT_MS)
				return false;
			// put returns null only the first time, so the ceiling is logged once. The tenant
			// stays in WAITING_SINCE, so later calls keep answering true until completion clears
			// both maps.
			if (TIMED_OUT.put(tenant, Boolean.TRUE) == null)
				LOGGER.info("Master load of [" + tenant + "] did not complete within 30 minutes, vouchers proceed");
			return true;
		} catch (Exception e) {
			LOGGER.error("Master load gate check failed [" + e.getMessage() + "]");
			return true;
		}
	}
}
