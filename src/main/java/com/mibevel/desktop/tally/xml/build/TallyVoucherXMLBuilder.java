/*
 * Produces XML import, alter and delete messages for vouchers by rendering templates from
 * TemplateProvider.tp and splicing the rendered fragments into placeholder tokens such as
 * __inventory_entries__ and __ledger_entries__. buildMessage normalises the voucher in place
 * (cleaned text, amount signs, godowns), renders each stock entry with its accounting allocation
 * and each ledger entry with its bill and bank allocations, then renders the voucher message
 * around them. The buildXML variants balance each voucher before building its message and wrap the
 * result in a container carrying the company name. buildDeleteXML needs a target voucher
 * identified by date, number and type.
 */
package com.mibevel.desktop.tally.xml.build;

import com.mibevel.common.model.erp.BankTransaction;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerEntry;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.tally.transact.TallyVoucherSnapshot;
import com.mibevel.desktop.tally.transact.template.TemplateProvider;
import com.mibevel.desktop.util.VoucherTypes;
import com.mibevel.desktop.util.VoucherUtils;
import com.mibevel.desktop.worker.VoucherIdList;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyVoucherXMLBuilder {
	
	/**
	 * Shared by all methods: errors from buildMessage and skipped batch vouchers are logged here.
	 */
	private static Log LOGGER = LogFactory.getLog(TallyVoucherXMLBuilder.class);
	
	public static String buildMessage(Voucher v) throws Exception {
		return buildMessage(v, null);
	}

	public static String buildMessage(Voucher v, VoucherIdList.Entry target) throws Exception {
		return buildMessage(v, target, null, false);
	}

	/**
	 * Mutates the passed voucher and its entries, so callers see the cleaned names and signed
	 * amounts afterwards. Snapshot and target may be null; create selects the "Create" or "Alter"
	 * action.
	 */
	public static String buildMessage(Voucher v, VoucherIdList.Entry target, TallyVoucherSnapshot snap, boolean create) throws Exception {
		try {
			// Only with a snapshot and a blank party ledger: the first ledger entry whose trimmed
			// name equals the snapshot party, ignoring case, becomes the party, with its untrimmed
			// name. If none matches, the ledger name stays blank.
			if (snap != null && (v.getLedgerName() == null || v.getLedgerName().trim().equals(""))) {
				if (!snap.party.isEmpty()) {
					// Routing by party: find the ledger entry indicated in the snapshot party name
					for (VoucherLedgerEntry le : v.getLentries()) {
						String ledgerName = (le.getName() == null ? "" : le.getName().trim());
						if (snap.party.equalsIgnoreCase(ledgerName)) {
							v.setLedgerName(le.getName());
							break;
						}
					}
				}
			}

			// Apply text cleanup 
			v.setLedgerName(TextUtil.cleanText(v.getLedgerName()));
			v.setNarration(TextUtil.cleanText(v.getNarration()));

			// Gathers every rendered inventory fragment; it replaces __inventory_entries__ in the
			// final message.
			StringBuffer ibuf = new StringBuffer();

			// Construct Inventory Items XML

			List<VoucherStockEntry> items = v.getStentries();
			for (int i = 0; i < items.size(); i++) {
				VoucherStockEntry vse = items.get(i);

				// Apply text cleanup 
				vse.setName(TextUtil.cleanText(vse.getName()));
				vse.setParentName(TextUtil.cleanText(vse.getParentName()));

				// Rate and quantity are always positive; the amount sign depends on the voucher type
				vse.setRate(Math.abs(vse.getRate()));
				vse.setQty(Math.abs(vse.getQty()));
				// Type checks compare exact lowercase strings, so a type with extra spaces falls
				// through to the last branch.
				String vtype = v.getType().toLowerCase();
				if (vtype.equals("sales")
						|| vtype.equals("sales order")
						|| vtype.equals("sales invoice")
						|| vtype.equals("tax invoice")
						|| vtype.equals("debit note")) {
					// For sales type vouchers (including debit notes) the item value is positive
					vse.setAmt(Math.abs(vse.getNamt()));
					vse.setBaseAmt(Math.abs(vse.getBaseAmt()));
					vse.setDeemedPositive("No");
				} else if (vtype.equals("purchase")
						|| vtype.equals("purchase order")
						|| vtype.equals("purchase invoice")
						|| vtype.equals("credit note")) {
					// For purchase type vouchers (including credit notes) 
					// the item value is negative
					vse.setAmt(-1.0 * Math.abs(vse.getNamt()));
					vse.setBaseAmt(-1.0 * Math.abs(vse.getBaseAmt()));
					vse.setDeemedPositive("Yes");
				} else {
					// Every other type, stock journals included, is treated like a purchase:
					// negative amount, deemed positive "Yes".
					vse.setAmt(-1.0 * Math.abs(vse.getNamt()));
					vse.setBaseAmt(-1.0 * Math.abs(vse.getBaseAmt()));
					vse.setDeemedPositive("Yes");
				}

				// Determine the godown information
				if (vse.getGname().trim().equals("")) {
					if (snap != null && snap.godownFor(vse.getName()) != null) {
						vse.setGname(TextUtil.cleanText(snap.godownFor(vse.getName())));
					} 
				}

				if (vse.getGname().trim().equals("")) {
					// Assign the default godown
					vse.setGname("Main Location");
				}
				vse.setGname(TextUtil.cleanText(vse.getGname()));

				Map<String, Object> vsemap = new HashMap<String, Object>();
				vsemap.put("item", vse);

				// Only orders set these flags for the item template; other types pass empty
				// strings.
				if (vtype.equals("sales order") || vtype.equals("purchase order")) {
					vsemap.put("isorder", "yes");
					vsemap.put("odate", "yes");
				} else {
					vsemap.put("isorder", "");
					vsemap.put("odate", "");
				}

				/* 
				 * Handle stock journal items differently
				 */

				if (vtype.equals("stock journal")) {
					// Stock journal items get no accounting allocation. A flow of "out" in any
					// case is rendered by SJ_INVENTORY_IN and every other flow by
					// SJ_INVENTORY_OUT.
					if (vse.getGflow().equalsIgnoreCase("out")) {
						StringWriter inwriter = new StringWriter();
						TemplateProvider.tp.SJ_INVENTORY_IN.process(vsemap, inwriter);
						ibuf.append(inwriter.toString());
					} else {
						StringWriter outwriter = new StringWriter();
						TemplateProvider.tp.SJ_INVENTORY_OUT.process(vsemap, outwriter);
						ibuf.append(outwriter.toString());
					}
				} else {
					StringWriter vsewriter = new StringWriter();
					TemplateProvider.tp.TR_INVENTORY_ENTRY.process(vsemap, vsewriter);
					String invStr = vsewriter.toString();


					// Process linked tally ledger here
					Ledger allocationLedger = v.getAllocationLedger();

					Map<String, Object> allocationMap = new HashMap<String, Object>();

					// The allocation ledger defaults to the voucher's allocation ledger, which
					// must be non-null because its name is read first. A snapshot ledger mapped to
					// the item name overrides it per item.
					LedgerEntry itemle = new LedgerEntry();
					String allocName = allocationLedger.getName();
					if (snap != null && snap.ledgerFor(vse.getName()) != null) {
						allocName = snap.ledgerFor(vse.getName());
					}
					itemle.setName(TextUtil.cleanText(allocName));
					if (vtype.equalsIgnoreCase("sales") || 
							vtype.equalsIgnoreCase("sales order") ||
							vtype.equalsIgnoreCase("sales invoice") ||
							vtype.equalsIgnoreCase("tax invoice") ||
							vtype.equalsIgnoreCase("credit note")) {
						itemle.setDeemedPositive("Yes");
					} else {
						itemle.setDeemedPositive("No");
					}
					// The deemed-positive flag finally follows the base amount's sign. For
					// example, a sales base amount of 500 gives "No" and a purchase amount of -500
					// gives "Yes".
					itemle.setAmt(vse.getBaseAmt());
					itemle.setDeemedPositive(vse.getBaseAmt() < 0 ? "Yes" : "No");

					allocationMap.put("le", itemle);
					allocationMap.put("item", vse);

					StringWriter iaw = new StringWriter();
					TemplateProvider.tp.ACC_ALLOCATION.process(allocationMap, iaw);
					// The rendered allocation fills the __accounting_allocation__ token inside
					// this item's fragment before it is appended.
					invStr = invStr.replace("__accounting_allocation__", iaw.toString());

					ibuf.append(invStr);
				}
			}

			// Construct Ledger entries XML

			String vtype = v.getType().toLowerCase();
			StringBuffer ltsBuffer = new StringBuffer();
			List<VoucherLedgerEntry> lts = v.getLentries();
			for (int i = 0; i < lts.size(); i++) {
				VoucherLedgerEntry vle = lts.get(i);
				// Apply text cleanup 
				vle.setName(TextUtil.cleanText(vle.getName()));
				vle.setParentName(TextUtil.cleanText(vle.getParentName()));

				// Ledger entries keep their own sign: amt -1200 is deemed positive "Yes", while 0
				// or more gives "No".
				vle.setDeemedPositive(vle.getAmt() < 0 ? "Yes" : "No");

				StringWriter vlewriter = new StringWriter();
				Map<String, Object> vleMap = new HashMap<String, Object>();
				String bastr = "";
				BankTransaction btrans = vle.getBtrans();
				// The bank transaction must be non-null. A bank allocation is rendered only when
				// its reference number is non-blank; otherwise an empty list is inserted below.
				if (!btrans.getRefNum().trim().equals("")) {
					Map<String, Object> badata = new HashMap<String, Object>();
					badata.put("le", vle);
					badata.put("voucher", v);
					StringWriter bawriter = new StringWriter();
					TemplateProvider.tp.BANK_ALLOCATION.process(badata, bawriter);
					bastr = bawriter.toString();
				}

				vleMap.put("le", vle);
				TemplateProvider.tp.TR_LEDGER_ENTRY.process(vleMap, vlewriter);
				String vleStr = vlewriter.toString();
				// The default is an empty bill list. With a snapshot, billXml supplies the bills
				// for this ledger and amount, and adjustsBills only decides whether to log.
				String billstr = "<BILLALLOCATIONS.LIST></BILLALLOCATIONS.LIST>";

				if (snap != null) {
					billstr = snap.billXml(vle.getName(), vle.getAmt());
					if (snap.adjustsBills(vle.getName(), vle.getAmt())) {
						LOGGER.info("Voucher [" + v.getType() + " " + v.getNumber() + "] ledger [" + vle.getName() + "]: bill allocation amount follows the new ledger amount [" + vle.getAmt() + "]");
					}
				}

				vleStr = vleStr.replace("__bill_allocation__", billstr);
				if (bastr.equals("")) {
					vleStr = vleStr.replace("__bank_allocation__", "<BANKALLOCATIONS.LIST></BANKALLOCATIONS.LIST>");
				} else {
					vleStr = vleStr.replace("__bank_allocation__", bastr);
				}

				ltsBuffer.append(vleStr);
			}

			// Construct Voucher Message XML

			StringWriter vwriter = new StringWriter();
			Map<String, Object> viewdata = new HashMap<String, Object>();
			viewdata.put("voucher", v);
			viewdata.put("vtname", VoucherTypes.typeNameOf(v));

			// Invoice-style sales and purchases use the invoice view. Orders set isorder, and
			// credit or debit notes use the invoice view only when they carry stock entries.
			// Everything else uses the accounting view.
			if (vtype.equalsIgnoreCase("sales") 
					|| vtype.equalsIgnoreCase("sales invoice") 
					|| vtype.equalsIgnoreCase("tax invoice")
					|| vtype.equalsIgnoreCase("purchase")
					|| vtype.equalsIgnoreCase("purchase invoice")) {
				viewdata.put("isorder", "");
				viewdata.put("isinvoice", "Yes");
				viewdata.put("objview", "Invoice Voucher View");
			} else {
				viewdata.put("isinvoice", "Yes");
				if (vtype.equals("sales order") || vtype.equals("purchase order")) {
					viewdata.put("isorder", "yes");
					viewdata.put("objview", "Invoice Voucher View");
				} else if ((vtype.equals("credit note") || vtype.equals("debit note")) && v.getStentries().size() > 0) {
					viewdata.put("isorder", "");
					viewdata.put("objview", "Invoice Voucher View");
				} else {
					viewdata.put("isorder", "");
					viewdata.put("objview", "Accounting Voucher View");
				}
			}

			// The stock journal check runs last and overrides whatever view and invoice flag were
			// chosen above.
			if (v.getType().toLowerCase().equals("stock journal")) {
				viewdata.put("objview", "Consumption Voucher View");
				viewdata.put("isinvoice", "No");
			}
			viewdata.put("comments", v.getNarration());
			viewdata.put("vaction", (create ? "Create" : "Alter"));

			// The target identifies the existing voucher to alter. The master id is added only
			// when positive, so the template can test for its presence.
			if (target != null) {
				viewdata.put("tdate", target.date);
				viewdata.put("tnumber", target.number);
				if (target.masterId > 0) {
					viewdata.put("tmasterid", target.masterId);
				}
			}

			TemplateProvider.tp.VOUCHER_MESSAGE.process(viewdata, vwriter);
			String vstr = vwriter.toString();
			String ltsstr = ltsBuffer.toString();
			// Ledger and inventory XML are spliced in after rendering, and any __ec__ tokens are
			// stripped.
			vstr = vstr.replace("__ledger_entries__", ltsstr);
			String ststr = ibuf.toString();
			vstr = vstr.replace("__inventory_entries__", ststr);
			vstr = vstr.replace("__ec__", "");

			return vstr;

		} catch (Exception e) {
			LOGGER.error("Error in building voucher XML", e);
			throw e;
		}
	}

	public static String buildXML(Voucher v) throws Exception {
		return buildXML(v, null);
	}

	public static String buildXML(Voucher v, VoucherIdList.Entry target) throws Exception {
		return buildXML(v, target, null, false);
	}

	/**
	 * Balancing runs before the message is built, and any exception from it propagates to the
	 * caller, unlike the batch variant.
	 */
	public static String buildXML(Voucher v, VoucherIdList.Entry target, TallyVoucherSnapshot snap, boolean create) throws Exception {
		VoucherUtils.balanceVoucherAmt(v);

		String tmsg = buildMessage(v, target, snap, create);

		StringWriter vWriter = new StringWriter();
		Map<String, Object> inputData = new HashMap<String, Object>();
		TemplateProvider.tp.VOUCHER_CONTAINER.process(inputData, vWriter);

		String cstr = vWriter.toString();
		// The company name is cleaned before it replaces __company__, and the single message fills
		// __voucher_messages__.
		cstr = cstr.replace("__company__", TextUtil.cleanText(v.getTenantName()));
		cstr = cstr.replace("__voucher_messages__", tmsg);
		cstr = cstr.replace("__ec__", "");

		return cstr;
	}

	public static String buildDeleteXML(Voucher v, VoucherIdList.Entry target) throws Exception {
		// Deletion is refused unless the target exists and its date, number and type are all
		// non-empty, so no loosely matched voucher can be targeted.
		if (target == null || target.date.isEmpty() || target.number.isEmpty() || target.type.isEmpty()) {
			throw new Exception("Voucher delete needs the Tally voucher verified by date, type and number");
		}
		StringWriter vWriter = new StringWriter();
		Map<String, Object> inputData = new HashMap<String, Object>();
		inputData.put("tdate", target.date);
		inputData.put("tnumber", target.number);	
		inputData.put("ttype", target.type);	
		if (target.masterId > 0) {
			inputData.put("tmasterid", target.masterId);
		}
		TemplateProvider.tp.VOUCHER_DELETE.process(inputData, vWriter);
		String cstr = vWriter.toString();

		// The tenant name is inserted as is, without the cleanText step the import builders apply.
		cstr = cstr.replace("__company__", v.getTenantName());

		return cstr;
	}

	/**
	 * Messages are built without a target or snapshot, so each one is an "Alter" action. Vouchers
	 * failing round-off balancing are logged and left out. Any other exception ends the whole
	 * batch.
	 */
	public static String buildXML(String tenantName, List<Voucher> vouchers) throws Exception {
		// Build the voucher messages, skipping vouchers that cannot be balanced
	
		StringBuffer msgBuffer = new StringBuffer();
	
		Iterator<Voucher> iterator = vouchers.iterator();
		while(iterator.hasNext()) {
			Voucher v = iterator.next();
			try {
				VoucherUtils.balanceVoucherAmt(v);
			} catch (VoucherUtils.RoundOffLimitException e) {
				LOGGER.info("Skipping voucher num[" + v.getNumber() + "] in batch: " + e.getMessage());
				continue;
			}
			String tmsg = buildMessage(v);
			msgBuffer.append(tmsg);
		}
	
		StringWriter vWriter = new StringWriter();
		Map<String, Object> inputData = new HashMap<String, Object>();
		TemplateProvider.tp.VOUCHER_EXPORT_CONTAINER.process(inputData, vWriter);
	
		String cstr = vWriter.toString();
		cstr = cstr.replace("__company__", TextUtil.cleanText(tenantName));
		// All messages are concatenated in list order into one export container. __ec__ tokens are
		// not stripped from this container.
		cstr = cstr.replace("__voucher_messages__", msgBuffer.toString());
	
		return cstr;
	}

}
