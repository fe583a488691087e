package com.mibevel.desktop.worker;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.licence.LicenceSession;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.tally.reports.ReportRun;
import com.mibevel.desktop.tally.reports.ReportSchedule;
import com.mibevel.desktop.tally.reports.ReportStore;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The once-a-day financial and GST report export. One of the {@code ScannerRegistry} family: its
 * schedule comes from {@link CommonConfigStore#reportsDailyTime()} /
 * {@link CommonConfigStore#reportsRetryInterval()} in the machine's time zone, it honours its own
 * on/off switch and only runs when Tally is ready. {@link #runNow()} runs the export immediately,
 * ignoring the schedule.
 */
public class TallyReportScanner {

	private static final Log LOGGER = LogFactory.getLog(TallyReportScanner.class);

	/** How often the loop checks the clock; the run itself spaces the days. */
	static final long TICK_MS = 60 * 1000;

	/**
	 * Single shared instance; the private constructor keeps it the only one, so the busy flag
	 * below guards every caller.
	 */
	public static final TallyReportScanner INSTANCE = new TallyReportScanner();

	/**
	 * Cleared by stop(). The loop re-reads it on each pass, so clearing it ends the loop after the
	 * current tick.
	 */
	private volatile Thread t;

	/**
	 * Set only under this object's monitor and cleared in the finally block, so at most one export
	 * runs at a time.
	 */
	private volatile boolean working;

	private ReportStore store;

	private TallyReportScanner() {
	}

	/**
	 * Built lazily, once. Synchronized so that two threads cannot each create a store.
	 */
	synchronized ReportStore store() {
		if (store == null)
			store = new ReportStore(ActiveConnectionFactory::getLongRunningLocalConnection);
		return store;
	}

	static ReportSchedule schedule() {
		return new ReportSchedule(ZoneId.systemDefault(),
				ReportSchedule.parseTime(CommonConfigStore.reportsDailyTime()),
				CommonConfigStore.reportsRetryInterval());
	}

	/** Starts the clock loop. Safe to call twice. */
	public synchronized void start() {
		if (t != null)
			return;

		t = new Thread(() -> {
			// Interrupting the sleep returns at once. Otherwise the loop exits on the next pass
			// after stop() clears the field.
			while (t != null) {
				try {
					tick();
				} catch (Throwable e) {
					// The loop must never die; one bad tick costs one tick.
					LOGGER.error("Report export tick failed [" + e.getMessage() + "]");
				}

				try {
					Thread.sleep(TICK_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, getClass().getName() + " Thread");
		// Daemon, so this thread never keeps the JVM alive on exit.
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		Thread old = t;
		t = null;

		if (old != null)
			old.interrupt();
	}

	void tick() {
		ReportSchedule s = schedule();
		long now = System.currentTimeMillis();
		ReportSchedule.DayState st = store().latest();

		// Published even when switched off or Tally is not ready. An overdue time is shown as now
		// rather than a moment in the past.
		ScannerRegistry.INSTANCE.nextRun("reports",
				s.nextDue(now, st) <= now ? now : s.nextDue(now, st));

		if (!ScannerRegistry.INSTANCE.isOn("reports") || !AppContext.INSTANCE.tallyReady)
			return;

		if (s.due(now, st)) {
			LocalDate day = s.runDay(now, st);
			// runDay may give null; then nothing runs this tick, even though the schedule said
			// due.
			if (day != null)
				execute(day, false);
		}
	}

	/** On-demand: export now, forced, ignoring the schedule and the done-day record. */
	public void runNow() {
		// Today in the schedule's zone, forced.
		execute(schedule().day(System.currentTimeMillis()), true);
	}

	/** Runs one export day; returns its outcome (null when switched off or busy). */
	public ReportRun.Outcome execute(LocalDate day, boolean force) {
		ScannerRegistry reg = ScannerRegistry.INSTANCE;
		// Checked before taking the busy flag, so a switched-off call never reports as started.
		if (!reg.isOn("reports")) {
			LOGGER.info("Report export is turned off; skipped");
			return null;
		}

		// Check-and-set under the monitor: a second caller during a run gets null at once instead
		// of waiting.
		synchronized (this) {
			if (working)
				return null;
			working = true;
		}

		reg.started("reports");
		ReportRun.Outcome o = null;
		try {
			o = new ReportRun(new AgentEnv(), store()).run(day, force);
			// No companies gives "nothing", complete gives "ok", any sent gives "partial", else
			// "failed". Example: 3 companies, 2 sent, not complete, gives "partial".
			String result = o.companies == 0 ? "nothing" : o.complete ? "ok" : o.sent > 0 ? "partial" : "failed";
			reg.finished("reports", result, o.summary());
			LOGGER.info("Report export for [" + day + "]: " + o.summary());
		} catch (Throwable e) {
			reg.finished("reports", "failed", "The report export stopped: " + e.getMessage());
			LOGGER.error("Report export failed", e);
		} finally {
			// Cleared on success and failure alike. The next due time is recomputed from what the
			// store now holds after this run.
			working = false;
			long now = System.currentTimeMillis();
			ReportSchedule s = schedule();
			reg.nextRun("reports", s.nextDue(now, store().latest()));
		}

		return o;
	}

	/** The production {@link ReportRun.Env}: local Tally + cloud account. */
	static final class AgentEnv implements ReportRun.Env {

		@Override
		public List<ReportRun.Target> companies() {
			// Keeps only Tally companies whose first mapping has org details, is connected and has
			// a known GUID.
			List<ReportRun.Target> out = new ArrayList<>();

			AppContext ctxt = AppContext.INSTANCE;
			for (Company c : ctxt.getOnlineCompanies()) {
				if (!"tally".equalsIgnoreCase(c.getSource()))
					continue;

				if (c.getMappings() == null || c.getMappings().isEmpty())
					continue;

				// Only the first mapping is considered.
				EplugCompanyMapping m = (EplugCompanyMapping) c.getMappings().get(0);
				if (m.getOrg() == null || m.getOrg().getDetails() == null)
					continue;

				// Only companies whose cloud mapping is connected.
				if (!"connected".equalsIgnoreCase(String.valueOf(m.getStatus())))
					continue;

				String guid = CompanyGuids.find(c.getName());
				// Left out of this run only. The list is rebuilt on every run, so the company
				// joins once its GUID is found.
				if (guid == null || guid.isEmpty()) {
					LOGGER.info("Reports of [" + c.getName() + "] wait: the company GUID is not known yet");
					continue;
				}

				out.add(new ReportRun.Target(c.getName(), guid, m.getOrg().getDetails().getId()));
			}

			return out;
		}

		@Override
		public String tally(String xml, String name) throws Exception {
			return TallyHttpHandler.send(xml, name);
		}

		@Override
		public String licence() {
			return LicenceSession.activeKey();
		}

		@Override
		public long now() {
			return System.currentTimeMillis();
		}
	}
}
