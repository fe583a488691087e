/*
 * Describes a godown with code, name, contact strings, three double figures, local and remote
 * identifiers and two status strings. It has no logic beyond getters and setters. syncStatus
 * starts as "scheduled" while every other string starts empty. id defaults to -1 and sourceRef to
 * 0. toString serializes through GlobalContext.jmapper with Object.toString as fallback.
 */
package com.mibevel.common.model.erp;

import com.mibevel.desktop.common.cache.GlobalContext;

public class Godown {

  private String affinity = "";
  /**
   * clamt, clqty and clrate are stored independently. Setting clqty to 5 leaves clamt and clrate
   * as they were, because nothing multiplies or divides them here.
   */
  private double clamt;
  private double clqty;
  private double clrate;
  private String code = "";
  /**
   * The numeric id and the String remoteId are separate identifiers. Neither is derived from the
   * other, and id alone defaults to -1.
   */
  private long id = -1;
  private String name = "";
  private String remoteId = "";
  private String source = "";
  /**
   * sourceRef is a primitive long starting at 0, paired with the source string but not checked
   * against it.
   */
  private long sourceRef;
  /**
   * The only non-empty default among the strings. A new Godown reports "scheduled" until
   * setSyncStatus changes it.
   */
  private String syncStatus = "scheduled";
  private String tenantName = "";
  private String address = "";
  private String phone = "";
  private String pincode = "";
  private String state = "";
  /**
   * status is independent of syncStatus; changing one does not touch the other.
   */
  private String status = "";

  public String getAffinity() {
    return affinity;
  }

  public void setAffinity(String affinity) {
    this.affinity = affinity;
  }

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

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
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

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getPincode() {
    return pincode;
  }

  public void setPincode(String pincode) {
    this.pincode = pincode;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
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
