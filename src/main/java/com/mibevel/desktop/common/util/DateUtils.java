/*
 * Walks day by day from start to end, inclusive, and returns the days as a list, as a reversed
 * list, or as a map from each formatted day to "unprocessed". A start later than end gives an
 * empty result.
 */
package com.mibevel.desktop.common.util;

import com.mibevel.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DateUtils {
	
	public static List<DateTime> getDateRange(DateTime start, DateTime end){
		List<DateTime> ret = new ArrayList<DateTime>();
		DateTime tmp = start;
		// The end is included only if the stepped time reaches it. Start 1 Jan 10:00 with end 3
		// Jan 10:00 gives three days. With end 3 Jan 09:00, it gives only 1 and 2 Jan.
		while(tmp.isBefore(end) || tmp.equals(end)) {
		    ret.add(tmp);
		    tmp = tmp.plusDays(1);
		}
		return ret;
	}

	public static List<DateTime> getDateRangeReverse(DateTime start, DateTime end){
		List<DateTime> ret = new ArrayList<DateTime>();
		DateTime tmp = start;
		while(tmp.isBefore(end) || tmp.equals(end)) {
		    ret.add(tmp);
		    tmp = tmp.plusDays(1);
		}
		Collections.reverse(ret);
		return ret;
	}

	public static Map<String,String> getDayMap(DateTime start, DateTime end){
		Map<String,String> dayMap = new HashMap<String,String>();
		DateTime tmp = start;
		while(tmp.isBefore(end) || tmp.equals(end)) {
		    // Keys use the shared date format, so two days that format to the same text share one
		    // entry.
		    dayMap.put(tmp.toString(StringUtils.getDateFormat1()),"unprocessed");
		    tmp = tmp.plusDays(1);
		}
		return dayMap;
	}

}
