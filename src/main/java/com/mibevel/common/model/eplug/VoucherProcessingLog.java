/*
 * Holds one voucher-processing log entry: tenant name, status text, the count vcnt, a numeric
 * createDate and a separate text dateTxt. id defaults to -1. toString serializes through
 * GlobalContext.jmapper with Object.toString as fallback.
 */
package com.mibevel.common.model.eplug;

import com.mibevel.desktop.common.cache.GlobalContext;

public class VoucherProcessingLog {

  private long createDate;
  /**
   * dateTxt is kept as free text beside the numeric createDate. Nothing converts between them, so
   * the two can disagree.
   */
  private String dateTxt = "";
  private long id = -1;
  private String status = "";
  private String tenantName = "";
  /**
   * vcnt starts at 0 and accepts any int, negative included.
   */
  private int vcnt;

  public long getCreateDate() {
    return createDate;
  }

  public void setCreateDate(long createDate) {
    this.createDate = createDate;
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

  public int getVcnt() {
    return vcnt;
  }

  public void setVcnt(int vcnt) {
    this.vcnt = vcnt;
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
