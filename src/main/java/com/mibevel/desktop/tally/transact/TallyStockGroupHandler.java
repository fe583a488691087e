package com.mibevel.desktop.tally.transact;

import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.response.TallyResponse;
import com.mibevel.desktop.tally.action.TallyResponseGenerator;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.build.TallyStockGroupXMLBuilder;

/**
 * 1. Get XML to be sent as request using {@link TallyStockGroupXMLBuilder}
 * 2. Send the XML as request to TALLY server using {@link TallyHttpHandler}
 * 3. Evaluate the reponse XML and generate {@link TallyResponse} object using
 * {@link TallyResponseGenerator}
 */
public class TallyStockGroupHandler {

	public static TallyResponse update(StockGroup sgroup) {
		try {
			String xml = null;
			/* XML Build */
			try {
				xml = TallyStockGroupXMLBuilder.build(sgroup);
			} catch (Exception e) { // NOSONAR -
				// A failure while building is reported through whileBuildingXML, so it is never
				// mistaken for a connection failure.
				return TallyResponseGenerator.whileBuildingXML(e);
			}
			/* Sending XML request to TALLY Server */
			String responseXML = TallyHttpHandler.send(xml, "stockgroupupdate");
			/* Evaluating XML response from TALLY Server */
			return TallyResponseGenerator.fromStatus("StockGroup", responseXML);
		} catch (Exception e) {
			// Any other exception, from sending or from evaluating the reply, becomes a
			// tallyConnect response.
			return TallyResponseGenerator.tallyConnect(e);
		}
	}
}
