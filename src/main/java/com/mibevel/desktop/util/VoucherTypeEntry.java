/*
 * Holds one voucher-type row read from a JDBC result set and exposes it to Jackson under
 * snake_case keys. of() copies each column, turning SQL NULL strings into empty strings and
 * normalizing nature. The getters shape the JSON: the id is never written, an empty tenant type
 * and a non-positive tenant ref are omitted, and the two flags are written as 1 or 0.
 */
package com.mibevel.desktop.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.ResultSet;

/**
 * One voucher-type row, serialized with the platform's field names.
 * {@code nature} is normalized and always present; rows that do not declare it
 * are reported as NEUTRAL.
 */
public final class VoucherTypeEntry {

	/**
	 * Field defaults apply only to an entry built with the implicit constructor; of() overwrites
	 * every field.
	 */
	private long id = -1;
	private String name = "";
	private String tenantName = "";
	private String tenantType = "";
	private long tenantRef = -1;
	private String parentName = "";
	private String nature = "NEUTRAL";
	private String numberingMethod = "";
	private String prefix = "";
	private String suffix = "";
	private boolean custom;
	private boolean active = true;

	/** Map one result-set row to an entry. */
	public static VoucherTypeEntry of(ResultSet rs) throws Exception {
		VoucherTypeEntry e = new VoucherTypeEntry();
		// JDBC getLong and getInt return 0 for SQL NULL, so a missing tenant_ref becomes 0 and is
		// later omitted from JSON, and a NULL flag reads as false.
		e.id = rs.getLong("id");
		e.name = nz(rs.getString("name"));
		e.tenantName = nz(rs.getString("tenant_name"));
		e.tenantType = nz(rs.getString("tenant_type"));
		e.tenantRef = rs.getLong("tenant_ref");
		e.parentName = nz(rs.getString("parent_name"));
		e.nature = VoucherTypes.normalizeNature(rs.getString("nature"));
		// An empty normalized nature falls back to NEUTRAL so a row read here never serializes an
		// empty nature.
		if (e.nature.isEmpty()) {
			e.nature = "NEUTRAL";
		}
		e.numberingMethod = nz(rs.getString("numbering_method"));
		e.prefix = nz(rs.getString("prefix"));
		e.suffix = nz(rs.getString("suffix"));
		e.custom = rs.getInt("is_custom") != 0;
		e.active = rs.getInt("is_active") != 0;
		return e;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	@JsonIgnore
	public long getId() {
		return id;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("tenant_name")
	public String getTenantName() {
		return tenantName;
	}

	@JsonProperty("tenant_type")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public String getTenantType() {
		return tenantType;
	}

	@JsonProperty("tenant_ref")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Long getTenantRefOrNull() {
		return tenantRef > 0 ? tenantRef : null;
	}

	@JsonProperty("parent_name")
	public String getParentName() {
		return parentName;
	}

	@JsonProperty("nature")
	public String getNature() {
		return nature;
	}

	@JsonProperty("numbering_method")
	public String getNumberingMethod() {
		return numberingMethod;
	}

	@JsonProperty("prefix")
	public String getPrefix() {
		return prefix;
	}

	@JsonProperty("suffix")
	public String getSuffix() {
		return suffix;
	}

	@JsonProperty("is_custom")
	public int getCustom() {
		return custom ? 1 : 0;
	}

	@JsonProperty("is_active")
	public int getActive() {
		return active ? 1 : 0;
	}
}
