/*
 * Loads all stock groups of one company from Tally. A classpath template gets the company name
 * filled in and is sent as "stockgroups". TallyStockGroupsXMLParser turns the reply into a list.
 * Each group is then given a cleaned name, a SHA-1 code of that name and the tenant. An empty
 * reply yields an empty list, and any failure is logged and rethrown.
 */
package com.mibevel.desktop.tally.load;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.tally.transact.push.TallyHttpHandler;
import com.mibevel.desktop.tally.xml.parser.TallyStockGroupsXMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyStockGroupLoader {

	private static Log LOGGER = LogFactory.getLog(TallyStockGroupLoader.class);

	public List<StockGroup> load(Company c) throws Exception {
		List<StockGroup> sgroups = new ArrayList<StockGroup>();
		try {
			ClassLoader cl = getClass().getClassLoader();
			InputStream is = cl.getResourceAsStream("data/interchange/tally/request/export/all_stock_groups.xml");
			String inputXML = IOUtils.toString(is,"UTF-8");
			is.close();
			inputXML = inputXML.replaceAll("__company__", c.getName());
		    String response = TallyHttpHandler.send(inputXML,"stockgroups");
		    if (response.equals("")) return sgroups;
		    // The parser's list replaces the empty one created above, and the loop below edits its
		    // elements in place.
		    sgroups = new TallyStockGroupsXMLParser().parse(response,c.getName());
		    Iterator<StockGroup> iterator = sgroups.iterator();
		    while(iterator.hasNext()) {
		    	StockGroup sg = iterator.next();
		    	sg.setName(TextUtil.cleanText(sg.getName()));
		    	sg.setCode(Sha1Hex.makeSHA1Hash(sg.getName()));
		    	sg.setTenantName(c.getName());
		    	// A source the parser already set is kept. Only an empty source becomes "tally".
		    	if(sg.getSource().equals("")) sg.setSource("tally");
		    }
		    response = null;
		    inputXML = null;
		    System.gc();
		} catch (Exception e) {
			LOGGER.error("Stock group load error",e);
			throw e;
		}
		return sgroups;
	}
}
