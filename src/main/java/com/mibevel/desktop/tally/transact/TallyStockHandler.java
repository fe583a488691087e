package com.mibevel.desktop.tally.transact;

import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.response.TallyResponse;
import com.mibevel.desktop.tally.action.TallyResponseGenerator;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.build.TallyStockXMLBuilder;

/**
 * 1. Get XML to be sent as request using {@link TallyStockXMLBuilder}
 * 2. Send the XML as request to TALLY server using {@link TallyHttpHandler}
 * 3. Evaluate the reponse XML and generate {@link TallyResponse} object using
 * {@link TallyResponseGenerator}
 */
public class TallyStockHandler {

	/*
	 * Send the name TALLY already holds for the stock item's ERP remote id, when
	 * one is known and differs from the item's own name.
	 */
	private static void resolveTallyName(StockItem stock) {
		// Null means no name is known for this remote id; the item keeps its own name.
		String tallyName = StockManager.tallyNameByRemoteId(stock.getRemoteId(), stock.getTenantName());
		if (tallyName != null && !tallyName.equals(stock.getName()))
			stock.setName(tallyName);
	}

	public static TallyResponse update(StockItem stock) throws Exception {
		try {
			String xml = null;
			/* XML Build */
			try {
				// The lookup sits inside the build try, so a lookup failure is reported as a build
				// error. It also changes the caller's StockItem name.
				resolveTallyName(stock);

				xml = TallyStockXMLBuilder.build(stock);
			} catch (Exception e) { // NOSONAR -
				// Build failures are reported separately from connection failures.
				return TallyResponseGenerator.whileBuildingXML(e);
			}
			/* Sending XML request to TALLY Server */
			String responseXML = TallyHttpHandler.send(xml, "stockupdate");
			/* Evaluating XML response from TALLY Server */
			return TallyResponseGenerator.fromStatus("Stock", responseXML);
		} catch (Exception e) {
			// Exceptions from sending or evaluating become a tallyConnect response.
			return TallyResponseGenerator.tallyConnect(e);
		}
	}

	public static TallyResponse delete(StockItem stock) throws Exception {
		try {
			String xml = null;
			/* XML Build */
			try {
				// The delete is built with Tally's name when one is known, so it targets the item
				// Tally holds.
				resolveTallyName(stock);

				xml = TallyStockXMLBuilder.buildDelete(stock);
			} catch (Exception e) { // NOSONAR -
				return TallyResponseGenerator.whileBuildingXML(e);
			}
			/* Sending XML request to TALLY Server */
			String responseXML = TallyHttpHandler.send(xml, "stockdelete");
			/* Evaluating XML response from TALLY Server */
			return TallyResponseGenerator.fromStatus("Stock", responseXML);
		} catch (Exception e) {
			return TallyResponseGenerator.tallyConnect(e);
		}
	}
}
