/*
 * Carries a category, name and value triple of strings. Each starts empty, so getters return ""
 * until a setter replaces it, and a setter given null stores null. toString hands the object to
 * GlobalContext.jmapper and falls back to Object.toString if that throws.
 */
package com.mibevel.common.model;

import com.mibevel.desktop.common.cache.GlobalContext;

public class Attribute {

  private String category = "";
  private String name = "";
  private String value = "";

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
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
