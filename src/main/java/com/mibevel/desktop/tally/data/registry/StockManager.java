/*
 * Keeps stock items in the local STOCK_DEF table, using the long-running local connection from
 * ActiveConnectionFactory for every call. log upserts an item: it finds a row by remote id, then
 * by the newest name within the tenant, and otherwise inserts a full row. updateClosing separately
 * writes quantities, balances, closing rate and purchase rate, while updateLog and
 * updateSyncStatus touch only sync fields. Loaders map rows through resolveStockItem, and
 * loadByRemoteId's id -1 result also drives log and tallyNameByRemoteId. Failures are caught and
 * logged and never thrown; loaders then return an empty list, a default item, or null from
 * loadById.
 */
package com.mibevel.desktop.tally.data.registry;

import com.mibevel.common.model.erp.Company;
import com.mibevel.common.model.erp.StockItem;
import com.mibevel.desktop.common.db.ActiveConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StockManager {
    private static Log LOGGER = LogFactory.getLog(StockManager.class);
    /**
     * The lookup order is remote id first, then name within the tenant. For example, an item with
     * remote id "R1" stored as row 42 updates row 42 even if its name has changed. An item with a
     * blank remote id and name "Sugar" updates the newest "Sugar" row of its tenant, or is
     * inserted when there is none.
     */
    public static void log(StockItem si){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            // Match by remote_id first; fall back to name+tenant when the
            // remote id is not known locally.
            long matchId = -1;
            com.mibevel.common.model.erp.StockItem byRid = loadByRemoteId(si.getRemoteId(), si.getTenantName());
            // -1 is the id loadByRemoteId leaves on its empty result, so any other id means the
            // remote id is already stored locally.
            if (byRid.getId() != -1L) matchId = byRid.getId();
            PreparedStatement stmt;
            if (matchId != -1) {
                stmt = conn.prepareStatement("SELECT id, sync_status FROM STOCK_DEF WHERE id=?");
                stmt.setLong(1, matchId);
            } else {
                stmt = conn.prepareStatement("SELECT id, sync_status FROM STOCK_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
                stmt.setString(1, si.getName());
                stmt.setString(2, si.getTenantName());
            }
            ResultSet rs = stmt.executeQuery();
            boolean rowFound = rs.next();
            // rowId is read as an int; 0 is only a placeholder for the insert path and is never
            // used there.
            int rowId = rowFound ? rs.getInt("id") : 0;
            // The lookup statement is closed here, before the write, because only rowFound and
            // rowId are needed from it.
            rs.close(); stmt.close();
            if(!rowFound){
                // An insert writes all 24 columns, including parent name and code, closing figures
                // and clrate; oref comes from getSourceRef.
                PreparedStatement ps = conn.prepareStatement("INSERT INTO STOCK_DEF (name, code, parent_name, parent_code, tenant_name, src, sync_status, crqty, drqty, netqty, crcbal, drcbal, netcbal, clrate, purchase_rate, sale_rate, mrp, rate, gst_percent, gst_hsn, ga_date, oref, remote_id, unit) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                ps.setString(1, si.getName());
                ps.setString(2, si.getCode());
                ps.setString(3, si.getParentName());
                ps.setString(4, si.getParentCode());
                ps.setString(5, si.getTenantName());
                ps.setString(6, si.getSource());
                ps.setString(7, si.getSyncStatus());
                ps.setDouble(8, si.getCrqty());
                ps.setDouble(9, si.getDrqty());
                ps.setDouble(10, si.getNetqty());
                ps.setDouble(11, si.getCrcbal());
                ps.setDouble(12, si.getDrcbal());
                ps.setDouble(13, si.getNetcbal());
                ps.setDouble(14,si.getClrate());
                ps.setDouble(15, si.getPurchaseRate());
                ps.setDouble(16, si.getSaleRate());
                ps.setDouble(17, si.getMrp());
                ps.setDouble(18, si.getRate());
                ps.setDouble(19, si.getGstPercent());
                ps.setString(20, si.getGstHsn());
                // ga_date is stored as the text form of getGaDate. resolveStockItem parses it back
                // with new Long, so only numeric text comes back as a date value.
                ps.setString(21, ""+si.getGaDate());
                ps.setLong(22, si.getSourceRef());
                ps.setString(23, si.getRemoteId());
                ps.setString(24, si.getUnit());
                ps.execute();
                ps.close();
            }else{
                // An update leaves parent_name, parent_code, the quantities, the balances and
                // clrate as they are; only updateClosing changes the closing figures. oref is
                // bound from si.getId() and msg gets a fixed note.
                PreparedStatement ps =  conn.prepareStatement("UPDATE STOCK_DEF SET name=?, code=?, src=?, sync_status=?, msg=?, purchase_rate=?, sale_rate=?, mrp=?, rate=?, gst_percent=?, gst_hsn=?, ga_date=?, tenant_name=?, oref=?,  unit=?, remote_id=COALESCE(NULLIF(?, ''), remote_id), update_date=NOW() WHERE id="+rowId);
                ps.setString(1, si.getName());
                ps.setString(2, si.getCode());
                ps.setString(3, si.getSource());
                ps.setString(4, si.getSyncStatus());
                ps.setString(5, "updated on request");
                ps.setDouble(6, si.getPurchaseRate());
                ps.setDouble(7, si.getSaleRate());
                ps.setDouble(8, si.getMrp());
                ps.setDouble(9, si.getRate());
                ps.setDouble(10, si.getGstPercent());
                ps.setString(11, si.getGstHsn());
                ps.setString(12, ""+si.getGaDate());
                ps.setString(13, si.getTenantName());
                ps.setLong(14, si.getId());
                ps.setString(15, si.getUnit());
                // Same remote-id rule as the group registry: null or blank after trimming keeps
                // the stored remote_id, through NULLIF and COALESCE.
                ps.setString(16, si.getRemoteId() == null ? "" : si.getRemoteId().trim());
                ps.execute();
                ps.close();
            }
            rs.close();
            stmt.close();
        }catch(Exception e){
            // Only the message is logged, so the stack trace of a failed upsert is lost.
            LOGGER.error("Stock registry log failed ["+e.getMessage()+"]");
        }
    }


    /**
     * The first long becomes oref and the last long, stockId, selects the row. Both share a type,
     * so the order must be kept by hand.
     */
    public static void updateLog(long id,  String status, String msg, long stockId){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE STOCK_DEF SET sync_status=?, msg=?, oref=?, create_date=create_date WHERE id=?");

            ps.setString(1, status);
            ps.setString(2, msg);
            ps.setLong(3, id);
            ps.setLong(4, stockId);

            ps.execute();
            ps.close();
        }catch(Exception e){
            LOGGER.error("Stock registry update log failed ["+e.getMessage()+"]");
        }
    }//end of update log method


    /**
     * Writes the closing quantities and balances, clrate, src and purchase_rate on the row whose
     * id is stock.getId(), bound as text. purchase_rate is also written by log's update, so
     * whichever call runs last decides its value.
     */
    public static void updateClosing(StockItem stock){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE STOCK_DEF SET crqty=?, drqty=?, netqty=?, crcbal=?, drcbal=?, netcbal=?, clrate=?, src=?, purchase_rate=?, update_date=NOW() WHERE id=?");
            ps.setDouble(1 ,stock.getCrqty());
            ps.setDouble(2 ,stock.getDrqty());
            ps.setDouble(3 ,stock.getNetqty());
            ps.setDouble(4 ,stock.getCrcbal());
            ps.setDouble(5 ,stock.getDrcbal());
            ps.setDouble(6 ,stock.getNetcbal());
            ps.setDouble(7, stock.getClrate());
            ps.setString(8, stock.getSource());
            ps.setDouble(9, stock.getPurchaseRate());
            ps.setString(10, ""+stock.getId());
            ps.execute();
            ps.close();
        }catch (Exception e){
            LOGGER.error("Stock closing update failed ["+e.getMessage()+"]");
        }
    }


    /**
     * Only sync_status changes; an id that matches no row updates nothing, with no error.
     */
    public static void updateSyncStatus(String id, String status){
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE STOCK_DEF SET sync_status=?, create_date=create_date WHERE id=?");
            ps.setString(1, status);
            ps.setString(2, id);
            ps.execute();
            ps.close();
        }catch(Exception e){
            LOGGER.error("Stock status update failed ["+e.getMessage()+"]");
        }
    }//end of update sync


    /**
     * Returns true as soon as any row of any tenant has sync_status 'complete' or src 'mibevel'.
     * It returns false when no row matches or the query fails.
     */
    public static boolean isOnline(String pid){
        boolean online = false;
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM STOCK_DEF WHERE sync_status='complete' OR src='mibevel'");
            if(rs.next()) online = true;
            rs.close();
            stmt.close();
        }catch(Exception e){
            LOGGER.error("Stock online status fetch failed", e);
        }
        return online;
    }//end of online check


    /**
     * Rows come from every tenant in the database's order, and a failure returns the items read so
     * far.
     */
    public static List<StockItem> loadAll(){
        List<StockItem> items = new ArrayList<StockItem>();
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM STOCK_DEF");
            while(rs.next()){
                items.add(resolveStockItem(rs));
            }
        }catch(Exception e){
            LOGGER.error("Stock load all failed ["+e.getMessage()+"]");
        }
        return items;
    }


    /**
     * tenant_name is compared exactly with company.getName(); a partial list is possible if
     * reading fails midway.
     */
    public static List<StockItem> loadByCompany(Company company){
        List<StockItem> items = new ArrayList<StockItem>();
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM STOCK_DEF WHERE tenant_name=?");
            ps.setString(1, company.getName());
            ResultSet rs = ps.executeQuery();
            while(rs.next()){
                items.add(resolveStockItem(rs));
            }
        }catch(Exception e){
            LOGGER.error("Stock load all by company failed ["+e.getMessage()+"]");
        }
        return items;
    }


    /**
     * Unlike the other loaders, this returns null when no row matches or the query fails, so
     * callers must check for null. The id is written into the SQL as quoted text, e.g. 42 becomes
     * id='42'. If several rows matched, the last one read would win.
     */
    public static StockItem loadById(long id){
        StockItem item = null;
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM STOCK_DEF WHERE id='"+id+"'");
            while(rs.next()){
                item = resolveStockItem(rs);
            }
        }catch(Exception e){
            LOGGER.error("Stock load by id failed ["+e.getMessage()+"]");
        }
        return item;
    }

    /**
     * Loads the newest StockItem with the given remote id in the tenant.
     * Returns an empty StockItem (id=-1) when the remote id is blank or
     * hasn't been seen locally yet.
     */
    public static StockItem loadByRemoteId(String remoteId, String tenantName) {
        StockItem si = new StockItem();
        if(remoteId == null || remoteId.trim().equals("")) return si;
        try{
            java.sql.Connection conn = com.mibevel.desktop.common.db.ActiveConnectionFactory.getLongRunningLocalConnection();
            java.sql.PreparedStatement ps = conn.prepareStatement(
                    "SELECT * FROM STOCK_DEF WHERE remote_id=? AND tenant_name=? ORDER BY id DESC LIMIT 1");
            // The remote id is trimmed but tenantName is compared as given, matching how log
            // passes it.
            ps.setString(1, remoteId.trim());
            ps.setString(2, tenantName);
            java.sql.ResultSet rs = ps.executeQuery();
            if(rs.next())  si = resolveStockItem(rs);
            rs.close(); ps.close();
        }catch(Exception e){
            LOGGER.error("Stock load by remote id failed ["+e.getMessage()+"]");
        }
        return si;
    }

    /**
     * Returns null when the remote id is blank or unknown in the tenant, tested through the id -1
     * of the empty item; otherwise it returns the stored name, which may itself be null.
     */
    public static String tallyNameByRemoteId(String remoteId, String tenantName) {
        StockItem si = loadByRemoteId(remoteId, tenantName);
        return si.getId() == -1L ? null : si.getName();
    }

    /**
     * LIMIT 1 with id descending means the loop runs at most once and picks the newest row. A miss
     * or a failure returns a default StockItem, and the log holds the message and query but no
     * stack trace.
     */
    public static StockItem loadByName(String name, String tenantName){
        StockItem item = new StockItem();
        String qry = "";
        try{
            Connection conn = ActiveConnectionFactory.getLongRunningLocalConnection();
            qry = "SELECT * FROM STOCK_DEF WHERE name=? AND tenant_name=? ORDER BY id DESC LIMIT 1";
            PreparedStatement stmt = conn.prepareStatement(qry);
            stmt.setString(1, name);
            stmt.setString(2, tenantName);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                item = resolveStockItem(rs);
            }
        }catch(Exception e){
            LOGGER.error("Stock load by name failed ["+e.getMessage()+"] qry["+qry+"]");
        }
        return item;
    }//end of load stock by name method


    /**
     * Maps the row at the cursor; the caller must have called next(). Static and synchronized, so
     * calls are serialised on the class. A failing column stops the mapping: earlier fields stay
     * set, later ones keep StockItem defaults, and the partial item is still returned.
     */
    private static synchronized StockItem resolveStockItem(ResultSet rs){
        StockItem si = new StockItem();
        try{
            si.setId(rs.getLong("id"));
            // A missing remote_id becomes an empty string.
            String rid = rs.getString("remote_id");
            si.setRemoteId(rid == null ? "" : rid);
            si.setName(rs.getString("name"));
            si.setCode(rs.getString("code"));
            si.setPurchaseRate(rs.getDouble("purchase_rate"));
            si.setSaleRate(rs.getDouble("sale_rate"));
            si.setMrp(rs.getDouble("mrp"));
            si.setRate(rs.getDouble("rate"));
            si.setGstPercent(rs.getDouble("gst_percent"));
            si.setGstHsn(rs.getString("gst_hsn"));
            try{
                // The inner catch keeps a null or non-numeric ga_date from ending the mapping, so
                // the parent, tenant, sync, closing and unit fields after it still load.
                si.setGaDate(new Long(rs.getString("ga_date")));
            }catch(Exception e){ /* ga_date stays unset when missing or not numeric */ }
            si.setParentName(rs.getString("parent_name"));
            si.setParentCode(rs.getString("parent_code"));
            si.setTenantName(rs.getString("tenant_name"));
            si.setSyncStatus(rs.getString("sync_status"));
            si.setSource(rs.getString("src"));
            si.setCrqty(rs.getDouble("crqty"));
            si.setDrqty(rs.getDouble("drqty"));
            si.setNetqty(rs.getDouble("netqty"));
            si.setCrcbal(rs.getDouble("crcbal"));
            si.setDrcbal(rs.getDouble("drcbal"));
            si.setNetcbal(rs.getDouble("netcbal"));
            si.setClrate(rs.getDouble("clrate"));
            si.setUnit(rs.getString("unit"));
            si.setSourceRef(rs.getLong("oref"));
        }catch(Exception e){
            LOGGER.error("Stock db resolve failed ["+e.getMessage()+"] for ["+si.getName()+"]");
        }//end of try catch block
        return si;
    }//end of resolve method
}//end of stock registry manager
