package com.mibevel.desktop.worker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.org.OrgDetails;
import com.mibevel.common.model.org.OrgProfile;
import com.mibevel.common.model.org.Organization;
import com.mibevel.common.model.user.User;
import com.mibevel.common.model.user.UserDetails;
import com.mibevel.desktop.agent.AgentBindings;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.company.CompanyConfigSync;
import com.mibevel.desktop.common.company.TenantMerge;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.licence.CompanyCloudTrigger;
import com.mibevel.desktop.common.licence.LicenceSession;
import com.mibevel.platform.data.load.AgentApiHandler;
import com.mibevel.platform.data.load.CompanyApiHandler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connects a Tally company to the cloud on its own thread. It validates the
 * license, registers the agent with the tenant and binds the agent to the new
 * company mapping.
 */
public class TallyCompanyCloudConnector extends Thread {

    private static Log LOGGER = LogFactory.getLog(TallyCompanyCloudConnector.class);

    // The last company-agent state reported as already connected, by company
    // name, so it is logged only when it changes.
    private static final java.util.Map<String, String> LAST_ALREADY =
            new java.util.concurrent.ConcurrentHashMap<>();

    // The Tally company this connector works for.
    private Company company;

    /**
     * The thread name carries the company name, so log lines and thread dumps show which company's
     * connect job is running.
     */
    public TallyCompanyCloudConnector(Company company) {

        this.company = company;

        setName("Tally cloud connector [" + company.getName() + "]");
    }

    public void run() {

        // A company runs one connect job at a time.
        if (!CompanyConnectGate.tryAcquire(company.getName())) {
            // Another connector already holds the gate for this company. Returning before the try
            // block means this thread never calls release on a gate it does not hold.
            return;
        }

        try {

            // A company already mapped to the cloud only sends its pending GUID.
            if (company.getMappings() != null && company.getMappings().size() > 0) {

                // Only the first mapping is read. Its aid is the agent the company is already
                // bound to.
                Long known = ((EplugCompanyMapping) company.getMappings().get(0)).getAid();

                // The binding state of a company is logged when it changes.
                String state = company.getName() + "|" + known;
                // put returns the previous state, which is null on the first run, so the first run
                // always logs. Repeated runs with the same state, for example "Acme|42", stay
                // silent until the aid changes.
                if (!state.equals(LAST_ALREADY.put(company.getName(), state))) {
                    LOGGER.info("Company [" + company.getName()
                            + "] already connected to agent [" + known + "]");
                }

                // Send the company GUID to the mapped tenant if it is still pending.
                pushGuid((EplugCompanyMapping) company.getMappings().get(0));

                // A mapped company is never validated or registered again here; only the pending
                // GUID is sent.
                return;
            }

            AppContext ctxt = AppContext.INSTANCE;

            // Resolve the license key from the local config or the active session.
            String license = CompanyCloudTrigger.resolveKey(
                    ctxt.getLocalConfig().getLicenseKey(),
                    new java.util.function.Supplier<String>() {
                        public String get() {
                            return LicenceSession.activeKey();
                        }
                    },
                    company.getName(), LOGGER);

            // No key could be resolved, so the company stays unmapped and nothing is sent to the
            // cloud.
            if (license == null) {
                return;
            }

            JsonNode contentNode = validateLicense(license);
            // The validation call failed and has already been logged.
            if (contentNode == null) {
                return;
            }

            JsonNode orgNode = contentNode.get("org");
            JsonNode profileNode = contentNode.get("profile");
            JsonNode userNode = contentNode.get("user");

            // Without an org there is no tenant id to register the agent or the company against.
            if (orgNode == null) {
                LOGGER.info("License validation returned no org for company [" + company.getName() + "]");
                return;
            }

            // The cloud validate returns the org address as a nested object, the
            // local org details keep it as a plain text.
            JsonNode addrNode = orgNode.get("address");
            // For example, {"address":{"address":"12 Main St"}} becomes "12 Main St". A missing or
            // null inner value becomes "". A plain text address is left as it is.
            if (addrNode != null && addrNode.isObject()) {
                JsonNode innerAddr = addrNode.get("address");
                String flatAddr = (innerAddr != null && !innerAddr.isNull()) ? innerAddr.asText("") : "";
                ((com.fasterxml.jackson.databind.node.ObjectNode) orgNode).put("address", flatAddr);
            }

            ObjectMapper jmapper = GlobalContext.jmapper;
            OrgDetails orgDetails = jmapper.convertValue(orgNode, OrgDetails.class);
            OrgProfile profile = jmapper.convertValue(profileNode, OrgProfile.class);
            UserDetails udetails = jmapper.convertValue(userNode, UserDetails.class);

            User user = new User();
            user.setDetails(udetails);

            Organization org = new Organization();
            org.setDetails(orgDetails);

            // Merge the default tenant data into this Tally company before the
            // new mapping is stored.
            TenantMerge.mergeDefaultIntoTally(company, orgDetails.getName());

            // Register this agent with the tenant.
            AgentApiHandler agentApi = new AgentApiHandler();
            Long aid = agentApi.register(ctxt.getAgentName(), "active",
                    orgDetails.getId(), this.company);

            LOGGER.info("Auto-connecting company [" + company.getName()
                    + "] to tenant [" + orgDetails.getName() + "] with agent [" + aid + "]");

            // Send the company to the cloud and mark its GUID pushed when accepted.
            try {
                String guid = CompanyGuids.find(company.getName());
                long cid = CompanyApiHandler.updateCompany(company, orgDetails.getId());
                // Only a positive company id counts as accepted. Otherwise the GUID stays pending,
                // and pushGuid sends it on a later run once the company is mapped.
                if (cid > 0) {
                    CompanyGuids.markPushed(company.getName(), guid);
                }
            } catch (Exception e) {
                // A failed company sync does not stop the connect. The mapping is still stored,
                // and the GUID is retried through pushGuid.
                LOGGER.error("Failed to sync company [" + company.getName() + "] to ERP_COMPANY on connect", e);
            }

            // Build the company mapping for the registered agent.
            EplugCompanyMapping newmapping = new EplugCompanyMapping();
            newmapping.setOrg(org);
            newmapping.setProfile(profile);
            newmapping.setUser(user);
            newmapping.setToken(license);
            newmapping.setAid(aid);
            newmapping.setStatus("connected");

            // Start the agent heartbeat before binding.
            AgentHeartbeatWorker.INSTANCE.start();

            try {
                AgentBindings.INSTANCE.bind(newmapping);
            } catch (Exception e) {
                LOGGER.error("Failed to bind the agent of company [" + company.getName() + "]", e);
            }

            // Store the new mapping on the company and in the configuration.
            CompanyConfigSync.replaceEntry(
                    ctxt.getMibevelConfig().getCompanies(), company);
            // With this mapping in place, every later run of this company takes the
            // already-connected path at the top.
            company.getMappings().add(newmapping);
            CompanyManager.updateCompany(company);

            // Queue the historical voucher load for the newly connected company.
            com.mibevel.desktop.util.VoucherUtils.enqueueHistoricalBackfill(company.getName());
        } catch (Exception e) {
            // A failure before the mapping is stored leaves the company unmapped, so a later run
            // repeats the whole connect.
            LOGGER.error("Error auto-connecting Tally company [" + company.getName() + "] to cloud", e);
        } finally {
            // The gate is released on every path, so a failed run does not keep the company
            // blocked for the next connector.
            CompanyConnectGate.release(company.getName());
        }
    }

    /**
     * Sends the pending GUID of a mapped company to its tenant. A GUID the cloud
     * did not accept stays pending, the next company load tries again.
     */
    private void pushGuid(EplugCompanyMapping mapping) {

        String name = company.getName();
        try {
            String guid = CompanyGuids.pendingPush(name);
            // An empty GUID means nothing is pending for this company.
            if (guid.isEmpty()) {
                return;
            }

            // A mapping without org details gives -1, and then no request is sent.
            long oid = mapping.getOrg() != null && mapping.getOrg().getDetails() != null
                    ? mapping.getOrg().getDetails().getId().longValue() : -1;
            if (oid <= 0) {
                return;
            }

            long cid = CompanyApiHandler.updateCompany(company, oid);
            if (cid > 0) {
                CompanyGuids.markPushed(name, guid);
                LOGGER.info("[COMPANY_GUID] company [" + name + "] GUID [" + guid
                        + "] sent to the cloud, company [" + cid + "]");
            } else {
                LOGGER.error("[COMPANY_GUID] company [" + name + "] GUID [" + guid
                        + "] not accepted by the cloud, retrying on the next company load");
            }
        } catch (Exception e) {
            LOGGER.error("[COMPANY_GUID] sending the GUID of company [" + name
                    + "] failed, retrying on the next company load [" + e.getMessage() + "]");
        }
    }

    // Posts the license key to the cloud and returns the parsed response, or
    // null when the call fails.
    private JsonNode validateLicense(String license) {

        HttpURLConnection conn = null;
        try {
            ObjectMapper jmapper = GlobalContext.jmapper;
            URL url = new URL("https://api.service.example/extn/org/bizl.php");
            conn = (HttpURLConnection) url.openConnection();
            // A 15 s connect timeout and a 30 s read timeout make a stalled call fail with an
            // IOException instead of blocking this thread.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            Map<String, Object> reqData = new HashMap<>();
            reqData.put("l", license);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jmapper.writeValueAsString(reqData));
            writer.flush();
            writer.close();
            os.close();

            // For an error HTTP status, getInputStream throws an IOException, so the method
            // returns null.
            InputStream is = conn.getInputStream();
            String resp = IOUtils.toString(is, "UTF-8");
            is.close();

            // A body that is not JSON throws a JsonProcessingException. That is an IOException, so
            // it also returns null.
            return jmapper.readTree(resp);
        } catch (IOException e) {
            LOGGER.error("License validation call failed for company [" + company.getName() + "]", e);
            return null;
        } finally {
            // The connection is disconnected on every path, including a failed call.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
