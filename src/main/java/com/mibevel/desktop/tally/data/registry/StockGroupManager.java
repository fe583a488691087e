/*
 * Keeps stock groups in the local STOCK_GROUP_DEF table, using the long-running local connection
 * from ActiveConnectionFactory for every call. log upserts a group: the id from
 * MasterRowGuard.resolveId selects an existing row to update, and when there is none a full new
 * row is inserted. updateClosing writes quantities and balances separately, and updateLog and
 * updateSyncStatus change only the sync fields. The loaders map rows into StockGroup objects
 * through resolveStockGroup. Every method catches its own exceptions and only logs them, so a
 * failed write is not reported and a failed read returns an empty list or a default StockGroup.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockGroup;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;
import com.mibevel.desktop.common.db.MasterRowGuard;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockGroupManager {
    private static Log LOGGER = LogFactory.getLog(StockGroupManager.class);

    /**
     * Looks up the id that MasterRowGuard.resolveId returns for the group's id, tenant, name and
     * remote id; whether that id exists alone decides between INSERT and UPDATE. An insert writes
     * all thirteen columns, including the closing quantities and balances, with oref taken from
     * getSourceRef. An update rewrites only identity and sync fields, so quantities and balances
     * keep their stored values and change only through updateClosing.
     */
    public static void log(StockGroup sg){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            long matchId = MasterRowGuard.resolveId(conn,
                    "STOCK_GROUP_DEF", sg.getId(), sg.getTenantName(),
                    sg.getName(), sg.getRemoteId());
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT id, sync_status FROM STOCK_GROUP_DEF WHERE id="+matchId+" LIMIT 1");
            if(!rs.next()){
                PreparedStatement ps = conn.prepareStatement("INSERT INTO STOCK_GROUP_DEF (name, code, tenant_name, src, sync_status, crqty, drqty, netqty, crcbal, drcbal, netcbal, oref, remote_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
                ps.setString(1, sg.getName());
                ps.setString(2, sg.getCode());
                ps.setString(3, sg.getTenantName());
                ps.setString(4, sg.getSource());
                ps.setString(5, sg.getSyncStatus());
                ps.setDouble(6, sg.getCrqty());
                ps.setDouble(7, sg.getDrqty());
                ps.setDouble(8, sg.getNetqty());
                ps.setDouble(9, sg.getCrcbal());
                ps.setDouble(10, sg.getDrcbal());
                ps.setDouble(11, sg.getNetcbal());
                ps.setLong(12, sg.getSourceRef());
                ps.setString(13, sg.getRemoteId());
                ps.execute();
                ps.close();
            }else{
                // The row id is taken from the SELECT result, msg gets a fixed note, update_date
                // is stamped by the database, and oref is bound from sg.getId().
                PreparedStatement ps =  conn.prepareStatement("UPDATE STOCK_GROUP_DEF SET src=?, sync_status=?, msg=?,  tenant_name=?, oref=?, name=?, code=?, remote_id=COALESCE(NULLIF(?, ''), remote_id), update_date=NOW() WHERE id="+rs.getInt("id"));
                ps.setString(1, sg.getSource());
                ps.setString(2, sg.getSyncStatus());
                ps.setString(3, "updated on request");
                ps.setString(4, sg.getTenantName());
                ps.setLong(5, sg.getId());
                ps.setString(6, sg.getName());
                ps.setString(7, sg.getCode());
                // A null remote id is sent as an empty string and any other value is trimmed;
                // NULLIF turns an empty string into NULL, so COALESCE keeps the stored remote_id.
                // For example, a remote id of three spaces leaves the column unchanged, while " R7
                // " stores "R7".
                ps.setString(8, sg.getRemoteId() == null ? "" : sg.getRemoteId().trim());
                ps.execute();
                ps.close();
            }
            rs.close();
            stmt.close();
        }catch(Exception e){
            LOGGER.error("Stock group registry log failed ["+e.getMessage()+"]");
        }
    }


    /**
     * Changes sync_status and msg on the row whose id is groupId, and stores the first argument in
     * oref. Both longs share a type, so swapping them compiles but writes the wrong row. The
     * create_date self-assignment leaves that column's value as it was.
     */
    public static void updateLog(long id,  String status, String msg, long groupId){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE STOCK_GROUP_DEF SET sync_status=?, msg=?, oref=?, create_date=create_date WHERE id=?");

            ps.setString(1, status);
            ps.setString(2, msg);
            ps.setLong(3, id);
            ps.setLong(4, groupId);

            ps.execute();
            ps.close();
        }catch(Exception e){
            LOGGER.error("Stock group registry update log failed ["+e.getMessage()+"]");
        }
    }//end of update log method


    /**
     * Writes only the six closing figures and src, plus update_date, on the row whose id is
     * sg.getId(), bound as its decimal text. Name, code, remote id and sync fields are untouched,
     * and an id that matches no row updates nothing, with no error.
     */
    public static void updateClosing(StockGroup sg){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE STOCK_GROUP_DEF SET crqty=?, drqty=?, netqty=?, crcbal=?, drcbal=?, netcbal=?, src=?, update_date=NOW() WHERE id=?");
            ps.setDouble(1, sg.getCrqty());
            ps.setDouble(2, sg.getDrqty());
            ps.setDouble(3, sg.getNetqty());
            ps.setDouble(4, sg.getCrcbal());
            ps.setDouble(5, sg.getDrcbal());
            ps.setDouble(6, sg.getNetcbal());
            ps.setString(7, sg.getSource());
            ps.setString(8, ""+sg.getId());
            ps.execute();
            ps.close();
        }catch (Exception e){
            LOGGER.error("Stock group closing update failed ["+e.getMessage()+"]");
        }
    }


    /**
     * The id is passed through as text and only sync_status changes; an unknown id updates no row.
     */
    public static void updateSyncStatus(String id, String status){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE STOCK_GROUP_DEF SET sync_status=?, create_date=create_date WHERE id=?");
            ps.setString(1, status);
            ps.setString(2, id);
            ps.execute();
            ps.close();
        }catch(Exception e){
            LOGGER.error("Stock group status update failed ["+e.getMessage()+"]");
        }
    }//end of update sync


    /**
     * Matches tenant_name exactly against company.getName(), with no ordering. If mapping or
     * reading fails partway, the groups collected so far are returned, so the list can be partial
     * as well as empty.
     */
    public static List<StockGroup> loadByCompany(Company company){
        List<StockGroup> groups = new ArrayList<StockGroup>();
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM STOCK_GROUP_DEF WHERE tenant_name=?");
            ps.setString(1, company.getName());
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                groups.add(resolveStockGroup(rs));
            }
        }catch(Exception e){
            LOGGER.error("StockGroup load by company failed ["+e.getMessage()+"]");
        }
        return groups;
    }//end of load by company

    /**
     * Loads the newest StockGroup with the given remote id in the tenant.
     * Returns an empty StockGroup when the remote id is blank or not found.
     */
    public static StockGroup loadByRemoteId(String remoteId, String tenantName) {
        StockGroup sg = new StockGroup();
        if(remoteId == null || remoteId.trim().equals("")) return sg;
        try{
            java.sql.Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            java.sql.PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM STOCK_GROUP_DEF WHERE remote_id=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
            // Only the remote id is trimmed; tenantName must match the stored value exactly.
            ps.setString(1, remoteId.trim());
            ps.setString(2, tenantName);
            java.sql.ResultSet rs = ps.executeQuery();
            if(rs.next())  sg = resolveStockGroup(rs);
            rs.close(); ps.close();
        }catch(Exception e){
            LOGGER.error("StockGroup load by remote id failed ["+e.getMessage()+"]");
        }
        return sg;
    }

    /**
     * Reads only the first row of a query ordered by id descending, so the highest id wins. For
     * example, two rows named "Spices" with ids 4 and 9 give the group with id 9. With no match or
     * on failure, a default StockGroup is returned. The try-with-resources blocks close the
     * statement and result set even when mapping fails.
     */
    public static StockGroup loadByName(String name, String tenantName){
        StockGroup group = new StockGroup();
        String qry = "";
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            qry = "SELECT * FROM STOCK_GROUP_DEF WHERE name=? " +
                    "AND tenant_name=? " +
                    "ORDER BY id DESC";
            try (PreparedStatement ps = conn.prepareStatement(qry)) {
                ps.setString(1, name);
                ps.setString(2, tenantName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        group = resolveStockGroup(rs);
                    }
                }
            }
        }catch(Exception e){
            // Unlike the other loaders, this passes the exception itself to the logger. qry is
            // still empty if getting the connection failed.
            LOGGER.error("StockGroup load by name failed ["+e.getMessage()+"] qry["+qry+"]", e);
        }
        return group;
    }//end of sg by name method

    /**
     * Returns rows from every tenant in the database's order; on failure, the rows read so far are
     * returned.
     */
    public static List<StockGroup> loadAll(){
        List<StockGroup> items = new ArrayList<StockGroup>();
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM STOCK_GROUP_DEF");
            while(rs.next()){
                items.add(resolveStockGroup(rs));
            }
        }catch(Exception e){
            LOGGER.error("StockGroup load all failed ["+e.getMessage()+"]");
        }
        return items;
    }


    /**
     * Maps the row the cursor is on, so the caller must already have called next(). Being static
     * and synchronized, all calls are serialised on the class. If a column read throws, the fields
     * set so far stay set, later ones keep StockGroup defaults, and the partly filled object is
     * still returned. msg, create_date and update_date are not read.
     */
    private static synchronized StockGroup resolveStockGroup(ResultSet rs){
        StockGroup sg = new StockGroup();
        try{
            sg.setId(rs.getLong("id"));
            // A missing remote_id becomes an empty string.
            String rid = rs.getString("remote_id");
            sg.setRemoteId(rid == null ? "" : rid);
            sg.setName(rs.getString("name"));
            sg.setCode(rs.getString("code"));
            sg.setTenantName(rs.getString("tenant_name"));
            sg.setSource(rs.getString("src"));
            sg.setCrqty(rs.getDouble("crqty"));
            sg.setDrqty(rs.getDouble("drqty"));
            sg.setNetqty(rs.getDouble("netqty"));
            sg.setCrcbal(rs.getDouble("crcbal"));
            sg.setDrcbal(rs.getDouble("drcbal"));
            sg.setNetcbal(rs.getDouble("netcbal"));
            sg.setSyncStatus(rs.getString("sync_status"));
            sg.setSourceRef(rs.getLong("oref"));
        }catch(Exception e){
            LOGGER.error("StockGroup db resolve failed ["+e.getMessage()+"] for ["+sg.getName()+"]");
        }//end of try catch block
        return sg;
    }//end of resolve method


}//end of StockGroupManager
