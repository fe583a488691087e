/*
 * Describes one account as a flat set of contact, bank, parent and numeric figure values. Its
 * getters and setters do no validation, so any string, including null, and any double, including
 * negative or NaN, is stored as given. Strings start empty and the primitive numbers start at
 * zero. Only id is a boxed Long left null until set. toString serializes the whole object through
 * the shared mapper in GlobalContext and falls back to Object.toString on any exception.
 */
package com.mibevel.common.model.account;

import com.mibevel.desktop.common.cache.GlobalContext;

public class Account {

  /**
   * Every String field here is initialised to "", so a freshly built Account never yields null
   * from a string getter. Only a setter called with null changes that.
   */
  private String address = "";
  private String bankAccName = "";
  private String bankAccNum = "";
  private String bankBranchCode = "";
  private String bankBranchName = "";
  private String bankDescription = "";
  private String bankIban = "";
  private String bankIfsc = "";
  private String bankMicr = "";
  private String bankShortCode = "";
  /**
   * cbal, climit, crcbal, drcbal, netcbal and obal are independent primitives. No setter
   * recomputes one from another, so setting one leaves the other five exactly as they were.
   */
  private double cbal;
  private double climit;
  private String code = "";
  private String country = "";
  private double crcbal;
  private double drcbal;
  private String email = "";
  private String gstNo = "";
  private String gstRegType = "";
  /**
   * Unlike every other number in the class, id is a boxed Long with no initializer, so it is null
   * until setId runs. Unboxing getId() into a long before then throws NullPointerException.
   */
  private Long id;
  private String mailingName = "";
  private String name = "";
  private double netcbal;
  private double obal;
  private String parentCode = "";
  private String parentName = "";
  private String phone = "";
  private String pincode = "";
  /**
   * relRef is a primitive long that starts at 0, so a reference that was never set cannot be told
   * apart from an explicit 0.
   */
  private long relRef;
  private String relSrc = "";
  private String source = "";
  private String state = "";
  private String website = "";

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getBankAccName() {
    return bankAccName;
  }

  public void setBankAccName(String bankAccName) {
    this.bankAccName = bankAccName;
  }

  public String getBankAccNum() {
    return bankAccNum;
  }

  public void setBankAccNum(String bankAccNum) {
    this.bankAccNum = bankAccNum;
  }

  public String getBankBranchCode() {
    return bankBranchCode;
  }

  public void setBankBranchCode(String bankBranchCode) {
    this.bankBranchCode = bankBranchCode;
  }

  public String getBankBranchName() {
    return bankBranchName;
  }

  public void setBankBranchName(String bankBranchName) {
    this.bankBranchName = bankBranchName;
  }

  public String getBankDescription() {
    return bankDescription;
  }

  public void setBankDescription(String bankDescription) {
    this.bankDescription = bankDescription;
  }

  public String getBankIban() {
    return bankIban;
  }

  public void setBankIban(String bankIban) {
    this.bankIban = bankIban;
  }

  public String getBankIfsc() {
    return bankIfsc;
  }

  public void setBankIfsc(String bankIfsc) {
    this.bankIfsc = bankIfsc;
  }

  public String getBankMicr() {
    return bankMicr;
  }

  public void setBankMicr(String bankMicr) {
    this.bankMicr = bankMicr;
  }

  public String getBankShortCode() {
    return bankShortCode;
  }

  public void setBankShortCode(String bankShortCode) {
    this.bankShortCode = bankShortCode;
  }

  public double getCbal() {
    return cbal;
  }

  /**
   * The value is stored with no range or sign check; for example, setCbal(-250.5) keeps -250.5 as
   * is.
   */
  public void setCbal(double cbal) {
    this.cbal = cbal;
  }

  public double getClimit() {
    return climit;
  }

  public void setClimit(double climit) {
    this.climit = climit;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public double getCrcbal() {
    return crcbal;
  }

  public void setCrcbal(double crcbal) {
    this.crcbal = crcbal;
  }

  public double getDrcbal() {
    return drcbal;
  }

  public void setDrcbal(double drcbal) {
    this.drcbal = drcbal;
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

  public String getGstRegType() {
    return gstRegType;
  }

  public void setGstRegType(String gstRegType) {
    this.gstRegType = gstRegType;
  }

  public Long getId() {
    return id;
  }

  /**
   * Passing null is accepted and puts id back into its unset state, after which getId() returns
   * null again.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public String getMailingName() {
    return mailingName;
  }

  public void setMailingName(String mailingName) {
    this.mailingName = mailingName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getNetcbal() {
    return netcbal;
  }

  public void setNetcbal(double netcbal) {
    this.netcbal = netcbal;
  }

  public double getObal() {
    return obal;
  }

  public void setObal(double obal) {
    this.obal = obal;
  }

  public String getParentCode() {
    return parentCode;
  }

  public void setParentCode(String parentCode) {
    this.parentCode = parentCode;
  }

  public String getParentName() {
    return parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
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

  public long getRelRef() {
    return relRef;
  }

  public void setRelRef(long relRef) {
    this.relRef = relRef;
  }

  public String getRelSrc() {
    return relSrc;
  }

  public void setRelSrc(String relSrc) {
    this.relSrc = relSrc;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  /**
   * The mapper call can throw. The catch turns any failure into Object's default class-name@hash
   * text, so logging an Account or joining it into a string does not raise.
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
