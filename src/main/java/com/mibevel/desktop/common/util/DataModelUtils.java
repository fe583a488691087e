/*
 * Deep-copies ERP model objects (ledger, ledger group, stock item, stock group, company) by
 * serialising each one to a JSON string with Jackson and reading it back as a new instance of the
 * same class. Every method follows this same pattern. On a serialisation or parse failure, the
 * method logs the error and returns null. The copy carries only the properties Jackson writes out
 * and can read back in.
 */
package com.mibevel.desktop.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.LedgerGroup;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.model.erp.StockItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataModelUtils {
	private static Log LOGGER = LogFactory.getLog(DataModelUtils.class);
	
	/**
	 * A null argument serialises to "null", which reads back as null, so the result is null
	 * without any error being logged.
	 */
	public static Ledger cloneLedger(Ledger l){
		Ledger ledger = null;
		ObjectMapper map = new ObjectMapper();
		try{
			String jsonLedger = map.writeValueAsString(l);
			ObjectMapper mapper = new ObjectMapper();
			// Unknown properties are ignored on read, so a property that is written out but has no
			// way to be set back does not make the whole copy fail.
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			ledger = mapper.readValue(jsonLedger, Ledger.class);
		}catch(Exception e){
			LOGGER.error("Error in cloning ledger",e);
		}
		return ledger;
	}
	
	public static LedgerGroup cloneLedgerGroup(LedgerGroup ledgerGroup){
		LedgerGroup item = null;
		ObjectMapper map = new ObjectMapper();
		try{
			String jsonLedger = map.writeValueAsString(ledgerGroup);
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			item = mapper.readValue(jsonLedger, LedgerGroup.class);
		}catch(Exception e){
			LOGGER.error("Error in cloning ledger",e);
		}
		return item;
	}

	public static StockItem cloneStock(StockItem si){
		StockItem item = null;
		ObjectMapper map = new ObjectMapper();
		try{
			String jsonLedger = map.writeValueAsString(si);
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			item = mapper.readValue(jsonLedger, StockItem.class);
		}catch(Exception e){
			LOGGER.error("Error in cloning stock",e);
		}
		return item;
	}

	public static StockGroup cloneStockGroup(StockGroup sg){
		StockGroup item = null;
		ObjectMapper map = new ObjectMapper();
		try{
			String jsonLedger = map.writeValueAsString(sg);
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			item = mapper.readValue(jsonLedger, StockGroup.class);
		}catch(Exception e){
			LOGGER.error("Error in cloning stock",e);
		}
		return item;
	}	
 
	public static Company cloneCompany(Company c){
		Company cc = null;
		ObjectMapper map = new ObjectMapper();
		try{
			String jsonLedger = map.writeValueAsString(c);
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			cc = mapper.readValue(jsonLedger, Company.class);
		}catch(Exception e){
			LOGGER.error("Error in cloning stock",e);
		}
		return cc;
	}	
	
	


}
