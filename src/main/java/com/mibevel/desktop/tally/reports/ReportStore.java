/*
 * Records scheduled-report delivery state through a JDBC connection taken from the supplier. Each
 * public method is synchronized and first calls conn(), which creates both tables on the first
 * successful call. Writers use update-then-insert: an UPDATE that matches no row is followed by an
 * INSERT with attempts set to 1. Each method catches Exception and logs it, so on failure readers
 * return DayState.none() or the map built so far, and writers record nothing.
 */
package com.mibevel.desktop.tally.reports;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Delivery memory for the scheduled reports -- SQLite or MariaDB: tables
 * created lazily, all access synchronized, every failure logged and never
 * propagated.
 *
 * <p>Two tables. report_snapshot_state remembers, per company x report-day x
 * report, the item's status (pending / sent / rejected / failed).
 * report_run remembers the day-level run: the day, when it was first
 * attempted, the most recent attempt, and whether the whole day completed.
 * attempts counts attempts only; nothing here caps them.
 */
public final class ReportStore
{
    private static final Log LOGGER = LogFactory.getLog(ReportStore.class);

    /** Item states; only sent and rejected count as done. */
    public static final String PENDING = "pending";
    public static final String SENT = "sent";
    public static final String REJECTED = "rejected";
    public static final String FAILED = "failed";

    /**
     * Immutable snapshot of one report_snapshot_state row as read by rows().
     */
    public static final class Row
    {
        public final String status;
        public final int attempts;
        public final String detail;

        Row(String status, int attempts, String detail)
        {
            this.status = status;
            this.attempts = attempts;
            this.detail = detail;
        }

        /**
         * A null, "pending" or "failed" status gives false, whatever the attempt count. For
         * example, "failed" with attempts 3 is still not done.
         */
        public boolean done()
        {
            return SENT.equals(status) || REJECTED.equals(status);
        }
    }

    private final Supplier<Connection> db;
    /**
     * Set only after both CREATE statements succeed. If one throws, it stays false and the next
     * call tries creation again. Every read and write of it happens inside a synchronized method
     * on this instance.
     */
    private boolean ready;

    public ReportStore(Supplier<Connection> db)
    {
        this.db = db;
    }

    /**
     * Asks the supplier on every call. A null connection becomes an Exception, which each caller
     * catches and logs.
     */
    private synchronized Connection conn() throws Exception
    {
        Connection c = db.get();
        if (c == null)
        {
            throw new Exception("The local database is not available");
        }

        if (!ready)
        {
            // Stays true when the product name is null or the metadata call throws. Any product
            // whose name does not contain "sqlite" gets the InnoDB/utf8mb4 DDL.
            boolean sqlite = true;

            try
            {
                String p = c.getMetaData().getDatabaseProductName();
                sqlite = p == null || p.toLowerCase().contains("sqlite");
            }
            catch (Exception ignored)
            {
                // Default to SQLite dialect.
            }

            // IF NOT EXISTS makes a repeat run harmless, but tables that already exist are not
            // altered to match these definitions.
            try (Statement st = c.createStatement())
            {
                if (sqlite)
                {
                    st.execute("CREATE TABLE IF NOT EXISTS report_run (run_day TEXT NOT NULL PRIMARY KEY, started_at INTEGER NOT NULL DEFAULT 0, last_attempt_at INTEGER NOT NULL DEFAULT 0, attempts INTEGER NOT NULL DEFAULT 0, complete INTEGER NOT NULL DEFAULT 0, detail TEXT NOT NULL DEFAULT '')");
                    st.execute("CREATE TABLE IF NOT EXISTS report_snapshot_state (company_guid TEXT NOT NULL, run_day TEXT NOT NULL, item TEXT NOT NULL, status TEXT NOT NULL DEFAULT 'pending', attempts INTEGER NOT NULL DEFAULT 0, detail TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (company_guid, run_day, item))");
                }
                else
                {
                    // detail is varchar(500), the same limit that complete() and mark() truncate
                    // to. run_day's 10 characters fit LocalDate.toString() for four-digit years.
                    st.execute("CREATE TABLE IF NOT EXISTS report_run (run_day varchar(10) NOT NULL, started_at bigint NOT NULL DEFAULT 0, last_attempt_at bigint NOT NULL DEFAULT 0, attempts int NOT NULL DEFAULT 0, complete int NOT NULL DEFAULT 0, detail varchar(500) NOT NULL DEFAULT '', PRIMARY KEY (run_day)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                    st.execute("CREATE TABLE IF NOT EXISTS report_snapshot_state (company_guid varchar(80) NOT NULL, run_day varchar(10) NOT NULL, item varchar(80) NOT NULL, status varchar(20) NOT NULL DEFAULT 'pending', attempts int NOT NULL DEFAULT 0, detail varchar(500) NOT NULL DEFAULT '', updated_at bigint NOT NULL DEFAULT 0, PRIMARY KEY (company_guid, run_day, item)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                }
            }

            ready = true;
        }

        return c;
    }

    /** The most recent day being (or last) worked; DayState.none() when the
     *  scheduler has never run (or the table is unreadable). */
    public synchronized ReportSchedule.DayState latest()
    {
        try
        {
            // run_day holds ISO yyyy-MM-dd text, so a descending text sort puts the latest
            // calendar day first.
            try (Statement st = conn().createStatement();
                 ResultSet rs = st.executeQuery(
                     "SELECT run_day, complete, last_attempt_at FROM report_run ORDER BY run_day DESC LIMIT 1"))
            {
                if (rs.next())
                {
                    // A run_day that LocalDate.parse cannot read throws into the catch below,
                    // which yields none(). complete is stored as an int, and any nonzero value
                    // counts as true.
                    return new ReportSchedule.DayState(LocalDate.parse(rs.getString(1)),
                        rs.getInt(2) != 0, rs.getLong(3));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error reading the report run state [" + e.getMessage() + "]");
        }

        return ReportSchedule.DayState.none();
    }

    /** Record a (possibly first) attempt against the day; started_at is set on
     *  creation and never moved. */
    public synchronized void attempt(LocalDate day, long at)
    {
        try
        {
            Connection c = conn();
            // The first call for a day inserts started_at = last_attempt_at = at with attempts 1.
            // Later calls only move last_attempt_at and bump attempts. For example, three calls
            // leave attempts at 3 and started_at at the first call's time.
            int updated;

            try (PreparedStatement ps = c.prepareStatement(
                "UPDATE report_run SET last_attempt_at=?, attempts=attempts+1 WHERE run_day=?"))
            {
                ps.setLong(1, at);
                ps.setString(2, day.toString());
                updated = ps.executeUpdate();
            }

            if (updated == 0)
            {
                try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO report_run (run_day, started_at, last_attempt_at, attempts, complete) VALUES (?,?,?,1,0)"))
                {
                    ps.setString(1, day.toString());
                    ps.setLong(2, at);
                    ps.setLong(3, at);
                    ps.executeUpdate();
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error saving the report run [" + e.getMessage() + "]");
        }
    }

    /**
     * Only updates an existing report_run row. If attempt() has not created the day yet, the
     * UPDATE matches nothing and the result is lost. A null detail throws a NullPointerException
     * here, which the catch only logs.
     */
    public synchronized void complete(LocalDate day, boolean complete, String detail)
    {
        try (PreparedStatement ps = conn().prepareStatement(
            "UPDATE report_run SET complete=?, detail=? WHERE run_day=?"))
        {
            ps.setInt(1, complete ? 1 : 0);
            // Keeps at most the first 500 characters to fit the varchar(500) column.
            ps.setString(2, detail.length() > 500 ? detail.substring(0, 500) : detail);
            ps.setString(3, day.toString());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            LOGGER.error("Error saving the report run [" + e.getMessage() + "]");
        }
    }

    /** The known items for a company x day, by name. */
    public synchronized Map<String, Row> rows(String guid, LocalDate day)
    {
        // Keyed by item name; the primary key allows one row per item for a company and day. A
        // failure partway through the read returns the rows collected up to that point.
        Map<String, Row> out = new HashMap<>();

        try (PreparedStatement ps = conn().prepareStatement(
            "SELECT item, status, attempts, detail FROM report_snapshot_state WHERE company_guid=? AND run_day=?"))
        {
            ps.setString(1, guid);
            ps.setString(2, day.toString());

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    out.put(rs.getString(1), new Row(rs.getString(2), rs.getInt(3), rs.getString(4)));
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error reading the report states [" + e.getMessage() + "]");
        }

        return out;
    }

    /** Update an existing item's status, or create it if unknown. */
    public synchronized void mark(String guid, LocalDate day, String item,
        String status, String detail, long at)
    {
        try
        {
            Connection c = conn();
            // Null becomes "", and anything longer than 500 characters is cut to its first 500.
            // For example, a 620-character detail stores 500.
            String d = detail == null ? "" : detail.length() > 500 ? detail.substring(0, 500) : detail;
            int updated;

            // Every mark bumps attempts, whatever the status, so the column counts marks, not
            // failures. For example, an insert followed by two updates leaves attempts at 3.
            try (PreparedStatement ps = c.prepareStatement(
                "UPDATE report_snapshot_state SET status=?, detail=?, attempts=attempts+1, updated_at=? WHERE company_guid=? AND run_day=? AND item=?"))
            {
                ps.setString(1, status);
                ps.setString(2, d);
                ps.setLong(3, at);
                ps.setString(4, guid);
                ps.setString(5, day.toString());
                ps.setString(6, item);
                updated = ps.executeUpdate();
            }

            // An UPDATE that matched no row means the item is new, so it is inserted with attempts
            // 1.
            if (updated <= 0)
            {
                try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO report_snapshot_state (company_guid, run_day, item, status, attempts, detail, updated_at) VALUES (?,?,?,?,1,?,?)"))
                {
                    ps.setString(1, guid);
                    ps.setString(2, day.toString());
                    ps.setString(3, item);
                    ps.setString(4, status);
                    ps.setString(5, d);
                    ps.setLong(6, at);
                    ps.executeUpdate();
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error saving a report state [" + e.getMessage() + "]");
        }
    }

    /** Resets every item state recorded for the day back to pending. */
    public synchronized void reset(LocalDate day)
    {
        // Covers every company for that day and changes only status. attempts, detail, updated_at
        // and the report_run row keep their values.
        try (PreparedStatement ps = conn().prepareStatement(
            "UPDATE report_snapshot_state SET status='pending' WHERE run_day=?"))
        {
            ps.setString(1, day.toString());
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            LOGGER.error("Error resetting the report states [" + e.getMessage() + "]");
        }
    }
}
