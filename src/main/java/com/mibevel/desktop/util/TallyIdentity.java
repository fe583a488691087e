package com.mibevel.desktop.util;

import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.ximpleware.VTDNav;

import java.util.UUID;

/**
 * Resolves a master's Tally identity from the REMOTEID attribute, falling back
 * to the nested GUID element.
 */
public final class TallyIdentity {

  private TallyIdentity() {}

  /**
   * The master's Tally identity: the REMOTEID attribute, else the
   * nested GUID of the master. Empty when neither is present.
   */
  public static String read(VTDNav nav) {
    // A REMOTEID that is blank after trimming falls back to the GUID text.
    String rid = VTDXMLUtils.getAttributeValue(nav, "REMOTEID").trim();
    if (rid.equals("")) {
      rid = VTDXMLUtils.getXpathValue(nav, "./GUID/text()").trim();
    }

    return rid;
  }

  /**
   * True when the id is non-null and contains a dash.
   */
  public static boolean isTallyId(String rid) {
    // Ids from newId have no dashes, so this is false for them.
    return rid != null && rid.indexOf('-') != -1;
  }

  /** Null-safe trim. */
  public static String nz(String rid) {
    return rid == null ? "" : rid.trim();
  }

  /**
   * A fresh random id with the dashes removed.
   */
  public static String newId() {
    // The 36-character dashed form becomes 32 hex characters.
    return UUID.randomUUID().toString().replaceAll("-", "");
  }

}
