package com.mibevel.common.util;

public class StringUtils {

	/** The day format of the voucher load queue and the Tally logs. */
	public static String getDateFormat1() {
		return "yyyyMMdd";
	}
}
