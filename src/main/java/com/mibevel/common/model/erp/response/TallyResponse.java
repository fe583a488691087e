/*
 * Holds a numeric code and a message, serialized to JSON by toString.
 */
package com.mibevel.common.model.erp.response;

import com.mibevel.desktop.common.cache.GlobalContext;

public class TallyResponse {

  /**
   * Defaults to 0, so an unset code reads the same as a returned 0.
   */
  private int code;
  private String msg = "";

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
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
