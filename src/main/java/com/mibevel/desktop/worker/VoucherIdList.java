package com.mibevel.desktop.worker;

import com.mibevel.desktop.tally.batch.TallyBatchStockXMLParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the id list for the voucher audit from a Tally voucher export: per voucher its GUID,
 * REMOTEID, MASTERID, ALTERID and display facts.
 */
public final class VoucherIdList {

	/** One voucher's identity and bookkeeping facts, as read off the Tally export. */
	public static final class Entry {
		/**
		 * Text fields default to "" and numbers to 0, so callers need no null checks.
		 */
		public String guid = "";
		public String remoteId = "";
		public long masterId = 0;
		public long alterId = 0;

		/** Display facts of the voucher. */
		public String date = "";
		public String type = "";
		public String number = "";
		public double amount = 0;
		/**
		 * Tells a missing AMOUNT apart from a zero one.
		 */
		public boolean hasAmount = false;

		public Entry() {
		}

		public Entry(String guid, long alterId, String date, String type) {
			this.guid = guid;
			this.alterId = alterId;
			this.date = date;
			this.type = type;
		}
	}

	private VoucherIdList() {
	}

	/** Reads every voucher id, GUID and altered id from a Tally export. */
	public static List<Entry> parse(String xml) throws Exception {
		List<Entry> out = new ArrayList<>();

		Document doc = TallyBatchStockXMLParser.parse(xml);
		// Matches VOUCHER elements at any depth in the document.
		NodeList nl = doc.getElementsByTagName("VOUCHER");
		for (int i = 0; i < nl.getLength(); i++) {
			Element v = (Element) nl.item(i);

			String guid = child(v, "GUID");
			// Vouchers without a GUID are dropped.
			if (guid.isEmpty())
				continue;

			Entry e = new Entry();
			e.guid = guid.toLowerCase();
			e.remoteId = v.getAttribute("REMOTEID").trim().toLowerCase();
			// The cast drops any fraction.
			e.alterId = (long) TallyBatchStockXMLParser.toNumber(child(v, "ALTERID"));
			e.masterId = (long) TallyBatchStockXMLParser.toNumber(child(v, "MASTERID"));
			e.date = child(v, "DATE");
			e.type = child(v, "VOUCHERTYPENAME");
			e.number = child(v, "VOUCHERNUMBER");

			String amt = child(v, "AMOUNT");
			if (!amt.isEmpty()) {
				// Only the magnitude is kept; the sign is lost.
				e.amount = Math.abs(TallyBatchStockXMLParser.toNumber(amt));
				e.hasAmount = true;
			}

			out.add(e);
		}

		return out;
	}

	/**
	 * Parses only the vouchers whose date falls in {@code [fromYmd, toYmd]}.
	 *
	 * @param fromYmd {@code yyyyMMdd} inclusive.
	 * @param toYmd   {@code yyyyMMdd} inclusive.
	 */
	public static List<Entry> parse(String xml, String fromYmd, String toYmd) throws Exception {
		return inRange(parse(xml), fromYmd, toYmd);
	}

	/** The same range filter, applied to a parse already in hand. */
	public static List<Entry> inRange(List<Entry> list, String fromYmd, String toYmd) {
		List<Entry> out = new ArrayList<>();
		for (Entry e : list) {
			String d = e.date == null ? "" : e.date.trim();
			// Fixed-width yyyyMMdd digits sort as text in date order, so string comparison works.
			// Both bounds are inclusive, and a date that is not 8 digits is excluded.
			if (d.matches("\\d{8}") && d.compareTo(fromYmd) >= 0 && d.compareTo(toYmd) <= 0)
				out.add(e);
		}

		return out;
	}

	/**
	 * Looks at direct children only, so same-named tags nested deeper are not read. The first
	 * match wins; an absent tag gives "".
	 */
	private static String child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				return n.getTextContent().trim();
		}
		return "";
	}
}
