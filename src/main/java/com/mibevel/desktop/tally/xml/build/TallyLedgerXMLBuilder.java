package com.mibevel.desktop.tally.xml.build;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.tally.transact.template.TemplateProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TallyLedgerXMLBuilder {

    /**
     * The ledger's fields are cleaned in place, so the caller's object is changed. The output gets
     * no ampersand escaping.
     */
    public static String build(Ledger ledger) throws Exception {
        Configuration config = TemplateProvider.config();
        Template template = config.getTemplate("data/interchange/tally/request/alter/masters/ledger.xml");
        StringWriter stringWriter = new StringWriter();

        ledger.setParentName(TextUtil.cleanText(ledger.getParentName()));
        ledger.setName(TextUtil.cleanText(ledger.getName()));
        ledger.setAddress(TextUtil.cleanText(ledger.getAddress()));
        ledger.setBankDescription(TextUtil.cleanText(ledger.getBankDescription()));

        Map<String, Object> inputData = new HashMap<String, Object>();
        inputData.put("ledger", ledger);

        // For GST duty ledgers, pass the Tally gst head and the rate found in
        // the ledger name to the template.
        String gstHead = gstDutyHead(ledger.getName(), ledger.getParentName());
        // gstRate is set only when a duty head was found. If the name has no rate, the key stays
        // unset.
        if (gstHead != null) {
            inputData.put("gstHead", gstHead);
            String gstRate = gstRate(ledger.getName());
            if (gstRate != null) {
                inputData.put("gstRate", gstRate);
            }
        }

        template.process(inputData, stringWriter);
        String cstr = stringWriter.toString();

        cstr = cstr.replaceAll("__company__", ledger.getTenantName());
        return cstr;
    }

    /**
     * Map a GST duty ledger name to its Tally gst head, or null if not a duty
     * ledger. Detection keys off the "Duties" parent and the name marker.
     */
    public static String gstDutyHead(String name, String parentName) {
        String parent = parentName == null ? "" : parentName.toLowerCase();
        // This is a substring match, so any parent containing "duties", such as "Duties & Taxes",
        // qualifies.
        if (parent.indexOf("duties") == -1) return null;
        String n = name == null ? "" : name.toUpperCase();
        // The checks run in order, so a name holding both "IGST" and "CGST" maps to Integrated
        // Tax.
        if (n.contains("IGST")) return "Integrated Tax";
        if (n.contains("CGST")) return "Central Tax";
        if (n.contains("SGST") || n.contains("UTGST")) return "State Tax";
        if (n.contains("CESS")) return "Cess";
        return null;
    }

    /**
     * Extract the duty rate (as text) from a ledger name like "CGST Output 9%".
     * Returns null if no rate token is found.
     */
    public static String gstRate(String name) {
        if (name == null) return null;
        // This takes the first number before a percent sign, with spaces allowed. "CGST 2.5 %"
        // gives "2.5" and "09%" stays "09".
        Matcher m = Pattern
                .compile("(\\d+(?:\\.\\d+)?)\\s*%").matcher(name);
        return m.find() ? m.group(1) : null;
    }
}
