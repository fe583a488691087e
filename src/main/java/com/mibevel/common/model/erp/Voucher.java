/*
 * Mutable record for one voucher. It holds header data such as number, type, date, amounts,
 * narration and status strings, plus lists of ledger lines (lentries), stock lines (stentries) and
 * attributes, and an optional allocation ledger. Each instance creates its lists empty, and they
 * are handed out and replaced by reference, so callers add lines by mutating the list a getter
 * returns. Totals, counts and dates are plain stored values that the setters never recompute.
 * toString serializes the voucher through the shared GlobalContext.jmapper.
 */
package com.mibevel.common.model.erp;

import com.mibevel.common.model.Attribute;
import com.mibevel.desktop.common.cache.GlobalContext;
import java.util.ArrayList;
import java.util.List;

public class Voucher {

  /**
   * Has no initializer, so it stays null until setAllocationLedger is called; readers must handle
   * null here, unlike the list fields.
   */
  private Ledger allocationLedger;
  /**
   * amt and the other amount fields (baseAmt, namt, profitAmt, purchaseAmt, taxAmt) are stored as
   * set; nothing here sums them from the ledger or stock lines.
   */
  private double amt;
  /**
   * Each Voucher gets its own empty ArrayList, so adding to getAttrs() on one voucher does not
   * affect another unless the same list was passed to both via setAttrs.
   */
  private List<Attribute> attrs = new ArrayList<>();
  private double baseAmt;
  private String currency = "";
  /**
   * dateStamp and dateTxt, like month and year further down, are independent fields; setting one
   * does not update the others.
   */
  private long dateStamp;
  private String dateTxt = "";
  private String enteredBy = "";
  /**
   * Defaults to -1 until setId assigns a value.
   */
  private long id = -1;
  private String ledgerName = "";
  /**
   * Ledger lines of the voucher, held as VoucherLedgerEntry objects; no code here keeps lcnt equal
   * to this list's size.
   */
  private List<VoucherLedgerEntry> lentries = new ArrayList<>();
  private double namt;
  private String narration = "";
  private String number = "";
  private double profitAmt;
  private double purchaseAmt;
  private double qty;
  private String remoteId = "";
  private String source = "";
  private long sourceRef;
  private String srcName = "";
  private long srcRef;
  private String srcStatus = "";
  private long srcTref;
  private String srcType = "";
  /**
   * Unlike the other status strings, status starts as "active".
   */
  private String status = "active";
  /**
   * Stock lines of the voucher; scnt is stored separately and is not updated when this list
   * changes.
   */
  private List<VoucherStockEntry> stentries = new ArrayList<>();
  /**
   * Starts empty here, whereas the group, item and unit records start their syncStatus as
   * "scheduled".
   */
  private String syncStatus = "";
  private double taxAmt;
  private String tenantName = "";
  private long tenantRef;
  private String tenantType = "";
  private String type = "";
  private String wfstatus = "";
  private int lcnt;
  private String ledgerCode = "";
  private String ledgerDisplayName = "";
  /**
   * month and year are ints that stay 0 until set; they are not derived from dateStamp.
   */
  private int month;
  private String msg = "";
  private String pmtstatus = "";
  private int scnt;
  private int year;

  public Ledger getAllocationLedger() {
    return allocationLedger;
  }

  public void setAllocationLedger(Ledger allocationLedger) {
    this.allocationLedger = allocationLedger;
  }

  public double getAmt() {
    return amt;
  }

  public void setAmt(double amt) {
    this.amt = amt;
  }

  public List<Attribute> getAttrs() {
    return attrs;
  }

  /**
   * Keeps the given list itself, not a copy, so later changes by the caller show up in this
   * voucher. Passing null replaces the default empty list with null.
   */
  public void setAttrs(List<Attribute> attrs) {
    this.attrs = attrs;
  }

  public double getBaseAmt() {
    return baseAmt;
  }

  public void setBaseAmt(double baseAmt) {
    this.baseAmt = baseAmt;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public long getDateStamp() {
    return dateStamp;
  }

  public void setDateStamp(long dateStamp) {
    this.dateStamp = dateStamp;
  }

  public String getDateTxt() {
    return dateTxt;
  }

  public void setDateTxt(String dateTxt) {
    this.dateTxt = dateTxt;
  }

  public String getEnteredBy() {
    return enteredBy;
  }

  public void setEnteredBy(String enteredBy) {
    this.enteredBy = enteredBy;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getLedgerName() {
    return ledgerName;
  }

  public void setLedgerName(String ledgerName) {
    this.ledgerName = ledgerName;
  }

  public List<VoucherLedgerEntry> getLentries() {
    return lentries;
  }

  /**
   * Stores the caller's list reference; a null argument makes getLentries() return null
   * afterwards.
   */
  public void setLentries(List<VoucherLedgerEntry> lentries) {
    this.lentries = lentries;
  }

  public double getNamt() {
    return namt;
  }

  public void setNamt(double namt) {
    this.namt = namt;
  }

  public String getNarration() {
    return narration;
  }

  public void setNarration(String narration) {
    this.narration = narration;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public double getProfitAmt() {
    return profitAmt;
  }

  public void setProfitAmt(double profitAmt) {
    this.profitAmt = profitAmt;
  }

  public double getPurchaseAmt() {
    return purchaseAmt;
  }

  public void setPurchaseAmt(double purchaseAmt) {
    this.purchaseAmt = purchaseAmt;
  }

  public double getQty() {
    return qty;
  }

  public void setQty(double qty) {
    this.qty = qty;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public long getSourceRef() {
    return sourceRef;
  }

  public void setSourceRef(long sourceRef) {
    this.sourceRef = sourceRef;
  }

  public String getSrcName() {
    return srcName;
  }

  public void setSrcName(String srcName) {
    this.srcName = srcName;
  }

  public long getSrcRef() {
    return srcRef;
  }

  public void setSrcRef(long srcRef) {
    this.srcRef = srcRef;
  }

  public String getSrcStatus() {
    return srcStatus;
  }

  public void setSrcStatus(String srcStatus) {
    this.srcStatus = srcStatus;
  }

  public long getSrcTref() {
    return srcTref;
  }

  public void setSrcTref(long srcTref) {
    this.srcTref = srcTref;
  }

  public String getSrcType() {
    return srcType;
  }

  public void setSrcType(String srcType) {
    this.srcType = srcType;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public List<VoucherStockEntry> getStentries() {
    return stentries;
  }

  public void setStentries(List<VoucherStockEntry> stentries) {
    this.stentries = stentries;
  }

  public String getSyncStatus() {
    return syncStatus;
  }

  public void setSyncStatus(String syncStatus) {
    this.syncStatus = syncStatus;
  }

  public double getTaxAmt() {
    return taxAmt;
  }

  public void setTaxAmt(double taxAmt) {
    this.taxAmt = taxAmt;
  }

  public String getTenantName() {
    return tenantName;
  }

  public void setTenantName(String tenantName) {
    this.tenantName = tenantName;
  }

  public long getTenantRef() {
    return tenantRef;
  }

  public void setTenantRef(long tenantRef) {
    this.tenantRef = tenantRef;
  }

  public String getTenantType() {
    return tenantType;
  }

  public void setTenantType(String tenantType) {
    this.tenantType = tenantType;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getWfstatus() {
    return wfstatus;
  }

  public void setWfstatus(String wfstatus) {
    this.wfstatus = wfstatus;
  }

  public int getLcnt() {
    return lcnt;
  }

  public void setLcnt(int lcnt) {
    this.lcnt = lcnt;
  }

  public String getLedgerCode() {
    return ledgerCode;
  }

  public void setLedgerCode(String ledgerCode) {
    this.ledgerCode = ledgerCode;
  }

  public String getLedgerDisplayName() {
    return ledgerDisplayName;
  }

  public void setLedgerDisplayName(String ledgerDisplayName) {
    this.ledgerDisplayName = ledgerDisplayName;
  }

  public int getMonth() {
    return month;
  }

  public void setMonth(int month) {
    this.month = month;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getPmtstatus() {
    return pmtstatus;
  }

  public void setPmtstatus(String pmtstatus) {
    this.pmtstatus = pmtstatus;
  }

  public int getScnt() {
    return scnt;
  }

  public void setScnt(int scnt) {
    this.scnt = scnt;
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year) {
    this.year = year;
  }

  /**
   * Falls back to Object's default text when serialization through GlobalContext.jmapper throws
   * any Exception.
   */
  @Override
  public String toString() {
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
