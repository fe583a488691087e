/*
 * Mutable record for one stock item. It holds identifiers (code, sku, ean, remoteId), a
 * description and unit, several price fields, GST settings, and value and quantity balances. It
 * also holds a parent group given by code and name, and sync and status strings. Every field is
 * read and written through a plain getter and setter pair, with no validation and no derived
 * values, so callers must keep any relation between fields. toString renders the item through the
 * shared GlobalContext.jmapper.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class StockItem {

  private String category = "";
  /**
   * clrate, rate, mrp, purchaseRate and saleRate are separate doubles that default to 0.0; no
   * setter here updates one from another.
   */
  private double clrate;
  private String code = "";
  private double crcbal;
  private double crqty;
  private String description = "";
  private double drcbal;
  private double drqty;
  /**
   * String identifiers default to empty strings rather than null, so a fresh item can be compared
   * or concatenated without null checks.
   */
  private String ean = "";
  /**
   * Boxed Long defaulting to -1L that may be set to null. It is kept apart from the String
   * gstApplicableDate, which no code here parses or keeps in step with it.
   */
  private Long gaDate = -1L;
  private String gstApplicableDate = "";
  private String gstHsn = "";
  /**
   * gstPercent is not computed from cgstPercent, sgstPercent or igstPercent; all four are stored
   * as given, each starting at 0.0.
   */
  private double gstPercent;
  /**
   * Boxed Long starting at -1L; setId(null) is allowed, after which unboxing getId() to long
   * throws NullPointerException.
   */
  private Long id = -1L;
  private double mrp;
  private String name = "";
  /**
   * netcbal and netqty are plain stored values, not derived from the cr and dr fields beside them.
   */
  private double netcbal;
  private double netqty;
  private String parentCode = "";
  private String parentName = "";
  private double purchaseRate;
  private double rate;
  private String remoteId = "";
  private double saleRate;
  private String sku = "";
  private String source = "";
  private long sourceRef;
  private String status = "";
  private String stype = "";
  /**
   * The only String field with a non-empty default: new items start as "scheduled".
   */
  private String syncStatus = "scheduled";
  private String tenantName = "";
  private String unit = "";
  private String activeFrom = "";
  private double cgstPercent;
  /**
   * gstApplicable is a free String; no fixed set of values is enforced here.
   */
  private String gstApplicable = "";
  private double igstPercent;
  private double sgstPercent;
  /**
   * Unlike the other numeric fields, spc is a float, so values set here keep only about seven
   * significant decimal digits.
   */
  private float spc;

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public double getClrate() {
    return clrate;
  }

  public void setClrate(double clrate) {
    this.clrate = clrate;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public double getCrcbal() {
    return crcbal;
  }

  public void setCrcbal(double crcbal) {
    this.crcbal = crcbal;
  }

  public double getCrqty() {
    return crqty;
  }

  public void setCrqty(double crqty) {
    this.crqty = crqty;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public double getDrcbal() {
    return drcbal;
  }

  public void setDrcbal(double drcbal) {
    this.drcbal = drcbal;
  }

  public double getDrqty() {
    return drqty;
  }

  public void setDrqty(double drqty) {
    this.drqty = drqty;
  }

  public String getEan() {
    return ean;
  }

  public void setEan(String ean) {
    this.ean = ean;
  }

  public Long getGaDate() {
    return gaDate;
  }

  public void setGaDate(Long gaDate) {
    this.gaDate = gaDate;
  }

  public String getGstApplicableDate() {
    return gstApplicableDate;
  }

  public void setGstApplicableDate(String gstApplicableDate) {
    this.gstApplicableDate = gstApplicableDate;
  }

  public String getGstHsn() {
    return gstHsn;
  }

  public void setGstHsn(String gstHsn) {
    this.gstHsn = gstHsn;
  }

  public double getGstPercent() {
    return gstPercent;
  }

  public void setGstPercent(double gstPercent) {
    this.gstPercent = gstPercent;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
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

  public double getNetcbal() {
    return netcbal;
  }

  public void setNetcbal(double netcbal) {
    this.netcbal = netcbal;
  }

  public double getNetqty() {
    return netqty;
  }

  public void setNetqty(double netqty) {
    this.netqty = netqty;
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

  public double getPurchaseRate() {
    return purchaseRate;
  }

  public void setPurchaseRate(double purchaseRate) {
    this.purchaseRate = purchaseRate;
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

  public double getSaleRate() {
    return saleRate;
  }

  public void setSaleRate(double saleRate) {
    this.saleRate = saleRate;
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

  public long getSourceRef() {
    return sourceRef;
  }

  public void setSourceRef(long sourceRef) {
    this.sourceRef = sourceRef;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getStype() {
    return stype;
  }

  public void setStype(String stype) {
    this.stype = stype;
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

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public String getActiveFrom() {
    return activeFrom;
  }

  public void setActiveFrom(String activeFrom) {
    this.activeFrom = activeFrom;
  }

  public double getCgstPercent() {
    return cgstPercent;
  }

  public void setCgstPercent(double cgstPercent) {
    this.cgstPercent = cgstPercent;
  }

  public String getGstApplicable() {
    return gstApplicable;
  }

  public void setGstApplicable(String gstApplicable) {
    this.gstApplicable = gstApplicable;
  }

  public double getIgstPercent() {
    return igstPercent;
  }

  public void setIgstPercent(double igstPercent) {
    this.igstPercent = igstPercent;
  }

  public double getSgstPercent() {
    return sgstPercent;
  }

  public void setSgstPercent(double sgstPercent) {
    this.sgstPercent = sgstPercent;
  }

  public float getSpc() {
    return spc;
  }

  public void setSpc(float spc) {
    this.spc = spc;
  }

  /**
   * Serializes through GlobalContext.jmapper. If that throws any Exception, it returns Object's
   * default class-name-and-hash text instead.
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
