/*
 * Wraps a list of Company objects that starts as an empty ArrayList. The setter keeps the caller's
 * list and the getter returns it live, so edits through either side are shared. toString goes
 * through GlobalContext.jmapper.
 */
package com.mibevel.common.model.eplug.config;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.cache.GlobalContext;
import java.util.ArrayList;
import java.util.List;

public class EplugMibevelConfig {

  private List<Company> companies = new ArrayList<>();

  public List<Company> getCompanies() {
    return companies;
  }

  public void setCompanies(List<Company> companies) {
    this.companies = companies;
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
