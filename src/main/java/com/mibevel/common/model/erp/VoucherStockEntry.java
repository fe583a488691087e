/*
 * Carries one stock line of a voucher as a flat bean. It holds item identity, quantity and
 * pricing, discount, tax, batch and date text, the ledger's address and GST details, and the
 * voucher header's number, type, status and date. Nothing here computes or checks one field
 * against another, so values come out exactly as they were set. Each String starts empty and each
 * number at zero, except id, which starts at -1. A fresh instance therefore returns no nulls until
 * a setter is given one.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class VoucherStockEntry {

  /**
   * Stored independently of qty, rate, discAmt and taxAmt, and no method derives it. If qty
   * changes from 2 to 3 at rate 10, amt keeps whatever was set before, such as 20, until the
   * caller sets it again.
   */
  private double amt;
  /**
   * A single String, not a list; any structure inside it is up to the code that fills and reads
   * it.
   */
  private String attachments = "";
  private double baseAmt;
  private double baseRate;
  private String batchNo = "";
  private String code = "";
  /**
   * Kept as text rather than a boolean, so a test on it must treat the empty default as a separate
   * case from whatever values callers store. gstApplicable works the same way.
   */
  private String deemedPositive = "";
  private double discAmt;
  /**
   * Sits beside discType, discValue and discAmt with no link between them; this class never turns
   * a percentage into an amount.
   */
  private double discPercent;
  private String discType = "";
  private double discValue;
  /**
   * Dates are plain text with no parsing or format check here, so any date comparison needs
   * parsing by the caller. mfgDate and tdateTxt are the same.
   */
  private String expDate = "";
  private String gflow = "";
  private String gname = "";
  private String gstApplicable = "";
  private String itemForm = "";
  private String mediaType = "";
  /**
   * Held as text only; no fetch or validation happens here.
   */
  private String mediaUrl = "";
  private String mfgDate = "";
  private String name = "";
  /**
   * Another free-standing amount: like amt, baseAmt, purchaseAmt and profitAmt, it is never
   * derived from the others in this class.
   */
  private double namt;
  private String parentName = "";
  private double profitAmt;
  private double purchaseAmt;
  private double purchaseRate;
  /**
   * A double, so fractional quantities are allowed, and nothing here rejects zero or negative
   * values.
   */
  private double qty;
  private double rate;
  private double taxAmt;
  private String tenantName = "";
  /**
   * Defaults to 0, as does con, so a zero here cannot be told apart from a value that was never
   * set.
   */
  private long transRef;
  private String unit = "";
  private long con;
  private String currency = "";
  private String description = "";
  private String ean = "";
  private String enteredBy = "";
  private String hsn = "";
  /**
   * Starts at -1 rather than the long default of 0, so an entry whose id was never set reads -1.
   */
  private long id = -1;
  /**
   * The ledger fields copy a party's code, name, parent, country, state, pincode and GST
   * registration type onto the line as plain strings. Changing the ledger elsewhere does not
   * update them.
   */
  private String ledgerCode = "";
  private String ledgerCountry = "";
  private String ledgerGstRegType = "";
  private String ledgerName = "";
  private String ledgerParentCode = "";
  private String ledgerParentName = "";
  private String ledgerPincode = "";
  private String ledgerState = "";
  /**
   * Stored as given; nothing compares it with rate, so a rate above mrp is accepted.
   */
  private double mrp;
  private String parentCode = "";
  /**
   * Plain text like code and sku. Nothing here enforces uniqueness, so two entries may carry the
   * same value.
   */
  private String remoteId = "";
  private String sku = "";
  private String source = "";
  /**
   * Separate from taxAmt; this class never applies tax to an amount, so a caller that uses both
   * must set both.
   */
  private double tax;
  /**
   * Held separately from tdateTxt, and neither is filled from the other, so the two can disagree
   * if only one is set.
   */
  private long tdateStamp;
  private String tdateTxt = "";
  private String tnum = "";
  private String tstatus = "";
  private String ttype = "";

  public double getAmt() {
    return amt;
  }

  public void setAmt(double amt) {
    this.amt = amt;
  }

  public String getAttachments() {
    return attachments;
  }

  public void setAttachments(String attachments) {
    this.attachments = attachments;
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
    // Accepts null, which replaces the empty default, and getBatchNo then returns null. Every
    // String setter here behaves this way.
    this.batchNo = batchNo;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDeemedPositive() {
    return deemedPositive;
  }

  public void setDeemedPositive(String deemedPositive) {
    this.deemedPositive = deemedPositive;
  }

  public double getDiscAmt() {
    return discAmt;
  }

  public void setDiscAmt(double discAmt) {
    this.discAmt = discAmt;
  }

  public double getDiscPercent() {
    return discPercent;
  }

  public void setDiscPercent(double discPercent) {
    this.discPercent = discPercent;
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

  public String getGstApplicable() {
    return gstApplicable;
  }

  public void setGstApplicable(String gstApplicable) {
    this.gstApplicable = gstApplicable;
  }

  public String getItemForm() {
    return itemForm;
  }

  public void setItemForm(String itemForm) {
    this.itemForm = itemForm;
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

  public double getPurchaseRate() {
    return purchaseRate;
  }

  public void setPurchaseRate(double purchaseRate) {
    this.purchaseRate = purchaseRate;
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

  public double getTaxAmt() {
    return taxAmt;
  }

  public void setTaxAmt(double taxAmt) {
    this.taxAmt = taxAmt;
  }

  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public long getTransRef() {
    return transRef;
  }

  public void setTransRef(long transRef) {
    this.transRef = transRef;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public long getCon() {
    return con;
  }

  public void setCon(long con) {
    this.con = con;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getEan() {
    return ean;
  }

  public void setEan(String ean) {
    this.ean = ean;
  }

  public String getEnteredBy() {
    return enteredBy;
  }

  public void setEnteredBy(String enteredBy) {
    this.enteredBy = enteredBy;
  }

  public String getHsn() {
    return hsn;
  }

  public void setHsn(String hsn) {
    this.hsn = hsn;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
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

  public double getMrp() {
    return mrp;
  }

  public void setMrp(double mrp) {
    this.mrp = mrp;
  }

  public String getParentCode() {
    return parentCode;
  }

  public void setParentCode(String parentCode) {
    this.parentCode = parentCode;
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

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public double getTax() {
    return tax;
  }

  public void setTax(double tax) {
    this.tax = tax;
  }

  public long getTdateStamp() {
    return tdateStamp;
  }

  public void setTdateStamp(long tdateStamp) {
    this.tdateStamp = tdateStamp;
  }

  public String getTdateTxt() {
    return tdateTxt;
  }

  public void setTdateTxt(String tdateTxt) {
    this.tdateTxt = tdateTxt;
  }

  public String getTnum() {
    return tnum;
  }

  public void setTnum(String tnum) {
    this.tnum = tnum;
  }

  public String getTstatus() {
    return tstatus;
  }

  public void setTstatus(String tstatus) {
    this.tstatus = tstatus;
  }

  public String getTtype() {
    return ttype;
  }

  public void setTtype(String ttype) {
    this.ttype = ttype;
  }

  @Override
  public String toString() {
    // Serializes through the shared GlobalContext.jmapper. Any exception it throws is swallowed
    // and Object.toString's class name and hash are returned, so toString itself does not fail
    // from serialization.
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
