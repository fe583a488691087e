/*
 * Records vouchers locally and queues them for ERP sync. process first reads a push-down decision
 * for the voucher's remote id and may stop there; otherwise it numbers the voucher if needed,
 * resolves its party ledger, logs it through TransactionManager and queues an update or delete by
 * status. deleteVoucherId and recoverVoucherById reload a stored voucher, reverse its entries,
 * rerun process and reschedule sync.
 */
package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.desktop.util.VoucherNumberingUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoucherProcessor {
	private static Log	LOGGER	= LogFactory.getLog(VoucherProcessor.class);

	public synchronized static List<Voucher> process(List<Voucher> vouchers) throws Exception {
		for(final Voucher v : vouchers) {
			process(v);
		}
		return vouchers;
	}
	
	/**
	 * The key is read after process runs; vouchers sharing an id leave only the last one in the
	 * map.
	 */
	public synchronized static Map<String, Voucher> processLoad(List<Voucher> vouchers) throws Exception{
		Map<String,Voucher> results = new HashMap<String,Voucher>();
		for(final Voucher v : vouchers) {
			process(v);
			results.put(v.getId()+"", v);
		}
		return results;
	}
	
	/**
	 * True for voucher types that carry no party ledger: journal, contra, stock journal and
	 * physical stock.
	 */
	static boolean noPartyType(final String type) {
		// Null gives "" and so false; " Journal " matches after trimming and lower-casing.
		final String t = (type == null) ? "" : type.trim().toLowerCase();
		return t.equals("journal") || t.equals("contra") || t.equals("stock journal") || t.equals("physical stock");
	}
	
	/**
	 * True when name matches one of the voucher's ledger entries, trimmed and ignoring case.
	 * Blank names and "NA" never match.
	 */
	static boolean isLine(final Voucher v, final String name) {
		// "NA" is compared untrimmed and case-sensitively, so " NA" goes on to the entry scan.
		if ((name == null) || name.trim().equals("") || name.equals("NA")) return false;
		for (final VoucherLedgerEntry le : v.getLentries()) {
			if (name.trim().equalsIgnoreCase(le.getName() == null ? "" : le.getName().trim())) return true;
		}
		return false;
	}

	public synchronized static void process(Voucher v) throws Exception {
		// Act on the push-down decision for the voucher's remote id before the numbering below
		final PushDownEcho.Decision decision = PushDownEcho.take(v.getRemoteId());
		// A null decision means no push-down applies and processing continues; only a decision
		// with push false stops before numbering or logging.
		if (decision != null && !decision.push) {
			LOGGER.info("ERP update voucher [" + v.getType() + " " + v.getNumber() + "], id [" + v.getRemoteId() + "] not written to Tally: " + decision.reason);
			return;
		}

		if(v.getNumber().equals("")) VoucherNumberingUtils.createNumber(v);
		
		// Resolve the party ledger from the voucher's ledger entries
		final List<VoucherLedgerEntry> vlts = v.getLentries();
		// On a match the voucher takes the entry's own spelling, e.g. "cash " becomes "Cash", and
		// the code is hashed from that spelling.
		if (isLine(v, v.getLedgerName())) {
			for(final VoucherLedgerEntry le : vlts) {
				if(v.getLedgerName().trim().equalsIgnoreCase(le.getName().trim())) {
					v.setLedgerName(le.getName());
					v.setLedgerCode(Sha1Hex.makeSHA1Hash(le.getName()));
					break;
				}
			}
		}
		// voucher types without a party ledger
		else if (noPartyType(v.getType())) {
			v.setLedgerName("");
			v.setLedgerCode("");
		} else {
			// Only the first entry is examined; ctr turns later iterations into no-ops. With no
			// entries the ledger name is left as it was. An unknown first ledger yields "NA",
			// which isLine rejects if the voucher is processed again.
			int ctr = 0;
			for(final VoucherLedgerEntry vle : vlts) {
				if(ctr == 0) {
					vle.setCode(Sha1Hex.makeSHA1Hash(vle.getName()));
					final Ledger vl = LedgerManager.loadByName(vle.getName(), v.getTenantName());
					if (vl.getId() != -1) {
						v.setLedgerName(vle.getName());
						v.setLedgerCode(vle.getCode());
						v.setLedgerDisplayName(vle.getDisplayName());
					} else {
						v.setLedgerName("NA");
						v.setLedgerCode("");
					}
					ctr++;
				}
			}
		}
		
		TransactionManager.log(v);
		LOGGER.info("ERP update voucher [" + v.getType() + "], ledger [" + v.getLedgerName() + "], status [" + v.getStatus() + "]" + (decision == null ? "" : ", push-down: " + decision.reason));
		// Active vouchers queue an update tagged "pushdown-base:" plus the base when one is given,
		// flagged as push-down only when a decision allowed it; any other status queues a delete.
		if(v.getStatus().equalsIgnoreCase("active"))
			  ERPUpdateLogger.addVoucherUpdate(v, (decision != null && !decision.base.isEmpty()) ? "pushdown-base:" + decision.base : "", decision != null && decision.push);
		else ERPUpdateLogger.addVoucherDelete(v, "");
	}
	
	public static Voucher deleteVoucherId(String id) {
		Voucher v = TransactionManager.loadById(id);
		AppContext ctxt = AppContext.INSTANCE;
		
		if(v != null) {
			v.setStatus("inactive");
			v.setSource(ctxt.getAgentCode());
			List<VoucherLedgerEntry> lentries = v.getLentries();
			for (final VoucherLedgerEntry vle : lentries) {
				// Negation reverses the posted effect; recoverVoucherById negates again, so 500
				// becomes -500 on delete and 500 on recovery.
				vle.setAmt(-1d * vle.getAmt());
				vle.setTstatus("inactive");
			}
			
			List<VoucherStockEntry> stentries = v.getStentries(); 
			for (final VoucherStockEntry vse : stentries) {
				vse.setQty(-1d * vse.getQty());
				vse.setAmt(-1d * vse.getAmt());
				vse.setNamt(-1d * vse.getNamt());
				String gflow = vse.getGflow().toLowerCase();
				// Flows swap direction, transfer flows included; any other value is kept as it
				// was.
				if(gflow.equals("out")) vse.setGflow("in");
				else if(gflow.equals("in")) vse.setGflow("out");
				else if(gflow.equals("t-in")) vse.setGflow("t-out");
				else if(gflow.equals("t-out")) vse.setGflow("t-in");
				vse.setTstatus("inactive");
			}
			
			// A failure in process is only logged; the status and sync updates below still run.
			try {
				VoucherProcessor.process(v);
			} catch (Exception e) {
				LOGGER.error("Error in processing voucher delete", e);
			}
			TransactionManager.updateVoucherStatus(v.getId() +"", v.getStatus(), v.getStatus());
			// Sync is rescheduled by source reference together with the voucher id.
			TransactionManager.updateSyncStatus(v.getSourceRef(), "scheduled", "Update on delete", v.getId());
		}
		
		return v;
	}
	
	/**
	 * Mirror of deleteVoucherId: entries are negated and flows swapped back, all marked active.
	 */
	public static Voucher recoverVoucherById(String id) {
		Voucher v = TransactionManager.loadById(id);
		AppContext ctxt = AppContext.INSTANCE;
		
		if(v != null) {
			v.setStatus("active");
			v.setSource(ctxt.getAgentCode());
			List<VoucherLedgerEntry> lentries = v.getLentries();
			for (final VoucherLedgerEntry vle : lentries) {
				vle.setAmt(-1d * vle.getAmt());
				vle.setTstatus("active");
			}
			
			List<VoucherStockEntry> stentries = v.getStentries(); 
			for (final VoucherStockEntry vse : stentries) {
				vse.setQty(-1d * vse.getQty());
				vse.setAmt(-1d * vse.getAmt());
				vse.setNamt(-1d * vse.getNamt());
				String gflow = vse.getGflow().toLowerCase();
				if(gflow.equals("out")) vse.setGflow("in");
				else if(gflow.equals("in")) vse.setGflow("out");
				else if(gflow.equals("t-in")) vse.setGflow("t-out");
				else if(gflow.equals("t-out")) vse.setGflow("t-in");
				vse.setTstatus("active");
			}
			
			try {
				VoucherProcessor.process(v);
			} catch (Exception e) {
				LOGGER.error("Error in processing voucher recovery", e);
			}
			TransactionManager.updateVoucherStatus(v.getId() +"", v.getStatus(), v.getStatus());
			TransactionManager.updateSyncStatus(v.getId()+ "", "scheduled", "Update on recovery");
		}
		
		return v;
	}
	
	/**
	 * Skips process, so no numbering, ledger resolution or ERP queuing happens; only the workflow
	 * status is logged and sync scheduled.
	 */
	public static void updateWfStatus(Voucher v, String status) {
		v.setWfstatus(status);
		v.setSource(AppContext.INSTANCE.getAgentCode());
		
		TransactionManager.log(v);
		TransactionManager.updateSyncStatus(v.getId()+"", "scheduled", "Synchronization Pending");
	}
}
