/*
 * Keeps whatever properties a JSON object carried in an insertion-ordered map and writes them back
 * as top-level fields.
 */
package com.mibevel.common.model.org;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.mibevel.desktop.common.cache.GlobalContext;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cloud's business profile, kept as the properties it came with. */
public class OrgProfile {

  private Map<String, Object> properties = new LinkedHashMap<>();

  @JsonAnyGetter
  public Map<String, Object> getProperties() {
    return properties;
  }

  @JsonAnySetter
  public void setProperty(String name, Object value) {
    // Jackson calls this for each unmapped property. A repeated name overwrites the earlier value
    // but keeps its original position.
    properties.put(name, value);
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
