/*
 * Holds no state; toString tries JSON through GlobalContext.jmapper and falls back to
 * Object.toString on any exception.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class VoucherType {



  @Override
  public String toString() {
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
