/*
 * Carries a user's numeric id and prints itself as JSON through the shared mapper, or as Object's
 * default text on failure.
 */
package com.mibevel.common.model.user;

import com.mibevel.desktop.common.cache.GlobalContext;

public class UserDetails {

  private Long id;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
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
