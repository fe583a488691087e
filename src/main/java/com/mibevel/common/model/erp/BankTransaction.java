/*
 * Holds one bank transaction as reference numbers, name, receiver name, type, a date text and a
 * double amount, with no validation on any field. toString serializes it through
 * GlobalContext.jmapper, falling back to Object.toString on any exception.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class BankTransaction {

  private String refNum = "";
  /**
   * amt is stored as given, with no sign or rounding applied. As a double it cannot hold every
   * decimal amount exactly; for example, 0.1 + 0.2 gives 0.30000000000000004.
   */
  private double amt;
  /**
   * dtxt is plain text and is never parsed here, so any format, or "", is accepted.
   */
  private String dtxt = "";
  private String name = "";
  private String receiverName = "";
  private String type = "";
  /**
   * urefNum and refNum are independent strings; setting one never fills in the other.
   */
  private String urefNum = "";

  public String getRefNum() {
    return refNum;
  }

  public void setRefNum(String refNum) {
    this.refNum = refNum;
  }

  public double getAmt() {
    return amt;
  }

  public void setAmt(double amt) {
    this.amt = amt;
  }

  public String getDtxt() {
    return dtxt;
  }

  public void setDtxt(String dtxt) {
    this.dtxt = dtxt;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getReceiverName() {
    return receiverName;
  }

  public void setReceiverName(String receiverName) {
    this.receiverName = receiverName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getUrefNum() {
    return urefNum;
  }

  public void setUrefNum(String urefNum) {
    this.urefNum = urefNum;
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
