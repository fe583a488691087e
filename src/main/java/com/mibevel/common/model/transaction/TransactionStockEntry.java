/*
 * Holds one stock line of a transaction: item identity, quantity, rate and amounts, discount, tax,
 * batch and dates, and the ledger's address and GST details copied onto the line. Every field here
 * also appears, with the same name and type, in VoucherStockEntry. This class has no id, tenant,
 * number, type, status or date fields; Transaction holds its own. Strings start empty and numbers
 * at zero, and no field is derived from another.
 */
package com.mibevel.common.model.transaction;

import com.mibevel.desktop.common.cache.GlobalContext;

public class TransactionStockEntry {

  /**
   * Not computed from qty and rate. With qty 3 and rate 10, amt stays at whatever was set, or 0 if
   * never set, rather than 30.
   */
  private double amt;
  private double baseAmt;
  private double baseRate;
  private String batchNo = "";
  private String code = "";
  private String description = "";
  /**
   * discType, discValue and discAmt are kept apart, and this class never turns a discount value
   * into an amount. It also has no discPercent field such as VoucherStockEntry carries.
   */
  private double discAmt;
  private String discType = "";
  private double discValue;
  private String ean = "";
  /**
   * Plain text, as is mfgDate. No parsing or format check happens here, so any date comparison
   * needs parsing by the caller.
   */
  private String expDate = "";
  private String gflow = "";
  /**
   * Held with gflow as plain text; no set of allowed values is enforced.
   */
  private String gname = "";
  private String hsn = "";
  private String itemForm = "";
  /**
   * Copies of ledger details stored on each line. They do not follow later changes to the ledger
   * and may differ from Transaction's own ledgerCode and ledgerName.
   */
  private String ledgerCode = "";
  private String ledgerCountry = "";
  private String ledgerGstRegType = "";
  private String ledgerName = "";
  private String ledgerParentCode = "";
  private String ledgerParentName = "";
  private String ledgerPincode = "";
  private String ledgerState = "";
  private String mediaType = "";
  private String mediaUrl = "";
  private String mfgDate = "";
  /**
   * Stored as given; nothing checks rate against it.
   */
  private double mrp;
  private String name = "";
  /**
   * Another stored amount, like baseAmt, never filled from amt or the rate fields.
   */
  private double namt;
  private String parentCode = "";
  private String parentName = "";
  private double profitAmt;
  /**
   * purchaseAmt and profitAmt are set separately, and profitAmt is not worked out as amt minus
   * purchaseAmt here. An amt of 120 with purchaseAmt 100 leaves profitAmt at whatever was stored.
   */
  private double purchaseAmt;
  /**
   * A double, so fractional quantities pass, and zero or negative values are not rejected.
   */
  private double qty;
  private double rate;
  /**
   * Plain text with no uniqueness rule, the same as code and sku.
   */
  private String remoteId = "";
  private String sku = "";
  /**
   * Independent of taxAmt; setting tax does not change taxAmt.
   */
  private double tax;
  private double taxAmt;
  private String unit = "";

  public double getAmt() {
    return amt;
  }

  public void setAmt(double amt) {
    this.amt = amt;
  }

  public double getBaseAmt() {
    return baseAmt;
  }

  public void setBaseAmt(double baseAmt) {
    this.baseAmt = baseAmt;
  }

  public double getBaseRate() {
    return baseRate;
  }

  public void setBaseRate(double baseRate) {
    this.baseRate = baseRate;
  }

  public String getBatchNo() {
    return batchNo;
  }

  public void setBatchNo(String batchNo) {
    // Accepts null, replacing the empty default. Every String setter here does the same, so
    // getters can return null after such a call.
    this.batchNo = batchNo;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public double getDiscAmt() {
    return discAmt;
  }

  public void setDiscAmt(double discAmt) {
    this.discAmt = discAmt;
  }

  public String getDiscType() {
    return discType;
  }

  public void setDiscType(String discType) {
    this.discType = discType;
  }

  public double getDiscValue() {
    return discValue;
  }

  public void setDiscValue(double discValue) {
    this.discValue = discValue;
  }

  public String getEan() {
    return ean;
  }

  public void setEan(String ean) {
    this.ean = ean;
  }

  public String getExpDate() {
    return expDate;
  }

  public void setExpDate(String expDate) {
    this.expDate = expDate;
  }

  public String getGflow() {
    return gflow;
  }

  public void setGflow(String gflow) {
    this.gflow = gflow;
  }

  public String getGname() {
    return gname;
  }

  public void setGname(String gname) {
    this.gname = gname;
  }

  public String getHsn() {
    return hsn;
  }

  public void setHsn(String hsn) {
    this.hsn = hsn;
  }

  public String getItemForm() {
    return itemForm;
  }

  public void setItemForm(String itemForm) {
    this.itemForm = itemForm;
  }

  public String getLedgerCode() {
    return ledgerCode;
  }

  public void setLedgerCode(String ledgerCode) {
    this.ledgerCode = ledgerCode;
  }

  public String getLedgerCountry() {
    return ledgerCountry;
  }

  public void setLedgerCountry(String ledgerCountry) {
    this.ledgerCountry = ledgerCountry;
  }

  public String getLedgerGstRegType() {
    return ledgerGstRegType;
  }

  public void setLedgerGstRegType(String ledgerGstRegType) {
    this.ledgerGstRegType = ledgerGstRegType;
  }

  public String getLedgerName() {
    return ledgerName;
  }

  public void setLedgerName(String ledgerName) {
    this.ledgerName = ledgerName;
  }

  public String getLedgerParentCode() {
    return ledgerParentCode;
  }

  public void setLedgerParentCode(String ledgerParentCode) {
    this.ledgerParentCode = ledgerParentCode;
  }

  public String getLedgerParentName() {
    return ledgerParentName;
  }

  public void setLedgerParentName(String ledgerParentName) {
    this.ledgerParentName = ledgerParentName;
  }

  public String getLedgerPincode() {
    return ledgerPincode;
  }

  public void setLedgerPincode(String ledgerPincode) {
    this.ledgerPincode = ledgerPincode;
  }

  public String getLedgerState() {
    return ledgerState;
  }

  public void setLedgerState(String ledgerState) {
    this.ledgerState = ledgerState;
  }

  public String getMediaType() {
    return mediaType;
  }

  public void setMediaType(String mediaType) {
    this.mediaType = mediaType;
  }

  public String getMediaUrl() {
    return mediaUrl;
  }

  public void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }

  public String getMfgDate() {
    return mfgDate;
  }

  public void setMfgDate(String mfgDate) {
    this.mfgDate = mfgDate;
  }

  public double getMrp() {
    return mrp;
  }

  public void setMrp(double mrp) {
    this.mrp = mrp;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getNamt() {
    return namt;
  }

  public void setNamt(double namt) {
    this.namt = namt;
  }

  public String getParentCode() {
    return parentCode;
  }

  public void setParentCode(String parentCode) {
    this.parentCode = parentCode;
  }

  public String getParentName() {
    return parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
  }

  public double getProfitAmt() {
    return profitAmt;
  }

  public void setProfitAmt(double profitAmt) {
    this.profitAmt = profitAmt;
  }

  public double getPurchaseAmt() {
    return purchaseAmt;
  }

  public void setPurchaseAmt(double purchaseAmt) {
    this.purchaseAmt = purchaseAmt;
  }

  public double getQty() {
    return qty;
  }

  public void setQty(double qty) {
    this.qty = qty;
  }

  public double getRate() {
    return rate;
  }

  public void setRate(double rate) {
    this.rate = rate;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getSku() {
    return sku;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public double getTax() {
    return tax;
  }

  public void setTax(double tax) {
    this.tax = tax;
  }

  public double getTaxAmt() {
    return taxAmt;
  }

  public void setTaxAmt(double taxAmt) {
    this.taxAmt = taxAmt;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  @Override
  public String toString() {
    // Any exception from the mapper is swallowed and Object.toString's class name and hash are
    // returned, so toString does not throw from serialization.
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
