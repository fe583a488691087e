/*
 * Builds a voucher number from a company short code, a series code chosen by voucher type, the
 * voucher's date text and a zero-padded running count of that tenant's same-type vouchers on that
 * date, then writes it onto the voucher. The count is read from transaction_def over the
 * long-running local connection. Any failure is logged and leaves the voucher's number untouched.
 */
package com.mibevel.desktop.util;

import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VoucherNumberingUtils {

	private static Log LOGGER = LogFactory.getLog(VoucherNumberingUtils.class);

	// Lower-case voucher type name -> voucher number series code.
	private static Map<String, String> vtmap = new HashMap<>();

	static {
		// Several type names share one code, so "tax invoice", "sales" and "sales invoice" all
		// number in the SL series.
		vtmap.put("tax invoice", "SL");
		vtmap.put("sales", "SL");
		vtmap.put("sales invoice", "SL");
		vtmap.put("sales order", "SO");
		vtmap.put("credit note", "CN");
		vtmap.put("debit note", "DN");
		vtmap.put("payment", "PY");
		vtmap.put("receipt", "RC");
		vtmap.put("contra", "CO");
		vtmap.put("purchase", "PU");
		vtmap.put("purchase invoice", "PU");
		vtmap.put("purchase order", "PO");
		vtmap.put("stock journal", "SJ");
	}

	public static void createNumber(Voucher v) {

		String vchNo = "";
		int daycnt = 1;

		// Lower-cased once and used both in the count query's type comparison and for the map
		// lookup.
		String type = v.getType().toLowerCase();
		String cname = v.getTenantName();
		String dtxt = v.getDateTxt();

		try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();

			// Fetch count of vouchers of this type on the given date
			PreparedStatement stmt = conn.prepareStatement(
					"SELECT count(*) as cnt FROM transaction_def " + "WHERE tenant_name= ? AND date_txt= ? AND type=?");
			stmt.setString(1, cname);
			stmt.setString(2, dtxt);
			stmt.setString(3, type);
			ResultSet rs = stmt.executeQuery();

			// count(*) returns a row even when nothing matches, so the first voucher of a day gets
			// 0 + 1 = 1; the initial 1 covers an empty result.
			if (rs.next()) {
				daycnt = rs.getInt("cnt");
				daycnt++;
			}

			String vtcode = vtmap.get(type);

			if (vtcode == null) {
				vtcode = "GN"; // for all other transaction type
			}

			String csc = AppContext.INSTANCE.getActiveCompany().getShortCode();

			// An empty short code on the active company is replaced by one derived from the
			// voucher's tenant name; otherwise the active company's code is used.
			if (csc.equals("")) {
				csc = CompanyManager.createShortCode(cname);
			}

			// Example: short code AC, type "sales", 4 existing rows and date text D give
			// "AC/SL/D005"; the count is padded to at least three digits, so 1000 prints in full.
			vchNo = csc + "/" + vtcode + "/" + dtxt + new DecimalFormat("000").format(daycnt);

			v.setNumber(vchNo);

			rs.close();
			stmt.close();

		} catch (Exception e) {
			LOGGER.error("Error in creating voucher number", e);
		}
	}
}
