/*
 * Builds one Ledger model from a Tally ledger element that the caller's VTDNav points at. parse
 * reads flat fields by xpath, often trying several tags in turn. It then lets the latest dated
 * mailing and GST registration entries override address, name, state, pin, country and GSTIN.
 * Last, saveTaxFacts stores tax and currency facts that Ledger has no fields for in SyncExtras,
 * keyed by tenant, "ledger" and ledger name. The helpers clone the navigator, so reading nested
 * lists never moves the caller's cursor. Failures are logged; parse returns null on any exception.
 */
package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.db.SyncExtras;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.common.util.NumberUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.util.TallyIdentity;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDNav;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyLedgerXMLParser {

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private static Log LOGGER = LogFactory.getLog(TallyLedgerXMLParser.class);

	/** Collect normalized text of every node matched by an xpath relative to nav. */
	private static List<String> texts(VTDNav nav, String xpath) {
		List<String> out = new ArrayList<String>();
		try {
			// Works on a clone with its own cursor, so looping over matches leaves the caller's
			// nav where it was.
			VTDNav vn = nav.cloneNav();
			AutoPilot ap = new AutoPilot(vn);
			ap.selectXPath(xpath);
			int i;
			while ((i = ap.evalXPath()) != -1) {
				String v = vn.toNormalizedString2(i).trim();
				// Blank matches are dropped, so joinTexts never yields empty pieces such as "a, ,
				// b".
				if (!v.equals("")) out.add(v);
			}
		} catch (Exception e) {
			// On an error, the values collected so far are still returned (possibly none), and
			// nothing is thrown.
			LOGGER.error("Error reading [" + xpath + "] [" + e.getMessage() + "]");
		}
		return out;
	}

	private static String joinTexts(VTDNav nav, String xpath) {
		StringBuilder sb = new StringBuilder();
		for (String v : texts(nav, xpath)) {
			// For example, ADDRESS texts "12 Main St" and "Pune" join to "12 Main St, Pune".
			if (sb.length() > 0) sb.append(", ");
			sb.append(v);
		}
		return sb.toString();
	}

	/**
	 * Parses LEDMAILINGDETAILS.LIST and returns, from the entry with the
	 * greatest APPLICABLEFROM date, {addressLines (joined), mailingName, state,
	 * pin, country}. Empty strings when there is no list.
	 */
	private static String[] latestMailing(VTDNav nav) {
		// Index order is address, mailing name, state, pin, country; parse reads the result by
		// these positions.
		String best[] = {"", "", "", "", ""};
		String bestFrom = null;
		try {
			VTDNav vn = nav.cloneNav();
			AutoPilot ap = new AutoPilot(vn);
			ap.selectXPath("./LEDMAILINGDETAILS.LIST");
			while (ap.evalXPath() != -1) {
				String from = VTDXMLUtils.getXpathValue(vn, "./APPLICABLEFROM/text()");
				// Dates are compared as strings, which for yyyyMMdd text is chronological order.
				// The first entry is always taken. An entry is skipped only when its date sorts
				// strictly lower, so on a tie the later entry in document order wins.
				if (bestFrom != null && from.compareTo(bestFrom) < 0) continue;
				bestFrom = from;
				// evalXPath has moved vn onto the current list entry, so these relative paths read
				// that entry's children only.
				best[0] = joinTexts(vn, "./ADDRESS.LIST/ADDRESS/text()");
				best[1] = VTDXMLUtils.getXpathValue(vn, "./MAILINGNAME/text()").trim();
				best[2] = VTDXMLUtils.getXpathValue(vn, "./STATE/text()").trim();
				best[3] = VTDXMLUtils.getXpathValue(vn, "./PINCODE/text()").trim();
				best[4] = VTDXMLUtils.getXpathValue(vn, "./COUNTRY/text()").trim();
			}
		} catch (Exception e) {
			LOGGER.error("Error reading ledger mailing details [" + e.getMessage() + "]");
		}
		return best;
	}

	/** GSTIN of the latest LEDGSTREGDETAILS.LIST entry (highest APPLICABLEFROM). */
	private static String latestGstin(VTDNav nav) {
		String best = "";
		String bestFrom = null;
		try {
			VTDNav vn = nav.cloneNav();
			AutoPilot ap = new AutoPilot(vn);
			ap.selectXPath("./LEDGSTREGDETAILS.LIST");
			while (ap.evalXPath() != -1) {
				String from = VTDXMLUtils.getXpathValue(vn, "./APPLICABLEFROM/text()");
				// Uses the same latest-date rule as latestMailing: the first entry is always
				// taken, and a later entry with an equal or higher APPLICABLEFROM replaces it.
				if (bestFrom != null && from.compareTo(bestFrom) < 0) continue;
				bestFrom = from;
				best = VTDXMLUtils.getXpathValue(vn, "./GSTIN/text()").trim();
			}
		} catch (Exception e) {
			LOGGER.error("Error reading ledger GST details [" + e.getMessage() + "]");
		}
		return best;
	}

	public static Ledger parse(VTDNav nav, Company c) {
		try {
			Ledger l = new Ledger();
			l.setTenantName(c.getName());
			l.setName(VTDXMLUtils.getAttributeValue(nav, "NAME"));
			// The code is the SHA-1 of the name, so a given name always maps to the same code; the
			// parent code below is hashed the same way, which lets a child match its parent group.
			l.setCode(Sha1Hex.makeSHA1Hash(l.getName()));
			l.setRemoteId(TallyIdentity.read(nav));
			l.setParentName(VTDXMLUtils.getXpathValue(nav, ".//PARENT/text()"));
			
			// A ledger with no PARENT is put under "Primary" before the parent code is hashed, so
			// all such ledgers share that parent code.
			if (l.getParentName().equals("")) 
				l.setParentName("Primary");
			
			String dp = VTDXMLUtils.getXpathValue(nav, ".//ISDEEMEDPOSITIVE/text()");
			
			if (dp.trim().equals("")) 
				dp = "yes";
			else
				l.setDeemedPositive(dp.toLowerCase());
			
			l.setParentName(l.getParentName());
			l.setParentCode(Sha1Hex.makeSHA1Hash(l.getParentName()));
			
			String bal = VTDXMLUtils.getXpathValue(nav, ".//CLOSINGBALANCE/text()");
			// The net closing balance starts equal to the parsed closing balance.
			l.setCbal(TallyAmountParser.balanceOf(bal));
			l.setNetcbal(l.getCbal());
			
			bal = VTDXMLUtils.getXpathValue(nav, ".//OPENINGBALANCE/text()");
			l.setObal(TallyAmountParser.balanceOf(bal));
			
			String cltext = VTDXMLUtils.getXpathValue(nav, ".//CREDITLIMIT/text()");
			
			// -1.0 marks a missing credit limit, which keeps it apart from a real limit of zero.
			if (cltext.trim().equals("")) 
				l.setClimit(-1.0);
			else 
				l.setClimit(NumberUtils.getNumericFromStr(cltext));
			
			String date = VTDXMLUtils.getXpathValue(nav,	".//CREATEDDATE/text()");
			// extractDate gives -1 for an empty or unparseable date.
			l.setCon(extractDate(date));
			
			date = VTDXMLUtils.getXpathValue(nav ,".//ALTEREDON/text()");
			l.setUon(extractDate(date));
			
			l.setCreatedBy(VTDXMLUtils.getXpathValue(nav ,".//CREATEDBY/text()"));
			l.setAlteredBy(VTDXMLUtils.getXpathValue(nav ,".//ALTEREDBY/text()"));
			l.setEmail(VTDXMLUtils.getXpathValue(nav ,".//EMAIL/text()"));
			
			String mobText = VTDXMLUtils.getXpathValue(nav, ".//LEDGERPHONE/text()");
			
			// A mobile number is used only when LEDGERPHONE is empty.
			if (mobText.equals(""))
				mobText = VTDXMLUtils.getXpathValue(nav ,".//LEDGERMOBILE/text()");
			l.setPhone(mobText);
			
			String stText = VTDXMLUtils.getXpathValue(nav ,".//STATENAME/text()");
			
			// Tries STATENAME, then LEDSTATENAME, then OLDLEDSTATENAME as a direct child only; a
			// state from the latest mailing entry can still replace this below.
			if (stText.equals(""))
				stText = VTDXMLUtils.getXpathValue(nav ,".//LEDSTATENAME/text()");
			
			if (stText.equals(""))
				stText = VTDXMLUtils.getXpathValue(nav ,"./OLDLEDSTATENAME/text()");
			l.setState(stText);
			
			String ctText = VTDXMLUtils.getXpathValue(nav ,".//COUNTRYNAME/text()");
			
			if (ctText.equals(""))
				ctText = VTDXMLUtils.getXpathValue(nav ,".//COUNTRYOFRESIDENCE/text()");
			l.setCountry(ctText);
			l.setPincode(VTDXMLUtils.getXpathValue(nav ,".//PINCODE/text()"));
			l.setWebsite(VTDXMLUtils.getXpathValue(nav ,".//WEBSITE/text()"));
			
			l.setBankDescription(VTDXMLUtils.getXpathValue(nav ,".//BANKDETAILS/text()"));
			l.setBankDetails(l.getBankDetails());
			l.setBankBranchName(VTDXMLUtils.getXpathValue(nav ,".//BANKBRANCHNAME/text()"));
			String ifscText = VTDXMLUtils.getXpathValue(nav ,".//IFSCODE/text()"); 
			
			// Falls back to the banking-config IFSC when IFSCODE is empty; MICR below follows the
			// same pattern.
			if (ifscText.equals("")) {
				ifscText = VTDXMLUtils.getXpathValue(nav ,".//BANKCONFIGIFSC/text()");				
			} 
			l.setBankIfsc(ifscText);
			String micrText = VTDXMLUtils.getXpathValue(nav ,".//BANKMICR/text()"); 
			
			if (micrText.equals("")) {
				micrText = VTDXMLUtils.getXpathValue(nav ,".//BANKCONFIGMICR/text()");				
			} 
			
			l.setBankMicr(micrText);
			l.setBankIban(VTDXMLUtils.getXpathValue(nav ,".//BANKIBAN/text()"));
			l.setBankAccName(VTDXMLUtils.getXpathValue(nav ,".//BANKACCHOLDERNAME/text()"));
			l.setBankShortCode(VTDXMLUtils.getXpathValue(nav ,".//BANKCONFIGSHORTCODE/text()"));
			l.setBankAccNum(VTDXMLUtils.getXpathValue(nav ,".//BANKINGCONFIGBANKID/text()"));
			l.setBankName(VTDXMLUtils.getXpathValue(nav ,".//BANKINGCONFIGBANK/text()"));

			// A blank account number falls back to the bank-details value.
			if (l.getBankAccNum().trim().equals("")) {
				l.setBankAccNum(l.getBankDetails());
			}
			
			// Values from the latest LEDMAILINGDETAILS.LIST / LEDGSTREGDETAILS.LIST
			// entry take precedence; the flat fields are used when they are empty.
			String[] mail = latestMailing(nav);

			// The address from the latest mailing entry wins; the top-level ADDRESS.LIST is joined
			// only when that is empty.
			String address = mail[0];
			if (address.equals(""))
				address = joinTexts(nav, "./ADDRESS.LIST/ADDRESS/text()");
			l.setAddress(address);

			String mailingName = mail[1];
			// Tries the mailing entry, then MAILINGNAME.LIST, then a bare MAILINGNAME child.
			if (mailingName.equals(""))
				mailingName = VTDXMLUtils.getXpathValue(nav, "./MAILINGNAME.LIST/MAILINGNAME/text()");
			if (mailingName.equals(""))
				mailingName = VTDXMLUtils.getXpathValue(nav, "./MAILINGNAME/text()");
			l.setMailingName(mailingName.trim());

			// Each mailing value replaces the flat one only when it is non-empty, so an entry
			// without a state keeps STATENAME or the other fallbacks.
			if (!mail[2].equals("")) l.setState(mail[2]);
			if (!mail[3].equals("")) l.setPincode(mail[3]);
			if (!mail[4].equals("")) l.setCountry(mail[4]);

			String gstin = latestGstin(nav);
			if (gstin.equals(""))
				gstin = VTDXMLUtils.getXpathValue(nav, "./PARTYGSTIN/text()");
			l.setGstNo(gstin.trim());
			
			// The registration type depends only on whether any GSTIN was found; saveTaxFacts may
			// store a more precise reg_type separately.
			if (l.getGstNo().equals(""))
				l.setGstRegType("unregistered");
			else
				l.setGstRegType("regular");
			
			l.setVatNo(VTDXMLUtils.getXpathValue(nav ,".//VATTINNUMBER/text()"));
			
			// keep tax facts the Ledger model has no fields for
			saveTaxFacts(nav, l);
			
			l.setCon(System.currentTimeMillis());
			l.setUon(System.currentTimeMillis());
			
			return l;
		} catch(Exception e) {
			LOGGER.error("Error in ledger xml parsing", e);
			return null;
		} 
	}

	/** Strip char 4 markers and treat "Not Applicable"/"Unknown" as empty. */
	static String clean(String v) {
		// Null becomes "", and every char 4 is removed before trimming.
		String t = (v == null) ? "" : v.replace(String.valueOf((char) 4), "").trim();
		// Matching ignores case, so "NOT APPLICABLE" and "unknown" also become "".
		return (t.equalsIgnoreCase("Not Applicable") || t.equalsIgnoreCase("Unknown")) ? "" : t;
	}

	/** Map Tally registration type strings to regular/composition/unregistered/consumer. */
	public static String normalizeRegType(String raw) {
		String t = clean(raw).toLowerCase();
		if (t.isEmpty()) return "";
		// Prefix matching folds variants, e.g. "Regular - SEZ" gives "regular".
		if (t.startsWith("regular")) return "regular";
		if (t.startsWith("composition")) return "composition";
		if (t.startsWith("unregistered")) return "unregistered";
		if (t.startsWith("consumer")) return "consumer";
		// Any other type is kept in lowercase with spaces turned into underscores, e.g. "Input
		// Service Distributor" gives "input_service_distributor".
		return t.replace(' ', '_');
	}

	/**
	 * Our own duty-head code for a tax-head ledger. Sources, in order:
	 * GSTDUTYHEAD (Central Tax/State Tax/Integrated Tax/Cess) for GST, TAXTYPE
	 * "VAT" for VAT, and the ledger NAME (parent "Duties &amp; Taxes") otherwise.
	 * "" = not a tax-head.
	 */
	public static String dutyHead(String taxType, String gstDutyHead, String name, String parent) {
		// GSTDUTYHEAD is checked first, and in this order. "Central Tax" gives CGST, while "State
		// Tax" and "UT Tax" both give SGST.
		String g = clean(gstDutyHead).toLowerCase();
		if (g.contains("central") || g.equals("cgst")) return "CGST";
		if (g.contains("state") || g.contains("ut tax") || g.equals("sgst") || g.equals("utgst")) return "SGST";
		if (g.contains("integrated") || g.equals("igst")) return "IGST";
		if (g.contains("cess")) return "CESS";

		String t = clean(taxType).toLowerCase();
		// TAXTYPE counts only when no GST duty head matched.
		if (t.equals("vat")) return "VAT";

		// The parent may still carry the escaped "&amp;". After replacement, both spellings
		// compare equal.
		if (!(parent == null ? "" : parent.replace("&amp;", "&").trim().toLowerCase())
				.equals("duties & taxes")) return "";

		// The name is checked only for ledgers under Duties & Taxes. CGST is tested first, so
		// "Output CGST 9%" gives CGST.
		String n = name == null ? "" : name.toUpperCase();
		if (n.contains("CGST")) return "CGST";
		if (n.contains("SGST") || n.contains("UTGST")) return "SGST";
		if (n.contains("IGST")) return "IGST";
		if (n.contains("CESS")) return "CESS";
		// Word boundaries make "OUTPUT VAT 5%" match while "PRIVATE" does not.
		if (n.matches(".*\\bVAT\\b.*")) return "VAT";
		return "";
	}

	/**
	 * Persist ledger-XML facts the ledger model has nowhere else to keep,
	 * keyed by ledger name: Tally TAXTYPE, normalized duty-head and its source
	 * (no GSTDUTYHEAD and not VAT -> inferred from the name), tax rate,
	 * reg_type, dealer type, non-base ledger currency, VAT number.
	 */
	static void saveTaxFacts(VTDNav nav, Ledger l) {
		try {
			// LinkedHashMap keeps the facts in the order they are added.
			Map<String, String> ex = new LinkedHashMap<String, String>();
			String taxType = clean(VTDXMLUtils.getXpathValue(nav, "./TAXTYPE/text()"));
			String gdh = clean(VTDXMLUtils.getXpathValue(nav, "./GSTDUTYHEAD/text()"));

			if (!taxType.isEmpty()) ex.put("tax_type", taxType);

			String head = dutyHead(taxType, gdh, l.getName(), l.getParentName());
			if (!head.isEmpty()) {
				ex.put("duty_head", head);
				// "name" means the head came from the ledger-name fallback; a head from
				// GSTDUTYHEAD or TAXTYPE VAT is marked "tally".
				ex.put("duty_head_source", (gdh.isEmpty() && !taxType.equalsIgnoreCase("VAT")) ? "name" : "tally");

				String rate = clean(VTDXMLUtils.getXpathValue(nav, "./RATEOFTAXCALCULATION/text()"));
				double r = NumberUtils.getNumericFromStr(rate);
				// A rate is stored only for tax-head ledgers, and only when the parsed value is
				// above zero.
				if (r > 0.0) ex.put("tax_rate", String.valueOf(r));
			}

			String reg = normalizeRegType(VTDXMLUtils.getXpathValue(nav, "./GSTREGISTRATIONTYPE/text()"));
			String dealer = normalizeRegType(VTDXMLUtils.getXpathValue(nav, "./VATDEALERTYPE/text()"));
			// prefer the GST registration type, fall back to the VAT dealer type
			if (!reg.isEmpty()) ex.put("reg_type", reg);
			else if (!dealer.isEmpty()) ex.put("reg_type", dealer);
			// The dealer type is stored on its own key even when the GST type filled reg_type.
			if (!dealer.isEmpty()) ex.put("vat_dealer_type", dealer);

			String cur = CurrencyCodes.toIso(
					clean(VTDXMLUtils.getXpathValue(nav, "./CURRENCYNAME/text()")));
			if (!cur.isEmpty()) {
				String base = CurrencyCodes.toIso(
						CompanyManager.searchByName(l.getTenantName()).getCurrency());
				// Both sides go through the same ISO mapping, and the currency is stored only when
				// it differs from the company's base currency.
				if (!cur.equals(base)) ex.put("ledger_currency", cur);
			}

			String vat = clean(l.getVatNo());
			if (!vat.isEmpty()) ex.put("vat_number", vat);

			// Nothing is written when no fact was found or the name is blank. Any exception is
			// logged here, so parse still returns the ledger.
			if (!ex.isEmpty() && l.getName() != null && !l.getName().trim().isEmpty())
				SyncExtras.put(l.getTenantName(), "ledger", l.getName(), ex);
		} catch (Exception e) {
			LOGGER.error("Error reading ledger tax facts [" + e.getMessage() + "]");
		}
	}
	
	/**
	 * Parses yyyyMMdd text with the shared formatter into epoch milliseconds at midnight in the
	 * default time zone; empty or unparseable text gives -1.
	 */
	private static Long extractDate(String txt) {
		Long val = -1L;
		if (!txt.equals("")) {
			try {
				Date dt = sdf.parse(txt);
				val = dt.getTime();
			} catch (ParseException e) {				
				val = -1L;
			}
			
		}
		
		return val ;
	}

}
