/*
 * Holds an organization's name, short code, GST number and contact details, with JSON text as
 * toString.
 */
package com.mibevel.common.model.org;

import com.mibevel.desktop.common.cache.GlobalContext;

public class OrgDetails {

  private String address = "";
  private String email = "";
  private String gstNo = "";
  /**
   * A boxed Long that starts at -1, and setId accepts null. Compare ids with equals, because == on
   * two Long objects compares references and fails for equal values outside the small cached
   * range, such as 1000.
   */
  private Long id = -1L;
  private String name = "";
  private String phone = "";
  private String shortCode = "";

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getGstNo() {
    return gstNo;
  }

  public void setGstNo(String gstNo) {
    this.gstNo = gstNo;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getShortCode() {
    return shortCode;
  }

  public void setShortCode(String shortCode) {
    this.shortCode = shortCode;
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
