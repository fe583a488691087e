/*
 * Two voucher-type helpers. One checks a type against a comma-separated ignore list read from
 * configuration. The other maps a type name through the application's voucher map and returns the
 * input unchanged when there is no mapping.
 */
package com.mibevel.desktop.common.util;

import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.context.AppContext;

import java.util.Map;

public class CommonUtils {
	
	public static synchronized boolean isERPIgnored(String type){
			
		boolean ignore = false;
		String ignoreVouchers = CommonConfigStore.voucherIgnoreConfig();
		
		String[] isplit = ignoreVouchers.split(",");
		
			for(int i=0;i<isplit.length;i++){
				String ivt = isplit[i];
				// The match is case-insensitive but entries are not trimmed, so in a list like "a,
				// b" the second entry is " b".
				if(ivt.equalsIgnoreCase(type)){
					ignore = true;
				}
			}
		
		return ignore;
	}
	
	
	public static String resolveERPVoucherType(String ttype){

		String type = ttype;
		
		String ttlower = ttype.toLowerCase();
		// Builds the lookup key, e.g. "Credit Note" becomes "credit_note".
		String ttkey = ttlower.replace(" ", "_");
		
		Map<String,String> vmconf = AppContext.INSTANCE.getVmconf();
		String vttype = vmconf.get(ttkey);
		if(vttype != null){
			type = vttype;
		}
		
		return type;
	}

}
