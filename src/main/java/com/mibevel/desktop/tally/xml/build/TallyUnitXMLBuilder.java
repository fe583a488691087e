/*
 * Renders a stock unit into a Tally alter-request XML string from a Freemarker template, with the
 * company placeholder filled and ampersands escaped.
 */
package com.mibevel.desktop.tally.xml.build;

import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.desktop.tally.transact.template.TemplateProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class TallyUnitXMLBuilder {

    public static String build(StockUnit unit) throws Exception {
        Configuration config = TemplateProvider.config();
        Template template = config.getTemplate("data/interchange/tally/request/alter/masters/unit.xml");
        StringWriter stringWriter = new StringWriter();

        Map<String, Object> inputData = new HashMap<String, Object>();
        // The unit is passed as is, with no text cleaning, so its fields reach the template
        // unchanged.
        inputData.put("unit", unit);

        template.process(inputData, stringWriter);
        String cstr = stringWriter.toString();

        // Done before escaping, so ampersands in the tenant name are escaped too.
        cstr = cstr.replaceAll("__company__", unit.getTenantName());
        // This escapes each "&" not already opening "&amp;", so "Nos & Pcs" becomes "Nos &amp;
        // Pcs".
        cstr = cstr.replaceAll("&(?!amp;)", "&amp;");

        return cstr;
    }

}
