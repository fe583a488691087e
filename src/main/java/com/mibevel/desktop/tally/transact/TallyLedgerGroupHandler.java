package com.mibevel.desktop.tally.transact;

import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.response.TallyResponse;
import com.mibevel.desktop.tally.action.TallyResponseGenerator;
import com.mibevel.desktop.tally.data.registry.LedgerGroupManager;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.build.TallyLedgerGroupXMLBuilder;

import java.util.function.BiPredicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1. Get XML to be sent as request using {@link TallyLedgerGroupXMLBuilder}
 * 2. Send the XML as request to TALLY server using {@link TallyHttpHandler}
 * 3. Evaluate the reponse XML and generate {@link TallyResponse} object using
 * {@link TallyResponseGenerator}
 */
public class TallyLedgerGroupHandler {
	private static final Log LOGGER = LogFactory.getLog(TallyLedgerGroupHandler.class);

	/**
	 * Response code set by checkParent when the group is not sent.
	 */
	public static final int PARENT_UNKNOWN = -4;

	/** True when this group's parent (resolved by name) exists in the company. */
	static BiPredicate<String, String> parentKnown = (parent, company) ->
			LedgerGroupManager.loadByName(parent, company).getId() != -1L;

	/**
	 * Checks that the group's parent is a primary group or is already known in
	 * the company.
	 * <p>
	 * Returns null when the group may be sent; otherwise the response to hand
	 * back instead.
	 */
	public static TallyResponse checkParent(LedgerGroup g) {
		// A null parent is treated as empty. The name is trimmed before both the primary check and
		// the lookup.
		String parent = g.getParentName() == null ? "" : g.getParentName().trim();
		if (TallyLedgerGroupXMLBuilder.isPrimary(parent) || parentKnown.test(parent, g.getTenantName()))
			return null;

		TallyResponse r = new TallyResponse();
		r.setCode(PARENT_UNKNOWN);
		r.setMsg("parent group [" + parent + "] is not in this company, "
				+ "so the group was not sent to Tally");
		LOGGER.info("Ledger group [" + g.getName() + "] skipped for Tally: its parent group ["
				+ parent + "] is not in company [" + g.getTenantName() + "]");
		return r;
	}

	public static TallyResponse update(LedgerGroup g) throws Exception {
		try {
			// Runs before any XML is built, so a group whose parent is unknown never reaches
			// Tally. The refusal goes back as an ordinary response with code PARENT_UNKNOWN.
			TallyResponse refused = checkParent(g);
			if (refused != null)
				return refused;

			String xml = null;
			/* XML Build */
			try {
				xml = TallyLedgerGroupXMLBuilder.build(g);
			} catch (Exception e) { // NOSONAR -
				// Build failures are reported separately from connection failures.
				return TallyResponseGenerator.whileBuildingXML(e);
			}
			/* Sending XML request to TALLY Server */
			String responseXML = TallyHttpHandler.send(xml, "ledgergroupupdate");
			/* Evaluating XML response from TALLY Server */
			return TallyResponseGenerator.fromStatus("LedgerGroup", responseXML);
		} catch (Exception e) {
			// Exceptions from sending or evaluating, including a failing parent lookup, become a
			// tallyConnect response.
			return TallyResponseGenerator.tallyConnect(e);
		}
	}
}
