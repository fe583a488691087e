/*
 * Links an aid and an Organization, a User and an OrgProfile to a status string and a token
 * string. Company keeps a list of these mappings. The three object references start null, so
 * readers must check them. toString passes the whole object to GlobalContext.jmapper and falls
 * back to Object.toString on failure.
 */
package com.mibevel.common.model.eplug.config;

import com.mibevel.common.model.org.OrgProfile;
import com.mibevel.common.model.org.Organization;
import com.mibevel.common.model.user.User;
import com.mibevel.desktop.common.cache.GlobalContext;

public class EplugCompanyMapping {

  /**
   * aid is a boxed Long with no initializer, so it stays null until setAid runs.
   */
  private Long aid;
  /**
   * org, user and profile have no initializer and stay null until set. They are handed to the
   * mapper in toString as they are.
   */
  private Organization org;
  private String status = "";
  private User user;
  private OrgProfile profile;
  /**
   * token starts as "" and is stored exactly as given, with no trimming or format check.
   */
  private String token = "";

  public Long getAid() {
    return aid;
  }

  public void setAid(Long aid) {
    this.aid = aid;
  }

  public Organization getOrg() {
    return org;
  }

  public void setOrg(Organization org) {
    this.org = org;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public OrgProfile getProfile() {
    return profile;
  }

  public void setProfile(OrgProfile profile) {
    this.profile = profile;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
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
