/*
 * Represents one transaction as a header with ledger and stock lines. The header holds amounts,
 * currency, date, number, type, statuses, source and tenant, plus lists of TransactionLedgerEntry,
 * TransactionStockEntry and free-form Attribute values. The lists start empty and are handed out
 * and taken in by reference, so code that adds to a returned list changes this transaction
 * directly. No totals are derived here; callers fill the header amounts and the lines separately.
 * toString writes the object as JSON through GlobalContext.jmapper and falls back to
 * Object.toString if that throws.
 */
package com.mibevel.common.model.transaction;

import com.mibevel.common.model.Attribute;
import com.mibevel.common.model.erp.Ledger;
import com.mibevel.desktop.common.cache.GlobalContext;
import java.util.ArrayList;
import java.util.List;

public class Transaction {

  /**
   * Null by default and held apart from ledgerCode and ledgerName; setting one does not update the
   * other.
   */
  private Ledger allocationLedger;
  /**
   * Not summed from lentries or stentries. If the lines total 150 and amt was set to 100, this
   * class keeps 100.
   */
  private double amt;
  private List<Attribute> attrs = new ArrayList<>();
  private double baseAmt;
  private long con;
  private String currency = "";
  /**
   * dateStamp and dateTxt are set separately and can disagree.
   */
  private long dateStamp;
  private String dateTxt = "";
  private String enteredBy = "";
  /**
   * A boxed Long that starts null, unlike the -1 default in VoucherStockEntry and RegistryItem, so
   * a test for -1 never matches an unset transaction.
   */
  private Long id;
  private String ledgerCode = "";
  private String ledgerName = "";
  private List<TransactionLedgerEntry> lentries = new ArrayList<>();
  /**
   * Like baseAmt and taxAmt, stored as given and never derived.
   */
  private double namt;
  private String narration = "";
  /**
   * pmtstatus, status and wfstatus are three independent strings; changing one leaves the others
   * as they were.
   */
  private String pmtstatus = "";
  private String remoteId = "";
  /**
   * Free text, separate from remoteId; nothing here checks its value.
   */
  private String src = "";
  private String status = "";
  private List<TransactionStockEntry> stentries = new ArrayList<>();
  private double taxAmt;
  private String tenantName = "";
  private String tnum = "";
  private String type = "";
  private String wfstatus = "";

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

  public void setAttrs(List<Attribute> attrs) {
    this.attrs = attrs;
  }

  public double getBaseAmt() {
    return baseAmt;
  }

  public void setBaseAmt(double baseAmt) {
    this.baseAmt = baseAmt;
  }

  public long getCon() {
    return con;
  }

  public void setCon(long con) {
    this.con = con;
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

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getLedgerCode() {
    return ledgerCode;
  }

  public void setLedgerCode(String ledgerCode) {
    this.ledgerCode = ledgerCode;
  }

  public String getLedgerName() {
    return ledgerName;
  }

  public void setLedgerName(String ledgerName) {
    this.ledgerName = ledgerName;
  }

  public List<TransactionLedgerEntry> getLentries() {
    return lentries;
  }

  /**
   * Stores the given list itself, so later changes to the passed list show up here, and passing
   * null makes getLentries return null. setAttrs and setStentries work the same way.
   */
  public void setLentries(List<TransactionLedgerEntry> lentries) {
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

  public String getPmtstatus() {
    return pmtstatus;
  }

  public void setPmtstatus(String pmtstatus) {
    this.pmtstatus = pmtstatus;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getSrc() {
    return src;
  }

  public void setSrc(String src) {
    this.src = src;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public List<TransactionStockEntry> getStentries() {
    return stentries;
  }

  public void setStentries(List<TransactionStockEntry> stentries) {
    this.stentries = stentries;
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

  public String getTnum() {
    return tnum;
  }

  public void setTnum(String tnum) {
    this.tnum = tnum;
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

  @Override
  public String toString() {
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
