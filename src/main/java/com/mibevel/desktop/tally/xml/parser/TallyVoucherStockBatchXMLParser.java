/*
 * Builds a VoucherStockBatch from one voucher batch allocation element, reading the batch and
 * godown names, the quantities and an amount rounded to two decimals.
 */
package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherStockBatch;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.ximpleware.VTDNav;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TallyVoucherStockBatchXMLParser {
	public static VoucherStockBatch parseEntriesVTD(Voucher v, VTDNav nav) {
		VoucherStockBatch vsb = new VoucherStockBatch();

		// Extract from stock item details, the specific details
		vsb.setBatchName(VTDXMLUtils.getXpathValue(nav, ".//BATCHNAME/text()"));
		vsb.setFromGodown(VTDXMLUtils.getXpathValue(nav, ".//GODOWNNAME/text()"));
		vsb.setToGodown(VTDXMLUtils.getXpathValue(nav, ".//DESTINATIONGODOWNNAME/text()"));

		String aqtyText = VTDXMLUtils.getXpathValue(nav, ".//ACTUALQTY/text()").trim();
		if (!aqtyText.equals("")) {
			// The quantity text carries a unit after a space: "5 Nos" gives 5.0. Text with no
			// space leaves the actual quantity unset.
			String[] split = aqtyText.split(" ");
			if (split.length > 1) {
				String qtyStr = split[0];
				Float qtyFloat = new Float(qtyStr);
				vsb.setActualQty(qtyFloat);
			}
		}

		// Read the billed quantity
		String bqtyText = VTDXMLUtils.getXpathValue(nav, ".//BILLEDQTY/text()").trim();
		if (!bqtyText.equals("")) {
			// We have a value (may not be a numeric)
			String split[] = bqtyText.split(" ");
			// Billed quantity follows the same rule: only the number before the first space is
			// kept.
			if (split.length > 1) {
				String rateStr = split[0].trim();
				Float rateFloat = new Float(rateStr);
				vsb.setBilledQty(rateFloat);
			}
		}

		// Value
		String amtText = VTDXMLUtils.getXpathValue(nav, ".//AMOUNT/text()").trim();
		if (!amtText.equals("")) {
			TallyAmountParser.Result pr = TallyAmountParser.parse(amtText);
			// A failed amount parse stores 0.0. Rounding is half-even on the exact double, so
			// 2.125 becomes 2.12.
			BigDecimal amt = 
               		new BigDecimal(pr.ok ? pr.sendAmount() : 0.0)
				.setScale(2, RoundingMode.HALF_EVEN);
			vsb.setAmt(amt.doubleValue());
		}

		return vsb;
	}
}
