package com.mibevel.desktop.worker;

import com.mibevel.desktop.common.db.SyncExtras;
import com.mibevel.desktop.erp.updates.ErpQueueGuard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schedules a one-time re-read of the master data from Tally after an upgrade
 * (once per REV), and afterwards marks every ledger group and ledger for the
 * cloud sync once more. The state is kept in SyncExtras under KIND / NAME.
 */
public final class MasterReloadOnUpgrade {
	private static final Log LOGGER = LogFactory.getLog(MasterReloadOnUpgrade.class);

	public static final String KIND = "agent_state";
	public static final String NAME = "master_reload";
	public static final String KEY = "payload_rev";
	/** set to "1" by maybeSchedule, cleared by finish — keeps the re-read from repeating */
	public static final String PENDING = "reread_pending";

	/** the payload rev recorded once the reload has been handled for a tenant */
	public static final String REV = String.valueOf(2);

	/** the load jobs set back to 'scheduled' for the re-read */
	static final String[] JOBS = {"ledgerDataLoadJob", "stockDataLoadJob", "godownDataLoadJob",
			"voucherTypeDataLoadJob"};

	private MasterReloadOnUpgrade() {
	}

	/** true when the reload for the current REV has already been handled for the tenant */
	public static boolean done(Connection conn, String tenant) {
		// Any recorded value other than REV, including none, means the reload is still to be
		// handled.
		return REV.equals(SyncExtras.get(conn, tenant, KIND, NAME).get(KEY));
	}

	/**
	 * Runs once per REV. When the tenant's ledger load has completed before, the
	 * master load jobs are set back to 'scheduled' and the re-read is flagged as
	 * pending; a tenant whose masters were never loaded only gets the REV
	 * recorded. Returns {@code true} when the re-read was scheduled.
	 */
	public static synchronized boolean maybeSchedule(Connection conn, String tenant) {
		// No connection or a blank tenant returns false with nothing recorded. This method and
		// finish both lock the class, so scheduling and finishing never interleave in this JVM.
		if (conn == null || tenant == null || tenant.trim().isEmpty())
			return false;
		try {
			if (done(conn, tenant))
				return false; // one upgrade, one re-read
			// Only the ledger job is checked; the other three jobs are reset with it either way.
			boolean loadedBefore = hasCompletedLedgerLoad(conn, tenant);
			if (loadedBefore) {
				for (String job : JOBS) {
					// Every row of the job for the tenant is reset, not only the newest. A job
					// with no row gets none here.
					try (PreparedStatement ps = conn
							.prepareStatement("UPDATE DATA_LOAD_JOBS SET status='scheduled' WHERE name=? AND tenant_name=?")) {
						ps.setString(1, job);
						ps.setString(2, tenant);
						ps.executeUpdate();
					}
				}
			}
			Map<String, String> state = new LinkedHashMap<String, String>();
			state.put(KEY, REV);
			state.put("at", String.valueOf(System.currentTimeMillis()));
			state.put(PENDING, loadedBefore ? "1" : "0");
			// Written after the job updates. If one of them throws, REV is not recorded and the
			// next call tries again.
			SyncExtras.put(conn, tenant, KIND, NAME, state);
			if (loadedBefore)
				LOGGER.info("Master reload after upgrade scheduled for [" + tenant + "] (payload_rev " + REV
						+ "): ledgers, ledger groups, stock items, units, godowns and voucher types are read from Tally again, then every ledger group and ledger is sent to the cloud once more");
			else
				LOGGER.info("Master reload after upgrade not needed for [" + tenant
						+ "]: its masters have not been loaded yet (payload_rev " + REV + " recorded)");
			return loadedBefore;
		} catch (Exception e) {
			LOGGER.error("Master reload after upgrade could not be scheduled for [" + tenant + "] ["
					+ e.getMessage() + "]");
			return false;
		}
	}

	/** true when a scheduled re-read has not been finished yet */
	public static boolean rereadPending(Connection conn, String tenant) {
		// A null connection or tenant gives false without reading SyncExtras.
		return conn != null && tenant != null


				&& "1".equals(SyncExtras.get(conn, tenant, KIND, NAME).get(PENDING));
	}

	/**
	 * Clears the pending flag so the re-read cannot repeat, and marks every
	 * ledger group and ledger of the tenant for the cloud sync once more.
	 * Returns true only when this was done and persisted.
	 */
	public static synchronized boolean finish(Connection conn, String tenant) {
		if (!rereadPending(conn, tenant))
			return false; // nothing was scheduled
		// The state is built first but written only after both tables are marked. A failure leaves
		// the flag at "1", so finish runs again on a later call.
		Map<String, String> state = new LinkedHashMap<String, String>();
		state.put(PENDING, "0");
		int groups;
		int ledgers;
		try {
			// Groups are marked before ledgers. The counts include rows that were already
			// 'scheduled'.
			groups = markScheduled(conn, "LEDGER_GROUP_DEF", tenant);
			ledgers = markScheduled(conn, "LEDGER_DEF", tenant);
			SyncExtras.put(conn, tenant, KIND, NAME, state);
		} catch (Exception e) {
			LOGGER.error("Master reload after upgrade could not be closed for [" + tenant + "] ["
					+ e.getMessage() + "]");
			return false;
		}
		LOGGER.info("Master reload after upgrade finished for [" + tenant + "]: masters read from Tally again; ["

				+ groups + "] ledger groups and [" + ledgers + "] ledgers marked for the cloud sync; ["
				+ ErpQueueGuard.takeSkipped() + "] cloud-origin masters were not queued for Tally again");
		return true;
	}

	/** whether the ledger load has ever completed for the tenant */
	static boolean hasCompletedLedgerLoad(Connection conn, String tenant) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM DATA_LOAD_JOBS "
				+ "WHERE name='ledgerDataLoadJob' AND tenant_name=? AND status='complete'")) {
			ps.setString(1, tenant);
			try (ResultSet rs = ps.executeQuery()) {
				// Any 'complete' row, however old, counts.
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	/** marks every row of the tenant in the table for the cloud sync; returns the row count */
	static int markScheduled(Connection conn, String table, String tenant) throws Exception {
		// The table name is concatenated, not bound. In this class it is only LEDGER_GROUP_DEF or
		// LEDGER_DEF.
		try (PreparedStatement ps = conn
				.prepareStatement("UPDATE " + table + " SET sync_status='scheduled' WHERE tenant_name=?")) {
			ps.setString(1, tenant);
			return ps.executeUpdate();
		}
	}
}
