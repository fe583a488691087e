/*
 * Holds one batch line of a stock voucher entry: actual and billed quantities, amount, batch name
 * and the source and destination godowns, with JSON text from GlobalContext.jmapper as its
 * toString form.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class VoucherStockBatch {

  /**
   * A boxed Float, so it stays null until set. Unboxing an unset value into a float throws
   * NullPointerException. billedQty behaves the same way, while amt is a primitive that starts at
   * 0.0.
   */
  private Float actualQty;
  private double amt;
  private String batchName = "";
  private Float billedQty;
  private String fromGodown = "";
  private String toGodown = "";

  public Float getActualQty() {
    return actualQty;
  }

  public void setActualQty(Float actualQty) {
    this.actualQty = actualQty;
  }

  public double getAmt() {
    return amt;
  }

  public void setAmt(double amt) {
    this.amt = amt;
  }

  public String getBatchName() {
    return batchName;
  }

  public void setBatchName(String batchName) {
    this.batchName = batchName;
  }

  public Float getBilledQty() {
    return billedQty;
  }

  public void setBilledQty(Float billedQty) {
    this.billedQty = billedQty;
  }

  public String getFromGodown() {
    return fromGodown;
  }

  public void setFromGodown(String fromGodown) {
    this.fromGodown = fromGodown;
  }

  public String getToGodown() {
    return toGodown;
  }

  public void setToGodown(String toGodown) {
    this.toGodown = toGodown;
  }

  @Override
  public String toString() {
    // If serialization throws, Object.toString's class name and hash are returned instead.
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
