/*
 * Mutable record for one stock group. It carries value balances (crcbal, drcbal, netcbal) and
 * quantity balances (crqty, drqty, netqty), plus a parent given by code and name, and sync and
 * status strings. Setters store arguments as given without validation. toString serializes the
 * object through the shared GlobalContext.jmapper.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class StockGroup {

  private String code = "";
  private double crcbal;
  private double crqty;
  private double drcbal;
  private double drqty;
  /**
   * Boxed Long starting at -1, so setId(null) is accepted and getId can then return null; a caller
   * unboxing that to long gets a NullPointerException.
   */
  private Long id = -1L;
  private String name = "";
  /**
   * None of the net figures is derived here; netcbal and netqty are set independently of their cr
   * and dr counterparts.
   */
  private double netcbal;
  private double netqty;
  private String parentName = "";
  private String remoteId = "";
  private String source = "";
  private long sourceRef;
  private String status = "";
  /**
   * New groups default to "scheduled"; every other String field defaults to an empty string.
   */
  private String syncStatus = "scheduled";
  private String tenantName = "";
  private String parentCode = "";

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

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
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

  public String getParentName() {
    return parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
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

  public String getParentCode() {
    return parentCode;
  }

  public void setParentCode(String parentCode) {
    this.parentCode = parentCode;
  }

  /**
   * Returns Object's default text when serialization through GlobalContext.jmapper throws any
   * Exception.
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
