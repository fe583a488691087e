/*
 * Carries one account row for display: code, name, parent, type and category, plus the three
 * balance fields crcbal, drcbal and netcbal, a source reference and a sync status, with JSON text
 * as toString.
 */
package com.mibevel.common.model.erp.report;

import com.mibevel.desktop.common.cache.GlobalContext;

public class AccountDisplayElement {

  private String category = "";
  private String code = "";
  /**
   * The three balances are stored as given, and nothing here computes netcbal from crcbal and
   * drcbal. A caller that changes either must also set netcbal; otherwise a row set to 100 and 40
   * keeps whatever netcbal it had.
   */
  private double crcbal;
  private double drcbal;
  /**
   * Starts at -1. sourceRef starts at 0, so an unset source reference reads as 0.
   */
  private long id = -1;
  private String name = "";
  private double netcbal;
  private String parentCode = "";
  private String parentName = "";
  private long sourceRef;
  /**
   * Free text; no fixed set of values is enforced.
   */
  private String syncStatus = "";
  private String type = "";

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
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

  public double getDrcbal() {
    return drcbal;
  }

  public void setDrcbal(double drcbal) {
    this.drcbal = drcbal;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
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

  public long getSourceRef() {
    return sourceRef;
  }

  public void setSourceRef(long sourceRef) {
    this.sourceRef = sourceRef;
  }

  public String getSyncStatus() {
    return syncStatus;
  }

  public void setSyncStatus(String syncStatus) {
    this.syncStatus = syncStatus;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
