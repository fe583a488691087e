package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.context.VoucherLoadStatus;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.desktop.tally.load.TallyDaybookVoucherLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transactions: processing queued tasks from the Voucher load queue.
 */
public class TallyVoucherLoadProcessor {

	private static Log LOGGER = LogFactory.getLog(TallyVoucherLoadProcessor.class);

	/**
	 * The queue holds dates as yyyyMMdd text; the loader is given them re-rendered as dd-MM-yyyy.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat tdf = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Rows still 'executing' are put back to 'scheduled' once a cycle has run longer than this.
	 */
	private static final int MAX_EXEC_MINS = 45;

	private final VoucherLoadStatus status = VoucherLoadStatus.INSTANCE;

	private boolean enabled = false;

	private static boolean working = false;

	public Thread t = null;

	public static final TallyVoucherLoadProcessor INSTANCE = new TallyVoucherLoadProcessor();

	private TallyVoucherLoadProcessor() {
	}

	/**
	 * Starts the scheduler
	 */
	public synchronized void start() {
		// Guards against starting a second thread while one is enabled.
		if (!enabled) {
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!working) {
						execute();

						// Sleep for configured interval
						try {
							Thread.sleep(CommonConfigStore.enqueuedVoucherInterval());
						} catch (InterruptedException e) {
							LOGGER.error("Error in voucher queue processing");
						}
					}
				}
			});

			t.setName(getClass().getName() + " Thread");
			t.start();
			enabled = true;
		}
	}

	public void stop() {
		if (t != null) {
			enabled = false;
			t = null;
			System.gc();
		}
	}

	private void execute() {
		// Static, so isWorking() reports a cycle in progress to other classes.
		working = true;

		// Log the start time of the job
		Date startDate = new Date();
		long startTime = startDate.getTime();
		// Used only to log when the next cycle is expected.
		long endTime = startTime + CommonConfigStore.enqueuedVoucherInterval();
		Date endDate = new Date(endTime);

		LOGGER.info("TallyVoucher load started. [" + startDate + "]");
		status.startCycle();

		AppContext ctxt = AppContext.INSTANCE;
		try {
			// The load needs Tally to be running and ready.
			if (ctxt.tallyReady) {
				List<Company> onlineCompanies = ctxt.getOnlineCompanies();

				Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();

				// Goes false as soon as one queued date is taken, so the outer loop stops after
				// that company. At most one company's queue is worked per cycle.
				boolean proceed = true;
				Iterator<Company> iterator = onlineCompanies.iterator();
				while (iterator.hasNext() && proceed) {
					// Try cleaning up the memory in each loop
					System.gc();

					Company c = iterator.next();

					/*
					 * A company whose masters may not be loaded yet keeps its vouchers
					 * waiting in the queue.
					 */
					if (!MasterLoadGate.mayLoadVouchers(c.getName())) {
						status.waitingForMasters();
						continue;
					}
					status.mastersOpen();

					// Newest date first.
					PreparedStatement stmt = conn.prepareStatement("SELECT * FROM VOUCHER_LOAD_QUEUE WHERE tenant_name=?"
							+ " AND status='scheduled' ORDER BY date_stamp DESC");
					stmt.setString(1, c.getName());
					ResultSet rs = stmt.executeQuery();
					while (rs.next()) {
						// Log the start time of the processing
						long processingStartTime = System.currentTimeMillis();

						long id = rs.getLong("id");

						// The load date
						String dtxt = rs.getString("date_txt");
						Date loadDate = sdf.parse(dtxt);
						String ldtstr = tdf.format(loadDate);

						proceed = false;

						// Execute the load
						LOGGER.info(
								"Executing voucher load for company [" + c.getName() + "] with date [" + ldtstr + "]");

						// Update the status of the task to 'executing'
						PreparedStatement ps = conn.prepareStatement(
								"UPDATE VOUCHER_LOAD_QUEUE SET status=?, vcnt=?, create_date=create_date WHERE id=?");
						ps.setString(1, "executing");
						// -1 marks a load in progress with no count yet; it is replaced by the
						// real count on completion.
						ps.setInt(2, -1);
						ps.setLong(3, id);
						// Execute the local database update
						ps.execute();

						// Report the date being loaded and count the vouchers that arrive
						status.beginLoad(ldtstr, c.getName());
						final List<Voucher> vouchers = new ArrayList<>();
						final int[] loadedCount = new int[] { 0 };
						// A failure is reported to the status and rethrown, ending the whole
						// cycle. The row stays 'executing' until the recovery below resets it.
						try {
							TallyDaybookVoucherLoader loader = new TallyDaybookVoucherLoader();
							loader.loadDate(ldtstr, c, new Consumer<Voucher>() {

								@Override
								public void accept(Voucher v) {
									TransactionManager.log(v);
									loadedCount[0]++;
								}
							});
						} catch (Exception e) {
							status.failLoad(e.getMessage());
							throw e;
						}
						status.endLoad(loadedCount[0], System.currentTimeMillis());

						// Pause between one date and the next; set by tally.firstsync.pause.ms.
						try {
							// Defaults to 20000 ms; a negative property value is clamped to 0. An
							// interrupt keeps the thread's interrupt flag set.
							Thread.sleep(Math.max(0l, java.lang.Long.getLong("tally.firstsync.pause.ms", 20000l)));
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						}

						// Update the status of the task to 'complete'
						ps.setString(1, "complete");
						ps.setInt(2, loadedCount[0]);
						ps.setLong(3, id);
						// Execute the local database update
						ps.execute();
						ps.close();

						// Log the time of the intermediate processing
						long intermediateProcessingTime = System.currentTimeMillis();
						long diffIntermediate = ((intermediateProcessingTime - processingStartTime) / (1000));
						LOGGER.info("Vouchers load processed for date[" + ldtstr + "] is [" + loadedCount[0]
								+ "] vouchers in [" + diffIntermediate + "] secs.");

						// Log the time of the processing
						long processingEndTime = System.currentTimeMillis();
						long processingSecs = ((processingEndTime - processingStartTime) / (1000));
						LOGGER.info("Total processing time for [" + loadedCount[0] + "] vouchers in date [" + ldtstr
								+ "] is [" + processingSecs + "] secs.");
						LOGGER.info("=========================================");
					}
					rs.close();
					stmt.close();

					// Now perform recovery
					PreparedStatement eps = conn.prepareStatement(
							"UPDATE VOUCHER_LOAD_QUEUE SET status=?, create_date=create_date WHERE id=?");
					PreparedStatement estmt = conn.prepareStatement(
							"SELECT * FROM VOUCHER_LOAD_QUEUE WHERE tenant_name=? AND status='executing'");
					estmt.setString(1, c.getName());
					ResultSet ers = estmt.executeQuery();
					while (ers.next()) {
						// Measured from this cycle's start, not from the row. Example: 46 minutes
						// into the cycle, every 'executing' row of this company goes back to
						// 'scheduled'.
						long et = (System.currentTimeMillis() - startTime) / (1000 * 60);
						if (et > MAX_EXEC_MINS) {
							// Can restart the queue since it is taking too long
							eps.setString(1, "scheduled");
							eps.setLong(2, ers.getLong("id"));
							eps.execute();
						}
					}
					ers.close();
					estmt.close();
					eps.close();

					// Finally, cleanup the memory
					System.gc();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Voucher queue processing job failed", e);
		}

		// Log the completion of the load
		status.finishCycle(System.currentTimeMillis());
		LOGGER.info("TallyVoucher load processor completed. Next run [" + endDate + "]");

		working = false;
	}

	public static boolean isWorking() {
		return working;
	}
}
