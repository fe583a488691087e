/*
 * Turns one voucher ledger entry element into a VoucherLedgerEntry. It fills in the parent group
 * from the ledger master, the amount rounded to two decimals, the debit or credit side and the
 * first bank allocation, if there is one. The caller can pass an optional map, and
 * foreign-currency entries are handed back through it once the entry is built.
 */
package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.BankTransaction;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.load.TallyMasterFetcher;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDNav;

import java.text.DecimalFormat;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyVoucherLedgerXMLParser {
	private static DecimalFormat df = new DecimalFormat("#.##");
	private static Log LOGGER = LogFactory.getLog(TallyVoucherLedgerXMLParser.class);
	
	public static VoucherLedgerEntry parseLedgerEntriesVTD(Voucher v, VTDNav nav) {
		return parseLedgerEntriesVTD(v, nav, null);
	}
	
	public static VoucherLedgerEntry parseLedgerEntriesVTD(Voucher v,
	                                                       VTDNav nav, Map<VoucherLedgerEntry, TallyAmountParser.Result> fx) {
		// Paired with the pop before the return, so the caller gets its navigator back at the same
		// element.
		nav.push();
		VoucherLedgerEntry vle = new VoucherLedgerEntry();
		String ln = VTDXMLUtils.getXpathValue(nav, ".//LEDGERNAME/text()");
		vle.setName(ln);
		vle.setCode(Sha1Hex.makeSHA1Hash(vle.getName()));
		
		// Parent details
		Ledger master = LedgerManager.loadByName(ln, v.getTenantName());
		// An id of -1 means the ledger is not in the local registry yet, so it is fetched to
		// supply the parent name and code.
		if (master.getId() == -1) {
			// Ensure that ledger exists
			master = TallyMasterFetcher.ensureLedger(ln, v.getTenantName());
		}
		vle.setParentName(master.getParentName());
		vle.setParentCode(master.getParentCode());
		
		// Process amount ONLY IF have some data
		String amountText = VTDXMLUtils.getXpathValue(nav, ".//AMOUNT/text()");
		if (!amountText.equals("")) {
			TallyAmountParser.Result pr = TallyAmountParser.parse(amountText);
			if (pr.ok) {
				// Rounds to at most two decimals through text: 1234.567 formats as "1234.57" and
				// parses back to 1234.57. The same value goes to both amt and namt.
				double amt = Double.parseDouble(df.format(pr.sendAmount()));
				vle.setAmt(amt);
				vle.setNamt(amt);
				// Only foreign-currency amounts are recorded, and only when a map was passed; the
				// one-argument overload passes null, so they are skipped.
				if (pr.useForeign() && fx != null) {
					fx.put(vle, pr);
				}
			} else {
				LOGGER.error("Amount parsing failure for [" + v.getRemoteId() + "]" +
				       	" on entry [" + vle.getName() + "] value [" + amountText + "]");
				vle.setAmt(0.0);
				vle.setNamt(0.0);
			}
		}

		// Debit or credit by the sign of the amount
		if (vle.getAmt() >= 0) {
			// Zero counts as debit; a negative amount such as -500 makes the entry a credit.
			vle.setType("debit");
		} else {
			vle.setType("credit");
		}

		// Deemed Positive
		vle.setDeemedPositive(VTDXMLUtils.getXpathValue(nav, ".//ISDEEMEDPOSITIVE/text()"));

		try {
			// Banking details
			VTDNav banav = nav.cloneNav();
			AutoPilot bts = new AutoPilot(banav);
			bts.selectXPath(".//BANKALLOCATIONS.LIST");
			// Check if we have valid node?
			if (bts.evalXPath() != -1) {
				// Only the first matching bank allocation is read; any further ones are ignored.
				VTDNav lnav = bts.getNav();
				lnav.push();

				// extract the required data

				// create object to hold the bank allocation
				BankTransaction bt = new BankTransaction();
				bt.setName(VTDXMLUtils.getXpathValue(lnav, ".//NAME/text()"));
				try {
					bt.setAmt(Double.parseDouble(VTDXMLUtils.getXpathValue(lnav, ".//AMOUNT/text()")));
				} catch (Exception e) {
					// No value yet, keep it as 0
					bt.setAmt(0.0);
				}
				bt.setDtxt(VTDXMLUtils.getXpathValue(lnav, ".//DATE/text()"));
				bt.setType(VTDXMLUtils.getXpathValue(lnav, ".//TRANSACTIONTYPE/text()"));
				bt.setReceiverName(VTDXMLUtils.getXpathValue(lnav, ".//PAYMENTFAVOURING/text()"));
				bt.setRefNum(VTDXMLUtils.getXpathValue(lnav, ".//INSTRUMENTNUMBER/text()"));
				bt.setUrefNum(VTDXMLUtils.getXpathValue(lnav, ".//UNIQUEREFERENCENUMBER/text()"));
				vle.setBtrans(bt);

				lnav.pop();
			}
		} catch (Exception e) {
			LOGGER.error("Error in voucher ledger xml parsing", e);
		}

		nav.pop();
		return vle;
	}

}
