/*
 * Normalises an incoming godown, links it to any stored godown with the same cleaned name and
 * company, stores it through GodownManager and offers it to ERPDependencyLogger for queueing.
 * processClosing instead records closing figures and marks the stored godown complete. Both
 * methods are synchronized on the class, so their calls do not interleave.
 */
package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.GodownManager;

import java.util.UUID;

public class GodownProcessor {

    public static synchronized void process(Godown g) {
        if (g == null)
            return;
        if (g.getName().trim().equals(""))
            return;
        AppContext ctxt = AppContext.INSTANCE;

        g.setName(TextUtil.cleanText(g.getName()));
        // The code is derived from the cleaned name, so cleaning must happen first.
        g.setCode(Sha1Hex.makeSHA1Hash(g.getName()));

        if (g.getTenantName().trim().equals(""))
            g.setTenantName(ctxt.getActiveCompany().getName());
        if (g.getSource().trim().equals(""))
            g.setSource(ctxt.getAgentCode());

        // An existing match keeps its id and remote id; otherwise a random UUID with its hyphens
        // removed (32 hex characters) becomes the remote id.
        Godown gd = GodownManager
                .loadByName(g.getName(), g.getTenantName());
        if (gd.getId() != -1l) {
            g.setRemoteId(gd.getRemoteId());
            g.setId(gd.getId());
        } else {
            String uuid = UUID.randomUUID().toString();
            g.setRemoteId(uuid.replaceAll("-", ""));
        }
        GodownManager.log(g);
        ERPDependencyLogger.logGodown(g);

    }

    public static synchronized void processClosing(Godown g) {
        if (g == null)
            return;
        if (g.getName().trim().equals(""))
            return;
        // The lookup uses the name as received, without the cleaning that process applies.
        g.setId(GodownManager.loadByName(g.getName(), g.getTenantName()).getId());
        GodownManager.updateClosing(g);
        GodownManager.updateSyncStatus(g.getId() + "", "complete");
    }

}
