package com.mibevel.common.util;

public class XMLUtils {

	/**
	 * Drops the characters XML 1.0 forbids, raw or as character references of control
	 * characters (Tally writes "&#4;"). Null gives "".
	 */
	public static String stripInvalidXMLCharacters(String in) {
		if (in == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(in.length());
		in.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
				|| (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000).forEach(out::appendCodePoint);
		return out.toString().replaceAll("&#(0*([0-8]|1[124-9]|2[0-9]|3[01])|[xX]0*([0-8bBcCeEfF]|1[0-9a-fA-F]));", "");
	}
}
