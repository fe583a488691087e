package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.sync.worker.CloudSyncProcessor;
import com.mibevel.desktop.tally.load.TallyVoucherTypesLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The scheduler for the voucher-type sync. Runs only while Tally is
 * connected, refreshes completed runs after a day, retries earlier when no
 * voucher types are stored yet, and retries failed runs after a short delay.
 *
 * <p>Job state is kept as rows in {@code data_load_jobs}, written through the
 * tenant's own JDBC connection.
 */
public final class VoucherTypeLoadJob {

	private static Log LOGGER = LogFactory.getLog(VoucherTypeLoadJob.class);

	public static final String NAME = "voucherTypeDataLoadJob";
	static final long REFRESH_MS = 24L * 60 * 60 * 1000L;
	static final long EMPTY_RETRY_MS = 6L * 60 * 60 * 1000L;
	static final long ERROR_RETRY_MS = 10L * 60 * 1000L;
	static final long MAX_EXEC_MS = 45L * 60 * 1000L;
	/**
	 * Keyed by tenant name and held only in memory, so both maps start empty after a restart; the
	 * persisted end_date still drives the refresh interval.
	 */
	private static final Map<String, Long> LAST_END = new ConcurrentHashMap<>();
	private static final Map<String, Long> LAST_ERROR = new ConcurrentHashMap<>();

	private VoucherTypeLoadJob() {
	}

	static void reset() {
		LAST_END.clear();
		LAST_ERROR.clear();
	}
	/**
	 * Advances a single tick of the job's state machine for the given tenant.
	 *
	 * @param conn     a JDBC connection scoped to the tenant
	 * @param company  the Tally connected company (its name doubles as tenantName)
	 * @param tallyReady whether Tally is currently reachable
	 * @param nowMs    the current wallclock time in milliseconds
	 */
	public static void tick(Connection conn, Company company, boolean tallyReady, long nowMs) {
		tick(conn, company, tallyReady, nowMs,
				new Loader() {
					@Override
					public int load(Company target) throws Exception {
						return TallyVoucherTypesLoader.run(target);
					}
				});
	}

	/**
	 * Same as {@link #tick(Connection, Company, boolean, long)}, with the load
	 * step supplied by the caller.
	 */
	static void tick(Connection conn, Company company, boolean tallyReady, long nowMs, Loader loader) {
		if (!tallyReady || company == null) {
			return;
		}
		String tenant = company.getName();
		try {
			long id = -1L;
			String status = null;
			long endMs = -1L;
			long createMs = -1L;

			try (PreparedStatement ps = conn.prepareStatement(
					"SELECT id, status, end_date, create_date FROM data_load_jobs "
							+ "WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1")) {
				ps.setString(1, NAME);
				ps.setString(2, tenant);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						id = rs.getLong(1);
						status = rs.getString(2);
						endMs = stamp(rs, "end_date");
						createMs = stamp(rs, "create_date");
					}
				}
			}

			if (status == null) {
				// Bootstrap the row through the tenant connection, then advance
				// it through the ordinary scheduling cycle below.

				id = schedule(conn, tenant);
				status = "scheduled";
			}
			else {
				if (status.equalsIgnoreCase("executing")) {
					// A run is in flight (or crashed). Guard against a wedged
					// run by resetting to scheduled after the execution horizon.

					if (createMs > 0 && nowMs - createMs > MAX_EXEC_MS) {
						setStatus(conn, id, "scheduled");
					}
					// Even after the reset, this tick does not run; the next tick picks up the
					// scheduled row.
					return;
				}
				if (status.equalsIgnoreCase("error")) {
					// Retry a failed run once the error delay has passed.
					Long at = LAST_ERROR.get(tenant);
					// With no recorded error time (for example after a restart or reset), the
					// retry happens at once.
					if (at == null || nowMs - at >= ERROR_RETRY_MS) {
						setStatus(conn, id, "scheduled");
						status = "scheduled";
					}
				}
				else if (status.equalsIgnoreCase("complete")) {
					// Daily refresh (endDate drives the interval, persisted or
					// in-memory) with an early retry when no types are stored yet.
					Long mem = LAST_END.get(tenant);
					// The persisted end_date wins, and the in-memory time is only the fallback. -1
					// means unknown and counts as due.
					long ended = endMs > 0 ? endMs : (mem == null ? -1L : mem.longValue());
					boolean stale = ended < 0 || nowMs - ended >= REFRESH_MS;
					boolean empty = !hasTypes(conn, tenant);
					// The row ended 7 h ago with no voucher types stored: stale is false (under 24
					// h), but emptyDue is true (at least 6 h), so the job reruns.
					boolean emptyDue = empty && (ended < 0 || nowMs - ended >= EMPTY_RETRY_MS);
					if (stale || emptyDue) {
						setStatus(conn, id, "scheduled");
						status = "scheduled";
					}
				}
			}

			if (status.equalsIgnoreCase("scheduled")) {
				run(conn, company, id, nowMs, loader);
			}
		}
		catch (Exception e) {
			// All failures stop at this point; the row stays in whatever state it reached and is
			// looked at again next tick.
			LOGGER.error("Voucher type load scheduling failed [" + e.getMessage() + "]");
		}
	}

	private static void run(Connection conn, Company company, long id, long nowMs, Loader loader) throws Exception {
		String tenant = company.getName();

		try (PreparedStatement ps = conn.prepareStatement(
				"UPDATE data_load_jobs SET status=?, create_date=create_date, start_date=? WHERE id=?")) {
			ps.setString(1, "executing");
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.setLong(3, id);
			ps.execute();
		}

		int count;
		try {
			count = loader.load(company);
		}
		catch (Exception e) {
			LOGGER.error("Voucher type load of [" + tenant + "] failed [" + e.getMessage() + "]");
			LAST_ERROR.put(tenant, nowMs);
			setStatus(conn, id, "error");
			return;
		}

		// The in-memory state is updated before the row is marked complete. If that final update
		// throws, the row stays executing until MAX_EXEC_MS passes.
		LAST_ERROR.remove(tenant);
		LAST_END.put(tenant, nowMs);
		if (count > 0) {
			// Cloud sync is woken only when something was loaded; a count of zero leaves it alone.
			CloudSyncProcessor.wakeNow();
		}

		try (PreparedStatement ps = conn.prepareStatement(
				"UPDATE data_load_jobs SET status=?, create_date=create_date, start_date=start_date, end_date=?, result_data=? WHERE id=?")) {
			ps.setString(1, "complete");
			ps.setTimestamp(2, new Timestamp(nowMs));
			// Stored as JSON, e.g. {"vtcnt":12} for 12 types.
			ps.setString(3, "{\"vtcnt\":" + count + "}");
			ps.setLong(4, id);
			ps.execute();
		}
	}

	/**
	 * Both a null value and a read failure become -1, which callers treat as "no time known".
	 */
	private static long stamp(ResultSet rs, String col) {
		try {
			Timestamp t = rs.getTimestamp(col);
			return t == null ? -1L : t.getTime();
		}
		catch (Exception e) {
			return -1L;
		}
	}

	private static long schedule(Connection conn, String tenant) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO data_load_jobs (name, status, tenant_name) VALUES (?,?,?)")) {
			ps.setString(1, NAME);
			ps.setString(2, "scheduled");
			ps.setString(3, tenant);
			ps.execute();
		}
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT MAX(id) FROM data_load_jobs WHERE name=? AND tenant_name=?")) {
			ps.setString(1, NAME);
			ps.setString(2, tenant);
			try (ResultSet rs = ps.executeQuery()) {
				// This relies on the new row having the highest id for this name and tenant. It
				// returns -1 if no row is found.
				return rs.next() ? rs.getLong(1) : -1L;
			}
		}
	}

	private static void setStatus(Connection conn, long id, String status) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
				"UPDATE data_load_jobs SET status=?, create_date=create_date WHERE id=?")) {
			ps.setString(1, status);
			ps.setLong(2, id);
			ps.execute();
		}
	}

	static boolean hasTypes(Connection conn, String tenant) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT COUNT(*) FROM voucher_type WHERE tenant_name=?")) {
			ps.setString(1, tenant);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	/** The Tally-dependent load step; returns the number of voucher types loaded. */
	public interface Loader {
		int load(Company company) throws Exception;
	}
}
