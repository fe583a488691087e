/*
 * Runs a background thread that repeatedly pushes local company data to the cloud, one cycle at a
 * time. start() loops calling execute() and then sleeping for the configured interval, and
 * wakeNow() can cut that sleep short. Each cycle walks the configured companies and their
 * connected mappings. For each one it registers the company if pending, runs the ordered master
 * steps built by masterSteps() through syncMasters() and flushMasters(), then drains queued
 * vouchers through sendPending() and postBatch(), holding back those the gate rejects. Per-company
 * failure flags and log-once sets are instance state shared across these methods, while the static
 * pusher, voucherPusher and voucherStore hooks carry the actual cloud and database calls.
 */
package com.mibevel.desktop.sync.worker;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.org.Organization;
import com.mibevel.desktop.common.company.CompanyConfigSync;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.erp.updates.DefaultMastersPuller;
import com.mibevel.desktop.processing.buffer.InstantTransactionSynchronizer;
import com.mibevel.desktop.tally.batch.StockBatchEntry;
import com.mibevel.desktop.tally.batch.StockBatchRegistry;
import com.mibevel.desktop.tally.data.registry.GodownManager;
import com.mibevel.desktop.tally.data.registry.GodownStockManager;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.data.registry.StockGroupManager;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.data.registry.StockUnitManager;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.desktop.util.VoucherTypeEntry;
import com.mibevel.desktop.util.VoucherTypes;
import com.mibevel.platform.data.load.CompanyApiHandler;
import com.mibevel.platform.data.load.MasterApiHandler;
import com.mibevel.platform.data.load.StockBatchApiHandler;
import com.mibevel.platform.data.load.VoucherApiHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudSyncProcessor {

	private static Log LOGGER = LogFactory.getLog(CloudSyncProcessor.class);
	/**
	 * The run loop keeps going while this is true; only stop() clears it.
	 */
	private boolean enabled = true;
	private boolean syncPending = false;
	/**
	 * True while execute() runs; the loop then polls every 5 seconds instead of starting another
	 * cycle, and wakeNow() does nothing.
	 */
	private boolean working = false;
	/**
	 * The worker thread, null before start() and after stop(); wakeNow() reads it to interrupt the
	 * sleep.
	 */
	public Thread t=null;
	
	// the live processor and when it last finished a cycle
	private static volatile CloudSyncProcessor live = null;
	/**
	 * Epoch milliseconds at which execute() last finished, 0 until the first cycle ends.
	 */
	private static volatile long lastRunAt = 0L;
	private static volatile int lastMapped = -1;
	
	public static long lastRunAt() {
		return lastRunAt;
	}
	
	// connected mappings seen on the last cycle; -1 until one has run
	public static int lastMapped() {
		return lastMapped;
	}
	
	// cuts the sync thread's wait short, unless a cycle is running
	public static void wakeNow() {
		// The volatile field is read once, so the checks and the interrupt below use the same
		// processor and thread.
		CloudSyncProcessor p = live;
		Thread th = p == null ? null : p.t;
		if(p != null && th != null && !p.working) {
			// The flag is set before the interrupt so the run loop's catch can tell a requested
			// wake from any other interrupt.
			p.wakeRequested = true;
			th.interrupt();
		}
	}
	
	/**
	 * Set by wakeNow() and cleared by the run loop when it swallows the matching interrupt.
	 */
	private volatile boolean wakeRequested = false;
	
	/**
	 * Reset for each company; set by syncStockBatches() or flushMasters() when any master row
	 * fails, and drives the one-time failed-batch log.
	 */
	private boolean cycleFailed = false;
	/**
	 * Reset for each company; set when cloud registration of the company throws, which then holds
	 * voucher types and vouchers for this cycle.
	 */
	private boolean companyFailed = false;
	/**
	 * Company names already logged as having a failed master batch, so the message repeats only
	 * after a clean cycle clears the entry.
	 */
	private final Set<String> failedBatchLogged = new HashSet<String>();
	/**
	 * Kept across cycles so VoucherMasterGate can track how long each voucher has been waiting.
	 */
	private final VoucherMasterGate.Waits waits = new VoucherMasterGate.Waits();
	private final Set<String> heldCompanies = new HashSet<String>();
	private final Set<String> heldVoucherTypes = new HashSet<String>();
	/**
	 * Keys of the form "scanner|company" for switches currently off; membership makes each on/off
	 * change log exactly once.
	 */
	private final Set<String> sharingOff = new HashSet<String>();

	// a per-type sync switch; logs once when a type turns off and once when it turns on again
	boolean sharing(String scanner, String cname) {
		// Set.add returns true only the first time a key is off, and Set.remove only when it was
		// off, so repeated calls log nothing.
		boolean on = ScannerRegistry.INSTANCE.isOn(scanner);
		String k = scanner + "|" + cname;
		if(!on && sharingOff.add(k)) LOGGER.info("Sync of [" + scanner + "] for [" + cname + "] is turned off; nothing of it is sent to the cloud");
		else if(on && sharingOff.remove(k)) LOGGER.info("Sync of [" + scanner + "] for [" + cname + "] is turned on again");
		return on;
	}
	
	public void start() {
		live = this;
		t = new Thread(new Runnable() {
		    public void run() {
		    	// A cycle runs immediately on start; the interval sleep comes after each cycle,
		    	// not before the first.
		    	while(enabled) {
		    		if(!working) {
			            try {
			            	execute();
    	            		Thread.sleep(CommonConfigStore.cloudSyncInterval());
			            }
	    	    		catch (InterruptedException e){
	    	    			// a requested wake skips the wait; anything else is a real interrupt
	    	    			if(wakeRequested) { wakeRequested = false; continue; }
	    	    			// After a real interrupt the loop still continues while enabled is
	    	    			// true, starting the next cycle at once.
	    	    			LOGGER.error("Mibevel sync thread interrupted ["+e.getMessage()+"]");
	    	    		}
		    		}
		    		else {
		    			try {
		    				Thread.sleep(5000);
		    			}
	    	    		catch (InterruptedException e){
	    	    			LOGGER.error("Mibevel sync thread interrupted ["+e.getMessage()+"]");
	    	    		}
		    		}
			    }   
			}
		});
		t.setName(this.getClass().getName() + " Thread");
		t.start();
	}
	
	public void stop() {
		if (t != null) {
            // stop() does not interrupt the thread, so the loop ends only after the current sleep
            // or cycle returns. Clearing t makes wakeNow() a no-op.
            enabled = false;
            t = null;
            System.gc();
        }
	}
	
	// the work of one cycle; counts the connected company mappings so an empty
	// cycle can be recognized
	public void execute() {
    	working = true; 
    	
    	Date startDate = new Date();
        long startTime = startDate.getTime();
        // endDate is used only in the closing log line to announce the next run.
        long endTime = startTime + CommonConfigStore.cloudSyncInterval();
        Date endDate = new Date(endTime);
        int connectedMappings = 0;
        
        try {
        	LOGGER.info("Cloud sync worker started. ["+new Date()+"]");
        	
        	AppContext ctxt = AppContext.INSTANCE;
            
            EplugMibevelConfig config = ctxt.getMibevelConfig();
            
            List<Company> companies = config.getCompanies();
            Iterator<Company> iterator = companies.iterator(); 
            
    		while (iterator.hasNext()) {
    			Company company = iterator.next();
    			// Agents with a tally-plug code process only companies whose source is "tally",
    			// case-insensitively.
    			if(AppContext.isTallyPlugCode(ctxt.getAgentCode()) && !company.getSource().equalsIgnoreCase("tally")) continue;
    				
    			CompanyConfigSync.resolveConnected(company, CompanyManager::searchByName);
    			
    			List<EplugCompanyMapping> mappings = company.getMappings();
    			
    			Iterator<EplugCompanyMapping> miter = mappings.iterator();
    			while (miter.hasNext()) {
    				EplugCompanyMapping mapping = miter.next();
    				
    				// Only mappings whose status is "connected", in any letter case, are counted
    				// and synced.
    				if(mapping.getStatus().equalsIgnoreCase("connected")){
    					connectedMappings++;
    					
    					syncPending = false;
    					
    					int rctr = 0;
    					
    					Organization org1 = mapping.getOrg();
    		            long oid = org1.getDetails().getId();
    		            Long uid =  mapping.getUser().getDetails().getId();
    		            Long aid =  mapping.getAid();
    			        
    			        // An organization id of -1 means the mapping is counted but nothing is
    			        // synced for it.
    			        if(oid != -1) {
    			        	Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
    			        	Statement stmt = null;
    			        	ResultSet rs = null;
    			        	String cname = company.getName();
    			        	// Both flags restart for every company, so a failure in one company
    			        	// does not hold back the next.
    			        	cycleFailed = false;
    				        companyFailed = false;
    				        
    				        if(CompanyManager.isSyncPending(cname)) {
	    				        try {
	    	        				// The returned cloud id is stored even when it is -1; only a
	    	        				// non-(-1) id notifies DefaultMastersPuller.
	    	        				long cid = CompanyApiHandler.updateCompany(company, oid);
	    	        				CompanyManager.updateSyncStatus(cname, cid);
    	        				
    	        					if(cid != -1) DefaultMastersPuller.companyRegistered(cname);
	    	        				LOGGER.info("Company ["+cname +"] cloud updated with source_ref ["+cid+"]");
	    	        			}
	    	        			catch(Exception e) {
	    	        				companyFailed = true; // vouchers wait while the cloud lacks the company
	    	        				LOGGER.error("Error in updating company ["+cname+"]",e);
	    	        			}
    				        }
    				        
    				        // A SQL condition appended after WHERE in every master query to select
    				        // this company's pending rows.
    				        String pending = CompanyScope.pending(cname);
        		            
        		            // All three master switches consult the same "masters" scanner; the
        		            // log-once set keeps the repeated calls from logging twice.
        		            boolean ledgerOn = CommonConfigStore.ledgerSyncUpEnabled() && sharing("masters", cname);
						    boolean stockOn = CommonConfigStore.stockSyncUpEnabled() && sharing("masters", cname);
						    boolean godownOn = CommonConfigStore.godownSyncUpEnabled() && sharing("masters", cname);
						    boolean voucherOn = CommonConfigStore.voucherSyncEnabled() && sharing("vouchers", cname);
    				        // Voucher types need voucher sync on, no registration failure in this
    				        // cycle, and the company already registered in the cloud.
    				        boolean vtypeOn = voucherOn && !companyFailed && CompanyManager.isCloudRegistered(cname);
    				        if(voucherOn && !vtypeOn) {
    				        	if(heldVoucherTypes.add(cname)) LOGGER.info("Voucher type sync of [" + cname + "] waits: company is not registered in the cloud");
    				        }
    				        else heldVoucherTypes.remove(cname);
    						
    						// Steps run in list order; each enabled step's result (whether its
    						// query returned rows) is ORed into syncPending.
    						for(MasterStep step : masterSteps(conn, cname, oid, pending)) {
    							boolean on = stepOn(step.kind, ledgerOn, stockOn, godownOn, vtypeOn);
    							if(on) {
    	        		            syncPending |= step.run.run();
    	        		        }
    						}
    						if(!ledgerOn) LOGGER.info("LEDGER sync disabled by configuration");
    	        		    if(!stockOn) LOGGER.info("STOCK sync disabled by configuration");
    	        		    if(!godownOn) LOGGER.info("GODOWN sync disabled by configuration");
    	        		    if(cycleFailed) {
    	        		    	if(failedBatchLogged.add(cname)) LOGGER.info("Master batch of [" + cname + "] failed; only vouchers referencing the failed masters wait");
    	        		    }
    	        		    else failedBatchLogged.remove(cname);
    						
    	        		    // The else branch runs both when voucher sync is off and when the
    	        		    // instant transaction queue still holds entries.
    	        		    if(voucherOn && InstantTransactionSynchronizer.getQueue().size() == 0) {
	        		    		if(companyFailed) {
	        		    			// vouchers wait until the company is registered in the cloud
	        		    			if(heldCompanies.add(cname)) LOGGER.info("Voucher sync of [" + cname + "] waits: company is not registered in the cloud");
	        		    		}
	        		    		else {
	        		    			heldCompanies.remove(cname);
	        		    			
	        		    			boolean tally = AppContext.isTallyPlugCode(ctxt.getAgentCode());
	        		    			syncVouchers(conn, cname, oid, uid, aid, ledgerOn,stockOn, godownOn, tally);
	        		    		}
							}
    	        		    else LOGGER.info("VOUCHER sync is disabled by configuration");
    					}
    				}
    			}
    		}
        }
        catch(Exception e) {
        	LOGGER.error("Error in sync processing ["+e.getMessage()+"]");
	    }
        
        lastRunAt = System.currentTimeMillis();
        // Logs only on a change: a warning on the first empty cycle (including the very first,
        // when lastMapped is -1) and an info line when mappings reappear.
        if(connectedMappings == 0 && lastMapped != 0) {
        	LOGGER.warn("Cloud sync skipped: no company mapping (default company missing)");
        }
        else if(connectedMappings > 0 && lastMapped == 0) {
        	LOGGER.info("Cloud sync has a company mapping again");
        }
        lastMapped = connectedMappings;
        
        LOGGER.info("Cloud Sync worker completed. Next Run ["+endDate+"]");  
        
        working = false;
    }

	interface MasterPush {
		List<Long> push(String type, List<?> batch, long oid) throws Exception;
	}
	/**
	 * Returns cloud ids by position, matching the order of the batch sent; flushMasters() relies
	 * on that alignment.
	 */
	static volatile MasterPush pusher = MasterApiHandler::updateBatch;

	interface StepRun {
		boolean run() throws Exception;
	}

	/**
	 * type names the master, kind selects its switch through stepOn(), and run defers the work
	 * until the step is enabled.
	 */
	static final class MasterStep {
		final String type;
		final String kind;
		final StepRun run;

		MasterStep(String type, String kind, StepRun run) {
			this.type = type;
			this.kind = kind;
			this.run = run;
		}
	}

	private interface MasterLoader<T> {
		T load(ResultSet rs) throws Exception;
	}

	private interface MasterLog {
		void write(long rid, String status, String msg, long localId);
	}

	// a master type is synchronized only while its owning sync is on; the stock
	// batches ride this same list
	static boolean stepOn(String kind, boolean ledgerOn, boolean stockOn, boolean godownOn, boolean vtypeOn) {
		if(kind.equals("ledger")) return ledgerOn;
		if(kind.equals("stock")) return stockOn;
		if(kind.equals("vtype")) return vtypeOn;
		return godownOn;
	}

	// the master types and their order
	List<MasterStep> masterSteps(Connection conn, String cname, long oid, String pending) {
		List<MasterStep> steps = new ArrayList<MasterStep>();
		steps.add(new MasterStep("ledgergroup", "ledger", () -> syncMasters(conn, "SELECT name FROM LEDGER_GROUP_DEF WHERE "+pending, "ledgergroup", "LedgerGroup",
				row -> LedgerGroupManager.loadByName(row.getString("name"), cname),
				lg -> lg.getId(), lg -> lg.getName(), LedgerGroupManager::updateLog, false, oid)));
		steps.add(new MasterStep("ledger", "ledger", () -> syncMasters(conn, "SELECT name FROM LEDGER_DEF WHERE "+pending, "ledger", "Ledger",
				row -> LedgerManager.loadByName(row.getString("name"), cname),
				lx -> lx.getId(), lx -> lx.getName(), (rid, st, msg, lid) -> LedgerManager.updateLog(rid, st, msg, lid), false, oid)));
		steps.add(new MasterStep("stockgroup", "stock", () -> syncMasters(conn, "SELECT name FROM STOCK_GROUP_DEF WHERE "+pending, "stockgroup", "StockGroup",
				row -> StockGroupManager.loadByName(row.getString("name"), cname),
				sg -> sg.getId(), sg -> sg.getName(), StockGroupManager::updateLog, false, oid)));
		steps.add(new MasterStep("unit", "stock", () -> syncMasters(conn, "SELECT name FROM UNIT_DEF WHERE "+pending, "unit", "Unit",
				row -> StockUnitManager.loadByName(row.getString("name"), cname),
				u -> u.getId(), u -> u.getName(), StockUnitManager::updateLog, false, oid)));
		steps.add(new MasterStep("godown", "godown", () -> syncMasters(conn, "SELECT name FROM GODOWN_DEF WHERE "+pending, "godown", "Godown",
				row -> GodownManager.loadByName(row.getString("name"), cname),
				gd -> gd.getId(), gd -> gd.getName(), GodownManager::updateLog, true, oid)));
		steps.add(new MasterStep("stock", "stock", () -> syncMasters(conn, "SELECT name FROM STOCK_DEF WHERE "+pending, "stock", "Stock",
				row -> StockManager.loadByName(row.getString("name"), cname),
				si -> si.getId(), si -> si.getName(), StockManager::updateLog, false, oid)));
		// Stock batches always report false, so they never set syncPending.
		steps.add(new MasterStep("stockbatch", "stock", () -> { syncStockBatches(cname, oid); return false; }));
		steps.add(new MasterStep("godownstock", "godown", () -> syncMasters(conn, "SELECT id FROM GODOWN_STOCK_DEF WHERE "+pending, "godownstock", "Godown Stock",
				row -> GodownStockManager.loadById(row.getLong("id")),
				gse -> gse.getId(), gse -> gse.getName()+"/"+gse.getGname(), GodownStockManager::updateLog, false, oid)));
		steps.add(new MasterStep("vouchertype", "vtype", () -> syncMasters(conn, CompanyScope.voucherTypes(cname), "vouchertype", "Voucher Type",
				VoucherTypeEntry::of,
				e -> e.getId(), e -> e.getName(), (rid, st, msg, lid) -> VoucherTypes.updateLog(conn, rid, st, msg, lid), false, oid)));
		return steps;
	}

	// pushes the pending stock batch rows in pages of 100 until none are left
	// or a page is not fully saved
	private void syncStockBatches(String cname, long oid) {
		StockBatchRegistry reg = StockBatchRegistry.INSTANCE;
		// guard++ < 1000 allows 1000 pages, so at most 100,000 rows per cycle.
		for(int guard = 0; guard++ < 1000; ) {
			List<StockBatchEntry> rows = reg.pending(cname, oid, 100);
			if(rows.isEmpty()) return;
			try {
				List<String> saved = StockBatchApiHandler.push(cname, rows, oid);
				List<StockBatchEntry> done = new ArrayList<StockBatchEntry>();
				// A row counts as saved only if its remote id appears in the list the cloud
				// returned.
				for(StockBatchEntry e : rows) if(saved.contains(e.getRemoteId())) done.add(e);
				reg.acknowledge(cname, oid, done);
				// Saved rows are acknowledged first; unsaved ones stay pending for the next cycle,
				// and this cycle stops paging.
				if(done.size() < rows.size()) {
					cycleFailed = true;
					LOGGER.error("Stock batch sync saved [" + done.size() + "] of [" + rows.size() + "]");
					return;
				}
			}
			catch(Exception e) {
				// On an exception nothing from this page is acknowledged.
				cycleFailed = true;
				LOGGER.error("Stock batch sync failed [" + rows.size() + "] [" + e.getMessage() + "]");
				return;
			}
		}
	}

	// reads one master type one row at a time and pushes it in groups, so a full book is
	// streamed in bounded batches instead of being held in memory as one list
	private <T> boolean syncMasters(Connection conn, String sql, String type, String label, MasterLoader<T> loader,
			Function<T, Long> localId, Function<T, String> nameOf, MasterLog log, boolean completeWithoutId, long oid) throws Exception {
		boolean found = false;
		List<T> batch = new ArrayList<T>();
		Statement stmt = conn.createStatement();
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(sql);
	    	while(rs.next()) {
	    		// found turns true for any returned row, even one the loader then turns into null.
	    		found = true;
	        	T item = loader.load(rs);
	        	// Rows that load as null are skipped silently and get no status written.
	        	if(item == null) continue;
	        	batch.add(item);
	        	if(batch.size() >= 100) {
	        		flushMasters(batch, type, label, localId, nameOf, log, completeWithoutId, oid);
	        		batch.clear();
	        	}
	        }
		}
	    finally {
	    	// The result set is closed before the final partial flush, which uses no connection.
	    	if(rs != null) rs.close();
	    	stmt.close();
	    }
	    if(batch.size() > 0) flushMasters(batch, type, label, localId, nameOf, log, completeWithoutId, oid);
	    return found;
	}

	// sends one group to the cloud and logs each member back against its own local row;
	// the id list may come back short
	private <T> void flushMasters(List<T> batch, String type, String label, Function<T, Long> localId,
			Function<T, String> nameOf, MasterLog log, boolean completeWithoutId, long oid) {
		List<Long> ids = null;
		// Stays "API call failed" when push returns null without throwing.
		String failure = "API call failed";
		try { ids = pusher.push(type, batch, oid); } catch(Exception e) {
			failure = e.getMessage();
			LOGGER.error(label + " batch sync failed [" + batch.size() + "] [" + failure + "]");
		}

		int done = 0;
		for(int i = 0; i < batch.size(); i++) {
	    	T item = batch.get(i);
	    	// Ids match by position. For a batch of 3 with ids [7, 8], the third item gets -1.
	    	long rid = ids != null && i < ids.size() ? ids.get(i) : -1;
	    	// A missing id is an error unless the call returned a list and completeWithoutId is
	    	// set. Godowns then log "complete" with id -1, while an exception or null list still
	    	// fails every item.
	    	if(rid == -1 && (ids == null || !completeWithoutId)) {
	    		log.write(-1, "error", failure, localId.apply(item));
	    		cycleFailed = true;
	        	LOGGER.info(label +" ["+ nameOf.apply(item) +"] cloud update failed"); 
	    	}
	    	else {
	    		log.write(rid, "complete", "Update success", localId.apply(item));
	    		done++;
			}
	    }
	    
	    LOGGER.info(label + " batch of [" + batch.size() + "] cloud updated, [" + done + "] complete");
	}
	
	static interface VoucherPost {
		List<Voucher> post(List<Voucher> batch, long oid, long uid, long aid) throws Exception;
	}
	/**
	 * A new VoucherApiHandler is created for each post.
	 */
	static volatile VoucherPost voucherPusher = (b, o, u, a) -> new VoucherApiHandler().updateBatch(b, o, u, a);

	interface VoucherGate {
		boolean release(Connection conn, Voucher v, long id) throws Exception;
	}

	static interface VoucherStore {
		List<Long> pending(Connection conn, String cname) throws Exception;
		Voucher load(long id);
		void mark(long sourceRef, String status, String msg, long id);
	}

	static volatile VoucherStore voucherStore = new VoucherStore() {
		public List<Long> pending(Connection conn, String cname) throws Exception {
			List<Long> ids = new ArrayList<Long>();
			// Ids come back in ascending order, so vouchers are offered oldest id first on every
			// pass.
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(CompanyScope.vouchers(cname) + " ORDER BY id")) {
				while(rs.next()) ids.add(rs.getLong("id"));
			}
			return ids;
		}
		public Voucher load(long id) { return TransactionManager.loadById("" + id); }
		public void mark(long sourceRef, String status, String msg, long id) { TransactionManager.updateSyncStatus(sourceRef, status, msg, id); }
	};
	/**
	 * Caps the number of passes, and so batches, per run.
	 */
	static final int VOUCHER_PASS_LIMIT = 500;
	static final int VOUCHER_FAIL_LIMIT = 3;
	/**
	 * Halving after failed posts never goes below this size.
	 */
	static final int VOUCHER_MIN_BATCH = 10;

	// batch size from a system property, bounded to 1..500; falls back to 100
	static int voucherBatchSize() {
		try {
			String v = System.getProperty("cloud.sync.voucher.batch");
			int n = v == null || v.trim().isEmpty() ? 100 : Integer.parseInt(v.trim());
			return Math.max(1, Math.min(500, n));
		} catch(Exception e) { return 100; }
	}

	static final class VoucherRun {
		int sent = 0;
		int rejected = 0;
		int held = 0;
		int batches = 0;
		int failedPosts = 0;
		long postMs = 0;
		/**
		 * Current batch size; it starts at the requested size and only shrinks after failed posts.
		 */
		int size = 0;
	}

	private void syncVouchers(Connection conn, String cname, long oid, long uid, long aid, boolean ledgerOn, boolean stockOn, boolean godownOn, boolean tally) throws Exception {
		long started = System.currentTimeMillis();
		VoucherRun r = sendPending(conn, cname, oid, uid, aid, voucherBatchSize(), (c, v, id) -> {
			// Lists the masters this voucher still depends on; waits.evaluate turns that into a
			// release decision and an optional log line.
			List<String> waiting = VoucherMasterGate.waitingFor(c, v, cname, ledgerOn, stockOn, godownOn, tally);
			VoucherMasterGate.Decision d = waits.evaluate(id, waiting);
			if(d.log != null) {
				if(d.warn) LOGGER.warn(d.log);
				else LOGGER.info(d.log);
			}
			return d.release;
		});
		// A summary is logged only when a batch was posted or a post failed.
		if(r.batches > 0 || r.failedPosts > 0) LOGGER.info("Voucher sync of [" + cname + "]: sent [" + r.sent + "] in [" + r.batches + "] batches of up to [" + r.size + "], cloud time [" + r.postMs + "] ms, rejected [" + r.rejected + "], held [" + r.held + "], failed posts [" + r.failedPosts + "], took [" + (System.currentTimeMillis() - started) + "] ms");
	}

	// drains the voucher queue in batches, skipping ids already tried in this run.
	// A batch the cloud did not accept leaves every voucher in it queued, so the batch
	// size halves, and after VOUCHER_FAIL_LIMIT such batches in a row the run stops;
	// held counts the vouchers the gate keeps back.
	static VoucherRun sendPending(Connection conn, String cname, long oid, long uid, long aid, int batchSize, VoucherGate gate) throws Exception {
		VoucherRun r = new VoucherRun();
		r.size = batchSize;
		// Ids are marked tried before loading, so a voucher that was held, missing or in a failed
		// batch is not offered again in this run, even though it stays pending.
		Set<Long> tried = new HashSet<Long>();
		int failsInRow = 0;
		for(int pass = 0; pass < VOUCHER_PASS_LIMIT; pass++) {
			// Pending ids are re-queried each pass, so vouchers marked in the previous pass drop
			// out.
			List<Long> ids = voucherStore.pending(conn, cname);
			List<Voucher> batch = new ArrayList<Voucher>();
			boolean left = false;
			for(Long id : ids) {
				if(tried.contains(id)) continue;
				// left records that untried ids remain beyond a full batch.
				if(batch.size() >= r.size) { left = true; break; }
				tried.add(id);
				Voucher v = voucherStore.load(id);
				if(v == null) continue;
				if(!gate.release(conn, v, id)) {
					r.held++;
					continue;
				}
				batch.add(v);
			}
			if(batch.isEmpty()) {
				// With nothing to send and no untried ids left, the run ends.
				if(!left) break;
			}
			else {
				long s = System.currentTimeMillis();
				int[] out = postBatch(batch, oid, uid, aid);
				r.postMs += System.currentTimeMillis() - s;
				if(out == null) {
					r.failedPosts++;
					failsInRow++;
					LOGGER.error("Voucher batch of [" + batch.size() + "] for [" + cname + "] was not accepted by the cloud; the vouchers stay queued");
					if(failsInRow >= VOUCHER_FAIL_LIMIT) break;
					// Starting at 100: the first failure gives 50, the second 25, and the third
					// stops the run. A size of 16 halves to 10, not 8.
					r.size = Math.max(VOUCHER_MIN_BATCH, r.size / 2);
				}
				else {
					// A successful post resets the failure streak but keeps the reduced batch
					// size.
					failsInRow = 0;
					r.batches++;
					r.sent += out[0];
					r.rejected += out[1];
				}
			}
		}
		return r;
	}

	// null when the cloud returned nothing usable; otherwise the {done, rejected} mark split
	static int[] postBatch(List<Voucher> ebatch, long oid, long uid, long aid) {
		List<Voucher> rvs;
		try { rvs = voucherPusher.post(ebatch, oid, uid, aid); } catch(Exception e) {
			LOGGER.error("Voucher sync api failed [" + e.getMessage() + "]");
			return null;
		}
		// Getting back the very list that was sent, or null, is treated as not accepted, and
		// nothing is marked.
		if(rvs == null || rvs == ebatch) return null;

		int[] out = new int[2];
		Iterator<Voucher> iterator1 = rvs.iterator();
		while(iterator1.hasNext()) {
			Voucher v = iterator1.next();
			// Each returned voucher is marked by its own id; a source ref of -1 means the cloud
			// rejected it.
			if(v.getSourceRef() == -1) {
				LOGGER.info("Failed voucher ["+ v.getId() +"] ["+v.getType()+"], ledger ["+ v.getLedgerName() +"], amt ["+v.getAmt()+"]");
				voucherStore.mark(v.getSourceRef(),"error","Failed update",v.getId());
				out[1]++;
			}
			else {
				LOGGER.info("Updated voucher ["+ v.getId() +"] ["+v.getType()+"], ledger ["+ v.getLedgerName() +"], amt ["+v.getAmt()+"]");
				voucherStore.mark(v.getSourceRef(),"complete","Updated sucessfully", v.getId());
				out[0]++;
			}
		}
		return out;
	}
}
