/*
 * Keeps per-godown closing-stock rows in the local GODOWN_STOCK_DEF table, always through the
 * long-running local connection from ActiveConnectionFactory. log upserts a whole entry, while
 * updateClosing, updateSyncStatus and updateLog each rewrite a narrower set of columns on a row
 * chosen by id. The three loaders turn rows back into GodownStockEntry objects through the shared
 * resolveGodownStock. Every method catches and logs its own exceptions, so callers see a failure
 * only as an empty entry, a short list or no change.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.GodownStockEntry;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GodownStockManager {

    private static Log LOGGER = LogFactory.getLog(GodownStockManager.class);

    /**
     * Upsert keyed on the entry's id. If no row has that id, a new row is inserted with the id
     * written to gdid, and the insert supplies no id value of its own. Otherwise the found row's
     * source, sync status and closing figures are overwritten, and msg becomes "updated on
     * request". Name, code and godown columns are left as stored on update.
     */
    public static void log(GodownStockEntry gse) {
        try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            Statement stmt = conn.createStatement();
            // LIMIT 1 lets the single rs.next() below choose between insert and update.
            ResultSet rs = stmt.executeQuery("SELECT id, clamt, sync_status FROM GODOWN_STOCK_DEF WHERE id='" + gse.getId() + "' LIMIT 1");
            if (!rs.next()) {
                PreparedStatement ps = conn.prepareStatement("INSERT INTO GODOWN_STOCK_DEF (name, code, gname, gcode, gdid," +
                        " clqty, clrate, clamt, tenant_name, src, sync_status, oref) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                ps.setString(1, gse.getName());
                ps.setString(2, gse.getCode());
                ps.setString(3, gse.getGname());
                ps.setString(4, gse.getGcode());
                ps.setLong(5, gse.getId());
                ps.setDouble(6, gse.getClqty());
                ps.setDouble(7, gse.getClrate());
                ps.setDouble(8, gse.getClamt());
                ps.setString(9, gse.getTenantName());
                ps.setString(10, gse.getSource());
                ps.setString(11, gse.getSyncStatus());
                ps.setLong(12, gse.getSourceRef());
                ps.execute();
                ps.close();
            } else {
                // The WHERE clause uses the id read back from the found row, so the update targets
                // exactly that row. update_date is stamped by the database.
                PreparedStatement ps = conn.prepareStatement("UPDATE GODOWN_STOCK_DEF SET src=?, sync_status=?, msg=?," +
                        " clqty=?, clrate=?, clamt=?, tenant_name=?, oref=?, update_date=NOW() WHERE id=" + rs.getInt("id"));
                ps.setString(1, gse.getSource());
                ps.setString(2, gse.getSyncStatus());
                ps.setString(3, "updated on request");
                ps.setDouble(4, gse.getClqty());
                ps.setDouble(5, gse.getClrate());
                ps.setDouble(6, gse.getClamt());
                ps.setString(7, gse.getTenantName());
                ps.setLong(8, gse.getSourceRef());
                ps.execute();
                ps.close();
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            LOGGER.error("Godown stock registry log failed [" + e.getMessage() + "]");
        }
    }

    /**
     * Records the outcome of a sync attempt. The first argument is stored in oref, and the row is
     * chosen by gsid. Assigning create_date to itself leaves that column's stored value unchanged.
     */
    public static void updateLog(long id, String status, String msg, long gsid) {
        try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE GODOWN_STOCK_DEF SET sync_status=?, msg=?, oref=?, create_date=create_date WHERE id=?");
            ps.setString(1, status);
            ps.setString(2, msg);
            ps.setLong(3, id);
            ps.setLong(4, gsid);
            ps.execute();
            ps.close();
        } catch (Exception e) {
            LOGGER.error("Godown stock registry log failed [" + e.getMessage() + "]");
        }
    }

    /**
     * Rewrites only the closing quantity, rate and amount plus src, and stamps update_date. The
     * row id is bound as a string built from the long id, so id 42 is sent as "42".
     */
    public static void updateClosing(GodownStockEntry gse) {
        try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn
				.prepareStatement("UPDATE GODOWN_STOCK_DEF SET clamt=?, clqty=?, clrate=?, src=?, update_date=NOW() WHERE id=?");
            ps.setDouble(1, gse.getClamt());
            ps.setDouble(2, gse.getClqty());
            ps.setDouble(3, gse.getClrate());
            ps.setString(4, gse.getSource());
            ps.setString(5, "" + gse.getId());
            ps.execute();
            ps.close();
        } catch (Exception e) {
            LOGGER.error("Godown stock closing update failed [" + e.getMessage() + "]");
        }
    }

    /**
     * A string id that matches no row changes nothing and logs nothing.
     */
    public static void updateSyncStatus(String id, String status) {
        try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn
				.prepareStatement("UPDATE GODOWN_STOCK_DEF SET sync_status=?, create_date=create_date WHERE id=?");
            ps.setString(1, status);
            ps.setString(2, id);
            ps.execute();
            ps.close();
        } catch (Exception e) {
            LOGGER.error("Godown stock status update failed [" + e.getMessage() + "]");
        }
    }

    /**
     * Returns a new, empty GodownStockEntry when no row matches or the query throws. Callers must
     * therefore inspect the result to detect a miss.
     */
    public static GodownStockEntry loadById(long id) {
        String qry = "";
        GodownStockEntry gd = new GodownStockEntry();
        try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            // qry is declared outside the try so the catch can log the exact SQL text that was
            // attempted.
            qry = "SELECT * FROM GODOWN_STOCK_DEF WHERE id='" + id + "' LIMIT 1";
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(qry)) {
                if (rs.next()) {
                    gd = resolveGodownStock(rs);
                }
            }
        } catch (Exception e) {
            LOGGER.error("GodownStock load by name failed [" + e.getMessage() + "] qry [" + qry + "]");
        }
        return gd;
    }

    /**
     * When several rows share a name within one tenant, sorting by id descending and reading only
     * the first row makes the highest id win.
     */
    public static GodownStockEntry loadByName(String name, String tnn) {
        String qry = "";
        GodownStockEntry gd = new GodownStockEntry();
        try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            qry = "SELECT * FROM GODOWN_STOCK_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC";
            try (PreparedStatement ps = conn.prepareStatement(qry)) {
                ps.setString(1, name);
                ps.setString(2, tnn);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        gd = resolveGodownStock(rs);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("GodownStock load by name failed [" + e.getMessage() + "] qry [" + qry + "]");
        }
        return gd;
    }

    /**
     * If mapping fails partway, the rows added before the error are still returned.
     */
    public static List<GodownStockEntry> loadByCompany(Company c) {
        List<GodownStockEntry> items = new ArrayList<>();
        try {
			Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM GODOWN_STOCK_DEF WHERE tenant_name=?");
            ps.setString(1, c.getName());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                items.add(resolveGodownStock(rs));
            }
        } catch (Exception e) {
            LOGGER.error("GodownStock load all by company failed [" + e.getMessage() + "]");
        }
        return items;
    }

    /**
     * Static synchronized, so concurrent calls serialize on the class. gdid and oref are not read
     * back, so a loaded entry's id is the table's own row id. If a column read throws, the fields
     * set so far are kept and the partly filled entry is returned.
     */
    private static synchronized GodownStockEntry resolveGodownStock(ResultSet rs) {
        GodownStockEntry gse = new GodownStockEntry();
        try {
            gse.setId(rs.getLong("id"));
            gse.setName(rs.getString("name"));
            gse.setCode(rs.getString("code"));
            gse.setTenantName(rs.getString("tenant_name"));
            gse.setSyncStatus(rs.getString("sync_status"));
            gse.setSource(rs.getString("src"));
            gse.setClqty(rs.getDouble("clqty"));
            gse.setClrate(rs.getDouble("clrate"));
            gse.setClamt(rs.getDouble("clamt"));
            gse.setMrp(rs.getDouble("mrp"));
            gse.setGname(rs.getString("gname"));
            gse.setGcode(rs.getString("gcode"));
        } catch (Exception e) {
            LOGGER.error("GodownStock resolve failed [" + e.getMessage() + "] for [" + gse.getName() + "]");
        }
        return gse;
    }

}
