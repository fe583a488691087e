/*
 * Loads and holds the Freemarker templates for Tally voucher requests, and hands out the engine
 * configuration that the master-data XML builders also use. config() sets the number format on
 * that shared configuration the first time it is called, and every builder here fetches its
 * template through it. One instance, tp, is created when the class loads, and its constructor
 * reads each voucher template into a public field.
 */
package com.mibevel.desktop.tally.transact.template;

import com.mibevel.common.template.engine.FreemarkerEngine;

import freemarker.template.Configuration;
import freemarker.template.Template;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateProvider {

    private static Log LOGGER = LogFactory.getLog(TemplateProvider.class);

    public Template BANK_ALLOCATION = null;
    public Template TR_LEDGER_ENTRY = null;
    public Template TR_INVENTORY_ENTRY = null;
    public Template ACC_ALLOCATION = null;

    public Template VOUCHER_CONTAINER = null;
    public Template VOUCHER_EXPORT_CONTAINER = null;

    public Template VOUCHER_MESSAGE = null;
    public Template VOUCHER_DELETE = null;

    public Template SJ_INVENTORY_IN = null;
    public Template SJ_INVENTORY_OUT = null;


    private static boolean numberFormatSet = false;
    /**
     * Synchronized together with the flag so the number format is set once even when several
     * threads call first; "0.###" prints at most three decimals, so 1234.5678 renders as 1234.568
     * and 2.0 as 2.
     */
    public static synchronized Configuration config() {
        Configuration cfg = FreemarkerEngine.getConfig();
        if (!numberFormatSet) {
            cfg.setNumberFormat("0.###");
            numberFormatSet = true;
        }
        return cfg;
    }
    /**
     * All loads share one try block, so if one template fails the error is only logged, and that
     * field and every field loaded after it stay null for users of tp.
     */
    private TemplateProvider() {
        Configuration cfg = config();
        try {
            BANK_ALLOCATION = cfg.getTemplate("data/interchange/tally/request/common/_bank_allocation.xml");
            TR_LEDGER_ENTRY = cfg.getTemplate("data/interchange/tally/request/sync/_vl_entry.xml");
            TR_INVENTORY_ENTRY = cfg.getTemplate("data/interchange/tally/request/sync/_vi_entry.xml");
            ACC_ALLOCATION = cfg.getTemplate("data/interchange/tally/request/common/_accounting_allocation.xml");

            SJ_INVENTORY_IN = cfg.getTemplate("data/interchange/tally/request/sync/_sj_inventory_in.xml");
            SJ_INVENTORY_OUT = cfg.getTemplate("data/interchange/tally/request/sync/_sj_inventory_out.xml");

            VOUCHER_CONTAINER = cfg.getTemplate("data/interchange/tally/request/sync/voucher_container.xml");
            VOUCHER_MESSAGE = cfg.getTemplate("data/interchange/tally/request/sync/voucher_message.xml");
            VOUCHER_DELETE = cfg.getTemplate("data/interchange/tally/request/sync/voucher_delete.xml");

            VOUCHER_EXPORT_CONTAINER = cfg.getTemplate("data/interchange/tally/request/sync/voucher_export_container.xml");
        } catch (Exception e) {
            LOGGER.error("Error in preparing template provider", e);
        }
    }

    public static final TemplateProvider tp = new TemplateProvider();

}
