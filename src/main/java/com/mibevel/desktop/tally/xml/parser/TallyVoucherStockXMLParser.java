package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.util.VoucherTypes;
import com.ximpleware.VTDNav;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses one stock row of a voucher into a {@link VoucherStockEntry}.
 *
 * <ul>
 *   <li><b>Rate:</b> the line rate is used; when it is zero and a quantity is present, the rate is
 *       derived as amount / qty.</li>
 *   <li><b>{@code taxAmt}:</b> computed only when the voucher has a GST/TAX/VAT/CESS ledger and the
 *       item has a tax rate; otherwise taxAmt=0.</li>
 * </ul>
 */
public class TallyVoucherStockXMLParser {

	private static Log LOGGER = LogFactory.getLog(TallyVoucherStockXMLParser.class);

	/**
	 * Returns null when STOCKITEMNAME is blank, so callers must handle a null entry. Otherwise
	 * amounts are finalised by applyVoucherAmounts before returning.
	 */
	public static VoucherStockEntry parseEntriesVTD(Voucher v, VTDNav nav) {
		VoucherStockEntry vse = new VoucherStockEntry();

		vse.setName(VTDXMLUtils.getXpathValue(nav, ".//STOCKITEMNAME/text()"));
		// The code is a hash of the item name, so the same name always gives the same code and a
		// renamed item gets a new one.
		vse.setCode(Sha1Hex.makeSHA1Hash(vse.getName()));

		StockItem master = StockManager.loadByName(vse.getName(), v.getTenantName());
		vse.setParentName(master.getParentName());
		vse.setParentCode(master.getParentCode());

		String deemed = VTDXMLUtils.getXpathValue(nav, "./ISDEEMEDPOSITIVE/text()").trim();
		if (! deemed.equals("")) {
			vse.setDeemedPositive(deemed);
		}

		String godown = VTDXMLUtils.getXpathValue(nav, ".//BATCHALLOCATIONS.LIST/GODOWNNAME/text()").trim();
		if (godown.equals("")) {
			godown = VTDXMLUtils.getXpathValue(nav, ".//GODOWNNAME/text()").trim();
		}
		vse.setGname(godown);
		vse.setBatchNo(VTDXMLUtils.getXpathValue(nav, ".//BATCHALLOCATIONS.LIST/BATCHNAME/text()").trim());

		// line mrp ( master is the fallback )
		double lineMrp = parseNumber(VTDXMLUtils.getXpathValue(nav, ".//MRPRATE/text()"));
		// A missing, zero or unparsable MRPRATE falls back to the master MRP. A non-positive
		// result is stored as 0.
		if (lineMrp <= 0) {
			lineMrp = master.getMrp();
		}
		vse.setMrp(lineMrp > 0 ? lineMrp : 0);

		// Must run after ISDEEMEDPOSITIVE is read, because that value decides the flow for
		// non-return, non-standard types.
		String gflow = stockFlowFor(v.getType(), vse.getDeemedPositive());
		vse.setGflow(gflow);

		// qty with uom
		String qtyText = VTDXMLUtils.getXpathValue(nav, ".//ACTUALQTY/text()").trim();
		if (! qtyText.equals("")) {
			// Expects "number unit", e.g. "1,200 Nos" gives 1200. A bare number with no unit
			// leaves qty unset. Stripping also drops a minus sign.
			String[] split = qtyText.split(" ");
			if (split.length > 1) {
				String qtyStr = split[0];
				qtyStr = qtyStr.replaceAll("[^\\d.]+", "");
				float qtyFloat = 0;
				try {
					qtyFloat = new Float(qtyStr);
				}
				catch (Exception e) {
					LOGGER.error("Error in stock qty processing for [" + vse.getName() + "] qty [" + qtyText + "] error [" + e.getMessage() + "]");
				}
				vse.setQty(qtyFloat);
			}
		}

		// line-level rate ( per sqty/uom )
		String rateText = VTDXMLUtils.getXpathValue(nav, ".//RATE/text()").trim();
		// Rates containing "=" go through TallyAmountParser, and only the magnitude is kept.
		if (rateText.contains("=")) {
			TallyAmountParser.Result result = TallyAmountParser.parse(rateText);
			if(result.ok) { vse.setBaseRate( (float) Math.abs(result.sendAmount()) ) ; }
			else {
				LOGGER.error("Error in stock rate processing for [" + vse.getName() + "] rate text [" + rateText + "]");
			}
		}
		else if (! rateText.equals("")) {
			// With spaces, the second token is taken as the rate. Only text with a "/unit" part
			// sets baseRate.
			String[] spaceSplit = rateText.split(" ");
			if (spaceSplit.length > 1) { rateText = spaceSplit[1]; }

			String[] slashSplit = rateText.split("/");
			if (slashSplit.length > 1) {
				String rateStr = slashSplit[0].trim();
				rateStr = rateStr.replaceAll("[^\\d.]+", "");
				float rateFloat = 0;
				try {
					rateFloat = new Float(rateStr);
				}
				catch (Exception e) {
					LOGGER.error("Error in stock rate processing for [" + vse.getName() + "] qty [" + rateText + "] error [" + e.getMessage() + "]");
				}
				vse.setBaseRate(rateFloat);
			}
		}

		// line amount — signed source value
		String amtText = VTDXMLUtils.getXpathValue(nav, ".//AMOUNT/text()").trim();
		if (! amtText.equals("")) {
			TallyAmountParser.Result parsed = TallyAmountParser.parse(amtText);
			if (parsed.ok) {
				// Keeps the source sign. A parse failure sets 0, so applyVoucherAmounts later
				// falls back to baseRate * qty.
				vse.setAmt(new BigDecimal(parsed.sendAmount()).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
			}
			else {
				LOGGER.error("Error in stock CML [" + vse.getName() + "] formatting amt text [" + amtText + "]");
				vse.setAmt(0D);
			}
		}

		String iname = vse.getName().trim();
		if (iname.equals("")) { return null; }

		applyVoucherAmounts(v, vse, master);
		return vse;
	}

	/**
	 * Derive the persisted (positive-magnitude) amounts for a parsed line and decide the tax amount
	 * from the voucher ledgers.
	 */
	public static void applyVoucherAmounts(Voucher v, VoucherStockEntry vse, StockItem master) {
		// Only magnitudes are persisted, so direction is carried by gflow, not by sign.
		double qty = Math.abs(vse.getQty());

		// base amount: printed amt, else baserate*qty
		double base = Math.abs(vse.getAmt());
		if (base == 0) {
			base = Math.abs(vse.getBaseRate()) * qty;
		}
		// e.g. baseRate 12.5 and qty 3 with no amount give 37.50.
		base = new BigDecimal(base).setScale(2, RoundingMode.HALF_UP).doubleValue();

		// rate falls back to base / qty when the line carries no rate
		double rate = Math.abs(vse.getBaseRate());
		if (rate == 0 && qty > 0) {
			// e.g. base 100.00 and qty 3 give rate 33.33.
			rate = new BigDecimal(base / qty).setScale(2, RoundingMode.HALF_UP).doubleValue();
		}

		vse.setBaseRate(rate);
		vse.setRate(rate);
		vse.setBaseAmt(base);
		vse.setAmt(base);
		// amt, baseAmt and namt hold the same pre-tax value; taxAmt is not added to them.
		vse.setNamt(base);

		// gst percent comes from the master; tax amount only if a GST/TAX ledger is present
		double gst = (master != null && master.getId() != - 1) ? master.getGstPercent() : 0D;
		vse.setTax(gst);

		double taxAmt = 0D;
		if (gst > 0 && hasTaxLedger(v)) {
			// e.g. base 1000.00 at 18% gives 180.00.
			taxAmt = new BigDecimal(base * gst / 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
		}
		vse.setTaxAmt(taxAmt);
	}

	private static boolean hasTaxLedger(Voucher v) {
		for (VoucherLedgerEntry vle : v.getLentries()) {
			String n = vle.getName() == null ? "" : vle.getName().toUpperCase();
			// Case-insensitive substring match, so any ledger name containing these words counts.
			// Null names never match.
			if (n.contains("GST") || n.contains("TAX") || n.contains("VAT") || n.contains("CESS")) {
				return true;
			}
		}
		return false;
	}

	public static String stockFlowFor(String voucherType, String deemedPositive) {
		String type = voucherType == null ? "" : voucherType.trim().toLowerCase();
		// returns have a fixed stock direction
		if (type.equals("sales return") || type.equals("purchase return")) {
			return type.equals("sales return") ? "in" : "out";
		}
		// a standard type is decided by its change type; otherwise fall back to ISDEEMEDPOSITIVE
		if (VoucherTypes.isStandard(type)) {
			String c = VoucherTypes.changeTypeOf(type);
			// Receipt and payment are excluded here and fall through to ISDEEMEDPOSITIVE.
			if (c.equals("GROWTH") && ! type.equals("receipt")) { return "in"; }
			if (c.equals("DECAY") && ! type.equals("payment")) { return "out"; }
		}
		String dp = deemedPositive == null ? "" : deemedPositive.trim().toLowerCase();
		if (dp.equals("yes")) { return "in"; }
		if (dp.equals("no")) { return "out"; }
		// An empty string means no direction could be decided.
		return "";
	}

	private static double parseNumber(String text) {
		if (text == null) { return 0D; }
		String t = text.trim();
		if (t.equals("")) { return 0D; }
		String[] slash = t.split("/");
		// Only the part before the first "/" is read. The sign is dropped, and malformed text such
		// as "1.2.3" yields 0.
		String num = slash[0].replaceAll("[^\\d.]+", "");
		if (num.equals("")) { return 0D; }
		try {
			return Double.parseDouble(num);
		}
		catch (Exception e) {
			return 0D;
		}
	}
}
