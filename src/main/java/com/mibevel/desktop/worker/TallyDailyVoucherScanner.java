package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.sync.worker.CloudSyncProcessor;
import com.mibevel.desktop.tally.data.registry.TransactionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyDailyVoucherScanner {

	private static Log LOGGER = LogFactory.getLog(TallyDailyVoucherScanner.class);

	/**
	 * sdf builds the yyyyMMdd keys queued for a re-read, and tdf builds the dd-MM-yyyy day label
	 * passed to the load status.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat tdf = new SimpleDateFormat("dd-MM-yyyy");

	// Load status of the voucher scan.
	private final com.mibevel.desktop.common.context.VoucherLoadStatus status =
			com.mibevel.desktop.common.context.VoucherLoadStatus.INSTANCE;

	private volatile boolean enabled = false;
	private static boolean working = false;
	
	public volatile Thread t = null;
	
	private TallyDailyVoucherScanner(){		
	}

	public static final TallyDailyVoucherScanner INSTANCE = new TallyDailyVoucherScanner();

	/**
	 * Writes each loaded voucher into the transaction log.
	 */
	static final java.util.function.Consumer<com.mibevel.common.model.erp.Voucher> LOG_SINK =
			new java.util.function.Consumer<com.mibevel.common.model.erp.Voucher>() {

		public void accept(com.mibevel.common.model.erp.Voucher v) {

			TransactionManager.log(v);
		}
	};
	
	public synchronized void start() {

		if (!enabled) {

			// Recurring voucher scan thread.
			t = new Thread(new Runnable() {
				public void run() {
					
					// The loop runs only while it is the current t, so a thread left over after
					// stop or a later start leaves at its next check.
					while (enabled && t == Thread.currentThread()) {

						try {

							// Thread waits for the recurring voucher interval before the next execution
							ScannerRegistry.INSTANCE.nextRun("vouchers",
									System.currentTimeMillis()
											+ CommonConfigStore.recurringVoucherInterval());
							Thread.sleep(CommonConfigStore.recurringVoucherInterval());
						} catch (InterruptedException e) {

							// An interrupt only cuts the wait short. The pass below still runs.
							LOGGER.error("Error in recurring voucher scan processing [" + e.getMessage() + "]");
						}
						
						try{
							execute();
						}
						catch(Throwable th){

							// One failed pass must not stop the recurring scan, the next tick runs.
							working = false;
							LOGGER.error("Voucher scan stopped by [" + th + "], it runs again at the next interval");
							// Failures while reporting are swallowed so that the loop survives
							// them.
							try{
								status.failLoad(String.valueOf(th.getMessage()));
								ScannerRegistry.INSTANCE.finished("vouchers", "failed",
										"The voucher scan failed: " + th.getMessage());
							}
							catch(Throwable ignore){
							}
						}
					}					
				}
			});
			
			t.setName(getClass().getName() + " Thread");
			// enabled is set before the thread starts, so the loop condition already holds at its
			// first check.
			enabled = true;
			t.start();
		}
	}
	
	public synchronized void stop() {

		if (t != null) {

			enabled = false;
			t = null;
			System.gc();
		}
	}	
	
	public void execute() {
		/**
		 * Started only when the process is not already running
		 */		

		if (!ScannerRegistry.INSTANCE.isOn("vouchers")) {

			// A pass that is turned off is neither marked started nor finished in the registry.
			LOGGER.info("Voucher sync is turned off; voucher scan skipped");
			return;
		}

		if (working){

			LOGGER.info("Recurring Voucher load scanner is still running, tick skipped");
			return;
		}

		working = true;

		ScannerRegistry.INSTANCE.started("vouchers");

		int loaded = 0;
		String failure = null;

		LOGGER.info("Recurring Voucher load scanner started...");

		status.startCycle();

		AppContext ctxt = AppContext.INSTANCE;

		// Tally is not reachable, so no company is read. The pass still records its result and
		// closes the status cycle.
		if (!ctxt.tallyReady) {

			failure = "Tally is not open or not reachable; tried again at the next run.";
		}

		if (ctxt.tallyReady) {

			try {

				List<Company> companies = ctxt.getConnectedCompanies();

				Iterator<Company> citer = companies.iterator();
				while (citer.hasNext()) {

					Company c = citer.next();

					// Scan the voucher of the company that is on screen in Tally
					Company ac = ctxt.getActiveCompany();

					// Each pass scans only the connected Tally company that is active in Tally.
					// Other companies wait until they are the active one.
					if (c.getSource().equalsIgnoreCase("tally") && ac.getName().equals(c.getName())) {

						// The masters load first, the voucher read waits behind them.
						if (!MasterLoadGate.mayLoadVouchers(c.getName())) {

							status.waitingForMasters();
							continue;
						}

						status.mastersOpen();

						if (com.mibevel.desktop.tally.load.TallyVoucherChangeLoader.enabled()) {

							loaded += scanChanges(c);
						}
						else {

							loaded += fullDay(c);
						}
					}
				}
			} catch (Exception e) {

				failure = "The voucher scan failed: " + e.getMessage();

				LOGGER.error("Daybook Voucher scan job failed [" + e.getMessage() + "]");
			}
		}

		// A failure takes precedence over the count of vouchers read.
		if (failure != null) {

			ScannerRegistry.INSTANCE.finished("vouchers", "failed", failure);
		}
		else {

			ScannerRegistry.INSTANCE.finished("vouchers",
					loaded > 0 ? "ok" : "nothing",
					loaded > 0 ? "Read " + loaded + " vouchers from Tally to send"
							: "No new vouchers in Tally");
		}

		status.finishCycle(System.currentTimeMillis());

		LOGGER.info("Recurring Voucher load scanner completed...");

		working = false;

		// A run that read vouchers wakes the cloud sync right away.
		if (loaded > 0) {

			CloudSyncProcessor.wakeNow();
		}

		// Let the voucher reconciler run its own tick.
		TallyVoucherReconciler.INSTANCE.tick();
	}

	/**
	 * Loads today's day book for the company into the transaction log.
	 *
	 * @return the vouchers the day book held
	 */
	private int fullDay(Company c) throws Exception {

		status.beginLoad(tdf.format(new Date()), c.getName());

		try {

			int n = new com.mibevel.desktop.tally.load.TallyDaybookVoucherLoader()
					.loadDate(null, c, LOG_SINK);

			status.endLoad(n, System.currentTimeMillis());

			return n;
		}
		catch (Exception e) {

			status.failLoad(e.getMessage());

			// The failure is recorded on the status and then rethrown, so the caller reports the
			// whole pass as failed.
			throw e;
		}
	}

	/**
	 * Turns a {@code yyyyMMdd} day into the {@code dd-MM-yyyy} the day book loader
	 * reads a day by.
	 */
	static String dayOf(String yyyymmdd) {

		// The input must hold at least 8 characters, or substring throws. Characters 6–8 become
		// the day, 4–6 the month and 0–4 the year.
		return yyyymmdd.substring(6, 8) + "-" + yyyymmdd.substring(4, 6) + "-"
				+ yyyymmdd.substring(0, 4);
	}

	/**
	 * Reads only the vouchers Tally changed since the last alteration the agent saw.
	 *
	 * <p>Without a saved cursor, or when Tally's alteration counter went back, the
	 * whole day is read and the cursor is set to Tally's current alteration.</p>
	 *
	 * @return the vouchers read, counted in the scan total
	 */
	private int scanChanges(Company c) throws Exception {

		java.sql.Connection conn =
				com.mibevel.desktop.common.db.ActiveConnectionFactory.getLongRunningLocalConnection();

		String t = c.getName();
		long last =
				com.mibevel.desktop.tally.load.TallyVoucherChangeLoader.cursor(conn, t);

		// Tally's current alteration counter for this company, the bound the
		// ranged reads go up to.
		long mark =
				com.mibevel.desktop.tally.load.TallyVoucherChangeLoader.marker(c);

		// No cursor yet, or Tally's counter went back behind the saved one: the
		// whole day is read and changes are followed from the current alteration.
		if (last < 0 || mark < last) {

			if (last >= 0) {

				LOGGER.info("Voucher alteration counter of [" + t + "] went back in Tally"
						+ " from [" + last + "] to [" + mark + "], the whole day is read again");
			}

			int n;
			try {

				n = fullDay(c);
			}
			catch (Exception e) {

				// A day book too large to read at once is left to the reconcile, the
				// cursor is still set so changes are followed from here.
				String m = String.valueOf(e.getMessage());
				// Only these two messages are tolerated. Any other failure is rethrown before
				// saveCursor, so the cursor is unchanged and the next pass reads the whole day
				// again.
				if (m.indexOf("too many to read at once") == -1
						&& m.indexOf("too large to read at once") == -1) {

					throw e;
				}

				n = 0;

				LOGGER.info("Voucher scan of [" + t + "]: today's day book is too large to read at once,"
						+ " changes are followed from alteration [" + mark + "] and the reconcile checks the rest");
			}

			// The cursor moves to mark even when no voucher was read.
			com.mibevel.desktop.tally.load.TallyVoucherChangeLoader.saveCursor(conn, t, mark);

			LOGGER.info("Voucher scan of [" + t + "]: whole day read, [" + n
					+ "] vouchers, changes are followed from alteration [" + mark + "]");

			return n;
		}

		// No voucher was altered since the last pass
		if (mark == last) {

			LOGGER.info("Voucher scan of [" + t + "]: no voucher changed in Tally"
					+ " since alteration [" + last + "]");

			return 0;
		}

		long started = System.currentTimeMillis();

		status.beginLoad(tdf.format(new Date()), t);

		int total = 0;
		int pages = 0;

		// Days whose day book is read again after the ranged reads.
		java.util.Set<String> reread = new java.util.LinkedHashSet<>();

		try {

			com.mibevel.desktop.tally.load.TallyVoucherChangeLoader loader =
					new com.mibevel.desktop.tally.load.TallyVoucherChangeLoader();

			// For example, last 100, mark 350 and page 100 give the ranges 100–200, 200–300 and
			// 300–350, which is three requests.
			long page = com.mibevel.desktop.tally.load.TallyVoucherChangeLoader.page();

			// Read the changed vouchers from the cursor in bounded alteration ranges
			// up to Tally's current alteration.
			long after = last;

			while (after < mark) {

				long upto = Math.min(mark, after + page);

				com.mibevel.desktop.tally.load.TallyVoucherChangeLoader.Page p =
						loader.loadRange(c, after, upto);

				pages++;

				for (com.mibevel.common.model.erp.Voucher v : p.vouchers) {

					TransactionManager.log(v);
				}

				total += p.vouchers.size();

				// Fewer vouchers read than Tally returned for the range: today's day
				// book is read again.
				if (p.vouchers.size() < p.received) {

					LOGGER.warn("Voucher scan of [" + t + "]: [" + (p.received - p.vouchers.size())
							+ "] of [" + p.received + "] changed vouchers could not be read,"
							+ " today's day book is read instead");

					// reread is a set, so today is queued once however many ranges fall short.
					// Insertion order sets the order of the re-reads.
					reread.add(sdf.format(new Date()));
				}

				// The fallback dates must be in yyyyMMdd form, because dayOf reads them that way.
				reread.addAll(p.fallbackDates);

				after = upto;

				// Saved per range, a scan that fails later still keeps what it read.
				com.mibevel.desktop.tally.load.TallyVoucherChangeLoader.saveCursor(conn, t, after);
			}

			for (String d : reread) {

				// Vouchers from the re-read day books are added to the same total as the ranged
				// reads.
				total += new com.mibevel.desktop.tally.load.TallyDaybookVoucherLoader()
						.loadDate(dayOf(d), c, LOG_SINK);
			}

			status.endLoad(total, System.currentTimeMillis());
		}
		catch (Exception e) {

			status.failLoad(e.getMessage());

			throw e;
		}

		LOGGER.info("Voucher scan of [" + t + "]: [" + total + "] changed vouchers read"
				+ " for alterations [" + last + "]-[" + mark + "] in [" + pages + "] requests"
				+ (reread.isEmpty() ? "" : ", day book re-read for " + reread)
				+ ", took [" + (System.currentTimeMillis() - started) + "] ms");

		return total;
	}
}
