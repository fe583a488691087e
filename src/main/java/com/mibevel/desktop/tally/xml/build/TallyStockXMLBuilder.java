/*
 * Builds Tally requests that alter or remove a stock item master from Freemarker templates. Both
 * paths clean the item's text fields in place on the caller's object, render the template and
 * replace the company placeholder. The alter path also fills an extra-metadata placeholder with
 * prefixed JSON.
 */
package com.mibevel.desktop.tally.xml.build;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.tally.transact.template.TemplateProvider;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class TallyStockXMLBuilder {

    public static String build(StockItem item) throws Exception {
        Configuration config = TemplateProvider.config();
        Template template = config.getTemplate("data/interchange/tally/request/alter/masters/stock_item.xml");
        StringWriter stringWriter = new StringWriter();

        Map<String, Object> inputData = new HashMap<String, Object>();

        item.setName(TextUtil.cleanText(item.getName()));
        item.setParentName(TextUtil.cleanText(item.getParentName()));
        item.setDescription(TextUtil.cleanText(item.getDescription()));

        inputData.put("item", item);

        template.process(inputData, stringWriter);

        String cstr = stringWriter.toString();
        cstr = cstr.replaceAll("__company__", item.getTenantName());
        // No ampersand escaping runs afterwards, so the "&#4;" reference stays as inserted.
        cstr = cstr.replaceAll("__tamp__", "&#4;");

        // Extra item metadata, serialised as JSON with a "//PN//" prefix, goes
        // into the template's __ec__ placeholder; empty if serialisation fails.
        Map<String, String> pnExtra = new HashMap<String, String>();
        pnExtra.put("src", item.getSource());
        // The naming strategy affects only bean properties and the unknown-property setting
        // affects only reading, so the map key "src" is written unchanged, giving
        // //PN//{"src":"..."}, or "src":null when the source is null.
        ObjectMapper mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        String pnExtraJson;
        try {
            pnExtraJson = mapper.writeValueAsString(pnExtra);
            pnExtraJson = "//PN//" + pnExtraJson;
        } catch (Exception e) {
            // Even when serialisation fails, the placeholder is still replaced, with an empty
            // string, so no __ec__ remains in the output.
            pnExtraJson = "";
        }
        // Runs on the whole document after the __tamp__ substitution, so every __ec__ occurrence
        // receives the same text.
        cstr = cstr.replaceAll("__ec__", TextUtil.cleanText(pnExtraJson));

        return cstr;
    }

    /**
     * Cleans only the name and parent, not the description, and performs none of the __tamp__ or
     * __ec__ substitutions that build does.
     */
    public static String buildDelete(StockItem item) throws Exception {
        Configuration config = TemplateProvider.config();
        Template template = config.getTemplate("data/interchange/tally/request/remove/masters/stock_item.xml");
        StringWriter stringWriter = new StringWriter();

        Map<String, Object> inputData = new HashMap<String, Object>();

        item.setName(TextUtil.cleanText(item.getName()));
        item.setParentName(TextUtil.cleanText(item.getParentName()));

        inputData.put("item", item);

        template.process(inputData, stringWriter);
        String cstr = stringWriter.toString();

        cstr = cstr.replaceAll("__company__", item.getTenantName());
        return cstr;
    }

}
