/*
 * Holds a master record's code, name, id, status, message, tenant and create and update times as
 * plain fields, with JSON text as toString. The ledger, ledger group, stock and stock group
 * registry items extend it without adding members, so they share this shape and this toString.
 */
package com.mibevel.common.model.erp.registry;

import com.mibevel.desktop.common.cache.GlobalContext;

/** One master row as the sync dashboards list it. */
public class RegistryItem {

  private String code = "";
  private long createDate;
  /**
   * Starts at -1, so a record whose id was never set can be told apart from id 0. The two dates
   * start at 0.
   */
  private long id = -1;
  private String msg = "";
  private String name = "";
  private String status = "";
  private String tenantName = "";
  private long updateDate;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public long getCreateDate() {
    return createDate;
  }

  public void setCreateDate(long createDate) {
    this.createDate = createDate;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public long getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(long updateDate) {
    this.updateDate = updateDate;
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
