package com.mibevel.desktop.agent;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.desktop.init.BridgeLink;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binds the agent of a company mapping to the desktop command handling
 * ({@link DesktopAgentCommands}) and to the bridge ({@link BridgeLink}), and unbinds it again.
 */
public class AgentBindings {

    private static Log LOGGER = LogFactory.getLog(AgentBindings.class);

    private AgentBindings() {
    }

    public final static AgentBindings INSTANCE = new AgentBindings();

    /**
     * Returns without binding when the agent id is missing, not above zero, or stopped by the
     * platform, as recorded in its state file.
     */
    public void bind(EplugCompanyMapping mapping) throws Exception {
        Long aid = mapping.getAid();
        if(aid==null || aid<=0) {
            return;
        }
        if(DesktopAgentCommands.isStopped(aid)) {
            LOGGER.info("Agent [" + aid + "] was stopped by the platform; it is not bound to the bridge");
            return;
        }
        // -1 when the mapping has no org details.
        long oid = oid(mapping);
        // Command handling is attached before the bridge binding. attach() returns early when the
        // agent is already attached.
        DesktopAgentCommands.attach(aid, oid);
        BridgeLink.INSTANCE.bindAgent(aid, oid);
        LOGGER.info("Business is now connected with agent [" + aid + "]");
        notifyBridge(mapping, true);
    }

    /**
     * The bridge is told about the deactivation even when the agent id is null; it then receives
     * -1.
     */
    public void unbind(EplugCompanyMapping mapping) throws Exception {
        LOGGER.info("Unbinding agent [" + mapping.getAid() + "] from the bridge");
        notifyBridge(mapping, false);

        Long aid = mapping.getAid();
        if(aid == null) {
            return;
        }

        // Unbind from the bridge first
        BridgeLink.INSTANCE.unbindAgent(aid);
        // Then stop its commands
        DesktopAgentCommands.detach(aid);
    }

    private static long oid(EplugCompanyMapping mapping) {
        return mapping.getOrg() != null && mapping.getOrg().getDetails() != null
                ? mapping.getOrg().getDetails().getId()
                : -1;
    }

    /**
     * Tells the desktop bridge whether an agent is now active. Done by reflection so the bridge
     * stays optional; when the bridge class isn't present this does nothing.
     */
    private void notifyBridge(EplugCompanyMapping mapping, boolean active) {
        try {
            Class<?> businessClass = Class.forName("com.closebee.bridge.BridgeBusiness");
            // A null agent id is passed to the bridge as -1.
            long aid = mapping.getAid() == null ? -1L : mapping.getAid();
            if(active) {
                long oid = -1L;
                String name = "";
                if(mapping.getOrg() != null && mapping.getOrg().getDetails() != null) {
                    oid = mapping.getOrg().getDetails().getId();
                    name = mapping.getOrg().getDetails().getName();
                }
                // The methods are static, so the target is null. Without org details the oid is -1
                // and the name is empty.
                businessClass.getMethod("activate", long.class, long.class, String.class).invoke(null, oid, aid, name);
            } else {
                businessClass.getMethod("deactivate", long.class).invoke(null, aid);
            }
        } catch(ClassNotFoundException notBridgeBuild) {
            LOGGER.debug("Desktop bridge not present; nothing to notify");
        } catch(Exception e) {
            LOGGER.error("Could not notify the desktop bridge for agent [" + mapping.getAid() + "]", e);
        }
    }
}
