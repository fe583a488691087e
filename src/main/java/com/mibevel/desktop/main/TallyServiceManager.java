/*
 * Starts and stops the Tally background workers through their INSTANCE singletons. Startup
 * registers the sync switches first, then starts the master data scanner, then the report and
 * e-way bill scanners; each step has its own try, so a failure is logged and the later steps still
 * run. Stopping covers eight workers in a single try, so an exception from one skips every worker
 * after it.
 */
package com.mibevel.desktop.main;

import com.mibevel.desktop.worker.ERPUpdateProcessor;
import com.mibevel.desktop.worker.TallyDailyVoucherScanner;
import com.mibevel.desktop.worker.TallyEwayBillScanner;
import com.mibevel.desktop.worker.TallyGodownClosingScanner;
import com.mibevel.desktop.worker.TallyLedgerClosingBalanceScanner;
import com.mibevel.desktop.worker.TallyMasterDataScanner;
import com.mibevel.desktop.worker.TallyReportScanner;
import com.mibevel.desktop.worker.TallyScanners;
import com.mibevel.desktop.worker.TallyVoucherLoadProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyServiceManager {

	private static Log LOGGER  = LogFactory.getLog(TallyServiceManager.class);
	
	public static void startServices() {

		try {
			//Apply the sync switches before the scanners start.
			TallyScanners.register();
		} catch (Exception e) {
			LOGGER.error("!!!!!! Tally sync switches could not be loaded ", e);
		}

		try {

			LOGGER.info("===> Starting Tally MasterData Services...");
			TallyMasterDataScanner.INSTANCE.start();
			LOGGER.info("===> Started Tally MasterData Services successfully");
		} catch (Exception e) {
			LOGGER.error("!!!!!! Tally MasterData services start failed ", e);
		}

		try {
			// These two share one try, so if the report scanner fails to start, the e-way bill
			// scanner is not started.
			TallyReportScanner.INSTANCE.start();
			TallyEwayBillScanner.INSTANCE.start();
			LOGGER.info("===> Started the report and e-way bill scanners");
		} catch (Exception e) {
			LOGGER.error("!!!!!! Report and e-way bill scanners start failed ", e);
		}
	}

	public static void stopServices() {

		try {

			LOGGER.info("===> Stopping Tally Services...");
			TallyMasterDataScanner.INSTANCE.stop();
			TallyDailyVoucherScanner.INSTANCE.stop();
			TallyVoucherLoadProcessor.INSTANCE.stop();
			ERPUpdateProcessor.INSTANCE.stop();
			TallyLedgerClosingBalanceScanner.INSTANCE.stop();
			TallyGodownClosingScanner.INSTANCE.stop();
			TallyReportScanner.INSTANCE.stop();
			TallyEwayBillScanner.INSTANCE.stop();
			LOGGER.info("===> Stopped Tally Services successfully");
		} catch (Exception e) {
			LOGGER.error("!!!!! Tally services stop failed", e);
		}
	}

	

}
