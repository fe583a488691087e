/*
 * Prepares voucher amounts and local-store records around voucher syncing. balanceVoucherAmt is
 * the main money path: it splits CGST/SGST pairs, snaps every line to whole paise, cancels any
 * remaining imbalance through a Round Off ledger line, and throws RoundOffLimitException when that
 * line is not below 1% of the voucher total. Stock journals take an older path in doubles instead.
 * The resolve* methods turn local database rows into vouchers, ledger entries and stock entries,
 * and processLoadedVoucher then recomputes a loaded voucher's totals from its items. Attribute
 * reads and writes go through transaction_attribute, the connection-less overloads all lock on the
 * class, and enqueLoad and enqueueHistoricalBackfill schedule per-day rows in VOUCHER_LOAD_QUEUE.
 */
package com.mibevel.desktop.util;

import com.mibevel.common.init.DefaultLedgerCreator;
import com.mibevel.common.model.Attribute;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.StringUtils;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.tally.data.registry.LedgerManager;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds only static members; each method works on the objects or connection passed to it, or on
 * the local database reached through ConnectionManager and ActiveConnectionFactory.
 */
public final class VoucherUtils {

	private static Log LOGGER = LogFactory.getLog(VoucherUtils.class);

	// Number of days of daybook loads enqueued by enqueueHistoricalBackfill.
	public static final int HISTORICAL_BACKFILL_DAYS = 90;

	/**
	 * Attribute name that marks a voucher carrying allocation lines; keepTallyPartyLine checks for
	 * this same value as a string literal.
	 */
	public static final String ALLOC_LINES = "alloc_lines";

	/**
	 * Walks back one day at a time from the current local date, so today and the 89 days before it
	 * are each passed to enqueLoad once. A day that already has a queue row gets no second row,
	 * only a status reset.
	 */
	public static void enqueueHistoricalBackfill(String tenantName) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < HISTORICAL_BACKFILL_DAYS; i++) {
			// A failure for one day is logged inside enqueLoad and does not stop the loop.
			enqueLoad(tenantName, sdf.format(cal.getTime()));
			cal.add(Calendar.DATE, -1);
		}
		LOGGER.info("Enqueued " + HISTORICAL_BACKFILL_DAYS + " days of historical daybook load for company ["
				+ tenantName + "]");
	}

	// Balance arithmetic is done in integer paise (2dp fixed-point) so totals
	// cancel to exactly 0 without float error.

	public static long toPaise(double amt) {
		// Going through Double.toString rounds the decimal text rather than the double's exact
		// binary value, which can sit just below a half and round the wrong way. Example: 12.345
		// becomes 12.345, rounds HALF_UP to 12.35 and yields 1235 paise; -0.005 rounds away from
		// zero to -1.
		return new BigDecimal(Double.toString(amt)).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValue();
	}

	/**
	 * Inverse of toPaise: 1235 becomes 12.35, so fromPaise(toPaise(x)) snaps x to two decimal
	 * places.
	 */
	private static double fromPaise(long paise) {
		return BigDecimal.valueOf(paise, 2).doubleValue();
	}

	/**
	 * Callers pass the type already lower-cased. For these types stock base amounts count as
	 * positive when balancing; for every other type they count as negative.
	 */
	private static boolean isStockCredit(String vtype) {
		return vtype.equals("sales") || vtype.equals("sales order")
				|| vtype.equals("sales invoice") || vtype.equals("tax invoice")
				|| vtype.equals("debit note");
	}

	// IGST stays a single line; CGST+SGST pairs (and the "SGST and UTGST"
	// name) are split into two halves netting to the original total.
	private static String gstName(VoucherLedgerEntry vle) {
		// Null names become empty so the contains checks never see null; upper-casing makes "cgst
		// 9%" match the same as "CGST 9%".
		return vle.getName() == null ? "" : vle.getName().trim().toUpperCase();
	}

	/**
	 * Changes amounts of matched lines in place and never adds or removes lines. CGST is tested
	 * first, so a name containing both CGST and SGST counts only as CGST.
	 */
	public static void applyGstSplit(Voucher v) {
		List<VoucherLedgerEntry> cgsts = new ArrayList<>();
		List<VoucherLedgerEntry> sgsts = new ArrayList<>();
		for (VoucherLedgerEntry vle : v.getLentries()) {
			String n = gstName(vle);
			if (n.contains("CGST"))
				cgsts.add(vle);
			else if (n.contains("SGST") || n.contains("UTGST"))
				sgsts.add(vle);
		}
		if (cgsts.isEmpty() || cgsts.size() != sgsts.size())
			return; // IGST-only, unbalanced, or no tax - nothing safe to split
		// Single pair: pair by position (covers any CGST/SGST label combination)
		if (cgsts.size() == 1) {
			splitGstPair(v, cgsts.get(0), sgsts.get(0));
			return;
		}
		// Multiple pairs: match by rate ("CGST 9%" with "SGST 9%", not the
		// "SGST and UTGST 9%" variant); if any CGST can't be matched, don't guess.
		List<VoucherLedgerEntry> open = new ArrayList<>(sgsts);
		List<VoucherLedgerEntry> pairs = new ArrayList<>();
		for (VoucherLedgerEntry c : cgsts) {
			// Rate key: "CGST 9%" becomes "# 9%". On the other side UTGST is replaced before SGST,
			// so "SGST 9%" and "UTGST 9%" both give "# 9%", while "SGST AND UTGST 9%" gives "# AND
			// # 9%" and never matches.
			String key = gstName(c).replace("CGST", "#");
			VoucherLedgerEntry match = null;
			for (VoucherLedgerEntry s : open) {
				if (gstName(s).replace("UTGST", "#").replace("SGST", "#").equals(key)) {
					match = s;
					break;
				}
			}
			if (match == null)
				return; // can't pair safely - leave the lines untouched
			// Removing the match stops two CGST lines at the same rate from claiming the same SGST
			// line.
			open.remove(match);
			pairs.add(c);
			pairs.add(match);
		}
		// Splitting starts only after every CGST has found a partner, so an earlier failed match
		// leaves all lines unchanged rather than some split; pairs holds CGST at even and SGST at
		// odd positions.
		for (int i = 0; i < pairs.size(); i += 2) {
			splitGstPair(v, pairs.get(i), pairs.get(i + 1));
		}
	}

	private static void splitGstPair(Voucher v, VoucherLedgerEntry cgst, VoucherLedgerEntry sgst) {
		// Splits the pair's total in half, preserving it to the paise; an odd
		// paisa goes to CGST regardless of which component was larger.
		double raw = cgst.getAmt() + sgst.getAmt();
		// Example: CGST 9.01 and SGST 9.00 total 1801 paise; c = 1802 / 2 = 901 and s = 900,
		// giving 9.01 and 9.00. A total of -18.01 splits the magnitude the same way and negates
		// both halves; an even total such as 1800 gives 900 each.
		long total = toPaise(raw);
		long p = Math.abs(total);
		long c = (p + 1) / 2;
		long s = p - c;
		if (total < 0) {
			c = -c;
			s = -s;
		}
		double nc = fromPaise(c);
		double ns = fromPaise(s);
		// Only the log is conditional; both setters below always run.
		if (nc != cgst.getAmt() || ns != sgst.getAmt()) {
			LOGGER.info("GST split normalized Ledger [" + v.getLedgerName() + "], Date [" + v.getDateTxt() + "], CGST ["
					+ cgst.getAmt() + " -> " + nc + "], SGST [" + sgst.getAmt() + " -> " + ns + "]");
		}
		cgst.setAmt(nc);
		sgst.setAmt(ns);
	}

	/**
	 * Signed imbalance in paise, zero when balanced. Stock base amounts are taken by magnitude
	 * with a sign from the type; ledger amounts keep their own sign. Example sales voucher: item
	 * base 100.00 adds 10000, party -118.00 adds -11800, CGST 9.00 and SGST 9.00 add 900 each, sum
	 * 0.
	 */
	public static long voucherBalancePaise(Voucher v) {
		long sum = 0;
		String vtype = v.getType() == null ? "" : v.getType().toLowerCase();
		boolean credit = isStockCredit(vtype);
		for (VoucherStockEntry vse : v.getStentries()) {
			long bp = Math.abs(toPaise(vse.getBaseAmt()));
			sum += credit ? bp : -bp;
		}
		for (VoucherLedgerEntry vle : v.getLentries()) {
			sum += toPaise(vle.getAmt());
		}
		return sum;
	}

	/**
	 * Splits CGST+SGST pairs exactly in half, snaps every amount to paise, then
	 * routes any leftover difference through the Round Off ledger. Throws
	 * RoundOffLimitException when the round-off exceeds 1% of the voucher total.
	 */
	public static void balanceVoucherAmt(Voucher v) {
		// A null type is read as empty and goes down the main path below.
		String vtype = v.getType() == null ? "" : v.getType().toLowerCase();
		if (vtype.equals("stock journal")) {
			// Stock journals skip the GST split, the paise snapping and the round-off limit.
			balanceVoucherAmtLegacy(v);
			return;
		}

		// The split runs first so its halves are part of the snapped amounts and the balance sum.
		applyGstSplit(v);

		// Snap every amount to an exact paise value before comparing.
		for (VoucherStockEntry vse : v.getStentries()) {
			// After these loops every stored amount is an exact two-place value, so the balance
			// sum works on the same numbers the voucher keeps.
			vse.setBaseAmt(fromPaise(toPaise(vse.getBaseAmt())));
		}
		for (VoucherLedgerEntry vle : v.getLentries()) {
			vle.setAmt(fromPaise(toPaise(vle.getAmt())));
		}

		// Example: lines summing to 2 paise give diff 2; the round-off line then moves by -0.02 so
		// the sum returns to 0.
		long diff = voucherBalancePaise(v);
		if (diff == 0) {
			return;
		}

		// Only the Round Off ledger's name and code are used. An existing line is matched by name
		// ignoring case and surrounding spaces, so the adjustment folds into it instead of adding
		// a second line.
		Ledger rl = DefaultLedgerCreator.createRoundOffLedger(v.getTenantName());
		VoucherLedgerEntry rvle = null;
		for (VoucherLedgerEntry vle : v.getLentries()) {
			if (vle.getName() != null && vle.getName().trim().equalsIgnoreCase(rl.getName())) {
				rvle = vle;
				break;
			}
		}
		if (rvle == null) {
			rvle = new VoucherLedgerEntry();
			rvle.setCode(rl.getCode());
			rvle.setName(rl.getName());
			rvle.setTenantName(v.getTenantName());
			rvle.setAmt(0);
			v.getLentries().add(rvle);
		}
		double before = rvle.getAmt();
		// Works in paise: an existing round-off of 0.05 with diff 2 becomes 3 paise, 0.03. A
		// result of exactly zero removes the line, which keeps the balance at zero.
		rvle.setAmt(fromPaise(toPaise(before) - diff));
		if (rvle.getAmt() == 0) {
			v.getLentries().remove(rvle);
		}
		LOGGER.info("Voucher balanced via Round Off Ledger [" + v.getLedgerName() + "], Amt [" + v.getAmt() + "], Date ["
				+ v.getDateTxt() + "], Diff [" + fromPaise(diff) + "], Round Off [" + before + " -> " + rvle.getAmt()
				+ "]");

		// A leftover imbalance here is only logged and does not stop the limit check below.
		long check = voucherBalancePaise(v);
		if (check != 0) {
			LOGGER.error("Voucher still unbalanced after round off Ledger [" + v.getLedgerName() + "], Date ["
					+ v.getDateTxt() + "], Diff [" + fromPaise(check) + "]");
		}

		// a round-off beyond the limit means the lines themselves are off, so
		// the voucher is held instead of being sent
		String held = roundOffLimitMessage(toPaise(rvle.getAmt()), voucherTotalPaise(v));
		if (held != null) {
			LOGGER.info("Voucher held, not sent to Tally. Num [" + v.getNumber() + "], Ledger [" + v.getLedgerName()
					+ "], Date [" + v.getDateTxt() + "], Company [" + v.getTenantName() + "]: " + held);
			throw new RoundOffLimitException(held);
		}
	}

	/** thrown when a voucher's round-off exceeds the allowed limit */
	public static class RoundOffLimitException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public RoundOffLimitException(String msg) {
			super(msg);
		}
	}

	/** real voucher magnitude in paise, for the round-off limit check */
	public static long voucherTotalPaise(Voucher v) {
		// The voucher's own amount wins when non-zero. Otherwise lines are signed as in
		// voucherBalancePaise, positive and negative sides are totalled apart, and the larger is
		// returned: lines +100.00, -118.00 and +18.00 give 11800.
		long total = Math.abs(toPaise(v.getAmt()));
		if (total != 0) {
			return total;
		}
		String vtype = v.getType() == null ? "" : v.getType().toLowerCase();
		boolean credit = isStockCredit(vtype);
		long pos = 0;
		long neg = 0;
		List<Long> lines = new ArrayList<>();
		for (VoucherStockEntry vse : v.getStentries()) {
			long bp = Math.abs(toPaise(vse.getBaseAmt()));
			lines.add(credit ? bp : -bp);
		}
		for (VoucherLedgerEntry vle : v.getLentries()) {
			lines.add(toPaise(vle.getAmt()));
		}
		for (Long p : lines) {
			if (p > 0)
				pos += p;
			else
				neg -= p;
		}
		// the larger of the debit and credit sides
		return Math.max(pos, neg);
	}

	/** round-off limit: below 1% of the voucher total */
	public static boolean roundOffWithinLimit(long roundOffPaise, long totalPaise) {
		// Zero always passes, even against a zero total. Otherwise 99 paise against 10000 passes
		// (9900 < 10000), 100 paise fails because exactly 1% is not below it, and any non-zero
		// round-off fails against a zero total.
		if (roundOffPaise == 0)
			return true;
		return Math.abs(roundOffPaise) * 100 < totalPaise;
	}

	/**
	 * Null means within the limit. Otherwise both values are printed to two places, e.g. 100 and
	 * 10000 paise give "Round-off 1.00 exceeds 1% of voucher total 100.00; ...".
	 */
	public static String roundOffLimitMessage(long roundOffPaise, long totalPaise) {
		if (roundOffWithinLimit(roundOffPaise, totalPaise)) {
			return null;
		}
		return "Round-off " + BigDecimal.valueOf(roundOffPaise, 2).toPlainString()
				+ " exceeds 1% of voucher total " + BigDecimal.valueOf(totalPaise, 2).toPlainString()
				+ "; check the tax/amount lines";
	}

	/** whether the voucher carries a Round Off ledger line */
	public static boolean hasRoundOffEntry(Voucher v) {
		// The default Round Off ledger is built only to read its name; matching ignores case and
		// surrounding spaces, the same rule balanceVoucherAmt uses to find the line.
		String rn = DefaultLedgerCreator.createRoundOffLedger(v.getTenantName()).getName();
		for (VoucherLedgerEntry vle : v.getLentries()) {
			if (vle.getName() != null && vle.getName().trim().equalsIgnoreCase(rn)) {
				return true;
			}
		}
		return false;
	}

	/** guarantees the Round Off ledger exists; returns false after queuing its creation */
	public static boolean ensureRoundOffLedger(String tenantName) {
		Ledger rl = DefaultLedgerCreator.createRoundOffLedger(tenantName);
		// An id of -1 is the not-found result this class relies on for every LedgerManager lookup;
		// any other id means the ledger exists and nothing is queued.
		Ledger lm = LedgerManager.loadByNameIgnoreCase(rl.getName(), tenantName);
		if (lm.getId().longValue() != -1L) {
			return true;
		}
		rl.setStatus("active");
		rl.setSyncStatus("scheduled");
		// Queued as active and scheduled; this call still returns false, and a later call that
		// finds the ledger returns true.
		LedgerProcessor.process(rl, true);
		LOGGER.info("Round Off ledger missing for company [" + tenantName + "], queued creation under ["
				+ rl.getParentName() + "]");
		return false;
	}

	/**
	 * Queues creation of every missing GST ledger of the voucher under the
	 * "Duties & Taxes" group; returns false if any was missing.
	 */
	public static boolean ensureGstLedgers(Voucher v) {
		// Every line is checked instead of stopping at the first missing ledger, so one call
		// queues all missing GST ledgers.
		boolean ready = true;
		for (VoucherLedgerEntry vle : v.getLentries()) {
			String n = gstName(vle);
			if (!n.contains("IGST") && !n.contains("CGST") && !n.contains("SGST") && !n.contains("UTGST")) {
				continue;
			}
			Ledger lm = LedgerManager.loadByNameIgnoreCase(vle.getName().trim(), v.getTenantName());
			if (lm.getId().longValue() != -1L) {
				continue;
			}
			Ledger gl = new Ledger();
			gl.setName(vle.getName().trim());
			// Codes come from the names through Sha1Hex, so the same ledger or group name always
			// gives the same code.
			gl.setCode(Sha1Hex.makeSHA1Hash(gl.getName()));
			gl.setParentName("Duties & Taxes");
			gl.setParentCode(Sha1Hex.makeSHA1Hash(gl.getParentName()));
			gl.setTenantName(v.getTenantName());
			gl.setSource("mibevel");
			gl.setStatus("active");
			gl.setSyncStatus("scheduled");
			LedgerProcessor.process(gl, true);
			LOGGER.info("GST ledger [" + gl.getName() + "] missing for company [" + v.getTenantName()
					+ "], queued creation under [Duties & Taxes]");
			ready = false;
		}
		return ready;
	}

	private static void balanceVoucherAmtLegacy(Voucher v) {
		// Credits (negative) and debits (zero or positive) are summed apart in doubles and their
		// sum is the imbalance. Example: debits 100.00 and 18.01 with a credit of -118.00 sum to
		// about 0.01, which is negated and becomes a -0.01 line.
		double vdamt = 0d;
		double vcamt = 0d;
		List<VoucherStockEntry> vses = v.getStentries();
		for (int i = 0; i < vses.size(); i++) {
			VoucherStockEntry vse = vses.get(i);
			if (vse.getBaseAmt() < 0) {
				vcamt = vcamt + vse.getBaseAmt();
			} else {
				vdamt = vdamt + vse.getBaseAmt();
			}
		}
		List<VoucherLedgerEntry> ledgers = v.getLentries();
		for (int i = 0; i < ledgers.size(); i++) {
			VoucherLedgerEntry vle = ledgers.get(i);
			if (vle.getAmt() < 0) {
				vcamt = vcamt + vle.getAmt();
			} else {
				vdamt = vdamt + vle.getAmt();
			}
		}
		double rfamt = vcamt + vdamt;
		if (rfamt != 0d) {
			rfamt = (-1 * rfamt);
			// new BigDecimal(double) sees the exact binary value, so rounding to two places
			// removes float noise, e.g. -0.0099999 becomes -0.01.
			rfamt = new BigDecimal(rfamt).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
			Ledger rl = DefaultLedgerCreator.createRoundOffLedger(v.getTenantName());
			VoucherLedgerEntry rvle = new VoucherLedgerEntry();
			rvle.setCode(rl.getCode());
			rvle.setName(rl.getName());
			rvle.setTenantName(v.getTenantName());
			rvle.setAmt(rfamt);
			// Amounts above 5 in magnitude are only logged; the line is still added and nothing is
			// thrown, unlike the 1% limit of the main path.
			if (Math.abs(rfamt) > 5) {
				LOGGER.info("!!!! Too much roundoff. This is a bug. Failing on purpose Ledger [" + v.getLedgerName()
						+ "], Amt [" + v.getAmt() + "], Date [" + v.getDateTxt() + "]");
			}
			// A new line is always appended, even when the voucher already has a Round Off line.
			v.getLentries().add(rvle);
		}
	}

	/**
	 * Only the newest row for the date and tenant is examined. A row not already scheduled is set
	 * back to scheduled; with no row, one is inserted whose date_stamp is dt parsed with
	 * StringUtils.getDateFormat1. Any failure, including a parse error, is logged and not passed
	 * to the caller.
	 */
	public static void enqueLoad(String tnn, String dt) {
		try {
			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM VOUCHER_LOAD_QUEUE WHERE date_txt=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
			stmt.setString(1, dt);
			stmt.setString(2, tnn);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// update the status to scheduled
				String status = rs.getString("status");
				if (!status.equalsIgnoreCase("scheduled")) {
					long id = rs.getLong("id");
					PreparedStatement ps = conn.prepareStatement("UPDATE VOUCHER_LOAD_QUEUE SET status='scheduled' WHERE id=?");
					ps.setLong(1, id);
					ps.execute();
					ps.close();
				}
			} else {
				// insert now
				PreparedStatement ps = conn.prepareStatement("INSERT INTO VOUCHER_LOAD_QUEUE (date_txt, date_stamp, tenant_name, status) VALUES (?,?,?,?)");
				SimpleDateFormat sdf = new SimpleDateFormat(StringUtils.getDateFormat1());
				Date schDate = sdf.parse(dt);
				ps.setString(1, dt);
				ps.setTimestamp(2, new Timestamp(schDate.getTime()));
				ps.setString(3, tnn);
				ps.setString(4, "scheduled");
				ps.execute();
				ps.close();
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Voucher load enqueing failed [" + e.getMessage() + "]");
		}
	}

	// An attribute is keyed by (voucher, name, category); saving deletes any
	// existing row with that key before inserting, so duplicates never
	// accumulate across repeated saves.

	public static synchronized void addVoucherAttribute(Voucher v, Attribute attr) {
		try {
			// Runs on the shared long-running local connection under the class lock. The boolean
			// result is dropped and exceptions are only logged.
			addVoucherAttribute(ActiveConnectionFactory.getLongRunningLocalConnection(), v, attr);
		} catch (Exception e) {
			LOGGER.error("Error in adding voucher attribute", e);
		}
	}

	/**
	 * Returns false without writing when the name is null or blank or the voucher has no local
	 * row; otherwise deletes the old row for the key, then inserts.
	 */
	public static boolean addVoucherAttribute(Connection conn, Voucher v, Attribute attr) throws Exception {
		if (attr == null || attr.getName() == null || attr.getName().trim().isEmpty()) {
			return false;
		}
		long ref = transRefOf(conn, v);
		if (ref <= 0) {
			LOGGER.info("Voucher attribute [" + attr.getName() + "] not saved: voucher [" + v.getRemoteId()
					+ "] is not in the local store yet");
			return false;
		}
		String name = attr.getName().trim();
		// A null category is stored as empty so the delete key and the stored row use the same
		// value; the name is trimmed for the same reason, so " size " and "size" replace each
		// other.
		String category = (attr.getCategory() == null) ? "" : attr.getCategory();
		// A null value is stored as empty bytes; loadVoucherAttributes decodes stored bytes back
		// as UTF-8.
		byte[] value = ((attr.getValue() == null) ? "" : attr.getValue()).getBytes(StandardCharsets.UTF_8);
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM transaction_attribute WHERE trans_ref=? AND attr_name=? AND attr_category=?")) {
			ps.setLong(1, ref);
			ps.setString(2, name);
			ps.setString(3, category);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO transaction_attribute (trans_ref, attr_name, attr_value, attr_category) VALUES (?,?,?,?)")) {
			ps.setLong(1, ref);
			ps.setString(2, name);
			ps.setBytes(3, value);
			ps.setString(4, category);
			ps.executeUpdate();
		}
		return true;
	}

	// The id the voucher's attributes are stored under: the numeric id when set,
	// else the newest transaction_def row bearing its remote_id (-1 when the
	// voucher is not in the local store).
	static long transRefOf(Connection conn, Voucher v) throws Exception {
		// A positive id is returned as is, with no query; only ids of 0 or below fall back to a
		// remote_id lookup.
		if (v.getId() > 0) {
			return v.getId();
		}
		String rid = v.getRemoteId() == null ? "" : v.getRemoteId().trim();
		if (rid.isEmpty()) {
			return -1;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM transaction_def WHERE remote_id=? ORDER BY id DESC LIMIT 1")) {
			ps.setString(1, rid);
			try (ResultSet rs = ps.executeQuery()) {
				// When several rows share the remote_id, the newest id wins; no row gives -1.
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/**
	 * On failure the voucher is returned holding whatever attributes were appended before the
	 * error.
	 */
	public static synchronized Voucher loadVoucherAttributes(Voucher v) {
		try {
			loadVoucherAttributes(ActiveConnectionFactory.getLongRunningLocalConnection(), v);
		} catch (Exception e) {
			LOGGER.error("Error in fetching voucher attributes", e);
		}
		return v;
	}

	public static Voucher loadVoucherAttributes(Connection conn, Voucher v) throws Exception {
		// Queries by v.getId() directly, not through transRefOf, so the id must already be set.
		// Rows are appended to the voucher's existing list in insertion order; each call appends
		// them again.
		try (PreparedStatement ps = conn.prepareStatement("SELECT attr_name, attr_value, attr_category FROM transaction_attribute WHERE trans_ref=? ORDER BY id")) {
			ps.setLong(1, v.getId());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Attribute attr = new Attribute();
					attr.setName(rs.getString(1));
					byte[] b = rs.getBytes(2);
					attr.setValue((b == null) ? "" : new String(b, StandardCharsets.UTF_8));
					attr.setCategory(rs.getString(3));
					v.getAttrs().add(attr);
				}
			}
		}
		return v;
	}

	/**
	 * Consumer attributes for several orders in one statement.
	 */
	public static synchronized List<String> loadOrderConsumers(List<String> oids) {
		// Callers get an empty list rather than null when the query fails.
		List<String> jsons = null;
		try {
			jsons = loadOrderConsumers(ActiveConnectionFactory.getLongRunningLocalConnection(), oids);
		} catch (Exception e) {
			LOGGER.error("Error in fetching voucher attributes", e);
		}
		if (jsons == null) {
			jsons = new ArrayList<String>();
		}
		return jsons;
	}

	public static List<String> loadOrderConsumers(Connection conn, List<String> oids) throws Exception {
		List<String> jsons = new ArrayList<String>();
		if (oids == null || oids.isEmpty()) {
			return jsons;
		}
		// One placeholder per id, so three ids give "?,?,?"; only placeholders enter the SQL text,
		// and each id is bound as a string.
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < oids.size(); i++) {
			in.append((i == 0) ? "?" : ",?");
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT attr_value FROM transaction_attribute WHERE attr_name='consumer' AND trans_ref IN (" + in + ") ORDER BY id")) {
			for (int i = 0; i < oids.size(); i++) {
				ps.setString(i + 1, oids.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				// Values come in attribute-row order, not oids order, and an order with no
				// consumer attribute adds nothing, so list positions do not line up with oids.
				while (rs.next()) {
					byte[] b = rs.getBytes(1);
					jsons.add((b == null) ? "" : new String(b, StandardCharsets.UTF_8));
				}
			}
		}
		return jsons;
	}

	// type_name / nature may be absent from the query; absence must not fail
	// the conversion.
	private static void restoreTypeName(ResultSet rs, Voucher v) {
		// If reading type_name throws, both values stay empty; if only nature throws, the type
		// name already read is kept.
		String typeName = "";
		String nature = "";
		try {
			typeName = rs.getString("type_name");
			nature = rs.getString("nature");
		} catch (Exception ignore) {
			// column not in this query
		}
		VoucherTypes.restore(v, typeName, nature);
	}

	public static Voucher resolveVoucher(ResultSet rs) {
		// Columns are read in order; if one read fails the error is logged and the partly filled
		// voucher is returned, with later fields left at their defaults.
		Voucher v = new Voucher();
		try {
			String tnn = rs.getString("tenant_name");
			v.setId(rs.getLong("id"));
			v.setNumber(rs.getString("num"));
			v.setRemoteId(rs.getString("remote_id"));

			String ln = rs.getString("ledger_name");
			Ledger vl = LedgerManager.loadByName(ln, tnn);
			// A found ledger supplies its stored name; otherwise the raw column value is used, or
			// empty for null. The code always comes from the lookup result.
			v.setLedgerName((vl.getId().longValue() != -1L) ? vl.getName() : ((ln == null) ? "" : ln));
			v.setLedgerCode(vl.getCode());
			
			String aln = rs.getString("alloc_ledger_name");
			Ledger al = LedgerManager.loadByName(aln, tnn);
			// When the allocation ledger is not found and the lookup gave an empty name, the row's
			// name is kept on it so it is not lost.
			if (al.getId().longValue() == -1L && aln != null && al.getName().isEmpty()) {
				al.setName(aln);
			}
			v.setAllocationLedger(al);
		
			v.setType(rs.getString("type"));
			restoreTypeName(rs, v);
			v.setStatus(rs.getString("status"));
			v.setAmt(rs.getDouble("amt"));
			v.setNamt(rs.getDouble("namt"));
			v.setBaseAmt(rs.getDouble("base_amt"));
			v.setTaxAmt(rs.getDouble("tax_amt"));
			v.setPurchaseAmt(rs.getDouble("purchase_amt"));
			v.setProfitAmt(rs.getDouble("profit_amt"));
			v.setLcnt(rs.getInt("lcnt"));
			v.setScnt(rs.getInt("scnt"));
			v.setDateTxt(rs.getString("date_txt"));
			v.setDateStamp(rs.getLong("date_stamp"));
			v.setTenantName(tnn);
			v.setTenantRef(rs.getLong("tenant_ref"));
			String tntype = rs.getString("tenant_type");
			v.setTenantType((tntype == null) ? "" : tntype);
			v.setMonth(rs.getInt("month"));
			v.setYear(rs.getInt("year"));
			v.setSyncStatus(rs.getString("sync_status"));
			v.setMsg(rs.getString("msg"));
			// The narration blob is read as UTF-8 text; a null blob becomes an empty string.
			Blob nrblob = rs.getBlob("narration");
			if (nrblob != null) {
				InputStream stream = nrblob.getBinaryStream();
				v.setNarration(IOUtils.toString(stream, "UTF-8"));
			} else {
				v.setNarration("");
			}
			v.setSource(rs.getString("src"));
			v.setSourceRef(rs.getLong("oref"));
			v.setSrcRef(rs.getLong("src_ref"));
			v.setSrcType(rs.getString("src_type"));
			v.setSrcName(rs.getString("src_name"));
			v.setSrcStatus(rs.getString("src_status"));
			v.setSrcTref(rs.getLong("src_tref"));
			v.setCurrency(CurrencyCodes.orDefault(rs.getString("currency")));
		} catch (Exception e) {
			LOGGER.error("Error in voucher conversion [" + e.getMessage() + "]");
		}
		return v;
	}

	public static VoucherLedgerEntry resolveLedgerEntry(ResultSet rs) {
		VoucherLedgerEntry vle = new VoucherLedgerEntry();
		try {
			// The id is read from column 1 by position, so the query must list the entry's id
			// first; as in resolveVoucher, a failing column is logged and the partly filled entry
			// returned.
			vle.setId(rs.getLong(1));
			vle.setTransRef(rs.getLong("trans_ref"));
			vle.setTnum(rs.getString("tnum"));
			vle.setType(rs.getString("ttype"));
			vle.setTdateTxt(rs.getString("tdate_txt"));
			vle.setTdateStamp(rs.getLong("tdate_stamp"));
			vle.setEnteredBy(rs.getString("entered_by"));
			vle.setTstatus(rs.getString("tstatus"));
			vle.setName(rs.getString("name"));
			vle.setCode(rs.getString("code"));
			vle.setParentName(rs.getString("parent_name"));
			vle.setParentCode(rs.getString("parent_code"));
			vle.setAmt(rs.getDouble("amt"));
			vle.setNamt(rs.getDouble("namt"));
			vle.setTaxAmt(rs.getDouble("tax_amt"));
			vle.setBaseAmt(rs.getDouble("base_amt"));
			vle.setPurchaseAmt(rs.getDouble("purchase_amt"));
			vle.setProfitAmt(rs.getDouble("profit_amt"));
			vle.setState(rs.getString("state"));
			vle.setPincode(rs.getString("pincode"));
			vle.setCountry(rs.getString("country"));
			vle.setBankIfsc(rs.getString("bank_ifsc"));
			vle.setBankName(rs.getString("bank_name"));
			vle.setBankBranchName(rs.getString("bank_branch_name"));
			vle.setTenantName(rs.getString("tenant_name"));
			vle.setCurrency(CurrencyCodes.orDefault(rs.getString("currency")));
		} catch (Exception e) {
			LOGGER.error("Error in voucher ledger conversion [" + e.getMessage() + "]");
		}
		return vle;
	}

	public static VoucherStockEntry resolveStockEntry(ResultSet rs) {
		VoucherStockEntry vse = new VoucherStockEntry();
		try {
			// Same positional id rule as resolveLedgerEntry: the query must list the stock entry's
			// id first.
			vse.setId(rs.getLong(1));
			vse.setTransRef(rs.getLong("trans_ref"));
			vse.setTnum(rs.getString("tnum"));
			vse.setTtype(rs.getString("ttype"));
			vse.setTdateTxt(rs.getString("tdate_txt"));
			vse.setTdateStamp(rs.getLong("tdate_stamp"));
			vse.setEnteredBy(rs.getString("entered_by"));
			vse.setTstatus(rs.getString("tstatus"));
			vse.setName(rs.getString("name"));
			vse.setCode(rs.getString("code"));
			vse.setParentName(rs.getString("parent_name"));
			vse.setParentCode(rs.getString("parent_code"));
			vse.setSku(rs.getString("sku"));
			vse.setEan(rs.getString("ean"));
			vse.setRate(rs.getDouble("rate"));
			vse.setBaseRate(rs.getDouble("base_rate"));
			vse.setMrp(rs.getDouble("mrp"));
			vse.setPurchaseRate(rs.getDouble("purchase_rate"));
			vse.setUnit(rs.getString("unit"));
			vse.setQty(rs.getDouble("qty"));
			vse.setAmt(rs.getDouble("amt"));
			vse.setDiscPercent(rs.getDouble("disc_percent"));
			vse.setDiscType(rs.getString("disc_type"));
			vse.setDiscAmt(rs.getDouble("disc_amt"));
			vse.setDiscValue(rs.getDouble("disc_value"));
			vse.setNamt(rs.getDouble("namt"));
			vse.setBaseAmt(rs.getDouble("base_amt"));
			vse.setTaxAmt(rs.getDouble("tax_amt"));
			vse.setPurchaseAmt(rs.getDouble("purchase_amt"));
			vse.setProfitAmt(rs.getDouble("profit_amt"));
			vse.setGstApplicable(rs.getString("gst_applicable"));
			vse.setTax(rs.getDouble("tax"));
			vse.setHsn(rs.getString("hsn"));
			vse.setItemForm(rs.getString("item_form"));
			vse.setMediaType(rs.getString("media_type"));
			// Each of the three blob columns is read as UTF-8 text, with null stored as an empty
			// string.
			Blob murlblob = rs.getBlob("media_url");
			if (murlblob != null) {
				InputStream stream = murlblob.getBinaryStream();
				vse.setMediaUrl(IOUtils.toString(stream, "UTF-8"));
			} else {
				vse.setMediaUrl("");
			}
			Blob descblob = rs.getBlob("description");
			if (descblob != null) {
				InputStream stream = descblob.getBinaryStream();
				vse.setDescription(IOUtils.toString(stream, "UTF-8"));
			} else {
				vse.setDescription("");
			}
			vse.setLedgerName(rs.getString("ledger_name"));
			vse.setLedgerCode(rs.getString("ledger_code"));
			vse.setLedgerParentName(rs.getString("ledger_parent_name"));
			vse.setLedgerParentCode(rs.getString("ledger_parent_code"));
			vse.setLedgerGstRegType(rs.getString("ledger_gst_reg_type"));
			vse.setLedgerState(rs.getString("ledger_state"));
			vse.setLedgerPincode(rs.getString("ledger_pincode"));
			vse.setLedgerCountry(rs.getString("ledger_country"));
			vse.setGname(rs.getString("gname"));
			vse.setGflow(rs.getString("gflow"));
			vse.setTenantName(rs.getString("tenant_name"));
			vse.setMfgDate(rs.getString("mfg_date"));
			vse.setExpDate(rs.getString("exp_date"));
			vse.setBatchNo(rs.getString("batch_no"));
			vse.setCurrency(CurrencyCodes.orDefault(rs.getString("currency")));
			
			Blob atblob = rs.getBlob("attachments");
			if (atblob != null) {
				InputStream stream = atblob.getBinaryStream();
				vse.setAttachments(IOUtils.toString(stream, "UTF-8"));
			} else {
				vse.setAttachments("");
			}
			
		} catch (Exception e) {
			LOGGER.error("Error in voucher stock conversion [" + e.getMessage() + "]");
		}
		return vse;
	}

	// A ledger line under the "Duties & Taxes" group.
	static boolean isTaxLine(VoucherLedgerEntry vle) {
		// "&amp;" is unescaped so an entity-encoded group name still matches.
		String p = (vle.getParentName() == null) ? "" : vle.getParentName().replace("&amp;", "&").trim().toLowerCase();
		// Example: " Duties &amp; Taxes " becomes "duties & taxes" and matches; a null parent name
		// never matches.
		return p.equals("duties & taxes");
	}

	// For vouchers carrying allocation lines, keeps the party line's own amount
	// as the voucher total and derives the tax from the tax lines (or the items).
	static boolean keepTallyPartyLine(Voucher v, VoucherLedgerEntry party, String vtype, double itemTotal, double itemTax) {
		// Applies only with a party line of non-zero amount, at least one stock entry, an
		// alloc_lines attribute and a sales-side or purchase-side type; otherwise nothing changes
		// and false is returned.
		if (party == null || v.getStentries().isEmpty() || toPaise(party.getAmt()) == 0)
			return false;
		boolean hasAlloc = false;
		for (Attribute attr : v.getAttrs()) {
			if ("alloc_lines".equals(attr.getName())) {
				hasAlloc = true;
			}
		}
		if (!hasAlloc)
			return false;
		// Sales-side types get sign -1, making the voucher total negative and tax positive;
		// purchase-side types get the opposite.
		int sign;
		if (vtype.equals("sales") || vtype.equals("sales invoice")
				|| vtype.equals("tax invoice") || vtype.equals("debit note")) {
			sign = -1;
		} else if (vtype.equals("purchase") || vtype.equals("purchase invoice")
				|| vtype.equals("credit note")) {
			sign = 1;
		} else {
			return false;
		}
		// Example sales voucher: party -1180.00 and two tax lines of 90.00 give total 1180 and tax
		// 180, so amt and namt become -1180.00, taxAmt 180.00 and baseAmt minus the item total.
		// Tax lines count by magnitude, so their signs do not matter.
		double total = Math.abs(party.getAmt());
		double tax = 0;
		for (VoucherLedgerEntry vle : v.getLentries()) {
			if (vle != party && isTaxLine(vle)) {
				tax += Math.abs(vle.getAmt());
			}
		}
		// The summed item tax is used only when no tax line exists or the tax lines sum to zero.
		if (tax == 0) {
			tax = itemTax;
		}
		// pin the carried amounts to exact paise
		tax = fromPaise(toPaise(tax));
		v.setAmt(sign * total);
		v.setNamt(sign * total);
		v.setBaseAmt(sign * fromPaise(toPaise(itemTotal)));
		v.setTaxAmt(-sign * tax);
		// The party line's own amount stays as loaded; only its derived fields follow the voucher.
		// Profit and purchase come from the values processLoadedVoucher set before this call.
		party.setNamt(party.getAmt());
		party.setTaxAmt(v.getTaxAmt());
		party.setBaseAmt(v.getBaseAmt());
		party.setProfitAmt(v.getProfitAmt());
		party.setPurchaseAmt(v.getPurchaseAmt());
		return true;
	}

	/**
	 * Item fields are summed by magnitude, so stored signs are ignored and each type branch below
	 * applies its own sign before copying the totals onto the party line.
	 */
	public static Voucher processLoadedVoucher(Voucher v) {
		List<VoucherLedgerEntry> lentries = v.getLentries();
		VoucherLedgerEntry mainLedgerEntry = null;
		for (VoucherLedgerEntry vle : lentries) {
			// The last line whose name equals the voucher's ledger name exactly, case included, is
			// the party line; with none, only the voucher fields are updated.
			if (vle.getName().equals(v.getLedgerName())) {
				mainLedgerEntry = vle;
			}
		}

		List<VoucherStockEntry> stentries = v.getStentries();
		double amt = 0;
		double namt = 0;
		double baseAmt = 0;
		double taxAmt = 0;
		double purchaseAmt = 0;
		double profitAmt = 0;
		for (VoucherStockEntry vse : stentries) {
			amt += Math.abs(vse.getAmt());
			namt += Math.abs(vse.getNamt());
			baseAmt += Math.abs(vse.getBaseAmt());
			taxAmt += Math.abs(vse.getTaxAmt());
			purchaseAmt += Math.abs(vse.getPurchaseAmt());
			profitAmt += Math.abs(vse.getProfitAmt());
		}
		// Set before keepTallyPartyLine so that method can copy them onto the party line.
		v.setPurchaseAmt(purchaseAmt);
		v.setProfitAmt(profitAmt);
		String vtype = v.getType().toLowerCase();

		// When the party line is kept, none of the type branches below run.
		if (keepTallyPartyLine(v, mainLedgerEntry, vtype, amt, taxAmt)) {
			return v;
		}

		// Sales and tax invoices get negative totals and positive tax, the same signs
		// keepTallyPartyLine uses for this side; other types fall through every branch with only
		// purchase and profit amounts changed.
		if (vtype.equals("sales") || vtype.equals("sales invoice")
				|| vtype.equals("tax invoice")) {
			// Amounts are reset from the aggregate sum of the items.
			if (stentries.size() > 0) {
				v.setAmt(-1 * amt);
				v.setNamt(-1 * namt);
				v.setBaseAmt(-1 * baseAmt);
				v.setTaxAmt(taxAmt);

				if (mainLedgerEntry != null) {
					mainLedgerEntry.setAmt(v.getAmt());
					mainLedgerEntry.setNamt(v.getNamt());
					mainLedgerEntry.setTaxAmt(v.getTaxAmt());
					mainLedgerEntry.setBaseAmt(v.getBaseAmt());
					mainLedgerEntry.setProfitAmt(v.getProfitAmt());
					mainLedgerEntry.setPurchaseAmt(v.getPurchaseAmt());
				}
			}
		} else if (vtype.equals("purchase") || vtype.equals("purchase invoice")) {
			if (stentries.size() > 0) {
				// Purchase types take the opposite signs from sales: positive totals and negative
				// tax.
				v.setAmt(amt);
				v.setNamt(namt);
				v.setBaseAmt(baseAmt);
				v.setTaxAmt(-1 * taxAmt);

				if (mainLedgerEntry != null) {
					mainLedgerEntry.setAmt(v.getAmt());
					mainLedgerEntry.setNamt(v.getNamt());
					mainLedgerEntry.setTaxAmt(v.getTaxAmt());
					mainLedgerEntry.setBaseAmt(v.getBaseAmt());
					mainLedgerEntry.setProfitAmt(v.getProfitAmt());
					mainLedgerEntry.setPurchaseAmt(v.getPurchaseAmt());
				}
			}
		} else if (vtype.equals("credit note")) {
			if (stentries.size() > 0) {
				// Credit notes use the purchase signs.
				v.setAmt(amt);
				v.setNamt(namt);
				v.setBaseAmt(baseAmt);
				v.setTaxAmt(-1 * taxAmt);

				if (mainLedgerEntry != null) {
					mainLedgerEntry.setAmt(v.getAmt());
					mainLedgerEntry.setNamt(v.getNamt());
					mainLedgerEntry.setTaxAmt(v.getTaxAmt());
					mainLedgerEntry.setBaseAmt(v.getBaseAmt());
					mainLedgerEntry.setProfitAmt(v.getProfitAmt());
					mainLedgerEntry.setPurchaseAmt(v.getPurchaseAmt());
				}
			}
		} else if (vtype.equals("debit note")) {
			if (stentries.size() > 0) {
				// Debit notes use the sales signs.
				v.setAmt(-1 * amt);
				v.setNamt(-1 * namt);
				v.setBaseAmt(-1 * baseAmt);
				v.setTaxAmt(taxAmt);

				if (mainLedgerEntry != null) {
					mainLedgerEntry.setAmt(v.getAmt());
					mainLedgerEntry.setNamt(v.getNamt());
					mainLedgerEntry.setTaxAmt(v.getTaxAmt());
					mainLedgerEntry.setBaseAmt(v.getBaseAmt());
					mainLedgerEntry.setProfitAmt(v.getProfitAmt());
					mainLedgerEntry.setPurchaseAmt(v.getPurchaseAmt());
				}
			}
		}
		return v;
	}	
}
