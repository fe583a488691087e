package com.mibevel.desktop.tally.transact.push;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * The desktop's own request templates, the only TDL the tally socket may run.
 *
 * <p>
 * Every template's TDL block is read once at class load and its hash kept; a
 * request carrying TDL must hash to one of them, or match a range template
 * with only digits in its range slots.
 */
public final class VettedTallyTemplates {
  public static final String BATCH_STOCK = "batch_stock";
  public static final String BATCH_STOCK_MRP = "batch_stock_mrp";
  public static final String BATCH_CHANGE_MARKER = "batch_change_marker";
  public static final String VOUCHER_ID_LIST = "voucher_id_list";
  public static final String COMPANY_PROFILE = "company_profile";
  public static final String REPORT_GROUPS = "report_groups";
  public static final String COMPANY_TAX_MODE = "company_tax_mode";
  public static final String EWAY_BILL_VOUCHERS = "eway_bill_vouchers";
  public static final String REPORT_EXPORT = "report_export";
  public static final String LEDGER_OPENINGS = "ledger_openings";

  public static final String STOCK_SUMMARY = "stock_summary";
  public static final String VOUCHER_CHANGES = "voucher_changes";
  public static final String VOUCHER_DAY_CHANGES = "voucher_day_changes";

  /**
   * placeholders the range templates add beyond the plain ones, filled with
   * an ALTERID range
   */
  static final String AFTER_SLOT = "__after__";
  static final String UPTO_SLOT = "__upto__";

  /**
   * templates whose TDL carries an ALTERID range; they are matched by their
   * fixed parts rather than by hash
   */
  private static final List<String> RANGE_NAMES = Collections.unmodifiableList(Arrays.asList(VOUCHER_CHANGES, VOUCHER_DAY_CHANGES));

  /** fixed TDL parts a request may sandwich a range between */
  private static final List<String[]> RANGE_TDLS = new ArrayList<String[]>();

  /**
   * Tally report names the cloud may request through the report export template.
   */
  public static final List<String> REPORT_IDS = Collections.unmodifiableList(Arrays.asList(
      "Balance Sheet", "Trial Balance", "Profit and Loss", "GSTR-1", "GSTR-3B"));

  private static final String BASE = "data/interchange/tally/request/export/";
  private static final List<String> NAMES =
      Collections.unmodifiableList(Arrays.asList(BATCH_STOCK, BATCH_STOCK_MRP,
          BATCH_CHANGE_MARKER, VOUCHER_ID_LIST, COMPANY_PROFILE, REPORT_GROUPS, COMPANY_TAX_MODE,
          EWAY_BILL_VOUCHERS, LEDGER_OPENINGS));
  private static final List<String> PLAIN_NAMES = Collections.unmodifiableList(Arrays.asList(REPORT_EXPORT, STOCK_SUMMARY));

  private static final Map<String, String> TEMPLATES = new HashMap<String, String>();
  private static final Set<String> TDL_HASHES = new HashSet<String>();

  private VettedTallyTemplates() {}

  static {
    for (String name : NAMES) {
      try {
        InputStream is = VettedTallyTemplates.class.getClassLoader().getResourceAsStream(BASE + name + ".xml");
        if (is == null)
          continue;

        String xml = IOUtils.toString(is, "UTF-8");
        is.close();

        String tdl = tdlBlock(xml);
        if (tdl == null)
          continue;

        TEMPLATES.put(name, xml);
        // Only the TDL block is hashed, so a request may differ from its template in the company
        // name and dates outside the block and still match.
        TDL_HASHES.add(sha256(tdl));
      } catch (Exception e) {
        // an unreadable template is skipped, the others still load
      }
    }

    // Range templates are not hashed because their slots change with every request; they are
    // matched by their fixed parts in matchesRange instead.
    for (String name : RANGE_NAMES) {
      try {
        InputStream is = VettedTallyTemplates.class.getClassLoader().getResourceAsStream(BASE + name + ".xml");
        if (is == null)
          continue;

        String xml = IOUtils.toString(is, "UTF-8");
        is.close();

        String tdl = tdlBlock(xml);
        String[] parts = rangeParts(tdl);
        // loaded only if it exports and nothing else
        if (parts == null || !exportOnly(xml))
          continue;

        // Both NAMES and RANGE_NAMES templates must have a TDL block; one without is skipped, and
        // render then refuses it as not vetted.
        TEMPLATES.put(name, xml);
        RANGE_TDLS.add(parts);
      } catch (Exception e) {
        // an unreadable range template is skipped
      }
    }

    for (String name : PLAIN_NAMES) {
      try {
        InputStream is = VettedTallyTemplates.class.getClassLoader().getResourceAsStream(BASE + name + ".xml");
        if (is == null) continue;

        String xml = IOUtils.toString(is, "UTF-8");
        is.close();

        // Plain templates carry no TDL and add no hash; render accepts them only if they are
        // export-only.
        if (exportOnly(xml) && xml.indexOf("<TDL") == -1)
          TEMPLATES.put(name, xml);
      } catch (Exception e) {
        // an unreadable template is skipped
      }
    }
  }

  /**
   * True when the request is an export and neither imports, executes nor
   * creates, alters or deletes anything.
   */
  static boolean exportOnly(String xml) {
    // Every check uses (?s) so the tags may span lines; one Create, Alter or Delete action
    // anywhere disqualifies the request.
    return xml != null
        && xml.matches("(?s).*<TALLYREQUEST>\\s*Export\\s*</TALLYREQUEST>.*")
        && !xml.matches("(?s).*<TALLYREQUEST>\\s*(Import|Execute).*")
        && !xml.matches("(?s).*ACTION=\"(Create|Alter|Delete).*");
  }

  /**
   * The named report rendered over a date range, the report name must be one
   * of the vetted ones.
   */
  public static String renderReport(String tallyReport, String tenantName, String from, String to)
      throws Exception {

    if (!REPORT_IDS.contains(tallyReport))
      throw new Exception("Tally report [" + tallyReport + "] is not vetted");

    // The report name is substituted after the dates and checked against REPORT_IDS first; the
    // result must still be export-only.
    String xml = render(REPORT_EXPORT, tenantName, from, to).replace("__report__", escapeXml(tallyReport));
    if (!exportOnly(xml))
      throw new Exception("Tally report request is not a read-only export");

    return xml;
  }

  /** Returns the named template with the tenant name filled in. */
  public static String render(String name, String tenantName) throws Exception {
    String xml = TEMPLATES.get(name);
    if (xml == null)
      throw new Exception("Tally template [" + name + "] is not vetted");

    // The tenant name is escaped so it cannot add tags; for example, "A&B" becomes "A&amp;B".
    return xml.replace("__company__", escapeXml(tenantName));
  }

  /**
   * Renders a template that takes a date range, both dates must be yyyyMMdd.
   */
  public static String render(String name, String tenantName, String from, String to) throws Exception {
    if (from == null || to == null || !from.matches("\\d{8}") || !to.matches("\\d{8}"))
      throw new Exception("Tally template [" + name + "] needs yyyyMMdd dates");

    // Dates are inserted unescaped because the check above admits only eight digits.
    return render(name, tenantName).replace("__from__", from).replace("__to__", to);
  }

  /**
   * Renders a range template without a date range, with the ALTERID range
   * filled in.
   */
  public static String renderRange(String name, String tenantName, long after, long upto) throws Exception {
    if (!RANGE_NAMES.contains(name))
      throw new Exception("Tally template [" + name + "] has no vetted range");
    // after may be 0 and upto must be strictly greater, so the range is never empty.
    if (after < 0 || upto <= after)
      throw new Exception("Tally template [" + name + "] needs 0 <= after < upto");

    String xml = render(name, tenantName).replace(AFTER_SLOT, Long.toString(after)).replace(UPTO_SLOT, Long.toString(upto));
    // A template with date slots cannot be rendered without dates; the dated overload must be
    // used.
    if (xml.indexOf("__from__") != -1 || xml.indexOf("__to__") != -1)
      throw new Exception("Tally template [" + name + "] needs a date range");

    return xml;
  }

  /**
   * Renders a dated range template with both the ALTERID range and the date
   * range filled in.
   */
  public static String renderRange(String name, String tenantName, String from, String to,
      long after, long upto) throws Exception {
    if (from == null || to == null || !from.matches("\\d{8}") || !to.matches("\\d{8}"))
      throw new Exception("Tally template [" + name + "] needs yyyyMMdd dates");
    if (!RANGE_NAMES.contains(name) || after < 0 || upto <= after)
      throw new Exception("Tally template [" + name + "] needs a vetted range with 0 <= after < upto");

    String xml = render(name, tenantName).replace(AFTER_SLOT, Long.toString(after))
        .replace(UPTO_SLOT, Long.toString(upto));

    // The reverse rule: the dated overload refuses a template without both date slots.
    if (xml.indexOf("__from__") == -1 || xml.indexOf("__to__") == -1)
      throw new Exception("Tally template [" + name + "] has no date range");

    return xml.replace("__from__", from).replace("__to__", to);
  }

  /**
   * Splits a TDL block around its single after and upto slots into the text
   * before, between and after them, or null when the slots are missing,
   * repeated or out of order.
   */
  static String[] rangeParts(String tdl) {
    if (tdl == null)
      return null;

    int a = tdl.indexOf(AFTER_SLOT);
    int u = tdl.indexOf(UPTO_SLOT);
    // Each slot must appear once, with after before upto; the second search starts one past the
    // first hit to find a repeat.
    if (a == -1 || u == -1 || u < a || tdl.indexOf(AFTER_SLOT, a + 1) != -1
        || tdl.indexOf(UPTO_SLOT, u + 1) != -1)
      return null;

    return new String[] {tdl.substring(0, a), tdl.substring(a + AFTER_SLOT.length(), u),
        tdl.substring(u + UPTO_SLOT.length())};
  }

  /**
   * True when a request's TDL block is a shipped range template with only
   * digits in the range slots.
   */
  static boolean matchesRange(String tdl) {
    for (String[] p : RANGE_TDLS) {
      // The prefix and suffix must match exactly; what is left must hold the middle part with a
      // digit run on each side.
      if (!tdl.startsWith(p[0]) || !tdl.endsWith(p[2]))
        continue;

      String mid = tdl.substring(p[0].length(), tdl.length() - p[2].length());
      // The first occurrence of the middle part splits the two slots, so any extra text lands in
      // one of them and fails the digit check.
      int m = mid.indexOf(p[1]);
      if (m == -1)
        continue;

      String after = mid.substring(0, m);
      String upto = mid.substring(m + p[1].length());
      // At most 18 digits keeps each slot below the long limit, so Long.parseLong on the ALTERID
      // range cannot overflow.
      if (after.matches("\\d{1,18}") && upto.matches("\\d{1,18}"))
        return true;
    }

    return false;
  }

  /**
   * True when the request carries no TDL at all, or when its TDL block is
   * the one of a vetted template.
   */
  public static boolean isAllowed(String request) {
    if (request == null) {
      return true;
    }

    int open = request.indexOf("<TDL>");
    // Any of the three markers means the request carries TDL and must match a vetted block.
    if (open == -1 && request.indexOf("<TDL ") == -1 && request.indexOf("<TDLMESSAGE") == -1) {
      return true;
    }

    String tdl = tdlBlock(request);
    return tdl != null && (TDL_HASHES.contains(sha256(tdl)) || matchesRange(tdl));
  }

  /** The request's single TDL block with its tags included, or null if there is none or more than one. */
  static String tdlBlock(String xml) {
    int s = xml.indexOf("<TDL>");
    int e = xml.indexOf("</TDL>");
    if (s == -1 || e == -1 || e < s)
      return null;
    // s + 5 skips the opening "<TDL>", so a second block makes the request ambiguous and it is
    // refused.
    if (xml.indexOf("<TDL>", s + 5) != -1)
      return null;
    // no other TDL tag or message may stand outside the block
    String rest = (xml.substring(0, s) + xml.substring(e + 6)).toUpperCase();
    // The upper-cased rest catches TDL tags in any case, including <TDLMESSAGE> and attributed
    // <TDL ...> forms.
    if (rest.indexOf("<TDL") != -1 || rest.indexOf("</TDL") != -1)
      return null;
    return xml.substring(s, e + 6); // length of "</TDL>"
  }

  static String escapeXml(String s) {
    if (s == null) {
      return "";
    }
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }

  private static String sha256(String s) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) {
        // Each byte becomes two lowercase hex digits, 64 characters for SHA-256.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      return "";
    }
  }
}
