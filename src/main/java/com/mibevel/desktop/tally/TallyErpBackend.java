/*
 * Implements ErpBackend for Tally by passing each call on to existing Tally classes. Companies
 * come from a new TallyCompanyLoader, connecting a company starts a new
 * TallyCompanyCloudConnector, start and stop go to TallyServiceManager, and the master-data check
 * and daybook scan go to the scanner classes.
 */
package com.mibevel.desktop.tally;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.product.ErpBackend;
import com.mibevel.desktop.main.TallyServiceManager;
import com.mibevel.desktop.tally.load.TallyCompanyLoader;
import com.mibevel.desktop.worker.TallyCompanyCloudConnector;
import com.mibevel.desktop.worker.TallyDailyVoucherScanner;
import com.mibevel.desktop.worker.TallyMasterDataScanner;

import java.util.List;

/**
 * The Tally backend of the ERP seam: delegates straight to the existing
 * Tally subsystems.
 */
public class TallyErpBackend implements ErpBackend {

	@Override
	public boolean available() {
		// Reports itself as available without checking whether a Tally server can be reached.
		return true;
	}

	@Override
	public List<Company> loadCompanies() {
		return new TallyCompanyLoader().load();
	}

	@Override
	public void connectCompany(Company company) {
		new TallyCompanyCloudConnector(company).start();
	}

	@Override
	public void startServices() {
		TallyServiceManager.startServices();
	}

	@Override
	public void stopServices() {
		TallyServiceManager.stopServices();
	}

	@Override
	public boolean masterDataLoaded(Company company) {
		return TallyMasterDataScanner.isMasterDataLoaded(company);
	}

	@Override
	public void runDaybookScan() {
		TallyDailyVoucherScanner.INSTANCE.execute();
	}

}
