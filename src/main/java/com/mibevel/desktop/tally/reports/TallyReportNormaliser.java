package com.mibevel.desktop.tally.reports;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns a Tally report's raw XML into the tallyplug.report.v1 payload.
 * Names are compared on their key-form (see {@link #key(String)}).
 */
public final class TallyReportNormaliser
{
    public static final String FORMAT = "tallyplug.report.v1";

    /** Asset groups -- every other non-revenue group is a liability. */
    private static final List<String> ASSET_GROUPS = Arrays.asList(
        "fixed assets", "investments", "current assets", "misc. expenses (asset)");

    /** Control-character entities Tally emits and that are illegal in XML. */
    private static final Pattern CTRL_REF = Pattern.compile("&#(?:[0-8]|1[0-9]|2[0-9]|3[01]);");

    /**
     * Strips a leading "Add:" or "Less:" in any case, plus the whitespace after it.
     */
    private static final Pattern ADD_LESS = Pattern.compile("^(Add|Less):\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets the message span lines. The lazy group stops at the first closing tag.
     */
    private static final Pattern LINE_ERROR = Pattern.compile("<LINEERROR>(.*?)</LINEERROR>", Pattern.DOTALL);

    private TallyReportNormaliser()
    {
    }

    /** Canonical comparison key: entities resolved, whitespace collapsed,
     *  lower-cased. */
    public static String key(String s)
    {
        // Example: "Profit &amp;  Loss A/c" becomes "profit & loss a/c". Null gives "".
        return unescape(s == null ? "" : s).replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
    }

    /** Parse a Tally signed amount (non-digit characters dropped, "= X" split
     *  takes the last part, any "-" makes it negative). Tally can emit two
     *  figures in one field ("7203606.66.50"); only the first is used. */
    public static double num(String v)
    {
        // Null or blank input gives 0.0.
        if (v == null || v.trim().isEmpty())
        {
            return 0.0;
        }

        String s = v.trim();
        if (s.contains("="))
        {
            // The -1 limit keeps a trailing empty part, so "12 =" parses as 0.0.
            String[] p = s.split("=", -1);
            s = p[p.length - 1];
        }

        // The sign is checked after the "=" split. Only a "-" makes it negative; "Dr" or "Cr" text
        // does not.
        boolean neg = s.contains("-");
        // Example: "(-)1,234.50 Dr" gives digits "1234.50" and the result -1234.5.
        String digits = s.replaceAll("[^0-9.]", "");
        double n;

        try
        {
            // Example: "7203606.66.50" parses as 7203606.66.
            n = digits.isEmpty() || digits.equals(".") ? 0.0 : Double.parseDouble(firstNumber(digits));
        }
        catch (NumberFormatException e)
        {
            n = 0.0;
        }

        return round(neg ? -n : n);
    }

    /** The leading token up to the second decimal point. */
    private static String firstNumber(String digits)
    {
        int first = digits.indexOf('.');
        if (first < 0)
        {
            return digits;
        }
        int second = digits.indexOf('.', first + 1);
        return second < 0 ? digits : digits.substring(0, second);
    }

    /**
     * BigDecimal.valueOf works on the decimal string, so 2.675 rounds HALF_UP to 2.68.
     */
    public static double round(double d)
    {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Drop illegal control-character references and any leading BOM. */
    public static String cleanXml(String xml)
    {
        String s = xml == null ? "" : xml;
        // Only one BOM is stripped, and only at the very start.
        if (s.startsWith("\uFEFF"))
        {
            s = s.substring(1);
        }
        return CTRL_REF.matcher(s).replaceAll("");
    }

    /** XML predefined-entity resolution. */
    static String unescape(String s)
    {
        // Numeric references other than &#39; are left as they are.
        return s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'");
    }

    /** The LINEERROR message embedded in Tally's error responses. */
    public static String lineError(String raw)
    {
        // Null both for null input and when no LINEERROR is present.
        if (raw == null)
        {
            return null;
        }
        Matcher m = LINE_ERROR.matcher(raw);
        return m.find() ? unescape(m.group(1)).trim() : null;
    }

    /** One normalised line; level is the depth of the path. */
    public static Map<String, Object> line(String section, List<String> path, String label,
        String kind, Double amount, Map<String, Object> values)
    {
        // Key example: section "assets", path ["Current Assets"], label "Cash" gives
        // "assets/current assets/cash". An empty path gives "assets/cash".
        int level = path.size();
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("key", key(section + "/" + String.join("/", path) + (level > 0 ? "/" : "") + label));
        l.put("section", section);
        l.put("path", new ArrayList<>(path));
        l.put("label", label);
        l.put("kind", kind);
        l.put("level", level);
        l.put("amount", amount == null ? null : round(amount));
        // Negative is Dr, positive is Cr. Below 0.005 in magnitude, which rounds to 0.00, there is
        // no side.
        l.put("dr_cr", (amount == null || Math.abs(amount) < 0.005) ? null : (amount < 0 ? "Dr" : "Cr"));
        // The "values" key is left out entirely when null.
        if (values != null)
        {
            l.put("values", values);
        }
        return l;
    }

    public static Map<String, Object> payload(String report, List<Map<String, Object>> lines,
        String tallyReport, String from, String to)
    {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("format", FORMAT);
        p.put("report", report);
        p.put("lines", lines);
        p.put("tally_report", tallyReport);
        p.put("tally_from", from);
        p.put("tally_to", to);
        return p;
    }

    // ---- XML access, namespace-agnostic by tag-name matching ----

    /** Parse without namespace awareness (DOCTYPE declarations are
     *  rejected). Null on malformed XML. */
    static Document parse(String xml)
    {
        try
        {
            // If the parser lacks this feature, setFeature throws and every parse returns null.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            return b.parse(new InputSource(new StringReader(cleanXml(xml))));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The first child element with exactly this tag name; null when absent. */
    static Element child(Element e, String tag)
    {
        if (e == null)
        {
            return null;
        }
        // Direct children only. The tag is compared case-sensitively, prefix included, because
        // parsing is not namespace-aware.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag))
            {
                return (Element) n;
            }
        }
        return null;
    }

    /** Text of the element reached by following the tag path; empty when
     *  any step is absent. */
    static String text(Element e, String... tags)
    {
        // With no tags this is e's own text content, all descendant text concatenated.
        Element cur = e;
        for (String t : tags)
        {
            cur = child(cur, t);
            if (cur == null)
            {
                return "";
            }
        }
        return cur.getTextContent() == null ? "" : cur.getTextContent();
    }

    static List<Element> children(Element e)
    {
        List<Element> out = new ArrayList<>();
        if (e == null)
        {
            return out;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** GROUP name (key-form) -> "pl" | "assets" | "liabilities" | "sub:&lt;side&gt;"
     *  (group nested under another) from a Group Summary response. */
    public static Map<String, String> groupSides(String groupXml)
    {
        Map<String, String> out = new LinkedHashMap<>();
        Document d = parse(groupXml);
        if (d == null)
        {
            return out;
        }

        // Each missing level gives null and then an empty child list, leaving only the profit &
        // loss entry.
        Element coll = child(child(child(d.getDocumentElement(), "BODY"), "DATA"), "COLLECTION");
        for (Element g : children(coll))
        {
            if (!g.getTagName().equals("GROUP"))
            {
                continue;
            }
            String k = key(g.getAttribute("NAME"));
            String prim = key(text(g, "_PRIMARYGROUP"));
            boolean primary = key(text(g, "PARENT")).equals("primary");
            // "Yes" is matched exactly. Non-revenue groups take their side from the key-form
            // primary group.
            String side = text(g, "ISREVENUE").equals("Yes") ? "pl"
                : (ASSET_GROUPS.contains(prim) ? "assets" : "liabilities");
            // A later GROUP with the same key overwrites an earlier one.
            out.put(k, primary ? side : ("sub:" + side));
        }

        // The profit & loss account is always mapped as a liability.
        out.put("profit & loss a/c", "liabilities");
        return out;
    }

    /** The group -> side map for top-level groups only (sub-groups mapped to
     *  null). */
    public static Map<String, String> topSides(Map<String, String> sides)
    {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : sides.entrySet())
        {
            // Sub-groups keep their key with a null value, so containsKey still sees them while
            // get() gives no side.
            out.put(e.getKey(), e.getValue().startsWith("sub:") ? null : e.getValue());
        }
        return out;
    }

    /**
     * Tally's statement is a flat stream of name/amount pairs (BSNAME or
     * DSPACCNAME, then BSAMT or PLAMT): main-group rows put the figure in
     * BSMAINAMT, detail rows in BSSUBAMT/PLSUBAMT. Detail rows are placed under
     * the last main row. Null = malformed.
     */
    public static List<Map<String, Object>> parseStatement(String report, String xml, Map<String, String> topSides)
    {
        Document d = parse(xml);
        if (d == null)
        {
            return null;
        }

        List<Map<String, Object>> lines = new ArrayList<>();
        boolean bs = report.equals("balance_sheet");
        boolean pl = report.equals("profit_loss");
        // The section only moves from liabilities to assets, never back, so balance-sheet rows are
        // sectioned by stream order.
        String section = bs ? "liabilities" : "pl";
        String top = null;
        // A second name before an amount replaces the first. An amount with no pending name is
        // skipped.
        String pending = null;

        for (Element node : children(d.getDocumentElement()))
        {
            String tag = node.getTagName();

            if (tag.equals("BSNAME") || tag.equals("DSPACCNAME"))
            {
                String name = tag.equals("BSNAME")
                    ? text(node, "DSPACCNAME", "DSPDISPNAME")
                    : text(node, "DSPDISPNAME");
                pending = unescape(name).trim();
                continue;
            }

            if (!(tag.equals("BSAMT") || tag.equals("PLAMT")) || pending == null)
            {
                continue;
            }

            String sub = tag.equals("BSAMT") ? text(node, "BSSUBAMT") : text(node, "PLSUBAMT");
            String main = text(node, "BSMAINAMT");
            // Example: "Add: Purchases :" becomes "Add: Purchases", and the prefix is stripped
            // below.
            String name = rtrim(pending, " :");
            pending = null;

            // Main when BSMAINAMT is non-blank, or when both amounts are blank and no main row has
            // been seen yet.
            boolean isMain = !main.trim().isEmpty() || (sub.trim().isEmpty() && top == null);
            String k = key(ADD_LESS.matcher(name).replaceFirst(""));
            String side = topSides.get(k);

            // A known top-level group is always main. Sub-groups map to null and do not force
            // this.
            if (bs && ("assets".equals(side) || "liabilities".equals(side)))
            {
                isMain = true;
            }
            if (pl && "pl".equals(side))
            {
                isMain = true;
            }
            if (bs && isMain && "assets".equals(side))
            {
                section = "assets";
            }

            name = ADD_LESS.matcher(name).replaceFirst("");

            // Stock rows go under "Cost of Sales" and never become the current top.
            if (pl && (k.equals("opening stock") || k.equals("closing stock")))
            {
                lines.add(line(section, Collections.singletonList("Cost of Sales"), name, "item",
                    num(main.trim().isEmpty() ? sub : main), null));
                continue;
            }

            if (isMain)
            {
                top = name;
                lines.add(line(section, Collections.emptyList(), name, "group",
                    num(main.trim().isEmpty() ? sub : main), null));
            }
            else
            {
                // A detail row before any main row gets path [""], giving a key with "//".
                lines.add(line(section, Collections.singletonList(top == null ? "" : top), name, "item",
                    num(sub), null));
            }
        }

        return lines;
    }

    /**
     * Flat DSPACCNAME/DSPACCINFO pairs; names found in groupNames become
     * groups, the rest ledgers, each with its closing dr/cr values.
     * Null = malformed.
     */
    public static List<Map<String, Object>> parseTrialBalance(String xml, Map<String, String> groupNames)
    {
        Document d = parse(xml);
        if (d == null)
        {
            return null;
        }

        List<Map<String, Object>> lines = new ArrayList<>();
        String pending = null;

        for (Element node : children(d.getDocumentElement()))
        {
            String tag = node.getTagName();

            if (tag.equals("DSPACCNAME"))
            {
                pending = unescape(text(node, "DSPDISPNAME")).trim();
                continue;
            }

            if (!tag.equals("DSPACCINFO") || pending == null)
            {
                continue;
            }

            // Each amount is read from the nested ...AMTA element. A missing one counts as 0.
            double dr = num(text(node, "DSPCLDRAMT", "DSPCLDRAMTA"));
            double cr = num(text(node, "DSPCLCRAMT", "DSPCLCRAMTA"));
            String name = pending;
            pending = null;
            // Only membership is used; the mapped side is ignored.
            boolean group = groupNames.containsKey(key(name));

            Map<String, Object> values = new LinkedHashMap<>();
            values.put("dr", dr);
            values.put("cr", cr);
            // Example: dr "-1500.00" with an empty cr gives amount -1500.0 and dr_cr "Dr".
            lines.add(line("trial_balance", Collections.emptyList(), name, group ? "group" : "ledger",
                round(dr + cr), values));
        }

        return lines;
    }

    /** Amount of a normalised line by section + label (key-insensitive);
     *  null when absent. */
    public static Double lineAmount(List<Map<String, Object>> lines, String section, String label)
    {
        if (lines == null)
        {
            return null;
        }
        // A null section matches any section. The first matching label wins.
        String k = key(label);
        for (Map<String, Object> l : lines)
        {
            if (section != null && !section.equals(l.get("section")))
            {
                continue;
            }
            if (!k.equals(key(String.valueOf(l.get("label")))))
            {
                continue;
            }
            Object a = l.get("amount");
            // A line stored with a null amount gives null.
            return a instanceof Number ? ((Number) a).doubleValue() : null;
        }
        return null;
    }

    /**
     * Sum of the closing stock values in a stock summary response, or null
     * when the response is empty, a LINEERROR, malformed or not an envelope.
     */
    public static Double stockSummaryTotal(String xml)
    {
        // A LINEERROR anywhere gives null even when stock data is also present.
        if (xml == null || xml.trim().isEmpty() || lineError(xml) != null)
        {
            return null;
        }

        Document d = parse(xml);
        if (d == null || !d.getDocumentElement().getTagName().equals("ENVELOPE"))
        {
            return null;
        }

        double sum = 0;
        for (Element node : children(d.getDocumentElement()))
        {
            if (node.getTagName().equals("DSPSTKINFO"))
            {
                // An envelope with no DSPSTKINFO gives 0.0, not null.
                sum += num(text(node, "DSPSTKCL", "DSPCLAMTA"));
            }
        }

        return round(sum);
    }

    /**
     * Closing stock taken from the Balance Sheet's assets "Closing Stock"
     * line: amount, as_on, source and stock_summary_total.
     */
    public static Map<String, Object> closingStock(List<Map<String, Object>> lines, String asOn, Double stockSummary)
    {
        Map<String, Object> c = new LinkedHashMap<>();
        // Matches by key anywhere in the assets section, at any level.
        Double line = lineAmount(lines, "assets", "Closing Stock");
        // A missing line stores 0.0, and source records that it was absent.
        c.put("amount", line == null ? 0.0 : round(line));
        c.put("as_on", asOn);
        c.put("source", line == null ? "Balance Sheet (no Closing Stock line)" : "Balance Sheet");
        c.put("stock_summary_total", stockSummary == null ? null : round(stockSummary));
        return c;
    }

    /**
     * Strips any run of the given characters from the end, e.g. "Capital Account : " with " :"
     * gives "Capital Account".
     */
    static String rtrim(String s, String chars)
    {
        int end = s.length();
        while (end > 0 && chars.indexOf(s.charAt(end - 1)) >= 0)
        {
            end--;
        }
        return s.substring(0, end);
    }
}
