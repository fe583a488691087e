/*
 * Schedules a voucher-type load for one tenant by setting its voucherTypeDataLoadJob row in
 * DATA_LOAD_JOBS to scheduled, or by inserting such a row when the tenant has none.
 */
package com.mibevel.desktop.util;

import com.mibevel.desktop.common.db.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Requests a voucher-type master load for a company by scheduling the
 * voucherTypeDataLoadJob through the DATA_LOAD_JOBS table.
 */
public class VoucherTypeUtils {

	private static Log LOGGER = LogFactory.getLog(VoucherTypeUtils.class);

	/**
	 * Reschedule (or schedule new) the voucher-type master load for tenantName.
	 */
	public static void reloadVoucherTypeMaster(String tenantName) {
		try {
			Connection conn = ConnectionManager.getLocalDBConnection();
			PreparedStatement stmt = conn.prepareStatement(
					"SELECT * FROM DATA_LOAD_JOBS WHERE name='voucherTypeDataLoadJob' AND tenant_name=?");
			stmt.setString(1, tenantName);
			ResultSet rs = stmt.executeQuery();

			// Only the first matching row is updated, and only its status changes.
			if (rs.next()) {
				long id = rs.getLong("id");
				PreparedStatement ps = conn.prepareStatement("UPDATE DATA_LOAD_JOBS SET status=? WHERE id=?");
				ps.setString(1, "scheduled");
				ps.setLong(2, id);
				ps.execute();
				ps.close();
			} else {
				// A new row gets only name, status and tenant; any other columns take their table
				// defaults.
				PreparedStatement ps = conn
						.prepareStatement("INSERT INTO DATA_LOAD_JOBS (name, status, tenant_name) VALUES (?,?,?)");
				ps.setString(1, "voucherTypeDataLoadJob");
				ps.setString(2, "scheduled");
				ps.setString(3, tenantName);
				ps.execute();
				ps.close();
			}

			rs.close();
			stmt.close();
			conn.close();

		} catch (Exception e) {
			// Failures are logged by message only, without the stack trace, and never reach the
			// caller.
			LOGGER.error("Error in scheduling voucher type load [" + e.getMessage() + "]");
		}
	}
}
