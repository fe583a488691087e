package com.mibevel.desktop.util;

import com.mibevel.common.model.erp.Voucher;
import com.mibevel.common.model.erp.VoucherLedgerEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Detects voucher references to ledgers missing from the local master and schedules
 * a full ledger master reload, rate limited per tenant.
 */
public final class LedgerMasterGap {

  private static Log LOGGER = LogFactory.getLog(LedgerMasterGap.class);

  /** Minimum gap between two reload requests for the same tenant (15 min). */
  static final long COOLDOWN_MS = 15 * 60 * 1000L;

  /**
   * Last reload-request time in ms per tenant name, shared across threads. Only resetCooldown
   * clears it.
   */
  private static final Map<String, Long> LAST_REQUEST = new ConcurrentHashMap<String, Long>();

  /** Action fired to request the reload; default is a direct LedgerUtils call. */
  private static volatile Consumer<String> trigger = new Consumer<String>() {
    @Override
    public void accept(String tenant) {
      // Default action; writes the data_load_jobs row through its own connection.
      LedgerUtils.reloadLedgerMaster(tenant);
    }
  };

  private LedgerMasterGap() {}

  /**
   * Null restores the default action that calls LedgerUtils.reloadLedgerMaster.
   */
  static void setTrigger(Consumer<String> t) {
    trigger = t == null ? new Consumer<String>() {
      @Override
      public void accept(String tenant) {
        LedgerUtils.reloadLedgerMaster(tenant);
      }
    } : t;
  }

  /** Test-only: swap the reload action. */
  public static void setTriggerForTest(Consumer<String> t) {
    setTrigger(t);
  }

  /** Test-only: clear the per-tenant cooldown. */
  static void resetCooldown() {
    LAST_REQUEST.clear();
  }

  /**
   * Ledger names referenced by this voucher that do not exist in the tenant's
   * local ledger master.
   */
  public static List<String> missingLedgers(Connection conn, Voucher v) throws Exception {
    // Trimmed names are deduplicated in first-seen order, so each ledger is queried once and
    // reported in voucher order.
    Set<String> names = new LinkedHashSet<String>();
    // The voucher's own ledger is checked unless blank or "NA" in any letter case.
    if(v.getLedgerName() != null && !v.getLedgerName().trim().isEmpty()
        && !v.getLedgerName().equalsIgnoreCase("NA")) {
      names.add(v.getLedgerName().trim());
    }
    for(VoucherLedgerEntry le : v.getLentries()) {
      if(le.getName() != null && !le.getName().trim().isEmpty()) {
        names.add(le.getName().trim());
      }
    }

    List<String> missing = new ArrayList<String>();
    // A null tenant matches no row by equality, so every name would be reported missing.
    String tenant = v.getTenantName();
    for(String n : names) {
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT 1 FROM ledger_def WHERE name=? AND tenant_name=? LIMIT 1")) {
        ps.setString(1, n);
        ps.setString(2, tenant);
        try (ResultSet rs = ps.executeQuery()) {
          if(!rs.next()) {
            missing.add(n);
          }
        }
      }
    }
    return missing;
  }

  /**
   * True only if the tenant's ledgerDataLoadJob row exists with status scheduled or executing, in
   * any case. No row means not pending.
   */
  private static boolean loadPending(Connection conn, String tenant) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT status FROM data_load_jobs WHERE name='ledgerDataLoadJob' AND tenant_name=? LIMIT 1")) {
      ps.setString(1, tenant);
      try (ResultSet rs = ps.executeQuery()) {
        if(rs.next()) {
          String st = rs.getString(1);
          return "scheduled".equalsIgnoreCase(st) || "executing".equalsIgnoreCase(st);
        }
      }
    }
    return false;
  }

  /**
   * If this voucher references ledgers absent from the local master, request a full
   * ledger master reload (once per tenant per cooldown window and only
   * when no ledger load is already pending).
   *
   * @return true if a reload was requested
   */
  public static boolean requestReloadIfMissing(Connection conn, Voucher v, long nowMs) {
    try{
      String tenant = v.getTenantName();
      // A blank tenant is neither checked nor recorded in the cooldown map.
      if(tenant == null || tenant.trim().isEmpty()) {
        return false;
      }

      Long last = LAST_REQUEST.get(tenant);
      // COOLDOWN_MS is 900,000. Example: last at 1,000,000 and now 1,899,999 is skipped; now
      // 1,900,000 passes.
      if(last != null && (nowMs - last) < COOLDOWN_MS) {
        return false;
      }

      // The cooldown is checked before any query, so repeated vouchers inside the window cost no
      // lookups.
      List<String> missing = missingLedgers(conn, v);
      if(missing.isEmpty()) {
        return false;
      }

      // cooldown starts on detection so a burst posts one request
      LAST_REQUEST.put(tenant, nowMs);
      // The timestamp is already set here, so a pending load still holds off the next request for
      // the full window.
      if(loadPending(conn, tenant)) {
        return false;
      }

      LOGGER.info("Voucher [" + v.getType() + " " + v.getNumber() + "] references ledgers not in the master " +
          missing + ", requesting ledger master reload for [" + tenant + "]");
      // Runs on the calling thread.
      trigger.accept(tenant);
      return true;
    }catch (Exception e) {
      // Any failure, including one from the trigger, returns false, possibly after the cooldown
      // was recorded.
      LOGGER.error("Ledger master gap check failed [" + e.getMessage() + "]");
      return false;
    }
  }

  /**
   * Backfill the grouping ledger (parent name/code) on the tenant's
   * transaction_ledger rows from the ledger master. Only fills rows where the
   * voucher's parent is blank and the master has one; never overwrites.
   *
   * @return number of voucher ledger rows updated (-1 on error)
   */
  public static int backfillParents(Connection conn, String tenant) {
    // Parent name and code come from the newest ledger_def row (highest id) with the same name and
    // tenant. A NULL parent_code is stored as ''. Rows that already have a parent are never
    // touched.
    try {
      int n;
      try (PreparedStatement ps = conn.prepareStatement(
          "UPDATE transaction_ledger SET "
            + "parent_name = (SELECT l.parent_name FROM ledger_def l "
            + "WHERE l.name = transaction_ledger.name "
            + "AND l.tenant_name = transaction_ledger.tenant_name "
            + "ORDER BY l.id DESC LIMIT 1), "
            + "parent_code = COALESCE((SELECT l.parent_code FROM ledger_def l "
            + "WHERE l.name = transaction_ledger.name "
            + "AND l.tenant_name = transaction_ledger.tenant_name "
            + "ORDER BY l.id DESC LIMIT 1), '') "
            + "WHERE tenant_name = ? "
            + "AND (parent_name IS NULL OR TRIM(parent_name) = '') "
            + "AND EXISTS (SELECT 1 FROM ledger_def l "
            + "WHERE l.name = transaction_ledger.name "
            + "AND l.tenant_name = transaction_ledger.tenant_name "
            + "AND l.parent_name IS NOT NULL AND TRIM(l.parent_name) <> '')")) {
        ps.setString(1, tenant);
        n = ps.executeUpdate();
      }
      // Logs only when at least one row changed.
      if(n > 0) {
        LOGGER.info("Filled ledger group on [" + n + "] voucher ledger rows for [" + tenant + "]");
      }
      return n;
    }catch (Exception e) {
      LOGGER.error("Voucher ledger group backfill failed [" + e.getMessage() + "]");
      return -1;
    }
  }
}
