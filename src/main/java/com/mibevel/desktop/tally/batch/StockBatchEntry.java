/*
 * Holds one stock batch row with empty-string and zero defaults and status active. It offers a
 * content signature for change detection and a copy marked inactive. Status has a getter only, so
 * copyAsInactive is how a row with status inactive is obtained.
 */
package com.mibevel.desktop.tally.batch;

/** One godown-wise stock batch row of a Tally company, as sent to the cloud. */
public class StockBatchEntry {

	/**
	 * Strings start empty, so a fresh row's signature has no null parts; setters may still store
	 * null, which String.join writes as the text null.
	 */
	private String remoteId = "";
	private String tenantName = "";
	private String stockName = "";
	private String stockRemoteId = "";
	private String warehouseName = "";
	private String batchName = "";
	private double qty;
	private double value;
	private double rate;
	private double mrp;
	private String mfgDate = "";
	private String expiryDate = "";
	private String status = "active";
	private long version;

	/** The content of the row; equal for a batch that did not change. */
	public String signature() {
		// Joins the text fields, then the four numbers, with "|"; remoteId and version are left
		// out, so rows differing only in those share a signature. Doubles print in Java's default
		// form, e.g. qty 5 as "5.0".
		return String.join("|", tenantName, stockName, stockRemoteId, warehouseName, batchName, mfgDate, expiryDate,
				status) + "|" + qty + "|" + value + "|" + rate + "|" + mrp;
	}

	/** The same batch, marked inactive. */
	public StockBatchEntry copyAsInactive() {
		// Builds a field-by-field copy into a new row, so changing the copy leaves this row as it
		// was; only status differs, so the copy's signature differs from this row's.
		StockBatchEntry e = new StockBatchEntry();
		e.remoteId = remoteId;
		e.tenantName = tenantName;
		e.stockName = stockName;
		e.stockRemoteId = stockRemoteId;
		e.warehouseName = warehouseName;
		e.batchName = batchName;
		e.qty = qty;
		e.value = value;
		e.rate = rate;
		e.mrp = mrp;
		e.mfgDate = mfgDate;
		e.expiryDate = expiryDate;
		e.status = "inactive";
		e.version = version;
		return e;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public String getStockName() {
		return stockName;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public String getStockRemoteId() {
		return stockRemoteId;
	}

	public void setStockRemoteId(String stockRemoteId) {
		this.stockRemoteId = stockRemoteId;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public void setWarehouseName(String warehouseName) {
		this.warehouseName = warehouseName;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public double getQty() {
		return qty;
	}

	public void setQty(double qty) {
		this.qty = qty;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public double getMrp() {
		return mrp;
	}

	public void setMrp(double mrp) {
		this.mrp = mrp;
	}

	public String getMfgDate() {
		return mfgDate;
	}

	public void setMfgDate(String mfgDate) {
		this.mfgDate = mfgDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getStatus() {
		return status;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}
}
