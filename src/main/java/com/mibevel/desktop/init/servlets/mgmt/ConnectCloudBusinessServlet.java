/*
 * Handles a POST that connects the desktop agent to a business. It reads a JSON body with org,
 * profile and user details and optional tnn and tkn fields. It then picks either the connected
 * company whose name matches tnn or a default company built from the org details, and replaces
 * that company's mappings with one new mapping. The company is written into the shared
 * configuration, the agent is registered, and the company is synced, persisted and made active
 * before follow-up work starts. A per-company gate stops two connects for the same name from
 * overlapping, and the reply is always 200 with the current configuration.
 */
package com.mibevel.desktop.init.servlets.mgmt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.org.OrgDetails;
import com.mibevel.common.model.org.OrgProfile;
import com.mibevel.common.model.org.Organization;
import com.mibevel.common.model.user.User;
import com.mibevel.common.model.user.UserDetails;
import com.mibevel.desktop.agent.AgentBindings;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.company.TenantMerge;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.product.ProductModule;
import com.mibevel.desktop.common.product.ProductModules;
import com.mibevel.desktop.erp.updates.DefaultMastersPuller;
import com.mibevel.desktop.util.VoucherUtils;
import com.mibevel.desktop.worker.AgentHeartbeatWorker;
import com.mibevel.desktop.worker.CompanyConnectGate;
import com.mibevel.platform.data.load.AgentApiHandler;
import com.mibevel.platform.data.load.CompanyApiHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectCloudBusinessServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	private static Log LOGGER = LogFactory.getLog(ConnectCloudBusinessServlet.class);
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		AppContext ctxt = AppContext.INSTANCE;
		
		try {
			
			// Only the first line of the body is read, so the client must send the JSON on a
			// single line.
			BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream()));
			String json = "";
			if(br != null) {
			  json = br.readLine();
			}
			
			AgentBindings consumerManager = AgentBindings.INSTANCE;
			AgentApiHandler agentApi = new AgentApiHandler();
			
			ObjectMapper jmapper = GlobalContext.jmapper;
			JsonNode contentNode = jmapper.readTree(json);
			
			JsonNode orgNode = contentNode.get("org");
			JsonNode profileNode = contentNode.get("profile");
			JsonNode userNode = contentNode.get("user");
			// When tnn is absent the default-company flow below is taken instead of a lookup among
			// connected companies.
			JsonNode ccNode = contentNode.get("tnn");
			JsonNode tknNode = contentNode.get("tkn");
			
			OrgDetails orgDetails = jmapper.convertValue(orgNode, OrgDetails.class);
			OrgProfile profile = jmapper.convertValue(profileNode, OrgProfile.class);
			UserDetails udetails = jmapper.convertValue(userNode, UserDetails.class);
			
			User user = new User();
			user.setDetails(udetails);
			
			Organization organization = new Organization();
			organization.setDetails(orgDetails);
			
			/*
			 * NOTE: Collect data with which connection has to be initialized
			 */
			Company selectedCompany = null;
			
			if(ccNode != null) {
				
				String cccode = ccNode.textValue();
				
				// If several connected companies match, the last one wins. If none match,
				// selectedCompany stays null and the unchanged config is returned.
				List<Company> connectedCompanies = ctxt.getConnectedCompanies();
				Iterator<Company> iterator = connectedCompanies.iterator();
				while(iterator.hasNext()) {
					Company lc = iterator.next();
					if(TenantNames.same(lc.getName(), cccode)) {
						selectedCompany = lc;
					}
				}
			}else {
				/*
				 * NOTE: construct dummy company
				 */
				selectedCompany = new Company();
				// The name comes from the product helper while the mailing name is the raw org
				// name. The org must carry a short code and an email, since both are
				// case-converted here and below.
				selectedCompany.setName(ProductModules.defaultCompanyName(orgDetails.getName()));
				selectedCompany.setMailingName(orgDetails.getName());
				selectedCompany.setShortCode(orgDetails.getShortCode().toUpperCase());
				selectedCompany.setAddress(orgDetails.getAddress());
				selectedCompany.setEmail(orgDetails.getEmail().toLowerCase());
				selectedCompany.setPhone(orgDetails.getPhone());
				selectedCompany.setGstNo(orgDetails.getGstNo());
				selectedCompany.setWebsite("");
				selectedCompany.setId(organization.getDetails().getId());
			}
			
			if(selectedCompany != null) {

				/*
				 * NOTE: only one connect per company runs at a time; an overlapping connect
				 * for the same company is skipped. Connects for different companies use
				 * their own gates.
				 */
				if(!CompanyConnectGate.tryAcquire(selectedCompany.getName())) {
					// A skipped request still gets 200 with the config as it stands. Nothing is
					// released here because this request never took the gate.
					LOGGER.error("Connect request for company [" + selectedCompany.getName()
							+ "] skipped - a connect is already in progress");
					resp.setStatus(200);
					resp.getWriter().print(ctxt.getMibevelConfig());
					return;
				}
				// Every step after taking the gate runs inside this try, so the finally below
				// releases it even when a step throws.
				try {

				/*
				 * NOTE: Start the connection process and update the configuration
				 */
				selectedCompany.setMailingName(orgDetails.getName());
				// These repeat the default-company fields so that a matched connected company is
				// also refreshed with the latest org details.
				selectedCompany.setShortCode(orgDetails.getShortCode().toUpperCase());
				selectedCompany.setAddress(orgDetails.getAddress());
				selectedCompany.setEmail(orgDetails.getEmail().toLowerCase());
				selectedCompany.setPhone(orgDetails.getPhone());
				selectedCompany.setGstNo(orgDetails.getGstNo());
				selectedCompany.setWebsite("");
				selectedCompany.setId(organization.getDetails().getId());
				// The source chooses the follow-up work: "tally" gets a historical voucher
				// backfill on first connect, and "default" gets an asynchronous masters pull.
				selectedCompany.setSource("tally");
				/*
				 * NOTE: default company flow
				 */
				if(ccNode == null) {
					selectedCompany.setSource("default");
				}
				
				
				Company matchedCompany = null;
				// The shared company list is edited in place: the last entry with the same name is
				// removed and the selected company is appended. For example, [A, B] reconnecting B
				// ends as [A, B'], where B' is the refreshed object.
				EplugMibevelConfig mibevelConfig = ctxt.getMibevelConfig();
				List<Company> mibevelCompanies = mibevelConfig.getCompanies();
				Iterator<Company> iterator = mibevelCompanies.iterator();
				while(iterator.hasNext()) {
					Company pcomp = iterator.next();
					if(TenantNames.same(pcomp.getName(), selectedCompany.getName())) {
						matchedCompany = pcomp;
					}
				}
				
				if(matchedCompany != null) {
					mibevelCompanies.remove(matchedCompany);
				}
				mibevelCompanies.add(selectedCompany);
				
				/*
				 * NOTE: existing mapping should be deleted
				 */
				List<EplugCompanyMapping> mappings = selectedCompany.getMappings();
				
				// This is read before the loop below clears the list, so a company with no earlier
				// mappings counts as a first connect.
				boolean isFirstConnect = mappings.isEmpty();
				
				Iterator<EplugCompanyMapping> mappingsIterator = mappings.iterator();
				while(mappingsIterator.hasNext()) {
					EplugCompanyMapping m = mappingsIterator.next();
					try{
						// Unbind failures are ignored, so every old mapping is tried before the
						// list is cleared.
						consumerManager.unbind(m);
					}catch(Exception e) {}
				}
				mappings.clear();
				
				
				EplugCompanyMapping newmapping = new EplugCompanyMapping();
				newmapping.setOrg(organization);
				newmapping.setProfile(profile);
				newmapping.setUser(user);
				if(tknNode != null) {
					newmapping.setToken(tknNode.textValue());
					// The same token is kept as the licence key in the local config.
					ctxt.getLocalConfig().setLicenseKey(tknNode.textValue());
				}
				
				/*
				 * NOTE: merge default company data into the tally company before agent registration
				 */
				TenantMerge.mergeDefaultIntoTally(selectedCompany, orgDetails.getName());

				Long aid = agentApi.register(ctxt.getAgentName(), "active",orgDetails.getId(),selectedCompany);

				LOGGER.info("Starting consumers for agent [" + aid + "] on user request");

				/*
				 * NOTE: sync the connected company to ERP_COMPANY; a failure is logged and
				 * the connect continues.
				 */
				try {
					CompanyApiHandler.updateCompany(selectedCompany, orgDetails.getId());
				} catch (Exception e) {
					LOGGER.error("Failed to sync company [" + selectedCompany.getName()
							+ "] to ERP_COMPANY on connect", e);
				}

				newmapping.setAid(aid);
				newmapping.setStatus("connected");

				/*
				 * NOTE: start the agent heartbeat loop
				 */
				AgentHeartbeatWorker.INSTANCE.start();
				
				/*
				 * NOTE: bind consumers - queue will be bound here 
				 */
				try{ consumerManager.bind(newmapping); }catch(Exception e) {}

				// The mapping is added even if bind threw. A company that gets this far therefore
				// holds exactly one mapping, marked connected.
				selectedCompany.getMappings().add(newmapping);
				
				/*
				 * NOTE: persist the connected company through the product module when there
				 * is one, otherwise through the company manager
				 */
				ProductModule product = ProductModules.current();
				if(product != null) {
					product.persistConnectedCompany(selectedCompany);
				}else {
					CompanyManager.updateCompany(selectedCompany);
				}

				ctxt.setActiveCompany(selectedCompany);
				
				/*
				 * NOTE: historical voucher backfill on the first connect of a tally company
				 */
				if(isFirstConnect && "tally".equals(selectedCompany.getSource())) {
					VoucherUtils.enqueueHistoricalBackfill(selectedCompany.getName());
				}

				/*
				 * NOTE: pull the default ERP masters asynchronously, only for default companies
				 */
				if("default".equals(selectedCompany.getSource())) {
					DefaultMastersPuller.pullAsync(selectedCompany.getName(), orgDetails.getId());
				}

				// The cache is refreshed last, once the config, the stored company and the active
				// company all reflect this connect.
				ctxt.refreshCompanyCache();
				} finally {
					CompanyConnectGate.release(selectedCompany.getName());
				}
			}
		}catch(Exception e) {
			// Failures are only logged and fall through to the reply. The client therefore gets
			// 200 and the config whether or not the connect succeeded.
			LOGGER.error("Error in updating peanode config",e);
		}
		
		/*
		 * NOTE: Return the configuration to the application
		 */
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.getWriter().print(ctxt.getMibevelConfig());
	}
}
