/*
 * Describes a ledger with many fields: contact and bank details, balance-style doubles, parent
 * code and name, sync and source tracking, audit names and a points value. Every member is a plain
 * getter or setter with no validation or derivation. Strings start empty except syncStatus, which
 * starts as "scheduled". id is a boxed Long preset to -1L, unlike Account, whose id starts null.
 * toString serializes through GlobalContext.jmapper and falls back to Object.toString on any
 * exception.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class Ledger {

  /**
   * Every String field is initialised, so a fresh Ledger returns "" from its string getters. Only
   * syncStatus differs, starting as "scheduled".
   */
  private String address = "";
  private String bankAccName = "";
  private String bankAccNum = "";
  private String bankBranchCode = "";
  private String bankBranchName = "";
  private String bankDescription = "";
  /**
   * bankDetails is a single free-text field kept beside the individual bank fields. Nothing fills
   * it from them or parses it back.
   */
  private String bankDetails = "";
  private String bankIban = "";
  private String bankIfsc = "";
  private String bankMicr = "";
  private String bankName = "";
  private String bankShortCode = "";
  private String category = "";
  /**
   * cbal, climit, crcbal, drcbal, netcbal and obal are independent primitives starting at 0.0.
   * Setting one never recomputes another.
   */
  private double cbal;
  private double climit;
  private String code = "";
  /**
   * con and uon are primitive longs starting at 0, so an unset value cannot be told from an
   * explicit 0.
   */
  private long con;
  private String country = "";
  private double crcbal;
  /**
   * displayName does not fall back to name. It stays "" until setDisplayName runs, even when name
   * is set.
   */
  private String displayName = "";
  private double drcbal;
  private String email = "";
  private String gstNo = "";
  private String gstRegType = "";
  /**
   * Boxed and preset to -1L, so getId() is non-null on a new ledger. setId(null) is still
   * accepted, after which unboxing getId() into a long throws NullPointerException.
   */
  private Long id = -1L;
  private String mailingName = "";
  private String name = "";
  private double netcbal;
  private double obal;
  private String parentCode = "";
  private String parentName = "";
  private String phone = "";
  private String pincode = "";
  /**
   * points is a double with no range check, so negative values are kept.
   */
  private double points;
  private long relRef;
  private String relSrc = "";
  private String remoteId = "";
  private String source = "";
  /**
   * sourceRef is a primitive long starting at 0, paired with the source string but not checked
   * against it.
   */
  private long sourceRef;
  private String state = "";
  private String status = "";
  /**
   * The only string with a non-empty default. A new Ledger reads "scheduled" until setSyncStatus
   * changes it.
   */
  private String syncStatus = "scheduled";
  private String tenantName = "";
  /**
   * vatNo and gstNo are independent strings; setting one never fills the other.
   */
  private String vatNo = "";
  private String website = "";
  private String alteredBy = "";
  private String createdBy = "";
  /**
   * deemedPositive is held as a String, not a boolean. Any text is stored as given, and nothing
   * here interprets it.
   */
  private String deemedPositive = "";
  private long uon;

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getBankAccName() {
    return bankAccName;
  }

  public void setBankAccName(String bankAccName) {
    this.bankAccName = bankAccName;
  }

  public String getBankAccNum() {
    return bankAccNum;
  }

  public void setBankAccNum(String bankAccNum) {
    this.bankAccNum = bankAccNum;
  }

  public String getBankBranchCode() {
    return bankBranchCode;
  }

  public void setBankBranchCode(String bankBranchCode) {
    this.bankBranchCode = bankBranchCode;
  }

  public String getBankBranchName() {
    return bankBranchName;
  }

  public void setBankBranchName(String bankBranchName) {
    this.bankBranchName = bankBranchName;
  }

  public String getBankDescription() {
    return bankDescription;
  }

  public void setBankDescription(String bankDescription) {
    this.bankDescription = bankDescription;
  }

  public String getBankDetails() {
    return bankDetails;
  }

  public void setBankDetails(String bankDetails) {
    this.bankDetails = bankDetails;
  }

  public String getBankIban() {
    return bankIban;
  }

  public void setBankIban(String bankIban) {
    this.bankIban = bankIban;
  }

  public String getBankIfsc() {
    return bankIfsc;
  }

  public void setBankIfsc(String bankIfsc) {
    this.bankIfsc = bankIfsc;
  }

  public String getBankMicr() {
    return bankMicr;
  }

  public void setBankMicr(String bankMicr) {
    this.bankMicr = bankMicr;
  }

  public String getBankName() {
    return bankName;
  }

  public void setBankName(String bankName) {
    this.bankName = bankName;
  }

  public String getBankShortCode() {
    return bankShortCode;
  }

  public void setBankShortCode(String bankShortCode) {
    this.bankShortCode = bankShortCode;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public double getCbal() {
    return cbal;
  }

  public void setCbal(double cbal) {
    this.cbal = cbal;
  }

  public double getClimit() {
    return climit;
  }

  public void setClimit(double climit) {
    this.climit = climit;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public long getCon() {
    return con;
  }

  public void setCon(long con) {
    this.con = con;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public double getCrcbal() {
    return crcbal;
  }

  public void setCrcbal(double crcbal) {
    this.crcbal = crcbal;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public double getDrcbal() {
    return drcbal;
  }

  public void setDrcbal(double drcbal) {
    this.drcbal = drcbal;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getGstNo() {
    return gstNo;
  }

  public void setGstNo(String gstNo) {
    this.gstNo = gstNo;
  }

  public String getGstRegType() {
    return gstRegType;
  }

  public void setGstRegType(String gstRegType) {
    this.gstRegType = gstRegType;
  }

  public Long getId() {
    return id;
  }

  /**
   * Accepts null, which replaces the -1L default and makes getId() return null.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public String getMailingName() {
    return mailingName;
  }

  public void setMailingName(String mailingName) {
    this.mailingName = mailingName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getNetcbal() {
    return netcbal;
  }

  public void setNetcbal(double netcbal) {
    this.netcbal = netcbal;
  }

  public double getObal() {
    return obal;
  }

  public void setObal(double obal) {
    this.obal = obal;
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

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getPincode() {
    return pincode;
  }

  public void setPincode(String pincode) {
    this.pincode = pincode;
  }

  public double getPoints() {
    return points;
  }

  public void setPoints(double points) {
    this.points = points;
  }

  public long getRelRef() {
    return relRef;
  }

  public void setRelRef(long relRef) {
    this.relRef = relRef;
  }

  public String getRelSrc() {
    return relSrc;
  }

  public void setRelSrc(String relSrc) {
    this.relSrc = relSrc;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public long getSourceRef() {
    return sourceRef;
  }

  public void setSourceRef(long sourceRef) {
    this.sourceRef = sourceRef;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getSyncStatus() {
    return syncStatus;
  }

  public void setSyncStatus(String syncStatus) {
    this.syncStatus = syncStatus;
  }

  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public String getVatNo() {
    return vatNo;
  }

  public void setVatNo(String vatNo) {
    this.vatNo = vatNo;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  public String getAlteredBy() {
    return alteredBy;
  }

  public void setAlteredBy(String alteredBy) {
    this.alteredBy = alteredBy;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public String getDeemedPositive() {
    return deemedPositive;
  }

  public void setDeemedPositive(String deemedPositive) {
    this.deemedPositive = deemedPositive;
  }

  public long getUon() {
    return uon;
  }

  public void setUon(long uon) {
    this.uon = uon;
  }

  /**
   * The mapper call can throw; the catch returns Object's class-name@hash text so that logging a
   * Ledger never raises.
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
