/*
 * Holds the local settings of one agent instance: the active Company, install path and license
 * text, the local host name and address, two server-address strings with a port string, and three
 * lists of address strings. Every setter stores the given value directly. Each list getter returns
 * the live list, so changes made through a returned list show up in this config. toString uses
 * GlobalContext.jmapper and falls back to Object.toString if it throws.
 */
package com.mibevel.common.model.eplug.config;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.cache.GlobalContext;
import java.util.ArrayList;
import java.util.List;

public class EplugLocalConfig {

  /**
   * activeCompany has no initializer, so it is null until setActiveCompany is called.
   */
  private Company activeCompany;
  private String licenseKey = "";
  private String localHostAddress = "";
  private String localHostName = "";
  /**
   * The three list fields start as empty ArrayLists, so a fresh config returns an empty list, not
   * null. The setters keep the caller's list reference itself rather than a copy, so later edits
   * by the caller also change this config.
   */
  private List<String> networkAddresses = new ArrayList<>();
  private String tallyServerIP = "";
  /**
   * The port is kept as text with no parsing or range check. A value such as "abc" is stored
   * unchanged, and turning it into a number is left to whoever reads it.
   */
  private String tallyServerPort = "";
  private List<String> tallyServers = new ArrayList<>();
  private String tallyplugServerIP = "";
  private List<String> tallyplugServers = new ArrayList<>();
  /**
   * Stored verbatim, with no path normalisation or existence check.
   */
  private String installPath = "";

  public Company getActiveCompany() {
    return activeCompany;
  }

  public void setActiveCompany(Company activeCompany) {
    this.activeCompany = activeCompany;
  }

  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  public String getLocalHostAddress() {
    return localHostAddress;
  }

  public void setLocalHostAddress(String localHostAddress) {
    this.localHostAddress = localHostAddress;
  }

  public String getLocalHostName() {
    return localHostName;
  }

  public void setLocalHostName(String localHostName) {
    this.localHostName = localHostName;
  }

  public List<String> getNetworkAddresses() {
    return networkAddresses;
  }

  public void setNetworkAddresses(List<String> networkAddresses) {
    this.networkAddresses = networkAddresses;
  }

  public String getTallyServerIP() {
    return tallyServerIP;
  }

  public void setTallyServerIP(String tallyServerIP) {
    this.tallyServerIP = tallyServerIP;
  }

  public String getTallyServerPort() {
    return tallyServerPort;
  }

  public void setTallyServerPort(String tallyServerPort) {
    this.tallyServerPort = tallyServerPort;
  }

  public List<String> getTallyServers() {
    return tallyServers;
  }

  public void setTallyServers(List<String> tallyServers) {
    this.tallyServers = tallyServers;
  }

  public String getTallyplugServerIP() {
    return tallyplugServerIP;
  }

  public void setTallyplugServerIP(String tallyplugServerIP) {
    this.tallyplugServerIP = tallyplugServerIP;
  }

  public List<String> getTallyplugServers() {
    return tallyplugServers;
  }

  public void setTallyplugServers(List<String> tallyplugServers) {
    this.tallyplugServers = tallyplugServers;
  }

  public String getInstallPath() {
    return installPath;
  }

  public void setInstallPath(String installPath) {
    this.installPath = installPath;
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
