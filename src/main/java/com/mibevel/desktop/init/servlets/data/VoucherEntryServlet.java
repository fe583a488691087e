/*
 * Takes a voucher posted as JSON from the local entry screen, builds a Voucher with its ledger and
 * stock lines, and queues it in ERP_UPDATES through ERPUpdateLogger for later sync to Tally.
 * doPost first checks the active company and resolves the type through TYPES. It then makes two
 * passes: ledger lines, where missing ledgers are created by ensureLedger and the first
 * inventory-group ledger is held aside as the allocation, and, when items are sent, stock lines
 * built with ensureItem, whose total must match the allocation line. The header amount comes from
 * the first kept ledger line. The number from VoucherNumberingUtils is moved past numbers already
 * queued by freeNumber. Every path through doPost answers HTTP 200 with a JSON status of success
 * or failure.
 */
package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.erp.updates.ERPUpdateLogger;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.util.VoucherNumberingUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Local desktop voucher entry. Posts are queued into ERP_UPDATES so they sync
 * to Tally asynchronously.
 */
public class VoucherEntryServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Log LOGGER = LogFactory.getLog(VoucherEntryServlet.class);

	/** Header types handled by this local entry screen. */
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		// Keys are lowercase because the request's ttype is lowercased before lookup; the values
		// are the exact names the rest of this class compares with equals.
		TYPES.put("sales", "Sales");
		TYPES.put("purchase", "Purchase");
		TYPES.put("payment", "Payment");
		TYPES.put("receipt", "Receipt");
		TYPES.put("credit note", "Credit Note");
		TYPES.put("debit note", "Debit Note");
		TYPES.put("journal", "Journal");
		TYPES.put("contra", "Contra");
	}

	/**
	 * Rounds half up to two decimals through Math.round on hundredths, e.g. 10.006 becomes 1000.6,
	 * then 1001, then 10.01.
	 */
	private static double round2(double v) {
		return Math.round(v * 100.0) / 100.0;
	}

	/**
	 * Returns "" rather than null for absent or JSON-null fields, so callers test with equals("").
	 */
	private static String text(JsonNode n, String field) {
		JsonNode v = n.get(field);
		return (v == null || v.isNull()) ? "" : v.asText("").trim();
	}

	/** Is this ledger the single allocation ledger for the voucher type? */
	private static boolean isInventoryLedger(String type, Ledger l) {
		// The parent group is matched after trimming and lowercasing. Only Sales, Credit Note,
		// Purchase and Debit Note can have an allocation ledger; other types return false, so any
		// items sent with them fail the later allocation check.
		String pn = l.getParentName() == null ? "" : l.getParentName().trim().toLowerCase();
		if (type.equals("Sales") || type.equals("Credit Note")) {
			return pn.equals("sales accounts");
		} else if (type.equals("Purchase") || type.equals("Debit Note")) {
			return pn.equals("purchase accounts");
		}
		return false;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, Object> rmap = new HashMap<String, Object>();
		ObjectMapper mapper = new ObjectMapper();

		try {
			StringBuilder sb = new StringBuilder();
			// Lines are joined without separators, which keeps the JSON valid because raw newlines
			// can only appear as whitespace between tokens.
			BufferedReader br = new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			JsonNode tr = mapper.readTree(sb.toString());
			AppContext ctxt = AppContext.INSTANCE;

			Company company = ctxt.getActiveCompany();
			// Throwing here, as elsewhere in the try block, is turned into a failure response
			// carrying the exception message.
			if (company == null || !"tally".equalsIgnoreCase(company.getSource())) {
				throw new Exception("Select a Tally company first");
			}
			String cname = company.getName();

			// Lookup is case-insensitive, so "SALES" and "sales" both resolve; an unlisted type
			// gives null.
			String type = TYPES.get(text(tr, "ttype").toLowerCase());
			if (type == null) {
				throw new Exception("Unknown voucher type [" + text(tr, "ttype") + "]");
			}
			// The date must be dd-MM-yyyy or parse throws. The default lenient parsing rolls an
			// out-of-range day into the next month.
			Date date = new SimpleDateFormat("dd-MM-yyyy").parse(text(tr, "tdate"));
			String dateTxt = new SimpleDateFormat("yyyyMMdd").format(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			/* pass 1 - ledger entries, with the allocation ledger held aside */
			List<VoucherLedgerEntry> lentries = new ArrayList<VoucherLedgerEntry>();
			Ledger allocation = null;
			// Items only count when the array is present and non-empty; the allocation ledger is
			// held aside only in that case.
			boolean hasItems = tr.has("items") && tr.get("items").size() > 0;
			double partyAmt = 0;
			for (JsonNode ln : tr.get("ledgers")) {
				String name = text(ln, "name");
				double amt = round2(ln.get("amt").asDouble());
				Ledger lm = ensureLedger(ln, name, cname, ctxt.getAgentCode());
				// Only the first ledger of the matching group becomes the allocation and is left
				// out of lentries; later ledgers of that group stay ordinary lines.
				if (hasItems && allocation == null && isInventoryLedger(type, lm)) {
					allocation = lm;
					continue;
				}
				VoucherLedgerEntry vle = new VoucherLedgerEntry();
				vle.setName(lm.getName());
				vle.setCode(Sha1Hex.makeSHA1Hash(lm.getName()));
				vle.setDisplayName(lm.getName());
				vle.setParentName(lm.getParentName());
				vle.setTenantName(cname);
				vle.setAmt(amt);
				vle.setType(type);
				vle.setTtype(type);
				vle.setTdateTxt(dateTxt);
				vle.setTdateStamp(date.getTime());
				vle.setTstatus("active");
				// The sign of the sent amount decides the flag: -500 gives "Yes", 500 gives "No".
				vle.setDeemedPositive(amt < 0 ? "Yes" : "No");
				lentries.add(vle);
				// The header amount is the absolute amount of the first kept line, so if the
				// allocation ledger is listed first, the next ledger supplies it.
				if (lentries.size() == 1) {
					partyAmt = Math.abs(amt);
				}
			}

			if (hasItems && allocation == null) {
				throw new Exception("Items need a " + (type.equals("Sales") || type.equals("Credit Note") ? "Sales" : "Purchase")
						+ " Accounts ledger line for a " + type + " voucher");
			}

			/* pass 2 - inventory entries */
			List<VoucherStockEntry> stentries = new ArrayList<VoucherStockEntry>();
			double itemTotal = 0;
			if (hasItems) {
				for (JsonNode in : tr.get("items")) {
					String name = text(in, "name");
					StockItem si = ensureItem(in, name, cname, ctxt.getAgentCode());
					// The item amount is made absolute, then signed by type: Sales and Debit Note
					// stay positive and flow out, Purchase and Credit Note turn negative and flow
					// in. For example, -250.456 on a Purchase becomes 250.46, stored as -250.46.
					double amt = round2(Math.abs(in.get("amt").asDouble()));
					double signed = (type.equals("Sales") || type.equals("Debit Note")) ? amt : -amt;
					// A missing, null or zero quantity becomes 1, so the rate equals the amount;
					// amount 300 with qty 4 gives rate 75.
					double qty = (in.get("qty") == null || in.get("qty").isNull()) ? 1 : Math.abs(in.get("qty").asDouble());
					if (qty == 0) {
						qty = 1;
					}
					VoucherStockEntry vse = new VoucherStockEntry();
					vse.setName(si.getName());
					vse.setCode(Sha1Hex.makeSHA1Hash(si.getName()));
					vse.setParentName(si.getParentName());
					vse.setUnit(si.getUnit());
					vse.setTenantName(cname);
					vse.setQty(qty);
					vse.setRate(round2(amt / qty));
					vse.setBaseRate(round2(amt / qty));
					vse.setAmt(signed);
					vse.setNamt(signed);
					vse.setBaseAmt(signed);
					vse.setGname("Main Location");
					vse.setGflow((type.equals("Sales") || type.equals("Debit Note")) ? "out" : "in");
					vse.setTtype(type);
					vse.setTdateTxt(dateTxt);
					vse.setTdateStamp(date.getTime());
					vse.setTstatus("active");
					stentries.add(vse);
					// Sums unsigned amounts, matching the absolute allocation amount it is checked
					// against.
					itemTotal += amt;
				}
				// Allows under one cent of difference against the allocation line's raw amount.
				// Items of 100.00 and 50.005 round to 150.01; against an allocation of 150 the gap
				// is 0.01, so the voucher is rejected.
				if (Math.abs(round2(itemTotal) - Math.abs(allocationAmount(tr, allocation, cname))) >= 0.01) {
					throw new Exception("Item total [" + round2(itemTotal) + "] must equal the " + allocation.getName()
							+ " amount");
				}
			}

			/* voucher header */
			Voucher v = new Voucher();
			String uuid = UUID.randomUUID().toString();
			v.setRemoteId(uuid);
			// The number starts empty. After createNumber runs, the voucher's current number is
			// passed through freeNumber.
			v.setNumber("");
			v.setType(type);
			v.setDateTxt(dateTxt);
			v.setDateStamp(date.getTime());
			// Calendar months are zero-based, hence the +1.
			v.setMonth(cal.get(Calendar.MONTH) + 1);
			v.setYear(cal.get(Calendar.YEAR));
			v.setNarration(text(tr, "narration"));
			v.setTenantName(cname);
			v.setSource(ctxt.getAgentCode());
			v.setStatus("active");
			v.setWfstatus("created");
			v.setSyncStatus("scheduled");
			v.setLentries(lentries);
			v.setStentries(stentries);
			// An empty Ledger stands in when there is no allocation, so the header never carries
			// null.
			v.setAllocationLedger(allocation != null ? allocation : new Ledger());
			v.setLcnt(lentries.size());
			v.setScnt(stentries.size());
			v.setAmt(partyAmt);
			v.setNamt(partyAmt);
			VoucherNumberingUtils.createNumber(v);
			v.setNumber(freeNumber(v.getNumber()));
			// There must be at least one non-allocation ledger line; otherwise get(0) throws and
			// the request answers failure.
			v.setLedgerName(lentries.get(0).getName());
			v.setLedgerCode(lentries.get(0).getCode());
			v.setLedgerDisplayName(lentries.get(0).getName());

			// A null or negative queue id is treated as a failed insert.
			Long qid = ERPUpdateLogger.addVoucherUpdate(v, "");
			if (qid == null || qid < 0) {
				throw new Exception("Could not queue the voucher for Tally");
			}

			rmap.put("status", "success");
			rmap.put("number", v.getNumber());
			rmap.put("type", type);
			LOGGER.info("Entry voucher queued for Tally [" + type + "] num [" + v.getNumber() + "] ledgers ["
					+ lentries.size() + "] items [" + stentries.size() + "]");
		} catch (Exception e) {
			LOGGER.error("Entry voucher failed [" + e.getMessage() + "]");
			rmap.put("status", "failure");
			rmap.put("message", e.getMessage());
		}

		// The outcome is carried in the JSON status, not the HTTP code.
		resp.setStatus(200);
		resp.setContentType("application/json");
		resp.getWriter().print(mapper.writeValueAsString(rmap));
	}

	/**
	 * Returns 0 for absent or JSON-null fields, and asDouble(0) also gives 0 for non-numeric text.
	 */
	private static double num(JsonNode n, String field) {
		JsonNode v = n.get(field);
		return (v == null || v.isNull()) ? 0 : v.asDouble(0);
	}

	/** Registry-safe auto-numbering: step past number sequences already queued. */
	private static boolean numberQueued(String number) {
		try {
			// Matches queued voucher updates whose serialized content contains the exact text
			// "number":"<number>".
			PreparedStatement ps = ActiveConnectionFactory.getLongRunningLocalConnection()
					.prepareStatement("SELECT id FROM ERP_UPDATES WHERE name='VOUCHER_UPDATE' AND CAST(content AS TEXT) LIKE ? LIMIT 1");
			ps.setString(1, "%\"number\":\"" + number + "\"%");
			ResultSet rs = ps.executeQuery();
			boolean found = rs.next();
			rs.close();
			ps.close();
			return found;
		} catch (Exception e) {
			LOGGER.error("Error checking queued voucher numbers [" + e.getMessage() + "]");
			// A query error counts as not queued, so numbering carries on with the candidate.
			return false;
		}
	}

	/**
	 * Treats the last three characters as the sequence. "ABC007" splits into "ABC" and 7; while a
	 * candidate is queued it tries ABC008, ABC009 and so on. Past 999 the sequence formats as four
	 * digits, and a number shorter than three characters makes substring throw.
	 */
	private static String freeNumber(String number) {
		String prefix = number.substring(0, number.length() - 3);
		int seq = Integer.parseInt(number.substring(number.length() - 3));
		String candidate = number;
		while (numberQueued(candidate)) {
			candidate = prefix + new DecimalFormat("000").format(++seq);
		}
		return candidate;
	}

	/**
	 * An id of -1 means the registry has no such ledger. A new one is created under "Suspense A/c"
	 * when no parent is given, processed, and reloaded to confirm it exists; if it is still
	 * missing, this throws.
	 */
	private static Ledger ensureLedger(JsonNode ln, String name, String cname, String source) throws Exception {
		Ledger lm = LedgerManager.loadByName(name, cname);
		if (lm.getId() != -1L) {
			return lm;
		}
		Ledger l = new Ledger();
		l.setName(name);
		String parent = text(ln, "parent_name");
		l.setParentName(parent.equals("") ? "Suspense A/c" : parent);
		l.setTenantName(cname);
		l.setMailingName(name);
		l.setAddress(text(ln, "address"));
		l.setState(text(ln, "state"));
		l.setPincode(text(ln, "pincode"));
		// Country is set only when sent, leaving the Ledger's own default otherwise.
		if (!text(ln, "country").equals("")) {
			l.setCountry(text(ln, "country"));
		}
		l.setPhone(text(ln, "phone"));
		l.setEmail(text(ln, "email"));
		l.setGstNo(text(ln, "gst_number"));
		l.setSource(source);
		l.setStatus("active");
		l.setSyncStatus("scheduled");
		LedgerProcessor.process(l, true);
		lm = LedgerManager.loadByName(name, cname);
		if (lm.getId() == -1L) {
			throw new Exception("Ledger [" + name + "] could not be created");
		}
		LOGGER.info("Entry created missing ledger [" + name + "] under [" + l.getParentName() + "]");
		return lm;
	}

	/**
	 * Treats both a null result and id -1 as not found, then creates the item with "Nos" as the
	 * default unit and reloads it to confirm.
	 */
	private static StockItem ensureItem(JsonNode in, String name, String cname, String source) throws Exception {
		StockItem si = StockManager.loadByName(name, cname);
		if (si != null && si.getId() != -1L) {
			return si;
		}
		StockItem n = new StockItem();
		n.setName(name);
		n.setParentName(text(in, "parent_name"));
		String unit = text(in, "unit");
		n.setUnit(unit.equals("") ? "Nos" : unit);
		// One gst_percent feeds every tax field: 18 gives IGST 18, CGST 9 and SGST 9, and GST
		// applies only when the percent is above 0.
		n.setGstPercent(num(in, "gst_percent"));
		n.setGstHsn(text(in, "gst_hsn"));
		n.setGstApplicable(num(in, "gst_percent") > 0 ? "Yes" : "No");
		n.setIgstPercent(num(in, "gst_percent"));
		n.setCgstPercent(num(in, "gst_percent") / 2);
		n.setSgstPercent(num(in, "gst_percent") / 2);
		n.setMrp(num(in, "mrp"));
		n.setSaleRate(num(in, "sale_rate"));
		n.setRate(num(in, "sale_rate"));
		n.setPurchaseRate(num(in, "purchase_rate"));
		n.setSku(text(in, "sku"));
		n.setTenantName(cname);
		n.setSource(source);
		n.setStatus("active");
		n.setSyncStatus("scheduled");
		StockProcessor.process(n);
		si = StockManager.loadByName(name, cname);
		if (si != null && si.getId() != -1L) {
			LOGGER.info("Entry created missing item [" + name + "] under [" + n.getParentName() + "]");
			return si;
		}
		throw new Exception("Item [" + name + "] could not be created");
	}

	/** Amount of the identified allocation ledger line, for the item-total check. */
	private static double allocationAmount(JsonNode tr, Ledger allocation, String cname) {
		for (JsonNode ln : tr.get("ledgers")) {
			if (LedgerManager.loadByName(text(ln, "name"), cname).getName().equals(allocation.getName())) {
				return ln.get("amt").asDouble();
			}
		}
		return 0;
	}
}
