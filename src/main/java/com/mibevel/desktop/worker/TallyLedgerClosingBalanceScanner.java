/*
 * Reads ledger closing balances from Tally for each online company on a background thread and
 * reports each run to ScannerRegistry under "ledger_balances". The thread, created once by start,
 * publishes the next run time, sleeps for CommonConfigStore.ledgerClosingInterval() and calls
 * execute. execute loads each company with a new TallyLedgerClosingLoader, counts the companies
 * done and records the outcome. The static working flag spans that call and also drives the
 * thread's loop.
 */
package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.tally.load.TallyLedgerClosingLoader;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyLedgerClosingBalanceScanner { 
	
	private static Log LOGGER = LogFactory.getLog(TallyLedgerClosingBalanceScanner.class);

    /**
     * Guards start: it is set after the thread is started and cleared only by stop, so the master
     * scanner's repeated start calls do nothing in between.
     */
    private boolean enabled = false;

    private static boolean working = false;

    public Thread t = null;

    public static final TallyLedgerClosingBalanceScanner INSTANCE = new TallyLedgerClosingBalanceScanner();

    private TallyLedgerClosingBalanceScanner() {

    }
    

    public synchronized void start() {
        if(!enabled) {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Keeps cycling as long as working is false at the check; execute clears it at
                    // the end of each run.
                    while(!working) {
                        try {
                            ScannerRegistry.INSTANCE.nextRun("ledger_balances",
                                    System.currentTimeMillis() + CommonConfigStore.ledgerClosingInterval());
                            Thread.sleep(CommonConfigStore.ledgerClosingInterval());
                        } catch (InterruptedException e) {
                            // An interruption cuts the wait short but does not skip the run.
                            LOGGER.error("Error master data worker processing");
                        }
                        execute();
                    }
                }
                
            });
            
            t.setName(this.getClass().getName()+" Thread");
            t.start();
            
            enabled = true;
        }

    }
    
    public void stop() {
        if(t != null) {
            enabled = false;
            t = null;
            System.gc();
        }
    }

    public void execute() {
        // Returning here leaves working untouched and records neither a start nor a finish with
        // the registry.
        if (!ScannerRegistry.INSTANCE.isOn("ledger_balances")) {
            LOGGER.info("Ledger closing balance sync is turned off; skipped");
            return;
        }
        ScannerRegistry.INSTANCE.started("ledger_balances");
        int done = 0;
        String failure = null;
        LOGGER.info("LedgerClosingBalanceWorker started...");
        working = true;
        try {
        	AppContext ctxt = AppContext.INSTANCE;
    		// When Tally is not ready, no company is read and the run is recorded as "failed" with
    		// a retry note, not as "nothing".
    		if(ctxt.tallyReady) {
    			List<Company> onlineCompanies = ctxt.getOnlineCompanies();
	    		 Iterator<Company> iterator = onlineCompanies.iterator();
	    	     while(iterator.hasNext()) {
	    	        Company c = iterator.next();
	    	        LOGGER.info("Started ledger trial balance sync for company ["+c.getName()+"]");
	    	        TallyLedgerClosingLoader tbloader = new TallyLedgerClosingLoader();
	    	        tbloader.load(c);
	    	        done ++;
	    	     }
	    	} else {
	    	    failure = "Tally is not open or not reachable; tried again at the next run.";
	    	    LOGGER.info("Skipping load due to inactive tally");
	    	}
		} catch (Exception exception) {
		    failure = "The ledger balance run failed: " + exception.getMessage();
		    LOGGER.error("Master data load scheduling failed", exception);
		}
        // Two companies loaded without error give "ok" and "Read the ledger closing balances of 2
        // companies". An exception on any company makes the outcome "failed" with its message,
        // however far done got.
        ScannerRegistry.INSTANCE.finished("ledger_balances", failure != null ? "failed" : (done > 0 ? "ok" : "nothing"),
                failure != null ? failure : (done > 0
                        ? "Read the ledger closing balances of " + done + (done == 1 ? " company" : " companies")
                        : "No company is open in Tally"));
        LOGGER.info("LedgerClosingBalanceWorker completed..");
        working = false;
	}


    public static boolean isWorking() {
        return working;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
}
