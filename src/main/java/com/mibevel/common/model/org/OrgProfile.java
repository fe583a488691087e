package com.mibevel.common.model.org;

import com.mibevel.desktop.common.cache.GlobalContext;

public class OrgProfile {



  @Override
  public String toString() {
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
