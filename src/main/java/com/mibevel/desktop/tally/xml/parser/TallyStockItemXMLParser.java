package com.mibevel.desktop.tally.xml.parser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.XMLUtils;
import com.mibevel.desktop.common.util.NumberUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.util.TallyIdentity;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads Tally stock item XML into StockItems, one per STOCKITEM node under
 * /ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE.
 */
public class TallyStockItemXMLParser {
	
	private static Log LOGGER = LogFactory.getLog(TallyStockItemXMLParser.class);
	/**
	 * Shared by every call; parses APPLICABLEFROM and formats activeFrom in the same eight-digit
	 * year-month-day form.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Never throws: any exception ends parsing and the items built so far are returned, so the
	 * list may be partial.
	 */
	public List<StockItem> parseFromXMLString(String input, String tenantName) {
		List<StockItem> stockList = new ArrayList<>();
		try {
			String xml = XMLUtils.stripInvalidXMLCharacters(input);
			VTDGen vg = new VTDGen();
			vg.setDoc(xml.getBytes(StandardCharsets.UTF_8));
			vg.parse(false);
			AutoPilot ap = new AutoPilot(vg.getNav());
			ap.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE/STOCKITEM");

			while (ap.evalXPath() != -1) {
				VTDNav nav = ap.getNav();
				// The matching pop at the end of the body restores the cursor so evalXPath resumes
				// from this item.
				nav.push();
				StockItem si = new StockItem();
				String name = VTDXMLUtils.getAttributeValue(nav, "NAME");
				si.setName(name);
				// The code is the SHA-1 of the name, so equal names always give equal codes; the
				// parent code below works the same way.
				si.setCode(Sha1Hex.makeSHA1Hash(si.getName()));
				
				// remote id
				si.setRemoteId(TallyIdentity.read(nav));
				
				// parent name
				String erpParentName = VTDXMLUtils.getXpathValue(nav, ".//PARENT/text()");
				si.setParentName(erpParentName);
				String description = VTDXMLUtils.getXpathValue(nav, ".//DESCRIPTION/text()");
				// A description may carry "//PN//" followed by JSON; only the text before it is
				// kept as the description, and only the part right after it is read as JSON.
				String [] dsplit = description.split("//PN//");
				if (dsplit.length > 1) {
					
					si.setDescription(dsplit[0]);
					
					// Extract the source from json (if any)
					try {
						ObjectMapper mapper = new ObjectMapper();
						mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
						mapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
						JsonNode jnode = mapper.readTree(dsplit[1]);
						
						JsonNode srcNode = jnode.get("src");
						if (srcNode != null) {
							// Ok source exists here
							si.setSource(srcNode.asText());
						}
					} catch (Exception e) {}
				} else {
					si.setDescription(description);
				}
				si.setParentCode(Sha1Hex.makeSHA1Hash(si.getParentName()));
				// units
				si.setUnit(VTDXMLUtils.getXpathValue(nav, ".//BASEUNITS/text()"));
				
				
				// Purchase rate
				AutoPilot prap = new AutoPilot(nav.cloneNav()); // Cloning here as we don't 
				// want to traverse the children and children!
				prap.selectXPath(".//STANDARDCOSTLIST.LIST");
				// Each matching list overwrites the purchase rate, so the last one wins.
				while (prap.evalXPath() != -1) {
					VTDNav prnav = prap.getNav();
					prnav.push();
					String txtval = VTDXMLUtils.getXpathValue(prnav, ".//RATE/text()").trim();
					si.setPurchaseRate(NumberUtils.getNumericFromStr(txtval));
					prnav.pop();
				}
				
				// Sale rate
				AutoPilot srap = new AutoPilot(nav.cloneNav()); // Cloning here as we don't 
				// want to traverse the children and children!
				srap.selectXPath(".//STANDARDPRICELIST.LIST");
				// As with the cost list, the last price list wins, and rate follows the sale rate.
				while (srap.evalXPath() != -1) {
					VTDNav srnav = srap.getNav();
					srnav.push();
					String txtval = VTDXMLUtils.getXpathValue(srnav, ".//RATE/text()").trim();
					si.setSaleRate(NumberUtils.getNumericFromStr(txtval));
					si.setRate(si.getSaleRate()); // rate = sale rate
					srnav.pop();
				}
				
				// MRP
				AutoPilot mrpap = new AutoPilot(nav.cloneNav()); // Cloning here as we don't 
				// want to traverse the children and children!
				mrpap.selectXPath(".//MRPDETAILS.LIST");
				// The MRP left on the item is whatever the last inner iteration reads.
				while (mrpap.evalXPath() != -1) {
					VTDNav mrpnav = mrpap.getNav();
					mrpnav.push();
					
					AutoPilot mrprdap = new AutoPilot(mrpnav.cloneNav()); // Cloning here
					mrprdap.selectXPath(".//MRPRATEDETAILS.LIST");
					while (mrprdap.evalXPath() != -1) {
						VTDNav mrprdnav = mrprdap.getNav();
						mrprdnav.push();
						String txtval = VTDXMLUtils.getXpathValue(mrpnav, ".//MRPRATE/text()").trim();
						si.setMrp(NumberUtils.getNumericFromStr(txtval));
						mrprdnav.pop();
					}
					
					mrpnav.pop();
				}
				
				// Make sure these are non zero
				if (si.getSaleRate() == 0 && si.getMrp() != 0) {
					si.setSaleRate(si.getMrp());
				}
				
				if (si.getMrp() == 0) {
					si.setMrp(si.getSaleRate());
				}
				
				if (si.getPurchaseRate() == 0) {
					si.setPurchaseRate(si.getSaleRate());
				}
				
				if (si.getSaleRate() == 0) {
					si.setRate(si.getPurchaseRate()); // rate = purchase rate
				} else {
					si.setRate(si.getSaleRate()); // rate = sale rate
				}
				
				// Check for gst details to save
				int cgstp = 0;
				int sgstp = 0;
				int igstp = 0;
				AutoPilot apGstRates = new AutoPilot(nav.cloneNav()); // Cloning here as we don't 
				// want to traverse the children and children!
				apGstRates.selectXPath(".//GSTDETAILS.LIST");
				while (apGstRates.evalXPath() != -1) {
					VTDNav gstdnav = apGstRates.getNav();
					gstdnav.push();
					
					// Is GST applicable?
					String gstFrom = VTDXMLUtils.getXpathValue(gstdnav, ".//APPLICABLEFROM/text()").trim();
					// Each GST details list overwrites applicability, so the last one wins. An
					// unparseable date throws and ends the whole parse.
					if (!gstFrom.equals("")) {
						Date gadt = sdf.parse(gstFrom); // Parse the date
						si.setGstApplicableDate(gstFrom);
						si.setGaDate(gadt.getTime());
						si.setGstApplicable("Yes");
					} else {
						si.setGstApplicable("No");
					}
					
					// result of HSN extraction
					String hsnCode = VTDXMLUtils.getXpathValue(gstdnav, ".//HSNCODE/text()").trim();
					if (!hsnCode.equals("")) {
						si.setGstHsn(hsnCode);
					}
					
					//Look for state applicability
					AutoPilot stwdap = new AutoPilot(gstdnav.cloneNav()); // Cloning here
					stwdap.selectXPath(".//STATEWISEDETAILS.LIST/RATEDETAILS.LIST");
					while (stwdap.evalXPath() != -1) {
						VTDNav swnav = stwdap.getNav();
						swnav.push();
						
						// GST duty head of this rate detail
						String ghead = VTDXMLUtils.getXpathValue(swnav, ".//GSTRATEDUTYHEAD/text()").trim();
						// Head names are matched case-insensitively; the sgstp, cgstp and igstp ==
						// 0 guards keep the first non-zero rate seen for each head.
						if (!ghead.equals("")) {
							// Check for SGST
							if ((ghead.equalsIgnoreCase("sgst") 
									|| ghead.equalsIgnoreCase("sgst/utgst")
									|| ghead.equalsIgnoreCase("state tax")) 
									&& sgstp == 0) {
								try {
									int pval = Integer.parseInt(VTDXMLUtils.getXpathValue(swnav, ".//GSTRATE/text()").trim());
									sgstp = pval;
								} catch (Exception e) {
									// Ignore p val
								}
							}  
							
							// Check for CGST
							if ((ghead.equalsIgnoreCase("cgst") 
									|| ghead.equalsIgnoreCase("central tax")) && cgstp == 0) {
								try {
									int pval = Integer.parseInt(VTDXMLUtils.getXpathValue(swnav, ".//GSTRATE/text()").trim());
									cgstp = pval;
								} catch (Exception e) {
									// Ignore p val
								}
							} 
							
							// Check for IGST
							if ((ghead.equalsIgnoreCase("igst") 
									|| ghead.equalsIgnoreCase("integrated tax")) 
									&& igstp == 0) {
								try {
									int pval = Integer.parseInt(VTDXMLUtils.getXpathValue(swnav, ".//GSTRATE/text()").trim());
									igstp = pval;
								} catch (Exception e) {
									// Ignore p val
								}
							}
						}
						
						
						swnav.pop();
					} // state applicability WHILE ends
					
					gstdnav.pop();
				} // GSTDETAILS in XML WHILE ends
				
				
				// IGST supercedes everything!
				if (igstp != 0) {
					si.setGstPercent(igstp);
				} else {
					si.setGstPercent(sgstp + cgstp);
				}
				
				// Active from 10 years in the past
				Calendar year = Calendar.getInstance();
				year.add(Calendar.YEAR, -10);
				Date dt = year.getTime();
				si.setActiveFrom(sdf.format(dt));
				
				// Set desired tenant
				si.setTenantName(tenantName);
				
				// work done, add to stack
				stockList.add(si);
				nav.pop();
			}
			
			ap = null;
		
			vg = null;
			xml = null;
			input = null;
			
		} catch (Exception e) {
			LOGGER.error("Error in stock xml parsing", e);
		}
		
		return stockList;
	}
	
	/**
	 * Replaces every literal "&#4" with a space, including the start of longer references: "&#45;"
	 * becomes " 5;".
	 */
	public static String stripInvalidXmlCharacters(String input) throws IOException {
		String clean = input.replaceAll("&#4", " ");
		return clean;
	}

}
