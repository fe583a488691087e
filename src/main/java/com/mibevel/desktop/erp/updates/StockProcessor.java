package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.util.NumberUtils;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.util.TallyIdentity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockProcessor {
	private static Log	             LOGGER	= LogFactory.getLog(StockProcessor.class);
	/**
	 * SimpleDateFormat holds mutable state. It is only used from preProcessItem, which runs under
	 * the class lock like every other static synchronized method here.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Null items, blank names and "unstructured" items are skipped. preProcessItem runs first, so
	 * the name, codes, tenant and remote id are settled before the group and unit are created and
	 * the item is stored. Items whose source is "tally" are not logged as ERP dependencies.
	 */
	public synchronized static void process(StockItem si) {
		if((si != null) && (!si.getName().trim().equals("")) && (!si.getStype().equalsIgnoreCase("unstructured"))) {
			si = preProcessItem(si);

			StockGroupProcessor.processStockItemDependency(si); // Ensure Stock Group exists if Stock Item
			StockUnitProcessor.processStockItemDependency(si); // Ensure Stock Unit exists if Stock Item

			StockManager.log(si);
			si.setStatus("active");

			// Log the item as an ERP dependency unless it came from Tally
			if(!si.getSource().equals("tally")) ERPDependencyLogger.logStockItem(si);
		}
	}

	/**
	 * Items are processed in place and the same list is returned. Null entries are skipped.
	 */
	public synchronized static List<StockItem> process(List<StockItem> items) {
		for(final StockItem i : items) {
			process(i);
		}
		return items;
	}
	
	/**
	 * Unlike process, there is no null or source check here, so every deleted item is logged as an
	 * ERP dependency.
	 */
	public synchronized static void processDelete(StockItem si) {
		si.setStatus("inactive");
		si.setSyncStatus("scheduled");
		
		StockManager.log(si);
		
		ERPDependencyLogger.logStockItem(si);
	}
	
	public synchronized static void processClosing(StockItem si) {
		if((si != null) && (!si.getName().trim().equals("")) && (!si.getStype().equalsIgnoreCase("unstructured"))) {
			// Only closing figures, rates and source are copied onto the stored record found by
			// name. The incoming remote id replaces the stored one before the update.
			StockItem stock = StockManager.loadByName(si.getName(), si.getTenantName());
			stock.setPurchaseRate(si.getPurchaseRate());
			stock.setCrcbal(si.getCrcbal());
			stock.setDrcbal(si.getDrcbal());
			stock.setNetcbal(si.getNetcbal());
			stock.setCrqty(si.getCrqty());
			stock.setDrqty(si.getDrqty());
			stock.setNetqty(si.getNetqty());
			stock.setClrate(si.getClrate());
			stock.setSource(si.getSource());
			
			stock.setRemoteId(si.getRemoteId());
			
			StockManager.updateClosing(stock);
			StockManager.updateSyncStatus(stock.getId() + "", "complete");
		}
	}

	/**
	 * Stock-item identity reconciliation. The item is looked up by its remote id first and
	 * by name second. A name held by another Tally item with a different remote id makes the
	 * incoming item count as new. The remote id of an existing item is kept unless a Tally
	 * identity replaces it; a blank remote id gets a freshly minted one.
	 */
	private static void resolveIdentity(StockItem si) {
		final boolean fromTally = "tally".equals(si.getSource());
		final String  rid       = TallyIdentity.nz(si.getRemoteId());

		StockItem six = StockManager.loadByRemoteId(rid, si.getTenantName()); // GUID is the lasting identity

		if (six.getId() != -1) {
			if (!six.getName().equals(si.getName())) {
				// A rename coming from Tally is accepted. From any other source the stored name
				// and its hash are restored.
				if (fromTally) {
					LOGGER.info("STOCK renamed in Tally [" + six.getName() + "] -> [" + si.getName() + "], remote id [" + rid + "]");			   
				} else {
					si.setName(six.getName());                                   // keep the name stored for this remote id
					si.setCode(Sha1Hex.makeSHA1Hash(si.getName()));
				}				   
			}
		} else {
			six = StockManager.loadByName(si.getName(), si.getTenantName());     // not found by remote id, fall back to the name
			final String lrid = TallyIdentity.nz(six.getRemoteId());
			if (six.getId() != -1 && fromTally && TallyIdentity.isTallyId(rid) && TallyIdentity.isTallyId(lrid)
			 && !lrid.equals(rid)) {
				// Same name, two distinct Tally GUIDs: the incoming item wins the name
				LOGGER.info("STOCK name [" + si.getName() + "] now belongs to another Tally item ["
						+ rid + "], cached one is [" + lrid + "]");
				six = new StockItem();   // treat as a new item - keeps the incoming Tally GUID below
			}
		}

		if(six.getId() != -1) {
			// Existing item: a Tally identity is adopted when it comes from Tally or the stored
			// remote id is not a Tally one; otherwise the stored remote id is kept.
			final String lrid = TallyIdentity.nz(six.getRemoteId());
			// If the incoming id is a Tally id and the stored one is not, it is adopted from any
			// source. If both are Tally ids, it is adopted only when the item comes from Tally.
			final boolean adoptTally = TallyIdentity.isTallyId(rid) && (fromTally || !TallyIdentity.isTallyId(lrid));
			if (adoptTally) {
				if (!rid.equals(lrid)) LOGGER.info("STOCK [" + si.getName() + "] remote id [" + lrid + "] -> Tally identity [" + rid + "]");
			} else if (!lrid.equals("")) si.setRemoteId(lrid);                   // utilise the existing remote id
			else if (rid.equals("")) si.setRemoteId(TallyIdentity.newId());      // neither side has a remote id - mint a new one
		} else {
			// New item: keep the incoming remote id, mint one only if blank
			if (rid.equals("")) si.setRemoteId(TallyIdentity.newId());
		}
	}

	public synchronized static StockItem preProcessItem(StockItem si) {
		AppContext ctxt = AppContext.INSTANCE;
		if((si != null) && (!si.getName().trim().equals(""))) {
			si.setName(TextUtil.cleanText(si.getName()));  
			// The code is the hash of the cleaned name, so cleaning must come first.
			// resolveIdentity may still replace both.
			si.setCode(Sha1Hex.makeSHA1Hash(si.getName()));
			String pn = si.getParentName().trim();
			if(pn.equals("")) pn = "Primary";
			si.setParentName(TextUtil.cleanText(pn));
			si.setParentCode(Sha1Hex.makeSHA1Hash(si.getParentName()));
			
			if(si.getTenantName().trim().equals("")) si.setTenantName(ctxt.getActiveCompany().getName());
			resolveIdentity(si); // TenantName has to be set for this method
			
			if(si.getDescription().trim().equals("")) si.setDescription(si.getName()  + " Description");
			
			// Default the GST applicable date to ten years back
			if(si.getGstApplicableDate().trim().equals("")) {
				Long gaDate = si.getGaDate();
				// A value of -1 means no date is set. The default is today's month and day ten
				// years earlier, formatted as yyyyMMdd.
				if(gaDate == -1l) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.YEAR, -10);
					Date dt = cal.getTime();
					gaDate = dt.getTime();
					si.setGaDate(gaDate);
				}
				si.setGstApplicableDate(sdf.format(gaDate));
			}
			
			if(si.getTenantName().equals("")) si.setTenantName(ctxt.getActiveCompany().getName());

			// When either rate is zero the division never runs, so a zero MRP is never divided by.
			if((si.getMrp() != 0) && (si.getSaleRate() != 0)){
				float spc = (float) NumberUtils.format2Decimal((si.getSaleRate()/si.getMrp()) * 100); // spc = sale rate as a percentage of MRP
				si.setSpc(spc);
			} else si.setSpc(100); // MRP or sale rate missing
			
			String stype = si.getStype();
			String category = si.getCategory();
			// This runs only when the category is blank. An unrecognised stype is then reset to
			// "buy.sell".
			if(category == null || category.equals("")) {
				if("buy.sell".equals(stype)) si.setCategory("product");
				else if("sell".equals(stype)) si.setCategory("product");
				else if("buy".equals(stype)) si.setCategory("stock");
				else if("service".equals(stype)) si.setCategory(stype);
				else if("asset".equals(stype)) si.setCategory(stype);
				else {
					si.setStype("buy.sell");
					si.setCategory("product");
				}
			}
			
			// A blank source becomes the agent code, so process treats such items as not from
			// Tally.
			if(si.getSource().equals("")) si.setSource(ctxt.getAgentCode());
		}
		return si;
	}
}
