package com.mibevel.desktop.tally.xml.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mibevel.common.model.Attribute;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.common.util.Sha1Hex;
import com.mibevel.common.util.TextUtil;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.util.NumberUtils;
import com.mibevel.desktop.common.util.VTDXMLUtils;
import com.mibevel.desktop.tally.batch.TallyBatchStockXMLParser;
import com.ximpleware.AutoPilot;
import com.ximpleware.VTDNav;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TallyVoucherXMLParser {
  private static Log LOGGER = LogFactory.getLog(TallyVoucherXMLParser.class);

  private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

  /** Attribute name of the voucher's bill allocations JSON array. */
  public static final String BILL_REFS = "bill_refs";
  /** Length budget for the serialized bill array. */
  static final int BILL_REFS_MAX = 990;

  /** Attribute name of the net per-ledger allocation lines JSON array. */
  public static final String ALLOC_LINES = "alloc_lines";

  public static Voucher resolveVTD(VTDNav nav, Voucher v) {
    String type = v.getType();

    String dateText = VTDXMLUtils.getXpathValue(nav, ".//DATE/text()");

    try {
      v.setDateTxt(dateText);
      Date dt = sdf.parse(dateText);
      v.setDateStamp(dt.getTime());
    } catch (ParseException e) {
    }

    String eby = VTDXMLUtils.getXpathValue(nav, ".//ENTEREDBY/text()");
    v.setEnteredBy(eby);

    String narration = VTDXMLUtils.getXpathValue(nav, ".//NARRATION/text()");
    String[] nsplit = narration.split("//PN//");
    if (nsplit.length > 1) {
      v.setNarration(nsplit[0]);
      try {
        String metastr = nsplit[1];
        metastr = TextUtil.readableText(metastr);
        JsonNode jnode = GlobalContext.jmapper.readTree(metastr);
        JsonNode srcNode = jnode.get("src");
        if (srcNode != null) v.setSource(srcNode.asText());
        JsonNode srcrNode = jnode.get("srcr");
        if (srcrNode != null)  {
          try {
            v.setSourceRef(Long.parseLong(srcrNode.asText()));
          } catch (Exception e) {
          }
        }
        JsonNode srcidNode = jnode.get("srcid");
        if (srcidNode != null) {
          try {
            v.setSourceRef(Long.parseLong(srcidNode.asText()));
          } catch (Exception e) {
            v.setSourceRef(-1L);
          }
        }

        JsonNode unNode = jnode.get("un");
        if (unNode != null) v.setEnteredBy(unNode.asText());

      } catch (Exception e) {
        LOGGER.error("Error in parsing mibevel meta", e);
      }
    } else {
      v.setNarration(narration);
    }

    String ln = VTDXMLUtils.getXpathValue(nav, ".//PARTYLEDGERNAME/text()");
    if (ln.equals("")) {
      ln = VTDXMLUtils.getXpathValue(nav, ".//LEDGERNAME/text()");
      if (ln.equals("")) {
        ln = VTDXMLUtils.getXpathValue(nav, ".//PARTYNAME/text()");
      }
    }
    v.setNumber(VTDXMLUtils.getXpathValue(nav, ".//VOUCHERNUMBER/text()"));

    // Tax facts: place of supply (falling back to STATENAME), supply country,
    // reverse-charge flag, party GSTIN/registration type and VAT dealer type.
    stampTaxFacts(v, nav);

    String cancelled = VTDXMLUtils.getXpathValue(nav, ".//ISCANCELLED/text()").trim().toLowerCase();

    if (cancelled.equals("yes") || cancelled.equals("1")) {
      v.setStatus("inactive");
    }

    Map<VoucherLedgerEntry, TallyAmountParser.Result> fx =
            new LinkedHashMap<VoucherLedgerEntry, TallyAmountParser.Result>();
    List<VoucherLedgerEntry> allocs = new ArrayList<VoucherLedgerEntry>();
    // Bill allocations of this voucher's ledger entries, stamped on the
    // voucher as a JSON array attribute.
    ArrayNode bills = GlobalContext.jmapper.createArrayNode();
    try {
      nav.push();
      AutoPilot apledgers = new AutoPilot(nav);
      apledgers.selectXPath(".//LEDGERENTRIES.LIST");

      while (apledgers.evalXPath() != -1) {
        VTDNav lnav = apledgers.getNav().cloneNav();
        VTDNav bnav = apledgers.getNav().cloneNav();
        VoucherLedgerEntry vle = TallyVoucherLedgerXMLParser.parseLedgerEntriesVTD(v, lnav, fx);
        addBills(bills, bnav, vle.getName());
        vle.setTenantName(v.getTenantName());
        vle.setTtype(type);
        v.getLentries().add(vle);
      }
      nav.pop();
      nav.push();

      apledgers = new AutoPilot(nav);
      apledgers.selectXPath(".//ALLLEDGERENTRIES.LIST");

      while (apledgers.evalXPath() != -1) {
        VTDNav lnav = apledgers.getNav().cloneNav();
        VTDNav bnav = apledgers.getNav().cloneNav();
        VoucherLedgerEntry vle = TallyVoucherLedgerXMLParser.parseLedgerEntriesVTD(v, lnav, fx);
        addBills(bills, bnav, vle.getName());
        vle.setTenantName(v.getTenantName());
        vle.setTtype(type);
        v.getLentries().add(vle);
      }
      nav.pop();
    } catch (Exception e) {
      LOGGER.error("Error in voucher ledger xml parsing ", e);
    }

    // Without a party ledger name the first ledger entry names the voucher ledger
    if (v.getLentries().size() > 0) {
      VoucherLedgerEntry vle = v.getLentries().get(0);

      if (ln.trim().equals("")) {
        v.setLedgerName(vle.getName());
      } else {
        v.setLedgerName(ln);
      }

      v.setLedgerCode(Sha1Hex.makeSHA1Hash(v.getLedgerName()));
      v.setAmt(NumberUtils.format2Decimal(vle.getAmt()));
    } else {
      v.setLedgerName(ln);
      v.setLedgerCode(Sha1Hex.makeSHA1Hash(v.getLedgerName()));
    }

    try {
      nav.push();
      AutoPilot apItems = new AutoPilot(nav);
      apItems.selectXPath(".//ALLINVENTORYENTRIES.LIST");
      while (apItems.evalXPath() != -1) {
        VTDNav lnav = apItems.getNav().cloneNav();

        // set alloc ledger if inventory entries' accounting allocations has ledger name and v alloc ledger is empty
        if (v.getAllocationLedger() == null ||
                v.getAllocationLedger().getName() == null ||
                v.getAllocationLedger().getName().trim().equals("")) {
          String aln = VTDXMLUtils.getXpathValue(lnav.cloneNav(), "./ACCOUNTINGALLOCATIONS.LIST/LEDGERNAME/text()");
          if (!aln.trim().equals("")) {
            Ledger al = new Ledger();
            al.setName(aln.trim());
            v.setAllocationLedger(al);
          }
        }

        // A stock item can carry several accounting allocations to different
        // ledgers; each one is collected as a ledger entry.
        addAllocations(v, lnav.cloneNav(), type, fx, allocs);

        VoucherStockEntry vse = TallyVoucherStockXMLParser.parseEntriesVTD(v, lnav);
        if (vse != null) {
          vse.setTenantName(v.getTenantName());
          vse.setTtype(type);
          vse.setTransRef(v.getId());
          vse.setQty(Math.abs(vse.getQty()));
          // Stock flow follows the voucher type and the item's deemed-positive flag.
          vse.setGflow(TallyVoucherStockXMLParser.stockFlowFor(type, vse.getDeemedPositive()));
          v.getStentries().add(vse);
        }
      }

      nav.pop();

      nav.push();
      apItems = new AutoPilot(nav);
      apItems.selectXPath(".//INVENTORYENTRIESOUT.LIST");
      while (apItems.evalXPath() != -1) {
        VTDNav lnav = apItems.getNav().cloneNav();
        VoucherStockEntry vse = TallyVoucherStockXMLParser.parseEntriesVTD(v, lnav);
        if (vse != null) {
          vse.setTenantName(v.getTenantName());
          vse.setTtype(type);
          vse.setTransRef(v.getId());

          vse.setQty(-1 * Math.abs(vse.getQty()));
          vse.setAmt(-1 * Math.abs(vse.getAmt()));
          vse.setNamt(-1 * Math.abs(vse.getNamt()));
          vse.setGflow("out"); // Tally has two tags to hold goods out info.
          v.getStentries().add(vse);
        }
      }
      nav.pop();

      apItems = new AutoPilot(nav);
      apItems.selectXPath(".//INVENTORYENTRIESIN.LIST");
      while (apItems.evalXPath() != -1) {
        VTDNav lnav = apItems.getNav().cloneNav();

        VoucherStockEntry vse = TallyVoucherStockXMLParser.parseEntriesVTD(v, lnav);
        if (vse != null) {
          vse.setTenantName(v.getTenantName());
          vse.setTtype(type);
          vse.setTransRef(v.getId());

          vse.setQty(Math.abs(vse.getQty()));
          vse.setGflow("in");
          v.getStentries().add(vse);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error in voucher stock xml parsing", e);
    }

    nav.pop();

    // Allocation entries netted per ledger name.
    stampAllocations(v, allocs);
    // Foreign amount, currency and rate from the parsed ledger amounts,
    // carried as voucher attributes.
    stampForeign(v, fx);

    if (bills.size() > 0) {
      Attribute at = new Attribute();
      at.setName(BILL_REFS);
      at.setValue(bills.toString());
      at.setCategory("tally");
      v.getAttrs().add(at);
    }
    return v;
  }

  /**
   * Append this ledger entry's bill allocations to the accumulating JSON
   * array, keeping its serialized length within BILL_REFS_MAX.
   */
  static void addBills(ArrayNode out, VTDNav lnav, String ledger) {
    try {
      com.ximpleware.AutoPilot ap = new com.ximpleware.AutoPilot(lnav);
      ap.selectXPath("./BILLALLOCATIONS.LIST");
      while (ap.evalXPath() != -1) {
        VTDNav b = ap.getNav().cloneNav();
        String name = VTDXMLUtils.getXpathValue(b.cloneNav(), "./NAME/text()").trim();
        String btype = VTDXMLUtils.getXpathValue(b.cloneNav(), "./BILLTYPE/text()").trim();
        // Skip allocations with neither a reference name nor a bill type.
        if (name.isEmpty() && btype.isEmpty()) continue;
        String amt = VTDXMLUtils.getXpathValue(b.cloneNav(), "./AMOUNT/text()").trim();
        ObjectNode n = out.addObject();
        n.put("ledger", ledger == null ? "" : ledger);
        n.put("name", name);
        n.put("type", btype);
        n.put("amt", new BigDecimal(TallyBatchStockXMLParser.toNumber(amt))
                .setScale(2, RoundingMode.HALF_EVEN).doubleValue());
        // Whole objects only: the one that overflows and the rest are dropped.
        if (out.toString().length() > BILL_REFS_MAX) {
          out.remove(out.size() - 1);
          LOGGER.info("Voucher bill allocations of [" + ledger + "] are longer than the cloud attribute; the rest is not sent");
          break;
        }
      }
    } catch (Exception e) {
      LOGGER.error("Error in voucher bill allocation parsing", e);
    }
  }

  /**
   * Parse a stock item's ACCOUNTINGALLOCATIONS rows into ledger entries,
   * using the ledger XML parser, and collect them in allocs.
   */
  static void addAllocations(Voucher v, VTDNav inav, String type,
                             Map<VoucherLedgerEntry, TallyAmountParser.Result> fx,
                             List<VoucherLedgerEntry> allocs) {
    try {
      com.ximpleware.AutoPilot ap = new com.ximpleware.AutoPilot(inav);
      ap.selectXPath("./ACCOUNTINGALLOCATIONS.LIST");
      while (ap.evalXPath() != -1) {
        VTDNav anav = ap.getNav().cloneNav();
        // Allocations without a ledger name are skipped.
        if (VTDXMLUtils.getXpathValue(anav.cloneNav(), "./LEDGERNAME/text()").trim().equals("")) continue;
        VoucherLedgerEntry vle = TallyVoucherLedgerXMLParser.parseLedgerEntriesVTD(v, anav, fx);
        vle.setTenantName(v.getTenantName());
        vle.setTtype(type);
        allocs.add(vle);
      }
    } catch (Exception e) {
      LOGGER.error("Error in voucher accounting allocation parsing", e);
    }
  }

  /**
   * Stamp the allocation entries on the voucher as one net line per ledger
   * name, not one line per allocation.
   */
  static void stampAllocations(Voucher v, List<VoucherLedgerEntry> allocs) {
    if (allocs.isEmpty()) return;
    Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
    Map<String, VoucherLedgerEntry> first = new LinkedHashMap<String, VoucherLedgerEntry>();
    for (VoucherLedgerEntry a : allocs) {
      String k = a.getName();
      if (!sums.containsKey(k)) {
        sums.put(k, new double[]{0d});
        first.put(k, a);
      }
      sums.get(k)[0] += a.getAmt();
    }
    ArrayNode arr = GlobalContext.jmapper.createArrayNode();
    for (Map.Entry<String, double[]> e : sums.entrySet()) {
      VoucherLedgerEntry a = first.get(e.getKey());
      ObjectNode n = arr.addObject();
      n.put("name", a.getName());
      n.put("code", a.getCode());
      n.put("parent_name", a.getParentName() == null ? "" : a.getParentName());
      n.put("parent_code", a.getParentCode() == null ? "" : a.getParentCode());
      n.put("amt", new BigDecimal(e.getValue()[0]).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
    }
    Attribute at = new Attribute();
    at.setName(ALLOC_LINES);
    at.setValue(arr.toString());
    at.setCategory("tally");
    v.getAttrs().add(at);
  }

  /** Insert or overwrite a voucher attribute, unless the value is blank/placeholder. */
  static void attr(Voucher v, String name, String value) {
    if (value == null) return;
    String t = value.replace(String.valueOf('\u0004'), "").trim(); // strip EOT
    if (t.isEmpty() || t.equalsIgnoreCase("Not Applicable") || t.equalsIgnoreCase("Unknown")) return;
    for (Attribute a : v.getAttrs()) {
      if (name.equals(a.getName())) {
        a.setValue(t);
        return;
      }
    }
    Attribute a = new Attribute();
    a.setName(name);
    a.setValue(t);
    a.setCategory("tally");
    v.getAttrs().add(a);
  }

  static void stampForeign(Voucher v, Map<VoucherLedgerEntry, TallyAmountParser.Result> fx) {
    if (fx.isEmpty()) return;
    // Prefer the entry for the voucher's own ledger, else the first one.
    Map.Entry<VoucherLedgerEntry, TallyAmountParser.Result> pick = null;
    for (Map.Entry<VoucherLedgerEntry, TallyAmountParser.Result> e : fx.entrySet()) {
      if (pick == null || e.getKey().getName().equalsIgnoreCase(v.getLedgerName())) {
        pick = e;
        if (e.getKey().getName().equalsIgnoreCase(v.getLedgerName())) break;
      }
    }
    TallyAmountParser.Result r = pick.getValue();
    attr(v, "fx_currency", r.isoCode());
    // Store the magnitude of the foreign amount.
    attr(v, "fx_amount", new BigDecimal(Math.abs(r.foreignAmount))
            .setScale(2, RoundingMode.HALF_EVEN).toPlainString());
    // Only a positive rate is stamped.
    if (r.rate > 0) {
      attr(v, "fx_rate", new BigDecimal(r.rate)
              .setScale(6, RoundingMode.HALF_EVEN)
              .stripTrailingZeros().toPlainString());
    }
    attr(v, "fx_ledger", pick.getKey().getName());
  }

  /**
   * Stamp the tax facts found on the voucher as attributes. Place of supply
   * falls back from PLACEOFSUPPLY to STATENAME; blank and placeholder values
   * are skipped.
   */
  static void stampTaxFacts(Voucher v, VTDNav nav) {
    try {
      VTDNav n = nav.cloneNav();
      String pos = VTDXMLUtils.getXpathValue(n.cloneNav(), "./PLACEOFSUPPLY/text()");
      if (pos.trim().isEmpty()) {
        pos = VTDXMLUtils.getXpathValue(n.cloneNav(), "./STATENAME/text()");
      }
      attr(v, "place_of_supply", pos);
      attr(v, "place_of_supply_country", VTDXMLUtils.getXpathValue(n.cloneNav(), "./PLACEOFSUPPLYCOUNTRY/text()"));
      String rc = VTDXMLUtils.getXpathValue(n.cloneNav(), "./ISREVERSECHARGEAPPLICABLE/text()").trim().toLowerCase();
      if (rc.equals("yes") || rc.equals("no")) {
        attr(v, "reverse_charge", rc);
      }
      attr(v, "party_gstin", VTDXMLUtils.getXpathValue(n.cloneNav(), "./PARTYGSTIN/text()"));
      attr(v, "party_reg_type", VTDXMLUtils.getXpathValue(n.cloneNav(), "./GSTREGISTRATIONTYPE/text()"));
      attr(v, "vat_dealer_type", VTDXMLUtils.getXpathValue(n.cloneNav(), "./VATDEALERTYPE/text()"));
    } catch (Exception e) {
      LOGGER.error("Error in voucher tax facts parsing", e);
    }
  }
}
