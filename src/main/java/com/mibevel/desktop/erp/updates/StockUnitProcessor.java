/*
 * Normalizes stock units and records them, and creates the unit named by a stock item when the
 * registry has none for that name and tenant. process cleans the name, hashes it into the code,
 * fills a blank remote id with a dash-free random UUID, logs the unit and records it as an ERP
 * dependency unless its source is "tally".
 */
package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.StockUnit;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.tally.data.registry.StockUnitManager;

import java.util.UUID;

public class StockUnitProcessor {
	public synchronized static void process(StockUnit u) {
		if((u != null) && (!u.getName().trim().equals(""))){
			u.setName(TextUtil.cleanText(u.getName()));
			u.setCode(Sha1Hex.makeSHA1Hash(u.getName()));
			if(u.getRemoteId().trim().equals("")) {
				String uuid = UUID.randomUUID().toString();
				u.setRemoteId(uuid.replaceAll("-", ""));
			}
			StockUnitManager.log(u);
			if(!u.getSource().equals("tally")) ERPDependencyLogger.logUnit(u);
		}
	}
	
	public synchronized static void processStockItemDependency(StockItem si) {
		String uname = si.getUnit();
		StockUnit unit = StockUnitManager.loadByName(uname, si.getTenantName());
		// The new-unit branch replaces this object, so the item's source only reaches an existing
		// unit, where the check below then tests the item's source.
		unit.setSource(si.getSource()); // Carry source of item to the unit
		
		if(unit.getId() == -1l) {
			unit = new StockUnit();
			unit.setName(uname);
			// process overwrites this code with the hash of the cleaned name.
			unit.setCode(Sha1Hex.makeSHA1Hash(uname.toLowerCase()));
			unit.setTenantName(si.getTenantName());
			
			process(unit); // indirect logging to ERPDependencyLogger
		} else {
			if(unit.getSource().equals("mibevel")) process(unit); // indirect logging to ERPDependencyLogger
		}
	}
}
