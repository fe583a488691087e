/*
 * Holds the desktop app's process-wide shared state in one eagerly built instance: the company
 * lists, the active company, the local and Mibevel configs, status messages, agent identity and a
 * per-tenant voucher-type cache. refreshCompanyCache rebuilds the company lists from the ERP
 * backend and a local search, and connects each Tally company. Once any Tally company exists, it
 * removes non-Tally local companies and retires non-Tally companies from the Mibevel config.
 * isTallyReady derives readiness from TallyPipeline state and a port probe, and one background
 * thread calls it every five minutes while another publishes a UI websocket keep-alive every
 * thirty seconds. Refresh and the readiness check are synchronized on the instance, but the
 * getters and setters are not.
 */
package com.mibevel.desktop.common.context;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.eplug.config.EplugLocalConfig;
import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.VoucherType;
import com.mibevel.desktop.agent.AgentBindings;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.config.ConfigManager;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.product.ErpBackends;
import com.mibevel.desktop.common.product.TallyPipeline;
import com.mibevel.desktop.ui.StandardUINotificationPublisher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppContext {
    private static Log LOGGER = LogFactory.getLog(AppContext.class);

    /**
     * Created when the class loads, so the constructor's read of the voucher mapping config
     * happens then.
     */
    public static final AppContext INSTANCE = new AppContext();

    /**
     * Whether the given service code is "tallyplug", matched case-insensitively.
     */
    public static boolean isTallyPlugCode(String code) {
        return code != null && "tallyplug".equalsIgnoreCase(code);
    }

    /**
     * Keyed by TenantNames.key of the tenant name. The inner maps are created empty and handed out
     * live, so callers fill them. Access is guarded by locking on this map itself.
     */
    private Map<String, Map<String, VoucherType>> vtcache = new HashMap<>();
    /**
     * Last computed readiness from isTallyReady, which returns it unchanged while the pipeline is
     * busy.
     */
    public boolean tallyReady = false;
    public boolean masterDataLoaded = false;
    /**
     * Volatile so a write on one thread is seen by reads on others without locking.
     */
    public volatile boolean agentConnected = false;
    public volatile long lastHeartbeatTime = 0;

    /**
     * Null until a refresh finds a company; refreshCompanyCache re-points it to an instance from
     * the new lists.
     */
    private Company activeCompany = null;
    /**
     * After a refresh with Tally companies, online and connected refer to the same list object as
     * tallyCompanies. With only local companies, they refer to localCompanies itself, so a change
     * through one shows in the others.
     */
    private List<Company> onlineCompanies = new ArrayList<>();
    private List<Company> connectedCompanies = new ArrayList<>();
    private List<Company> tallyCompanies = new ArrayList<>();
    private List<Company> localCompanies = new ArrayList<>();

    /**
     * Whatever instance is current supplies the Tally server IP and port read by
     * refreshCompanyCache and isTallyReady.
     */
    private EplugLocalConfig localConfig = new EplugLocalConfig();
    private EplugMibevelConfig mibevelConfig = new EplugMibevelConfig();
    private String msg = "";
    private String amsg = "No updates...";
    private String cstatus = "";
    private String cmsg = "";
    private String agentName = "";
    private String agentCode = "";
    /**
     * The empty map is replaced at once by the constructor with the voucher mapping config.
     */
    public Map<String, String> vmconf = new HashMap<>();

    private AppContext() {vmconf = CommonConfigStore.voucherMappingConfig();}
    /**
     * Starts a new thread on every call, so calling twice runs two keep-alive loops.
     */
    public void startUISocketKeepalive(){
        UISocketKeepAlive kat = new UISocketKeepAlive();
        kat.setName("UI websocket keep alive");
        kat.start();
    }

    /**
     * The loop sleeps before its first check, so readiness is first checked five minutes after
     * start.
     */
    public void startTallyKeepalive(){
        TallyKeepAlive kat = new TallyKeepAlive();
        kat.setName("Tally keep alive");
        kat.start();
    }

    /**
     * An interrupt during the 30-second sleep only cuts that sleep short; the loop keeps
     * publishing.
     */
    private class UISocketKeepAlive extends Thread {
        public void run(){
            while(true){
                StandardUINotificationPublisher.publish("keep_alive", "web_socket", "socket_update");
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    //Do nothing
                }
            }
        }
    }

    private class TallyKeepAlive extends Thread {
        public void run(){
            while(true){
                try {
                    // Waits 300000 ms, five minutes, before each check; an interrupt makes the
                    // next check run early.
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    //Do nothing
                }
                // The result is discarded; the call is made for its side effects on tallyReady and
                // the pipeline address.
                isTallyReady();
            }
        }
    }

    /**
     * A real Tally company is now connected: removes every non-Tally company
     * from the Mibevel config, unbinding the agents of its mappings, and
     * saves the config if anything was removed.
     */
    private void retireDefaultCompanies() {
        EplugMibevelConfig pc = getMibevelConfig();
        if (pc == null || pc.getCompanies() == null) {
            return;
        }
        boolean changed = false;
        // An explicit iterator lets companies be removed while looping without a
        // ConcurrentModificationException.
        java.util.Iterator<Company> it = pc.getCompanies().iterator();
        while (it.hasNext()) {
            Company pcomp = it.next();
            // The literal is compared first, so a company with a null source counts as non-Tally
            // and is retired.
            if ("tally".equals(pcomp.getSource())) {
                continue; // real tally company — keep
            }

            if (pcomp.getMappings() != null) {
                for (EplugCompanyMapping m : pcomp.getMappings()) {
                    // A failed unbind is logged and skipped, so the company is still removed and
                    // the remaining mappings are still tried.
                    try {
                        AgentBindings.INSTANCE.unbind(m);
                    } catch (Exception e) {
                        LOGGER.warn("Could not stop agent [" + m.getAid() + "] of default company [" + pcomp.getName() + "]: " + e.getMessage());
                    }
                }
            }
            it.remove();
            changed = true;
            LOGGER.info("Retired default company [" + pcomp.getName() + "] now that a Tally company is connected");
        }
        if (changed) {
            // Runs only when at least one company was removed, so a config holding only Tally
            // companies triggers no update.
            ConfigManager.update();
        }
    }

    public synchronized void refreshCompanyCache() {
        LOGGER.info("Refreshing company cache on ["+new Date()+"]");
        // Tally companies are reloaded only when the backend is available and a Tally server IP is
        // set. Otherwise tallyCompanies keeps its earlier contents, and those still drive the
        // choices below.
        if (ErpBackends.get().available()) {
            if (!localConfig.getTallyServerIP().equals("")) {
                // Keep previously-loaded Tally companies that already carry mappings
                // in place of the freshly loaded instances of the same name.
                Map<String, Company> previouslyMapped = new HashMap<>();
                // Example: before, A had two mappings and B none; the backend now returns A, B and
                // C. The old A instance is kept, new B and C are used, and any earlier company not
                // returned is dropped.
                for (Company prev : tallyCompanies) {
                    if (prev.getMappings() != null && prev.getMappings().size() > 0) {
                        previouslyMapped.put(prev.getName(), prev);
                    }
                }

                List<Company> freshlyLoaded = ErpBackends.get().loadCompanies();
                tallyCompanies = new ArrayList<>();
                for (Company fresh : freshlyLoaded) {
                    Company preserved = previouslyMapped.get(fresh.getName());
                    tallyCompanies.add(preserved != null ? preserved : fresh);
                }

                // Indexes the backend's companies by name so that searchTally only adds companies
                // the backend did not return. If names repeat, the later entry wins the index.
                Map<String, Company> loadMap = new HashMap<>();
                for(Company c:tallyCompanies)
                    loadMap.put(c.getName(),c);

                List<Company> searchedTally = CompanyManager.searchTally();
                for (Company c:searchedTally) {
                    Company lcompany = loadMap.get(c.getName());
                    if(lcompany == null) tallyCompanies.add(c);
                }

                // Preserved instances are connected again along with the new ones.
                for(Company company:tallyCompanies) {
                    ErpBackends.get().connectCompany(company);
                }
            }
        }

        // Replaced on every refresh, including when the Tally branch was skipped.
        localCompanies = CompanyManager.searchLocal();
        int lsize = localCompanies.size();
        LOGGER.info("Found ["+lsize+"] local companies");
        int tsize = tallyCompanies.size();
        LOGGER.info("Found ["+tsize+"] tally companies");

        if (tsize > 0) {
            connectedCompanies = tallyCompanies;
            onlineCompanies = tallyCompanies;

            // Tally companies are loaded: remove the non-tally local companies.
            Iterator<Company> iterator = localCompanies.iterator();
            while(iterator.hasNext()){
                Company lc = iterator.next();
                if(!lc.getSource().equals("tally")){
                    CompanyManager.remove(lc);
                }
            }

            // A real tally company is loaded — retire the default companies
            // (and their agent bindings) from the config.
            retireDefaultCompanies();

            // A null or non-Tally active company becomes the first Tally company. A Tally one is
            // swapped for the same-named instance in the new list, and if no name matches it keeps
            // its old instance.
            if(activeCompany == null){
                activeCompany = tallyCompanies.get(0);
            }else{
                if(activeCompany.getSource().equals("tally")){
                    for(Company company:tallyCompanies){
                        if(company.getName().equals(activeCompany.getName())){
                            activeCompany = company;
                            break;
                        }
                    }
                }else{
                    activeCompany = tallyCompanies.get(0);
                }
            }
        } else if (lsize > 0) {
            connectedCompanies = localCompanies;
            onlineCompanies = localCompanies;
            activeCompany = localCompanies.get(0);
        }

        LOGGER.info("Completed company cache refresh on ["+new Date()+"]");
    }

    /**
     * Order matters. When busy, the cached value is returned untouched; holding forces not ready;
     * a success under five minutes old counts as ready; only then is the port probed. For example,
     * msSinceLastOk of 299999 returns true without a probe, while 300000 probes.
     */
    public synchronized boolean isTallyReady(){
        TallyPipeline pipe = TallyPipeline.get();
        // Keep TallyPipeline's address in line with the local config.
        TallyPipeline.setTallyAddress(localConfig.getTallyServerIP(), localConfig.getTallyServerPort());
        if (pipe.isBusy()) return tallyReady;     // pipeline busy — report the last known state
        if (pipe.isHolding()) { tallyReady = false; return false; }   // pipeline holding — not ready

        // A successful request within the last five minutes counts as ready.
        if (pipe.msSinceLastOk() < 300000L) {
            tallyReady = true;
            return true;
        }
        // Otherwise probe the Tally port.
        tallyReady = pipe.portOpen(TallyPipeline.tallyHost(), TallyPipeline.tallyPort(), "portcheck");
        return tallyReady;
    }

    public Map<String, VoucherType> getVoucherTypeByTenantName(String tenantName) {
        synchronized (vtcache) {
            // Tenant names with the same TenantNames.key share one inner map, created on first
            // request.
            Map<String, VoucherType> smap = vtcache.get(TenantNames.key(tenantName));
            if (smap == null) {
                smap = new HashMap<>();
                vtcache.put(TenantNames.key(tenantName), smap);
            }

            return smap;
        }
    }

    /**
     * Returns the live list, which after a refresh may be the same object as the Tally or local
     * list.
     */
    public List<Company> getConnectedCompanies() {
        return connectedCompanies;
    }

    public List<Company> getOnlineCompanies() {
        return onlineCompanies;
    }

    public Company getActiveCompany() {
        return activeCompany;
    }

    /**
     * Not synchronized; the next refresh may replace this choice by the rules in
     * refreshCompanyCache.
     */
    public void setActiveCompany(Company activeCompany) {
        this.activeCompany = activeCompany;
    }

    public List<Company> getTallyCompanies() {
        return tallyCompanies;
    }

    /**
     * Returns the local companies found by the last refresh.
     */
    public List<Company> getLinkedCompanies() {
        return localCompanies;
    }

    public EplugLocalConfig getLocalConfig() {
        return localConfig;
    }

    public void setLocalConfig(EplugLocalConfig localConfig) {
        this.localConfig = localConfig;
    }

    public EplugMibevelConfig getMibevelConfig() {
        return mibevelConfig;
    }

    public void setMibevelConfig(EplugMibevelConfig mibevelConfig) {
        this.mibevelConfig = mibevelConfig;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getAmsg() {
        return amsg;
    }

    public void setAmsg(String amsg) {
        this.amsg = amsg;
    }

    public String getCmsg() {
        return cmsg;
    }

    public void setCmsg(String cmsg) {
        this.cmsg = cmsg;
    }

    public String getCstatus() {
        return cstatus;
    }

    public void setCstatus(String cstatus) {
        this.cstatus = cstatus;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setOnlineCompanies(List<Company> onlineCompanies) {
        this.onlineCompanies = onlineCompanies;
    }

    public void setConnectedCompanies(List<Company> connectedCompanies) {
        this.connectedCompanies = connectedCompanies;
    }

    /**
     * The next refresh treats this list as the previous one when keeping mapped instances, and
     * uses it unchanged if that refresh skips loading.
     */
    public void setTallyCompanies(List<Company> tallyCompanies) {
        this.tallyCompanies = tallyCompanies;
    }

    /**
     * Overwritten by the next refreshCompanyCache, which always reassigns the local list.
     */
    public void setLinkedCompanies(List<Company> linkedCompanies) {
        this.localCompanies = linkedCompanies;
    }

    public String getAgentCode() {
        return agentCode;
    }

    public void setAgentCode(String agentCode) {
        this.agentCode = agentCode;
    }

    public Map<String, String> getVmconf() {
        return vmconf;
    }

    /**
     * vmconf is also a public field, so it can be replaced without this setter.
     */
    public void setVmconf(Map<String, String> vmconf) {
        this.vmconf = vmconf;
    }
}
