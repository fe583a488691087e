package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.util.VoucherTypes;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDNav;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyVoucherCreator {
	private static Log LOGGER = LogFactory.getLog(TallyVoucherCreator.class);

	/**
	 * Builds a voucher from the node at nav. On any exception it logs and returns the voucher
	 * filled so far.
	 */
	public static Voucher fromVTD(VTDNav nav, AutoPilot ap, String tenantName) {
		Voucher voucher = new Voucher();

		try {
			nav.push();
			// Tenant and remote id of the voucher 
			voucher.setTenantName(tenantName); // save tenant name!
			voucher.setRemoteId(VTDXMLUtils.getAttributeValue(nav, "REMOTEID"));
			
			// Voucher type here
			VoucherTypes.stampFromTally(voucher, tenantName, VTDXMLUtils.getAttributeValue(nav, "VCHTYPE"));
			
			// First set the currency from parent
			Company company = CompanyManager.searchByName(tenantName);
			// If currency is blank "" or invalid code, then fallback
			// to the default
			voucher.setCurrency(CurrencyCodes.orDefault(company.getCurrency()));
			
			// resolve the rest of the aspects
			TallyVoucherXMLParser.resolveVTD(nav, voucher);
			
			nav.pop();
		} catch (Exception e){
			LOGGER.error("Voucher parsing error with XML", e);
		}
		return voucher;
	}
}
