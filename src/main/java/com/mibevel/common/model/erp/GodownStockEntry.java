/*
 * Holds one stock entry of an item within a godown: item code and name, godown gcode, gname and
 * gdid, three double figures, an mrp and sync fields. syncStatus starts as "scheduled" and id as
 * -1. Other numbers start at 0 and strings at "". toString goes through GlobalContext.jmapper with
 * Object.toString as the fallback.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class GodownStockEntry {

  /**
   * clamt, clqty and clrate are independent doubles; no setter recomputes one from the others.
   */
  private double clamt;
  private double clqty;
  private double clrate;
  private String code = "";
  /**
   * gcode, gname and gdid are three separate values with no consistency check. An entry can carry
   * a gdid that does not match its gcode.
   */
  private String gcode = "";
  private String gname = "";
  private long id = -1;
  private String name = "";
  private String source = "";
  private long sourceRef;
  /**
   * Defaults to "scheduled", so a new entry starts in that sync state before any setter runs.
   */
  private String syncStatus = "scheduled";
  private String tenantName = "";
  private long gdid;
  /**
   * mrp is a double stored with no sign or range check.
   */
  private double mrp;

  public double getClamt() {
    return clamt;
  }

  public void setClamt(double clamt) {
    this.clamt = clamt;
  }

  public double getClqty() {
    return clqty;
  }

  public void setClqty(double clqty) {
    this.clqty = clqty;
  }

  public double getClrate() {
    return clrate;
  }

  public void setClrate(double clrate) {
    this.clrate = clrate;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getGcode() {
    return gcode;
  }

  public void setGcode(String gcode) {
    this.gcode = gcode;
  }

  public String getGname() {
    return gname;
  }

  public void setGname(String gname) {
    this.gname = gname;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public long getSourceRef() {
    return sourceRef;
  }

  public void setSourceRef(long sourceRef) {
    this.sourceRef = sourceRef;
  }

  public String getSyncStatus() {
    return syncStatus;
  }

  public void setSyncStatus(String syncStatus) {
    this.syncStatus = syncStatus;
  }

  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public long getGdid() {
    return gdid;
  }

  public void setGdid(long gdid) {
    this.gdid = gdid;
  }

  public double getMrp() {
    return mrp;
  }

  public void setMrp(double mrp) {
    this.mrp = mrp;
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
