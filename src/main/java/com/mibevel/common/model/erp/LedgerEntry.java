/*
 * Mutable holder for one ledger line's name, amount and deemed-positive string, with text output
 * produced through the shared GlobalContext.jmapper.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class LedgerEntry {

  private double amt;
  private String deemedPositive = "";
  private String name = "";

  public double getAmt() {
    return amt;
  }

  public void setAmt(double amt) {
    this.amt = amt;
  }

  public String getDeemedPositive() {
    return deemedPositive;
  }

  public void setDeemedPositive(String deemedPositive) {
    this.deemedPositive = deemedPositive;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Serializes this entry through GlobalContext.jmapper. If that call throws any Exception, it is
   * caught and Object's default class-name-and-hash text is returned instead.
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
