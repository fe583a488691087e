package com.mibevel.desktop.init.servlets.data;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.desktop.common.company.TenantMerge;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.licence.ItemCataloguePuller;
import com.mibevel.desktop.common.licence.LicenceSession;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Items listing streamed as JSON from the local cache (STOCK_DEF),
 * newest first and hard-capped at CAP entries.
 */
public class StockItemsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Log LOGGER = LogFactory.getLog(StockItemsServlet.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final JsonFactory FACTORY = new JsonFactory(MAPPER);

	/** Sanity cap on rows handed to the browser. */
	public static final int CAP = 20_000;

	/** Loopback check — refuse requests from any other host. */
	private static boolean local(HttpServletRequest req) {
		String addr = req.getRemoteAddr();
		if (addr == null) return true;
		try {
			InetAddress a = InetAddress.getByName(addr);
			return a.isLoopbackAddress() || a.isAnyLocalAddress();
		} catch (Exception e) { return false; }
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setStatus(200);
		resp.setContentType("application/json;charset=UTF-8");
		Writer w = resp.getWriter();
		if (!local(req)) {
			w.write("{\"status\":\"failure\",\"reason\":\"not_local\"}");
			return;
		}
		try {
			// tenant scopes the list to one company. When the JSON body
			// doesn't carry one, fall back to the active company name.
			// optional item_refs narrow the rows to the listed ids.
			String tenant = "";
			Set<String> refs = null;
			try {
				JsonNode body = MAPPER.readTree(req.getInputStream());
				if (body != null && body.isObject()) {
					tenant = body.path("tenant_name").asText("").trim();
					JsonNode ir = body.get("item_refs");
					if (ir != null && ir.isArray()) {
						refs = new HashSet<String>();
						for (JsonNode n : ir) refs.add(n.asText("").trim());
					}
				}
			} catch (Exception e) { /* no body / not JSON */ tenant = ""; }
			if (tenant.isEmpty()) {
				tenant = TenantMerge.activeCompanyName(licenceTenant());
			} else {
				// Canonicalize the raw body tenant through the shared
				// merge resolver.
				tenant = TenantMerge.ingestTenant(tenant);
			}
			write(ActiveConnectionFactory.getLongRunningLocalConnection(), w, tenant, refs);
		} catch (Exception e) {
			// Still answer with a valid empty payload so the
			// browser-side reader stays simple.
			LOGGER.warn("Local item list failed: " + e.getClass().getSimpleName());
			empty(w);
		}
	}

	private static String licenceTenant() {
		try {
			String key = LicenceSession.activeKey();
			if (key == null || key.trim().isEmpty()) return "";
			Object t = LicenceSession.session(key).get("tenant_name");
			return t == null ? "" : String.valueOf(t).trim();
		} catch (Throwable e) { return ""; }
	}

	private static void empty(Writer w) throws IOException {
		w.write("{\"status\":\"success\",\"count\":0,\"items\":[],\"pull\":" + pullJson() + "}");
	}

	/**
	 * Streams {status, items, count, pull} for the tenant's STOCK_DEF rows
	 * to {@code w}. Newest-first, deduped by {@code oref}, capped at
	 * {@link #CAP}. A missing connection or an empty ref set yields the
	 * empty payload.
	 */
	public static int write(Connection conn, Writer w, String tenant, Set<String> refs) throws IOException, SQLException {
		if (conn == null || (refs != null && refs.isEmpty())) { empty(w); return 0; }
		boolean byTenant = tenant != null && !tenant.trim().isEmpty();
		// Skip rows with an empty name.
		String sql = "SELECT oref, name, code, parent_name, parent_code, unit, "
			+ "sale_rate, mrp, purchase_rate, gst_percent, gst_hsn, remote_id "
			+ "FROM STOCK_DEF WHERE oref > 0 AND TRIM(name) <> ''"
			+ (byTenant ? " AND tenant_name = ?" : "") + " ORDER BY id DESC";
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = null;
		int count = 0;
		try {
			if (byTenant) ps.setString(1, tenant.trim());
			rs = ps.executeQuery();
			Set<String> seen = new HashSet<String>();
			JsonGenerator g = FACTORY.createGenerator(w);
			g.writeStartObject();
			g.writeStringField("status", "success");
			g.writeFieldName("items");
			g.writeStartArray();
			while (rs.next() && count < CAP) {
				String id = String.valueOf(rs.getLong("oref"));
				if (refs != null && !refs.contains(id)) continue;
				if (!seen.add(id)) continue;
				g.writeStartObject();
				g.writeStringField("id", id);
				g.writeStringField("name", nz(rs.getString("name")));
				g.writeStringField("code", nz(rs.getString("code")));
				g.writeStringField("parent_name", nz(rs.getString("parent_name")));
				g.writeStringField("parent_code", nz(rs.getString("parent_code")));
				g.writeStringField("unit", nz(rs.getString("unit")));
				g.writeNumberField("sale_rate", rs.getDouble("sale_rate"));
				g.writeNumberField("mrp", rs.getDouble("mrp"));
				g.writeNumberField("purchase_rate", rs.getDouble("purchase_rate"));
				g.writeNumberField("gst_percent", rs.getDouble("gst_percent"));
				g.writeStringField("gst_hsn", nz(rs.getString("gst_hsn")));
				g.writeStringField("remote_id", nz(rs.getString("remote_id")));
				// Fixed values: every item is listed as an active product
				// with no image, EAN or SKU.
				g.writeStringField("itype", "product");
				g.writeStringField("status", "active");
				g.writeStringField("img_url", "");
				g.writeStringField("timg_url", "");
				g.writeStringField("ean", "");
				g.writeStringField("sku", "");
				g.writeEndObject();
				count++;
			}
			g.writeEndArray();
			g.writeNumberField("count", count);
			g.writeFieldName("pull");
			g.writeRawValue(pullJson());
			g.writeEndObject();
			g.flush();
		} finally {
			if (rs != null) rs.close();
			ps.close();
		}
		return count;
	}

	/** The item catalogue pull state as JSON; "{}" on any error. */
	private static String pullJson() {
		try { return MAPPER.writeValueAsString(ItemCataloguePuller.state()); }
		catch (Exception e) { return "{}"; }
	}

	private static String nz(String s) { return s == null ? "" : s; }
}
