/*
 * Archives vouchers into a local SQL register and reads them back by criteria. The register has a
 * header row in transaction_def, one row per ledger and stock entry in transaction_ledger and
 * transaction_item, and tally-category attributes in transaction_attribute. Writing goes through
 * logOn, which looks up any existing row by remote id. It keeps that row when its content
 * signature still matches; otherwise it deletes the old rows and inserts the header, the entries,
 * the currency stamp and the attributes, in that order. Tenant ref and type are filled in from the
 * active licence payload and the tenant ref store. A set of private helpers recomputes stock
 * amounts and normalises amount signs by voucher type.
 */
package com.mibevel.desktop.tally.data.registry;

import com.fasterxml.jackson.databind.JsonNode;
import com.mibevel.common.model.Attribute;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.config.TenantRefStore;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.licence.LicenceManager;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.common.util.NumberUtils;
import com.mibevel.desktop.util.LedgerMasterGap;
import com.mibevel.desktop.util.TextUtils;
import com.mibevel.desktop.util.VoucherTypes;
import com.mibevel.desktop.util.VoucherUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

public class TransactionManager {

	private static Log LOGGER = LogFactory.getLog(TransactionManager.class);

	/**
	 * Rounds the exact binary value of the double to two decimals, half-even, and prints it
	 * without exponent (12.5 becomes "12.50"), so signature parts compare amounts as fixed text.
	 */
	private static String money(double d) {
		return new BigDecimal(d).setScale(2, RoundingMode.HALF_EVEN).toPlainString();
	}

	/**
	 * Maps null to the empty string and trims otherwise, so a missing value and a blank one give
	 * the same signature part and "null" never appears in it.
	 */
	private static String nz(String s) {
		return s == null ? "" : s.trim();
	}

	// voucher value signature over its content-relevant fields and entries
	private static String signature(Voucher v) {
		// One part per ledger entry ("L|name|amt"), stock entry ("S|name|qty|amt|gname") and
		// tally-category attribute ("A|name|value"). Fields not listed here and below, such as
		// ids, tenant ref or sync status, never affect the signature.
		List<String> parts = new ArrayList<>();
		for (VoucherLedgerEntry le : v.getLentries())
			parts.add("L|" + nz(le.getName()) + "|" + money(le.getAmt()));
		for (VoucherStockEntry se : v.getStentries())
			parts.add("S|" + nz(se.getName()) + "|" + money(se.getQty()) + "|" + money(se.getAmt()) + "|"
					+ nz(se.getGname()));
		for (Attribute a : v.getAttrs())
			if ("tally".equalsIgnoreCase(nz(a.getCategory())))
				parts.add("A|" + nz(a.getName()) + "|" + nz(a.getValue()));
		// Sorting makes the signature independent of entry order: ledger entries Cash then Sales
		// give the same string as Sales then Cash.
		Collections.sort(parts);
		// Uses the same allocation value that logOn stores, so a change to the configured default
		// allocation ledger also changes the signature of vouchers that fall back to it.
		String alloc = nz(storedAlloc(v));
		// Header fields are joined with "|" and the currency passes through the same
		// CurrencyCodes.orDefault call used for the stored column, so the signature of a stored
		// voucher and of its incoming copy are built from comparable values.
		return nz(v.getSource()) + "|" + nz(v.getType()) + "|" + VoucherTypes.customNameOf(v)
				+ "|" + nz(v.getNumber()) + "|" + nz(v.getDateTxt()) + "|" + nz(v.getStatus()) + "|" + money(v.getAmt())
				+ "|" + nz(v.getNarration()) + "|" + nz(v.getLedgerName()) + "|" + alloc + "|"
				+ CurrencyCodes.orDefault(v.getCurrency()) + "|" + String.join(";", parts);
	}

	/**
	 * Returns the allocation ledger name to store in transaction_def.
	 * Uses the allocation ledger set on the voucher when the voucher has stock entries,
	 * otherwise the configured default for sales or purchase type vouchers.
	 */
	static String storedAlloc(Voucher v) {
		// A null type becomes "" and the match below is case-insensitive through lowercasing, so
		// "Sales" and "sales" pick the same default.
		String ttype = v.getType() == null ? "" : v.getType().toLowerCase();
		// Blank when the voucher has no allocation ledger or that ledger has no name; a name is
		// trimmed before use.
		String allocName = (v.getAllocationLedger() != null && v.getAllocationLedger().getName() != null)
				? v.getAllocationLedger().getName().trim() : "";

		// explicit selection wins when the voucher carries stock entries
		if (!allocName.equals("") && v.getStentries().size() > 0) {
			// Example: a sales voucher with two stock entries and allocation ledger "X" stores
			// "X"; the same voucher without stock entries ignores "X" and takes the configured
			// sales default.
			return allocName;
		}

		// otherwise fall back to the configured default for the voucher type
		if (ttype.equals("sales") || ttype.equals("sales order") || ttype.equals("credit note")) {
			return CommonConfigStore.getItemAllocationSalesLedger();
		}
		if (ttype.equals("purchase") || ttype.equals("purchase order") || ttype.equals("debit note")) {
			return CommonConfigStore.getItemAllocationPurchaseLedger();
		}
		// Any other type, such as payment or journal, stores an empty allocation.
		return "";
	}

	/**
	 * Fills the voucher's tenant ref and type in place; a positive ref or non-empty type already
	 * on the voucher is never overwritten. Any Throwable is logged and swallowed, so the voucher
	 * may leave with only part of this resolution applied.
	 */
	private static void applyTenant(Voucher v) {
		try {
			String name = v.getTenantName();
			// resolve the tenant ref from the active licence payload when the voucher carries none
			if (v.getTenantRef() <= 0) {
				JsonNode lp = LicenceManager.activePayload();
				if (lp != null) {
					// asLong(-1) yields -1 when the payload has no usable tenant_ref, and only a
					// positive ref is taken, and only when the licence tenant name matches the
					// voucher's tenant name per TenantNames.same.
					long lref = lp.path("tenant_ref").asLong(-1);
					if (lref > 0 && TenantNames.same(name, LicenceManager.tenantName(lp)))
						v.setTenantRef(lref);
				}
			}
			// The store lookup runs after the licence step, so its ref is used only when the
			// licence gave none; its tenant type fills an empty voucher type independently of
			// where the ref came from.
			TenantRefStore.Entry e = TenantRefStore.shared().find(name);
			if (e != null) {
				if (v.getTenantRef() <= 0)
					v.setTenantRef(e.tenantRef);
				if (StringUtils.isEmpty(v.getTenantType()) && !e.tenantType.isEmpty())
					v.setTenantType(e.tenantType);
			}
		} catch (Throwable t) {
			LOGGER.error("Voucher tenant resolution failed [" + t.getMessage() + "]");
		}
	}

	/**
	 * Non-strict entry point on the shared long-running local connection: entry insert failures
	 * are logged instead of thrown, and generated SKUs are saved at once because no deferred list
	 * is passed. On any exception it logs and returns the same voucher object it was given.
	 */
	public static Voucher log(Voucher v) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			Voucher logged = logOn(conn, v, false, null);
			// Tally vouchers naming ledgers missing from the register request a master reload
			if ("tally".equalsIgnoreCase(v.getSource()))
				LedgerMasterGap.requestReloadIfMissing(conn, v, System.currentTimeMillis());
			return logged;
		} catch (Exception e) {
			LOGGER.error("Voucher log failed", e);
			return v;
		}
	}

	/**
	 * Strict variant: a failing ledger or item insert propagates to the caller instead of being
	 * logged, and known stock items that receive a generated SKU are added to deferredSkuUpdates
	 * for the caller to save, or saved at once when the list is null.
	 */
	public static Voucher logOn(Connection conn, Voucher v, List<StockItem> deferredSkuUpdates) throws Exception {
		return logOn(conn, v, true, deferredSkuUpdates);
	}

	/**
	 * Upsert by remote id. An unchanged completed or queued row is returned as is with its id,
	 * oref and sync status copied onto v. Otherwise all rows of the old voucher are removed and a
	 * fresh header gets a new generated id. So a rewritten voucher never keeps its previous id.
	 */
	private static Voucher logOn(Connection conn, Voucher v, boolean strict, List<StockItem> deferred) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			// LIMIT 1 means only the first row with this remote id is considered, and a null
			// remote id binds as SQL NULL, which never equals anything.
			stmt = conn.prepareStatement("SELECT id, sync_status, oref FROM transaction_def WHERE remote_id=? LIMIT 1");
			stmt.setString(1, v.getRemoteId());
			rs = stmt.executeQuery();
			if(rs.next()){
				// existing row: keep it when unchanged, otherwise delete and re-insert
				long transRef = rs.getLong("id");
				String existingSync = rs.getString("sync_status");
				long existingOref = rs.getLong("oref");
				// Closed here because loadById below runs its own queries; the second close
				// further down is harmless because closing an already closed JDBC ResultSet or
				// Statement is a no-op.
				rs.close(); stmt.close();

				// avoid unnecessary re-archive: an identical completed voucher needs no rewrite
				if ("complete".equalsIgnoreCase(existingSync) && existingOref > 0) {
					Voucher existing = loadById(String.valueOf(transRef));
					if (existing != null && signature(existing).equals(signature(v))) {
						rs.close(); stmt.close();
						v.setId(transRef);
						v.setSourceRef(existingOref);
						v.setSyncStatus("complete");
						return v;
					}
				} else if ("scheduled".equalsIgnoreCase(existingSync) && keepsQueuedRow(conn, transRef, v)) {
					// the scheduled row stays queued as it is
					v.setId(transRef);
					v.setSourceRef(existingOref);
					v.setSyncStatus("scheduled");
					return v;
				}

				// delete the existing entries
				PreparedStatement psd = null;
				// Child rows go before the header row so that no entry row is left pointing at a
				// deleted header.
				psd = conn.prepareStatement("DELETE from transaction_ledger WHERE trans_ref=?");
				psd.setLong(1, transRef);
				psd.executeUpdate();
				psd.close();

				psd = conn.prepareStatement("DELETE from transaction_item WHERE trans_ref=?");
				psd.setLong(1, transRef);
				psd.executeUpdate();
				psd.close();

				// delete transaction_def entry
				psd = conn.prepareStatement("DELETE from transaction_def WHERE id=?");
				psd.setLong(1, transRef);
				psd.executeUpdate();
				psd.close();

				// refreshed voucher may carry fewer/no attributes -- clear stale rows so none survive the update
				deleteTallyAttributes(conn, transRef);
			}
			rs.close(); stmt.close();


			// Thirty-five columns bound in order; RETURN_GENERATED_KEYS is needed so the new
			// header id can be written onto every entry row.
			ps = conn.prepareStatement("INSERT INTO transaction_def (num, remote_id, ledger_name, alloc_ledger_name, type, status, amt, namt, base_amt, tax_amt, purchase_amt, profit_amt, lcnt, scnt, date_txt, date_stamp, tenant_name, month, year, sync_status, msg, narration, src, oref, wfstatus, src_ref, src_type, src_name, src_status, src_tref, tenant_ref, tenant_type, currency, type_name, nature)"
					+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, v.getNumber());
			ps.setString(2, v.getRemoteId());
			ps.setString(3, v.getLedgerName());
			// Same value the signature uses, so a later comparison against this stored row sees
			// the same allocation.
			ps.setString(4, storedAlloc(v));
			ps.setString(5, v.getType());
			ps.setString(6, v.getStatus());
			ps.setDouble(7, v.getAmt());
			ps.setDouble(8, v.getNamt());
			ps.setDouble(9, v.getBaseAmt());
			ps.setDouble(10, v.getTaxAmt());
			ps.setDouble(11, v.getPurchaseAmt());
			ps.setDouble(12, v.getProfitAmt());
			// Entry counts are stored as counts at write time, before any entry insert can fail.
			ps.setLong(13, v.getLentries().size());
			ps.setLong(14, v.getStentries().size());
			ps.setString(15, v.getDateTxt());
			ps.setLong(16, v.getDateStamp());
			ps.setString(17, v.getTenantName());

			// A stamp of -1 stores month and year as -1; otherwise both come from Joda's DateTime
			// in the default time zone, so a stamp near midnight may land on a different month in
			// another zone.
			Long vdt = v.getDateStamp();
			if(vdt != -1){
				DateTime dt = new DateTime(vdt);
				ps.setInt(18, dt.getMonthOfYear());
				ps.setInt(19, dt.getYear());
			}else{
				ps.setInt(18, -1);
				ps.setInt(19, -1);
			}

			ps.setString(20, v.getSyncStatus());
			// The message column is reset to empty on every write; sync status is stored exactly
			// as the voucher carries it.
			ps.setString(21, "");
			// The narration is stored as a blob encoded by IOUtils.toInputStream(String), which
			// uses the platform default charset.
			ps.setBlob(22, IOUtils.toInputStream(v.getNarration()));
			ps.setString(23, v.getSource());
			ps.setLong(24, v.getSourceRef());
			ps.setString(25, v.getWfstatus());
			ps.setLong(26, v.getSrcRef());
			ps.setString(27, v.getSrcType() == null ? "" : v.getSrcType());
			ps.setString(28, v.getSrcName() == null ? "" : v.getSrcName());
			ps.setString(29, v.getSrcStatus() == null ? "" : v.getSrcStatus());
			ps.setLong(30, v.getSrcTref());
			// Tenant resolution runs after the earlier columns are bound but before columns 31 and
			// 32, so the resolved ref and type reach the row.
			applyTenant(v);
			ps.setLong(31, v.getTenantRef());
			ps.setString(32, v.getTenantType() == null ? "" : v.getTenantType());
			ps.setString(33, CurrencyCodes.orDefault(v.getCurrency()));
			ps.setString(34, VoucherTypes.customNameOf(v));
			ps.setString(35, VoucherTypes.natureOf(v));
			ps.executeUpdate();

			// If the driver returns no generated key, transRef stays -1: no entries, currency or
			// attributes are written and v keeps its previous id.
			rs = ps.getGeneratedKeys();
			Long transRef = -1l;
			if (rs.next())
				transRef = rs.getLong(1);
			rs.close();
			ps.close();

			if (transRef != -1) {
				v.setId(transRef);

				List<VoucherLedgerEntry> lentries = v.getLentries();
				// Each entry is given the new header id before insertion; in strict mode the first
				// failing insert aborts the rest while the header row already exists.
				for (VoucherLedgerEntry vle : lentries) {
					vle.setTransRef(transRef);
					logLedgerOn(conn, v, vle, strict);
				}

				List<VoucherStockEntry> stentries = v.getStentries();
				for (VoucherStockEntry vse : stentries) {
					vse.setTransRef(transRef);
					logItemOn(conn, v, vse, strict, deferred);
				}

				// stamp the voucher currency onto the entry rows
				stampEntryCurrency(conn, transRef, CurrencyCodes.orDefault(v.getCurrency()));

				// store the tally-category attributes; the refreshed path already cleared the old set
				saveTallyAttributes(conn, transRef, v);

			}

		} finally {
			// Closes only the handles held at the end; statements opened earlier were closed
			// explicitly on their own path.
			closeQuietly(rs);
			closeQuietly(ps);
			closeQuietly(stmt);
		}

		return v;
	}

	/**
	 * True when the archived row has the same content signature as the voucher and either already carries
	 * a tenant ref or the voucher still resolves none.
	 */
	static boolean keepsQueuedRow(Connection conn, long transRef, Voucher v) {
		// Keeps the queued row only if its stored content matches. It also keeps the row when the
		// row already has a positive tenant ref, or when the voucher still resolves none. A queued
		// row without a ref is therefore rewritten once a ref becomes resolvable. applyTenant
		// mutates v even when false is returned; logOn's later call does not overwrite what it
		// set.
		Voucher existing = loadById(String.valueOf(transRef));
		if (existing == null || !signature(existing).equals(signature(v)))
			return false;
		if (existing.getTenantRef() > 0)
			return true;
		applyTenant(v);
		return v.getTenantRef() <= 0;
	}

	/** canonical voucher value signature (content-relevant fields + entries); any change in a voucher's
	 *  stored value (item, qty, amt, attributes...) alters it. */
	public static String contentSignature(Voucher v) {
		return signature(v);
	}

	private static void deleteTallyAttributes(Connection conn, long transRef) {
		// Deletes only rows in the tally category; failures are logged, not thrown, so logOn
		// proceeds with the insert either way.
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM transaction_attribute WHERE trans_ref=? AND attr_category=?")) {
			ps.setLong(1, transRef);
			ps.setString(2, TALLY_ATTR);
			ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.error("Voucher attribute cleanup failed [" + e.getMessage() + "]");
		}
	}

	// stores the voucher's tally-category attributes; only attributes with a non-blank name are stored
	public static final String TALLY_ATTR = "tally";

	private static void saveTallyAttributes(Connection conn, long transRef, Voucher v) {
		// One INSERT per qualifying attribute: name and value are trimmed, a null value becomes
		// empty, and the value is stored as UTF-8 bytes. Duplicate names are stored twice, and a
		// failing row is logged while the rest are still saved.
		for (Attribute a : v.getAttrs()) {
			if (TALLY_ATTR.equalsIgnoreCase(nz(a.getCategory())) && !nz(a.getName()).isEmpty()) {
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO transaction_attribute (trans_ref, attr_name, attr_value, attr_category) VALUES (?,?,?,?)")) {
					ps.setLong(1, transRef);
					ps.setString(2, nz(a.getName()));
					ps.setBytes(3, nz(a.getValue()).getBytes(StandardCharsets.UTF_8));
					ps.setString(4, TALLY_ATTR);
					ps.executeUpdate();
				} catch (Exception e) {
					LOGGER.error("Voucher attribute save failed [" + a.getName() + "] [" + e.getMessage() + "]");
				}
			}
		}
	}

	// re-attaches stored tally-category attributes to a voucher loaded back from the register
	static void loadTallyAttributes(Connection conn, Voucher v) {
		// Rows are read in ascending id order and appended to the voucher's existing attribute
		// list without clearing it, so calling this twice on the same voucher duplicates
		// attributes. Null values come back as empty strings.
		try (PreparedStatement ps = conn.prepareStatement("SELECT attr_name, attr_value FROM transaction_attribute WHERE trans_ref=? AND attr_category=? ORDER BY id")) {
			ps.setLong(1, v.getId());
			ps.setString(2, TALLY_ATTR);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Attribute a = new Attribute();
					a.setName(rs.getString(1));
					byte[] b = rs.getBytes(2);
					a.setValue(b == null ? "" : new String(b, StandardCharsets.UTF_8));
					a.setCategory(TALLY_ATTR);
					v.getAttrs().add(a);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Voucher attribute load failed [" + e.getMessage() + "]");
		}
	}

	// writes the voucher currency onto its item and ledger entry rows
	private static void stampEntryCurrency(Connection conn, long transRef, String currency) {
		// The table name is concatenated into SQL only from this fixed array; each table is
		// updated in its own statement so a failure on one is logged and the other is still
		// stamped.
		for (String table : new String[] { "transaction_item", "transaction_ledger" }) {
			try (PreparedStatement ps = conn.prepareStatement("UPDATE " + table + " SET currency=? WHERE trans_ref=?")) {
				ps.setString(1, currency);
				ps.setLong(2, transRef);
				ps.executeUpdate();
			} catch (Exception e) {
				LOGGER.error("Voucher entry currency stamp failed for " + table, e);
			}
		}
	}

	/**
	 * Swallows close errors so cleanup in a finally block cannot mask the original exception.
	 */
	private static void closeQuietly(AutoCloseable c) {
		if (c != null) {
			try { c.close(); } catch (Exception ignored) {}
		}
	}

	/**
	 * Inserts one stock row outside logOn; the entry must already carry the header id in its
	 * transRef, since this method does not set it.
	 */
	public static VoucherStockEntry logItem(Voucher v, VoucherStockEntry vse) {
		try {
			return logItemOn(ActiveConnectionFactory.getLongRunningLocalConnection(), v, vse, false, null);
		} catch (Exception e) {
			LOGGER.error("Voucher stock log failed", e);
			return vse;
		}
	}

	/**
	 * Builds one transaction_item row by combining the entry's own values with the stock item
	 * master (parent, SKU, EAN, MRP, unit, GST, description) and the voucher's party ledger. Both
	 * masters are looked up by name within the voucher's tenant. With strict false any failure is
	 * logged and the entry is returned unchanged.
	 */
	private static VoucherStockEntry logItemOn(Connection conn, Voucher v, VoucherStockEntry vse, boolean strict, List<StockItem> deferred) throws Exception {
		try {
			String tnn = v.getTenantName();
			StockItem si = StockManager.loadByName(vse.getName(), tnn);
			Ledger lx = LedgerManager.loadByName(v.getLedgerName(), tnn);
			PreparedStatement ps = conn.prepareStatement("INSERT INTO transaction_item (trans_ref, tnum, ttype, "
					+ "tdate_txt, tdate_stamp, entered_by, tstatus, name, code, parent_name, parent_code, sku, ean, "
					+ "rate, base_rate, mrp, purchase_rate, unit, qty, amt, disc_percent, disc_type, disc_amt, "
					+ "disc_value, namt, base_amt, tax_amt, purchase_amt, profit_amt, gst_applicable, tax, hsn, "
					+ "item_form, media_type, media_url, description, ledger_name, ledger_code, "
					+ "ledger_parent_name, ledger_parent_code, ledger_gst_reg_type, ledger_state, "
					+ "ledger_pincode, ledger_country, gname, gflow, tenant_name, mfg_date, exp_date, batch_no, "
					+ "attachments) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
					+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setLong(1, vse.getTransRef());
			ps.setString(2, v.getNumber());
			ps.setString(3, v.getType());
			ps.setString(4, v.getDateTxt());
			ps.setLong(5, v.getDateStamp());
			ps.setString(6, v.getEnteredBy());
			ps.setString(7, v.getStatus());

			ps.setString(8, vse.getName());
			ps.setString(9, vse.getCode());

			ps.setString(10, si.getParentName());
			ps.setString(11, si.getParentCode());
			// An empty master SKU is replaced by one generated from the master name when the item
			// is known (positive id), otherwise from the entry name; only a known item is
			// persisted, so an unknown item's SKU lives only in this row.
			if (si.getSku().equals("")) {
				si.setSku(TextUtils.generateSKU(si.getId() > 0 ? si.getName() : vse.getName()));
				// a known stock item gets its generated sku saved: queued on the deferred list when given,
				// otherwise logged right away
				if (si.getId() > 0) {
					if (deferred != null) deferred.add(si);
					else StockManager.log(si);
				}
			}
			ps.setString(12, si.getSku());
			ps.setString(13, si.getEan());
			ps.setDouble(14, vse.getRate());
			ps.setDouble(15, vse.getBaseRate());
			ps.setDouble(16, si.getMrp());
			ps.setDouble(17, vse.getPurchaseRate());

			ps.setString(18, si.getUnit());
			ps.setDouble(19, vse.getQty());
			ps.setDouble(20, vse.getAmt());
			ps.setDouble(21, vse.getDiscPercent());
			ps.setString(22, vse.getDiscType());
			ps.setDouble(23, vse.getDiscAmt());
			ps.setDouble(24, vse.getDiscValue());
			ps.setDouble(25, vse.getNamt());
			ps.setDouble(26, vse.getBaseAmt());
			ps.setDouble(27, vse.getTaxAmt());
			ps.setDouble(28, vse.getPurchaseAmt());
			ps.setDouble(29, vse.getProfitAmt());
			ps.setString(30, vse.getGstApplicable());
			ps.setDouble(31, si.getGstPercent());
			ps.setString(32, si.getGstHsn());
			ps.setString(33, vse.getItemForm());
			ps.setString(34, vse.getMediaType());
			ps.setString(35, vse.getMediaUrl());
			ps.setString(36, si.getDescription());

			// These columns describe the voucher's party ledger, not the stock entry, so every
			// item row of one voucher carries the same ledger details.
			ps.setString(37, lx.getName());
			ps.setString(38, lx.getCode());
			ps.setString(39, lx.getParentName());
			ps.setString(40, lx.getParentCode());
			ps.setString(41, lx.getGstRegType());
			ps.setString(42, lx.getState());
			ps.setString(43, lx.getPincode());
			ps.setString(44, lx.getCountry());

			ps.setString(45, vse.getGname());
			ps.setString(46, vse.getGflow());

			ps.setString(47, tnn);

			ps.setString(48, vse.getMfgDate());
			ps.setString(49, vse.getExpDate());
			ps.setString(50, vse.getBatchNo());

			ps.setBlob(51, IOUtils.toInputStream(vse.getAttachments()));
			ps.execute();
			ps.close();
		} catch (Exception e) {
			// Strict mode rethrows so logOn's caller sees the first failing entry; otherwise the
			// error is only logged.
			if (strict) throw e;
			LOGGER.error("Voucher stock log failed", e);
		}

		return vse;
	}

	/**
	 * Inserts one ledger row outside logOn; the entry must already carry its header id in
	 * transRef.
	 */
	public static VoucherLedgerEntry logLedger(Voucher v, VoucherLedgerEntry vle) {
		try {
			return logLedgerOn(ActiveConnectionFactory.getLongRunningLocalConnection(), v, vle, false);
		} catch (Exception e) {
			LOGGER.error("Voucher ledger log failed", e);
			return vle;
		}
	}

	/**
	 * The state, pincode, country and bank columns come from the voucher's party ledger for every
	 * entry row. Name, code and amounts come from the entry itself. With strict false any failure
	 * is logged and the entry is returned unchanged.
	 */
	private static VoucherLedgerEntry logLedgerOn(Connection conn, Voucher v, VoucherLedgerEntry vle, boolean strict) throws Exception {
		try {
			String tnn = v.getTenantName();
			Ledger lx = LedgerManager.loadByName(v.getLedgerName(), tnn);
			PreparedStatement ps = conn.prepareStatement("INSERT INTO transaction_ledger "
					+ "(trans_ref, tnum, ttype, tdate_txt, tdate_stamp, entered_by, "
					+ "tstatus, name, code, parent_name, parent_code, "
					+ "amt, namt, base_amt, tax_amt, purchase_amt, profit_amt, state, pincode, country, "
					+ "bank_name, bank_ifsc, bank_branch_name, tenant_name) VALUES "
					+ "(?,?,?,?,?,?,"
					+ "?,?,?,?,?,"
					+ "?,?,?,?,?,?,?,?,?,"
					+ "?,?,?,?)");
			ps.setLong(1, vle.getTransRef());
			ps.setString(2, v.getNumber());
			ps.setString(3, v.getType());
			ps.setString(4, v.getDateTxt());
			ps.setLong(5, v.getDateStamp());
			ps.setString(6, v.getEnteredBy());
			ps.setString(7, v.getStatus());

			ps.setString(8, vle.getName());
			ps.setString(9, vle.getCode());
			String lpn = vle.getParentName();
			String lpc = vle.getParentCode();
			// When the entry has no parent, the entry's own ledger master supplies parent name and
			// code, but only if that master was found (id not -1) and has a non-blank parent;
			// otherwise both columns store empty strings.
			if (lpn == null || lpn.trim().isEmpty()) {
				Ledger le = LedgerManager.loadByName(vle.getName(), tnn);
				if (le.getId() != -1 && le.getParentName() != null && !le.getParentName().trim().isEmpty()) {
					lpn = le.getParentName();
					lpc = le.getParentCode();
				}
			}
			ps.setString(10, lpn == null ? "" : lpn);
			ps.setString(11, lpc == null ? "" : lpc);
			ps.setDouble(12, vle.getAmt());
			ps.setDouble(13, vle.getNamt());
			ps.setDouble(14, vle.getBaseAmt());
			ps.setDouble(15, vle.getTaxAmt());
			ps.setDouble(16, vle.getPurchaseAmt());
			ps.setDouble(17, vle.getProfitAmt());
			ps.setString(18, lx.getState());
			ps.setString(19, lx.getPincode());
			ps.setString(20, lx.getCountry());
			ps.setString(21, lx.getBankName());
			ps.setString(22, lx.getBankIfsc());
			ps.setString(23, lx.getBankBranchName());
			ps.setString(24, tnn);

			ps.execute();
			ps.close();
		} catch (Exception e) {
			if (strict) throw e;
			LOGGER.error("Voucher ledger log failed", e);
		}

		return vle;
	}

	/**
	 * Sets sync status, message and oref on the header with this numeric id. create_date is
	 * assigned to itself, so the statement names that column while leaving its value as it was.
	 * Failures are only logged.
	 */
	public static void updateSyncStatus(long oref, String status, String msg, long vid) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def set sync_status=?, msg=?, oref=?, create_date=create_date " +
					"WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, msg);
			ps.setLong(3, oref);
			ps.setLong(4, vid);

			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Voucher registry status update error [" + e.getMessage() + "]");
		}
	}

	/**
	 * Same as the overload above but leaves oref untouched and takes the id as a string bound to
	 * the id column.
	 */
	public static void updateSyncStatus(String id, String status, String msg) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def set sync_status=?, msg=?, create_date=create_date " +
					"WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, msg);
			ps.setString(3, id);

			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Voucher registry sync status update error [" + e.getMessage() + "]");
		}
	}

	/**
	 * Changes the business status column, not sync_status; the message column is overwritten too.
	 */
	public static void updateVoucherStatus(String id, String status, String msg) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def set status=?, msg=?, create_date=create_date " +
					"WHERE id=?");
			ps.setString(1, status);
			ps.setString(2, msg);
			ps.setString(3, id);

			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Voucher registry status update error [" + e.getMessage() + "]");
		}
	}

	/**
	 * Writes the given number into the vnum column of the header with this id; failures are only
	 * logged.
	 */
	public static void updateNumber(String id, String vnum) {
		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement ps = conn.prepareStatement("UPDATE transaction_def set vnum=?, create_date=create_date WHERE id=?");
			ps.setString(1, vnum);
			ps.setString(2, id);

			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Voucher registry number update error [" + e.getMessage() + "]");
		}
	}

	/**
	 * Prepares a voucher's amounts before storage. It copies header fields onto each entry and
	 * recomputes each stock line from its GST-inclusive rate. It adds the stock totals onto the
	 * party ledger entry, then normalises signs. v.getType() must be non-null, since it is
	 * lowercased per stock entry.
	 */
	private static void preProcessVoucher(Voucher v) {
		String tnn = v.getTenantName();
		List<VoucherStockEntry> stentries = v.getStentries();
		List<VoucherLedgerEntry> lentries = v.getLentries();

		VoucherLedgerEntry ale = null;

		for (VoucherLedgerEntry le : lentries) {
			le.setTtype(v.getType());
			le.setTdateStamp(v.getDateStamp());
			le.setTnum(v.getNumber());
			le.setTstatus(v.getStatus());
			le.setTdateTxt(v.getDateTxt());

			// The party entry is matched by name case-insensitively; if several entries match, the
			// last one wins.
			if(le.getName().equalsIgnoreCase(v.getLedgerName()))
				ale = le;
		}

		for (VoucherStockEntry se : stentries) {

			double rate = se.getRate();
			StockItem si = StockManager.loadByName(se.getName(), tnn);

			// if purchase then save prices - to stock item as well
			String ttype = v.getType().toLowerCase();
			if (ttype.equals("purchase") || ttype.equals("purchase order") || ttype.equals("debit note")) {
				// For purchase-type vouchers a master with zero purchase rate takes the absolute
				// entry rate and is saved; because the same object is read below, that line's
				// profit becomes rate minus its absolute value, 0 for a positive rate.
				if (si.getPurchaseRate() == 0) {
					si.setPurchaseRate(Math.abs(rate));
					StockManager.log(si);
				}
			}

			// Example: rate 118, GST 18, purchase rate 80, qty 2 gives ratio 1.18, base 200, tax
			// 36, profit 76, purchase 160 and amt 236, each rounded by format2Decimal.
			double tax = si.getGstPercent();
			double ratio = (100 + tax) / 100;
			double baseRate = rate / ratio;
			double taxVal = rate - baseRate;
			double purchaseRate = si.getPurchaseRate();
			double profitVal = rate - purchaseRate;
			se.setBaseAmt(NumberUtils.format2Decimal(baseRate * se.getQty()));
			se.setTaxAmt(NumberUtils.format2Decimal(taxVal * se.getQty()));
			se.setProfitAmt(NumberUtils.format2Decimal(profitVal * se.getQty()));
			se.setPurchaseAmt(NumberUtils.format2Decimal(purchaseRate * se.getQty()));
			se.setAmt(NumberUtils.format2Decimal(rate * se.getQty()));
			// The net amount is set from the rounded gross amount, so no discount is applied in
			// this step.
			se.setNamt(NumberUtils.format2Decimal(se.getAmt()));


			se.setTtype(v.getType());
			se.setTdateStamp(v.getDateStamp());
			se.setTnum(v.getNumber());
			se.setTstatus(v.getStatus());
			se.setTdateTxt(v.getDateTxt());
		}

		if(ale != null){
			// Stock totals are added onto whatever amounts the party entry already held, and the
			// voucher's purchase and profit then mirror that entry.
			for (VoucherStockEntry se : stentries) {
				ale.setAmt( NumberUtils.format2Decimal(ale.getAmt() + se.getAmt()) );
				ale.setNamt( NumberUtils.format2Decimal(ale.getNamt() + se.getNamt() )  );
				ale.setBaseAmt( NumberUtils.format2Decimal (ale.getBaseAmt() + se.getBaseAmt() )  );
				ale.setTaxAmt(  NumberUtils.format2Decimal(ale.getTaxAmt() + se.getTaxAmt() )  );
				ale.setPurchaseAmt(  NumberUtils.format2Decimal(ale.getPurchaseAmt() + se.getPurchaseAmt() ) );
				ale.setProfitAmt( NumberUtils.format2Decimal(ale.getProfitAmt() + se.getProfitAmt() )  );
			}
			// voucher purchase and profit totals come from the aggregated party ledger entry
			v.setPurchaseAmt( ale.getPurchaseAmt() );
			v.setProfitAmt( ale.getProfitAmt() );
		}

		// Order matters: formatTaxEntries runs last and overrides the voucher tax and base amounts
		// and the stock signs that formatAmtEntries set.
		formatAmtEntries(v);
		formatTaxEntries(v);

	}

	/**
	 * Forces signs by lowercased voucher type. Sales-like and debit note: header amounts and
	 * ledger entries negative, header tax positive, stock amounts positive with negative tax and
	 * gflow "out". Purchase-like and credit note: the mirror image with gflow "in". The header
	 * changes sit inside the ledger loop, so a voucher without ledger entries keeps its header
	 * signs. Repeating them per entry changes nothing because each uses absolute values.
	 */
	private static void formatAmtEntries(Voucher v) {
		String type = v.getType().toLowerCase();
		List<VoucherLedgerEntry> lentries = v.getLentries();
		for(VoucherLedgerEntry vle : lentries){
			if(type.equals("sales") || type.equals("sales order") || type.equals("tax invoice") || type.equals("sales invoice") || type.equals("performa invoice")){
				v.setAmt(-1 * Math.abs(v.getAmt()));
				v.setNamt(-1 * Math.abs(v.getNamt()));
				v.setBaseAmt(-1 * Math.abs(v.getBaseAmt()));
				v.setTaxAmt(Math.abs(v.getTaxAmt()));
				v.setQty(-1 * Math.abs(v.getQty()));
				vle.setAmt(-1 * Math.abs(vle.getAmt()));
			}else if(type.equals("purchase") || type.equals("purchase order") || type.equals("purchase invoice")){
				v.setAmt(Math.abs(v.getAmt()));
				v.setNamt(Math.abs(v.getNamt()));
				v.setBaseAmt(Math.abs(v.getBaseAmt()));
				v.setTaxAmt(-1 * Math.abs(v.getTaxAmt()));
				v.setQty(Math.abs(v.getQty()));
				vle.setAmt(Math.abs(vle.getAmt()));
			}else if(type.equals("credit note")){
				v.setAmt(Math.abs(v.getAmt()));
				v.setNamt(Math.abs(v.getNamt()));
				v.setBaseAmt(Math.abs(v.getBaseAmt()));
				v.setTaxAmt(-1 * Math.abs(v.getTaxAmt()));
				v.setQty(Math.abs(v.getQty()));
				vle.setAmt(Math.abs(vle.getAmt()));
			}else if(type.equals("debit note")){
				v.setAmt(-1 * Math.abs(v.getAmt()));
				v.setNamt(-1 * Math.abs(v.getNamt()));
				v.setBaseAmt(-1 * Math.abs(v.getBaseAmt()));
				v.setTaxAmt(Math.abs(v.getTaxAmt()));
				v.setQty(-1 * Math.abs(v.getQty()));
				vle.setAmt(-1 * Math.abs(vle.getAmt()));
			}else if(type.equals("payment") || type.equals("receipt") || type.equals("contra") || type.equals("journal")){
				// no order processing - straight as is
			}else if(type.equals("stock journal")){
				// no ledger entries
			}else if(type.equals("points allocation")){
				// Points allocation: header amounts positive with base and tax zeroed, while each
				// ledger entry is still forced negative.
				v.setAmt(Math.abs(v.getAmt()));
				v.setNamt(Math.abs(v.getNamt()));
				v.setBaseAmt(0);
				v.setTaxAmt(0);
				v.setQty(Math.abs(v.getQty()));
				vle.setAmt(-1 * Math.abs(vle.getAmt()));
			}else if(type.equals("points redemption")){
				v.setAmt(-1 * Math.abs(v.getAmt()));
				v.setNamt(-1 * Math.abs(v.getNamt()));
				v.setBaseAmt(0);
				v.setTaxAmt(0);
				v.setQty(-1 * Math.abs(v.getQty()));
				vle.setAmt(-1 * Math.abs(vle.getAmt()));
			}
		}
		List<VoucherStockEntry> stentries = v.getStentries();
		for(VoucherStockEntry vse : stentries){
			if(type.equals("sales") || type.equals("sales order") || type.equals("tax invoice") || type.equals("sales invoice") || type.equals("performa invoice")){
				vse.setBaseAmt(Math.abs(vse.getBaseAmt()));
				vse.setAmt(Math.abs(vse.getAmt()));
				vse.setNamt(Math.abs(vse.getNamt()));
				vse.setTaxAmt(-1 * Math.abs(vse.getTaxAmt()));
				vse.setQty(Math.abs(vse.getQty()));
				vse.setGflow("out");
			}else if(type.equals("purchase") || type.equals("purchase order") || type.equals("purchase invoice")){
				vse.setBaseAmt(-1 * Math.abs(vse.getBaseAmt()));
				vse.setAmt(-1 * Math.abs(vse.getAmt()));
				vse.setNamt(-1 * Math.abs(vse.getNamt()));
				vse.setTaxAmt(Math.abs(vse.getTaxAmt()));
				vse.setQty(Math.abs(vse.getQty()));
				vse.setGflow("in");
			}else if(type.equals("credit note")){
				vse.setBaseAmt(-1 * Math.abs(vse.getBaseAmt()));
				vse.setAmt(-1 * Math.abs(vse.getAmt()));
				vse.setNamt(-1 * Math.abs(vse.getNamt()));
				vse.setTaxAmt(Math.abs(vse.getTaxAmt()));
				vse.setQty(Math.abs(vse.getQty()));
				vse.setGflow("in");
			}else if(type.equals("debit note")){
				vse.setBaseAmt(Math.abs(vse.getBaseAmt()));
				vse.setAmt(Math.abs(vse.getAmt()));
				vse.setNamt(Math.abs(vse.getNamt()));
				vse.setTaxAmt(-1 * Math.abs(vse.getTaxAmt()));
				vse.setQty(Math.abs(vse.getQty()));
				vse.setGflow("out");
			}else if(type.equals("points allocation") || type.equals("points redemption") || type.equals("stock journal")){

			}
		}
	}

	/**
	 * Skipped for payment, receipt, contra, journal, stock journal, reversing journal and receipt
	 * note. Otherwise tax is the sum of absolute amounts of ledger entries whose group chain
	 * reaches the duties group. Base is the absolute net amount minus that tax. Example: namt
	 * -1180 with a tax ledger of 180 gives tax 180 and base 1000. A sales voucher stores tax 180
	 * and base -1000; purchase or credit note store tax -180 and base 1000.
	 */
	private static void formatTaxEntries(Voucher v) {
		String type = v.getType().toLowerCase();
		if(!(type.equals("payment") || type.equals("receipt") || type.equals("contra") || type.equals("journal") || type.equals("stock journal") || type.equals("reversing journal") || type.equals("receipt note"))){
			List<VoucherLedgerEntry> lentries = v.getLentries();
			Double taxAmt = 0D;
			VoucherLedgerEntry le = null;
			for(VoucherLedgerEntry vle : lentries){
				LedgerGroup plg = LedgerGroupManager.loadByName(vle.getParentName(), v.getTenantName());
				LedgerGroup resolvedGrp = resolveTaxGroup(plg);
				if(resolvedGrp != null){
					String mparent = resolvedGrp.getName();
					// The group name is compared literally, including the "&amp;" entity,
					// case-insensitively; a group stored with a plain "&" does not match.
					if(mparent.equalsIgnoreCase("Duties &amp; Taxes")){
						taxAmt = taxAmt + new BigDecimal(Math.abs(vle.getAmt())).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
					}
				}
				// The first ledger entry in list order is kept; its sign decides stock signs below
				// and it receives the computed tax and base.
				if(le == null)
					le = vle;
			}
			Double vamt = new BigDecimal(Math.abs(v.getNamt())).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
			Double tamt = new BigDecimal(Math.abs(taxAmt)).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
			Double baseAmt = new BigDecimal(vamt - tamt).setScale(2, RoundingMode.HALF_EVEN).doubleValue();

			if(type.equals("sales") || type.equals("tax invoice") || type.equals("sales order") || type.equals("performa invoice") || type.equals("debit note")){
				tamt = Math.abs(tamt);
				baseAmt = -1 * Math.abs(baseAmt);
			}else{
				tamt =  -1 * Math.abs(tamt);
				baseAmt =  Math.abs(baseAmt);
			}
			v.setTaxAmt(tamt);
			v.setBaseAmt(baseAmt);

			if(le != null){
				List<VoucherStockEntry> stentries = v.getStentries();
				for(VoucherStockEntry vse : stentries){
					// A positive first ledger amount makes every stock amount, net and base
					// negative with positive tax; zero or negative gives the reverse, overriding
					// the signs set by formatAmtEntries.
					if(le.getAmt() > 0){
						vse.setAmt(-1 * Math.abs(vse.getAmt()));
						vse.setNamt(-1 * Math.abs(vse.getNamt()));
						vse.setBaseAmt(-1 * Math.abs(vse.getBaseAmt()));
						vse.setTaxAmt(Math.abs(vse.getTaxAmt()));
					}else{
						vse.setAmt(Math.abs(vse.getAmt()));
						vse.setNamt(Math.abs(vse.getNamt()));
						vse.setBaseAmt(Math.abs(vse.getBaseAmt()));
						vse.setTaxAmt(-1 * Math.abs(vse.getTaxAmt()));
					}
				}
				le.setTaxAmt(tamt);
				le.setBaseAmt(baseAmt);
			}
		}
	}

	/**
	 * Walks up the parent chain by name within the group's tenant until it meets the duties group,
	 * returning that group. The walk stops with null when the next parent is named "primary" (any
	 * case) or is empty. Example: a group whose parent is the duties group returns that parent on
	 * the second call.
	 */
	private static LedgerGroup resolveTaxGroup(LedgerGroup lg){
		if(lg == null)
			return null;

		if(lg.getName().equalsIgnoreCase("Duties &amp; Taxes"))
			return lg;

		LedgerGroup lgx = LedgerGroupManager.loadByName(lg.getParentName(), lg.getTenantName());
		String parentName = lgx.getName().toLowerCase();
		if(parentName.equalsIgnoreCase("primary") || parentName.equals(""))
			return null;
		else
			return resolveTaxGroup(lgx);
	}

	/**
	 * Returns the first voucher with this id, or null when none matches or the query fails, since
	 * loadByCriterial then returns an empty list.
	 */
	public static Voucher loadById(String id) {

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("id", id);
		List<Voucher> vouchers = loadByCriterial(paramMap);
		if (vouchers.size() > 0) {
			return vouchers.get(0);
		}
		return null;
	}

	/**
	 * Looks up by the stored oref column; the first match wins when several rows share it.
	 */
	public static Voucher loadBySourceRef(String oref) {

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("oref", oref);
		List<Voucher> vouchers = loadByCriterial(paramMap);
		if (vouchers.size() > 0) {
			return vouchers.get(0);
		}
		return null;
	}

	/**
	 * Returns every voucher of the tenant, each with its entries and attributes loaded.
	 */
	public static List<Voucher> loadByTenantName(String tnn) {

		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("tnn", tnn);
		return loadByCriterial(paramMap);
	}

	/**
	 * Keys used: id, rid, oref, tnn, vt, ln, st, dt, sdt, edt and _limit; a missing or empty value
	 * adds no filter. On any exception the error is logged and the vouchers read so far are
	 * returned.
	 */
	public static List<Voucher> loadByCriterial(Map<String, String> cmap) {

		List<Voucher> vouchers = new ArrayList<Voucher>();
		try {

			String id = (String) cmap.get("id");
			if (id == null)
				id = "";

			String rid = (String) cmap.get("rid");
			if (rid == null)
				rid = "";

			String oref = (String) cmap.get("oref");
			if (oref == null)
				oref = "";

			String tnn = (String) cmap.get("tnn");
			if (tnn == null)
				tnn = "";

			String type = (String) cmap.get("vt");
			if (type == null)
				type = "";

			String ledgerName = (String) cmap.get("ln");
			if (ledgerName == null)
				ledgerName = "";

			String status = (String) cmap.get("st");
			if (status == null)
				status = "";

			String dt = (String) cmap.get("dt");
			if (dt == null)
				dt = "";

			String sdt = (String) cmap.get("sdt");
			if (sdt == null)
				sdt = "";

			String edt = (String) cmap.get("edt");
			if (edt == null)
				edt = "";

			String limit = (String) cmap.get("_limit");
			if (limit == null)
				limit = "";


			long sdtl = -1;
			long edtl = -1;

			// Dates are "yyyyMMdd" in the default time zone. dt selects from that midnight to the
			// next one; BETWEEN is inclusive, so a stamp exactly at the next midnight also
			// matches.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

			if(!dt.equals("")){
				Date sdtParsed = df.parse(dt);
				DateTime sdtDT = new DateTime(sdtParsed.getTime());
				sdtl = sdtDT.getMillis();
				sdtDT = sdtDT.plusDays(1);
				edtl = sdtDT.getMillis();
			}

			// A range needs both sdt and edt; it overrides dt and ends at the midnight after edt.
			// A lone sdt or edt is ignored.
			if(!sdt.equals("") &&  !edt.equals("")){
				Date sdtParsed = df.parse(sdt);
				DateTime sdtDT = new DateTime(sdtParsed.getTime());
				sdtl = sdtDT.getMillis();
				Date edtParsed = df.parse(edt);
				DateTime edtDT = new DateTime(edtParsed.getTime());
				edtDT = edtDT.plusDays(1);
				edtl = edtDT.getMillis();
			}

			List<String> params = new ArrayList<String>();
			// "WHERE 1" lets every filter start with AND. The date bounds are longs computed here
			// and concatenated; all other values are bound as parameters in the order they were
			// appended.
			String qry = "SELECT * FROM TRANSACTION_DEF WHERE 1";
			if(sdtl != -1 && edtl != -1)
				qry = qry + " AND date_stamp BETWEEN " + sdtl + " AND " + edtl;

			if(!status.equals("")){
				qry = qry + " AND status = ?";
				params.add(status);
			}

			if(!type.equals("")){
				qry = qry + " AND type = ?";
				params.add(type);
			}

			if(!ledgerName.equals("")){
				qry = qry + " AND ledger_name = ?";
				params.add(ledgerName);
			}

			if(!tnn.equals("")){
				qry = qry + " AND tenant_name = ?";
				params.add(tnn);
			}

			if(!id.equals("")){
				qry = qry + " AND id = ?";
				params.add(id);
			}

			if(!rid.equals("")){
				qry = qry + " AND remote_id = ?";
				params.add(rid);
			}

			if(!oref.equals("")){
				qry = qry + " AND oref = ?";
				params.add(oref);
			}

			// only numeric limits ("n" or "offset, n") are appended to the query
			if(!limit.equals("") && limit.trim().matches("\\d+(\\s*,\\s*\\d+)?"))
				qry = qry + " LIMIT " + limit.trim();

			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			for(int i = 0; i < params.size(); i++){
				stmt.setString(i + 1, params.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){

				Voucher v = VoucherUtils.resolveVoucher(rs);

				// For each header, its ledger and item rows are read by its numeric id and its
				// tally attributes are re-attached, so every returned voucher is complete.
				String lqry = "SELECT * FROM TRANSACTION_LEDGER WHERE trans_ref='"+v.getId()+"'";
				Statement lstmt = conn.createStatement();
				ResultSet lrs = lstmt.executeQuery(lqry);
				while(lrs.next()){
					VoucherLedgerEntry vle = VoucherUtils.resolveLedgerEntry(lrs);
					v.getLentries().add(vle);
				}
				lrs.close();
				lstmt.close();

				String sqry = "SELECT * FROM TRANSACTION_ITEM WHERE trans_ref='"+v.getId()+"'";
				Statement sstmt = conn.createStatement();
				ResultSet srs = sstmt.executeQuery(sqry);
				while(srs.next()){
					VoucherStockEntry vse = VoucherUtils.resolveStockEntry(srs);
					v.getStentries().add(vse);
				}
				srs.close();
				sstmt.close();

				// re-attach stored tally-category attributes
				loadTallyAttributes(conn, v);

				vouchers.add(v);
			}
			rs.close();
			stmt.close();

		} catch (Exception e) {
			LOGGER.error("Error in voucher query [" + e.getMessage() + "]");
		}

		return vouchers;
	}

	/**
	 * Queries stock rows directly. Keys: id, n, tnn, vt, ln, st, dt, sdt and edt, with the same
	 * date rules as loadByCriterial. Comma lists invts/exvts filter ttype, inlpns/exlpns filter
	 * ledger_parent_name, and inpns/expns filter parent_name. Errors are logged and the rows read
	 * so far are returned.
	 */
	public static List<VoucherStockEntry> loadStockByCriteria(Map<String, String> cmap) {

		List<VoucherStockEntry> stentries = new ArrayList<VoucherStockEntry>();
		try {
			String id = (String) cmap.get("id");
			if (id == null)
				id = "";
			String n = (String) cmap.get("n");
			if (n == null)
				n = "";

			String tnn = (String) cmap.get("tnn");
			if (tnn == null)
				tnn = "";

			String type = (String) cmap.get("vt");
			if (type == null)
				type = "";

			String invts = (String) cmap.get("invts");
			if (invts == null)
				invts = "";

			String exvts = (String) cmap.get("exvts");
			if (exvts == null)
				exvts = "";

			String inlpns = (String) cmap.get("inlpns");
			if (inlpns == null)
				inlpns = "";

			String exlpns = (String) cmap.get("exlpns");
			if (exlpns == null)
				exlpns = "";

			String inpns = (String) cmap.get("inpns");
			if (inpns == null)
				inpns = "";

			String expns = (String) cmap.get("expns");
			if (expns == null)
				expns = "";

			String ledgerName = (String) cmap.get("ln");
			if (ledgerName == null)
				ledgerName = "";

			String status = (String) cmap.get("st");
			if (status == null)
				status = "";

			String dt = (String) cmap.get("dt");
			if (dt == null)
				dt = "";

			String sdt = (String) cmap.get("sdt");
			if (sdt == null)
				sdt = "";

			String edt = (String) cmap.get("edt");
			if (edt == null)
				edt = "";

			long sdtl = -1;
			long edtl = -1;

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

			if(!dt.equals("")){
				Date sdtParsed = df.parse(dt);
				DateTime sdtDT = new DateTime(sdtParsed.getTime());
				sdtl = sdtDT.getMillis();
				sdtDT = sdtDT.plusDays(1);
				edtl = sdtDT.getMillis();
			}

			if(!sdt.equals("") &&  !edt.equals("")){
				Date sdtParsed = df.parse(sdt);
				DateTime sdtDT = new DateTime(sdtParsed.getTime());
				sdtl = sdtDT.getMillis();
				Date edtParsed = df.parse(edt);
				DateTime edtDT = new DateTime(edtParsed.getTime());
				edtDT = edtDT.plusDays(1);
				edtl = edtDT.getMillis();
			}

			List<String> params = new ArrayList<String>();
			String qry = "SELECT * FROM TRANSACTION_ITEM WHERE 1";

			if(sdtl != -1 && edtl != -1)
				qry = qry + " AND tdate_stamp BETWEEN " + sdtl + " AND " + edtl;

			if(!status.equals("")){
				qry = qry + " AND status = ?";
				params.add(status);
			}

			if(!type.equals("")){
				qry = qry + " AND type = ?";
				params.add(type);
			}

			if(!ledgerName.equals("")){
				qry = qry + " AND ledger_name = ?";
				params.add(ledgerName);
			}

			if(!tnn.equals("")){
				qry = qry + " AND tenant_name = ?";
				params.add(tnn);
			}

			if(!id.equals("")){
				qry = qry + " AND id = ?";
				params.add(id);
			}

			if(!n.equals("")){
				qry = qry + " AND name = ?";
				params.add(n);
			}

			// comma separated lists become one bind parameter per trimmed value
			if(!invts.equals("")){
				String[] iptarr = invts.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND ttype IN ("+inval+")";
			}


			if(!exvts.equals("")){
				String[] iptarr = exvts.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND ttype NOT IN  ("+inval+")";
			}

			if(!inlpns.equals("")){
				String[] iptarr = inlpns.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND ledger_parent_name IN  ("+inval+")";
			}

			if(!exlpns.equals("")){
				String[] iptarr = exlpns.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND ledger_parent_name NOT IN  ("+inval+")";
			}


			if(!inpns.equals("")){
				String[] iptarr = inpns.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND parent_name IN  ("+inval+")";
			}


			if(!expns.equals("")){
				String[] iptarr = expns.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND parent_name NOT IN  ("+inval+")";
			}

			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			for(int i = 0; i < params.size(); i++){
				stmt.setString(i + 1, params.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){

				VoucherStockEntry vse = VoucherUtils.resolveStockEntry(rs);
				stentries.add(vse);

			}
			rs.close();
			stmt.close();

		} catch (Exception e) {
			LOGGER.error("Error in voucher stock query [" + e.getMessage() + "]");
		}

		return stentries;
	}

	/**
	 * Queries ledger rows directly with the same date rules and comma-list handling as the stock
	 * query. Here ln filters the entry's own name column, and inpns/expns filter parent_name;
	 * errors are logged and the rows read so far are returned.
	 */
	public static List<VoucherLedgerEntry> loadLedgersByCriteria(Map<String, String> cmap) {

		List<VoucherLedgerEntry> lentries = new ArrayList<VoucherLedgerEntry>();
		try {

			String id = (String) cmap.get("id");
			if (id == null)
				id = "";

			String tnn = (String) cmap.get("tnn");
			if (tnn == null)
				tnn = "";

			String type = (String) cmap.get("vt");
			if (type == null)
				type = "";

			String invts = (String) cmap.get("invts");
			if (invts == null)
				invts = "";

			String exvts = (String) cmap.get("exvts");
			if (exvts == null)
				exvts = "";

			String inpns = (String) cmap.get("inpns");
			if (inpns == null)
				inpns = "";

			String expns = (String) cmap.get("expns");
			if (expns == null)
				expns = "";

			String ledgerName = (String) cmap.get("ln");
			if (ledgerName == null)
				ledgerName = "";

			String status = (String) cmap.get("st");
			if (status == null)
				status = "";

			String dt = (String) cmap.get("dt");
			if (dt == null)
				dt = "";

			String sdt = (String) cmap.get("sdt");
			if (sdt == null)
				sdt = "";

			String edt = (String) cmap.get("edt");
			if (edt == null)
				edt = "";

			long sdtl = -1;
			long edtl = -1;

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

			if(!dt.equals("")){
				Date sdtParsed = df.parse(dt);
				DateTime sdtDT = new DateTime(sdtParsed.getTime());
				sdtl = sdtDT.getMillis();
				sdtDT = sdtDT.plusDays(1);
				edtl = sdtDT.getMillis();
			}

			if(!sdt.equals("") &&  !edt.equals("")){
				Date sdtParsed = df.parse(sdt);
				DateTime sdtDT = new DateTime(sdtParsed.getTime());
				sdtl = sdtDT.getMillis();
				Date edtParsed = df.parse(edt);
				DateTime edtDT = new DateTime(edtParsed.getTime());
				edtDT = edtDT.plusDays(1);
				edtl = edtDT.getMillis();
			}

			List<String> params = new ArrayList<String>();
			String qry = "SELECT * FROM TRANSACTION_LEDGER WHERE 1";

			if(sdtl != -1 && edtl != -1)
				qry = qry + " AND tdate_stamp BETWEEN " + sdtl + " AND " + edtl;

			if(!status.equals("")){
				qry = qry + " AND status = ?";
				params.add(status);
			}

			if(!type.equals("")){
				qry = qry + " AND type = ?";
				params.add(type);
			}

			if(!ledgerName.equals("")){
				qry = qry + " AND name = ?";
				params.add(ledgerName);
			}

			if(!tnn.equals("")){
				qry = qry + " AND tenant_name = ?";
				params.add(tnn);
			}

			if(!id.equals("")){
				qry = qry + " AND id = ?";
				params.add(id);
			}

			// comma separated lists become one bind parameter per trimmed value
			if(!invts.equals("")){
				String[] iptarr = invts.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND ttype IN ("+inval+")";
			}

			if(!exvts.equals("")){
				String[] iptarr = exvts.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND ttype NOT IN  ("+inval+")";
			}

			if(!inpns.equals("")){
				String[] iptarr = inpns.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND parent_name IN  ("+inval+")";
			}


			if(!expns.equals("")){
				String[] iptarr = expns.split(",");
				for(int i = 0; i < iptarr.length; i++){
					params.add(iptarr[i].trim());
					iptarr[i] = "?";
				}
				String inval = StringUtils.join(iptarr, ",");
				qry = qry + " AND parent_name NOT IN  ("+inval+")";
			}

			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
			PreparedStatement stmt = conn.prepareStatement(qry);
			for(int i = 0; i < params.size(); i++){
				stmt.setString(i + 1, params.get(i));
			}
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				VoucherLedgerEntry vse = VoucherUtils.resolveLedgerEntry(rs);
				lentries.add(vse);
			}
			rs.close();
			stmt.close();

		} catch (Exception e) {
			LOGGER.error("Error in voucher ;edger query [" + e.getMessage() + "]");
		}

		return lentries;
	}
}
