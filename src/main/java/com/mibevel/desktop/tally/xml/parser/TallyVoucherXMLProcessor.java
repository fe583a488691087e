/*
 * Parses a voucher export XML into Voucher objects. The text is read from a stream or string,
 * characters outside the XML ranges and the &#4; reference are removed, and the text is indexed
 * with VTD-XML. The current company name is read from the request header, and each VOUCHER element
 * is built by TallyVoucherCreator with that name. A voucher that fails is logged and skipped. If
 * the whole parse fails, the cleaned XML is written to a dated error folder and the vouchers
 * collected so far are returned.
 */
package com.mibevel.desktop.tally.xml.parser;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.util.StringUtils;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.tally.load.TallyMasterFetcher;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyVoucherXMLProcessor {
  private static Log LOGGER = LogFactory.getLog(TallyVoucherXMLProcessor.class);

  /**
   * Read failures are logged here, so callers get an empty list rather than an exception.
   */
  public List<Voucher> parseXML(InputStream stream, Company c, String dt) {
    List<Voucher> vouchers = new ArrayList<Voucher>();

    try {
      String inputXML = IOUtils.toString(stream, "UTF-8");
      vouchers = parseXMLVTD(inputXML, c, dt);
    } catch (Exception e) {
      LOGGER.error("Voucher XML stream processing error", e);
    }

    return vouchers;
  }

  public List<Voucher> parseXMLVTD(String inputXML, Company c, String dt) {
    List<Voucher> vouchers = new ArrayList<Voucher>();

    TallyMasterFetcher.beginLoad();
    try {
      inputXML = stripNonValidXMLCharacters(inputXML);
      // The character filter sees &#4; as four ordinary characters and keeps it, so this reference
      // to a control character is removed as text.
      inputXML = inputXML.replaceAll("&#4;", "");

      VTDGen vg = new VTDGen();
      vg.setDoc(inputXML.getBytes(StandardCharsets.UTF_8));
      // False turns namespace awareness off, so the XPaths below match plain, unprefixed element
      // names.
      vg.parse(false);
      AutoPilot ap = new AutoPilot(vg.getNav());
      ap.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDESC/STATICVARIABLES/SVCURRENTCOMPANY/text()");
      String tenantName = ap.evalXPathToString();

      // The same AutoPilot is reused after the string evaluation, and selectXPath resets it to
      // iterate VOUCHER elements.
      ap.selectXPath("/ENVELOPE/BODY/IMPORTDATA/REQUESTDATA/TALLYMESSAGE/VOUCHER");
      while (ap.evalXPath() != -1) {
        VTDNav nav = ap.getNav();

        try {
          Voucher voucher = TallyVoucherCreator.fromVTD(nav, ap, tenantName);
          vouchers.add(voucher);
        } catch (Exception e) {
          LOGGER.error("Error in creating voucher ", e);
        }
      }

      LOGGER.info("Loaded [" + vouchers.size() + "] vouchers for company [" + c.getName() + "] dt [" + dt + "]");
    } catch (Exception e) {
      LOGGER.error("Voucher XML parsing error", e);
      // If the failure came after cleaning, the cleaned text is what gets logged.
      logError(inputXML, c.getName(), dt);
    }

    return vouchers;
  }

  private static String stripNonValidXMLCharacters(String in) {
    StringBuffer out = new StringBuffer(); // Used to hold the output.
    char current; // Used to reference the current character.

    if (in == null || ("".equals(in)))
      return ""; // vacancy test.
    for (int i = 0; i < in.length(); i++) {
      current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
      if ((current == 0x9) || (current == 0xA) || (current == 0xD) || ((current >= 0x20) && (current <= 0xD7FF)) || ((current >= 0xE000) && (current <= 0xFFFD))
          || ((current >= 0x10000) && (current <= 0x10FFFF)))
        out.append(current);
    }
    return out.toString();
  }

  /**
   * Target is <log location>/voucher-error/<today>/<company>_<dt>.xml, and FileUtils.write creates
   * the dated folder. Errors from directory creation and from the write are silently swallowed.
   */
  private void logError(String xml, String cname, String dtxt) {
    try {
      String rdirpath = CommonConfigStore.getTallyHttpLogLocation();
      String reqdirpath = rdirpath + "/voucher-error";
      String df1 = StringUtils.getDateFormat1();

      SimpleDateFormat sdf = new SimpleDateFormat(df1);
      Date cdate = new Date();
      String fs = sdf.format(cdate);
      String dtdirpath = reqdirpath + "/" + fs;

      try {
        File rdir = new File(rdirpath);
        if (!rdir.exists()) {
          rdir.mkdirs();
        }

        File reqdir = new File(reqdirpath);
        if (!reqdir.exists()) {
          reqdir.mkdirs();
        }
      } catch (Exception e) {
      }

      try {
        File rfile = new File(dtdirpath + "/" + cname + "_" + dtxt + ".xml");
        FileUtils.write(rfile, xml, "UTF-8");
      } catch (Exception e) {
      }
    } catch (Exception e) {
      LOGGER.error("Error in writing response log [" + e.getMessage() + "]");
    }
  }
}
