package com.mibevel.desktop.tally.transact;

import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.response.TallyResponse;
import com.mibevel.desktop.tally.action.TallyResponseGenerator;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.build.TallyLedgerXMLBuilder;

/**
 * 1. Get XML to be sent as request using {@link TallyLedgerXMLBuilder}
 * 2. Send the XML as request to TALLY server using {@link TallyHttpHandler}
 * 3. Evaluate the reponse XML and generate {@link TallyResponse} object using
 * {@link TallyResponseGenerator}
 */
public class TallyLedgerHandler {

	public static TallyResponse update(Ledger ledger) throws Exception {
		try {
			/*
			 * The ledger is looked up by its ERP remote id. If it is already known
			 * under another name, it is sent with that existing name.
			 */
			Ledger tl = LedgerManager.loadByRemoteId(ledger.getRemoteId(), ledger.getTenantName());
			// An id of -1 means the remote id is not known. The rename changes the caller's Ledger
			// object, so the caller sees Tally's name afterwards.
			if (tl.getId() != -1L && !tl.getName().equals(ledger.getName()))
				ledger.setName(tl.getName());

			String xml = null;
			/* XML Build */
			try {
				xml = TallyLedgerXMLBuilder.build(ledger);
			} catch (Exception e) { // NOSONAR -
				// Build failures are reported separately from connection failures.
				return TallyResponseGenerator.whileBuildingXML(e);
			}
			/* Sending XML request to TALLY Server */
			String responseXML = TallyHttpHandler.send(xml, "ledgerupdate");
			/* Evaluating XML response from TALLY Server */
			return TallyResponseGenerator.fromStatus("Ledger", responseXML);
		} catch (Exception e) {
			// A failing lookup by remote id also ends up here as a tallyConnect response.
			return TallyResponseGenerator.tallyConnect(e);
		}
	}
}
