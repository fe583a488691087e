/*
 * Records a process name, an int status and a creation time under an id that starts at -1.
 * toString renders it through GlobalContext.jmapper or, if that throws, through Object.toString.
 */
package com.mibevel.common.model.eplug;

import com.mibevel.desktop.common.cache.GlobalContext;

public class KeepAliveLog {

  private long createDate;
  private long id = -1;
  private String process = "";
  /**
   * status is an int defaulting to 0, unlike the String status fields in DataLoadLog and
   * ERPUpdateLog.
   */
  private int status;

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

  public String getProcess() {
    return process;
  }

  public void setProcess(String process) {
    this.process = process;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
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
