/*
 * Brings the desktop services up at startup. start first waits for the operations database, then
 * prepareContext loads the configuration and merges connected companies into the configured
 * company list. It then picks an active company and starts cloud services. After tenant references
 * are stamped, each mapping whose agent id is not -1 gets the heartbeat worker started and an
 * agent binding. Any exception that escapes start ends the process.
 */
package com.mibevel.desktop.main;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.agent.AgentBindings;
import com.mibevel.desktop.common.config.ConfigManager;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.worker.AgentHeartbeatWorker;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonServicesManager {

	private static Log LOGGER = LogFactory.getLog(CommonServicesManager.class);

	public static void start() {
		try {
			// buildOperationsDatabase is called at most 11 times with 1000 ms between attempts:
			// the eleventh failure pushes the counter past 10 and throws.
			int opsDBctr = 0;
			InfraBuilder infraService = new InfraBuilder();
			while (!infraService.buildOperationsDatabase()) {
				if (++opsDBctr > 10)
					throw new Exception("Operations Database not ready");
				LOGGER.info("Operations Database is not ready. Waiting for 2 secs for it to come online");
				Thread.sleep(1000);
			}

			// prepareContext must run before the loop below, because it appends connected
			// companies to the same list that loop walks.
			prepareContext();
			TenantRefStore.stampAll();
			AppContext ctxt = AppContext.INSTANCE;
			EplugMibevelConfig pc = ctxt.getMibevelConfig();
			List<Company> companies = pc.getCompanies();
			for (Company c : companies) {
				startServicesForCompany(c);
			}
		} catch (Exception e) {
			LOGGER.error("##### TallyPlug start failed. Please contact support",
					e);
			// A failure at any startup step exits the JVM with status 1 rather than running
			// without services.
			System.exit(1);
		}
	}

	private static void startServicesForCompany(Company c) {
		List<EplugCompanyMapping> mappings = c.getMappings();
		if (mappings.size() > 0) {
			Iterator<EplugCompanyMapping> miter = mappings.iterator();
			while (miter.hasNext()) {
				EplugCompanyMapping mapping = miter.next();
				Long aid = mapping.getAid();
				// aid is unboxed, so this is a numeric comparison; mappings with -1 get neither a
				// heartbeat nor a binding.
				if (aid != -1) {
					LOGGER.info("[HBB] Starting heartbeat for agent [" + aid
							+ "] company [" + c.getName() + "]");
					// The shared heartbeat worker's start is called once for each qualifying
					// mapping, and no agent id is passed to it.
					AgentHeartbeatWorker.INSTANCE.start();
					LOGGER.info("[CNS] Binding agent [" + aid + "] company ["
							+ c.getName() + "]");
					try {
						AgentBindings.INSTANCE.bind(mapping);
					} catch (Exception e) {
						// A bind failure is logged at info level, and the loop goes on to the next
						// mapping.
						LOGGER.info("Failed to start mapping for agent ["
								+ aid + "] error [" + e.getMessage() + "]");
					}
				}
			}
		}
	}

	private static void prepareContext() {
		AppContext ctxt = AppContext.INSTANCE;
		ConfigManager.load();
		ctxt.startUISocketKeepalive();
		EplugLocalConfig localConfig = ctxt.getLocalConfig();
		// The install path is the JVM's working directory at startup.
		localConfig.setInstallPath(System.getProperty("user.dir"));
		try {
			localConfig
					.setLocalHostName(InetAddress.getLocalHost().getHostName());
			localConfig.setLocalHostAddress(InetAddress.getLocalHost()
					.getHostAddress());
		} catch (Exception e) {
			// If the host name lookup fails, only this log entry records it; startup continues
			// with whatever values were already in local config.
			LOGGER.error("Error in setting hostname in local config ["
					+ e.getMessage() + "]");
		}
		List<Company> connectedCompanies = ctxt.getConnectedCompanies();
		EplugMibevelConfig mibevelConfig = ctxt.getMibevelConfig();
		List<Company> pcompanies = mibevelConfig.getCompanies();
		// Each connected company without a match is appended to the mibevel company list; names
		// are compared with TenantNames.same, not exact equality.
		Iterator<Company> cciter = connectedCompanies.iterator();
		while (cciter.hasNext()) {
			Company cc = cciter.next();
			boolean pexists = false;
			Iterator<Company> pciter = pcompanies.iterator();
			while (pciter.hasNext()) {
				Company pcompany = pciter.next();
				if (TenantNames.same(pcompany.getName(), cc.getName()))
					pexists = true;
			}
			if (!pexists)
				pcompanies.add(cc);
		}
		// Preference order for the active company: the first configured company, then the first
		// connected company, then whatever the local config already holds.
		if (pcompanies.size() > 0)
			ctxt.setActiveCompany(pcompanies.get(0));
		else if (connectedCompanies.size() > 0)
			ctxt.setActiveCompany(connectedCompanies.get(0));
		else
			ctxt.setActiveCompany(localConfig.getActiveCompany());

		// Cloud services start only once the active company has been chosen.
		CloudServiceManager.startServices();
	}

}
