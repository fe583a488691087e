/*
 * Wraps one OrgDetails, serialized to JSON by toString.
 */
package com.mibevel.common.model.org;

import com.mibevel.desktop.common.cache.GlobalContext;

public class Organization {

  /**
   * Null until setDetails is called, so callers of getDetails must handle null.
   */
  private OrgDetails details;

  public OrgDetails getDetails() {
    return details;
  }

  public void setDetails(OrgDetails details) {
    this.details = details;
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
