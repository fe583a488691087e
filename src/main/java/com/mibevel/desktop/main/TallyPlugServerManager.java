/*
 * Boots the agent. It first prepares shared AppContext state (the Tally address, the company
 * cache, XML logging and the scanner services) and then starts the desktop API server. An
 * Exception in either step is logged and ends the JVM with status 1.
 */
package com.mibevel.desktop.main;

import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.init.DesktopApiServer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyPlugServerManager {

	private static Log LOGGER = LogFactory.getLog(TallyPlugServerManager.class);

	public void start() {
		try {
			prepareContext();
			DesktopApiServer server = new DesktopApiServer();
			server.start();

		} catch (Exception e) {
			LOGGER.error("##### TallyPlug start failed. Please contact support", e);
			System.exit(1);
		}
	}

	private void prepareContext() {
		AppContext ctxt = AppContext.INSTANCE;
		EplugLocalConfig localConfig = ctxt.getLocalConfig();
		
		// Determine tally server address
		String tallyServerIP = localConfig.getTallyServerIP();
		// An empty address defaults to localhost and is written back into the local config, so
		// later readers of the config see the same value.
		if (tallyServerIP.equals("")) {
			tallyServerIP = "localhost";
			localConfig.setTallyServerIP(tallyServerIP);
		}

		LOGGER.info("Using tally server from [" + tallyServerIP + "]");

		// The call is made for its effect on the tallyReady field read on the next line; the
		// company cache is refreshed only when that field is true.
		ctxt.isTallyReady();
		if (ctxt.tallyReady) {
			// this will setup the company caches
			ctxt.refreshCompanyCache();
		}
		
		CommonConfigStore.setupTallyXMLLogging();
		TallyServiceManager.startServices();

	}

}
