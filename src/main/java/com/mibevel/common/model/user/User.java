/*
 * Wraps a user's details and renders the whole user as JSON through the shared mapper, falling
 * back to Object's default text if that fails.
 */
package com.mibevel.common.model.user;

import com.mibevel.desktop.common.cache.GlobalContext;

public class User {

  private UserDetails details;

  public UserDetails getDetails() {
    return details;
  }

  public void setDetails(UserDetails details) {
    this.details = details;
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
