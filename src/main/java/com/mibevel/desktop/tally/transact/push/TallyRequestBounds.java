package com.mibevel.desktop.tally.transact.push;

import com.mibevel.desktop.common.product.TallyPipeline;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * A fence on what a vetted request may read or import.
 *
 * <p>
 * Before a request reaches Tally this screen reads it and refuses one whose
 * TDL is not vetted, whose date or ALTERID range is too wide, whose voucher
 * collection is unbounded, or that imports more than it should at once.
 */
public final class TallyRequestBounds implements TallyPipeline.Validator {

  /**
   * Day and ALTERID bounds on what a read may cover.
   */
  public static final int VOUCHER_CONTENT_DAYS = 1;
  public static final int VOUCHER_LIST_DAYS = 31;
  public static final int REPORT_DAYS = 400;
  public static final long ALTER_RANGE = 1000;
  /**
   * Vouchers or masters a single import may carry.
   */

  public static final int IMPORT_VOUCHERS = 5;
  public static final int IMPORT_MASTERS = 10;

  private static final Pattern FROM = Pattern.compile("<SVFROMDATE([^>]*)>([^<]*)</SVFROMDATE>");
  private static final Pattern TO = Pattern.compile("<SVTODATE([^>]*)>([^<]*)</SVTODATE>");
  private static final Pattern CUR = Pattern.compile("<SVCURRENTDATE[^>]*>([^<]*)</SVCURRENTDATE>");

  private static final Pattern ALTER = Pattern.compile("\\$AlterID &gt; (\\d+) AND \\$AlterID &lt;= (\\d+)");
  /**
   * DOTALL lets a collection span lines, and the reluctant groups stop each match at its first
   * </COLLECTION>.
   */
  private static final Pattern COLL_TYPE =
      Pattern.compile("<COLLECTION\\s[^>]*>.*?<TYPE>\\s*([A-Za-z ]+)\\s*</TYPE>(.*?)</COLLECTION>",
          Pattern.DOTALL);
  /**
   * Only opening tags followed by whitespace count, so attribute-less tags such as <LEDGER> and
   * all closing tags are left out of the master count.
   */
  private static final Pattern MASTER_TAG =
      Pattern.compile("<(LEDGER|GROUP|STOCKITEM|STOCKGROUP|UNIT|GODOWN|VOUCHERTYPE|CURRENCY|COSTCENTRE|COSTCATEGORY|STOCKCATEGORY)\\s");

  /**
   * Human-readable description of what each kind of request may cost.
   */
  public static final Map<String, String> DECLARED = new LinkedHashMap<>();

  static {
    DECLARED.put("probe", "tiny $$SysInfo:Version function, pipeline only");
    DECLARED.put("daybook / voucherstate(day)", "Day Book of one day (SVCURRENTDATE), only when the day lists at most 100 vouchers");
    DECLARED.put("voucherdaychunk", "vouchers of one typed day within an ALTERID range of at most 100 listed vouchers");
    DECLARED.put("voucherchanges / voucherstate", "vouchers in an ALTERID range of at most 1000");
    DECLARED.put("daybooksize / voucheridlist / voucheridentity", "id fields of vouchers in a typed range of at most 31 days");
    DECLARED.put("ewaybills", "e-way fields of vouchers in a typed range of at most 31 days, filtered");
    DECLARED.put("report / stocksummary", "Tally's own report over a typed range of at most 400 days");
    DECLARED.put("ledgertb / ledgergrouptb / ledgerclosing", "Trial Balance report, company's current period");
    DECLARED.put("masters (ledgers, groups, stock, godowns, voucher types, currencies)", "one master list, no balances");
    DECLARED.put("ledgeropenings", "refused: ledger collection with balances");
    DECLARED.put("voucherupdate / voucherdelete", "import of at most 5 vouchers");
    DECLARED.put("master imports", "import of at most 10 masters");
  }

  /** Null when the request may go, otherwise why it may not. */
  @Override
  public String refusal(String request, String name) {
    // A null request is never refused.
    if (request == null)
      return null;

    // only TDL from a vetted template may run
    if (!VettedTallyTemplates.isAllowed(request))
      return "its TDL is not from a vetted template";

    // A null name becomes empty, so the single-ledger exceptions never apply to it.
    String n = name == null ? "" : name;
    boolean isImport = request.matches("(?s).*<TALLYREQUEST>\\s*Import.*");

    // imports are bounded by how many vouchers or masters they carry
    if (isImport) {
      // The two forms count tags with and without attributes; VOUCHERTYPE is not counted because
      // its next character is neither a space nor '>'.
      int vouchers = count(request, "<VOUCHER ") + count(request, "<VOUCHER>");
      if (vouchers > IMPORT_VOUCHERS)
        return "it imports " + vouchers + " vouchers, more than " + IMPORT_VOUCHERS;

      int masters = 0;
      Matcher mm = MASTER_TAG.matcher(request);
      while (mm.find())
        masters++;
      // Masters are capped only when no voucher is carried; an import with one to five vouchers
      // passes whatever its master tags.
      if (vouchers == 0 && masters > IMPORT_MASTERS)
        return "it imports " + masters + " masters, more than " + IMPORT_MASTERS;
      return null;
    }

    Matcher fm = FROM.matcher(request);
    Matcher tm = TO.matcher(request);
    boolean hasFrom = fm.find();
    boolean hasTo = tm.find();
    int days = -1;

    if (hasFrom || hasTo) {
      if (!hasFrom || !hasTo)
        return "it has only one end of a date range";

      // without TYPE="Date" Tally ignores the dates and reads the whole company
      if (!fm.group(1).contains("TYPE=\"Date\"") || !tm.group(1).contains("TYPE=\"Date\""))
        return "its date range is not typed, Tally would ignore it and read the whole company";

      LocalDate f = date(fm.group(2));
      LocalDate t = date(tm.group(2));
      if (f == null || t == null || t.isBefore(f))
        return "its date range [" + fm.group(2) + "]-[" + tm.group(2) + "] is not a valid range";
      // The range counts both ends, so the 1st to the 31st of a month gives 30 + 1 = 31 days,
      // exactly VOUCHER_LIST_DAYS.
      days = Days.daysBetween(f, t).getDays() + 1;
    }

    // an ALTERID range may span at most ALTER_RANGE alterations
    Matcher am = ALTER.matcher(request);
    if (am.find()) {
      long a = Long.parseLong(am.group(1));
      long u = Long.parseLong(am.group(2));
      // The range is after < id <= upto, so u - a is the number of ids covered: 5000 to 6000 is
      // 1000 and passes, 5000 to 6001 is refused.
      if (u - a > ALTER_RANGE)
        return "its ALTERID range covers " + (u - a) + " alterations, more than " + ALTER_RANGE;
    }

    // every voucher collection needs a filter and a date or ALTERID bound
    Matcher cm = COLL_TYPE.matcher(request);
    while (cm.find()) {

      String type = cm.group(1).trim().toLowerCase();
      // Upper-casing makes the FILTER, entry and balance checks ignore case.
      String inner = cm.group(2).toUpperCase();

      if (type.equals("voucher")) {
        if (inner.indexOf("<FILTER>") == -1)
          return "it is a voucher collection without a filter";
        // vouchers read with their ledger entries or native methods are limited to one day
        boolean content = inner.indexOf("ALLLEDGERENTRIES") != -1 || inner.indexOf("NATIVEMETHOD") != -1;
        // find(0) rescans from the start, since the earlier find or the loop may have left the
        // matcher past the range. A voucher collection bounded only by ALTERID keeps days at -1,
        // which passes every day cap below.
        if (days == -1 && !am.find(0))
          return "it is a voucher collection without a date or ALTERID bound";
        int max = content ? VOUCHER_CONTENT_DAYS : VOUCHER_LIST_DAYS;
        if (days > max)
          return "it reads vouchers over " + days + " days, more than " + max;
      }

      // ledger and group collections with balances are refused, except for the single-ledger reads
      if ((type.equals("ledger") || type.equals("group"))
          && (inner.indexOf("CLOSINGBALANCE") != -1 || inner.indexOf("OPENINGBALANCE") != -1)
          && !n.equals("ledgerbyname") && !n.equals("ledgergroupbyname") && !n.equals("ledgercb_single"))
        return "it is a " + type + " collection with balances";
    }

    // any date range is capped at REPORT_DAYS
    if (days > REPORT_DAYS)
      return "its date range covers " + days + " days, more than " + REPORT_DAYS;

    // an empty SVCURRENTDATE is refused
    Matcher cur = CUR.matcher(request);
    // Only the first SVCURRENTDATE is checked.
    if (cur.find() && cur.group(1).trim().isEmpty())
      return "its day is empty";

    return null;
  }

  static int count(String s, String what) {
    int n = 0;
    // Matches are counted without overlap, since each search resumes after the previous match.
    for (int i = 0; (i = s.indexOf(what, i)) != -1; i += what.length())
      n++;
    return n;
  }

  /** Reads a Tally date (yyyyMMdd or dd-MM-yyyy), null when it isn't one. */
  static LocalDate date(String s) {
    String v = s == null ? "" : s.trim();
    try {
      if (v.matches("\\d{8}"))
        return DateTimeFormat.forPattern("yyyyMMdd").parseLocalDate(v);
      if (v.matches("\\d{1,2}-\\d{1,2}-\\d{4}"))
        return DateTimeFormat.forPattern("dd-MM-yyyy").parseLocalDate(v);
    } catch (Exception e) {
      return null;
    }
    return null;
  }
}
