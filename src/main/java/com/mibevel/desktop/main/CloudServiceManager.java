/*
 * Starts and stops cloud sync processing, each time through a new CloudSyncProcessor instance. Any
 * exception is logged, not rethrown, so callers continue whether the start or stop succeeded.
 */
package com.mibevel.desktop.main;

import com.mibevel.desktop.sync.worker.CloudSyncProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudServiceManager {

	private static Log LOGGER = LogFactory.getLog(CloudServiceManager.class);

	public static void startServices() {
		try {
			LOGGER.info("===> Starting Mibevel Services...");
			new CloudSyncProcessor().start();
			LOGGER.info("===> Started Mibevel Services successfully");
		} catch (Exception e) {
			LOGGER.error("!!!!!! Mibevel services start failed ", e);
		}
	}

	public static void stopServices() {
		try {
			LOGGER.info("===> Stopping Mibevel Services...");
			new CloudSyncProcessor().stop();
			LOGGER.info("===> Stopped Mibevel Services successfully");
		} catch (Exception e) {
			LOGGER.error("!!!!! Mibevel services stop failed", e);
		}
	}
}
