/*
 * Loads all stock items of one company from Tally, but only while AppContext reports Tally ready.
 * Otherwise it returns an empty list. The request is built from a classpath template with the
 * company name filled in and sent as "stockitems". TallyStockItemXMLParser parses the reply, and
 * each item is then given a cleaned name, a SHA-1 code of that name, the tenant and source
 * "tally".
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyStockItemXMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyStockItemLoader {

	private static Log LOGGER = LogFactory.getLog(TallyStockItemLoader.class);

	public List<StockItem> load(Company c) throws Exception {
		List<StockItem> stockItems = new ArrayList<StockItem>();
		AppContext ctxt = AppContext.INSTANCE;
		if(ctxt.tallyReady) {
			try {
				ClassLoader cl = getClass().getClassLoader();
				InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/all_stock_items.xml");
				String inputXML = IOUtils.toString(is,"UTF-8");
				is.close();
				inputXML = inputXML.replaceAll("__company__", c.getName());
			    String response = TallyHttpHandler.send(inputXML,"stockitems");
			    // An empty reply returns the still-empty list without parsing.
			    if (response.equals("")) return stockItems;
			    stockItems = new TallyStockItemXMLParser().parseFromXMLString(response,c.getName());
			    Iterator<StockItem> iterator = stockItems.iterator();
			    while(iterator.hasNext()) {
			    	StockItem si = iterator.next();
			    	si.setName(TextUtil.cleanText(si.getName()));
			    	si.setCode(Sha1Hex.makeSHA1Hash(si.getName()));
			    	si.setTenantName(c.getName());
			    	// Unlike stock groups, every item's source is overwritten with "tally",
			    	// whatever the parser set.
			    	si.setSource("tally");
			    }
			    inputXML = null;
			    response = null;
			} catch (Exception e) {
				LOGGER.error("Tally Stock load error",e);
				// Template, request or parse failures are logged with the stack trace and
				// rethrown, so the caller gets no partial list.
				throw e;
			}
		}
		return stockItems;
	}
	
}
