package com.mibevel.desktop.common.company;

import com.mibevel.common.model.erp.Company;
import com.mibevel.desktop.common.config.TenantNames;
import com.mibevel.desktop.common.context.AppContext;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.licence.ItemCataloguePuller;
import com.mibevel.desktop.erp.updates.PosLedgers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relabels this terminal's local rows from one tenant name to another.
 *
 * <p>A row is never moved when a row with the same name already exists under the new tenant; such
 * colliding rows stay under the old name.
 *
 * <p>The master tables carry tenant_name and company_name, and both are stamped with the new name on
 * every row that moves.
 */
public final class TenantMerge {

  private static final Log LOGGER = LogFactory.getLog(TenantMerge.class);

  /** The master tables that carry tenant_name. */
  public static final List<String> MASTER_TABLES = Collections.unmodifiableList(
      Arrays.asList("stock_def", "stock_group_def", "unit_def", "ledger_def", "ledger_group_def",
          "godown_def", "godown_stock_def"));

  /** The pending-push queue whose undelivered rows are re-pointed too. */
  public static final String QUEUE_TABLE = "erp_updates";

  // Source of the cached companies list; replaceable through useCompanies.
  private static volatile Supplier<List<Company>> companies = new Supplier<List<Company>>() {
    public List<Company> get() {
      try {
        return AppContext.INSTANCE.getMibevelConfig().getCompanies();
      } catch (Throwable e) {
        // no usable AppContext -- there are no companies to read
        return null;
      }
    }
  };

  private TenantMerge() {
  }

  /** Replaces the companies source; {@code null} installs one that yields no companies. */
  public static void useCompanies(Supplier<List<Company>> s) {
    companies = (s == null ? new Supplier<List<Company>>() {
      public List<Company> get() {
        return null;
      }
    } : s);
  }

  /**
   * The name of the first company whose source is "tally" and whose name is non-blank, or the empty
   * string when there is none.
   *
   * @param list the cached companies
   * @return the Tally company name, or the empty string
   */
  public static String tallyName(List<Company> list) {
    if (list == null) {
      return "";
    }

    // iterate a copy so a concurrent update of the cached list does not break the scan
    for (Company c : new ArrayList<>(list)) {
      // The source must equal "tally" exactly, case-sensitively. The returned name is not trimmed.
      boolean tally = (c != null) && "tally".equals(c.getSource());
      if (tally && (c.getName() != null) && !c.getName().trim().isEmpty()) {
        return c.getName();
      }
    }

    return "";
  }

  /** The Tally company on the cached companies list; see {@link #tallyName}. */
  public static String connectedTallyName() {
    return tallyName(companies.get());
  }

  /** The tenant items are keyed under; see {@link #itemTenant0}. */
  public static String itemTenant(String defaultName) {
    return itemTenant0(companies.get(), defaultName);
  }

  /**
   * The active company: the Tally company from the cached list, else {@code defaultName}.
   *
   * @param defaultName name used when no Tally company is present
   */
  public static String activeCompanyName(String defaultName) {
    return itemTenant0(companies.get(), defaultName);
  }

  /**
   * The active company: the Tally company from the cached list, else the default company resolved
   * from the licence.
   */
  public static String activeCompanyName() {
    String tally = connectedTallyName();
    // With no Tally company and no usable licence, resolve("") returns "".
    return tally.isEmpty() ? DefaultCompany.resolve("") : tally;
  }

  /**
   * The tenant incoming rows are stored under. With a Tally company present, an item tenant that is
   * blank or names the default company is replaced by the Tally company; otherwise the item tenant is
   * kept.
   *
   * @param itemTenant the tenant_name arriving with the current batch (may be null)
   * @param defaultName the default company name
   * @param tallyName the Tally company name (may be null or empty)
   */
  public static String ingestTenant(String itemTenant, String defaultName, String tallyName) {
    if ((tallyName != null) && !tallyName.isEmpty()) {
      // For example, with a Tally company present, a null, blank or default-named tenant becomes
      // the Tally name, and any other tenant is kept.
      boolean defaultish = (itemTenant == null)
          || itemTenant.trim().isEmpty()
          || TenantNames.same(itemTenant, defaultName);
      return defaultish ? tallyName : itemTenant;
    }
    return itemTenant;
  }

  /** {@link #ingestTenant(String, String, String)} resolved against the live cached companies. */
  public static String ingestTenant(String itemTenant) {
    String tally = connectedTallyName();
    // Returning early skips the licence lookup, which can wait up to 3 seconds, when no Tally
    // company is cached.
    if (tally.isEmpty()) {
      return itemTenant;
    }
    return ingestTenant(itemTenant, DefaultCompany.resolve(""), tally);
  }

  /**
   * The Tally company name from {@code list}, else {@code defaultName}.
   *
   * @param list the cached companies (may be null/empty)
   * @param defaultName the name used when no Tally company is present
   * @return the Tally company name, else {@code defaultName}
   */
  public static String itemTenant0(List<Company> list, String defaultName) {
    String tally = tallyName(list);
    return tally.isEmpty() ? defaultName : tally;
  }

  /**
   * UPDATE moving the rows of {@code table} from one tenant to another (parameters: new tenant, new
   * company, old tenant, new tenant), skipping names already present under the new tenant.
   */
  public static String masterSql(String table) {
    // The table name is concatenated into the SQL, so callers must pass a fixed table name. Here
    // only MASTER_TABLES is used. Under SQL NOT IN rules, a NULL name among the new tenant's rows
    // makes the check unknown for every row, and nothing moves.
    return "UPDATE " + table
        + " SET tenant_name = ?, company_name = ? WHERE tenant_name = ? AND name NOT IN (SELECT name FROM (SELECT name FROM "
        + table + " WHERE tenant_name = ?) AS keep)";
  }

  /** UPDATE re-pointing undelivered queue rows to the new tenant and rescheduling them. */
  public static String queueSql() {
    // Only scheduled and failure rows are touched. Failure rows are reset to scheduled with
    // status_code 0, so they go out again under the new tenant.
    return "UPDATE erp_updates SET tenant_name = ?, status = 'scheduled', status_code = 0 WHERE tenant_name = ? AND status IN ('scheduled','failure')";
  }

  /**
   * Relabels the local rows of tenant {@code from} to {@code to} in one transaction: every master
   * table (colliding names stay put) and the undelivered rows of the update queue.
   *
   * @param c the local connection
   * @param from the old tenant name
   * @param to the new tenant name
   * @return rows updated per table; empty when either name is blank or both are equal
   */
  public static Map<String, Integer> merge(Connection c, String from, String to) throws SQLException {
    Map<String, Integer> counts = new LinkedHashMap<>();
    // The equality check is exact. Names that differ only by case or surrounding spaces are still
    // merged.
    if ((from == null) || (to == null) || from.trim().isEmpty() || to.trim().isEmpty() || from.equals(to)) {
      return counts;
    }
    // The caller's auto-commit mode is saved here and restored in finally, so a shared connection
    // goes back to how it was.
    boolean auto = c.getAutoCommit();
    c.setAutoCommit(false);

    try {
      // stamp tenant_name and company_name with $to; rows whose name already exists under $to stay
      for (String table : MASTER_TABLES) {
        // All tables run in one transaction. An SQLException on any table rolls back every table
        // before it, so no partial move is kept.
        try (PreparedStatement ps = c.prepareStatement(masterSql(table))) {
          ps.setString(1, to);
          ps.setString(2, to);
          ps.setString(3, from);
          ps.setString(4, to);
          // Counts keep insertion order: master tables in list order, then the queue.
          counts.put(table, ps.executeUpdate());
        }
      }

      // undelivered rows only -- delivered rows are left as they are
      try (PreparedStatement ps = c.prepareStatement(queueSql())) {
        ps.setString(1, to);
        ps.setString(2, from);
        counts.put(QUEUE_TABLE, ps.executeUpdate());
      }

      c.commit();
    } catch (SQLException e) {
      c.rollback();
      throw e;
    } finally {
      c.setAutoCommit(auto);
    }

    return counts;
  }

  // Removes the POS walk-in ledgers of the company on a Tally plug agent; failures are only logged.
  private static void dropWalkIns(String company) {
    try {
      if (AppContext.isTallyPlugCode(AppContext.INSTANCE.getAgentCode())) {
        PosLedgers.cleanup(ActiveConnectionFactory.getLongRunningLocalConnection(), company);
      }
    } catch (Throwable e) {
      LOGGER.warn("POS walk-in ledger cleanup of company [" + company + "] failed: " + e.getMessage());
    }
  }

  /**
   * Moves the local rows of the default company into the given Tally company and retags the item
   * catalogue state. Errors are logged, not thrown.
   *
   * @param tally the Tally company (source "tally", non-blank name)
   * @param orgName org name used as the default-company fallback
   * @return rows updated per table; empty when nothing was merged
   */
  public static synchronized Map<String, Integer> mergeDefaultIntoTally(Company tally, String orgName) {
    Map<String, Integer> counts = new LinkedHashMap<>();
    if ((tally == null) || !"tally".equals(tally.getSource()) || (tally.getName() == null)
        || tally.getName().trim().isEmpty()) {
      return counts;
    }
    try {
      // This can block for up to 3 seconds on the licence lookup.
      String from = DefaultCompany.name(DefaultCompany.licenceTenant(), orgName);
      String to = tally.getName();
      // Cleanup runs once even when nothing is merged, and again after the default company's rows
      // have joined the Tally company.
      dropWalkIns(to);
      if ((from == null) || from.trim().isEmpty() || from.equals(to)) {
        return counts;
      }
      // If merge throws, counts stays the empty map, and the cleanup and retag below are skipped.
      counts = merge(ActiveConnectionFactory.getLongRunningLocalConnection(), from, to);
      dropWalkIns(to);
      // The catalogue state is retagged only after the row move has committed.
      ItemCataloguePuller.retagState(from, to);
      int total = 0;
      for (Integer n : counts.values()) {
        total += n.intValue();
      }
      LOGGER.info("Merged default company [" + from + "] into Tally company [" + to + "]: " + total + " rows "
          + counts);
    } catch (Throwable e) {
      LOGGER.error("Could not merge the default company into Tally company [" + tally.getName() + "]", e);
    }
    return counts;
  }
}
