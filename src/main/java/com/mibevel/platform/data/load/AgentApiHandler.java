/*
 * Client side of the agent's calls to the platform: registering an agent for a company, posting
 * periodic heartbeats, sending notifications and asking whether an agent id is still registered.
 * Registration goes through AgentPlatform and is refused for Tally-Plug agents unless the company
 * source is tally; heartbeats and registration checks post JSON through HttpURLConnection with the
 * shared GlobalContext mapper. Heartbeat outcomes update AppContext's agentConnected and
 * lastHeartbeatTime and are published to the UI as agent_heartbeat events carrying the response
 * code, or -1 on failure.
 */
package com.mibevel.platform.data.load;

import com.closebee.agent.AgentPlatform;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.org.Organization;
import com.mibevel.desktop.agent.AgentVersions;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.company.DefaultCompany;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.product.TallyOpEvents;
import com.mibevel.desktop.common.product.TallyPipeline;
import com.mibevel.desktop.common.registry.APIRegistry;
import com.mibevel.desktop.common.scanner.ScannerRegistry;
import com.mibevel.desktop.init.servlets.mgmt.VersionServlet;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentApiHandler {

	private static Log LOGGER = LogFactory.getLog(AgentApiHandler.class);

	/**
	 * Shared mapper from GlobalContext, used to write every request body and to read the
	 * registration check reply.
	 */
	private final static ObjectMapper jmapper = GlobalContext.jmapper;

	/**
	 * Register an agent for an organization. Skipped (returning -1) when
	 * {@link #mayRegister} refuses the given company.
	 */
	public Long register(String name, String status, long oid, Company mcompany) {
		// Stays -1 when registration is skipped or throws; a null or non-positive id from the
		// platform is returned unchanged.
		Long aid = Long.valueOf(-1);
		try {
			AppContext ctxt = AppContext.INSTANCE;

			if (!mayRegister(ctxt.getAgentCode(), (mcompany == null ? null : mcompany.getSource()))) {
				LOGGER.info("Agent registration skipped: no active Tally company is connected yet");
				return aid;
			}

			AgentPlatform.Registration r = new AgentPlatform.Registration();
			r.oid = oid;
			r.status = status;
			r.name = name;
			r.hostname = ctxt.getLocalConfig().getLocalHostName();

			r.mcn = mcompany.getName();
			// The type is set only for the tally and default sources; otherwise the Registration
			// keeps its own value.
			if (agentType(mcompany.getSource()) != null) {
				r.type = agentType(mcompany.getSource());
			}

			// Tally-Plug registrations carry the Tally tenant identity.
			if (AppContext.isTallyPlugCode(ctxt.getAgentCode())) {
				applyTallyTenant(r, tenantRef());
			}

			// The current agent version.
			r.version = AgentVersions.current();

			aid = new AgentPlatform(CommonConfigStore.apiUrl()).register(r);

			// Only a positive id counts as success: the registered version is recorded, the agent
			// is marked connected and a 200 heartbeat event is published.
			if (aid != null && aid > 0) {
				// Record the version registered for this agent.
				AgentVersions.registered(aid, r.version);
				AppContext.INSTANCE.agentConnected = true;
				StandardUINotificationPublisher.publish("" + aid, "agent_heartbeat", "200");
			}
		} catch (Exception e) {
			LOGGER.error("Agent registration failed [" + e.getMessage() + "]");
		}
		return aid;
	}

	/**
	 * Whether the agent may be registered: always for agents other than Tally-Plug;
	 * Tally-Plug needs a company whose source is tally.
	 */
	public static boolean mayRegister(String agentCode, String companySource) {
		if (!AppContext.isTallyPlugCode(agentCode)) {
			return true;
		}
		// Example: for a Tally-Plug code, source " Tally " passes after trimming and case folding,
		// while "default" or null is refused.
		return companySource != null && companySource.trim().equalsIgnoreCase("tally");
	}

	/**
	 * Set the Tally tenant identity on a registration: tnn == mcn, the tenant ref,
	 * the company name and the company guid when one is found.
	 */
	public static void applyTallyTenant(AgentPlatform.Registration r, long tenantRef) {
		// Call after r.mcn is set, since tnn and companyName copy it; a null mcn leaves tnn null
		// but companyName empty.
		r.tnn = r.mcn;
		r.tenantRef = tenantRef;
		r.companyName = r.mcn == null ? "" : r.mcn;
		try {
			r.companyGuid = CompanyGuids.find(r.mcn);
		} catch (Throwable t) {
			// A missing guid never aborts the registration.
			r.companyGuid = "";
		}
	}

	/** The resolved program tenant's registered ref, or -1 when unresolved/unparseable. */
	private static long tenantRef() {
		try {
			// The third element of the licence tenant array is parsed; a null array, a short array
			// or a non-numeric value all give -1.
			String[] t = DefaultCompany.licenceTenant();
			return t == null ? -1L : Long.parseLong(t[2].trim());
		} catch (Exception e) {
			return -1L;
		}
	}

	/**
	 * The agent type to declare for a company source — only "tally" and "default"
	 * are accepted, anything else yields null.
	 */
	public static String agentType(String source) {
		if (source == null) {
			return null;
		}
		// Example: " TALLY " gives "tally", "Default" gives "default", and any other source gives
		// null.
		String s = source.trim().toLowerCase();
		return (s.equals("tally") || s.equals("default")) ? s : null;
	}

	public void logHeartbeat(Long aid) {
		// Without a source no type key is sent.
		logHeartbeat(aid, null);
	}

	public void logHeartbeat(Long aid, String source) {
		HttpURLConnection conn = null;
		URL url = null;

		try {
			url = new URL(APIRegistry.HB_AGENT);
			conn = (HttpURLConnection) url.openConnection();
			// Waits up to 15 s to connect and 100 s to read the reply.
			conn.setReadTimeout(100000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			Map<String, Object> reqData = new HashMap<String, Object>();
			// The body always has aid; type, scanners, scanners_rev and tally_health are added
			// only when available.
			reqData.put("aid", aid);

			if (agentType(source) != null) {
				reqData.put("type", agentType(source));
			}

			// Scanner states; any error leaves them out, never failing the beat.
			addScanners(reqData);

			// Tally pipeline health, and the agent identity for Tally op events. Any error
			// leaves the keys out and never fails the beat.
			try {
				TallyPipeline tp = TallyPipeline.peek();
				if (tp != null) {
					reqData.put("tally_health", tp.status());
				}
				// setAgent is called only with a non-null aid; a missing pipeline just leaves
				// tally_health out.
				if (aid != null) {
					TallyOpEvents.setAgent(aid, VersionServlet.productCode(), VersionServlet.productVersion());
				}
			} catch (Throwable t) {
				LOGGER.debug("Tally health not added to the heartbeat: " + t.getMessage());
			}

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(jmapper.writeValueAsString(reqData));
			writer.flush();
			writer.close();
			os.close();

			int responseCode = conn.getResponseCode();
			// Any status other than 200 marks the agent disconnected, and the time of the attempt
			// is recorded either way.
			AppContext.INSTANCE.agentConnected = (responseCode == 200);
			AppContext.INSTANCE.lastHeartbeatTime = System.currentTimeMillis();

			if (responseCode == 200) {
				LOGGER.info("Agent heartbeat [" + aid + "] succeeded [" + responseCode + "]");
			} else {
				LOGGER.error(
						"Agent heartbeat [" + aid + "] failed with response code [" + responseCode + "]");
			}
			StandardUINotificationPublisher.publish("" + aid, "agent_heartbeat", responseCode + "");
		} catch (Exception e) {
			LOGGER.error("Error in logging agent heartbeat [" + e.getMessage() + "]");
			// A failed connect or write is reported to the UI as code -1 and also marks the agent
			// disconnected.
			AppContext.INSTANCE.agentConnected = false;
			AppContext.INSTANCE.lastHeartbeatTime = System.currentTimeMillis();
			StandardUINotificationPublisher.publish("" + aid, "agent_heartbeat", "-1");
		}
	}

	/**
	 * Attach the scanner summary ("scanners" + "scanners_rev") to a heartbeat body
	 * when any scanner is registered; otherwise the keys are left out.
	 */
	public static Map<String, Object> addScanners(Map<String, Object> reqData) {
		// Returns the same map it was given; scanners_rev is a fixed 1 and any error is logged at
		// debug level only.
		try {
			ScannerRegistry r = ScannerRegistry.INSTANCE;
			if (!r.isEmpty()) {
				reqData.put("scanners", r.summary());
				reqData.put("scanners_rev", Integer.valueOf(1));
			}
		} catch (Throwable t) {
			LOGGER.debug("Scanner states not added to the heartbeat: " + t.getMessage());
		}
		return reqData;
	}

	public static void logNotification(String msg, Map<String, String> params) {
		try {
			AppContext ctxt = AppContext.INSTANCE;

			Company ac = ctxt.getActiveCompany();
			// Does nothing without an active company, a mapping, or an organization on its first
			// mapping; only the first mapping's aid and org are used.
			if (ac == null || ac.getMappings().isEmpty()) {
				return;
			}

			EplugCompanyMapping m = ac.getMappings().get(0);

			Organization org = m.getOrg();
			if (org == null) {
				return;
			}

			// A null params map is sent as an empty map, stamped with the current time in
			// milliseconds.
			new AgentPlatform(CommonConfigStore.apiUrl()).notify(org.getDetails().getId(),
					m.getAid(), ctxt.getAgentName(), msg,
					(params == null ? new HashMap<String, String>() : params),
					System.currentTimeMillis());
		} catch (Exception e) {
			LOGGER.error("Error in logging agent notification [" + e.getMessage() + "]");
		}
	}

	public boolean isRegistered(Long aid) {
		boolean registered = false;
		HttpURLConnection conn = null;
		URL url = null;

		try {
			url = new URL(APIRegistry.IS_REGISTERED_AGENT);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(100000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.connect();

			Map<String, Object> reqData = new HashMap<String, Object>();
			reqData.put("aid", aid);

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(jmapper.writeValueAsString(reqData));
			writer.flush();
			writer.close();
			os.close();

			int responseCode = conn.getResponseCode();

			// A non-200 reply's error body is read and thrown, so it ends in the catch below and
			// the method returns false.
			if (responseCode != 200) {
				InputStream respStream = conn.getErrorStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(respStream));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				throw new Exception(buffer.toString());
			} else {
				InputStream respStream = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(respStream));
				StringBuffer buffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				JsonNode node = jmapper.readTree(buffer.toString());

				// Registered only when the reply's status field is positive; a missing status or
				// an unparsable body throws and yields false.
				int status = node.get("status").intValue();
				if (status > 0) {
					registered = true;
				} else {
					registered = false;
				}
			}
		} catch (Exception e) {
		}
		// Every failure, including timeouts and bad replies, is swallowed and reported as not
		// registered.
		return registered;
	}

}
