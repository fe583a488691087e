/*
 * Persists queued changes for Tally as rows of the ERP_UPDATES table, then edits or deletes those
 * rows by their generated id. addUpdate, addVoucherUpdate and addVoucherDelete first resolve the
 * tenant name to a company. They reject unknown companies (-2) and companies whose source is not
 * "tally" (-3), then insert a row and return its generated key, with -1 meaning no key was
 * obtained. updateContent, updateStatus, updateStatusWithSource and removeLog take that key. Every
 * method uses the long-running local connection from ActiveConnectionFactory and never closes it.
 * Any exception becomes an error log instead of being thrown.
 */
package com.mibevel.desktop.erp.updates;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.util.CommonUtils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ERPUpdateLogger {

	private static Log LOGGER = LogFactory.getLog(ERPUpdateLogger.class);

	/**
	 * content and msg are stored as UTF-8 byte streams; name is the update kind such as
	 * "LEDGER_UPDATE", category the entity kind, id the entity's local id as text and src its
	 * source.
	 */
	public static Long addUpdate(String name, String content, String category,
			String msg, String tnn, String id, String src) {
		Company c = null;
		// Company checks run only when a tenant name is given; -2 means the name did not resolve,
		// and -3 that the company's source is not exactly "tally".
		if (tnn != null) {
			c = CompanyManager.resolveByName(tnn);
			if (c == null)
				return -2l;
			if (!c.getSource().equals("tally"))
				return -3l;
		}
		Long tid = -1l;
		try {
			// A null message is stored as an empty stream.
			if (msg == null)
				msg = "";
			Connection conn = ActiveConnectionFactory
					.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement(
							"INSERT INTO ERP_UPDATES (tenant_name, name, content, category, msg, refid, src) VALUES (?,?,?,?,?,?,?)",
							Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, c.getName());
			ps.setString(2, name);
			ps.setBinaryStream(3, IOUtils.toInputStream(content, "UTF-8"));
			ps.setString(4, category);
			ps.setBinaryStream(5, IOUtils.toInputStream(msg, "UTF-8"));
			ps.setString(6, id);
			ps.setString(7, src);
			ps.execute();

			// Only the first generated key is read; if the driver returns none, tid stays -1 even
			// though the row was inserted.
			try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
				if (generatedKeys.next()) {
					tid = generatedKeys.getLong(1);
				}
				generatedKeys.close();
			}
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Update persistence error", e);
		}
		return tid;
	}

	public static Long addVoucherUpdate(Voucher v, String msg) {
		return addVoucherUpdate(v, msg, false);
	}

	/**
	 * Rejections come in this order: no tenant name (-1, no row), unknown company (-2),
	 * non-"tally" company (-3), ERP-ignored voucher type (-1), then a voucher whose own source is
	 * "tally" without push-down approval (-1). The company source check is case-sensitive, while
	 * the voucher source check ignores case.
	 */
	public static Long addVoucherUpdate(Voucher v, String msg,
			boolean pushDownApproved) {
		Long tid = -1l;
		Company c = null;
		if (v.getTenantName() != null) {
			c = CompanyManager.resolveByName(v.getTenantName());
			if (c == null) {
				LOGGER.info(
						"===> Company not provided / not found in cache. Ignoring update ["
								+ v.getTenantName() + "]");
				return -2l;
			}
			if (!c.getSource().equals("tally"))
				return -3l;
			if (CommonUtils.isERPIgnored(v.getType()))
				return tid;
			// Example: a voucher with source "Tally" and pushDownApproved false is logged and
			// returns -1 without a row. The same voucher with pushDownApproved true is inserted as
			// VOUCHER_UPDATE.
			if ("tally".equalsIgnoreCase(v.getSource()) && !pushDownApproved) {
				LOGGER.info("[ERP_VOUCHER_QUEUE] Tally voucher ["
						+ v.getType()
						+ " "
						+ v.getNumber()
						+ "] id ["
						+ v.getRemoteId()
						+ "] not queued: no push-down decision allowed writing it back to Tally");
				return tid;
			}
			try {
				if (msg == null)
					msg = "";
				ObjectMapper jmapper = GlobalContext.jmapper;
				Connection conn = ActiveConnectionFactory
						.getLongRunningLocalConnection();
				PreparedStatement ps = conn
						.prepareStatement(
								"INSERT INTO ERP_UPDATES (tenant_name, name, content, category, msg, refid, src) VALUES (?,?,?,?,?,?,?)",
								Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, c.getName());
				ps.setString(2, "VOUCHER_UPDATE");
				// The voucher is serialised inside the try, so a Jackson failure is caught and
				// yields -1.
				ps.setBinaryStream(
						3,
						IOUtils.toInputStream(jmapper.writeValueAsString(v),
								"UTF-8"));
				ps.setString(4, "VOUCHER");
				ps.setBinaryStream(5, IOUtils.toInputStream(msg, "UTF-8"));
				ps.setString(6, v.getId() + "");
				ps.setString(7, v.getSource());
				ps.execute();

				try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
					if (generatedKeys.next()) {
						tid = generatedKeys.getLong(1);
					}
					generatedKeys.close();
				}
				ps.close();
			} catch (Exception e) {
				LOGGER.error("Update persistence error", e);
			}
			return tid;
		}
		return -1l;
	}

	/**
	 * Unlike addVoucherUpdate, the tenant name is resolved without a null check and there is no
	 * push-down check, so a voucher whose source is "tally" is still queued as VOUCHER_DELETE.
	 */
	public static Long addVoucherDelete(Voucher v, String msg) {
		Long tid = -1l;
		Company c = CompanyManager.resolveByName(v.getTenantName());
		if (c == null) {
			LOGGER.info(
					"===> Company not provided / not found in cache. Ignoring update ["
							+ v.getTenantName() + "]");
			return -2l;
		}
		if (!c.getSource().equals("tally"))
			return -3l;
		if (CommonUtils.isERPIgnored(v.getType()))
			return tid;
		try {
			if (msg == null)
				msg = "";
			ObjectMapper jmapper = GlobalContext.jmapper;
			Connection conn = ActiveConnectionFactory
					.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement(
							"INSERT INTO ERP_UPDATES (tenant_name, name, content, category, msg, refid, src) VALUES (?,?,?,?,?,?,?)",
							Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, c.getName());
			ps.setString(2, "VOUCHER_DELETE");
			ps.setBinaryStream(
					3,
					IOUtils.toInputStream(jmapper.writeValueAsString(v),
							"UTF-8"));
			ps.setString(4, "VOUCHER");
			ps.setBinaryStream(5, IOUtils.toInputStream(msg, "UTF-8"));
			ps.setString(6, v.getId() + "");
			ps.setString(7, v.getSource());
			ps.execute();

			try (ResultSet generatedKeys = ps.getGeneratedKeys()) {
				if (generatedKeys.next()) {
					tid = generatedKeys.getLong(1);
				}
				generatedKeys.close();
			}
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Update persistence error", e);
		}
		return tid;
	}

	/**
	 * Replaces the stored content of the row with the given id; the caller must hold a key
	 * returned by one of the add methods.
	 */
	public static void updateContent(Long tid, String content) {
		try {
			Connection conn = ActiveConnectionFactory
					.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement("UPDATE ERP_UPDATES SET content=?, create_date=create_date WHERE id=?");
			InputStream cstream = IOUtils.toInputStream(content, "UTF-8");
			ps.setBinaryStream(1, cstream);
			ps.setLong(2, tid);
			ps.execute();
			ps.close();
			cstream.close();
		} catch (Exception e) {
			LOGGER.error("Content update persistence error", e);
		}
	}

	/**
	 * Sets status, status code and message together, with a null message stored as empty; nothing
	 * reports whether a row matched.
	 */
	public static void updateStatus(Long tid, String status, int statusCode,
			String msg) {
		try {
			if (msg == null)
				msg = "";
			Connection conn = ActiveConnectionFactory
					.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement("UPDATE ERP_UPDATES SET status=?, status_code=?, msg=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setInt(2, statusCode);
			InputStream cstream = IOUtils.toInputStream(msg, "UTF-8");
			ps.setBinaryStream(3, cstream);
			ps.setLong(4, tid);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Status update persistence error", e);
		}
	}

	/**
	 * Deletes the row outright; an unknown id deletes nothing and raises no error.
	 */
	public static void removeLog(Long id) {
		try {
			Connection conn = ActiveConnectionFactory
					.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement("DELETE FROM ERP_UPDATES WHERE id=?");
			ps.setLong(1, id);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Status update persistence error", e);
		}
	}

	/**
	 * Same as updateStatus, but it also overwrites src.
	 */
	public static void updateStatusWithSource(Long tid, String status,
			int statusCode, String msg, String source) {
		try {
			if (msg == null)
				msg = "";
			Connection conn = ActiveConnectionFactory
					.getLongRunningLocalConnection();
			PreparedStatement ps = conn
					.prepareStatement("UPDATE ERP_UPDATES SET status=?, status_code=?, msg=?, src=?, create_date=create_date WHERE id=?");
			ps.setString(1, status);
			ps.setInt(2, statusCode);
			ps.setBinaryStream(3, IOUtils.toInputStream(msg, "UTF-8"));
			ps.setString(4, source);
			ps.setLong(5, tid);
			ps.execute();
			ps.close();
		} catch (Exception e) {
			LOGGER.error("Status update with source persistence error", e);
		}
	}
}
