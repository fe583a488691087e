/*
 * Mutable record for one ledger group. It holds identity values (id, code, remoteId, source,
 * sourceRef) and a parent given by code and name. It also holds several balance doubles, status
 * strings and the longs con and uon. Each setter stores its argument as given with no checks, so
 * passing null replaces the empty-string default with null. toString renders the whole object
 * through the shared GlobalContext.jmapper.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class LedgerGroup {

  /**
   * All String fields start as empty strings, so a fresh group returns non-null from their getters
   * until a caller sets null.
   */
  private String category = "";
  private String code = "";
  private double crcbal;
  private String deemedPositive = "";
  private double drcbal;
  /**
   * Defaults to -1 until setId is called; no code here assigns or checks it otherwise.
   */
  private long id = -1;
  private String name = "";
  /**
   * Stored on its own: nothing here computes netcbal from drcbal or crcbal, so callers must keep
   * the three consistent.
   */
  private double netcbal;
  private double obal;
  /**
   * The parent is linked only by these code and name strings, not by a reference to another
   * LedgerGroup object.
   */
  private String parentCode = "";
  private String parentName = "";
  private String remoteId = "";
  private String source = "";
  private long sourceRef;
  private String status = "";
  /**
   * A new group starts with sync status "scheduled" rather than an empty string, unlike every
   * other String field here.
   */
  private String syncStatus = "scheduled";
  private String tenantName = "";
  private long con;
  private long uon;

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

  public String getDeemedPositive() {
    return deemedPositive;
  }

  public void setDeemedPositive(String deemedPositive) {
    this.deemedPositive = deemedPositive;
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

  public long getCon() {
    return con;
  }

  public void setCon(long con) {
    this.con = con;
  }

  public long getUon() {
    return uon;
  }

  public void setUon(long uon) {
    this.uon = uon;
  }

  /**
   * Falls back to Object's default text if serialization through GlobalContext.jmapper throws any
   * Exception, so printing a group does not propagate that failure.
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
