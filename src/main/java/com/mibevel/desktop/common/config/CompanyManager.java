/*
 * Static helpers over the local database tables DATA_LOAD_JOBS, VOUCHER_LOAD_QUEUE and
 * COMPANY_DETAILS. The status methods build maps or fill Company status counters from each job's
 * JSON result_data, and updateJobStatus writes counters back into that JSON. Companies are stored
 * as UTF-8 JSON in the cdata column and looked up by name, and every read path runs
 * normalizeCurrency, so callers see normalized currency codes. Failures are logged and swallowed,
 * so callers get partial maps, partial or empty lists, a blank Company or false instead of
 * exceptions. Apart from populateTallyCompanyStatusByName, which opens and closes its own
 * connection, the methods share the long-running local connection and never close it.
 */
package com.mibevel.desktop.common.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.ConnectionManager;
import com.mibevel.desktop.common.util.CurrencyCodes;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompanyManager {
	
	private static Log LOGGER = LogFactory.getLog(CompanyManager.class);

	/**
	 * Fixed length of codes from createShortCode: names with more words keep only this many
	 * initials, and shorter results are padded with '0'.
	 */
	private static final int SHORT_CODE_LENGTH = 4;
	
	/**
	 * Builds a tenant's load status from DATA_LOAD_JOBS: "stock", "ledger" and "voucher" each hold
	 * a status and crdata, and the three Boolean flags are true only when that job's row was
	 * found. The flags are added after the loop, so an exception inside it returns a map without
	 * them.
	 */
	@SuppressWarnings("resource")
	public static Map<String, Object> populateTallyCompanyStatusByName(String tenantName) {
		Map<String, Object> stock = new HashMap<String, Object>();
		Map<String, Object> ledger = new HashMap<String, Object>();
		Map<String, Object> voucher = new HashMap<String, Object>();
		Map<String, Object> rdata = new HashMap<String, Object>();
		
		Boolean ststatus = false;
		Boolean ltstatus = false;
		Boolean vstatus = false;
		
		try {
			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM DATA_LOAD_JOBS WHERE tenant_name=?");
			stmt.setString(1, tenantName);
			ResultSet rs = stmt.executeQuery();
			// Each job map is created once outside the loop, so a second row with the same job
			// name overwrites the first row's values.
			while (rs.next()) {
				String jn = rs.getString("name");
				if (jn.equals("stockDataLoadJob")) {
					stock.put("status", rs.getString("status"));
					stock.put("crdata", rs.getString("result_data"));
					
					ststatus = true;
					
					rdata.put("stock", stock);
				}
			
				if (jn.equals("ledgerDataLoadJob")) {
					ledger.put("status", rs.getString("status"));
					ledger.put("crdata", rs.getString("result_data"));				
					
					rdata.put("ledger", ledger);
					
					ltstatus = true;
				}
				
				if (jn.equals("voucherDataLoadJob")) {
					voucher.put("status", rs.getString("status"));
					
					List<Map<String, Object>> vlist = new ArrayList<Map<String, Object>>();
					
					// The counters are Doubles, so the map carries values like 3.0. Example: queue
					// rows complete/5, complete/7 and pending/4 give tdays 3.0, cdays 2.0, rdays
					// 1.0 and tvcnt 12.0, and tdays always equals cdays plus rdays.
					Double tday = 0D;
					Double rday = 0D;
					Double cday = 0D;
					
					Double tvcnt = 0D;
					
					// Runs on the same connection inside the job loop, once for each voucher job
					// row, with queue rows in date_stamp order.
					PreparedStatement stmtv = conn.prepareStatement("SELECT * FROM VOUCHER_LOAD_QUEUE where tenant_name=? ORDER BY date_stamp");
					stmtv.setString(1, tenantName);
					ResultSet rsv = stmtv.executeQuery();
					while (rsv.next()) {
						Map<String, Object> vdata = new HashMap<String, Object>();
						vdata.put("date", rsv.getString("date_txt"));
						vdata.put("vcnt", rsv.getString("vcnt"));
						vdata.put("status", rsv.getString("status"));

						tday ++;

						if (rsv.getString("status").equalsIgnoreCase("complete")) {
							// Only complete rows add to tvcnt. A non-numeric vcnt throws
							// NumberFormatException, which ends the whole scan in the outer catch.
							tvcnt = tvcnt + Double.parseDouble(rsv.getString("vcnt"));							
							cday ++;
						} else {
							rday ++;
						}
						
						vlist.add(vdata);
					}
					
					voucher.put("tvcnt", tvcnt);
					voucher.put("tdays", tday);
					voucher.put("cdays", cday);
					voucher.put("rdays", rday);
					
					voucher.put("crdata", vlist);
					
					vstatus = true;
					
					rdata.put("voucher", voucher);
				}			
			}
			
			rdata.put("ststatus", ststatus);
			rdata.put("ltstatus", ltstatus);
			rdata.put("vstatus", vstatus);
			
			rs.close();
			stmt.close();
			conn.close();
		} catch (Exception e) {
			LOGGER.error("Company status fetch error ["+ tenantName +"] with [" + e.getMessage() + "]");
		}
		
		return rdata;
	}

	/**
	 * Queries nothing: stock and ledger are "complete", voucher is "live" with an empty crdata
	 * list, and all three flags are true. The tenant name appears only in the error log.
	 */
	public static Map<String, Object> populateMibevelCompanyStatusByName(String tenantName) {
		Map<String, Object> stock = new HashMap<String, Object>();
		Map<String, Object> ledger = new HashMap<String, Object>();
		Map<String, Object> voucher = new HashMap<String, Object>();
		Map<String, Object> rdata = new HashMap<String, Object>();
		
		try {
			stock.put("status", "complete");
			rdata.put("stock", stock);
		
			ledger.put("status", "complete");
			rdata.put("ledger", ledger);
			
			voucher.put("status", "live");
			voucher.put("crdata", new ArrayList<Map<String,Object>>());
			rdata.put("voucher", voucher);
			
			rdata.put("ststatus", new Boolean(true));
			rdata.put("ltstatus", new Boolean(true));		
			rdata.put("vstatus", new Boolean(true));
			
		} catch (Exception e) {
			LOGGER.error("Company status fetch error ["+ tenantName +"] with [" + e.getMessage() + "]");
		}
		
		return rdata;
	}

	/**
	 * Same fixed status as the Mibevel variant except vstatus is false.
	 */
	public static Map<String, Object> populateDefaultCompanyStatusByName(String tenantName) {
		Map<String, Object> stock = new HashMap<String, Object>();
		Map<String, Object> ledger = new HashMap<String, Object>();
		Map<String, Object> voucher = new HashMap<String, Object>();
		Map<String, Object> rdata = new HashMap<String, Object>();
		
		try {
			stock.put("status", "complete");
			rdata.put("stock", stock);
		
			ledger.put("status", "complete");
			rdata.put("ledger", ledger);
			
			voucher.put("status", "live");
			voucher.put("crdata", new ArrayList<Map<String,Object>>());
			rdata.put("voucher", voucher);
			
			rdata.put("ststatus", new Boolean(true));
			rdata.put("ltstatus", new Boolean(true));		
			rdata.put("vstatus", new Boolean(false));
			
		} catch (Exception e) {
			LOGGER.error("Company status fetch error ["+ tenantName +"] with [" + e.getMessage() + "]");
		}
		
		return rdata;
	}
	
	/**
	 * Copies counters from each job's result_data JSON into company.getStatus(). Keys missing from
	 * the JSON leave the current value unchanged, and Jackson's intValue gives 0 for non-numeric
	 * nodes. The same Company is returned, including after an error.
	 */
	public static Company loadStatus(Company company) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			ObjectMapper jmapper = GlobalContext.jmapper;
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM DATA_LOAD_JOBS WHERE tenant_name=?");
			stmt.setString(1, company.getName());
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next()) {
				String jobName = rs.getString("name");
				String result = rs.getString("result_data");
				// A row whose result_data isn't valid JSON ends processing through the catch, so
				// later rows are not applied.
				JsonNode resultNode = jmapper.readTree(result);
				
				if (jobName.equals("ledgerDataLoadJob")) {
					JsonNode lcntNode = resultNode.get("lcnt");
					if (lcntNode != null)
						company.getStatus().setLcnt(lcntNode.intValue());					
					
					JsonNode lgcntNode = resultNode.get("lgcnt");
					if (lgcntNode != null)
						company.getStatus().setLgcnt(lgcntNode.intValue());
					
					JsonNode llNode = resultNode.get("ll");
						if (llNode != null)
							company.getStatus().setLl(llNode.intValue());					
				}
				
				if (jobName.equals("stockDataLoadJob")) {
					JsonNode sicntNode = resultNode.get("sicnt");
					if (sicntNode != null)
						company.getStatus().setSicnt(sicntNode.intValue());
					
					JsonNode sgcntNode = resultNode.get("sgcnt");
					if (sgcntNode != null)
						company.getStatus().setSgcnt(sgcntNode.intValue());
					
					JsonNode slNode = resultNode.get("sl");
						if (slNode != null)
							company.getStatus().setSl(slNode.intValue());					
				}
				
				if (jobName.equals("voucherDataLoadJob")) {
					JsonNode vcntNode = resultNode.get("vcnt");
					if (vcntNode != null)
						company.getStatus().setVcnt(vcntNode.intValue());
				}
			}
			
			rs.close();
			stmt.close();
			
		} catch (Exception e) {
			LOGGER.error("Error in loading company status [" + e.getMessage() + "] for [" + company.getName() + "]");
		}
		
		return company;
	}
	
	/**
	 * Sets one key in a job's result_data JSON and saves it. For voucherDataLoadJob an existing
	 * value is added to instead of replaced: stored "40" plus val 10 stores 50. It is
	 * synchronized, so two callers of this method can't read the same old total and lose an
	 * increment. If the job row is missing, nothing is written.
	 */
	public static synchronized void updateJobStatus(Company c, String jobName, String key, int val) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			ObjectMapper jmapper = GlobalContext.jmapper;
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM DATA_LOAD_JOBS WHERE tenant_name=? AND name=? LIMIT 1");
			stmt.setString(1, c.getName());
			stmt.setString(2, jobName);
			ResultSet rs = stmt.executeQuery();
			
			if (rs.next()) {
				long id = rs.getLong("id");	
				
				String resString = rs.getString("result_data");
				
				// The cast requires result_data to be a JSON object. An array or scalar throws
				// ClassCastException, which is logged and skipped.
				ObjectNode resultNode = (ObjectNode)jmapper.readTree(resString);
				
				JsonNode keyNode = resultNode.get(key);
				
				if (jobName.equals("voucherDataLoadJob") && keyNode != null) {
					String keyval = keyNode.asText();
					
					// asText and then parseInt accept whole numbers only. A stored 40 becomes
					// "40", but a value like 2.5 fails to parse and the update is abandoned.
					int cnt = Integer.parseInt(keyval);
					val = val + cnt;
				}
				
				resultNode.put(key, val);
				
				// create_date is assigned its own value, so the stored date stays as it was. Every
				// UPDATE on these tables in this class does the same.
				PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET result_data=?, create_date=create_date WHERE id=?");
				
				ps.setString(1, jmapper.writeValueAsString(resultNode));
				ps.setLong(2, id);
				ps.execute();
				ps.close();
			}
			
			rs.close();
			stmt.close();
			
		} catch (Exception e) {
			LOGGER.error("Error in updating company job status [" + e.getMessage() + "] for [" + c.getName() + "]");
		}
	}
	
	/**
	 * Searches only the in-memory connected companies from AppContext, not the database. The
	 * exact, case-sensitive match that comes first wins, and null means no match.
	 */
	public static Company resolveByName(String name) {
		List<Company> connectedCompanies = AppContext.INSTANCE.getConnectedCompanies();
		
		Iterator<Company> iterator = connectedCompanies.iterator();
		while (iterator.hasNext()) {
			Company company = iterator.next();
		
			if (company.getName().equals(name)) return company;
		}
		
		return null;
	}

	// ===== sync-status query helpers =====
	public static boolean isSyncPending(String cname) {
		// A row in state scheduled or error both count as pending. Query errors return false.
		boolean pending = false;
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement("SELECT name FROM COMPANY_DETAILS WHERE name=? AND (sync_status='scheduled' OR sync_status='error') LIMIT 1");
			stmt.setString(1, cname);
			ResultSet rs = stmt.executeQuery();
			pending = rs.next();
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Error checking company sync status [" + cname + "]", e);
		}
		return pending;
	}

	public static boolean isCloudRegistered(String cname) {
		// Null or blank names return false without a query.
		if (cname == null || cname.trim().isEmpty()) return false;
		boolean done = false;
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			// Requires sync_status complete and an oref above zero. oref is stored as text by
			// updateSyncStatus, so it is cast for the numeric comparison.
			PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM COMPANY_DETAILS WHERE name=? AND sync_status='complete' AND CAST(oref AS INTEGER) > 0 LIMIT 1");
			ps.setString(1, cname);
			ResultSet rs = ps.executeQuery();
			done = rs.next();
			rs.close();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Error checking company cloud registration [" + cname + "]", e);
		}
		return done;
	}

	/**
	 * Any cid other than -1 marks the row complete and stores the cid as text in oref. A cid of 0
	 * therefore gives a complete row that isCloudRegistered still reports as not registered.
	 */
	public static void updateSyncStatus(String cname, long cid) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps;
			// cid == -1L marks a failed sync
			if (cid != -1L) {
				ps = conn.prepareStatement("UPDATE COMPANY_DETAILS SET sync_status='complete', oref=?, create_date=create_date WHERE name=?");
				ps.setString(1, String.valueOf(cid));
				ps.setString(2, cname);
			} else {
				ps = conn.prepareStatement("UPDATE COMPANY_DETAILS SET sync_status='error', create_date=create_date WHERE name=?");
				ps.setString(1, cname);
			}
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Error updating company sync status [" + cname + "]", e);
		}
	}

	// ===== currency normalization =====
	// Resolves the company's currency to its canonical ISO code in memory.
	// Returns true when the value changed.
	public static boolean normalizeCurrency(Company c) {
		if (c == null) return false;
		String before = c.getCurrency();
		// An empty result from CurrencyCodes.toIso is treated as "no mapping", and the branch
		// below decides between defaulting and keeping the value.
		String iso = CurrencyCodes.toIso(before);
		if (iso.isEmpty()) {
			// No currency present → default to INR. An unmapped non-blank
			// value is left untouched.
			if (before == null || before.trim().isEmpty()) {
				iso = "INR";
			} else {
				return false;
			}
		}
		// A value that toIso maps to itself returns false without touching the company. A null or
		// blank currency becomes INR and returns true.
		if (iso.equals(before)) return false;
		c.setCurrency(iso);
		return true;
	}

	/**
	 * A null list is ignored, and null elements fall to the single-company overload, which returns
	 * false. The per-company change flags are discarded.
	 */
	public static void normalizeCurrency(List<Company> companies) {
		if (companies == null) return;
		for (Company c : companies) normalizeCurrency(c);
	}

	// Write the normalized currency back into the stored cdata JSON so the local row
	// self-heals (no-op when already canonical).
	private static void repairStoredCurrency(Connection conn, long cid, String iso) {
		try {
			try (PreparedStatement sel = conn.prepareStatement("SELECT cdata FROM COMPANY_DETAILS WHERE id=?")) {
				sel.setLong(1, cid);
				String cstr = null;
				try (ResultSet rs = sel.executeQuery()) {
					if (rs.next()) {
						InputStream cs = rs.getBinaryStream("cdata");
						if (cs != null) {
							cstr = IOUtils.toString(cs, "UTF-8");
							cs.close();
						}
					}
				}
				// A missing row or null cdata leaves nothing to repair.
				if (cstr == null) return;
				// Only the currency field of the stored JSON changes. Every other field in cdata
				// keeps its stored value, even when the in-memory Company differs.
				ObjectNode node = (ObjectNode) GlobalContext.jmapper.readTree(cstr);
				JsonNode cur = node.get("currency");
				if (cur != null && iso.equals(cur.asText())) return;
				node.put("currency", iso);
				// try-with-resources closes the statements here, but the shared connection passed
				// in stays open.
				try (PreparedStatement upd = conn.prepareStatement("UPDATE COMPANY_DETAILS SET cdata=?, create_date=create_date WHERE id=?")) {
					upd.setBinaryStream(1, IOUtils.toInputStream(GlobalContext.jmapper.writeValueAsString(node), "UTF-8"));
					upd.setLong(2, cid);
					upd.executeUpdate();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Error repairing stored company currency", e);
		}
	}

	// ===== persistence =====
	public static synchronized void persist(Company c) {
		// Normalize currency in memory before serialization
		normalizeCurrency(c);
		try {
			ObjectMapper jmapper = GlobalContext.jmapper;

			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();

			// Check if company exists
			PreparedStatement stmt = conn.prepareStatement("SELECT id FROM COMPANY_DETAILS WHERE name=? LIMIT 1");
			stmt.setString(1, c.getName());
			ResultSet rs = stmt.executeQuery();
			boolean exists = rs.next();
			// cid is null only when exists is false, and it reaches repairStoredCurrency only in
			// the else branch, so it is never unboxed while null.
			Long cid = exists ? rs.getLong("id") : null;
			rs.close();
			stmt.close();

			// If not exists, create new
			if (!exists) {
				String qry = "INSERT INTO COMPANY_DETAILS (name, src, cdata) VALUES (?,?,?)";
				PreparedStatement ps = conn.prepareStatement(qry);
				ps.setString(1, c.getName());
				ps.setString(2, c.getSource());
				// The stored JSON already carries the normalized currency, so a company with a
				// blank currency is inserted with INR.
				ps.setBinaryStream(3, IOUtils.toInputStream(jmapper.writeValueAsString(c), "UTF-8"));
				ps.executeUpdate();
				ps.close();
			} else {
				// Existing row: heal the stored currency in place
				repairStoredCurrency(conn, cid, c.getCurrency());
			}
		} catch (Exception e) {
			LOGGER.error("Error persisting company data", e);
		}
	}

	/**
	 * Deletes a single row found by name (LIMIT 1). With duplicate names, the other rows remain.
	 */
	public static void remove(Company c) {
		try {
			// Find the company by name
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement("SELECT id FROM COMPANY_DETAILS WHERE name=? LIMIT 1");
			stmt.setString(1, c.getName());
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				long cid = rs.getLong("id");
				// Delete the company
				String qry = "DELETE FROM COMPANY_DETAILS WHERE id=?";
				PreparedStatement ps = conn.prepareStatement(qry);
				ps.setLong(1, cid);
				ps.executeUpdate();
				ps.close();
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Error removing company data", e);
		}
	}
	
	/**
	 * Picks the highest-id row for the name, so the newest duplicate wins. When no row or no cdata
	 * is found, or an error occurs, it returns a new empty Company rather than null.
	 */
	public static Company searchByName(String name) {
		Company fetchedCompany = new Company();
		try {
			ObjectMapper jmapper = GlobalContext.jmapper;
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement("SELECT id,cdata FROM COMPANY_DETAILS WHERE name=? ORDER BY id DESC LIMIT 1");
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				InputStream cstream = rs.getBinaryStream("cdata");
				if (cstream != null) {
					String cstr = IOUtils.toString(cstream, "UTF-8");
					fetchedCompany = jmapper.readValue(cstr, Company.class);
					// The row's id overrides any id inside the stored JSON.
					fetchedCompany.setId(rs.getLong("id"));
					// The currency is normalized only in memory, and the stored row is unchanged
					// until persist repairs it.
					normalizeCurrency(fetchedCompany);
					cstream.close();
				}
			}
			
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Error in fetching company data by name", e);
		}
		return fetchedCompany;
	}
	
	/**
	 * Returns only rows whose src is 'tally' and skips rows with null cdata. One unparsable row
	 * stops the scan and returns the companies read so far.
	 */
	public static List<Company> searchTally() {
		List<Company> companies = new ArrayList<Company>();
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT id,cdata FROM COMPANY_DETAILS WHERE src = 'tally'");
			while (rs.next()) {
				InputStream cstream = rs.getBinaryStream("cdata");
				if (cstream != null) {
					String cstr = IOUtils.toString(cstream, "UTF-8");
					Company fetchedCompany = GlobalContext.jmapper.readValue(cstr, Company.class);
					fetchedCompany.setId(rs.getLong("id"));
					normalizeCurrency(fetchedCompany);
					companies.add(fetchedCompany);
					cstream.close();
				}
			}
			
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Error in fetching local company data", e);
		}
		return companies;
	}
	
	/**
	 * By SQL comparison rules, a row with null src matches neither this query nor searchTally's,
	 * so it shows up only in searchAll.
	 */
	public static List<Company> searchLocal() {
		List<Company> companies = new ArrayList<Company>();
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT id,cdata FROM COMPANY_DETAILS WHERE src <> 'tally'");
			while (rs.next()) {
				InputStream cstream = rs.getBinaryStream("cdata");
				if (cstream != null) {
					String cstr = IOUtils.toString(cstream, "UTF-8");
					Company fetchedCompany = GlobalContext.jmapper.readValue(cstr, Company.class);
					fetchedCompany.setId(rs.getLong("id"));
					normalizeCurrency(fetchedCompany);
					companies.add(fetchedCompany);
					cstream.close();
				}
			}
			
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Error in fetching local company data", e);
		}
		return companies;
	}
	
	/**
	 * Reads every row regardless of src, with the same null-cdata skipping and stop-on-error
	 * behavior as searchTally.
	 */
	public static List<Company> searchAll() {
		List<Company> companies = new ArrayList<Company>();
		
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT id,cdata FROM COMPANY_DETAILS");
			while (rs.next()) {
				InputStream cstream = rs.getBinaryStream("cdata");
				if (cstream != null) {
					String cstr = IOUtils.toString(cstream, "UTF-8");
					Company fetchedCompany = GlobalContext.jmapper.readValue(cstr, Company.class);
					fetchedCompany.setId(rs.getLong("id"));
					normalizeCurrency(fetchedCompany);
					companies.add(fetchedCompany);
					cstream.close();
				}
			}
			
			rs.close();
			stmt.close();
		} catch (Exception e) {
			LOGGER.error("Error in fetching company data", e);
		}
		
		return companies;
	}
	
	/**
	 * Removes everything but ASCII letters and spaces, then takes the first letter of up to four
	 * words, upper-cases them and pads with '0'. Examples: "Acme Trading Co." becomes "ATC0", and
	 * "Alpha Beta Gamma Delta Epsilon" becomes "ABGD".
	 */
	public static String createShortCode(String cname) {
		String scode = "";
		
		String fcname = cname.replaceAll("[^\\p{Alpha} ]", "");
		String[] cnameArr = fcname.split(" ");
		for (int i = 0; i < cnameArr.length; i++) {
			String cpname = cnameArr[i];
			if (scode.length() < SHORT_CODE_LENGTH) {
				// Every token must be non-empty. A leading or doubled space, or a name that
				// reduces to "", yields an empty token, and charAt(0) then throws
				// StringIndexOutOfBoundsException to the caller.
				scode = scode + cpname.charAt(0);
			}
		}
		
		scode = scode.toUpperCase();
		
		int slen = scode.length();
		if (slen < SHORT_CODE_LENGTH) {
			int diff = SHORT_CODE_LENGTH - slen;
			for (int i = 0; i < diff; i++) {
				scode = scode.concat("0");
			}
		}
		
		return scode;
	}
	
	// convenience method
	public static void updateCompany(Company c) {
		persist(c);
		try (PreparedStatement ps = ActiveConnectionFactory.getLongRunningLocalConnection().prepareStatement("UPDATE COMPANY_DETAILS SET cdata=?, create_date=create_date WHERE name=?")) {
			ps.setBinaryStream(1, IOUtils.toInputStream(GlobalContext.jmapper.writeValueAsString(c), "UTF-8"));
			ps.setString(2, c.getName());
			ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.error("Error updating company data", e);
		}
		// The config refresh runs even when the update above failed, because the catch only logs.
		ConfigManager.update();
	}
}
