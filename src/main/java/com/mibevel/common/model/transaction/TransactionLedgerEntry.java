/*
 * Holds one ledger line of a transaction, the ledger's code and name and the line amount, with
 * JSON text as toString.
 */
package com.mibevel.common.model.transaction;

import com.mibevel.desktop.common.cache.GlobalContext;

public class TransactionLedgerEntry {

  /**
   * Sign and scale are whatever the caller stores; nothing here checks the value.
   */
  private double amt;
  private String code = "";
  private String name = "";

  public double getAmt() {
    return amt;
  }

  public void setAmt(double amt) {
    this.amt = amt;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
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
