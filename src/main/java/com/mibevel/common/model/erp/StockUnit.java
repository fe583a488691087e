/*
 * Mutable record for a stock unit, holding a code, name, id, remote id, source, tenant name and
 * sync status, with toString rendered through the shared GlobalContext.jmapper.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class StockUnit {

  private String code = "";
  /**
   * Primitive long defaulting to -1, so unlike the boxed ids in StockGroup and StockItem it can
   * never be null.
   */
  private long id = -1;
  private String name = "";
  private String remoteId = "";
  private String source = "";
  private String tenantName = "";
  /**
   * Starts as "scheduled"; the other String fields start empty.
   */
  private String syncStatus = "scheduled";

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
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

  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public String getSyncStatus() {
    return syncStatus;
  }

  public void setSyncStatus(String syncStatus) {
    this.syncStatus = syncStatus;
  }

  /**
   * Any Exception from serialization yields Object's default text instead.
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
