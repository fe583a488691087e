package com.mibevel.common.util;

import org.apache.commons.text.StringEscapeUtils;

public class TextUtil {

	/** A name or text as stored and sent to Tally: null becomes "", invalid XML characters go, ends are trimmed. */
	public static String cleanText(String text) {
		return XMLUtils.stripInvalidXMLCharacters(text).trim();
	}

	/** Text that still carries XML entities (e.g. "&quot;"), made readable. */
	public static String readableText(String text) {
		return text == null ? "" : StringEscapeUtils.unescapeXml(text);
	}
}
