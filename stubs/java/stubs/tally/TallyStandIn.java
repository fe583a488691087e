/*
 * Stands in for Tally (TallyPrime / Tally.ERP 9), the host program whose XML-over-HTTP server the
 * agent reads and writes. It answers from XML data files a user supplies, one folder per company.
 */
package stubs.tally;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Usage: {@code TallyStandIn [port=12996] [data folder=stubs/tally-data] [imports folder=tally-imports]}.
 * The data folder holds {@code companies.xml} (COMPANY elements) and a folder per company whose
 * XML files carry GROUP, LEDGER, STOCKGROUP, STOCKITEM, UNIT, GODOWN, VOUCHERTYPE, CURRENCY and
 * VOUCHER elements and the closing stock (CBBATCHSTOCK/ITEM/BATCH). Imports change the data in
 * memory only and each one is kept as a file in the imports folder.
 */
public class TallyStandIn {

  static final List<String> MASTERS = Arrays.asList("GROUP", "LEDGER", "STOCKGROUP", "STOCKITEM", "UNIT",
      "GODOWN", "VOUCHERTYPE", "CURRENCY", "COSTCENTRE", "COSTCATEGORY", "STOCKCATEGORY");
  static final Map<String, List<String>> ACCOUNT_TYPES = new HashMap<>();
  static {
    ACCOUNT_TYPES.put("all masters", MASTERS);
    ACCOUNT_TYPES.put("all accounting masters", Arrays.asList("GROUP", "LEDGER", "CURRENCY", "VOUCHERTYPE"));
    ACCOUNT_TYPES.put("all inventory masters", Arrays.asList("STOCKGROUP", "STOCKITEM", "UNIT", "GODOWN"));
  }
  static final String EMPTY = "<ENVELOPE></ENVELOPE>";
  static final Pattern ALTER = Pattern.compile("\\$AlterID\\s*>\\s*(\\d+)\\s*AND\\s*\\$AlterID\\s*<=\\s*(\\d+)");

  /** One company: its COMPANY element, masters by tag, vouchers and closing stock items. */
  static final class Co {
    final Element info;
    final String name;
    final Map<String, List<Element>> masters = new LinkedHashMap<>();
    final List<Element> vouchers = new ArrayList<>();
    final List<Element> stock = new ArrayList<>();
    long alter;

    Co(Element info) {
      this.info = info;
      this.name = info.getAttribute("NAME");
    }

    void add(Element e) {
      String tag = e.getTagName();
      if (MASTERS.contains(tag)) list(tag).add(e);
      else if (tag.equals("VOUCHER")) vouchers.add(e);
      else if (tag.equals("CBBATCHSTOCK")) for (Element c : kids(e)) stock.add(c);
      else for (Element c : kids(e)) add(c);
    }

    List<Element> list(String tag) {
      return masters.computeIfAbsent(tag, k -> new ArrayList<>());
    }

    Element master(String tag, String n) {
      for (Element e : list(tag)) if (nameOf(e).equalsIgnoreCase(n.trim())) return e;
      return null;
    }

    /** Gives an object a GUID, ALTERID and MASTERID (and a voucher its REMOTEID) when it has none. */
    void identify(Element e) {
      if (text(e, "ALTERID").isEmpty()) set(e, "ALTERID", "" + ++alter);
      if (text(e, "MASTERID").isEmpty()) set(e, "MASTERID", text(e, "ALTERID"));
      if (text(e, "GUID").isEmpty())
        set(e, "GUID", text(info, "GUID") + "-" + String.format("%08x", Long.parseLong(text(e, "MASTERID"))));
      if (e.getTagName().equals("VOUCHER") && e.getAttribute("REMOTEID").isEmpty()) e.setAttribute("REMOTEID", text(e, "GUID"));
    }

    List<Element> allMasters() {
      List<Element> out = new ArrayList<>();
      for (List<Element> l : masters.values()) out.addAll(l);
      return out;
    }
  }

  final Map<String, Co> cos = new LinkedHashMap<>();
  final File imports;
  int seq;

  public TallyStandIn(File data, File imports) throws Exception {
    this.imports = imports;
    for (Element c : kids(parse(Files.readAllBytes(new File(data, "companies.xml").toPath())).getDocumentElement())) {
      if (!c.getTagName().equals("COMPANY")) continue;
      Co co = new Co(c);
      cos.put(co.name.toLowerCase(), co);
      File[] fs = new File(data, co.name).listFiles((d, n) -> n.endsWith(".xml"));
      if (fs == null) continue;
      Arrays.sort(fs);
      for (File f : fs) co.add(parse(Files.readAllBytes(f.toPath())).getDocumentElement());
      List<Element> all = co.allMasters();
      all.addAll(co.vouchers);
      co.alter = maxAlter(all);
      for (Element e : all) co.identify(e);
    }
  }

  public static HttpServer start(int port, File data, File imports) throws Exception {
    TallyStandIn t = new TallyStandIn(data, imports);
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    s.createContext("/", ex -> {
      byte[] in = ex.getRequestBody().readAllBytes();
      String out;
      try {
        out = "POST".equals(ex.getRequestMethod()) ? t.answer(decode(in)) : "<RESPONSE>TallyPrime Server is Running</RESPONSE>";
      } catch (Exception e) {
        System.out.println("failed: " + e);
        out = EMPTY;
      }
      byte[] b = out.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    s.start();
    return s;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 12996;
    File data = new File(args.length > 1 ? args[1] : "stubs/tally-data");
    File imp = new File(args.length > 2 ? args[2] : "tally-imports");
    start(port, data, imp);
    System.out.println("Tally stand-in on http://127.0.0.1:" + port + ", data " + data.getAbsolutePath()
        + ", imports kept in " + imp.getAbsolutePath());
  }

  // ------------------------------------------------------------------ requests

  String answer(String body) throws Exception {
    // like Tally, takes a bare '&' (a name filled in unescaped) as itself
    String xml = body.replaceAll("&#([0-8]|1[124-9]|2[0-9]|3[01]);", "").replaceAll("&(?!([A-Za-z]+|#[0-9]+|#x[0-9A-Fa-f]+);)", "&amp;");
    Element env = parse(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
    Element head = child(env, "HEADER");
    String request = text(head, "TALLYREQUEST");
    Map<String, String> sv = new HashMap<>();
    Element svs = deep(env, "STATICVARIABLES");
    for (Element v : kids(svs)) sv.put(v.getTagName().toUpperCase(), v.getTextContent().trim());
    String current = sv.getOrDefault("SVCURRENTCOMPANY", "");
    Co co = current.isEmpty() && !cos.isEmpty() ? cos.values().iterator().next() : cos.get(current.toLowerCase());
    if (request.toLowerCase().startsWith("import")) return imports(body, env, co, current, sv.getOrDefault("IMPORTDUPS", ""));

    String type = text(head, "TYPE"), id = text(head, "ID");
    String report = id.isEmpty() ? text(deep(env, "REQUESTDESC"), "REPORTNAME") : id;
    Element tdl = deep(env, "TDLMESSAGE");
    String out = EMPTY;
    if (type.equalsIgnoreCase("Function")) {
      if (id.equalsIgnoreCase("$$SysInfo:Version"))
        out = "<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>1</STATUS></HEADER><BODY><DESC></DESC><DATA>"
            + "<RESULT TYPE=\"String\">TallyPrime Release 4.1 (stand-in)</RESULT></DATA></BODY></ENVELOPE>";
    } else if (type.equalsIgnoreCase("Collection")) {
      out = collection(co, id, tdl, sv);
    } else if (type.equalsIgnoreCase("Object")) {
      Element e = co == null ? null : co.master(text(head, "SUBTYPE").toUpperCase().replace(" ", ""), id);
      out = "<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>1</STATUS></HEADER><BODY><DESC></DESC><DATA>"
          + (e == null ? "" : "<TALLYMESSAGE>" + xml(withBalances(co, Arrays.asList(e), sv).get(0)) + "</TALLYMESSAGE>")
          + "</DATA></BODY></ENVELOPE>";
    } else if (co != null) {
      out = report(co, report.toLowerCase(), tdl, sv);
    }
    System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + (type.isEmpty() ? request : type)
        + " [" + report + "] " + current + " -> " + out.length() + " chars");
    return out;
  }

  String collection(Co co, String id, Element tdl, Map<String, String> sv) {
    Element def = null;
    for (Element c : kids(tdl)) if (c.getTagName().equals("COLLECTION") && c.getAttribute("NAME").equalsIgnoreCase(id)) def = c;
    String kind = kind(def != null ? text(def, "TYPE") : id.replaceFirst("(?i)^list of ", ""));
    boolean current = tdl != null && tdl.getTextContent().contains("##SVCurrentCompany");
    List<Element> objs = new ArrayList<>();
    if (kind.equals("COMPANY")) {
      for (Co c : cos.values()) {
        if (current && c != co) continue;
        set(c.info, "ALTMSTID", "" + maxAlter(c.allMasters()));
        set(c.info, "ALTVCHID", "" + maxAlter(c.vouchers));
        objs.add(c.info);
      }
    } else if (kind.equals("VOUCHER") && co != null) {
      LocalDate from = date(sv.get("SVFROMDATE")), to = date(sv.get("SVTODATE"));
      Matcher m = ALTER.matcher(tdl == null ? "" : tdl.getTextContent());
      boolean ranged = m.find();
      for (Element v : co.vouchers) {
        long a = (long) num(text(v, "ALTERID"));
        if (in(v, from, to) && (!ranged || (a > Long.parseLong(m.group(1)) && a <= Long.parseLong(m.group(2))))) objs.add(v);
      }
    } else if (co != null) {
      objs = withBalances(co, co.list(kind), sv);
    }
    List<String> fetch = new ArrayList<>();
    if (def != null) for (String f : text(def, "FETCH").split(",")) fetch.add(f.trim().replace(".*", "").toUpperCase());
    StringBuilder sb = new StringBuilder("<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>1</STATUS></HEADER><BODY><DESC></DESC><DATA><COLLECTION>\n");
    for (Element e : objs) sb.append(fetch.isEmpty() || fetch.contains("*") ? xml(e) : projected(e, fetch)).append('\n');
    return sb.append("</COLLECTION></DATA></BODY></ENVELOPE>").toString();
  }

  /** The object with only the fetched fields (a voucher's AMOUNT is worked out when fetched). */
  static String projected(Element e, List<String> fetch) {
    StringBuilder sb = new StringBuilder();
    open(sb, e);
    for (Element c : kids(e)) {
      String t = c.getTagName();
      if (fetch.contains(t) || fetch.contains(t.replace(".LIST", ""))) sb.append(xml(c));
    }
    if (e.getTagName().equals("VOUCHER") && fetch.contains("AMOUNT") && child(e, "AMOUNT") == null) {
      List<Object[]> en = entries(e);
      sb.append("<AMOUNT>").append(money(en.isEmpty() ? 0 : Math.abs((Double) en.get(0)[1]))).append("</AMOUNT>");
    }
    return sb.append("</").append(e.getTagName()).append('>').toString();
  }

  String report(Co co, String report, Element tdl, Map<String, String> sv) {
    LocalDate from = date(sv.get("SVFROMDATE")), to = date(sv.get("SVTODATE"));
    StringBuilder sb = new StringBuilder();
    Element form = null;
    for (Element c : kids(tdl)) if (c.getTagName().equals("FORM") && child(c, "XMLTAG") != null) form = c;
    if (form != null) {
      String root = text(form, "XMLTAG");
      sb.append('<').append(root).append(">\n");
      for (Element i : co.stock) {
        Element si = co.master("STOCKITEM", text(i, "NAME"));
        if (si != null && text(i, "GUID").isEmpty()) set(i, "GUID", text(si, "GUID"));
        sb.append(xml(i)).append('\n');
      }
      return sb.append("</").append(root).append('>').toString();
    }
    switch (report) {
      case "list of accounts": {
        String at = sv.getOrDefault("ACCOUNTTYPE", "All Masters").toLowerCase();
        List<Element> objs = new ArrayList<>();
        for (String k : ACCOUNT_TYPES.getOrDefault(at, Arrays.asList(kind(at)))) objs.addAll(co.list(k));
        return imported(co, "All Masters", withBalances(co, objs, sv));
      }
      case "day book": {
        LocalDate day = date(sv.get("SVCURRENTDATE"));
        List<Element> objs = new ArrayList<>();
        for (Element v : co.vouchers)
          if (!text(v, "ISOPTIONAL").equalsIgnoreCase("Yes") && (day != null ? in(v, day, day) : in(v, from, to))) objs.add(v);
        return imported(co, "Vouchers", objs);
      }
      case "trial balance": {
        Map<String, Double> bal = balances(co, null, to);
        String only = sv.getOrDefault("LEDGERNAME", "");
        if (!only.isEmpty()) {
          if (co.master("LEDGER", only) != null || co.master("GROUP", only) != null) accRow(sb, only, bal.getOrDefault(only.toLowerCase(), 0d));
          break;
        }
        for (Element g : primaries(co)) {
          String n = nameOf(g);
          if (bal.getOrDefault(n.toLowerCase(), 0d) == 0) continue;
          accRow(sb, n, bal.get(n.toLowerCase()));
          if ("yes".equalsIgnoreCase(sv.get("EXPLODEFLAG")))
            for (String c : children(co, n)) accRow(sb, c, bal.getOrDefault(c.toLowerCase(), 0d));
        }
        break;
      }
      case "group summary": {
        Map<String, Double> bal = balances(co, null, to);
        for (String c : children(co, sv.getOrDefault("GROUPNAME", ""))) accRow(sb, c, bal.getOrDefault(c.toLowerCase(), 0d));
        break;
      }
      case "godown summary":
      case "stock summary": {
        String gd = report.startsWith("godown") ? sv.getOrDefault("GODOWNNAME", "") : null;
        for (Element item : co.stock) {
          double q = 0, v = 0;
          for (Element b : kids(item))
            if (b.getTagName().equals("BATCH") && (gd == null || text(b, "GODOWNNAME").equalsIgnoreCase(gd))) {
              q += num(text(b, "CLQTY"));
              v += num(text(b, "CLVALUE"));
            }
          if (gd != null && q == 0 && v == 0) continue;
          Element si = co.master("STOCKITEM", text(item, "NAME"));
          String unit = si == null ? "" : text(si, "BASEUNITS");
          sb.append("<DSPACCNAME><DSPDISPNAME>").append(esc(text(item, "NAME"))).append("</DSPDISPNAME></DSPACCNAME><DSPSTKINFO><DSPSTKCL><DSPCLQTY>")
              .append(qty(q)).append(' ').append(esc(unit)).append("</DSPCLQTY><DSPCLRATE>").append(money(q == 0 ? 0 : v / q)).append('/')
              .append(esc(unit)).append("</DSPCLRATE><DSPCLAMTA>").append(money(-v)).append("</DSPCLAMTA></DSPSTKCL></DSPSTKINFO>\n");
        }
        break;
      }
      case "balance sheet":
        statement(co, sb, to, true, null);
        break;
      case "profit and loss":
        statement(co, sb, to, false, from);
        break;
      case "gstr-1":
        gst(co, sb, from, to, "Sales", "");
        break;
      case "gstr-3b":
        gst(co, sb, from, to, "Sales", "Outward ");
        gst(co, sb, from, to, "Purchase", "Input Tax Credit ");
        break;
      default:
        return EMPTY;
    }
    return "<ENVELOPE>\n" + sb + "</ENVELOPE>";
  }

  /** The object tag of a type or list name: "Stock Items" gives STOCKITEM, "Currencies" CURRENCY. */
  static String kind(String name) {
    return name.replace(" ", "").toUpperCase().replaceFirst("IES$", "Y").replaceFirst("S$", "");
  }

  static long maxAlter(List<Element> objs) {
    long m = 0;
    for (Element e : objs) m = Math.max(m, (long) num(text(e, "ALTERID")));
    return m;
  }

  String imported(Co co, String reportName, List<Element> objs) {
    StringBuilder sb = new StringBuilder("<ENVELOPE><HEADER><TALLYREQUEST>Import Data</TALLYREQUEST></HEADER><BODY><IMPORTDATA><REQUESTDESC><REPORTNAME>")
        .append(reportName).append("</REPORTNAME><STATICVARIABLES><SVCURRENTCOMPANY>").append(esc(co.name))
        .append("</SVCURRENTCOMPANY></STATICVARIABLES></REQUESTDESC><REQUESTDATA>\n");
    for (Element e : objs) sb.append("<TALLYMESSAGE xmlns:UDF=\"TallyUDF\">").append(xml(e)).append("</TALLYMESSAGE>\n");
    return sb.append("</REQUESTDATA></IMPORTDATA></BODY></ENVELOPE>").toString();
  }

  // ------------------------------------------------------------------ figures

  /** True when the voucher is in the books (neither optional nor cancelled) and dated within the period. */
  static boolean posted(Element v, LocalDate from, LocalDate to) {
    return !text(v, "ISOPTIONAL").equalsIgnoreCase("Yes") && !text(v, "ISCANCELLED").equalsIgnoreCase("Yes") && in(v, from, to);
  }

  static boolean in(Element v, LocalDate from, LocalDate to) {
    LocalDate d = date(text(v, "DATE"));
    return d == null || ((from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)));
  }

  /** A voucher's ledger postings (name, amount; Dr negative). */
  static List<Object[]> entries(Element v) {
    List<Object[]> out = new ArrayList<>();
    boolean all = child(v, "ALLLEDGERENTRIES.LIST") != null;
    for (Element e : kids(v)) {
      String t = e.getTagName();
      if (t.equals(all ? "ALLLEDGERENTRIES.LIST" : "LEDGERENTRIES.LIST")) out.add(new Object[] {text(e, "LEDGERNAME"), num(text(e, "AMOUNT"))});
      if (!all && t.contains("INVENTORYENTRIES"))
        for (Element a : kids(e))
          if (a.getTagName().equals("ACCOUNTINGALLOCATIONS.LIST")) out.add(new Object[] {text(a, "LEDGERNAME"), num(text(a, "AMOUNT"))});
    }
    return out;
  }

  /** Ledger and group balances (lower-case name) from the openings and the vouchers up to a day; from a day, the period's movement only. */
  static Map<String, Double> balances(Co co, LocalDate from, LocalDate to) {
    Map<String, Double> led = from == null ? openings(co) : new HashMap<>();
    for (Element v : co.vouchers)
      if (posted(v, from, to)) for (Object[] e : entries(v)) led.merge(((String) e[0]).toLowerCase(), (Double) e[1], Double::sum);
    return rollUp(co, led);
  }

  static Map<String, Double> openings(Co co) {
    Map<String, Double> led = new HashMap<>();
    for (Element l : co.list("LEDGER")) led.merge(nameOf(l).toLowerCase(), num(text(l, "OPENINGBALANCE")), Double::sum);
    return led;
  }

  /** The ledger figures with each group's total added (the ledgers under it at any depth). */
  static Map<String, Double> rollUp(Co co, Map<String, Double> led) {
    Map<String, Double> out = new HashMap<>(led);
    for (Element l : co.list("LEDGER")) {
      double b = led.getOrDefault(nameOf(l).toLowerCase(), 0d);
      String p = text(l, "PARENT");
      for (int i = 0; i < 20 && !isPrimary(p); i++) {
        out.merge(p.toLowerCase(), b, Double::sum);
        Element g = co.master("GROUP", p);
        p = g == null ? "" : text(g, "PARENT");
      }
    }
    return out;
  }

  /** Sets the CLOSINGBALANCE of ledgers and groups as of the request's day, and a group's TBALOPENING. */
  static List<Element> withBalances(Co co, List<Element> objs, Map<String, String> sv) {
    Map<String, Double> closing = balances(co, null, date(sv.get("SVTODATE"))), opening = rollUp(co, openings(co));
    for (Element e : objs) {
      String t = e.getTagName(), n = nameOf(e).toLowerCase();
      if (t.equals("LEDGER") || t.equals("GROUP")) set(e, "CLOSINGBALANCE", money(closing.getOrDefault(n, 0d)));
      if (t.equals("GROUP")) set(e, "TBALOPENING", money(opening.getOrDefault(n, 0d)));
    }
    return objs;
  }

  static boolean isPrimary(String parent) {
    String p = parent.replace("\u0004", "").trim();
    return p.isEmpty() || p.equalsIgnoreCase("Primary");
  }

  static List<Element> primaries(Co co) {
    List<Element> out = new ArrayList<>();
    for (Element g : co.list("GROUP")) if (isPrimary(text(g, "PARENT"))) out.add(g);
    for (Element l : co.list("LEDGER")) if (isPrimary(text(l, "PARENT"))) out.add(l);
    return out;
  }

  static List<String> children(Co co, String group) {
    List<String> out = new ArrayList<>();
    for (String k : Arrays.asList("GROUP", "LEDGER"))
      for (Element e : co.list(k)) if (text(e, "PARENT").equalsIgnoreCase(group.trim())) out.add(nameOf(e));
    return out;
  }

  static void accRow(StringBuilder sb, String name, double net) {
    sb.append("<DSPACCNAME><DSPDISPNAME>").append(esc(name)).append("</DSPDISPNAME></DSPACCNAME><DSPACCINFO><DSPCLDRAMT><DSPCLDRAMTA>")
        .append(net < 0 ? money(net) : "").append("</DSPCLDRAMTA></DSPCLDRAMT><DSPCLCRAMT><DSPCLCRAMTA>").append(net > 0 ? money(net) : "")
        .append("</DSPCLCRAMTA></DSPCLCRAMT></DSPACCINFO>\n");
  }

  static double stockValue(Co co) {
    double v = 0;
    for (Element i : co.stock) for (Element b : kids(i)) if (b.getTagName().equals("BATCH")) v += num(text(b, "CLVALUE"));
    return v;
  }

  /** Balance Sheet (liabilities, profit, assets, closing stock) or Profit and Loss (revenue groups), exploded one level. */
  void statement(Co co, StringBuilder sb, LocalDate to, boolean bs, LocalDate from) {
    Map<String, Double> bal = balances(co, bs ? null : from, to);
    String amt = bs ? "BSAMT" : "PLAMT", sub = bs ? "BSSUBAMT" : "PLSUBAMT";
    double profit = bs ? stockValue(co) : 0;
    List<Element> groups = new ArrayList<>();
    for (Element g : primaries(co)) {
      if (!g.getTagName().equals("GROUP")) continue;
      boolean revenue = text(g, "ISREVENUE").equalsIgnoreCase("Yes");
      if (revenue) profit += bal.getOrDefault(nameOf(g).toLowerCase(), 0d);
      if (revenue != bs) groups.add(g);
    }
    if (bs) groups.sort((a, b) -> text(a, "ISDEEMEDPOSITIVE").compareToIgnoreCase(text(b, "ISDEEMEDPOSITIVE")));
    boolean profitDone = !bs;
    for (Element g : groups) {
      if (!profitDone && text(g, "ISDEEMEDPOSITIVE").equalsIgnoreCase("Yes")) {
        stmtRow(sb, "Profit &amp; Loss A/c", amt, "BSMAINAMT", profit);
        profitDone = true;
      }
      stmtRow(sb, esc(nameOf(g)), amt, "BSMAINAMT", bal.getOrDefault(nameOf(g).toLowerCase(), 0d));
      for (String c : children(co, nameOf(g))) stmtRow(sb, esc(c), amt, sub, bal.getOrDefault(c.toLowerCase(), 0d));
    }
    if (!profitDone) stmtRow(sb, "Profit &amp; Loss A/c", amt, "BSMAINAMT", profit);
    if (!co.stock.isEmpty()) stmtRow(sb, "Closing Stock", amt, "BSMAINAMT", bs ? -stockValue(co) : stockValue(co));
  }

  static void stmtRow(StringBuilder sb, String name, String amt, String col, double v) {
    String other = col.equals("BSMAINAMT") ? (amt.equals("BSAMT") ? "BSSUBAMT" : "PLSUBAMT") : "BSMAINAMT";
    sb.append(amt.equals("BSAMT") ? "<BSNAME><DSPACCNAME><DSPDISPNAME>" + name + "</DSPDISPNAME></DSPACCNAME></BSNAME>"
        : "<DSPACCNAME><DSPDISPNAME>" + name + "</DSPDISPNAME></DSPACCNAME>");
    sb.append('<').append(amt).append("><").append(col).append('>').append(money(v)).append("</").append(col).append("><")
        .append(other).append("></").append(other).append("></").append(amt).append(">\n");
  }

  /** Taxable value and tax per duty head of the vouchers of one class (Sales, Purchase) in a period. */
  static void gst(Co co, StringBuilder sb, LocalDate from, LocalDate to, String cls, String label) {
    Map<String, Double> rows = new LinkedHashMap<>();
    int count = 0;
    for (Element v : co.vouchers) {
      if (!posted(v, from, to) || !classOf(co, v.getAttribute("VCHTYPE")).equalsIgnoreCase(cls)) continue;
      List<Object[]> en = entries(v);
      if (en.isEmpty()) continue;
      count++;
      for (Object[] e : en) {
        Element l = co.master("LEDGER", (String) e[0]);
        if (l == null) continue;
        String head = text(l, "GSTDUTYHEAD");
        if (!head.isEmpty()) rows.merge(label + head, (Double) e[1], Double::sum);
        else if (primaryOf(co, text(l, "PARENT")).toLowerCase().startsWith(cls.toLowerCase()))
          rows.merge(label + "Taxable Value", (Double) e[1], Double::sum);
      }
    }
    stmtRow(sb, esc(label + "Vouchers"), "PLAMT", "BSMAINAMT", count);
    for (Map.Entry<String, Double> r : rows.entrySet()) stmtRow(sb, esc(r.getKey()), "PLAMT", "BSMAINAMT", Math.abs(r.getValue()));
  }

  static String classOf(Co co, String type) {
    String t = type;
    for (int i = 0; i < 10; i++) {
      Element vt = co.master("VOUCHERTYPE", t);
      String p = vt == null ? "" : text(vt, "PARENT");
      if (p.isEmpty() || p.equalsIgnoreCase(t)) return t;
      t = p;
    }
    return t;
  }

  static String primaryOf(Co co, String group) {
    String g = group;
    for (int i = 0; i < 20; i++) {
      Element e = co.master("GROUP", g);
      if (e == null || isPrimary(text(e, "PARENT"))) return g;
      g = text(e, "PARENT");
    }
    return g;
  }

  // ------------------------------------------------------------------ imports

  /** Applies an import in memory: Create, Alter and Delete, and for an existing master without an ACTION the IMPORTDUPS mode. */
  String imports(String body, Element env, Co co, String current, String dups) throws Exception {
    imports.mkdirs();
    File f = new File(imports, new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + (++seq) + "-"
        + current.replaceAll("[^A-Za-z0-9]+", "_") + ".xml");
    Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
    int created = 0, altered = 0, deleted = 0, combined = 0, ignored = 0, errors = 0;
    long lastVch = 0, lastMid = 0;
    StringBuilder lineErrors = new StringBuilder();
    List<Element> objs = new ArrayList<>();
    collect(deep(env, "REQUESTDATA"), objs);
    if (co == null) {
      lineErrors.append("<LINEERROR>Could not set &apos;SVCurrentCompany&apos; to &apos;").append(esc(current)).append("&apos;</LINEERROR>");
      errors = 1;
      objs.clear();
    }
    for (Element e : objs) {
      String tag = e.getTagName(), action = e.getAttribute("ACTION").toLowerCase();
      boolean voucher = tag.equals("VOUCHER");
      List<Element> list = voucher ? co.vouchers : co.list(tag);
      Element old = voucher ? findVoucher(co, e, !action.equals("create") && !action.isEmpty()) : co.master(tag, nameOf(e));
      String what = voucher ? "Voucher" : tag.charAt(0) + tag.substring(1).toLowerCase() + " '" + nameOf(e) + "'";
      if (action.equals("delete")) {
        if (old == null) {
          lineErrors.append("<LINEERROR>").append(esc(what)).append(" does not exist</LINEERROR>");
          errors++;
        } else {
          list.remove(old);
          deleted++;
        }
        continue;
      }
      boolean combine = false;
      if (action.isEmpty() && old != null) {
        if (!voucher && dups.equalsIgnoreCase("@@DUPIGNORE")) {
          ignored++;
          continue;
        }
        action = "alter";
        combine = !voucher && !dups.equalsIgnoreCase("@@DUPMODIFY");
      }
      if (action.equals("alter") && old == null || !action.equals("alter") && old != null) {
        lineErrors.append("<LINEERROR>").append(esc(what)).append(old == null ? " does not exist" : " already exists").append("</LINEERROR>");
        errors++;
        continue;
      }
      if (old != null) {
        for (String k : Arrays.asList("GUID", "MASTERID")) if (text(e, k).isEmpty()) set(e, k, text(old, k));
        if (voucher && e.getAttribute("REMOTEID").isEmpty()) e.setAttribute("REMOTEID", old.getAttribute("REMOTEID"));
        // an altered master keeps the fields the import leaves out
        if (!voucher) for (Element c : kids(old)) if (child(e, c.getTagName()) == null) e.appendChild(e.getOwnerDocument().importNode(c, true));
        set(e, "ALTERID", "" + ++co.alter);
        list.set(list.indexOf(old), e);
        if (combine) combined++;
        else altered++;
      } else {
        for (String k : Arrays.asList("GUID", "MASTERID", "ALTERID")) set(e, k, "");
        co.identify(e);
        list.add(e);
        created++;
      }
      if (voucher) lastVch = (long) num(text(e, "MASTERID"));
      else lastMid = (long) num(text(e, "MASTERID"));
    }
    System.out.println("import [" + current + "] kept in " + f + ": created " + created + ", altered " + altered + ", combined "
        + combined + ", deleted " + deleted + ", ignored " + ignored + ", errors " + errors);
    return "<ENVELOPE><HEADER><VERSION>1</VERSION><STATUS>1</STATUS></HEADER><BODY><DATA>" + lineErrors + "<IMPORTRESULT><CREATED>"
        + created + "</CREATED><ALTERED>" + altered + "</ALTERED><DELETED>" + deleted + "</DELETED><LASTVCHID>" + lastVch
        + "</LASTVCHID><LASTMID>" + lastMid + "</LASTMID><COMBINED>" + combined + "</COMBINED><IGNORED>" + ignored + "</IGNORED><ERRORS>" + errors
        + "</ERRORS><CANCELLED>0</CANCELLED><EXCEPTIONS>0</EXCEPTIONS></IMPORTRESULT></DATA></BODY></ENVELOPE>";
  }

  static void collect(Element e, List<Element> out) {
    for (Element c : kids(e)) {
      if (c.getTagName().equals("VOUCHER") || MASTERS.contains(c.getTagName())) out.add(c);
      else collect(c, out);
    }
  }

  /** The stored voucher an import names, by REMOTEID, GUID or MASTERID, else (byNumber) by date, type and number. */
  static Element findVoucher(Co co, Element r, boolean byNumber) {
    String rid = r.getAttribute("REMOTEID"), guid = text(r, "GUID"), mid = text(r, "MASTERID");
    String numb = r.getAttribute("TAGNAME").toLowerCase().contains("number") ? r.getAttribute("TAGVALUE") : text(r, "VOUCHERNUMBER");
    LocalDate day = date(r.getAttribute("DATE").isEmpty() ? text(r, "DATE") : r.getAttribute("DATE"));
    String type = r.getAttribute("VCHTYPE").isEmpty() ? text(r, "VOUCHERTYPENAME") : r.getAttribute("VCHTYPE");
    for (Element v : co.vouchers) {
      if (!rid.isEmpty() && rid.equalsIgnoreCase(v.getAttribute("REMOTEID")) || !guid.isEmpty() && guid.equalsIgnoreCase(text(v, "GUID"))
          || !mid.isEmpty() && mid.equals(text(v, "MASTERID")))
        return v;
    }
    for (Element v : co.vouchers)
      if (byNumber && !numb.isEmpty() && numb.equals(text(v, "VOUCHERNUMBER")) && type.equalsIgnoreCase(v.getAttribute("VCHTYPE"))
          && day != null && day.equals(date(text(v, "DATE"))))
        return v;
    return null;
  }

  // ------------------------------------------------------------------ XML

  static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  static String decode(byte[] b) {
    boolean utf16 = b.length > 1 && ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe || (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff);
    return new String(b, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8).replace("\uFEFF", "");
  }

  static List<Element> kids(Element e) {
    List<Element> out = new ArrayList<>();
    if (e != null) for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
    return out;
  }

  static Element child(Element e, String tag) {
    for (Element c : kids(e)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  static Element deep(Element e, String tag) {
    if (e == null) return null;
    Node n = e.getElementsByTagName(tag).item(0);
    return (Element) n;
  }

  static String text(Element e, String tag) {
    Element c = child(e, tag);
    return c == null ? "" : c.getTextContent().trim();
  }

  static String nameOf(Element e) {
    String n = e.getAttribute("NAME");
    if (n.isEmpty()) n = text(child(e, "NAME.LIST"), "NAME");
    return n.isEmpty() ? text(e, "NAME") : n;
  }

  static void set(Element e, String tag, String value) {
    Element c = child(e, tag);
    if (c == null) c = (Element) e.appendChild(e.getOwnerDocument().createElement(tag));
    c.setTextContent(value);
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static void open(StringBuilder sb, Element e) {
    sb.append('<').append(e.getTagName());
    NamedNodeMap at = e.getAttributes();
    // REMOTEID goes first, as Tally writes it
    if (e.hasAttribute("REMOTEID")) sb.append(" REMOTEID=\"").append(esc(e.getAttribute("REMOTEID"))).append('"');
    for (int i = 0; i < at.getLength(); i++)
      if (!at.item(i).getNodeName().equals("REMOTEID")) sb.append(' ').append(at.item(i).getNodeName()).append("=\"").append(esc(at.item(i).getNodeValue())).append('"');
    sb.append('>');
  }

  static String xml(Node n) {
    if (!(n instanceof Element)) return n.getNodeType() == Node.TEXT_NODE && !n.getTextContent().trim().isEmpty() ? esc(n.getTextContent()) : "";
    StringBuilder sb = new StringBuilder();
    open(sb, (Element) n);
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) sb.append(xml(c));
    return sb.append("</").append(((Element) n).getTagName()).append('>').toString();
  }

  // ------------------------------------------------------------------ values

  /** A Tally amount or quantity: "(-)1,250.50", "-12", "10 Nos", "60.00/Nos", "RM6.00 =14.28/GBP". */
  static double num(String s) {
    String v = s == null ? "" : s.trim();
    if (v.contains("=")) v = v.substring(v.lastIndexOf('=') + 1).trim();
    boolean neg = v.startsWith("(-)") || v.startsWith("-");
    v = v.replaceFirst("^\\(-\\)|^-", "").replace(",", "").split("[ /]")[0];
    try {
      return v.isEmpty() ? 0 : (neg ? -1 : 1) * Double.parseDouble(v);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  static String money(double d) {
    return String.format(Locale.ROOT, "%.2f", d);
  }

  static String qty(double d) {
    return d == Math.rint(d) ? Long.toString((long) d) : String.valueOf(d);
  }

  /** yyyyMMdd, d-M-yyyy, d-MMM-yyyy or d-MMM-yy; null when blank or not a date. */
  static LocalDate date(String s) {
    if (s == null || s.trim().isEmpty()) return null;
    for (String p : new String[] {"yyyyMMdd", "d-M-yyyy", "d-MMM-yyyy", "d-MMM-yy"}) {
      try {
        return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(p, Locale.ENGLISH));
      } catch (Exception ignored) {
      }
    }
    return null;
  }
}
