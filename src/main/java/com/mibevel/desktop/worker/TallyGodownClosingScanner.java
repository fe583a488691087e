/*
 * Reads godown stock from Tally for each online company on a background thread and reports each
 * run to ScannerRegistry under "godown_stock". start creates the thread once; its loop publishes
 * the next run time, sleeps for CommonConfigStore.godownClosingInterval() and then calls execute.
 * execute loads every company with a new TallyGodownStockLoader and records an ok, nothing or
 * failed outcome. The static working flag is true while execute runs and is also the loop's
 * condition.
 */
package com.mibevel.desktop.worker;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.tally.load.TallyGodownStockLoader;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyGodownClosingScanner {

    private static Log LOGGER = LogFactory.getLog(TallyGodownClosingScanner.class);

    /**
     * Becomes true only after the thread starts. The start calls repeated on each master scan
     * therefore create no further thread until stop clears it.
     */
    private boolean enabled = false;

    private static boolean working = false;

    public Thread t = null;

    public static final TallyGodownClosingScanner INSTANCE = new TallyGodownClosingScanner();

    private TallyGodownClosingScanner() {

    }
    
    public synchronized void start() {
        if(!enabled) {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends only if working is true when checked. execute sets it back to
                    // false as it finishes, so runs that end normally keep the loop going.
                    while(!working) {
                        try {
                            ScannerRegistry.INSTANCE.nextRun("godown_stock",
                                    System.currentTimeMillis() + CommonConfigStore.godownClosingInterval());
                            Thread.sleep(CommonConfigStore.godownClosingInterval());
                        } catch (InterruptedException e) {
                            // An interrupted sleep is only logged, and execute still runs at once.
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
        // With the switch off, the method returns before started is called and before working is
        // set, so nothing is recorded for this run.
        if (!ScannerRegistry.INSTANCE.isOn("godown_stock")) {
            LOGGER.info("Godown stock sync is turned off; skipped");
            return;
        }
        ScannerRegistry.INSTANCE.started("godown_stock");
        int done = 0;
        String failure = null;
        LOGGER.info("GodownStockClosing worker started...");
        working = true;
        try {
        	AppContext ctxt = AppContext.INSTANCE;
    		if(ctxt.tallyReady) {
    			List<Company> onlineCompanies = ctxt.getOnlineCompanies();
	    		 Iterator<Company> iterator = onlineCompanies.iterator();
	    	     while(iterator.hasNext()) {
	    	        Company c = iterator.next();
	    	        TallyGodownStockLoader loader = new TallyGodownStockLoader();
	    	        loader.load(c);
	    	        done ++;
	    	     }
	    	} else {
	    	    failure = "Tally is not open or not reachable; tried again at the next run.";
	    	    LOGGER.info("Skipping load due to inactive tally");
	    	}
		} catch (Exception exception) {
		    failure = "The godown stock run failed: " + exception.getMessage();
		    LOGGER.error("Error in godown stock closing", exception);
		}
        // A failure outranks the count: if the second of three companies throws, done is 1 but the
        // outcome is "failed". Without a failure, done 2 gives "ok" and "Read the godown stock of
        // 2 companies", and done 0 gives "nothing".
        ScannerRegistry.INSTANCE.finished("godown_stock", failure != null ? "failed" : (done > 0 ? "ok" : "nothing"),
                failure != null ? failure : (done > 0
                        ? "Read the godown stock of " + done + (done == 1 ? " company" : " companies") : "No company is open in Tally"));
        LOGGER.info("GodownStockClosing worker completed...");
        working = false;
    }

    public static boolean isWorking() {
        return working;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
