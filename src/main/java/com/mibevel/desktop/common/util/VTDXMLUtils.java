/*
 * Reads text from a VTD-XML navigator: either the first node an XPath selects, or a named
 * attribute of the current element. The text is normalised and then cleaned by TextUtil. No match,
 * or an error, gives an empty string.
 */
package com.mibevel.desktop.common.util;

import com.mibevel.common.util.TextUtil;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDNav;

public class VTDXMLUtils {
	
	public static String getXpathValue(VTDNav vn,String xpath){
		
		String rval = "";
		
		try{
			
			// push and pop save and restore the navigator's cursor, so that evaluating the XPath
			// leaves the caller's position where it was.
			vn.push();
			
			AutoPilot apSal = new AutoPilot(vn);
			apSal.selectXPath(xpath);    
			int val = -1;
			if( (val = apSal.evalXPath())!=-1){
					rval = vn.toNormalizedString2(val); 
					rval = TextUtil.cleanText(rval);
			}	
		
			vn.pop();
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return rval;
	}

	public static String getAttributeValue(VTDNav vn,String attrName){
		
		String rval = "";
		
		try{
		
			int val = -1;
			if( (val = vn.getAttrVal(attrName))!=-1){
					rval = vn.toNormalizedString2(val); 
					rval = TextUtil.cleanText(rval);
			}	
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return rval;
	}	
}
