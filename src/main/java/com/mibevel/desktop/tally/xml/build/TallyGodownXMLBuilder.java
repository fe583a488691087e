/*
 * Renders a godown master into a Tally alter-request XML string by filling a Freemarker template
 * and then patching placeholders in the resulting text.
 */
package com.mibevel.desktop.tally.xml.build;

import com.mibevel.common.model.erp.Godown;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.tally.transact.template.TemplateProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class TallyGodownXMLBuilder {

    public static String build(Godown g) throws Exception {
        Configuration config = TemplateProvider.config();
        Template template = config.getTemplate("data/interchange/tally/request/alter/masters/godown.xml");
        StringWriter stringWriter = new StringWriter();

        Map<String, Object> inputData = new HashMap<String, Object>();

        // The cleaned name is set on the caller's Godown object itself, so the change remains
        // after build returns.
        g.setName(TextUtil.cleanText(g.getName()));
        inputData.put("godown", g);

        template.process(inputData, stringWriter);
        String cstr = stringWriter.toString();

        // Runs before the ampersand escape, so any "&" in the tenant name is escaped as well.
        cstr = cstr.replaceAll("__company__", g.getTenantName());
        // This escapes each "&" not already followed by "amp;", so "&amp;" is not doubled but
        // "&lt;" becomes "&amp;lt;".
        cstr = cstr.replaceAll("&(?!amp;)", "&amp;");
        return cstr;
    }

}
