/*
 * Holds one voucher's registry row: its type, amount, date as both a number and text, status,
 * message, tenant, and create and update times, with JSON text as toString. It repeats several
 * RegistryItem fields but does not extend that class, so it cannot be passed where a RegistryItem
 * is expected.
 */
package com.mibevel.common.model.erp.registry;

import com.mibevel.desktop.common.cache.GlobalContext;

public class VoucherRegistryItem {

  private long createDate;
  /**
   * dateStamp and dateTxt are set independently, and nothing here derives one from the other, so
   * they can disagree.
   */
  private long dateStamp;
  private String dateTxt = "";
  private long id = -1;
  private String msg = "";
  private String status = "";
  private String tenantName = "";
  private long updateDate;
  /**
   * Starts at 0.0, so an unset amount reads the same as a zero-value voucher.
   */
  private double vamt;
  private String vtype = "";

  public long getCreateDate() {
    return createDate;
  }

  public void setCreateDate(long createDate) {
    this.createDate = createDate;
  }

  public long getDateStamp() {
    return dateStamp;
  }

  public void setDateStamp(long dateStamp) {
    this.dateStamp = dateStamp;
  }

  public String getDateTxt() {
    return dateTxt;
  }

  public void setDateTxt(String dateTxt) {
    this.dateTxt = dateTxt;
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

  public double getVamt() {
    return vamt;
  }

  public void setVamt(double vamt) {
    this.vamt = vamt;
  }

  public String getVtype() {
    return vtype;
  }

  public void setVtype(String vtype) {
    this.vtype = vtype;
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
