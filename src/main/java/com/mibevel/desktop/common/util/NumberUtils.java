/*
 * Splits text such as "1,200.50 Nos" or "150/kg" into a numeric amount and a trailing unit, and
 * rounds doubles to two decimals. The methods are synchronized because they share static
 * DecimalFormat instances, which are not safe for concurrent use. Any failure, including null
 * input, is logged and gives 0.0 or an empty string.
 */
package com.mibevel.desktop.common.util;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumberUtils {
	private static Log LOGGER = LogFactory.getLog(NumberUtils.class);
	
	private 	static DecimalFormat dfx = new DecimalFormat("##################.00");
	private 	static DecimalFormat df2 = new DecimalFormat("0.00");

	public static synchronized double getNumericFromStr(String str){
		
		double amt = 0.00;
		
		try{
		
			str = str.trim();
			str = StringUtils.normalizeSpace(str).trim();		
		
			if(str.equals("")) return amt; 
		
			// The number comes from the first space-separated token, or, if there is no space,
			// from the part before the first '/'. Only digits and dots are kept, so "1,200.50 Nos"
			// becomes 1200.5 and "150/kg" becomes 150.0.
			String[] splitSpace = str.split(" ");
		
			if(splitSpace.length > 1){
				String val = splitSpace[0];
				val = val.replaceAll("[^\\d.]+","");
				amt = dfx.parse(val).doubleValue();
			}else{
				String[] splitSlash = str.split("/");
				if(splitSlash.length > 1){
					String val = splitSlash[0];
					val = val.replaceAll("[^\\d.]+","");
					amt = dfx.parse(val).doubleValue();
				}else{
					str = str.replaceAll("[^\\d.]+","");
					amt = dfx.parse(str).doubleValue();
				}
			}
		
		
		}catch(Exception e){
			LOGGER.error("Error in parsing numeric from string ["+str+"]",e);
		}
		
		return amt;
	}

	public static synchronized String getEndpartFromStr(String str){
		
		String end = "";
		
		try{
		
			str = str.trim();
			str = StringUtils.normalizeSpace(str).trim();		
		
			if(str.equals("")) return end; 
		
			String[] splitSpace = str.split(" ");
		
			// This mirrors the split in getNumericFromStr: "1200.50 Nos" gives "Nos" and "150/kg"
			// gives "kg", while a plain "150" is returned whole.
			if(splitSpace.length > 1){
				end = splitSpace[1].trim();
			}else{
				String[] splitSlash = str.split("/");
				if(splitSlash.length > 1){
					end = splitSlash[1].trim();
				}else{
					end = str;
				}
			}
		
		
		}catch(Exception e){
			LOGGER.error("Error in parsing numeric from string ["+str+"]",e);
		}
		
		return end;
	}

	
	
	public static synchronized double format2Decimal(double val){
		
		double amt = 0.00;
		
		// Rounds through the "0.00" pattern, which uses DecimalFormat's default half-even mode.
		// For example, 0.125 formats to "0.12" and parses back as 0.12.
		try{
			String amtx = df2.format(val);
			amt = Double.parseDouble(amtx);
		}catch(Exception e){
			LOGGER.error("Error in formatting 2 decimal places",e);
		}
		
		return amt;
	}

	public static synchronized String format2DecimalStr(double val){
		
		return df2.format(val);
	}	
	

	public static void main(String[] args) {
		format2Decimal(100);
	}

}
