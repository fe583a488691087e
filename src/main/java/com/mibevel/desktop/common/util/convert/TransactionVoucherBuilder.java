/*
 * Turns a Transaction into a Voucher. buildVoucher copies the header fields, resolves the currency
 * and the voucher type from attributes, and builds ledger lines and then stock lines. For
 * sales-like and purchase-like types, or when a cloud allocation ledger applies, it picks an item
 * allocation ledger, adds a round-off line and derives base and tax amounts. The helpers all
 * append to and read the same voucher's line lists, so ledger lines must exist before round-off
 * and tax run. Ledgers and stock items missing locally are fetched through the company's first org
 * mapping and queued to the processors, as are local ones whose source is not "tally". The static
 * credit and debit totals are shared across calls; buildVoucher is synchronized and resets them at
 * the start of each call.
 */
package com.mibevel.desktop.common.util.convert;

import com.mibevel.common.init.DefaultLedgerCreator;
import com.mibevel.common.model.Attribute;
import com.mibevel.common.model.eplug.config.EplugCompanyMapping;
import com.mibevel.common.model.erp.BankTransaction;
import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;
import com.mibevel.common.model.erp.VoucherStockEntry;
import com.mibevel.common.model.transaction.Transaction;
import com.mibevel.common.model.transaction.TransactionLedgerEntry;
import com.mibevel.common.model.transaction.TransactionStockEntry;
import com.mibevel.common.util.StringUtils;
import com.mibevel.desktop.common.cache.GlobalContext;
import com.mibevel.desktop.common.config.CommonConfigStore;
import com.mibevel.desktop.common.config.CompanyManager;
import com.mibevel.desktop.common.util.CurrencyCodes;
import com.mibevel.desktop.erp.updates.LedgerProcessor;
import com.mibevel.desktop.erp.updates.PushDownEcho;
import com.mibevel.desktop.erp.updates.StockProcessor;
import com.mibevel.desktop.tally.data.registry.LedgerManager;
import com.mibevel.desktop.tally.data.registry.StockManager;
import com.mibevel.desktop.tally.data.registry.TransactionManager;
import com.mibevel.desktop.util.VoucherNumberingUtils;
import com.mibevel.desktop.util.VoucherTypes;
import com.mibevel.desktop.util.VoucherUtils;
import com.mibevel.platform.data.load.LedgerApiHandler;
import com.mibevel.platform.data.load.StockApiHandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransactionVoucherBuilder {

  /**
   * Running sum of negative line amounts: ledger entry amounts and stock base amounts. vdebit
   * takes zero and positive ones. Both are reset by buildVoucher.
   */
  private static Double vcredit = 0.0;
  private static Double vdebit = 0.0;

  private static Log LOGGER = LogFactory.getLog(TransactionVoucherBuilder.class);
  private static SimpleDateFormat sdf1 = new SimpleDateFormat(StringUtils.getDateFormat1());

  /**
   * Holds only static members and cannot be instantiated.
   */
  private TransactionVoucherBuilder() {}

  /**
   * Dereferences tr.getType(), getPmtstatus() and getStatus() directly, so each must be non-null.
   * The voucher is saved and numbered only if PushDownEcho allows the push; otherwise it is
   * returned as built.
   */
  public static synchronized Voucher buildVoucher(Transaction tr) {

    String tnn = tr.getTenantName();
    String ttype = tr.getType().toLowerCase();
    vcredit = 0.0;
    vdebit = 0.0;
    BankTransaction bt = null;

    Voucher v = new Voucher();

    v.setTenantName(tnn);
    v.setType(tr.getType());
    v.setRemoteId(tr.getRemoteId());
    v.setAmt(tr.getAmt());
    v.setNamt(tr.getNamt());
    v.setEnteredBy(tr.getEnteredBy());
    v.setLedgerName(v.getLedgerName());
    // Any exception from setting the source reference is ignored and leaves it unset.
    try {
      v.setSourceRef(tr.getId());
    } catch (Exception e) {

    }
    v.setSource(tr.getSrc());
    v.setSyncStatus("complete");
    v.setNarration(tr.getNarration());
    v.setLedgerName(tr.getLedgerName());
    v.setLedgerCode(tr.getLedgerCode());
    v.setStatus(tr.getStatus());
    v.setWfstatus(tr.getWfstatus());
    // A "vnum" attribute read in the second attribute loop overrides this transaction number.
    v.setNumber(tr.getTnum());
    v.setCurrency(currencyOf(tr, tnn));

    // Restore the Tally voucher type carried in the attributes when it differs
    // from the transaction's base type.
    List<Attribute> attrs = tr.getAttrs();
    String typeName = "";
    String nature = "";
    // Null attributes and null names or values are skipped. When a name repeats, the last value
    // wins.
    for (Attribute a : attrs) {
      if (a == null || a.getName() == null || a.getValue() == null) {
        continue;
      }
      if (a.getName().equals("type_name")) {
        typeName = a.getValue().trim();
      } else if (a.getName().equals("nature")) {
        nature = a.getValue().trim();
      }
    }
    // The comparison ignores case. A type_name of "Sales" on a "sales" transaction restores
    // nothing, while any other non-blank name triggers the restore.
    if (!typeName.equals("") && !typeName.equalsIgnoreCase(tr.getType())) {
      VoucherTypes.restore(v, typeName, nature);
      LOGGER.info("Transaction [" + tr.getId() + "] keeps its Tally voucher type ["
          + typeName + "] (base type [" + tr.getType() + "])");
    }

    // For a repeated "vnum" the last value wins. A "btrans" value that fails to parse is logged,
    // and bt keeps whatever it held before, null or an earlier parsed value.
    Iterator<Attribute> iterator = attrs.iterator();
    while (iterator.hasNext()) {
      Attribute attr = iterator.next();
      if (attr.getName().equals("vnum")) {
        v.setNumber(attr.getValue());
      }

      if (attr.getName().equals("btrans")) {
        try {
          String btransjson = attr.getValue();
          bt = (BankTransaction) GlobalContext.jmapper.readValue(btransjson, BankTransaction.class);
        } catch (Exception e) {
          LOGGER.error("Error converting bank transaction", e);
        }
      }
    }

    v.setDateStamp(tr.getDateStamp());
    v.setDateTxt(tr.getDateTxt());

    // The voucher is marked paid if either the payment status or the status is "paid", ignoring
    // case. Otherwise its payment status is left untouched.
    if (tr.getPmtstatus().equalsIgnoreCase("paid")) {
      v.setPmtstatus("paid");
    } else {
      if (tr.getStatus().equalsIgnoreCase("paid")) {
        v.setPmtstatus("paid");
      }
    }

    LOGGER.info("Processing transaction [" + tr.getId() + "] transaction type ["
        + tr.getType() + "]");

    // Ledger lines come first and stock lines second. The allocation choice below tests the stock
    // line count, and round-off and tax work on the finished lines.
    processLedgerEntries(v, tr, bt);
    processStockEntries(v, tr);

    Ledger allocationLedger = tr.getAllocationLedger();
    // A cloud allocation ledger is used only when the voucher has stock lines. For example, a
    // purchase with a named, locally known allocation ledger but no stock lines falls through to
    // the purchase default.
    Ledger cloudAlloc = cloudAllocation(tr, tnn);
    if (cloudAlloc != null && v.getStentries().size() > 0) {
      // An allocation ledger assigned on the cloud and held locally takes
      // precedence over the transaction-type defaults.
      v.setAllocationLedger(cloudAlloc);
      addRoundOffIfRequired(v, tr);
      processTax(v);
    } else if (ttype.equals("sales") || ttype.equals("sales order") || ttype.equals("credit note")) {
      allocationLedger = LedgerManager.loadByName(CommonConfigStore.getItemAllocationSalesLedger(), tnn);
      // An id of -1 means the name is not in the local store. A default allocation ledger is then
      // created and queued for Tally with source mibevel.
      if (allocationLedger.getId() == -1) {
        Ledger sal = DefaultLedgerCreator.createSalesAllocationLedger(tnn);
        v.setAllocationLedger(sal);
        sal.setSource("mibevel");
        LedgerProcessor.process(sal);
      } else {
        // A ledger that came from mibevel is queued again on every build. One from another source
        // is used as it is.
        if (allocationLedger.getSource().equals("mibevel")) {
          v.setAllocationLedger(allocationLedger);
          allocationLedger.setTenantName(tnn);
          LedgerProcessor.process(allocationLedger);
        } else {
          v.setAllocationLedger(allocationLedger);
        }
      }
      addRoundOffIfRequired(v, tr);
      processTax(v);
    } else if (ttype.equals("purchase") || ttype.equals("purchase order") || ttype.equals("debit note")) {
      // Mirrors the sales branch, using the configured purchase allocation ledger name and the
      // purchase default creator.
      allocationLedger = LedgerManager.loadByName(CommonConfigStore.getItemAllocationPurchaseLedger(), tnn);
      if (allocationLedger.getId() == -1) {
        Ledger sal = DefaultLedgerCreator.createPurchaseAllocationLedger(tnn);
        v.setAllocationLedger(sal);
        sal.setSource("mibevel");
        LedgerProcessor.process(sal);
      } else {
        if (allocationLedger.getSource().equals("mibevel")) {
          v.setAllocationLedger(allocationLedger);
          allocationLedger.setTenantName(tnn);
          LedgerProcessor.process(allocationLedger);
        } else {
          v.setAllocationLedger(allocationLedger);
        }
      }

      addRoundOffIfRequired(v, tr);
      processTax(v);
    }

    // Non-zero totals from the transaction replace the values processTax computed. If both are
    // zero, the computed or unset values stay.
    if (tr.getBaseAmt() != 0.0 || tr.getTaxAmt() != 0.0) {
      v.setBaseAmt(tr.getBaseAmt());
      v.setTaxAmt(tr.getTaxAmt());
    }

    // Vouchers that are not to be pushed down are returned without being saved.
    PushDownEcho.Decision decision = PushDownEcho.decide(v);
    if (!decision.push) {
      // Both return paths set source and type back to the transaction's values, whatever was set
      // on the voucher while building.
      v.setSource(tr.getSrc());
      v.setType(tr.getType());
      return v;
    }

    // Save the voucher locally and assign a number if it has none.
    TransactionManager.log(v);

    // An empty number gets one generated, which is then stored against the voucher's id in string
    // form.
    if (v.getNumber().equals("")) {
      VoucherNumberingUtils.createNumber(v);
      TransactionManager.updateNumber("" + v.getId(), v.getNumber());
    }
    v.setSource(tr.getSrc());
    v.setType(tr.getType());

    return v;
  }

  /**
   * The voucher's document currency as an ISO code. An unset or unknown currency
   * falls back to the owning company's configured currency, then to INR.
   */
  static String currencyOf(Transaction tr, String tnn) {
    // A null currency is treated as empty before mapping. If the company also cannot be resolved,
    // or its currency does not map, "INR" is returned.
    String cur = tr.getCurrency() == null ? "" : tr.getCurrency().trim();
    String iso = CurrencyCodes.toIso(cur);
    if (iso.isEmpty()) {
      Company c = CompanyManager.resolveByName(tnn);
      String base = c == null ? "" : CurrencyCodes.toIso(c.getCurrency());
      iso = base.isEmpty() ? "INR" : base;
    }
    return iso;
  }

  /**
   * The item allocation ledger named on the transaction, if it exists in the local
   * store; otherwise null, so the caller falls back to the transaction-type defaults.
   */
  static Ledger cloudAllocation(Transaction tr, String tnn) {
    Ledger al = tr.getAllocationLedger();
    // A missing ledger, a null name or a blank name all yield null, so the caller uses the type
    // defaults.
    String n = al != null && al.getName() != null ? al.getName().trim() : "";
    if (n.equals("")) {
      return null;
    }
    Ledger lx = LedgerManager.loadByName(n, tnn);
    if (lx.getId() == -1) {
      LOGGER.info("Item allocation ledger [" + n
          + "] from the cloud is not in the local store, the default is used");
      return null;
    }
    return lx;
  }

  /**
   * Appends one voucher ledger entry per transaction entry, in input order, and adds each amount
   * to the shared credit or debit total. It may also queue the ledger, rename the line to the name
   * the ledger store holds for its remote id, and attach the bank transaction.
   */
  private static void processLedgerEntries(Voucher v, Transaction tr, BankTransaction bt) {

    String tnn = tr.getTenantName();

    List<VoucherLedgerEntry> entries = v.getLentries();
    List<TransactionLedgerEntry> lentries = tr.getLentries();

    // The company must resolve and have a mappings list. Only the first mapping's org id is used,
    // and -1 disables every cloud lookup below.
    Company vc = CompanyManager.resolveByName(v.getTenantName());
    List<EplugCompanyMapping> mappings = vc.getMappings();
    long oid = -1;
    if (mappings.size() > 0) {
      EplugCompanyMapping mapping = mappings.get(0);
      oid = mapping.getOrg().getDetails().getId();
    } else {
      LOGGER.info("!!!!! The company is not mapped online");
    }

    int idx = 0;
    Iterator<TransactionLedgerEntry> iterator = lentries.iterator();
    while (iterator.hasNext()) {

      TransactionLedgerEntry lte = iterator.next();

      VoucherLedgerEntry vle = new VoucherLedgerEntry();
      vle.setName(lte.getName());
      vle.setCode(lte.getCode());
      vle.setAmt(lte.getAmt());
      vle.setTransRef(v.getId());
      vle.setEnteredBy(v.getEnteredBy());
      vle.setTdateTxt(v.getDateTxt());
      vle.setTenantName(tnn);
      vle.setTstatus(tr.getStatus());
      // Positive amounts are marked "No" and zero or negative ones "Yes". For example, 150.0 gives
      // "No" and -150.0 or 0.0 gives "Yes".
      if (vle.getAmt() > 0) {
        vle.setDeemedPositive("No");
      } else {
        vle.setDeemedPositive("Yes");
      }

      // The first entry carries the transaction's totals.
      if (idx == 0) {
        vle.setBaseAmt(tr.getBaseAmt());
        vle.setTaxAmt(tr.getTaxAmt());
        vle.setNamt(tr.getNamt());
      }

      // A zero amount counts toward the debit total.
      if (vle.getAmt() < 0) {
        vcredit = vcredit + vle.getAmt();
      } else {
        vdebit = vdebit + vle.getAmt();
      }

      Ledger lx = LedgerManager.loadByName(vle.getName(), tnn);
      if (lx.getId() == -1) {
        // Not in the local store: fetch the ledger from the cloud and queue it for Tally.
        if (oid != -1) {
          // The fetched ledger is queued only if it is non-null and has a non-blank name. A null
          // result is replaced by an empty Ledger below so the later calls still have an object.
          lx = LedgerApiHandler.loadByName(lte.getName(), tnn, oid);
          if (lx != null && !lx.getName().trim().equals("")) {
            lx.setSource("mibevel");
            LOGGER.info("Voucher ledger [" + lte.getName() + "] is not in the local store, queued for Tally");
            LedgerProcessor.process(lx);
          }
        }
      } else if (!"tally".equalsIgnoreCase(lx.getSource())) {
        // Known locally but not yet confirmed in Tally: queue it for Tally.
        LOGGER.info("Voucher ledger [" + lx.getName() + "] is not confirmed in Tally yet (source ["
            + lx.getSource() + "]), queued for Tally");
        LedgerProcessor.process(lx);
      }

      if (lx == null) {
        lx = new Ledger();
      }

      // Use the name Tally holds for the ledger's remote id, in case it was renamed there.
      String tallyName = LedgerManager.tallyNameByRemoteId(lx.getRemoteId(), tnn);
      // When the line being renamed carries the voucher's own ledger name, the voucher header is
      // renamed too, so the two stay equal.
      if (tallyName != null && !tallyName.equals(vle.getName())) {
        LOGGER.info("Voucher ledger [" + vle.getName() + "] resolved by remote id ["
            + lx.getRemoteId() + "] to Tally name [" + tallyName + "]");
        if (vle.getName().equals(v.getLedgerName())) { v.setLedgerName(tallyName); }
        vle.setName(tallyName);
      }

      // The bank transaction goes only on lines whose ledger parent is exactly "Bank Accounts".
      // Every such line gets the same parsed object.
      if (lx.getId() != -1 && lx.getParentName().equals("Bank Accounts")) {
        if (bt != null) {
          vle.setBtrans(bt);
        }
      }

      entries.add(vle);
      idx++;

      vle = null;
      lte = null;
      lx = null;

    }

    System.gc();
  }

  /**
   * Builds one voucher stock entry per transaction stock entry. The item lookup and queueing match
   * the ledger flow, but an unmapped company is not logged here.
   */
  private static void processStockEntries(Voucher v, Transaction tr) {
    String tnn = tr.getTenantName();

    Company vc = CompanyManager.resolveByName(v.getTenantName());
    List<EplugCompanyMapping> mappings = vc.getMappings();
    long oid = -1;
    if (mappings.size() > 0) {
      EplugCompanyMapping mapping = mappings.get(0);
      oid = mapping.getOrg().getDetails().getId();
    }

    List<VoucherStockEntry> vsts = v.getStentries();
    List<TransactionStockEntry> stentries = tr.getStentries();

    Iterator<TransactionStockEntry> iterator = stentries.iterator();
    while (iterator.hasNext()) {
      TransactionStockEntry tse = iterator.next();

      StockItem si = StockManager.loadByName(tse.getName(), tnn);
      if (si.getId() == -1) {
        // Not in the local store: fetch the item from the cloud and queue it for Tally.
        if (oid != -1) {
          // A null result leaves si null, so the rename check below is skipped and the entry keeps
          // the transaction's item name.
          si = StockApiHandler.loadByName(tse.getName(), tnn, oid);
          if (si != null) {
            si.setSource("mibevel");
            LOGGER.info("Voucher stock item [" + tse.getName()
                + "] is not in the local store, queued for Tally");
            StockProcessor.process(si);
          }
        }
      } else if (!"tally".equalsIgnoreCase(si.getSource())) {
        // Known locally but not yet confirmed in Tally: queue it for Tally.
        LOGGER.info("Voucher stock item [" + si.getName()
            + "] is not confirmed in Tally yet (source [" + si.getSource() + "]), queued for Tally");
        StockProcessor.process(si);
      }

      VoucherStockEntry vse = new VoucherStockEntry();
      vse.setName(tse.getName());

      // Use the name Tally holds for the item's remote id, in case it was renamed there.
      if (si != null) {
        String tallyItemName = StockManager.tallyNameByRemoteId(si.getRemoteId(), tnn);
        if (tallyItemName != null && !tallyItemName.equals(tse.getName())) {
          LOGGER.info("Voucher stock item [" + tse.getName() + "] resolved by remote id ["
              + si.getRemoteId() + "] to Tally name [" + tallyItemName + "]");
          vse.setName(tallyItemName);
        }
      }

      vse.setCode(tse.getCode());
      vse.setParentName(tse.getParentName());
      vse.setParentCode(tse.getParentCode());
      vse.setRemoteId(tse.getRemoteId());
      vse.setGname(tse.getGname() == null ? "" : tse.getGname().trim());
      // A null or blank flow defaults to "out"; otherwise the trimmed value is used, so " in "
      // becomes "in".
      vse.setGflow(tse.getGflow() == null || tse.getGflow().trim().equals("") ? "out" : tse.getGflow().trim());
      vse.setBatchNo(tse.getBatchNo() == null ? "" : tse.getBatchNo());
      vse.setMfgDate(tse.getMfgDate() == null ? "" : tse.getMfgDate());
      vse.setExpDate(tse.getExpDate() == null ? "" : tse.getExpDate());
      // A null or blank unit leaves the entry's unit as the VoucherStockEntry constructor set it.
      if (tse.getUnit() != null && !tse.getUnit().trim().equals("")) {
        vse.setUnit(tse.getUnit().trim());
      }
      // The line currency is the voucher's document currency.
      vse.setCurrency(v.getCurrency());
      vse.setQty(tse.getQty());
      vse.setTax(tse.getTax());
      vse.setHsn(tse.getHsn());
      vse.setRate(tse.getRate());
      vse.setMrp(tse.getMrp());
      vse.setBaseRate(tse.getBaseRate());
      vse.setBaseAmt(tse.getBaseAmt());
      vse.setAmt(tse.getAmt());
      vse.setTaxAmt(tse.getTaxAmt());
      vse.setNamt(tse.getNamt());
      vse.setPurchaseAmt(tse.getPurchaseAmt());
      vse.setProfitAmt(tse.getProfitAmt());
      vse.setDiscType(tse.getDiscType());
      vse.setDiscAmt(tse.getDiscAmt());
      vse.setDiscValue(tse.getDiscValue());

      vse.setSku(tse.getSku());
      vse.setEan(tse.getEan());

      vse.setTenantName(tnn);
      vse.setTransRef(v.getId());
      vse.setTdateTxt(v.getDateTxt());
      vse.setTtype(tr.getType());
      // Stock entries are always marked as from mibevel, whatever the item's source.
      vse.setSource("mibevel");
      vse.setTstatus(tr.getStatus());
      vse.setCon(tr.getCon());

      vse.setItemForm(tse.getItemForm());
      vse.setMediaType(tse.getMediaType());
      vse.setMediaUrl(tse.getMediaUrl());
      vse.setDescription(tse.getDescription());
      vse.setLedgerName(tse.getLedgerName());
      vse.setLedgerCode(tse.getLedgerCode());
      vse.setLedgerParentName(tse.getLedgerParentName());
      vse.setLedgerParentCode(tse.getLedgerParentCode());
      vse.setLedgerGstRegType(tse.getLedgerGstRegType());
      vse.setLedgerState(tse.getLedgerState());
      vse.setLedgerPincode(tse.getLedgerPincode());
      vse.setLedgerCountry(tse.getLedgerCountry());

      // Stock lines add their base amount, not their amount, to the shared totals.
      if (vse.getBaseAmt() < 0) {
        vcredit = vcredit + vse.getBaseAmt();
      } else {
        vdebit = vdebit + vse.getBaseAmt();
      }

      vsts.add(vse);
    }

    System.gc();
  }

  /**
   * Adds a line that cancels the voucher's imbalance, unless the limit check holds the voucher.
   * The balance is in whole paise. For example, 37 paise becomes 0.37 through
   * BigDecimal.valueOf(37, 2), then -0.37 on a round-off line marked "No".
   */
  private static void addRoundOffIfRequired(Voucher v, Transaction tr) {
    String tnn = tr.getTenantName();
    // Voucher balance in whole paise.
    long balPaise = VoucherUtils.voucherBalancePaise(v);
    if (balPaise != 0L) {
      Double roundOffAmt = java.math.BigDecimal.valueOf(balPaise, 2).doubleValue();
      if (roundOffAmt != 0) {
        VoucherLedgerEntry rvle = new VoucherLedgerEntry();
        if (roundOffAmt != 0.0) {
          roundOffAmt = -1 * roundOffAmt;
          rvle.setDeemedPositive("No");

          List<VoucherLedgerEntry> lentries = v.getLentries();

          Ledger rfl = DefaultLedgerCreator.createRoundOffLedger(v.getTenantName());
          // The round-off ledger is created and queued before the limit check, so it is queued
          // even when the line is then held back.
          LedgerProcessor.process(rfl);

          rvle.setCode(rfl.getCode());
          rvle.setName(rfl.getName());
          rvle.setTenantName(tnn);
          rvle.setAmt(roundOffAmt);

          // A round-off beyond the allowed limit is not added; the voucher is held instead.
          String held = VoucherUtils.roundOffLimitMessage(
              VoucherUtils.toPaise(roundOffAmt), VoucherUtils.voucherTotalPaise(v));
          if (held != null) {
            LOGGER.info("Round Off not added, voucher will be held. Ledger ["
                + v.getLedgerName() + "], Amt [" + v.getAmt() + "], Date [" + v.getDateTxt()
                + "]: " + held);
          } else {
            lentries.add(rvle);
          }

          rvle = null;
        }
      }
    }
  }

  private static Voucher processTax(Voucher voucher) {

    List<VoucherLedgerEntry> lentries = voucher.getLentries();
    Double taxAmt = 0.0;
    Iterator<VoucherLedgerEntry> iterator = lentries.iterator();
    while (iterator.hasNext()) {
      VoucherLedgerEntry vle = iterator.next();
      Ledger master = LedgerManager.loadByName(vle.getName(), vle.getTenantName());
      if (master != null) {
        String mparent = master.getParentName().trim();
        if (mparent.equals("Duties & Taxes") || mparent.equalsIgnoreCase("Duties &amp; Taxes")) {
          // new BigDecimal(double) keeps the exact binary value before rounding to two places with
          // HALF_EVEN, so 0.125 rounds to 0.12.
          Double tamt = (new BigDecimal(Math.abs(vle.getAmt()))).setScale(2, RoundingMode.HALF_EVEN)
              .doubleValue();
          taxAmt = taxAmt + tamt;
        }
      }
    }

    Double vamt = (new BigDecimal(Math.abs(voucher.getAmt()))).setScale(2, RoundingMode.HALF_EVEN)
        .doubleValue();
    // The subtraction happens in double before the result is rounded to two places.
    Double baseAmt = (new BigDecimal(vamt - taxAmt)).setScale(2, RoundingMode.HALF_EVEN)
        .doubleValue();

    if (voucher.getAmt() < 0) {
      voucher.setBaseAmt(baseAmt);
      voucher.setTaxAmt(taxAmt);
    } else {
      voucher.setBaseAmt(-1 * baseAmt);
      voucher.setTaxAmt(-1 * taxAmt);
    }

    return voucher;
  }

}
