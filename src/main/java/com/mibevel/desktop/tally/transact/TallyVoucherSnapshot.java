package com.mibevel.desktop.tally.transact;

import com.mibevel.desktop.tally.batch.TallyBatchStockXMLParser;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.desktop.worker.VoucherIdList;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * The state Tally currently holds for ONE voucher: an export reply is scanned
 * for the {@code <VOUCHER>} carrying the same GUID or REMOTEID. The scan works
 * on the escaped text exactly as it arrives.
 * <p>
 * Holds the per-ledger bill blocks and the item-to-ledger and item-to-godown
 * maps of that voucher.
 */
public final class TallyVoucherSnapshot {

  /** The export transport. */
  public interface Gateway {

    /** the reply to the daybook export of one day, escaped text */
    String dayBook(String company, String tdate) throws Exception;

    /**
     * The reply to the voucher_changes export of one AlterId, escaped text.
     */
    default String voucher(String company, long alterId) throws Exception {
      // The range bounds are alterId - 1 and alterId, e.g. 41 and 42 for AlterId 42.
      return TallyHttpHandler.send(
          VettedTallyTemplates.renderRange("voucher_changes", company,
              alterId - 1, alterId), "voucherstate");
    }
  }

  /** the gateway in use; replaceable */
  public static volatile Gateway gateway = new Gateway() {
    @Override
    public String dayBook(String company, String tdate) throws Exception {
      InputStream is =
          TallyVoucherSnapshot.class.getClassLoader().getResourceAsStream(
              "data/interchange/tally/request/export/daybook_date.xml");
      String xml = IOUtils.toString(is, "UTF-8");
      is.close();

      // The company is XML-escaped because it goes into the request body.
      xml = xml.replace("__tdate__", tdate)
          .replace("__company__", escape(company));
      return TallyHttpHandler.send(xml, "voucherstate");
    }
  };

  /**
   * One ledger's bill standing as Tally holds it: the RAW bill blocks in
   * document order and the summed amount.
   */
  public static final class Bills {
    public final List<String> blocks = new ArrayList<>();
    public double total = 0D;
  }

  /** Tally's GUID of this voucher */
  public String guid = "";

  /** the voucher, verbatim */
  public String xml = "";

  /** Tally's own party ledger name */
  public String party = "";

  /** RAW bill blocks per ledger (lower-cased name), in document order */
  public final Map<String, Bills> bills = new LinkedHashMap<>();

  /** stock item (lower-cased) -> its first accounting allocation ledger */
  public final Map<String, String> itemLedger = new LinkedHashMap<>();

  /** stock item (lower-cased) -> its first godown */
  public final Map<String, String> itemGodown = new LinkedHashMap<>();

  /**
   * The lazy match with DOTALL stops at the first closing tag, even across line breaks.
   */
  private static final Pattern VOUCHER = Pattern.compile(
      "<VOUCHER\\b[^>]*>.*?</VOUCHER>", Pattern.DOTALL);

  /**
   * The \1 backreference makes each closing tag match its own opening tag.
   */
  private static final Pattern LEDGER = Pattern.compile(
      "<(ALLLEDGERENTRIES|LEDGERENTRIES)\\.LIST>(.*?)</\\1\\.LIST>",
      Pattern.DOTALL);

  private static final Pattern INVENTORY = Pattern.compile(
      "<(ALLINVENTORYENTRIES|INVENTORYENTRIES)\\.LIST>(.*?)</\\1\\.LIST>",
      Pattern.DOTALL);

  private static final Pattern BILL = Pattern.compile(
      "<BILLALLOCATIONS\\.LIST>(.*?)</BILLALLOCATIONS\\.LIST>", Pattern.DOTALL);

  private static final Pattern AMOUNT = Pattern.compile("<AMOUNT[^>]*>([^<]*)</AMOUNT>");

  /**
   * Reads the state of the voucher from Tally. The per-alteration export is
   * tried first when an AlterId is known; otherwise, or when no match is found
   * there, the Day Book of the target's date is fetched. Answers null when the
   * target is missing or has no yyyyMMdd date, or no voucher matches. An empty
   * reply throws.
   */
  public static TallyVoucherSnapshot read(final String company,
      final VoucherIdList.Entry target) throws Exception {
    if (target == null || target.date.length() != 8)
      return null;

    if (target.alterId > 0) {
      String xml = gateway.voucher(company, target.alterId);
      // An empty reply throws here rather than falling back to the Day Book.
      if (xml == null || xml.trim().isEmpty())
        throw new Exception("Tally did not answer the export of alteration ["
            + target.alterId + "]");

      TallyVoucherSnapshot s = parse(xml, target.guid, target.remoteId);
      if (s != null)
        return s;
    }

    // yyyyMMdd is reordered to dd-MM-yyyy for the Day Book template.
    String d = target.date.substring(6, 8) + "-" + target.date.substring(4, 6)
        + "-" + target.date.substring(0, 4);

    String xml = gateway.dayBook(company, d);
    if (xml == null || xml.trim().isEmpty())
      throw new Exception(
          "Tally did not answer the Day Book export for [" + d + "]");

    return parse(xml, target.guid, target.remoteId);
  }

  /** the voucher carrying the same GUID or the same REMOTEID, or null */
  public static TallyVoucherSnapshot parse(final String xml,
      final String guid, final String remoteId) {
    String g = low(guid);
    String r = low(remoteId);

    Matcher m = VOUCHER.matcher(xml);
    while (m.find()) {
      String v = m.group();
      String vg = low(tag(v, "GUID"));

      String vr = "";
      // REMOTEID is read only from the opening VOUCHER tag, so REMOTEID attributes on nested
      // records are ignored.
      Matcher rm = Pattern.compile("REMOTEID=\"([^\"]*)\"")
          .matcher(v.substring(0, Math.min(v.length(), v.indexOf('>') + 1)));
      if (rm.find())
        vr = low(rm.group(1));

      // Empty ids never match, so two blank values cannot pair up. Each id may match either the
      // GUID tag or the REMOTEID attribute. The first matching voucher wins.
      if ((!g.isEmpty() && (g.equals(vg) || g.equals(vr)))
          || (!r.isEmpty() && (r.equals(vr) || r.equals(vg))))
        return of(v);
    }
    return null;
  }

  static TallyVoucherSnapshot of(final String v) {
    TallyVoucherSnapshot s = new TallyVoucherSnapshot();
    s.guid = tag(v, "GUID");
    s.xml = v;
    s.party = unescape(tag(v, "PARTYLEDGERNAME"));

    /*
     * Inventory entries first: item keyed ledger and godown from every entry,
     * then the entries are cut out of the body so their nested ledger lines
     * are not read as the voucher's own.
     */
    String body = v;

    // The remainder of the voucher is rebuilt from the gaps between inventory entries, so their
    // nested ledger lines drop out of the body.
    Matcher im = INVENTORY.matcher(v);
    StringBuilder rest = new StringBuilder();
    int last = 0;
    while (im.find()) {
      String ie = im.group(2);
      String item = low(unescape(tag(ie, "STOCKITEMNAME")));
      if (!item.isEmpty()) {
        String al = acctLedger(ie);
        // Only the first entry per item is kept; later entries for the same item are ignored.
        if (!al.isEmpty() && !s.itemLedger.containsKey(item))
          s.itemLedger.put(item, al);

        String gd = unescape(tag(ie, "GODOWNNAME"));
        if (!gd.isEmpty() && !s.itemGodown.containsKey(item))
          s.itemGodown.put(item, gd);
      }
      rest.append(v, last, im.start());
      last = im.end();
    }
    rest.append(v.substring(last));
    body = rest.toString();

    /*
     * When the body holds an ALLLEDGERENTRIES record with a ledger name, only
     * those records are scanned; otherwise every ledger entry counts.
     */
    boolean hasAll = false;
    // A pre-scan decides whether only ALLLEDGERENTRIES records are read. Breaking out at the first
    // hit is enough.
    Matcher am = LEDGER.matcher(body);
    while (am.find()) {
      if ("ALLLEDGERENTRIES".equals(am.group(1))
          && !tag(am.group(2), "LEDGERNAME").isEmpty()) {
        hasAll = true;
        break;
      }
    }

    Matcher lm = LEDGER.matcher(body);
    while (lm.find()) {
      if (hasAll && !"ALLLEDGERENTRIES".equals(lm.group(1)))
        continue;

      String le = lm.group(2);

      String name = low(unescape(tag(le, "LEDGERNAME")));
      if (name.isEmpty())
        continue;

      Matcher bm = BILL.matcher(le);
      while (bm.find()) {
        String b = bm.group(1);
        /* blocks with neither NAME nor BILLTYPE are skipped */
        if (tag(b, "NAME").trim().isEmpty()
            && tag(b, "BILLTYPE").trim().isEmpty())
          continue;

        // Keys are unescaped, trimmed and lower-cased. billXml and adjustsBills look names up with
        // the same normalisation.
        Bills bs = s.bills.get(name);
        if (bs == null) {
          bs = new Bills();
          s.bills.put(name, bs);
        }
        bs.blocks.add(b);
        // An AMOUNT that is missing or cannot be parsed counts as zero toward the total.
        bs.total += number(amountOf(b));
      }
    }
    return s;
  }

  static String acctLedger(final String ie) {
    int a = ie.indexOf("<ACCOUNTINGALLOCATIONS.LIST>");
    if (a == -1)
      return "";
    return unescape(tag(ie.substring(a), "LEDGERNAME"));
  }

  /**
   * The replacement BILLALLOCATIONS of one ledger: the raw blocks replayed
   * verbatim, with the difference between the new amount and the held total
   * added to the last block. A ledger without held blocks gets an empty list.
   */
  public String billXml(final String ledgerName, final double newAmount) {
    Bills bs = bills.get(low(unescape(ledgerName)));
    if (bs == null || bs.blocks.isEmpty())
      return "<BILLALLOCATIONS.LIST></BILLALLOCATIONS.LIST>";

    List<String> out = new ArrayList<>(bs.blocks);
    long diff = paise(newAmount) - paise(bs.total);
    if (diff != 0) {
      int i = out.size() - 1;
      String b = out.get(i);
      // BigDecimal.valueOf(x, 2) reads x as paise. For example, held blocks 60.00 and 40.00 with a
      // new amount of 105.00 give a diff of 500, so the last block becomes 4000 + 500 = 45.00.
      double na = BigDecimal.valueOf(paise(number(amountOf(b)))
          + diff, 2).doubleValue();
      // Only the first AMOUNT in the block is replaced, and the new tag carries no attributes.
      // quoteReplacement keeps $ and \ literal.
      out.set(i, AMOUNT.matcher(b).replaceFirst(
          Matcher.quoteReplacement(
              "<AMOUNT>" + money(na) + "</AMOUNT>")));
    }

    StringBuilder sb = new StringBuilder();
    for (String b : out)
      sb.append("<BILLALLOCATIONS.LIST>").append(b)
          .append("</BILLALLOCATIONS.LIST>");
    return sb.toString();
  }

  /**
   * Whether the new amount is at least one paisa away from Tally's own bill
   * total for the ledger.
   */
  public boolean adjustsBills(final String ledgerName, final double newAmount) {
    Bills bs = bills.get(low(unescape(ledgerName)));
    // Both sides are compared as whole paise, so differences below half a paisa do not count.
    return bs != null && !bs.blocks.isEmpty()
        && paise(newAmount) != paise(bs.total);
  }

  public String ledgerFor(final String item) {
    return itemLedger.get(low(unescape(item)));
  }

  public String godownFor(final String item) {
    return itemGodown.get(low(unescape(item)));
  }

  static String amountOf(final String block) {
    Matcher m = AMOUNT.matcher(block);
    return m.find() ? m.group(1) : "0";
  }

  /** first value of the tag, trimmed, still escaped */
  static String tag(final String xml, final String t) {
    // Only text with no nested element matches, and the first occurrence wins.
    Matcher m = Pattern.compile(
        "<" + t + "(?:\\s[^>]*)?>([^<]*)</" + t + ">").matcher(xml);
    return m.find() ? m.group(1).trim() : "";
  }

  static double number(final String raw) {
    try {
      return TallyBatchStockXMLParser.toNumber(raw);
    } catch (Exception e) {
      return 0D;
    }
  }

  /**
   * new BigDecimal(double) uses the exact binary value, rounded HALF_EVEN to two places. For
   * example, 10.5 gives 1050.
   */
  static long paise(final double d) {
    return new BigDecimal(d)
        .setScale(2, RoundingMode.HALF_EVEN)
        .movePointRight(2).longValue();
  }

  /**
   * For example, 45.0 gives "45.00".
   */
  static String money(final double d) {
    return new BigDecimal(d)
        .setScale(2, RoundingMode.HALF_EVEN).toPlainString();
  }

  static String unescape(final String s) {
    return StringEscapeUtils.unescapeXml(s == null ? "" : s);
  }

  static String escape(final String s) {
    return StringEscapeUtils.escapeXml10(s == null ? "" : s);
  }

  static String low(final String s) {
    return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
  }
}
