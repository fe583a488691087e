package com.mibevel.desktop.erp.updates;

import com.mibevel.common.model.erp.Ledger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Walk-in POS ledgers: "Misc Sales" ledgers (optionally suffixed with " - ...") under
 * "Sundry Debtors", stored with source "mibevel".
 */
public final class PosLedgers {

    private static final Log LOGGER = LogFactory.getLog(PosLedgers.class);

    /** Source of ledgers created on the cloud side. */
    public static final String CLOUD_SOURCE = "mibevel";

    /**
     * Matches "Misc Sales" and "misc sales - Counter 2" in any case. It does not match "Misc Sales
     * Counter", because a suffix must start with a hyphen.
     */
    private static final Pattern NAME =
            Pattern.compile("^Misc Sales(\\s*-.*)?$", Pattern.CASE_INSENSITIVE);

    private PosLedgers() {
    }

    /**
     * Is this a walk-in POS ledger? Parent must be "Sundry Debtors", and either the display name
     * is "Misc Sales" or the name is "Misc Sales" with an optional hyphenated suffix.
     */
    public static boolean isWalkIn(String name, String displayName, String parent) {
        // The parent is checked first, trimmed and case-insensitive; any other parent is never a
        // walk-in.
        if (parent == null || !"sundry debtors".equalsIgnoreCase(parent.trim())) {
            return false;
        }
        // A display name of exactly "Misc Sales" is enough, whatever the name is.
        if (displayName != null && "misc sales".equalsIgnoreCase(displayName.trim())) {
            return true;
        }
        return name != null && NAME.matcher(name.trim()).matches();
    }

    public static boolean isWalkIn(Ledger ledger) {
        return ledger != null && isWalkIn(
                ledger.getName(), ledger.getDisplayName(), ledger.getParentName());
    }

    /**
     * Removes every walk-in ledger row of one company and its queued, not yet complete Tally
     * updates, in a single transaction. Returns {ledgersDeleted, updatesDeleted}.
     *
     * <p>Walk-in ledgers already pushed to Tally are not touched there; they have to be deleted
     * in Tally by hand.
     */
    public static int[] cleanup(Connection c, String company) throws SQLException {
        int[] removed = new int[] {0, 0};
        // A null connection or a blank company returns {0, 0} without touching the database.
        if (c == null || company == null || company.trim().isEmpty()) {
            return removed;
        }
        // The caller's auto-commit mode is restored in the finally block, on success and on
        // failure.
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            List<Long> ids = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT id, name, parent_name FROM ledger_def "
                            + "WHERE company_name = ? AND src = ?")) {
                ps.setString(1, company);
                ps.setString(2, CLOUD_SOURCE);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Only name and parent are stored here, so the display-name rule is not
                        // applied to stored rows.
                        if (isWalkIn(rs.getString("name"), null, rs.getString("parent_name"))) {
                            ids.add(rs.getLong("id"));
                        }
                    }
                }
            }
            // Updates already marked complete are kept.
            try (PreparedStatement q = c.prepareStatement(
                    "DELETE FROM erp_updates WHERE category = 'LEDGER' AND refid = ? "
                            + "AND tenant_name = ? AND status <> 'complete'");
                 PreparedStatement d = c.prepareStatement(
                         "DELETE FROM ledger_def WHERE id = ? AND src = ?")) {
                for (Long id : ids) {
                    // The update's refid holds the ledger id as text.
                    q.setString(1, String.valueOf(id));
                    q.setString(2, company);
                    removed[1] += q.executeUpdate();
                    d.setLong(1, id);
                    // Repeating the source condition keeps the delete limited to cloud-created
                    // rows.
                    d.setString(2, CLOUD_SOURCE);
                    removed[0] += d.executeUpdate();
                }
            }
            c.commit();
        }
        catch (SQLException ex) {
            // A failure rolls back both deletes, so no ledger loses its updates without itself
            // being removed.
            c.rollback();
            throw ex;
        }
        finally {
            c.setAutoCommit(auto);
        }
        if (removed[0] > 0 || removed[1] > 0) {
            LOGGER.info("Removed [" + removed[0] + "] POS walk-in ledgers and ["
                    + removed[1] + "] queued Tally updates of company [" + company
                    + "]; walk-in ledgers already pushed to Tally stay there and can be "
                    + "deleted in Tally by hand");
        }
        return removed;
    }
}
