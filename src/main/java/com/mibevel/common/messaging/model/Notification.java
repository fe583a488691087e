/*
 * Holds one notification as four settable values. The string fields start empty, so their getters
 * return "" rather than null until a setter stores something else. toString renders the object
 * through the shared GlobalContext.jmapper.
 */
package com.mibevel.common.messaging.model;

import com.mibevel.desktop.common.cache.GlobalContext;

public class Notification {

  private String id = "";
  private String mc = "";
  private long oon;
  private String sc = "";

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getMc() {
    return mc;
  }

  public void setMc(String mc) {
    this.mc = mc;
  }

  public long getOon() {
    return oon;
  }

  public void setOon(long oon) {
    this.oon = oon;
  }

  public String getSc() {
    return sc;
  }

  public void setSc(String sc) {
    this.sc = sc;
  }

  @Override
  public String toString() {
    // Any exception from the mapper is caught, and Object's class-name@hash text is returned
    // instead, so printing a notification never throws from serialization.
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
