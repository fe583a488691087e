/*
 * Compares the vouchers Tally lists for each financial-year month with the local transaction_def
 * rows. Local rows that Tally no longer lists are marked deleted, and rows this code marked
 * earlier are restored when they reappear. For each connected Tally company, runAll uses isDue and
 * isRecentDue to choose between the full reconcile pass and the short recent sweep, and the busy
 * flag lets only one run proceed at a time. The full pass reads month id lists through a Gateway,
 * compares them in processMonth with stored count snapshots and local counts, queues differing
 * dates in a pending set, then reloads those dates and checks each one with markMissingOnDate.
 * Cursor, pending dates, run stamps and per-date verify stamps are kept in the voucher_reconcile
 * key/value table, so a pass cut short by its time budget or a failure resumes on a later run.
 */
package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.context.VoucherLoadStatus;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.sync.worker.CloudSyncProcessor;
import com.mibevel.desktop.sync.worker.CompanyScope;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.desktop.tally.load.TallyDaybookVoucherLoader;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;

import java.lang.management.ManagementFactory;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Holds no per-run data in fields apart from the busy flag; each run builds its state from the
 * database and a fresh Result.
 */
public final class TallyVoucherReconciler {

	private static Log LOGGER = LogFactory.getLog(TallyVoucherReconciler.class);

	/**
	 * Millisecond defaults: 6 hours between full passes, a 10 minute grace after JVM start, a 15
	 * minute budget per pass and a 30 second pause between Tally requests; the system properties
	 * read below override them. RETRY_MS, 30 minutes, is the retry gap for an incomplete pass and
	 * has no property.
	 */
	public static final long DEFAULT_INTERVAL_MS = 6L * 60 * 60 * 1000;
	public static final long DEFAULT_GRACE_MS = 10L * 60 * 1000;
	public static final long DEFAULT_BUDGET_MS = 15L * 60 * 1000;
	public static final long DEFAULT_PAUSE_MS = 30L * 1000;
	public static final long RETRY_MS = 30L * 60 * 1000;
	/**
	 * ZERO_GUARD_MIN is the number of active local vouchers above which an empty id list is
	 * distrusted. SNAPSHOT_KEEP is how many snapshot stamps prune keeps per level and month.
	 */
	public static final int ZERO_GUARD_MIN = 3;
	public static final int SNAPSHOT_KEEP = 28;
	public static final int ROLLOVER_DAYS = 30;
	/**
	 * Only rows carrying both this status and this message count as marked by this class
	 * (Local.ours), so rows made inactive in any other way are never restored here.
	 */
	public static final String DELETED_STATUS = "inactive";
	public static final String DELETED_MSG = "Deleted in Tally";

	/**
	 * The busy flag lives on this instance, so the one-run-at-a-time rule holds only among callers
	 * that share INSTANCE.
	 */
	public static final TallyVoucherReconciler INSTANCE = new TallyVoucherReconciler();

	/**
	 * When the stored payload_rev differs from PAYLOAD_REV, the next full pass queues every local
	 * Tally date for reload and then stores PAYLOAD_REV, so the reload happens once per revision
	 * change.
	 */
	public static final String PAYLOAD_REV_KEY = "payload_rev";
	public static final String PAYLOAD_REV = "2";

	/**
	 * Source of Tally data, passed into reconcile and reconcileRecent so it can be replaced.
	 * idList takes yyyyMMdd bounds and reloadDate takes a dd-MM-yyyy day.
	 */
	public interface Gateway {

		List<VoucherIdList.Entry> idList(Company company, String fromYmd, String toYmd) throws Exception;

		void reloadDate(String ddMMyyyy, Company company) throws Exception;

		/**
		 * This default returns null, and a null set makes markMissingOnDate skip the deletion
		 * check for that date.
		 */
		default Set<String> reloadDateIds(String ddMMyyyy, Company company) throws Exception {
			reloadDate(ddMMyyyy, company);
			return null;
		}
	}

	public interface Pause {
		void sleep(long ms) throws InterruptedException;
	}

	/**
	 * Outcome of one run for one company. The package-private fields below the counters carry
	 * id-list facts from processMonth to markMissingOnDate within the same reconcile call.
	 */
	public static final class Result {
		public String company = "";
		public String skipped = "";
		public boolean error = false;
		public boolean partial = false;
		public boolean completed = false;
		public String cursor = "";
		public int listRequests = 0;
		public int reloads = 0;
		public int monthsChecked = 0;
		public int monthsDiffering = 0;
		public int datesChecked = 0;
		public int differingDates = 0;
		public int checked = 0;
		public int missing = 0;
		public int marked = 0;
		public int restored = 0;
		public int suspected = 0;
		public int resyncDates = 0;
		public List<String> reloadedDates = new ArrayList<>();
		/**
		 * remoteDateCounts maps each dd-MM-yyyy date to its number of distinct guids in the id
		 * lists, remoteNonEmpty turns true once any month listed an entry, and monthsSeen holds
		 * the yyyyMM keys processed.
		 */
		Map<String, Integer> remoteDateCounts = new HashMap<>();
		boolean remoteNonEmpty = false;
		Set<String> monthsSeen = new HashSet<>();

		public int requests() {
			return listRequests + reloads;
		}
	}

	/**
	 * Summary of a group of id-list entries, keyed by type or by date|type: entry count, sum of
	 * alter ids, amount total (only when some entry carried an amount), and the guids.
	 */
	private static class Agg {
		int count = 0;
		long alterSum = 0;
		double amount = 0;
		boolean hasAmount = false;
		List<String> guids = new ArrayList<>();

		/**
		 * Sorts before hashing, so entry order does not change the hash: guids [b, a] and [a, b]
		 * both hash "a,b". Baselines from loadBaseline replace this with the stored hash.
		 */
		String hash() {
			List<String> g = new ArrayList<>(guids);
			Collections.sort(g);
			return sha1(String.join(",", g));
		}
	}

	/**
	 * One transaction_def row in a date range plus its mapped guid. ident is the lower-cased
	 * mapped guid, or else the remote id when it has guid form, or else null; most checks only
	 * match rows by ident.
	 */
	private static final class Local {
		long id;
		String remoteId;
		String type;
		String status;
		String msg;
		long stamp;
		double amt;
		String src;
		String guid;
		String ident;

		/**
		 * Formats the stamp in the JVM default time zone, the same form as the keys built by
		 * ymdToKey.
		 */
		String date() {
			return new DateTime(stamp).toString("dd-MM-yyyy");
		}

		boolean live() {
			return "active".equalsIgnoreCase(status);
		}

		boolean ours() {
			return DELETED_STATUS.equalsIgnoreCase(status) && DELETED_MSG.equals(msg);
		}
	}

	private boolean busy = false;

	// --- recent reconcile: a sweep of the last few days for deletions and restores ---
	// Uses the same id list and mark/restore handling as the full pass, scoped to a small date window.
	public static final long DEFAULT_RECENT_INTERVAL_MS = 30L * 60 * 1000;
	public static final int DEFAULT_RECENT_DAYS = 2;
	public static final String RECENT_LAST_KEY = "recent_last";

	/**
	 * These getters read system properties on every call, so a changed property takes effect on
	 * the next tick.
	 */
	public static long interval() {
		return longProp("tally.reconcile.interval", DEFAULT_INTERVAL_MS);
	}

	/**
	 * Zero or a negative value turns the recent sweep off. A positive value below 30 minutes is
	 * raised to 30 minutes: 600000 (10 minutes) gives 1800000.
	 */
	public static long recentInterval() {
		long v = longProp("tally.reconcile.recent.interval", DEFAULT_RECENT_INTERVAL_MS);
		return v <= 0 ? 0 : Math.max(DEFAULT_RECENT_INTERVAL_MS, v);
	}

	/**
	 * Clamps to 1..7 days: a property of 10 gives 7, and 0 gives 1.
	 */
	public static int recentDays() {
		return (int) Math.max(1, Math.min(7, longProp("tally.reconcile.recent.days", DEFAULT_RECENT_DAYS)));
	}

	/**
	 * Due when Tally is ready, the gate is open, the sweep is enabled and the grace period since
	 * server start has passed, and then either no sweep is recorded (recentLast <= 0) or the
	 * interval has elapsed since the last one.
	 */
	public static boolean isRecentDue(boolean tallyReady, boolean gateOpen, long now, long serverUpSince,
			long graceMs, long recentLast, long recentIntervalMs) {
		if (!tallyReady || !gateOpen || recentIntervalMs <= 0) {
			return false;
		}
		if (now - serverUpSince < graceMs) {
			return false;
		}
		return recentLast <= 0 || now - recentLast >= recentIntervalMs;
	}

	public static long grace() {
		return longProp("tally.reconcile.grace", DEFAULT_GRACE_MS);
	}

	public static long budget() {
		return longProp("tally.reconcile.budget", DEFAULT_BUDGET_MS);
	}

	public static long pause() {
		return longProp("tally.reconcile.pause", DEFAULT_PAUSE_MS);
	}

	/**
	 * -1 means no preferred hour, which turns off the hour window in isDue.
	 */
	public static int preferredHour() {
		return (int) longProp("tally.reconcile.hour", -1);
	}

	/**
	 * A missing, blank or non-numeric property returns def, so a bad setting falls back instead of
	 * throwing.
	 */
	private static long longProp(String name, long def) {
		try {
			String v = System.getProperty(name);
			return (v == null || v.trim().isEmpty()) ? def : Long.parseLong(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Trims the value and matches hex groups of 8-4-4-4-12-8 digits, ignoring case. locals uses
	 * this to treat such a remote id as the row's own guid when the map has none.
	 */
	static boolean isGuidForm(String id) {
		return id != null && id.trim().matches(
				"(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}-[0-9a-f]{8}");
	}

	/**
	 * Lower-case hex of the SHA-1 of the UTF-8 bytes; returns "" if the digest or the encoding
	 * cannot be obtained.
	 */
	static String sha1(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Checks run in this order: readiness and gate, then grace since start. An incomplete pass
	 * (pending dates or a cursor) retries once RETRY_MS has passed since the last attempt,
	 * whatever the interval. Otherwise the pass waits a full interval after the last completed
	 * run.
	 */
	public static boolean isDue(boolean tallyReady, boolean gateOpen, long now, long serverUpSince,
			long graceMs, long lastRun, long lastAttempt, boolean incomplete, long intervalMs,
			int preferredHour) {
		if (!tallyReady || !gateOpen) {
			return false;
		}
		if (now - serverUpSince < graceMs) {
			return false;
		}
		if (incomplete) {
			return (now - lastAttempt) >= RETRY_MS;
		}
		if (lastRun > 0 && (now - lastRun) < intervalMs) {
			return false;
		}
		// With a preferred hour, a run inside two intervals of the last one starts only in the
		// three hours from that hour of the default time zone. With a 6h interval and hour 2, a
		// run finished 7h ago is due at 03:00 but not at 10:00; after 12h any hour is due.
		int preferred = preferredHour;
		if (preferred >= 0 && lastRun > 0 && (now - lastRun) < (2 * intervalMs)) {
			int h = new DateTime(now).getHourOfDay();
			return h >= preferred && h < preferred + 3;
		}
		return true;
	}

	/**
	 * Gateway backed by Tally HTTP requests and the day-book loader.
	 */
	public static Gateway tallyGateway() {
		return new Gateway() {

			@Override
			public List<VoucherIdList.Entry> idList(Company company, String fromYmd, String toYmd) throws Exception {
				// An empty response is thrown rather than parsed, so reconcile records a failed
				// list and stops instead of treating the month as having no vouchers.
				String req = VettedTallyTemplates.render("voucher_id_list", company.getName(), fromYmd, toYmd);
				String xml = TallyHttpHandler.send(req, "voucheridlist");
				if (xml.trim().isEmpty()) {
					throw new Exception("empty id list response");
				}
				return VoucherIdList.parse(xml, fromYmd, toYmd);
			}

			@Override
			public void reloadDate(String ddMMyyyy, Company company) throws Exception {
				reloadDateIds(ddMMyyyy, company);
			}

			// reloads a day and hands back the ids the loader saw for it
			@Override
			public Set<String> reloadDateIds(String ddMMyyyy, Company company) throws Exception {
				// Load status is opened before the loader runs and closed with endLoad only on
				// success. On failure, failLoad records the message before the exception is
				// rethrown.
				VoucherLoadStatus st = VoucherLoadStatus.INSTANCE;
				st.beginLoad(ddMMyyyy, company.getName());
				TallyDaybookVoucherLoader loader = new TallyDaybookVoucherLoader();
				int n;
				try {
					n = loader.loadDate(ddMMyyyy, company, new Consumer<Voucher>() {

						@Override
						public void accept(Voucher v) {
							// Each voucher the loader yields is handed to TransactionManager.log.
							TransactionManager.log(v);
						}
					});
				} catch (Exception e) {
					st.failLoad(e.getMessage());
					throw e;
				}
				st.endLoad(n, System.currentTimeMillis());
				// The loader's ids for the day are handed back. markMissingOnDate treats entries
				// prefixed "guid:" apart from the others.
				return loader.lastIds();
			}
		};
	}

	// FY-aligned months from April to March, widened back to the prior FY while within ROLLOVER_DAYS
	// of 1 April.
	public static List<String> months(long nowMs) {
		// On 15 Apr 2024, fy is 2024 and the date is before 1 May 2024, so start moves to 1 Apr
		// 2023 and the list runs 202304..202503 (24 keys). On 1 Jun 2024 it runs 202404..202503
		// (12 keys). In Jan 2025 the month is before April, so fy is still 2024.
		DateTime now = new DateTime(nowMs);
		int fy = now.getMonthOfYear() >= 4 ? now.getYear() : now.getYear() - 1;
		DateTime start = new DateTime(fy, 4, 1, 0, 0);
		if (now.isBefore(start.plusDays(ROLLOVER_DAYS))) {
			start = start.minusYears(1);
		}
		DateTime end = new DateTime(fy + 1, 3, 1, 0, 0);
		List<String> out = new ArrayList<>();
		for (DateTime m = start; !m.isAfter(end); m = m.plusMonths(1)) {
			out.add(m.toString("yyyyMM"));
		}
		return out;
	}

	/**
	 * Maps a yyyyMM key to the first and last millisecond of that month in the default zone:
	 * "202402" gives 1 Feb 00:00:00.000 to 29 Feb 23:59:59.999.
	 */
	static long[] monthRange(String key) {
		DateTime first = new DateTime(Integer.parseInt(key.substring(0, 4)),
				Integer.parseInt(key.substring(4, 6)), 1, 0, 0);
		return new long[] { first.getMillis(), first.plusMonths(1).getMillis() - 1 };
	}

	/**
	 * Claims the run; a false return means another run holds it. Each true return must be paired
	 * with end(), which runAll does in a finally block.
	 */
	public synchronized boolean tryBegin() {
		if (busy) {
			return false;
		}
		busy = true;
		return true;
	}

	public synchronized void end() {
		busy = false;
	}

	/**
	 * The busy check here only avoids starting a needless thread. runAll claims the flag itself,
	 * so if two ticks race, only one thread proceeds and the other returns an empty list.
	 */
	public void tick() {
		AppContext ctxt = AppContext.INSTANCE;
		if (!ctxt.tallyReady) {
			return;
		}
		synchronized (this) {
			if (busy) {
				return;
			}
		}
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					runAll(false, null);
				} catch (Exception e) {
					LOGGER.error("Voucher reconcile tick failed [" + e.getMessage() + "]");
				}
			}
		});
		th.setName("voucher-reconcile");
		th.setDaemon(true);
		th.start();
	}

	/**
	 * force skips the due checks and runs the full pass for every Tally company. A non-null month
	 * restricts that pass to the one yyyyMM key.
	 */
	public List<Result> runAll(boolean force, String month) {
		List<Result> results = new ArrayList<>();
		AppContext ctxt = AppContext.INSTANCE;
		if (!ctxt.tallyReady || !tryBegin()) {
			return results;
		}
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			// JVM start time stands in for server up time in the grace checks.
			long upSince = ManagementFactory.getRuntimeMXBean().getStartTime();
			for (Company c : ctxt.getConnectedCompanies()) {
				if (c.getSource() == null || !c.getSource().equalsIgnoreCase("tally")) {
					continue;
				}
				try {
					long now = System.currentTimeMillis();
					boolean gate = MasterLoadGate.mayLoadVouchers(c.getName());
					if (!force) {
						String t = c.getName();
						// A pass is incomplete while dates are pending or a cursor month is
						// stored. isDue then retries it on RETRY_MS instead of the normal
						// interval.
						boolean incomplete = !split(getState(conn, t, "pending")).isEmpty()
								|| (getState(conn, t, "cursor") != null && !getState(conn, t, "cursor").isEmpty());
						boolean due = isDue(ctxt.tallyReady, gate, now, upSince, grace(),
								parseLong(getState(conn, t, "last_run"), 0),
								parseLong(getState(conn, t, "last_attempt"), 0), incomplete, interval(),
								preferredHour());
						// When the full pass is not due, the company gets at most the recent sweep
						// in this run.
						if (!due) {
							// The full reconcile is not due yet; run the recent sweep when that is due.
							if (isRecentDue(ctxt.tallyReady, gate, now, upSince, grace(),
									parseLong(getState(conn, t, RECENT_LAST_KEY), 0), recentInterval())) {
								results.add(reconcileRecent(conn, c, tallyGateway(), ctxt.tallyReady, gate,
										recentDays(), new LongSupplier() {
									@Override
									public long getAsLong() {
										return System.currentTimeMillis();
									}
								}));
							}
							continue;
						}
					}
					results.add(reconcile(conn, c, tallyGateway(), ctxt.tallyReady, gate, force, month, interval(),
							budget(), pause(), new LongSupplier() {

								@Override
								public long getAsLong() {
									return System.currentTimeMillis();
								}
							}, new Pause() {

								@Override
								public void sleep(long ms) throws InterruptedException {
									Thread.sleep(ms);
								}
							}));
				} catch (Exception e) {
					LOGGER.error("Voucher reconcile failed for [" + c.getName() + "] [" + e.getMessage() + "]");
				}
			}
		} finally {
			// Clearing busy in finally keeps a thrown error from blocking all later runs.
			end();
		}
		return results;
	}

	public Map<String, Object> summaries() {
		Map<String, Object> out = new LinkedHashMap<>();
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			for (Company c : AppContext.INSTANCE.getConnectedCompanies()) {
				if (c.getSource() == null || !c.getSource().equalsIgnoreCase("tally")) {
					continue;
				}
				out.put(c.getName(), snapshotSummary(conn, c.getName()));
			}
		} catch (Exception e) {
			LOGGER.error("Voucher snapshot summary failed [" + e.getMessage() + "]");
		}
		return out;
	}

	/**
	 * Reads the newest snapshot date overall, then for each month key the rows of that key's
	 * newest snapshot. Month-level rows give per-month and per-type totals and the voucher total;
	 * date-level rows give per-date counts.
	 */
	public Map<String, Object> snapshotSummary(Connection conn, String tenant) throws Exception {
		Map<String, Object> out = new LinkedHashMap<>();
		String latest = null;
		String cg = CompanyGuids.find(conn, tenant);
		String sScope = CompanyGuids.where(cg, "s.company_guid", "s.company_name");
		String xScope = CompanyGuids.where(cg, "x.company_guid", "x.company_name");
		try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(snapshot_date) FROM voucher_count_snapshot WHERE "
				+ CompanyGuids.where(cg, "company_guid", "company_name"))) {
			CompanyGuids.bind(ps, 1, cg, tenant);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					latest = rs.getString(1);
				}
			}
		}
		out.put("snapshot_date", latest == null ? "" : latest);
		Map<String, Integer> months = new TreeMap<>();
		Map<String, Integer> types = new TreeMap<>();
		Map<String, Integer> dates = new TreeMap<>();
		long total = 0;
		String lq = "SELECT s.month_key, s.voucher_date, s.voucher_type, s.vch_count FROM voucher_count_snapshot s WHERE "
				+ sScope + " AND s.level=? AND s.snapshot_date=(SELECT MAX(x.snapshot_date) FROM voucher_count_snapshot x WHERE "
				+ xScope + " AND x.level=s.level AND x.month_key=s.month_key)";
		for (String level : new String[] { "month", "date" }) {
			try (PreparedStatement ps = conn.prepareStatement(lq)) {
				// The index returned by bind is the next free parameter, so the order is: sScope
				// values, level, then the subquery's xScope values.
				int i = CompanyGuids.bind(ps, 1, cg, tenant);
				ps.setString(i++, level);
				CompanyGuids.bind(ps, i, cg, tenant);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						int n = rs.getInt(4);
						if (level.equals("month")) {
							String m = rs.getString(1);
							months.put(m, months.containsKey(m) ? months.get(m) + n : n);
							String ty = rs.getString(3);
							types.put(ty, types.containsKey(ty) ? types.get(ty) + n : n);
							total += n;
						} else {
							String d = rs.getString(2);
							dates.put(d, dates.containsKey(d) ? dates.get(d) + n : n);
						}
					}
				}
			}
		}
		out.put("vouchers", total);
		out.put("months", months);
		out.put("dates", dates);
		out.put("types", types);
		return out;
	}

	/**
	 * "20240315" becomes "15-03-2024". Any other string passes through unchanged, and null becomes
	 * "".
	 */
	private static String ymdToKey(String ymd) {
		if (ymd != null && ymd.matches("\\d{8}")) {
			return ymd.substring(6, 8) + "-" + ymd.substring(4, 6) + "-" + ymd.substring(0, 4);
		}
		return ymd == null ? "" : ymd;
	}

	private static String ymd(long ms) {
		return new DateTime(ms).toString("yyyyMMdd");
	}

	/**
	 * An unparseable key gives 0, so it sorts ahead of real dates.
	 */
	private static long keyStamp(String key) {
		try {
			return DateTimeFormat.forPattern("dd-MM-yyyy").parseDateTime(key).getMillis();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Two nulls are equal and one null is not. Count, alter-id sum and guid hash must match.
	 * Amounts are compared only when a carries one, within 0.01. Baselines never set hasAmount, so
	 * amounts count only when the live aggregate is a.
	 */
	private static boolean same(Agg a, Agg b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.count != b.count || a.alterSum != b.alterSum || !a.hash().equals(b.hash())) {
			return false;
		}
		if (a.hasAmount && Math.abs(a.amount - b.amount) > 0.01) {
			return false;
		}
		return true;
	}

	private static Agg add(Map<String, Agg> m, String key, VoucherIdList.Entry e) {
		Agg a = m.get(key);
		if (a == null) {
			a = new Agg();
			m.put(key, a);
		}
		a.count++;
		a.alterSum += e.alterId;
		if (e.hasAmount) {
			a.hasAmount = true;
			a.amount += e.amount;
		}
		a.guids.add(e.guid);
		return a;
	}

	/**
	 * Skips with a reason when Tally or the master-load gate is not ready. It then checks months
	 * in order within the budget and queues differing dates. Next it saves the cursor and pending
	 * state, and finally reloads pending dates, checking each one for deletions.
	 */
	public Result reconcile(Connection conn, Company c, Gateway gw, boolean tallyReady, boolean gateOpen,
			boolean force, String onlyMonth, long interval, long budgetMs, long pauseMs, LongSupplier clock,
			Pause pause) throws Exception {
		Result res = new Result();
		String tenant = c.getName();
		res.company = tenant;
		if (!tallyReady) {
			res.skipped = "tally not ready";
			return res;
		}
		if (!gateOpen) {
			res.skipped = "master load not complete";
			return res;
		}
		long start = clock.getAsLong();
		boolean full = onlyMonth == null;
		if (full) {
			// Only a full pass records last_attempt, so a single-month run does not delay isDue's
			// retry timing.
			putState(conn, tenant, "last_attempt", String.valueOf(start));
		}
		// Pending dates carried over from earlier runs; the LinkedHashSet drops duplicates.
		Set<String> pending = new LinkedHashSet<>(split(getState(conn, tenant, "pending")));
		// One-time reload of every Tally date when the stored payload revision is not the current one.
		// Runs only on a full pass, never on a month-scoped run.
		if (full && !PAYLOAD_REV.equals(getState(conn, tenant, PAYLOAD_REV_KEY))) {
			List<String> all = tallyDates(conn, tenant);
			pending.addAll(all);
			res.resyncDates = all.size();
			putState(conn, tenant, "pending", String.join(",", pending));
			putState(conn, tenant, PAYLOAD_REV_KEY, PAYLOAD_REV);
			LOGGER.info("Voucher reconcile of [" + tenant + "] schedules [" + all.size()
					+ "] dates for a one-time reload with full ledger lines");
		}
		// Resumes at the stored cursor and wraps around. With months [A,B,C,D] and cursor C the
		// order is C,D,A,B. A cursor at index 0 or no longer in the list gives the natural order.
		List<String> order = new ArrayList<>();
		if (full) {
			List<String> all = months(start);
			String cursor = getState(conn, tenant, "cursor");
			int idx = cursor == null ? -1 : all.indexOf(cursor);
			if (idx > 0) {
				order.addAll(all.subList(idx, all.size()));
				order.addAll(all.subList(0, idx));
			} else {
				order.addAll(all);
			}
		} else {
			order.add(onlyMonth);
		}
		// Stamps are per minute. A second run in the same minute replaces that minute's snapshot
		// rows, because writeRows deletes the stamp before inserting.
		String runStamp = new DateTime(start).toString("yyyy-MM-dd HH:mm");
		String stop = null;
		for (String m : order) {
			// stop keeps the first month left unchecked. It becomes the cursor, so the next pass
			// starts there.
			if (clock.getAsLong() - start >= budgetMs) {
				res.partial = true;
				stop = m;
				break;
			}
			// The pause applies between list requests, never before the first one.
			if (res.listRequests > 0 && pauseMs > 0) {
				pause.sleep(pauseMs);
			}
			long[] range = monthRange(m);
			List<VoucherIdList.Entry> remote;
			try {
				res.listRequests++;
				remote = gw.idList(c, ymd(range[0]), ymd(range[1]));
			} catch (Exception e) {
				res.error = true;
				stop = m;
				LOGGER.error("Voucher reconcile of [" + tenant + "] stopped at month [" + m
						+ "], id list failed [" + e.getMessage() + "]");
				break;
			}
			List<Local> locals = locals(conn, tenant, range[0], range[1]);
			int active = 0;
			for (Local l : locals) {
				if (l.live()) {
					active++;
				}
			}
			// An empty list for a month with more than ZERO_GUARD_MIN active local vouchers is not
			// trusted. The month is left untouched and the pass ends incomplete at that month.
			if (remote.isEmpty() && active > ZERO_GUARD_MIN) {
				res.suspected++;
				res.skipped = "empty id list";
				stop = m;
				LOGGER.warn("Voucher reconcile of [" + tenant + "] got an empty id list for month [" + m
						+ "] while [" + active + "] vouchers are active locally, treated as a failed export, month skipped");
				break;
			}
			// Each month's marks, restores and snapshots commit together. An error rolls them back
			// and leaves reconcile, so the state writes after the loop do not happen for this run.
			boolean autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try {
				processMonth(conn, tenant, m, remote, locals, force, start, interval, runStamp, res, pending);
				conn.commit();
			} catch (Exception e) {
				conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(autoCommit);
			}
		}
		// last_run is written only when every month was checked. A partial or failed pass keeps
		// its cursor and is retried on RETRY_MS.
		putState(conn, tenant, "pending", String.join(",", pending));
		if (full) {
			putState(conn, tenant, "cursor", stop == null ? "" : stop);
			res.cursor = stop == null ? "" : stop;
			if (stop == null) {
				putState(conn, tenant, "last_run", String.valueOf(start));
				res.completed = true;
			}
		}
		// Pending dates reload oldest first.
		List<String> todo = new ArrayList<>(pending);
		Collections.sort(todo, new Comparator<String>() {

			@Override
			public int compare(String a, String b) {
				return Long.compare(keyStamp(a), keyStamp(b));
			}
		});
		for (String d : todo) {
			// Dates left when the budget runs out stay in pending for a later run.
			if (clock.getAsLong() - start >= budgetMs) {
				res.partial = true;
				break;
			}
			if (res.reloads > 0 && pauseMs > 0) {
				pause.sleep(pauseMs);
			}
			Set<String> ids;
			try {
				// A failed reload stops all remaining reloads, and the date stays pending.
				ids = gw.reloadDateIds(d, c);
			} catch (Exception e) {
				res.error = true;
				LOGGER.error("Voucher reconcile of [" + tenant + "] stopped, reload of [" + d + "] failed ["
						+ e.getMessage() + "]");
				break;
			}
			// A failed deletion check is only logged. The date still counts as reloaded and leaves
			// pending.
			try {
				markMissingOnDate(conn, tenant, d, ids, res);
			} catch (Exception e) {
				LOGGER.error("Voucher reconcile of [" + tenant + "] could not check date [" + d
						+ "] for deletions [" + e.getMessage() + "]");
			}
			res.reloads++;
			res.reloadedDates.add(d);
			pending.remove(d);
			// The v:<date> stamp lets processMonth skip re-queueing this date until an interval
			// has passed. Pending is saved after each date, so an interruption loses at most the
			// current one.
			putState(conn, tenant, "v:" + d, String.valueOf(clock.getAsLong()));
			putState(conn, tenant, "pending", String.join(",", pending));
		}
		LOGGER.info("Voucher reconcile of [" + tenant + "]: months checked [" + res.monthsChecked
				+ "], differing months [" + res.monthsDiffering + "], differing dates [" + res.differingDates
				+ "], reloaded [" + res.reloads + "], checked [" + res.checked + "], missing ["
				+ res.missing + "], marked deleted [" + res.marked + "], restored [" + res.restored
				+ "], requests [" + res.requests() + "]"
				+ (res.completed ? "" : ", not complete, resumes at [" + res.cursor + "]"));
		return res;
	}

	// A sweep of the last `days` days. It reads Tally's id list for just that window and marks or
	// restores local vouchers like the full pass, without the date snapshots, per-date reloads and
	// pending queue. Two guards:
	//  1. an empty list while more than ZERO_GUARD_MIN vouchers are active locally is treated as a
	//     failed export, nothing is marked.
	//  2. if more than Max(ZERO_GUARD_MIN, active/2) checked vouchers are missing, nothing is marked
	//     and the full reconcile is left to check them.
	public Result reconcileRecent(Connection conn, Company c, Gateway gw, boolean tallyReady, boolean gateOpen,
			int days, LongSupplier clock) throws Exception {
		Result res = new Result();
		String tenant = c.getName();
		res.company = tenant;
		if (!tallyReady) {
			res.skipped = "tally not ready";
			return res;
		}
		if (!gateOpen) {
			res.skipped = "master load not complete";
			return res;
		}
		long now = clock.getAsLong();
		DateTime today = new DateTime(now).withTimeAtStartOfDay();
		// With days 2 and now 15 Mar 10:00, from is 14 Mar 00:00 and to is 15 Mar 23:59:59.999.
		// Days of 0 or less act as 1.
		long from = today.minusDays(Math.max(1, days) - 1).getMillis();
		// the window runs to the end of today
		long to = today.plusDays(1).getMillis() - 1;
		List<Local> locals = locals(conn, tenant, from, to);
		List<VoucherIdList.Entry> remote;
		try {
			res.listRequests++;
			remote = gw.idList(c, ymd(from), ymd(to));
		} catch (Exception e) {
			res.error = true;
			LOGGER.error("Recent voucher reconcile of [" + tenant + "] stopped, id list failed ["
					+ e.getMessage() + "]");
			return res;
		}
		// record the sweep once the id list was read, before the guards below
		putState(conn, tenant, RECENT_LAST_KEY, String.valueOf(now));
		// active counts every live row in the window, including rows that are not checked below.
		// That count feeds both guards.
		int active = 0;
		for (Local l : locals) {
			if (l.live()) {
				active++;
			}
		}
		if (remote.isEmpty() && active > ZERO_GUARD_MIN) {
			res.suspected++;
			res.skipped = "empty id list";
			LOGGER.warn("Recent voucher reconcile of [" + tenant + "] got an empty id list for ["
					+ ymd(from) + "]-[" + ymd(to) + "] while [" + active
					+ "] vouchers are active locally, treated as a failed export, nothing marked");
			return res;
		}
		// Tally-side keys are the guid of each entry and its remote id when it has one. A local
		// row is matched by its ident or its lower-cased remote id.
		Set<String> present = new HashSet<>();
		for (VoucherIdList.Entry e : remote) {
			present.add(e.guid);
			if (!e.remoteId.isEmpty()) {
				present.add(e.remoteId);
			}
		}
		List<Local> gone = new ArrayList<>();
		List<Local> back = new ArrayList<>();
		for (Local l : locals) {
			String rid = l.remoteId == null ? "" : l.remoteId.trim().toLowerCase(Locale.ROOT);
			// a voucher counts as present when its guid or its remote id is in Tally's list; a live row
			// without a guid is only checked when it came from Tally with a remote id
			boolean known = (l.ident != null && present.contains(l.ident))
					|| (!rid.isEmpty() && present.contains(rid));
			if (l.live()) {
				if (l.ident == null && (rid.isEmpty() || !"tally".equalsIgnoreCase(l.src))) {
					continue;
				}
				res.checked++;
				if (!known) {
					gone.add(l);
				}
			} else if (l.ours() && known) {
				back.add(l);
			}
		}
		res.missing = gone.size();
		// With 10 active rows the cap is max(3, 5) = 5, so 6 missing rows mark nothing. With 4
		// active rows the cap is 3.
		if (gone.size() > Math.max(ZERO_GUARD_MIN, active / 2)) {
			res.suspected++;
			res.skipped = "too many missing";
			LOGGER.warn("Recent voucher reconcile of [" + tenant + "]: [" + gone.size() + "] of [" + active
					+ "] recent vouchers are missing from Tally's list, nothing marked, the full reconcile checks them");
			return res;
		}
		// Marks and restores commit as one transaction; on error the whole batch rolls back.
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			for (Local l : gone) {
				markDeleted(conn, l.id);
				res.marked++;
				LOGGER.info("Voucher [" + l.type + "] remote id [" + l.remoteId + "] of [" + l.date()
						+ "] is no longer in Tally, marked deleted");
			}
			for (Local l : back) {
				restore(conn, l.id);
				res.restored++;
				LOGGER.info("Voucher [" + l.type + "] remote id [" + l.remoteId + "] of [" + l.date()
						+ "] is back in Tally, restored");
			}
			conn.commit();
		} catch (Exception e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
		res.completed = true;
		LOGGER.info("Recent voucher reconcile of [" + tenant + "] for [" + ymd(from) + "]-[" + ymd(to)
				+ "]: Tally lists [" + remote.size() + "], checked [" + res.checked + "], marked deleted ["
				+ res.marked + "], restored [" + res.restored + "], requests [" + res.requests() + "]");
		// Wake cloud sync so marked deletions go out without waiting for its next scheduled run.
		if (res.marked > 0) {
			try {
				CloudSyncProcessor.wakeNow();
			} catch (Throwable t) {
				LOGGER.error("Cloud sync wake failed [" + t.getMessage() + "]");
			}
		}
		return res;
	}

	/**
	 * Aggregates the month's id list by type and by date|type, counts local rows the same way, and
	 * compares both with the latest stored snapshots. An unchanged month only refreshes snapshots.
	 * A differing month queues dates for reload and marks or restores rows by ident.
	 */
	private void processMonth(Connection conn, String tenant, String m, List<VoucherIdList.Entry> remote,
			List<Local> locals, boolean force, long start, long interval, String runStamp, Result res,
			Set<String> pending) throws Exception {
		Map<String, Agg> dateAgg = new TreeMap<>();
		Map<String, Agg> typeAgg = new TreeMap<>();
		Set<String> remoteGuids = new HashSet<>();
		Set<String> remoteDates = new TreeSet<>();
		if (!remote.isEmpty()) {
			res.remoteNonEmpty = true;
		}
		res.monthsSeen.add(m);
		// Counts distinct guids per date, so a guid listed twice on a day counts once.
		// markMissingOnDate later compares these counts with the day book.
		Map<String, Set<String>> perDate = new HashMap<>();
		for (VoucherIdList.Entry e : remote) {
			String dk0 = ymdToKey(e.date);
			if (!perDate.containsKey(dk0)) {
				perDate.put(dk0, new HashSet<String>());
			}
			perDate.get(dk0).add(e.guid);
		}
		for (Map.Entry<String, Set<String>> e : perDate.entrySet()) {
			res.remoteDateCounts.put(e.getKey(), e.getValue().size());
		}
		for (VoucherIdList.Entry e : remote) {
			String d = ymdToKey(e.date);
			String ty = e.type.toLowerCase(Locale.ROOT);
			add(dateAgg, d + "|" + ty, e);
			add(typeAgg, ty, e);
			remoteGuids.add(e.guid);
			if (!e.remoteId.isEmpty()) {
				remoteGuids.add(e.remoteId);
			}
			remoteDates.add(d);
		}
		res.datesChecked += remoteDates.size();
		Map<String, int[]> localType = new HashMap<>();
		Map<String, double[]> localTypeAmt = new HashMap<>();
		Map<String, int[]> localDate = new HashMap<>();
		Map<String, double[]> localDateAmt = new HashMap<>();
		Set<String> unmapped = new LinkedHashSet<>();
		// Rows this class marked deleted are left out; every other row is counted whatever its
		// status, with amounts summed as absolute values. A live row without ident adds its date
		// to unmapped, which alone makes the month differ.
		for (Local l : locals) {
			if (l.ours()) {
				continue;
			}
			String ty = l.type == null ? "" : l.type.toLowerCase(Locale.ROOT);
			String dk = l.date() + "|" + ty;
			bump(localType, localTypeAmt, ty, l.amt);
			bump(localDate, localDateAmt, dk, l.amt);
			if (l.live() && l.ident == null) {
				unmapped.add(l.date());
			}
		}
		Map<String, Agg> baseMonth = loadBaseline(conn, tenant, "month", m);
		Map<String, Agg> baseDate = loadBaseline(conn, tenant, "date", m);
		boolean baseDiff = false;
		// Without a month snapshot no baseline difference is possible, so only the local
		// comparison and unmapped rows decide.
		if (!baseMonth.isEmpty()) {
			Set<String> ks = new TreeSet<>(typeAgg.keySet());
			ks.addAll(baseMonth.keySet());
			for (String k : ks) {
				if (!same(typeAgg.get(k), baseMonth.get(k))) {
					baseDiff = true;
				}
			}
		}
		boolean localDiffMonth = countsDiffer(typeAgg, localType, localTypeAmt);
		boolean differs = baseDiff || localDiffMonth || !unmapped.isEmpty();
		res.monthsChecked++;
		// The month-level snapshot is written on every check, so it becomes the baseline for the
		// next run.
		writeRows(conn, tenant, runStamp, "month", m, typeAgg, false);
		// An unchanged month writes date rows only when none exist, so an existing date baseline
		// is kept. No marking or queuing happens.
		if (!differs) {
			if (baseDate.isEmpty()) {
				writeRows(conn, tenant, runStamp, "date", m, dateAgg, true);
			}
			prune(conn, tenant, m);
			return;
		}
		res.monthsDiffering++;
		Set<String> dates = new LinkedHashSet<>();
		// Dates whose date|type aggregate changed since the date baseline are queued regardless of
		// their v: stamp.
		if (!baseDate.isEmpty()) {
			Set<String> ks = new TreeSet<>(dateAgg.keySet());
			ks.addAll(baseDate.keySet());
			for (String k : ks) {
				if (!same(dateAgg.get(k), baseDate.get(k))) {
					dates.add(k.substring(0, k.indexOf('|')));
				}
			}
		}
		// Local candidates are dates where the remote and local count or amount differ for some
		// date|type, plus unmapped dates. They are queued only when forced, never verified, or
		// verified an interval or more ago. With a 6h interval, a date verified 2h ago is skipped.
		Set<String> localCand = new TreeSet<>(unmapped);
		Set<String> dk = new TreeSet<>(dateAgg.keySet());
		dk.addAll(localDate.keySet());
		for (String k : dk) {
			Agg a = dateAgg.get(k);
			int[] lc = localDate.get(k);
			int rc = a == null ? 0 : a.count;
			int lcount = lc == null ? 0 : lc[0];
			if (rc != lcount || (a != null && a.hasAmount
					&& Math.abs(a.amount - localDateAmt.get(k)[0]) > 0.01)) {
				localCand.add(k.substring(0, k.indexOf('|')));
			}
		}
		for (String d : localCand) {
			long verified = parseLong(getState(conn, tenant, "v:" + d), 0);
			if (force || verified == 0 || (start - verified) >= interval) {
				dates.add(d);
			}
		}
		// When only the month baseline changed and there is no date baseline to narrow it down,
		// every listed date of the month is queued.
		if (dates.isEmpty() && localCand.isEmpty() && baseDiff && baseDate.isEmpty()) {
			dates.addAll(remoteDates);
		}
		pending.addAll(dates);
		res.differingDates += dates.size();
		// Rows without ident are skipped here. For Tally rows among them, markMissingOnDate checks
		// them after the date is reloaded.
		for (Local l : locals) {
			if (l.ident == null) {
				continue;
			}
			boolean present = remoteGuids.contains(l.ident);
			if (l.live()) {
				res.checked++;
				if (!present) {
					res.missing++;
					markDeleted(conn, l.id);
					res.marked++;
				}
			} else if (l.ours() && present) {
				restore(conn, l.id);
				res.restored++;
			}
		}
		writeRows(conn, tenant, runStamp, "date", m, dateAgg, true);
		prune(conn, tenant, m);
	}

	/**
	 * Keeps a count and an absolute-amount total per key in one-element arrays, so both can be
	 * updated in place.
	 */
	private static void bump(Map<String, int[]> counts, Map<String, double[]> amts, String key, double amt) {
		if (!counts.containsKey(key)) {
			counts.put(key, new int[] { 0 });
			amts.put(key, new double[] { 0 });
		}
		counts.get(key)[0]++;
		amts.get(key)[0] += Math.abs(amt);
	}

	/**
	 * Returns true at the first key where counts differ, or where the remote amount is more than
	 * 0.01 from the local absolute total. A key missing on one side counts as zero there.
	 */
	private static boolean countsDiffer(Map<String, Agg> remote, Map<String, int[]> local,
			Map<String, double[]> localAmt) {
		Set<String> ks = new TreeSet<>(remote.keySet());
		ks.addAll(local.keySet());
		for (String k : ks) {
			Agg a = remote.get(k);
			int[] lc = local.get(k);
			int rc = a == null ? 0 : a.count;
			int lcount = lc == null ? 0 : lc[0];
			if (rc != lcount) {
				return true;
			}
			if (a != null && a.hasAmount && Math.abs(a.amount - localAmt.get(k)[0]) > 0.01) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits a comma list, trims each part and drops blanks. Null gives an empty list.
	 */
	private static List<String> split(String s) {
		List<String> out = new ArrayList<>();
		if (s != null) {
			for (String p : s.split(",")) {
				if (!p.trim().isEmpty()) {
					out.add(p.trim());
				}
			}
		}
		return out;
	}

	/**
	 * A null or malformed value returns def, so a missing state key reads as 0 for the stamps.
	 */
	private static long parseLong(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Returns rows in the company scope with a non-empty remote id and date_stamp between from and
	 * to inclusive. For each remote id the subquery picks one map row, ordered by company_guid
	 * descending. Parameters bind in text order: the map scope first, then from and to.
	 */
	private List<Local> locals(Connection conn, String tenant, long from, long to) throws Exception {
		List<Local> rows = new ArrayList<>();
		String scope = CompanyScope.clause(tenant).replace("company_name", "t.company_name")
				.replace("tenant_name", "t.tenant_name");
		String cg = CompanyGuids.find(conn, tenant);
		String qry = "SELECT t.id, t.remote_id, t.type, t.status, t.msg, t.date_stamp, t.amt, t.src, "
				+ "(SELECT g.guid FROM voucher_guid_map g WHERE "
				+ CompanyGuids.where(cg, "g.company_guid", "g.tenant_name")
				+ " AND g.remote_id=t.remote_id ORDER BY g.company_guid DESC LIMIT 1) "
				+ "FROM transaction_def t WHERE " + scope
				+ " AND t.remote_id<>'' AND t.date_stamp>=? AND t.date_stamp<=?";
		try (PreparedStatement ps = conn.prepareStatement(qry)) {
			int i = CompanyGuids.bind(ps, 1, cg, tenant);
			ps.setLong(i++, from);
			ps.setLong(i, to);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Local l = new Local();
					l.id = rs.getLong(1);
					l.remoteId = rs.getString(2);
					l.type = rs.getString(3);
					l.status = rs.getString(4);
					l.msg = rs.getString(5);
					l.stamp = rs.getLong(6);
					l.amt = rs.getDouble(7);
					l.src = rs.getString(8);
					l.guid = rs.getString(9);
					l.ident = l.guid != null ? l.guid.toLowerCase(Locale.ROOT)
							: (isGuidForm(l.remoteId) ? l.remoteId.trim().toLowerCase(Locale.ROOT) : null);
					rows.add(l);
				}
			}
		}
		return rows;
	}

	/**
	 * Finds the newest snapshot_date for this level and month, then loads that snapshot's rows
	 * keyed like the live aggregates. The hash returned is the stored ids_hash; hasAmount stays
	 * false and guids stays empty.
	 */
	private Map<String, Agg> loadBaseline(Connection conn, String tenant, String level, String month)
			throws Exception {
		Map<String, Agg> out = new TreeMap<>();
		String latest = null;
		String cg = CompanyGuids.find(conn, tenant);
		String cScope = CompanyGuids.where(cg, "company_guid", "company_name");
		try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(snapshot_date) FROM voucher_count_snapshot WHERE "
				+ cScope + " AND level=? AND month_key=?")) {
			int i = CompanyGuids.bind(ps, 1, cg, tenant);
			ps.setString(i++, level);
			ps.setString(i, month);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					latest = rs.getString(1);
				}
			}
		}
		if (latest == null) {
			return out;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT voucher_date, voucher_type, vch_count, total_amount, "
				+ "alter_sum, ids_hash FROM voucher_count_snapshot WHERE " + cScope
				+ " AND level=? AND month_key=? AND snapshot_date=?")) {
			int i = CompanyGuids.bind(ps, 1, cg, tenant);
			ps.setString(i++, level);
			ps.setString(i++, month);
			ps.setString(i, latest);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final String hash = rs.getString(6);
					Agg a = new Agg() {

						@Override
						String hash() {
							return hash;
						}
					};
					a.count = rs.getInt(3);
					a.amount = rs.getDouble(4);
					a.alterSum = rs.getLong(5);
					String ty = rs.getString(2).toLowerCase(Locale.ROOT);
					// Date-level keys are "dd-MM-yyyy|type" and month-level keys are the type
					// alone, matching dateAgg and typeAgg.
					out.put(level.equals("date") ? rs.getString(1) + "|" + ty : ty, a);
				}
			}
		}
		return out;
	}

	/**
	 * Replaces any rows for the same stamp, level and month, then batch-inserts one row per key.
	 * Month-level rows store an empty voucher_date.
	 */
	private void writeRows(Connection conn, String tenant, String stamp, String level, String month,
			Map<String, Agg> agg, boolean perDate) throws Exception {
		String cg = CompanyGuids.find(conn, tenant);
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM voucher_count_snapshot WHERE "
				+ CompanyGuids.where(cg, "company_guid", "company_name")
				+ " AND snapshot_date=? AND level=? AND month_key=?")) {
			int i = CompanyGuids.bind(ps, 1, cg, tenant);
			ps.setString(i++, stamp);
			ps.setString(i++, level);
			ps.setString(i, month);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO voucher_count_snapshot "
				+ "(company_name, snapshot_date, level, month_key, voucher_date, voucher_type, vch_count, "
				+ "total_amount, alter_sum, ids_hash, company_guid) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
			for (Map.Entry<String, Agg> e : agg.entrySet()) {
				String key = e.getKey();
				String date = "";
				String type = key;
				if (perDate) {
					int bar = key.indexOf('|');
					date = key.substring(0, bar);
					type = key.substring(bar + 1);
				}
				ps.setString(1, tenant);
				ps.setString(2, stamp);
				ps.setString(3, level);
				ps.setString(4, month);
				ps.setString(5, date);
				ps.setString(6, type);
				ps.setInt(7, e.getValue().count);
				ps.setDouble(8, e.getValue().amount);
				ps.setLong(9, e.getValue().alterSum);
				ps.setString(10, e.getValue().hash());
				ps.setString(11, cg);
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	/**
	 * Keeps the SNAPSHOT_KEEP newest distinct stamps per level and month and deletes older ones.
	 * Stamps are "yyyy-MM-dd HH:mm", so descending string order is newest first.
	 */
	private void prune(Connection conn, String tenant, String month) throws Exception {
		String cg = CompanyGuids.find(conn, tenant);
		String cScope = CompanyGuids.where(cg, "company_guid", "company_name");
		for (String level : new String[] { "month", "date" }) {
			List<String> stamps = new ArrayList<>();
			try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT snapshot_date FROM voucher_count_snapshot "
					+ "WHERE " + cScope + " AND level=? AND month_key=? ORDER BY snapshot_date DESC")) {
				int i = CompanyGuids.bind(ps, 1, cg, tenant);
				ps.setString(i++, level);
				ps.setString(i, month);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						stamps.add(rs.getString(1));
					}
				}
			}
			for (int i = SNAPSHOT_KEEP; i < stamps.size(); i++) {
				try (PreparedStatement ps = conn.prepareStatement("DELETE FROM voucher_count_snapshot WHERE " + cScope
						+ " AND level=? AND month_key=? AND snapshot_date=?")) {
					int j = CompanyGuids.bind(ps, 1, cg, tenant);
					ps.setString(j++, level);
					ps.setString(j++, month);
					ps.setString(j, stamps.get(i));
					ps.executeUpdate();
				}
			}
		}
	}

	// true when the stamp falls on the given dd-MM-yyyy day
	static boolean sameDay(long stamp, String ddMMyyyy) {
		return new DateTime(stamp).toString("dd-MM-yyyy").equals(ddMMyyyy);
	}

	// Marks a live, unmapped Tally voucher of the reloaded date deleted when its remote id is no longer
	// among the ids the day book returned. A null ids set disables the check. The check only runs when
	// this run's id lists were not all empty, the date's month was listed in this run, and the date
	// was listed or the day book returned no vouchers; the day book count must also match the id list.
	void markMissingOnDate(Connection conn, String tenant, String d, Set<String> ids, Result res)
			throws Exception {
		if (ids == null) {
			return;
		}
		boolean emptyDay = dayVouchers(ids) <= 0;
		if (!res.remoteNonEmpty || !res.monthsSeen.contains(monthOf(d))) {
			return; // no id list entries in this run, or the date's month was not listed
		}
		if (!res.remoteDateCounts.containsKey(d) && !emptyDay) {
			return; // the id list never mentioned this date
		}
		// If the id list gave 3 for the date and the day book has 3 ids without the "guid:"
		// prefix, the check goes ahead. A date absent from the list with an empty day book gives 0
		// = 0, so each live unmapped Tally row of that day is marked.
		Integer expected = res.remoteDateCounts.get(d);
		int want = expected == null ? 0 : expected;
		Set<String> seen = new HashSet<>();
		for (String i : ids) {
			String t = i.trim().toLowerCase(Locale.ROOT);
			// With ids {"A1", "guid:X"}, seen is {a1, x} and dayVouchers gives 1.
			seen.add(t.startsWith("guid:") ? t.substring(5) : t);
		}
		// when the id list and the day book disagree on the count, deletions are not checked
		if (want != dayVouchers(ids)) {
			LOGGER.info("Voucher reconcile of [" + tenant + "] date [" + d + "]: Tally lists [" + want
					+ "] vouchers but the day book gave [" + dayVouchers(ids) + "], deletions not checked");
			return;
		}
		// scan around the day and judge each row by its own date
		DateTime day = DateTimeFormat.forPattern("dd-MM-yyyy").parseDateTime(d);
		List<Local> locals = locals(conn, tenant, day.minusDays(1).getMillis(), day.plusDays(2).getMillis());
		for (Local l : locals) {
			// Only live, Tally-sourced rows without ident and on this exact day are checked; rows
			// with ident are judged in processMonth.
			if (!l.live() || l.ident != null || !"tally".equalsIgnoreCase(l.src) || !sameDay(l.stamp, d)) {
				continue;
			}
			String rid = l.remoteId == null ? "" : l.remoteId.trim().toLowerCase(Locale.ROOT);
			if (rid.isEmpty() || seen.contains(rid)) {
				continue; // no remote id, or still present in Tally's day book
			}
			res.missing++;
			markDeleted(conn, l.id);
			res.marked++;
			LOGGER.info("Voucher [" + l.type + "] remote id [" + l.remoteId + "] of [" + d
					+ "] is no longer in Tally, marked deleted");
		}
	}

	// dd-MM-yyyy date -> yyyyMM month key
	static String monthOf(String ddMMyyyy) {
		// "15-03-2024" gives "202403"; a string of any other length gives "".
		return ddMMyyyy.length() == 10 ? ddMMyyyy.substring(6, 10) + ddMMyyyy.substring(3, 5) : "";
	}

	// counts the ids that are not "guid:" entries
	static int dayVouchers(Set<String> ids) {
		int n = 0;
		for (String i : ids) {
			if (!i.startsWith("guid:")) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns the distinct days of local Tally rows, oldest first. The comparator merges stamps
	 * that fall on the same day into one entry.
	 */
	List<String> tallyDates(Connection conn, String tenant) throws Exception {
		Set<String> out = new TreeSet<>(new Comparator<String>() {

			@Override
			public int compare(String a, String b) {
				return Long.compare(keyStamp(a), keyStamp(b));
			}
		});
		String scope = CompanyScope.clause(tenant);
		try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT date_stamp FROM transaction_def WHERE "
				+ scope + " AND src='tally' AND date_stamp>0");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				out.add(new DateTime(rs.getLong(1)).toString("dd-MM-yyyy"));
			}
		}
		return new ArrayList<>(out);
	}

	/**
	 * Setting sync_status to scheduled queues the change for cloud sync. DELETED_MSG is what lets
	 * restore later tell this row apart.
	 */
	private void markDeleted(Connection conn, long id) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def SET status=?, "
				+ "sync_status='scheduled', msg=?, create_date=create_date WHERE id=?")) {
			ps.setString(1, DELETED_STATUS);
			ps.setString(2, DELETED_MSG);
			ps.setLong(3, id);
			ps.executeUpdate();
		}
	}

	/**
	 * Clears the message, so the row no longer counts as ours until it is marked again.
	 */
	private void restore(Connection conn, long id) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def SET status='active', "
				+ "sync_status='scheduled', msg='', create_date=create_date WHERE id=?")) {
			ps.setLong(1, id);
			ps.executeUpdate();
		}
	}

	/**
	 * Returns null when the key has no row, which split and parseLong treat as empty and 0.
	 */
	private String getState(Connection conn, String tenant, String key) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT v FROM voucher_reconcile WHERE tenant_name=? AND k=?")) {
			ps.setString(1, tenant);
			ps.setString(2, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Deletes and then inserts, so each tenant and key keeps a single value.
	 */
	private void putState(Connection conn, String tenant, String key, String val) throws Exception {
		try (PreparedStatement ps = conn.prepareStatement(
				"DELETE FROM voucher_reconcile WHERE tenant_name=? AND k=?")) {
			ps.setString(1, tenant);
			ps.setString(2, key);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO voucher_reconcile (tenant_name, k, v) VALUES (?,?,?)")) {
			ps.setString(1, tenant);
			ps.setString(2, key);
			ps.setString(3, val);
			ps.executeUpdate();
		}
	}
}
