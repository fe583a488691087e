/*
 * Holds one log entry as category, name, message and status text, plus an int statusCode, a long
 * createDate and an id. All are plain getters and setters with no checks. toString goes through
 * GlobalContext.jmapper, with Object.toString as the fallback on any exception.
 */
package com.mibevel.common.model.eplug;

import com.mibevel.desktop.common.cache.GlobalContext;

public class ERPUpdateLog {

  private String category = "";
  private long createDate;
  /**
   * Defaults to -1, distinct from any id of 0 that a caller sets.
   */
  private long id = -1;
  private String msg = "";
  private String name = "";
  private String status = "";
  /**
   * statusCode and the status string are separate fields that nothing here keeps in step. A new
   * entry has statusCode 0 and status "", and changing one leaves the other untouched.
   */
  private int statusCode;

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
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

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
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
