package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.batch.TallyBatchStockXMLParser;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.transact.push.VettedTallyTemplates;
import com.mibevel.desktop.tally.xml.parser.TallyVoucherXMLProcessor;
import com.mibevel.desktop.util.VoucherUtils;
import com.mibevel.desktop.worker.VoucherGuidMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Change scanner: reads the vouchers Tally changed within an alter-id range, keeps
 * the invoice and accounting view vouchers that are not optional, and converts them
 * to plain Vouchers. The last scanned alter-id is kept as a cursor in the
 * voucher_reconcile table.
 */
public class TallyVoucherChangeLoader {

	private static Log LOGGER = LogFactory.getLog(TallyVoucherChangeLoader.class);

	/** Whether Tally is ready to be read. */
	public static boolean ready() {
		return AppContext.INSTANCE.tallyReady;
	}

	/** Reconcile-table key for the last scanned alter-id. */
	public static final String CURSOR_KEY = "scan_altvchid";

	/**
	 * Used when the page property is unset, blank or unparsable; page() keeps any value between 10
	 * and 1000.
	 */
	public static final long DEFAULT_PAGE = 100L;

	/** The only views whose vouchers are taken over. */
	public static final String INVOICE_VIEW = "Invoice Voucher View";

	public static final String ACCOUNTING_VIEW = "Accounting Voucher View";

	/**
	 * One page of changed vouchers. {@code fallbackDates} holds the dates of the vouchers
	 * left out for their view, for the day-book fallback.
	 */
	public static final class Page {
		public List<Voucher> vouchers = new ArrayList<>();

		public Set<String> fallbackDates = new LinkedHashSet<>();

		public long after;

		public long upto;

		public int received;
	}

	/** Sends a request to Tally; replaceable. */
	public interface Gateway {
		String send(String requestXml, String tag) throws Exception;
	}

	/**
	 * Volatile, so a replacement set from one thread is seen by scanning threads. The default
	 * forwards to TallyHttpHandler.
	 */
	static volatile Gateway gateway = new Gateway() {
		@Override
		public String send(String requestXml, String tag) throws Exception {
			return TallyHttpHandler.send(requestXml, tag);
		}
	};

	/**
	 * Whitespace is required after VOUCHER, so only opening tags that carry attributes match. The
	 * lazy body ends at the first closing tag.
	 */
	private static final Pattern VOUCHER = Pattern.compile("<VOUCHER\\s[^>]*>.*?</VOUCHER>", Pattern.DOTALL);

	private static final Pattern OBJVIEW = Pattern.compile("\\sOBJVIEW=\"([^\"]*)\"");

	private static final Pattern DATE = Pattern.compile("<DATE(?:\\s[^>]*)?>\\s*(\\d{8})\\s*</DATE>");

	private static final Pattern OPTIONAL = Pattern.compile("<ISOPTIONAL(?:\\s[^>]*)?>\\s*Yes\\s*</ISOPTIONAL>");

	private static final Pattern ALL_LEDGERS = Pattern.compile("<ALLLEDGERENTRIES\\.LIST>.*?</ALLLEDGERENTRIES\\.LIST>",
			Pattern.DOTALL);

	/**
	 * The backreference requires the closing tag to name the same list as the opening one.
	 */
	private static final Pattern EMPTY_STOCK = Pattern.compile(
			"<(ALLINVENTORYENTRIES|INVENTORYENTRIESIN|INVENTORYENTRIESOUT)\\.LIST>\\s*</\\1\\.LIST>");

	/** Result of shaping one change batch into a day-book-shaped import document. */
	public static final class Shaped {
		public String xml = "";

		public int count = 0;

		public int optional = 0;

		public Set<String> fallbackDates = new LinkedHashSet<>();
	}

	/** Page size from the system property, kept between 10 and 1000. */
	public static long page() {
		try {
			String v = System.getProperty("tally.voucher.change.page");
			long n = v == null || v.trim().isEmpty() ? DEFAULT_PAGE : Long.parseLong(v.trim());
			// Example: 5 becomes 10 and 5000 becomes 1000; a non-number falls into the catch and
			// gives 100.
			return Math.max(10L, Math.min(1000L, n));
		} catch (Exception e) {
			return DEFAULT_PAGE;
		}
	}

	/** Incremental scan is on unless switched off. */
	public static boolean enabled() {
		// Only the word false turns the scan off, in any case and with surrounding spaces.
		return !"false".equalsIgnoreCase(System.getProperty("tally.voucher.scan.incremental", "true").trim());
	}

	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand must be replaced first, or the entities added after it would be escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Extract the kept vouchers from a change-list response and rewrap them in a
	 * day-book-shaped import envelope.
	 */
	public static Shaped toDaybook(String collectionXml, String company) {
		Shaped out = new Shaped();
		StringBuilder sb = new StringBuilder();
		sb.append("<ENVELOPE>\n <HEADER>\n  <TALLYREQUEST>Import Data</TALLYREQUEST>\n </HEADER>\n <BODY>\n  <IMPORTDATA>\n   <REQUESTDESC>\n");
		sb.append("    <REPORTNAME>All Masters</REPORTNAME>\n    <STATICVARIABLES>\n     <SVCURRENTCOMPANY>")
				.append(escape(company));
		sb.append("</SVCURRENTCOMPANY>\n    </STATICVARIABLES>\n   </REQUESTDESC>\n   <REQUESTDATA>\n    <TALLYMESSAGE xmlns:UDF=\"TallyUDF\">\n");
		if (collectionXml != null) {
			Matcher m = VOUCHER.matcher(collectionXml);
			while (m.find()) {
				String v = m.group();
				// OBJVIEW is read only from the opening tag, so an attribute on a nested element
				// cannot set the view.
				String head = v.substring(0, v.indexOf('>') + 1);
				Matcher vm = OBJVIEW.matcher(head);
				String view = vm.find() ? vm.group(1) : "";
				Matcher dm = DATE.matcher(v);
				// Only the first 8-digit DATE in the voucher counts. A voucher of another view
				// without one is dropped and adds no fallback date.
				String date = dm.find() ? dm.group(1) : "";
				// The optional test runs before the view test, so an optional voucher of any view
				// is counted here and never becomes a fallback date.
				if (OPTIONAL.matcher(v).find()) {
					out.optional++;// optional vouchers are left out
				} else if (INVOICE_VIEW.equals(view) || ACCOUNTING_VIEW.equals(view)) {
					if (INVOICE_VIEW.equals(view)) {
						// drop ALLLEDGERENTRIES on an invoice view voucher
						v = ALL_LEDGERS.matcher(v).replaceAll("");
					}
					v = EMPTY_STOCK.matcher(v).replaceAll("");// drop empty inventory lists
					sb.append(v).append('\n');
					out.count++;
				} else if (!date.isEmpty()) {
					// Other views: the date is a candidate for the day-book fallback.
					out.fallbackDates.add(date);
				}
			}
		}
		sb.append("    </TALLYMESSAGE>\n   </REQUESTDATA>\n  </IMPORTDATA>\n </BODY>\n</ENVELOPE>\n");
		out.xml = sb.toString();
		return out;
	}

	/** Current voucher change marker (alter-id) of the company. */
	public static long marker(Company c) throws Exception {
		// An empty response and a missing company both throw. A negative alter-id counts as
		// missing.
		String xml = gateway.send(VettedTallyTemplates.render("batch_change_marker", c.getName()), "vouchermarker");
		if (xml == null || xml.trim().isEmpty()) {
			throw new Exception("empty change marker response");
		}
		TallyBatchStockXMLParser.ChangeMarker cm = TallyBatchStockXMLParser.parseChangeMarker(xml, c.getName());
		if (cm == null || cm.altVchId < 0) {
			throw new Exception("company not found in the change marker response");
		}
		return cm.altVchId;
	}

	public Page loadRange(Company c, long after, long upto) throws Exception {
		return load(c, after, upto, VettedTallyTemplates.renderRange("voucher_changes", c.getName(), after, upto),
				"voucherchanges");
	}

	/** One page of one day: day filter + alter-id range. */
	public Page loadDayRange(Company c, String ymd, long after, long upto) throws Exception {
		return load(c, after, upto,
				VettedTallyTemplates.renderRange("voucher_day_changes", c.getName(), ymd, ymd, after, upto),
				"voucherdaychunk");
	}

	private Page load(Company c, long after, long upto, String request, String name) throws Exception {
		Page p = new Page();
		p.after = after;
		p.upto = upto;
		String xml = gateway.send(request, name);
		// A response without an envelope is a failure, not an empty page.
		if (xml == null || !xml.contains("<ENVELOPE")) {
			throw new Exception("no voucher change response from Tally");
		}
		Shaped s = toDaybook(xml, c.getName());
		if (s.optional > 0) {
			LOGGER.info("Voucher changes [" + after + "]-[" + upto + "] of [" + c.getName() + "]: [" + s.optional
					+ "] optional vouchers left out, Tally keeps them out of its books and its day book");
		}
		p.fallbackDates.addAll(s.fallbackDates);
		// received is the number of vouchers kept in the shaped batch, counted before parsing.
		p.received = s.count;
		// With nothing kept, parsing is skipped and vouchers stays an empty list.
		if (s.count > 0) {
			p.vouchers = new TallyVoucherXMLProcessor().parseXMLVTD(s.xml, c, "alterid " + after + "-" + upto);
			// A failed guid capture is only logged, and the page is still returned.
			try {
				// Record the voucher guids of this batch.
				VoucherGuidMap.record(c.getName(), VoucherGuidMap.extract(s.xml));
			} catch (Exception ge) {
				LOGGER.error("Voucher guid capture failed [" + ge.getMessage() + "]");
			}
			for (Voucher v : p.vouchers) {
				// A changed voucher gets the same processing as a loaded one.
				v.setSource("tally");
				v.setNamt(v.getAmt());
				v.setSyncStatus("scheduled");
				VoucherUtils.processLoadedVoucher(v);
			}
		}
		return p;
	}

	/** Last saved alter-id; -1 when there is no cursor or it cannot be read. */
	public static long cursor(Connection conn, String tenant) {
		try (PreparedStatement ps = conn
				.prepareStatement("SELECT v FROM voucher_reconcile WHERE tenant_name=? AND k=?")) {
			ps.setString(1, tenant);
			ps.setString(2, CURSOR_KEY);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// A missing row, an unparsable value and a failed query all give -1, so
					// callers cannot tell them apart.
					return Long.parseLong(rs.getString(1).trim());
				}
			}
		} catch (Exception e) {
			LOGGER.error("Voucher scan cursor read failed [" + e.getMessage() + "]");
		}
		return -1;
	}

	/** Replace the stored cursor (negative value clears it). */
	public static void saveCursor(Connection conn, String tenant, long value) {
		// Delete and insert are two separate statements. If the insert fails, the old row is
		// already gone and cursor() then returns -1.
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM voucher_reconcile WHERE tenant_name=? AND k=?")) {
			ps.setString(1, tenant);
			ps.setString(2, CURSOR_KEY);
			ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.error("Voucher scan cursor clear failed [" + e.getMessage() + "]");
		}
		if (value < 0) {
			return;
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO voucher_reconcile (tenant_name, k, v) VALUES (?,?,?)")) {
			ps.setString(1, tenant);
			ps.setString(2, CURSOR_KEY);
			ps.setString(3, Long.toString(value));
			ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.error("Voucher scan cursor save failed [" + e.getMessage() + "]");
		}
	}
}
