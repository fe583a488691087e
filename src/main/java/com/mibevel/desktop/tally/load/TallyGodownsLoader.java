/*
 * Reads the company's godown list from Tally and returns it as Godown objects, each tagged with
 * the company name and the source "tally". When Tally is not ready it returns an empty list
 * without sending anything.
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Godown;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyGodownXMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loader for godown master on Tally.
 */
public class TallyGodownsLoader {

    private static Log LOGGER = LogFactory.getLog(TallyGodownsLoader.class);

    public List<Godown> load(Company c) throws Exception {

        List<Godown> godowns = new ArrayList<>();
        AppContext ctxt = AppContext.INSTANCE;
        if (ctxt.tallyReady) {
            try {
                /* Tally Godown System Load */
                ClassLoader cl = getClass().getClassLoader();
                InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/godown_list.xml");
                String inputXML = IOUtils.toString(is, "UTF-8");
                is.close();
                // Only the company name is substituted into the request template.
                inputXML = inputXML.replaceAll("__company__", c.getName());
                String response = TallyHttpHandler.send(inputXML, "godowns");

                /* Parse the godown list */
                godowns = new TallyGodownXMLParser().parseFromXMLString(response);
                Iterator<Godown> iterator = godowns.iterator();
                while (iterator.hasNext()) {
                    Godown g = iterator.next();
                    g.setTenantName(c.getName());
                    g.setSource("tally");
                }
            } catch (Exception e) {
                LOGGER.error("Tally Godown load error", e);
                // The error is logged and rethrown, so a failed load never returns a partial list.
                throw e;
            }
        }

        return godowns;
    }
}
