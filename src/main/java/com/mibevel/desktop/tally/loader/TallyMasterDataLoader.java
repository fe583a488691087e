/*
 * Pulls master data from Tally for one company through three independent entry points: stock,
 * ledgers and godowns. Each one fetches records with a Tally loader, hands them to the matching
 * processor, then stores the record count in the job status under a short key through
 * CompanyManager.updateJobStatus. All three read the shared AppContext.INSTANCE.tallyReady flag
 * and do nothing for a null company. After each stage the lists are cleared and System.gc() is
 * called.
 */
package com.mibevel.desktop.tally.loader;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.erp.updates.GodownProcessor;
import com.mibevel.desktop.erp.updates.LedgerGroupProcessor;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.erp.updates.StockGroupProcessor;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.tally.batch.TallyBatchStockLoader;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
import com.mibevel.desktop.tally.load.TallyGodownsLoader;
import com.mibevel.desktop.tally.load.TallyLedgerCollectionLoader;
import com.mibevel.desktop.tally.load.TallyLedgerGroupClosingLoader;
import com.mibevel.desktop.tally.load.TallyLedgerLoader;
import com.mibevel.desktop.tally.load.TallyStockGroupLoader;
import com.mibevel.desktop.tally.load.TallyStockItemLoader;
import com.mibevel.desktop.util.LedgerMasterGap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyMasterDataLoader {
	
	private static Log LOGGER = LogFactory.getLog(TallyMasterDataLoader.class);

	/**
	 * Runs three stages in order: stock groups, stock items, then batch stock, and a failing stage
	 * stops the ones after it. For groups and items, the job key (sgcnt or sicnt) gets the list
	 * size on success or -1 on failure. The error is then rethrown as a new Exception that carries
	 * only the original message.
	 */
	public static void loadStock(Company c, String jobName) throws Exception {
		AppContext ctxt = AppContext.INSTANCE;
		
		try {
			if(c == null)
				return;
			
			if(!ctxt.tallyReady) {
				LOGGER.error("Tally is not active. Skipping stock loading...");
				return;
			}
			
			LOGGER.info("Stock loading started for company [" + c.getName() + "] with job [" + jobName + "]");
			
			try {
				TallyStockGroupLoader stockGroupLoader = new TallyStockGroupLoader();
				List<StockGroup> stockGroups = stockGroupLoader.load(c);
				StockGroupProcessor.process(stockGroups);
				
				CompanyManager.updateJobStatus(c, jobName, "sgcnt", stockGroups.size());
				
				stockGroups.clear();
				stockGroups = null;
				System.gc();
			} catch(Exception e) {
				CompanyManager.updateJobStatus(c, jobName, "sgcnt", -1);
				throw new Exception("Stock group loading failed [" + e.getMessage() +"]");
			}
			
			try {
				TallyStockItemLoader stockLoader = new TallyStockItemLoader();
				List<StockItem> stockItems = stockLoader.load(c);
				StockProcessor.process(stockItems);
				
				CompanyManager.updateJobStatus(c, jobName, "sicnt", stockItems.size());
				
				stockItems.clear();
				stockItems = null;
				System.gc();
			} catch(Exception e) {
				LOGGER.info("Tally Stock load failed ", e);
				CompanyManager.updateJobStatus(c, jobName, "sicnt", -1);
				throw new Exception("Stock item loading failed [" + e.getMessage() +"]");
			}
			
			// Batch stock loading writes no job status count, so its failure reaches only the
			// outer catch.
			TallyBatchStockLoader batchLoader = new TallyBatchStockLoader();
			batchLoader.load(c);
		
			LOGGER.info("Stock loading completed for company [" + c.getName() + "] with job [" + jobName + "]");
		} catch(Exception e) {
			// The wrapped stage exceptions also arrive here, so a stage failure is logged after
			// its -1 status has been written.
			LOGGER.error("Failure: Tally Stock Master loading [" + e.getMessage() + "]");
			throw e;
		}
	}
	
	/**
	 * Unlike the other loaders, an inactive Tally is skipped silently after the start message is
	 * logged. A failure here leaves lgcnt and lcnt untouched instead of setting them to -1.
	 */
	public static void loadLedgers(Company c, String jobName) throws Exception {
		AppContext ctxt = AppContext.INSTANCE;
		
		if(c == null)
			return;
		
		LOGGER.info("Ledger loading started for company [" + c.getName() + "] with job [" + jobName + "]");
				
		try {
			if(c != null && ctxt.tallyReady) {
								
				TallyLedgerLoader ledgerLoader = new TallyLedgerLoader();
				Map<String, Object> data = ledgerLoader.load(c);
				
				// The map from TallyLedgerLoader is read by the keys groups and ledgers. If a key
				// is absent the list is null, and the size() calls below would throw.
				List<LedgerGroup> loadedGroups = 
					(List<LedgerGroup>)data.get("groups");
				
				// Process all groups and 'closing' figures captured
				LedgerGroupProcessor.processSync((List<LedgerGroup>)
					loadedGroups);
				
				// Load closing figures for the ledger groups
				TallyLedgerGroupClosingLoader.load(c);
				
				// Process it again, to capture closing data.
				List<LedgerGroup> updatedGroups = 
					LedgerGroupManager.loadByCompany(c);

				// The second sync uses the groups reread from LedgerGroupManager after the closing
				// loader has run, not the list from Tally, so the closing figures reach the
				// processor.
				LedgerGroupProcessor.processSync((List<LedgerGroup>)
						updatedGroups);
				
				LOGGER.info("Loaded [" + loadedGroups.size() + 
								"] ledgergroups from tally for company [" 
								+ c.getName() +"]");
				
				// The reported count is that of the first Tally load, not of the reread list.
				CompanyManager.updateJobStatus(c, jobName, "lgcnt", 
											loadedGroups.size());
				

				List<Ledger> loadedLedgers = 
						(List<Ledger>)data.get("ledgers");
				
				LedgerProcessor.processSync((List<Ledger>)loadedLedgers);
				
				// Ledgers are synced a second time from TallyLedgerCollectionLoader, but lcnt
				// still counts only the first list.
				List<Ledger> updatedLedgers = new TallyLedgerCollectionLoader().load(c);
				
				LedgerProcessor.processSync(updatedLedgers);
				
				LOGGER.info("Loaded [" + loadedLedgers.size() + "] ledgers from tally");
				CompanyManager.updateJobStatus(c, jobName, "lcnt", 
											loadedLedgers.size());
				
				// Runs after both ledger syncs, on a long-running local connection, for the
				// company identified by its name.
				LedgerMasterGap.backfillParents(
					ActiveConnectionFactory.getLongRunningLocalConnection(),
					c.getName());
				
				ledgerLoader = null;
				data.clear();
				data = null;
				
				loadedGroups.clear();
				updatedGroups.clear();
				loadedGroups = null;
				
				loadedLedgers.clear();
				updatedLedgers.clear();
				loadedLedgers = null;
				
				System.gc();
			}
		} catch(Exception e) {
			LOGGER.error("Failure: Tally Ledger loading", e);
			throw e;
		}
	}
	
	public static void loadGodowns(Company c, String jobName) throws Exception {
		AppContext ctxt = AppContext.INSTANCE;
		
		try {
			if(c == null)
				return;
		
			if(!ctxt.tallyReady) {
				LOGGER.error("Tally is not active. Skipping godown loading...");
				return;
			}
			
			LOGGER.info("Godown loading started for company [" + c.getName() + "] with job [" + jobName + "]");
			
			try {
				TallyGodownsLoader loader = new TallyGodownsLoader();
				List<Godown> godowns = loader.load(c);
		
				Iterator<Godown> iterator = godowns.iterator();
				// Godowns are processed one at a time. An exception from any of them stops the
				// loop, sets gdcnt to -1 and is rethrown wrapped.
				while(iterator.hasNext()) {
					Godown godown = iterator.next();
					GodownProcessor.process(godown);
				}
				CompanyManager.updateJobStatus(c, jobName, "gdcnt", godowns.size());
				
				godowns.clear();
				godowns = null;
				
				System.gc();
			} catch(Exception e) {
				CompanyManager.updateJobStatus(c, jobName, "gdcnt", -1);
				throw new Exception("Godown loading failed [" + e.getMessage() +"]");
			}
			
			LOGGER.info("Godown loading completed for company [" + c.getName() + "] with job [" + jobName + "]");
		} catch(Exception e) {
			LOGGER.error("Failure: Tally Godown loading", e);
			throw e;
		}
	}
	
}
