/*
 * Refreshes stock, ledger and godown master data from Tally for each online company, and tracks
 * each refresh as a row in DATA_LOAD_JOBS. start() launches one thread that calls execute() and
 * then sleeps for the configured interval between passes. execute() walks the online companies and
 * runs the three job handlers in a fixed order; each handler moves its row from 'scheduled'
 * through 'executing' to 'complete' and calls TallyMasterDataLoader synchronously. The static
 * working flag is set for the length of a pass and is read by isWorking() and by the thread's loop
 * condition. The rows use recurring job names, so they are separate from the rows that
 * MasterLoadGate and MasterReloadOnUpgrade read and reset.
 */
package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.tally.loader.TallyMasterDataLoader;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecurringMasterDataWorker {
	private static Log LOGGER = LogFactory.getLog(RecurringMasterDataWorker.class);
	/**
	 * Compared with a strict > against whole minutes since create_date, so an 'executing' row is
	 * reset only once it is at least six whole minutes old.
	 */
	private static final int MAX_EXEC_MINS = 5;
	/**
	 * Keeps start() from launching a second thread; stop() clears it again.
	 */
	private boolean enabled = false;
	/**
	 * Static, so every caller of execute() and isWorking() shares it; it is true only between the
	 * start and the end of a pass.
	 */
	private static boolean working = false;
	public Thread t = null;
	public static final RecurringMasterDataWorker INSTANCE = new RecurringMasterDataWorker();

	private RecurringMasterDataWorker() {

	}

	/**
	 * Synchronized together with the enabled check, so two concurrent calls cannot both build a
	 * thread.
	 */
	public synchronized void start() {
		if (!enabled) {
			this.t = new Thread(new Runnable() {
				public void run() {
					// execute() sets working back to false before it returns, so on this thread
					// the condition holds again after every pass. It reads false only if another
					// thread is inside execute() at the moment of the check.
					while (!RecurringMasterDataWorker.working) {
						execute();
						try {
							// The interval is read again on every pass, so a changed setting takes
							// effect after the current sleep.
							Thread.sleep(CommonConfigStore.recurringMasterInterval());
						} catch (InterruptedException e) {
							// An interrupted sleep is only logged, and the loop goes on to the
							// next pass.
							LOGGER.error("Error master data worker processing");
						}
					}
				}
			});
			t.setName(this.getClass().getName() + " Thread");
			t.start();
			enabled = true;
		}
	}

	/**
	 * Clears enabled and the thread reference, so a later start() builds a fresh thread.
	 */
	public void stop() {
		if (t != null) {
			enabled = false;
			t = null;
			System.gc();
		}
	}

	/**
	 * Runs one pass synchronously on the calling thread; the worker thread calls it, and because
	 * it is public it can also be called directly.
	 */
	public void execute() {
		working = true;
		LOGGER.info("Recurring Master data load scanner started...");
		try {
			AppContext ctxt = AppContext.INSTANCE;
			List<Company> onlineCompanies = ctxt.getOnlineCompanies();
			for (Iterator<Company> iterator = onlineCompanies.iterator(); iterator.hasNext();) {
				Company company = iterator.next();
				// A connection is fetched for each company and handed to the three handlers, which
				// run in this order: stock, then ledgers, then godowns.
				java.sql.Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
				processRecurringStockLoadJob(conn, company, "recurringStockDataLoadJob");
				processRecurringLedgerLoadJob(conn, company, "recurringLedgerDataLoadJob");
				processRecurringGodownLoadJob(conn, company, "recurringGodownDataLoadJob");
			}
		} catch (Exception e) {
			// The handlers catch their own exceptions, so this covers the company lookup and the
			// connection fetch. Reaching it ends the pass for the remaining companies.
			LOGGER.error("Master data load scheduling failed", e);
		}
		LOGGER.info("Recurring Master data load scanner completed...");
		// Reached after a failure as well, because the catch above does not rethrow.
		working = false;
	}

	// a 'scheduled' job is set to 'executing', the load runs, then it is set to 'complete'
	private void processRecurringStockLoadJob(Connection conn, Company company, String jobName) {
		AppContext ctxt = AppContext.INSTANCE;
		// While Tally is not ready, nothing is read or written, and the job row keeps its status
		// until a later pass.
		if (ctxt.tallyReady) {
			try {
				java.sql.PreparedStatement stmt = conn.prepareStatement(
						"SELECT * FROM DATA_LOAD_JOBS WHERE name=? AND tenant_name=?");
				stmt.setString(1, jobName);
				stmt.setString(2, company.getName());
				java.sql.ResultSet rs = stmt.executeQuery();
				// Only the first matching row is acted on. A 'complete' row, or any status not
				// matched below, is left unchanged.
				if (rs.next()) {
					String status = rs.getString("status");
					// A null status throws here; the catch below then sets the job back to
					// 'scheduled'.
					if (status.equalsIgnoreCase("executing")) {
						java.sql.Timestamp cstamp = rs.getTimestamp("create_date");
						long currTime = System.currentTimeMillis();
						long startTime = cstamp.getTime();
						// Whole minutes since create_date, truncated. A row created 5 min 59 s ago
						// gives 5 and is left alone; one created 6 min 10 s ago gives 6 and goes
						// back to 'scheduled', to run on the next pass.
						long execTime = ((currTime - startTime) / 1000) / 60;
						if (execTime > MAX_EXEC_MINS) {
							java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
							ps.setString(1, "scheduled");
							ps.setLong(2, rs.getLong("id"));
							ps.execute();
							ps.close();
						}
					} else if (status.equalsIgnoreCase("scheduled")) {
						// create_date=create_date keeps the column used for the age check above as
						// it is, while start_date records when this run began.
						java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=? WHERE id=?");
						ps.setString(1, "executing");
						ps.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
						ps.setLong(3, rs.getLong("id"));
						ps.execute();
						ps.close();

						// Runs synchronously. If it throws, the completion update below is skipped
						// and the catch sets the job back to 'scheduled', so the load is retried
						// on the next pass.
						TallyMasterDataLoader.loadStock(company, jobName);

						ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=start_date, end_date=? WHERE id=?");
						ps.setString(1, "complete");
						ps.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
						ps.setLong(3, rs.getLong("id"));
						ps.execute();
						ps.close();
					} else if (status.equalsIgnoreCase("error")) {
						// error rows are eligible again on the next pass
						java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
						ps.setString(1, "scheduled");
						ps.setLong(2, rs.getLong("id"));
						ps.execute();
						ps.close();
					}
				} else {
					// There is no row yet for this job and tenant, so one is inserted as
					// 'scheduled'; the load itself first runs on the following pass.
					java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
					ps.setString(1, jobName);
					ps.setString(2, "scheduled");
					ps.setString(3, company.getName());
					ps.execute();
					ps.close();
				}
				rs.close();
				stmt.close();

			} catch (Exception e) {
				LOGGER.error("Error in recurring stock data load [" + e.getMessage() + "]");
				try {
					// The reset matches on name and tenant rather than id, so every row of this
					// job for the tenant goes back to 'scheduled'. A failure of this reset is
					// swallowed.
					java.sql.PreparedStatement ps = conn
							.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE name=? AND tenant_name=?");
					ps.setString(1, "scheduled");
					ps.setString(2, jobName);
					ps.setString(3, company.getName());
					ps.execute();
					ps.close();
				} catch (Exception e1) {
					// ignore the exceptions in cleanup code
				}
			}
		}
	}

	// same handling as the stock job
	private void processRecurringLedgerLoadJob(Connection conn, Company company, String jobName) {
		AppContext ctxt = AppContext.INSTANCE;
		if (ctxt.tallyReady) {
			try {
				java.sql.PreparedStatement stmt = conn.prepareStatement(
						"SELECT * FROM DATA_LOAD_JOBS WHERE name=? AND tenant_name=?");
				stmt.setString(1, jobName);
				stmt.setString(2, company.getName());
				java.sql.ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					String status = rs.getString("status");
					if (status.equalsIgnoreCase("executing")) {
						java.sql.Timestamp cstamp = rs.getTimestamp("create_date");
						long currTime = System.currentTimeMillis();
						long startTime = cstamp.getTime();
						long execTime = ((currTime - startTime) / 1000) / 60;
						if (execTime > MAX_EXEC_MINS) {
							java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
							ps.setString(1, "scheduled");
							ps.setLong(2, rs.getLong("id"));
							ps.execute();
							ps.close();
						}
					} else if (status.equalsIgnoreCase("scheduled")) {
						java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=? WHERE id=?");
						ps.setString(1, "executing");
						ps.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
						ps.setLong(3, rs.getLong("id"));
						ps.execute();
						ps.close();

						// Called with recurringLedgerDataLoadJob from execute(), so completing it
						// does not touch the ledgerDataLoadJob row that MasterLoadGate and
						// MasterReloadOnUpgrade check.
						TallyMasterDataLoader.loadLedgers(company, jobName);

						ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=start_date, end_date=? WHERE id=?");
						ps.setString(1, "complete");
						ps.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
						ps.setLong(3, rs.getLong("id"));
						ps.execute();
						ps.close();
					} else if (status.equalsIgnoreCase("error")) {
						// error rows are eligible again on the next pass
						java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
						ps.setString(1, "scheduled");
						ps.setLong(2, rs.getLong("id"));
						ps.execute();
						ps.close();
					}
				} else {
					java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
					ps.setString(1, jobName);
					ps.setString(2, "scheduled");
					ps.setString(3, company.getName());
					ps.execute();
					ps.close();
				}
				rs.close();
				stmt.close();

			} catch (Exception e) {
				LOGGER.error("Recurring ledger data load error [" + e.getMessage() + "]");
				try {
					// As in the stock handler, the reset covers every row of this job name for the
					// tenant, not just the id that was read.
					java.sql.PreparedStatement ps = conn
							.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE name=? AND tenant_name=?");
					ps.setString(1, "scheduled");
					ps.setString(2, jobName);
					ps.setString(3, company.getName());
					ps.execute();
					ps.close();
				} catch (Exception e1) {
					// ignore the exceptions in cleanup code
				}
			}
		}
	}

	// same handling as the stock job
	private void processRecurringGodownLoadJob(Connection conn, Company company, String jobName) {
		AppContext ctxt = AppContext.INSTANCE;
		if (ctxt.tallyReady) {
			try {
				java.sql.PreparedStatement stmt = conn.prepareStatement(
						"SELECT * FROM DATA_LOAD_JOBS WHERE name=? AND tenant_name=?");
				stmt.setString(1, jobName);
				stmt.setString(2, company.getName());
				java.sql.ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					String status = rs.getString("status");
					if (status.equalsIgnoreCase("executing")) {
						java.sql.Timestamp cstamp = rs.getTimestamp("create_date");
						long currTime = System.currentTimeMillis();
						long startTime = cstamp.getTime();
						long execTime = ((currTime - startTime) / 1000) / 60;
						if (execTime > MAX_EXEC_MINS) {
							java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
							ps.setString(1, "scheduled");
							ps.setLong(2, rs.getLong("id"));
							ps.execute();
							ps.close();
						}
					} else if (status.equalsIgnoreCase("scheduled")) {
						java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=? WHERE id=?");
						ps.setString(1, "executing");
						ps.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
						ps.setLong(3, rs.getLong("id"));
						ps.execute();
						ps.close();

						// Runs last in each company's pass, after the stock and ledger loads have
						// finished or failed.
						TallyMasterDataLoader.loadGodowns(company, jobName);

						ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=start_date, end_date=? WHERE id=?");
						ps.setString(1, "complete");
						ps.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
						ps.setLong(3, rs.getLong("id"));
						ps.execute();
						ps.close();
					} else if (status.equalsIgnoreCase("error")) {
						// error rows are eligible again on the next pass
						java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
						ps.setString(1, "scheduled");
						ps.setLong(2, rs.getLong("id"));
						ps.execute();
						ps.close();
					}
				} else {
					java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
					ps.setString(1, jobName);
					ps.setString(2, "scheduled");
					ps.setString(3, company.getName());
					ps.execute();
					ps.close();
				}
				rs.close();
				stmt.close();

			} catch (Exception e) {
				LOGGER.error("Recurring godown data load error [" + e.getMessage() + "]");
				try {
					java.sql.PreparedStatement ps = conn
							.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE name=? AND tenant_name=?");
					ps.setString(1, "scheduled");
					ps.setString(2, jobName);
					ps.setString(3, company.getName());
					ps.execute();
					ps.close();
				} catch (Exception e1) {
					// ignore the exceptions in cleanup code
				}
			}
		}
	}

	/**
	 * Returns the shared flag that execute() holds true for the length of a pass, so callers can
	 * tell whether a scan is running right now.
	 */
	public static boolean isWorking() {
		return RecurringMasterDataWorker.working;
	}

}
