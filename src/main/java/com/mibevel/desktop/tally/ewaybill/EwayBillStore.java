package com.mibevel.desktop.tally.ewaybill;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Per-company state of the e-way bill feed. Table {@code eway_bill_sync} records,
 * per voucher of one company (keyed by company guid and voucher remote id), the
 * voucher date, alter id, last synced signature, status and detail.
 *
 * Statuses: {@code sent}, {@code pending}, {@code rejected} and {@code deleted}.
 *
 * Second table {@code eway_bill_scan}: per company, the time of the last full scan
 * and of the last scan of any kind.
 *
 * Both tables are created on first use, in SQLite or MySQL form depending on the
 * database product.
 */
public final class EwayBillStore {

    /**
     * Status strings are stored as given in the status column, and the table default for a new row
     * is the pending value.
     */
    public static final String SENT = "sent";
    public static final String PENDING = "pending";
    public static final String REJECTED = "rejected";
    public static final String DELETED = "deleted";

    /** One row of the store. */
    public static final class Row {
        public final String remoteId;
        public final String voucherDate;
        public final long alterId;
        public final String signature;
        public final String status;

        Row(String remoteId, String voucherDate, long alterId, String signature, String status) {
            this.remoteId = remoteId;
            this.voucherDate = voucherDate;
            this.alterId = alterId;
            this.signature = signature;
            this.status = status;
        }
    }

    /**
     * Called on every use. The connection is not cached here, but the tables are only created
     * once.
     */
    private final Supplier<Connection> db;
    private boolean ready;

    public EwayBillStore(Supplier<Connection> db) {
        this.db = db;
    }

    /**
     * Every public method shares this object's lock, so the table creation runs once even under
     * concurrent first calls.
     */
    private synchronized Connection conn() throws Exception {
        Connection c = db.get();
        if (c == null) throw new Exception("The local database is not available");
        if (!ready) {
            // A null product name, or a metadata lookup that throws, falls back to the SQLite
            // form.
            boolean sqlite = true;
            try {
                String product = c.getMetaData().getDatabaseProductName();
                sqlite = product == null || product.toLowerCase().contains("sqlite");
            } catch (Exception ignored) {
            }
            try (Statement st = c.createStatement()) {
                if (sqlite) {
                    st.execute("CREATE TABLE IF NOT EXISTS eway_bill_sync (" +
                            "company_guid TEXT NOT NULL, " +
                            "voucher_remote_id TEXT NOT NULL, " +
                            "voucher_date TEXT NOT NULL DEFAULT '', " +
                            "alter_id INTEGER NOT NULL DEFAULT 0, " +
                            "signature TEXT NOT NULL DEFAULT '', " +
                            "status TEXT NOT NULL DEFAULT 'pending', " +
                            "detail TEXT NOT NULL DEFAULT '', " +
                            "updated_at INTEGER NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY (company_guid, voucher_remote_id))");
                    st.execute("CREATE TABLE IF NOT EXISTS eway_bill_scan (" +
                            "company_guid TEXT NOT NULL PRIMARY KEY, " +
                            "full_scan_at INTEGER NOT NULL DEFAULT 0, " +
                            "last_scan_at INTEGER NOT NULL DEFAULT 0)");
                } else {
                    // The column widths here bound the MySQL data. The detail limit of 400 in put
                    // matches the varchar(400) column.
                    st.execute("CREATE TABLE IF NOT EXISTS eway_bill_sync (" +
                            "company_guid varchar(80) NOT NULL, " +
                            "voucher_remote_id varchar(120) NOT NULL, " +
                            "voucher_date varchar(10) NOT NULL DEFAULT '', " +
                            "alter_id bigint NOT NULL DEFAULT 0, " +
                            "signature varchar(64) NOT NULL DEFAULT '', " +
                            "status varchar(20) NOT NULL DEFAULT 'pending', " +
                            "detail varchar(400) NOT NULL DEFAULT '', " +
                            "updated_at bigint NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY (company_guid, voucher_remote_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                    st.execute("CREATE TABLE IF NOT EXISTS eway_bill_scan (" +
                            "company_guid varchar(80) NOT NULL, " +
                            "full_scan_at bigint NOT NULL DEFAULT 0, " +
                            "last_scan_at bigint NOT NULL DEFAULT 0, " +
                            "PRIMARY KEY (company_guid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                }
            }
            // Set only after both statements succeed. If creation throws, the next call tries
            // again.
            ready = true;
        }
        return c;
    }

    /** All tracked rows of one company, keyed by voucher remote id. */
    public synchronized Map<String, Row> rows(String guid) throws Exception {
        // Keeps the result-set order. The primary key allows one entry per remote id within a
        // company.
        Map<String, Row> out = new LinkedHashMap<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT voucher_remote_id, voucher_date, alter_id, signature, status " +
                        "FROM eway_bill_sync WHERE company_guid=?")) {
            ps.setString(1, guid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(rs.getString(1), new Row(rs.getString(1), rs.getString(2),
                            rs.getLong(3), rs.getString(4), rs.getString(5)));
                }
            }
        }
        return out;
    }

    /** Record (upsert) the state of one voucher; the detail is cut to 400 characters. */
    public synchronized void put(String guid, String remoteId, String date, long alterId,
                                 String signature, String status, String detail, long at) throws Exception {
        // REPLACE rewrites the whole row for this company and voucher key, so every column is
        // written on each call. The same statement works on both SQLite and MySQL.
        try (PreparedStatement ps = conn().prepareStatement(
                "REPLACE INTO eway_bill_sync " +
                        "(company_guid, voucher_remote_id, voucher_date, alter_id, signature, status, detail, updated_at) " +
                        "VALUES (?,?,?,?,?,?,?,?)")) {
            ps.setString(1, guid);
            ps.setString(2, remoteId);
            // The date and signature columns are NOT NULL, so null becomes "". Status gets no such
            // default and must not be null.
            ps.setString(3, date == null ? "" : date);
            ps.setLong(4, alterId);
            ps.setString(5, signature == null ? "" : signature);
            ps.setString(6, status);
            String d = detail == null ? "" : detail;
            ps.setString(7, d.length() > 400 ? d.substring(0, 400) : d);
            ps.setLong(8, at);
            ps.executeUpdate();
        }
    }

    /** Time of the last full scan of a company (0 = never). */
    public synchronized long fullScanAt(String guid) throws Exception {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT full_scan_at FROM eway_bill_scan WHERE company_guid=?")) {
            ps.setString(1, guid);
            try (ResultSet rs = ps.executeQuery()) {
                // A company with no scan row reads as 0.
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    /** Record that a scan ran at {@code at}; a full scan also sets full_scan_at to
     *  {@code at}, otherwise the previous full_scan_at is kept. */
    public synchronized void scanned(String guid, boolean full, long at) throws Exception {
        // REPLACE would overwrite full_scan_at, so a partial scan first reads the stored value to
        // carry it forward. The nested call reuses the lock this method already holds.
        long fullAt = full ? at : fullScanAt(guid);
        try (PreparedStatement ps = conn().prepareStatement(
                "REPLACE INTO eway_bill_scan (company_guid, full_scan_at, last_scan_at) VALUES (?,?,?)")) {
            ps.setString(1, guid);
            ps.setLong(2, fullAt);
            ps.setLong(3, at);
            ps.executeUpdate();
        }
    }
}
