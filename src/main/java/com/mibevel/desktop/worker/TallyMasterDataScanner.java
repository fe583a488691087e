/*
 * Loads the ledger, stock and godown masters of each Tally company through rows in the local
 * DATA_LOAD_JOBS table, one row per company and job name, and starts the follow-on workers once
 * all three rows of a company are complete. A background thread sleeps for
 * CommonConfigStore.masterInterval() and calls execute each cycle. execute first refreshes the
 * company cache when CompanyCloudTrigger calls for it. For each company it then either moves the
 * three job rows one step forward or runs upkeep and starts the closing, voucher and ERP update
 * workers. Results go to ScannerRegistry under "masters" only when that switch is on.
 */
package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.licence.CompanyCloudTrigger;
import com.mibevel.desktop.common.licence.LicenceSession;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.erp.updates.ErpQueueGuard;
import com.mibevel.desktop.tally.load.LedgerOpeningRefresh;
import com.mibevel.desktop.tally.loader.TallyMasterDataLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyMasterDataScanner {

    private static Log LOGGER = LogFactory.getLog(TallyMasterDataScanner.class);

    /**
     * How long, in whole minutes counted from create_date, an "executing" row may stay before it
     * is put back to "scheduled". Because of the integer division, 45 minutes 59 seconds still
     * counts as 45, so the reset happens from 46 full minutes.
     */
    private static final int MAX_EXEC_MINS = 45;

    /**
     * Static and true while execute is in progress; the thread loop in start keeps cycling only
     * while it reads false.
     */
    private static boolean working = false;

    /**
     * The last time an unmapped Tally company triggered a company cache refresh; used to throttle
     * those refreshes across scanner cycles.
     */
    private static long lastUnmappedRefresh = 0L;

    /**
     * Holds the thread most recently created by start; stop only drops this reference.
     */
    public Thread t = null;
    
    public static final TallyMasterDataScanner INSTANCE = new TallyMasterDataScanner();

    private TallyMasterDataScanner() {
        
    }

    /**
     * Each call builds and starts a new thread, because no enabled flag is checked here as it is
     * in the closing scanners.
     */
    public synchronized void start() {
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!working) {
                    try {
                        ScannerRegistry.INSTANCE.nextRun("masters",
                                System.currentTimeMillis() + CommonConfigStore.masterInterval());
                        Thread.sleep(CommonConfigStore.masterInterval());
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged, and execute then runs at once.
                        LOGGER.error("Error master data worker processing");
                    }
                    execute();
                }
            }
            
        });
        
        t.setName(this.getClass().getName()+" Thread");
        t.start();
    }
    
    public synchronized void stop() {
        if(t != null) {
            t = null;
            System.gc();
        }
    }

    public void execute() {
        // Set before the registry check, so working is true during every run, even when sharing is
        // off.
        working = true;
        // With sharing off, a company whose masters are not yet loaded is skipped entirely. An
        // already loaded company still takes the else branch that starts the other workers, and
        // nothing is reported to the registry.
        boolean sharing = ScannerRegistry.INSTANCE.isOn("masters");
        if (sharing) {
            ScannerRegistry.INSTANCE.started("masters");
        }
        int loading = 0;
        int loadedCount = 0;
        String failure = null;
        try {
        	AppContext ctxt = AppContext.INSTANCE;
        	ctxt.isTallyReady();
            List<Company> onlineCompanies = ctxt.getTallyCompanies();
            // how many Tally companies have no cloud mapping
            int unmapped = 0;
            for (Company company : onlineCompanies) {
                if (company.getMappings() == null || company.getMappings().isEmpty()) {
                    unmapped++;
                }
            }
            // The same timestamp is tested by the throttle check and then stored, so the stored
            // value is exactly the one that passed.
            long nowMs = System.currentTimeMillis();
            // CompanyCloudTrigger decides from Tally readiness, the company count, the unmapped
            // count, whether a licence key is active, the current time and the last refresh time.
            if (CompanyCloudTrigger.scannerShouldRefresh(ctxt.tallyReady, onlineCompanies.size(), unmapped,
                    LicenceSession.activeKey() != null, nowMs, lastUnmappedRefresh)) {
                // The throttle time moves only when there is at least one company, so a refresh
                // made with an empty list does not hold back the next refresh.
                if (onlineCompanies.size() > 0) {
                    // recorded before the refresh, so a failing refresh is throttled too
                    lastUnmappedRefresh = nowMs;
                    LOGGER.info("Tally company has no cloud mapping yet, refreshing the company cache");
                }
                ctxt.refreshCompanyCache();
                // Read again so the loop below works on the companies as they are after the
                // refresh.
                onlineCompanies = ctxt.getTallyCompanies();
            }
	    	 Iterator<Company> iterator = onlineCompanies.iterator();
    	     while(iterator.hasNext()) {
    	        Company company = iterator.next();

    	        // after an upgrade, schedule a re-read of the company's masters if needed
    	        if (sharing && ctxt.tallyReady) {
    	            MasterReloadOnUpgrade.maybeSchedule(ActiveConnectionFactory.getLongRunningLocalConnection(), company.getName());
    	        }
    	        // fetch any voucher types the cloud asked for
    	        if (sharing) {
    	            VoucherTypeLoadJob.tick(ActiveConnectionFactory.getLongRunningLocalConnection(), company,
    	                ctxt.tallyReady, System.currentTimeMillis());
    	        }

    	        // Checked before the process methods run, so a company whose jobs finish in this
    	        // cycle reaches the else branch only on the next one. For a new company, cycle one
    	        // inserts three "scheduled" rows, cycle two runs each load and marks it
    	        // "complete", and cycle three finds all three complete.
    	        boolean mloaded = isMasterDataLoaded(company);
    	        if(mloaded || sharing) {
    	            if(!mloaded) {
    	                loading++;
    	                // Asked only for companies whose masters are not yet loaded. When it is
    	                // true, the begin and end calls below bracket all three job steps.
    	                boolean reread = MasterReloadOnUpgrade.rereadPending(
    	                        ActiveConnectionFactory.getLongRunningLocalConnection(), company.getName());
    	                // a re-read may re-insert masters that are already in the cloud
    	                if (reread) {
    	                    ErpQueueGuard.begin();
    	                }
    	                // The three jobs are advanced in this order, and each one catches its own
    	                // exceptions. The finally runs ErpQueueGuard.end whenever begin was
    	                // called, even if a step throws.
    	                try {
    	                    processLedgerLoadJob(company, "ledgerDataLoadJob");

    	                    processStockLoadJob(company, "stockDataLoadJob");

    	                    processGodownLoadJob(company, "godownDataLoadJob");
    	                } finally {
    	                    if (reread) {
    	                        ErpQueueGuard.end();
    	                    }
    	                }
    	            } else {
    	                // Called on every cycle for a loaded company, whatever the sharing switch.
    	                MasterReloadOnUpgrade.finish(
    	                        ActiveConnectionFactory.getLongRunningLocalConnection(), company.getName());
    	                // keep the ledger-opening snapshot fresh
    	                if (sharing && ctxt.tallyReady) {
    	                    LedgerOpeningRefresh.maybeRefresh(company.getName(), System.currentTimeMillis());
    	                }
                        // The two closing scanners ignore start while they are enabled. So
                        // repeating these calls on every cycle and for every loaded company adds
                        // no threads to them.
                        AppContext.INSTANCE.masterDataLoaded = true;
                        loadedCount++;

                        // put ledger closing balance job in generation..
                        TallyLedgerClosingBalanceScanner.INSTANCE.start();

                        // put godown closing job in generation
                        TallyGodownClosingScanner.INSTANCE.start();

                        // put daily voucher job in generation
                        TallyDailyVoucherScanner.INSTANCE.start();

                        // put cloud to tally worker in generation
                        TallyVoucherLoadProcessor.INSTANCE.start();

                        ERPUpdateProcessor.INSTANCE.start();
    	            }
    	     	}
    	     }
		} catch (Exception exception) {
		    failure = "The master scan failed: " + exception.getMessage();
		    LOGGER.error("Master data load scheduling failed", exception);
		}
        if (sharing) {
            // A loading company decides the message. Loading 1 with loadedCount 2 gives "ok" and
            // "Loading the masters of 1 company from Tally". Loading 0 with loadedCount 2 reports
            // that masters are loaded, and both at 0 gives "nothing"; any caught exception makes
            // it "failed".
            ScannerRegistry.INSTANCE.finished("masters",
                    failure != null ? "failed" : ((loading + loadedCount) > 0 ? "ok" : "nothing"),
                    failure != null ? failure : (loading > 0
                            ? "Loading the masters of " + loading + (loading == 1 ? " company" : " companies") + " from Tally"
                            : loadedCount > 0 ? "Masters are loaded; changes are sent with the vouchers"
                            : "No company is open in Tally"));
        }
	    // Reached after the catch, so an Exception thrown in the body still resets working.
	    working = false;
	}

    /**
     * True only when ledgerDataLoadJob, stockDataLoadJob and godownDataLoadJob each have a
     * "complete" row for the company name. They are checked in that order, and each query runs
     * only if the previous one found a row. Any exception is logged and yields false, so a
     * database error makes the company count as not loaded.
     */
    public static boolean isMasterDataLoaded(Company company) {
        boolean loaded = false;
        try {
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            String sql = "SELECT * FROM DATA_LOAD_JOBS WHERE name='ledgerDataLoadJob' AND tenant_name=? AND status='complete'";
            PreparedStatement stmtl = conn.prepareStatement(sql);
            stmtl.setString(1, company.getName());
            ResultSet rsl = stmtl.executeQuery();
            if(rsl.next()) {
                sql = "SELECT * FROM DATA_LOAD_JOBS WHERE name='stockDataLoadJob' AND tenant_name=? AND status='complete'";
                PreparedStatement stmts = conn.prepareStatement(sql);
                stmts.setString(1, company.getName());
                ResultSet rss = stmts.executeQuery();
                if(rss.next()) {
                    sql = "SELECT * FROM DATA_LOAD_JOBS WHERE name='godownDataLoadJob' AND tenant_name=? AND status='complete'";
                    PreparedStatement stmtg = conn.prepareStatement(sql);
                    stmtg.setString(1, company.getName());
                    ResultSet rsg = stmtg.executeQuery();
                    if(rsg.next()) {
                        loaded = true;
                    }
                    rsg.close();
                    stmtg.close();
                }
                rss.close();
                stmts.close();
            }
            rsl.close();
            stmtl.close();
        } catch (Exception e) {
            LOGGER.error("Error in fetching master data load status", e);
        }
        return loaded;
    }
    
    /**
     * Moves the company's job row named jn one step per call, and does nothing unless Tally is
     * ready. With no row, one is inserted as "scheduled". A "scheduled" row becomes "executing",
     * the ledgers load through TallyMasterDataLoader, and the row becomes "complete". An "error"
     * row or an over-age "executing" row goes back to "scheduled", and a "complete" row is left as
     * is.
     */
    private void processLedgerLoadJob(Company company, String jn) {
    	AppContext ctxt = AppContext.INSTANCE;
    	if(ctxt.tallyReady) {
	        Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
	        try {
		        String sql = "SELECT * FROM DATA_LOAD_JOBS WHERE name=? AND tenant_name=?";
		        PreparedStatement stmt = conn.prepareStatement(sql);
		        stmt.setString(1, jn);
		        stmt.setString(2, company.getName());
		        ResultSet rs = stmt.executeQuery();
		        if(rs.next()) {
		            String status = rs.getString("status");
		            if(status.equalsIgnoreCase("executing")) {
		                Timestamp cstamp = rs.getTimestamp("create_date");
		                long currTime = System.currentTimeMillis();
		                long startTime = cstamp.getTime();
		                // Example: a create_date 50 minutes 30 seconds ago gives 3,030,000 ms,
		                // then 3,030 s, then 50 whole minutes. That is above 45, so the row is set
		                // back to "scheduled" and reloaded on a later cycle.
		                long execTime = ((currTime - startTime) / 1000) / 60;
		                if(execTime > MAX_EXEC_MINS) {
		                    PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
		                    ps.setString(1, "scheduled");
		                    ps.setLong(2, rs.getLong("id"));
		                    ps.execute();
		                    ps.close();
		                }
		            } else if(status.equalsIgnoreCase("scheduled")) {
		                // The row is marked "executing" before the load. A cycle that meets it
		                // while the load is still unfinished therefore applies the age check
		                // instead of starting a second load.
		                PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=? WHERE id=?");
		                ps.setString(1, "executing");
		                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		                ps.setLong(3, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		                
		                TallyMasterDataLoader.loadLedgers(company, jn);
		
		                // Reached only if loadLedgers returns without throwing; otherwise the
		                // catch below resets the row.
		                ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=start_date, end_date=? WHERE id=?");
		                ps.setString(1, "complete");
		                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		                ps.setLong(3, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		            } else if(status.equalsIgnoreCase("error")) {
		                PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
		                ps.setString(1, "scheduled");
		                ps.setLong(2, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		            } else if(status.equals("complete")) {
		                
		            }
		        } else {
		            PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
		            ps.setString(1, jn);
		            ps.setString(2, "scheduled");
		            ps.setString(3, company.getName());
		            ps.execute();
		            ps.close();
		        }
		        
		        rs.close();
		        stmt.close();
	        } catch(Exception e) {
	        	// Any failure, including one inside the load, sets the row for this name and
	        	// tenant back to "scheduled", so the next cycle starts the job again. A failure of
	        	// that reset is dropped.
	        	LOGGER.error("Error in processing ledger data load [" + e.getMessage() + "]");
	            PreparedStatement ps = null;
	            try {
		            ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE name=? AND tenant_name=?");
		            ps.setString(1, "scheduled");
		            ps.setString(2, jn);
		            ps.setString(3, company.getName());
		            ps.execute();
		            ps.close();
	            } catch(Exception sE) {
	            	// ignore
	            }
	        }
    	}
	}

    /**
     * Moves the stock job row forward in the same way as processLedgerLoadJob, loading through
     * TallyMasterDataLoader.loadStock. No branch handles "complete", so such a row is left
     * untouched.
     */
    private void processStockLoadJob(Company company, String jn) {
    	AppContext ctxt = AppContext.INSTANCE;
    	if(ctxt.tallyReady) {
		    Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
		    try {
		        String sql = "SELECT * FROM DATA_LOAD_JOBS WHERE name=? AND tenant_name=?";
		        PreparedStatement stmt = conn.prepareStatement(sql);
		        stmt.setString(1, jn);
		        stmt.setString(2, company.getName());
		        ResultSet rs = stmt.executeQuery();
		        if(rs.next()) {
		            String status = rs.getString("status");
		            if(status.equalsIgnoreCase("executing")) {
		                Timestamp cstamp = rs.getTimestamp("create_date");
		                long currTime = System.currentTimeMillis();
		                long startTime = cstamp.getTime();
		                long execTime = ((currTime - startTime) / 1000) / 60;
		                if(execTime > MAX_EXEC_MINS) {
		                    PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date WHERE id=?");
		                    ps.setString(1, "scheduled");
		                    ps.setLong(2, rs.getLong("id"));
		                    ps.execute();
		                    ps.close();
		                }
		            } else if(status.equalsIgnoreCase("scheduled")) {
		                PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=? WHERE id=?");
		                ps.setString(1, "executing");
		                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		                ps.setLong(3, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		                
		                TallyMasterDataLoader.loadStock(company, jn);
		
		                ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=start_date, end_date=? WHERE id=?");
		                ps.setString(1, "complete");
		                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		                ps.setLong(3, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		            } else if(status.equalsIgnoreCase("error")) {
		                PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
		                ps.setString(1, "scheduled");
		                ps.setLong(2, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		            }
		        } else {
		            PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
		            ps.setString(1, jn);
		            ps.setString(2, "scheduled");
		            ps.setString(3, company.getName());
		            ps.execute();
		            ps.close();
		        }
		        
		        rs.close();
		        stmt.close();
	        } catch(Exception e) {
	        	// The row is reset to "scheduled" here, which also covers an exception thrown by
	        	// loadStock after the row was marked "executing".
	        	LOGGER.error("Stock data loading failed [" + e.getMessage() + "]");
	            PreparedStatement ps = null;
	            try {
		            ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE name=? AND tenant_name=?");
		            ps.setString(1, "scheduled");
		            ps.setString(2, jn);
		            ps.setString(3, company.getName());
		            ps.execute();
		            ps.close();
	            } catch(Exception sE) {
	            	// ignore
	            }
	        }
    	}
    }

    /**
     * Moves the godown job row forward in the same way as processLedgerLoadJob, loading through
     * TallyMasterDataLoader.loadGodowns. This is the last of the three jobs that
     * isMasterDataLoaded requires.
     */
    private void processGodownLoadJob(Company company, String jn) {
    	AppContext ctxt = AppContext.INSTANCE;
    	if(ctxt.tallyReady) {
		    Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
		    try {
		        String sql = "SELECT * FROM DATA_LOAD_JOBS WHERE name=? AND tenant_name=?";
		        PreparedStatement stmt = conn.prepareStatement(sql);
		        stmt.setString(1, jn);
		        stmt.setString(2, company.getName());
		        ResultSet rs = stmt.executeQuery();
		        if(rs.next()) {
		            String status = rs.getString("status");
		            if(status.equalsIgnoreCase("executing")) {
		                Timestamp cstamp = rs.getTimestamp("create_date");
		                long currTime = System.currentTimeMillis();
		                long startTime = cstamp.getTime();
		                long execTime = ((currTime - startTime) / 1000) / 60;
		                if(execTime > MAX_EXEC_MINS) {
		                    PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date WHERE id=?");
		                    ps.setString(1, "scheduled");
		                    ps.setLong(2, rs.getLong("id"));
		                    ps.execute();
		                    ps.close();
		                }
		            } else if(status.equalsIgnoreCase("scheduled")) {
		                PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=? WHERE id=?");
		                ps.setString(1, "executing");
		                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		                ps.setLong(3, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		                
		                TallyMasterDataLoader.loadGodowns(company, jn);
		
		                ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=?, create_date=create_date, start_date=start_date, end_date=? WHERE id=?");
		                ps.setString(1, "complete");
		                ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		                ps.setLong(3, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		            } else if(status.equalsIgnoreCase("error")) {
		                PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
		                ps.setString(1, "scheduled");
		                ps.setLong(2, rs.getLong("id"));
		                ps.execute();
		                ps.close();
		            } else if(status.equals("complete")) {
		                
		            }
		        } else {
		            PreparedStatement ps = conn.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
		            ps.setString(1, jn);
		            ps.setString(2, "scheduled");
		            ps.setString(3, company.getName());
		            ps.execute();
		            ps.close();
		        }
		        
		        rs.close();
		        stmt.close();
	        } catch(Exception e) {
	        	// Resetting to "scheduled" means a failed godown load keeps this company out of
	        	// the loaded branch until a later cycle completes it.
	        	LOGGER.error("Godown data loading failed [" + e.getMessage() + "]");
	            PreparedStatement ps = null;
	            try {
		            ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE name=? AND tenant_name=?");
		            ps.setString(1, "scheduled");
		            ps.setString(2, jn);
		            ps.setString(3, company.getName());
		            ps.execute();
		            ps.close();
	            } catch(Exception sE) {
	            	// ignore
	            }
	        }
    	}
	}

    /**
     * Returns the static flag, which is true while execute runs on any thread.
     */
    public static boolean isWorking() {
        return working;
    }
}
