/*
 * Describes a company: contact and naming strings, long timestamps, an id defaulting to -1, a list
 * of EplugCompanyMapping entries and a nested Status of seven int counters. Status is created with
 * the company, so getStatus() is non-null on a new instance. The mapping list is shared by
 * reference through its getter and setter. toString hands the whole object, nested Status and
 * mappings included, to GlobalContext.jmapper in one call, with Object.toString as the fallback.
 */
package com.mibevel.common.model.erp;

import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.desktop.common.cache.GlobalContext;
import java.util.ArrayList;
import java.util.List;

public class Company {

  private String currency = "";
  private String mailingName = "";
  /**
   * Starts as an empty ArrayList, so a new company has no mappings but never a null list. The
   * setter stores the caller's list itself, and the getter returns that same live list.
   */
  private List<EplugCompanyMapping> mappings = new ArrayList<>();
  private String name = "";
  private String shortCode = "";
  private String source = "";
  /**
   * Eagerly created, so callers can read and set counters without a null check. Each Company gets
   * its own Status instance.
   */
  private Company.Status status = new Status();
  private String address = "";
  private String category = "";
  /**
   * createdAt and updatedAt are plain longs starting at 0. No setter here updates updatedAt
   * automatically.
   */
  private long createdAt;
  private String email = "";
  private String gstNo = "";
  /**
   * Defaults to -1 rather than 0, so a company whose id was never assigned can be told apart from
   * id 0.
   */
  private long id = -1;
  private String phone = "";
  private long updatedAt;
  private String website = "";

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getMailingName() {
    return mailingName;
  }

  public void setMailingName(String mailingName) {
    this.mailingName = mailingName;
  }

  public List<EplugCompanyMapping> getMappings() {
    return mappings;
  }

  /**
   * Assigning null is accepted, after which getMappings() returns null instead of a list.
   */
  public void setMappings(List<EplugCompanyMapping> mappings) {
    this.mappings = mappings;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getShortCode() {
    return shortCode;
  }

  public void setShortCode(String shortCode) {
    this.shortCode = shortCode;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public Company.Status getStatus() {
    return status;
  }

  /**
   * setStatus(null) is accepted and replaces the default instance, after which getStatus() returns
   * null.
   */
  public void setStatus(Company.Status status) {
    this.status = status;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(long createdAt) {
    this.createdAt = createdAt;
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

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public long getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(long updatedAt) {
    this.updatedAt = updatedAt;
  }

  public String getWebsite() {
    return website;
  }

  public void setWebsite(String website) {
    this.website = website;
  }

  /**
   * Holds seven int counters, all 0 on a new instance and each set independently. None is derived
   * from another or from the mappings list, so code that changes one must set any others it relies
   * on.
   */
  public static class Status {
    private int lcnt;
    private int lgcnt;
    private int ll;
    private int sgcnt;
    private int sicnt;
    private int sl;
    private int vcnt;

    public int getLcnt() {
      return lcnt;
    }

    public void setLcnt(int lcnt) {
      this.lcnt = lcnt;
    }

    public int getLgcnt() {
      return lgcnt;
    }

    public void setLgcnt(int lgcnt) {
      this.lgcnt = lgcnt;
    }

    public int getLl() {
      return ll;
    }

    public void setLl(int ll) {
      this.ll = ll;
    }

    public int getSgcnt() {
      return sgcnt;
    }

    public void setSgcnt(int sgcnt) {
      this.sgcnt = sgcnt;
    }

    public int getSicnt() {
      return sicnt;
    }

    public void setSicnt(int sicnt) {
      this.sicnt = sicnt;
    }

    public int getSl() {
      return sl;
    }

    public void setSl(int sl) {
      this.sl = sl;
    }

    public int getVcnt() {
      return vcnt;
    }

    public void setVcnt(int vcnt) {
      this.vcnt = vcnt;
    }
  }

  /**
   * The mapper call can throw on any nested value. The catch returns Object's class-name@hash text
   * so that printing a Company never raises.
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
