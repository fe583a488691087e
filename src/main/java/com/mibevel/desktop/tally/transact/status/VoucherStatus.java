/*
 * Maps voucher status codes, held as numeric strings, to display text through one static table
 * filled once when the class loads.
 */
package com.mibevel.desktop.tally.transact.status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VoucherStatus {

    public static final String NO_STATUS = "-1";
    public static final String CREATED = "1";
    public static final String ALTERED = "2";
    public static final String DELETED = "3";
    public static final String ERROR = "4";

    /**
     * Keeps insertion order and is filled by the static block below; getStatusText returns null
     * for any code not put here, such as "0".
     */
    private static Map<String, String> statusMap = new LinkedHashMap<String, String>();

    static {
        statusMap.put(NO_STATUS, "NONE");
        statusMap.put(CREATED, "Created");
        statusMap.put(ALTERED, "Altered");
        statusMap.put(DELETED, "inactive");
        statusMap.put(ERROR, "Error");
    }

    public static String getStatusText(String status) {
        return statusMap.get(status);
    }
}
