package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.eplug.config.EplugMibevelConfig;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.company.CompanyConfigSync;
import com.mibevel.desktop.common.config.CompanyGuids;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.config.ConfigManager;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.SyncExtras;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.batch.TallyBatchStockXMLParser;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TallyCompanyLoader {

    private static Log LOGGER = LogFactory.getLog(TallyCompanyLoader.class);

    public List<Company> load() {
        List<Company> companies = new ArrayList<>();
        try {
            AppContext ctxt = AppContext.INSTANCE;
            if (!ctxt.tallyReady) {
                return companies;
            }

            ClassLoader cl = this.getClass().getClassLoader();
            InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/current_company.xml");
            String requestXML = IOUtils.toString(is, "UTF-8");
            is.close();
            String outputXML = TallyHttpHandler.send(requestXML, "companies");
            try {
                if (!outputXML.equals("")) {
                    outputXML = stripNonValidXMLCharacters(outputXML);
                    VTDGen vg = new VTDGen();
                    vg.setDoc(outputXML.getBytes(StandardCharsets.UTF_8));
                    vg.parse(false);
                    AutoPilot ap = new AutoPilot(vg.getNav());
                    boolean configChanged = false;
                    ap.selectXPath("/ENVELOPE/BODY/DATA/COLLECTION/COMPANY");
                    while (ap.evalXPath() != -1) {
                        VTDNav nav = ap.getNav();
                        nav.push();
                        String tenantName = VTDXMLUtils.getAttributeValue(nav, "NAME");
                        //Replace CR entity
                        tenantName = tenantName.replaceAll("\\r", "&#13;");
                        //Replace LF entity
                        tenantName = tenantName.replaceAll("\\n", "&#10;");
                        Company company = CompanyManager.searchByName(tenantName);
                        company.setName(tenantName);
                        if (company.getMailingName().equals("")) {
                            company.setMailingName(tenantName);
                        }
                        company.setSource("tally");
                        company.setCategory("linked");
                        if (company.getShortCode().equalsIgnoreCase("")) {
                            company.setShortCode(CompanyManager.createShortCode(tenantName));
                        }
                        String fetchedCurrency = fetchCurrency(tenantName);
                        if (!fetchedCurrency.isEmpty()) {
                            company.setCurrency(fetchedCurrency);
                        } else {
                            company.setCurrency(CurrencyCodes.orDefault(company.getCurrency()));
                        }
                        if (company.getMappings() != null && company.getMappings().size() > 0) {
                            CompanyManager.persist(company);
                        }
                        //Remember the Tally company GUID for this tenant name
                        String guid = fetchGuid(tenantName);
                        if (!guid.isEmpty()) {
                            CompanyGuids.remember(tenantName, guid);
                        }
                        //Account profile (state / GSTIN / financial-year start) as company extras
                        fetchProfile(tenantName, company.getCurrency());
                        EplugMibevelConfig mibevelConfig = ctxt.getMibevelConfig();
                        List<Company> pcompanies = mibevelConfig.getCompanies();
                        //Sync the loaded company with the configured companies;
                        //changed[0] reports whether the configuration was altered
                        boolean[] changed = new boolean[1];
                        company = CompanyConfigSync.syncLoaded(pcompanies, company, changed);
                        configChanged |= changed[0];
                        companies.add(company);
                        nav.pop();
                    }
                    if (configChanged) {
                        //Persist the changed configuration in one write
                        ConfigManager.update();
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Company XML parsing error", e);
            }
        } catch (Exception e) {
            LOGGER.error("Error in loading companies from tally [" + e.getMessage() + "]");
        }
        return companies;
    }

    /**
     * Fetch the Tally company GUID of the currently opened company from its change marker.
     *
     * @param tenantName the opened company's name
     * @return the normalized GUID, or the empty string when it could not be read
     */
    private String fetchGuid(String tenantName) {
        try {
            String outputXML = TallyHttpHandler.send(
                    VettedTallyTemplates.render("batch_change_marker", tenantName),
                    "companyguid");
            if (outputXML == null || outputXML.trim().equals("")) {
                return "";
            }
            TallyBatchStockXMLParser.ChangeMarker marker =
                    TallyBatchStockXMLParser.parseChangeMarker(outputXML, tenantName);
            return marker == null ? "" : CompanyGuids.normalize(marker.guid);
        } catch (Exception e) {
            LOGGER.error("Error fetching GUID for company [" + tenantName + "] [" + e.getMessage() + "]");
            return "";
        }
    }

    /**
     * Fetch and store the account profile (state / country / GSTIN / VAT-TIN /
     * financial-year start / books-begin) of the opened company as company extras,
     * together with its base currency. A changed profile re-schedules the company
     * for sync.
     */
    private void fetchProfile(String tenantName, String currency) {
        try {
            String outputXML = TallyHttpHandler.send(
                    VettedTallyTemplates.render("company_profile", tenantName),
                    "companyprofile");
            Map<String, String> profile = profileFromXml(outputXML, tenantName);
            if (profile.isEmpty()) {
                return;
            }
            String iso = CurrencyCodes.toIso(currency == null ? "" : currency);
            if (!iso.isEmpty()) {
                profile.put("base_currency", iso);
            }
            boolean changed = SyncExtras.put(tenantName, "company", tenantName, profile);
            if (changed) {
                markCompanyPending(tenantName);
                LOGGER.info("Company profile of [" + tenantName + "] changed, company sync scheduled");
            }
        } catch (Exception e) {
            LOGGER.error("Error fetching profile for company [" + tenantName + "] [" + e.getMessage() + "]");
        }
    }

    /** Re-queue a completed company (matched by name) for sync; rows in any other
     *  state are left alone. */
    static void markCompanyPending(String tenantName) {
        try (PreparedStatement ps = ActiveConnectionFactory.getLongRunningLocalConnection()
                .prepareStatement(
                "UPDATE company_details SET sync_status='scheduled' WHERE name=? AND sync_status='complete'")) {
            ps.setString(1, tenantName);
            ps.executeUpdate();
        } catch (Exception e) {
            LOGGER.error("Error scheduling company sync [" + e.getMessage() + "]");
        }
    }

    /** Normalize a Tally date (yyyymmdd) to yyyy-MM-dd; "" if not a date. */
    static String ymd(String text) {
        String d = text == null ? "" : text.trim();
        return d.matches("\\d{8}")
                ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) : "";
    }

    /**
     * Extract the account profile from a company-detail XML (`company_profile` template),
     * keyed for {@code SyncExtras}: state, country, GSTIN, VAT-TIN, financial-year start
     * date + month, books-begin date. Empty values are omitted. Throws on malformed XML.
     */
    public static Map<String, String> profileFromXml(String xml, String tenantName) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (xml == null || xml.trim().isEmpty()) {
            return out;
        }
        Document doc = TallyBatchStockXMLParser.parse(stripNonValidXMLCharacters(xml));
        NodeList nl = doc.getElementsByTagName("COMPANY");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String name = e.getAttribute("NAME");
            if (nl.getLength() > 1 && !TenantNames.same(name, tenantName)) {
                continue;
            }
            String state = child(e, "STATENAME");
            String country = child(e, "COUNTRYNAME");
            String gstin = child(e, "GSTREGISTRATIONNUMBER");
            String vat = child(e, "VATTINNUMBER");
            String fy = ymd(child(e, "STARTINGFROM"));
            String books = ymd(child(e, "BOOKSFROM"));
            if (!state.isEmpty()) out.put("state", state);
            if (!country.isEmpty()) out.put("country", country);
            if (!gstin.isEmpty()) out.put("gstin", gstin);
            if (!vat.isEmpty()) out.put("vat_number", vat);
            if (!fy.isEmpty()) {
                out.put("fy_start", fy);
                out.put("fy_start_month", String.valueOf(Integer.parseInt(fy.substring(5, 7))));
            }
            if (!books.isEmpty()) out.put("books_from", books);
            break; //first matching company element only
        }
        return out;
    }

    /** Text of the first child element with the given tag, or "" if absent. */
    private static String child(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                String text = n.getTextContent();
                return text == null ? "" : text.replace(String.valueOf('\u0004'), "").trim();
            }
        }
        return "";
    }

    private String fetchCurrency(String tenantName) {
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/currencies_list.xml");
            String requestXML = IOUtils.toString(is, "UTF-8");
            is.close();
            requestXML = requestXML.replaceAll("__company__", Matcher.quoteReplacement(tenantName));
            String outputXML = TallyHttpHandler.send(requestXML, "currency");
            if (outputXML == null || outputXML.equals("")) {
                return "";
            }
            return isoFromCurrencyXml(stripNonValidXMLCharacters(outputXML));
        } catch (Exception e) {
            LOGGER.error("Error fetching currency for company [" + tenantName + "]", e);
            return "";
        }
    }

    /**
     * Extract the ISO currency code from a Tally currency-export response. Walks every
     * CURRENCY element in document order and returns the first code recognized from
     * ISOCURRENCYCODE / MAILINGNAME / EXPANDEDSYMBOL / ORIGINALNAME, else from the
     * element's NAME. "" when none does.
     */
    public static String isoFromCurrencyXml(String xml) throws Exception {
        VTDGen vg = new VTDGen();
        vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
        vg.parse(false);
        AutoPilot ap = new AutoPilot(vg.getNav());
        ap.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE/CURRENCY");
        while (ap.evalXPath() != -1) {
            VTDNav nav = ap.getNav();
            nav.push();
            String iso = "";
            for (String f : new String[] {"ISOCURRENCYCODE", "MAILINGNAME", "EXPANDEDSYMBOL", "ORIGINALNAME"}) {
                nav.push();
                AutoPilot sub = new AutoPilot(nav);
                sub.selectXPath(f + "/text()");
                String val = sub.evalXPathToString();
                nav.pop();
                iso = CurrencyCodes.toIso(val);
                if (!iso.isEmpty()) break;
            }
            if (iso.isEmpty()) {
                iso = CurrencyCodes.toIso(VTDXMLUtils.getAttributeValue(nav, "NAME"));
            }
            nav.pop();
            if (!iso.isEmpty()) return iso;
        }
        return "";
    }

    private static String stripNonValidXMLCharacters(String in) {
        StringBuffer out = new StringBuffer();
        char current;

        if (in == null || ("".equals(in))) {
            return "";
        }
        for (int i = 0; i < in.length(); i++) {
            current = in.charAt(i);
            if ((current == 0x9)
                    || (current == 0xA)
                    || (current == 0xD)
                    || ((current >= 0x20) && (current <= 0xD7FF))
                    || ((current >= 0xE000) && (current <= 0xFFFD))
                    || ((current >= 0x10000) && (current <= 0x10FFFF))) {
                out.append(current);
            }
        }
        return out.toString();
    }
}
