package com.mibevel.desktop.tally.xml.build;

import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.desktop.tally.transact.template.TemplateProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class TallyLedgerGroupXMLBuilder {

    public static String build(LedgerGroup g) throws Exception {
        Configuration config = TemplateProvider.config();
        Template template = config.getTemplate("data/interchange/tally/request/alter/masters/ledger_group.xml");
        StringWriter stringWriter = new StringWriter();

        Map<String, Object> inputData = new HashMap<String, Object>();
        inputData.put("group", g);
        inputData.put("parent", tallyParent(g));

        template.process(inputData, stringWriter);
        String cstr = stringWriter.toString();

        cstr = cstr.replaceAll("__company__", g.getTenantName());
        cstr = cstr.replaceAll("&(?!amp;)", "&amp;");
        // This must run after the ampersand escaping, or the inserted "&#4;" would become
        // "&amp;#4;".
        cstr = cstr.replaceAll("__tamp__", "&#4;");

        return cstr;
    }

    /**
     * Returns true for null, blank or "Primary" in any case. Char 4 is ignored whether it appears
     * raw or as "&#4;".
     */
    public static boolean isPrimary(String p) {
        p = (p == null) ? "" : p.replace("&#4;", "").replace(String.valueOf((char) 4), "").trim();
        return p.isEmpty() || p.equalsIgnoreCase("Primary");
    }

    public static String tallyParent(LedgerGroup g) {
        String p = (g.getParentName() == null) ? "" : g.getParentName().trim();
        // A Primary parent is written as the placeholder, which build turns into "&#4; Primary".
        return isPrimary(p) ? "__tamp__ Primary" : p;
    }
}
