package com.mibevel.desktop.tally.batch;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Scans Tally TDL fetch replies for godown wise stock batch data.
 *
 * Plain DOM walking, with control characters stripped before parsing.
 *
 * The parser emits one StockBatchEntry per Tally <BATCH> element, carrying
 * the remote ids and the Tally figures. Per-item facts such as MRP,
 * perishable stocks and manufacturing date usage are joined onto each entry
 * from a STOCKITEM scan, and Tally's date and number strings are normalised
 * (ISO dates, "(-)" signs, units and group separators).
 */
public class TallyBatchStockXMLParser {

    /** the per-item master facts the batch rows are dressed with */
    public static class ItemInfo {
        public String name = "";
        public String guid = "";
        public boolean hasMfgDate = false;
        public boolean perishable = false;
        public double mrp = 0;
    }

    /** the tenant's change markers */
    public static class ChangeMarker {
        public String tenantName = "";
        public String guid = "";
        public long altMstId = -1;
        public long altVchId = -1;
        public boolean batchWiseOn = false;

        /**
         * For example, altMstId 120 and altVchId 45 give "120/45".
         */
        public String key() {
            return altMstId + "/" + altVchId;
        }
    }

    public static Document parse(String xml) throws Exception {
        // Removes decimal character references and raw characters for code points 0-8, 11, 12 and
        // 14-31. Tab, LF and CR are kept. Both forms make the XML parser reject the document.
        final String clean = xml
                .replaceAll("&#([0-8]|1[124-9]|2[0-9]|3[01]);", "")
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
        final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        final DocumentBuilder b = f.newDocumentBuilder();
        return b.parse(new ByteArrayInputStream(clean.getBytes(StandardCharsets.UTF_8)));
    }

    /** build one entry per batch row of the CBBATCHSTOCK reply */
    public static List<StockBatchEntry> parseBatchStock(String xml, String tenantName, Map<String, ItemInfo> items) throws Exception {
        final List<StockBatchEntry> rows = new ArrayList<>();
        final Document doc = parse(xml);
        final Element root = doc.getDocumentElement();
        // Any other root throws, so a reply to the wrong request is never read as batch stock.
        if (root == null || !"CBBATCHSTOCK".equals(root.getTagName())) {
            throw new Exception("Unexpected batch stock response root");
        }
        for (Element item : children(root, "ITEM")) {
            final String itemName = text(item, "NAME");
            final String guid = text(item, "GUID");
            // A nameless item is skipped together with all of its batches.
            if (itemName.equals("")) {
                continue;
            }
            // Lookup is by exact trimmed name. Without item info, both dates are kept as parsed
            // and the MRP is not set.
            final ItemInfo info = items == null ? null : items.get(itemName);
            for (Element batch : children(item, "BATCH")) {
                final StockBatchEntry e = new StockBatchEntry();
                e.setTenantName(tenantName);
                e.setStockName(itemName);
                e.setStockRemoteId(guid);
                e.setWarehouseName(text(batch, "GODOWNNAME"));
                e.setBatchName(text(batch, "BATCHNAME"));
                String mfd = toIsoDate(text(batch, "MFDON"));
                String exp = toIsoDate(text(batch, "EXPIRYDATE"));
                // per-item facts: blank the dates the item does not track,
                // and carry its MRP
                if (info != null) {
                    if (!info.hasMfgDate) {
                        mfd = "";
                    }
                    if (!info.perishable) {
                        exp = "";
                    }
                    e.setMrp(info.mrp);
                }
                e.setMfgDate(mfd);
                e.setExpiryDate(exp);
                e.setQty(toNumber(text(batch, "CLQTY")));
                e.setValue(toNumber(text(batch, "CLVALUE")));
                e.setRate(toNumber(text(batch, "CLRATE")));
                // The remote id is derived from the item GUID, godown and batch name.
                e.setRemoteId(BatchRemoteId.build(guid, e.getWarehouseName(), e.getBatchName()));
                rows.add(e);
            }
        }
        return rows;
    }

    /** item name -> per-item facts (date wise MRP, perishable, mfg date) */
    public static Map<String, ItemInfo> parseItemInfo(String xml, Date asOf) throws Exception {
        final Map<String, ItemInfo> map = new HashMap<>();
        final Document doc = parse(xml);
        final NodeList nl = doc.getElementsByTagName("STOCKITEM");
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // FROMDATE is compared as a string against this value. That ordering is right only for the
        // yyyyMMdd form.
        final String today = sdf.format(asOf);
        for (int i = 0; i < nl.getLength(); i++) {
            final Element si = (Element) nl.item(i);
            final ItemInfo info = new ItemInfo();
            info.name = si.getAttribute("NAME").trim();
            info.guid = text(si, "GUID");
            info.hasMfgDate = "Yes".equalsIgnoreCase(text(si, "HASMFGDATE"));
            info.perishable = "Yes".equalsIgnoreCase(text(si, "ISPERISHABLEON"));
            // pick the most recent MRP block that is in force on asOf ("Any"
            // state preferred, first rate otherwise)
            String bestFrom = "";
            double bestMrp = 0;
            for (Element md : children(si, "MRPDETAILS.LIST")) {
                final String from = text(md, "FROMDATE");
                // This skips blank dates, dates after asOf, and dates older than the current best.
                // With today 20260115, blocks 20250401 and 20260201 give 20250401. An equal date
                // replaces the earlier block.
                if (from.equals("") || from.compareTo(today) > 0 || from.compareTo(bestFrom) < 0) {
                    continue;
                }
                double rate = -1;
                for (Element rd : children(md, "MRPRATEDETAILS.LIST")) {
                    final String state = text(rd, "STATENAME").trim();
                    final double r = toNumber(text(rd, "MRPRATE"));
                    // The first rate is taken, then any "Any" row overrides it. If several rows
                    // are "Any", the last one wins.
                    if (rate < 0 || state.equalsIgnoreCase("Any")) {
                        rate = r;
                    }
                }
                // A block with no rate rows leaves the current best unchanged.
                if (rate >= 0) {
                    bestFrom = from;
                    bestMrp = rate;
                }
            }
            info.mrp = bestMrp;
            // Nameless items are dropped. A repeated name overwrites the earlier entry.
            if (!info.name.equals("")) {
                map.put(info.name, info);
            }
        }
        return map;
    }

    /** read the tenant's company change markers out of the marker reply */
    public static ChangeMarker parseChangeMarker(String xml, String tenantName) throws Exception {
        final Document doc = parse(xml);
        final NodeList nl = doc.getElementsByTagName("COMPANY");
        for (int i = 0; i < nl.getLength(); i++) {
            final Element c = (Element) nl.item(i);
            // The NAME attribute is used, falling back to a NAME child. The match is
            // case-insensitive, and the first matching company is returned.
            String name = c.getAttribute("NAME").trim();
            if (name.equals("")) {
                name = text(c, "NAME");
            }
            if (!name.equalsIgnoreCase(tenantName.trim())) {
                continue;
            }
            final ChangeMarker m = new ChangeMarker();
            m.tenantName = name;
            m.guid = text(c, "GUID").trim();
            // A missing ALTMSTID or ALTVCHID reads as 0, so the key becomes "0/0", not "-1/-1".
            m.altMstId = (long) toNumber(text(c, "ALTMSTID"));
            m.altVchId = (long) toNumber(text(c, "ALTVCHID"));
            m.batchWiseOn = "Yes".equalsIgnoreCase(text(c, "ISBATCHWISEON"));
            return m;
        }
        return null;
    }

    /**
     * Tally date strings (1-Jan-26, 31-Dec-2026, 20260115, ...) to ISO
     * yyyy-MM-dd. Returns "" when the date is blank or unparseable.
     */
    public static String toIsoDate(String raw) {
        final String s = raw == null ? "" : raw.trim();
        if (s.equals("")) {
            return "";
        }
        // The regex guards tie each string to one pattern. With the "d-MMM-yy" pattern, "1-Jan-26"
        // gives 2026-01-01, with the century picked by SimpleDateFormat's two-digit-year rule.
        final String[] patterns = {"d-MMM-yy", "d-MMM-yyyy", "yyyyMMdd", "d-M-yyyy", "d/M/yyyy"};
        for (String p : patterns) {
            if (p.equals("d-MMM-yy") && !s.matches("\\d{1,2}-[A-Za-z]{3}-\\d{2}")) {
                continue;
            }
            if (p.equals("d-MMM-yyyy") && !s.matches("\\d{1,2}-[A-Za-z]{3}-\\d{4}")) {
                continue;
            }
            if (p.equals("yyyyMMdd") && !s.matches("\\d{8}")) {
                continue;
            }
            try {
                final SimpleDateFormat in = new SimpleDateFormat(p, Locale.ENGLISH);
                // With strict parsing, impossible dates such as 31-Feb-2026 fall through and yield
                // "".
                in.setLenient(false);
                final Date d = in.parse(s);
                return new SimpleDateFormat("yyyy-MM-dd").format(d);
            } catch (ParseException ignored) {
            }
        }
        return "";
    }

    /**
     * Tally numerics to double: tolerates "1 Nos", "(-)" sign prefix,
     * group separators and unit suffixes. Blank / garbage give 0.
     */
    public static double toNumber(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.equals("")) {
            return 0;
        }
        boolean neg = false;
        // "(-)1,250.50 Nos" gives -1250.5. A leading "-" after "(-)" cancels it, so "(-)-5" gives
        // 5.
        if (s.startsWith("(-)")) {
            neg = true;
            s = s.substring(3).trim();
        }
        // drop anything after a '/' or a space (per-unit rates, unit names)
        final int slash = s.indexOf('/');
        if (slash != -1) {
            s = s.substring(0, slash);
        }
        final int space = s.indexOf(' ');
        if (space != -1) {
            s = s.substring(0, space);
        }
        s = s.replace(",", "");
        if (s.startsWith("-")) {
            neg = !neg;
            s = s.substring(1);
        }
        try {
            final double v = Double.parseDouble(s);
            return neg ? -v : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only direct children are returned. Same-named elements nested deeper are ignored.
     */
    private static List<Element> children(Element parent, String tag) {
        final List<Element> out = new ArrayList<>();
        final NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            final Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE
                    && tag.equals(((Element) n).getTagName())) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static String text(Element parent, String tag) {
        final List<Element> l = children(parent, tag);
        // Only the first matching child is read.
        return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
    }

}
