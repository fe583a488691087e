/*
 * Renders a stock group into a Tally alter-request XML string from a Freemarker template, then
 * fills the company placeholder and escapes stray ampersands.
 */
package com.mibevel.desktop.tally.xml.build;

import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.desktop.tally.transact.template.TemplateProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class TallyStockGroupXMLBuilder {

    public static String build(StockGroup sgroup) throws Exception {
        Configuration config = TemplateProvider.config();
        Template template = config.getTemplate("data/interchange/tally/request/alter/masters/stock_group.xml");
        StringWriter stringWriter = new StringWriter();

        Map<String, Object> inputData = new HashMap<String, Object>();
        // Unlike the godown and stock item builders, this one applies no text cleaning to the
        // group before rendering.
        inputData.put("sgroup", sgroup);

        template.process(inputData, stringWriter);
        String cstr = stringWriter.toString();

        // Substitution comes before escaping, so ampersands in the tenant name are escaped too.
        cstr = cstr.replaceAll("__company__", sgroup.getTenantName());
        // This escapes ampersands except where "&amp;" is already present, so "A & B" becomes "A
        // &amp; B".
        cstr = cstr.replaceAll("&(?!amp;)", "&amp;");
        return cstr;
    }

}
