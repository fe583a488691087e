package com.mibevel.desktop.common.config;

import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Company (tenant) names as compared across the agent: XML entities resolved, runs of white
 * space as one space, trimmed, and case ignored.
 */
public final class TenantNames {

	private TenantNames() {
	}

	/** The name as written: entities resolved, white space collapsed; null gives "". */
	public static String clean(String name) {
		return name == null ? "" : StringEscapeUtils.unescapeXml(name).replaceAll("\\s+", " ").trim();
	}

	/** The lookup key of a name. */
	public static String key(String name) {
		return clean(name).toLowerCase(Locale.ROOT);
	}

	/** Whether two names denote the same company; a blank name matches none. */
	public static boolean same(String a, String b) {
		String ka = key(a);
		return !ka.isEmpty() && ka.equals(key(b));
	}
}
