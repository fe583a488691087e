/*
 * Mutable record for one ledger line, the element type of a Voucher's lentries. It holds the
 * ledger's code, names and parent, several amount fields, and bank, country, state and pincode
 * strings. It also holds a linked BankTransaction and transaction fields (transRef, tdateStamp,
 * tdateTxt, tnum, tstatus, ttype). All fields are plain stored values with no validation and
 * nothing computed from other fields. toString renders the line through the shared
 * GlobalContext.jmapper.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class VoucherLedgerEntry {

  /**
   * amt, baseAmt, namt, taxAmt, profitAmt and purchaseAmt all default to 0.0 and are independent;
   * none is derived from another.
   */
  private double amt;
  private double baseAmt;
  /**
   * Each entry creates its own BankTransaction, so getBtrans() returns non-null on a fresh entry.
   * Edits made through it touch only this entry unless the same object was set on several entries.
   */
  private BankTransaction btrans = new BankTransaction();
  /**
   * String fields default to empty strings, so a fresh entry returns non-null from their getters.
   */
  private String code = "";
  private String displayName = "";
  private String name = "";
  private double namt;
  private String parentCode = "";
  private String parentName = "";
  private double profitAmt;
  private double purchaseAmt;
  private double taxAmt;
  private String tenantName = "";
  private long transRef;
  /**
   * bankName, bankBranchName and bankIfsc are separate from btrans; setting one side does not copy
   * values to the other.
   */
  private String bankBranchName = "";
  private String bankIfsc = "";
  private String bankName = "";
  private String country = "";
  private String currency = "";
  /**
   * Free-form String, like the field of the same name in LedgerEntry and LedgerGroup; no values
   * are enforced here.
   */
  private String deemedPositive = "";
  private String enteredBy = "";
  /**
   * Primitive long, -1 until setId is called.
   */
  private long id = -1;
  private String pincode = "";
  private String state = "";
  /**
   * tdateStamp and tdateTxt are stored separately; neither is computed from the other.
   */
  private long tdateStamp;
  private String tdateTxt = "";
  private String tnum = "";
  private String tstatus = "";
  private String ttype = "";
  private String type = "";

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

  public BankTransaction getBtrans() {
    return btrans;
  }

  /**
   * Replaces the default instance with the given reference; passing null makes getBtrans() return
   * null from then on.
   */
  public void setBtrans(BankTransaction btrans) {
    this.btrans = btrans;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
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

  public String getBankBranchName() {
    return bankBranchName;
  }

  public void setBankBranchName(String bankBranchName) {
    this.bankBranchName = bankBranchName;
  }

  public String getBankIfsc() {
    return bankIfsc;
  }

  public void setBankIfsc(String bankIfsc) {
    this.bankIfsc = bankIfsc;
  }

  public String getBankName() {
    return bankName;
  }

  public void setBankName(String bankName) {
    this.bankName = bankName;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getDeemedPositive() {
    return deemedPositive;
  }

  public void setDeemedPositive(String deemedPositive) {
    this.deemedPositive = deemedPositive;
  }

  public String getEnteredBy() {
    return enteredBy;
  }

  public void setEnteredBy(String enteredBy) {
    this.enteredBy = enteredBy;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getPincode() {
    return pincode;
  }

  public void setPincode(String pincode) {
    this.pincode = pincode;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * If serializing through GlobalContext.jmapper throws any Exception, returns Object's default
   * class-name-and-hash text instead.
   */
  @Override
  public String toString() {
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
