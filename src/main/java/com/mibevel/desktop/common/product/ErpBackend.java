package com.mibevel.desktop.common.product;

import com.mibevel.common.model.erp.Company;

import java.util.List;

/**
 * The ERP behind a product: its companies and its background services.
 */
public interface ErpBackend {

    boolean available();

    List<Company> loadCompanies();

    void connectCompany(Company company);

    void startServices();

    void stopServices();

    boolean masterDataLoaded(Company company);

    void runDaybookScan();
}
