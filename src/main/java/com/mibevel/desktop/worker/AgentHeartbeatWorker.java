/*
 * Runs a single background thread that repeatedly sends agent heartbeats and then sleeps for the
 * configured interval. Each pass re-offers the licence over the bridge, then walks the configured
 * companies and, for each whose first mapping carries a usable agent id, logs a heartbeat with the
 * company source and keeps the agent registered. The static working flag is true only while a pass
 * runs and is read through isWorking().
 */
package com.mibevel.desktop.worker;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.agent.DesktopAgentCommands;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.licence.LicenceManager;
import com.mibevel.desktop.init.BridgeLink;
import com.mibevel.platform.data.load.AgentApiHandler;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentHeartbeatWorker {

	private static Log LOGGER = LogFactory.getLog(AgentHeartbeatWorker.class);

	private boolean enabled = false;
	private static boolean working = false;
	public Thread t = null;

	/**
	 * The only instance; the constructor is private.
	 */
	public static final AgentHeartbeatWorker INSTANCE = new AgentHeartbeatWorker();

	private AgentHeartbeatWorker() {

	}

	public synchronized void start() {
		// enabled guards against a second thread; stop() clears it so a later start() can create a
		// new one.
		if (!enabled) {
			enabled = true;
			t = new Thread(new Runnable() {
				@Override
				public void run() {
					// execute() resets working before it returns, so this check sees false after
					// every completed pass.
					while (!working) {
						AgentHeartbeatWorker.this.execute();
						try {
							// Note: Interval is Configuration
							Thread.sleep(CommonConfigStore.agentHeartbeatInterval());
						} catch (InterruptedException e) {
							// An interrupted sleep is logged and the loop goes on to the next
							// pass.
							LOGGER.error("Error aget worker processing");
						}
					}
				}
			});

			t.setName(getClass().getName() + " Thread");
			t.start();
		}
	}

	/**
	 * Stop the heartbeat worker
	 */
	public void stop() {
		if (t != null) {
			enabled = false;
			t = null;
			System.gc();
		}
	}

	public void execute() {
		working = true;
		// Keep the plugin's licence offered over the bridge on every heartbeat.
		offerLicence();
		try {
			AppContext ctxt = AppContext.INSTANCE;
			EplugMibevelConfig pc = ctxt.getMibevelConfig();
			List<Company> companies = pc.getCompanies();

			Iterator<Company> iterator = companies.iterator();

			while (iterator.hasNext()) {

				Company c = iterator.next();
				List<EplugCompanyMapping> mappings = c.getMappings();

				// Only the first mapping of a company is used; a company with no mappings is
				// skipped.
				if (mappings.size() > 0) {
					EplugCompanyMapping mapping = mappings.get(0);

					Long aid = mapping.getAid();

					// Skips the -1 id that register returns when it registers nothing, and agents
					// reported as stopped.
					if (aid != -1 && !DesktopAgentCommands.isStopped(aid)) {
						AgentApiHandler api = new AgentApiHandler();
						api.logHeartbeat(aid, c.getSource());
						// Keep the agent registered for this company.
						DesktopAgentCommands.keepRegistered(c, mapping);
					}
				}
			}
		} catch (Exception e) {
			// An exception for one company ends the pass for the remaining companies; working is
			// still cleared below.
			LOGGER.info("Agent heartbeat worker failed", e);
		}

		working = false;
	}

	/** Re-offer the licence over the bridge when the bridge is running. */
	private static void offerLicence() {
		try {
			if (BridgeLink.INSTANCE.running()) {
				BridgeLink.INSTANCE.offerLicence(LicenceManager.activationKey());
			}
		} catch (Throwable t) {
			LOGGER.debug("Licence offer skipped: " + t.getMessage());
		}
	}

	public static boolean isWorking() {
		return working;
	}

}
