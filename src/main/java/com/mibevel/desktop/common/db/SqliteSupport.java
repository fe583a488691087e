/*
 * open configures the SQLite driver, registers NOW() and passes the raw connection to wrap.
 * Statements from createStatement and prepareStatement, and the result sets they return, are
 * dynamic proxies. Their handlers intercept a few methods by name and forward the rest through
 * invoke. The handlers form a chain: ConnectionHandler wraps statements, StatementHandler rewrites
 * SQL and wraps result sets, and ResultSetHandler points getStatement back at the statement proxy.
 */
package com.mibevel.desktop.common.db;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;
import org.sqlite.Function;
import org.sqlite.SQLiteConfig;

/*
 * Lets SQLite stand in for MySQL/MariaDB at the JDBC layer. Connections are
 * wrapped in proxies that rewrite TRUNCATE to DELETE FROM, provide NOW(), and
 * adapt stream and blob access to what the SQLite driver supports.
 */
public final class SqliteSupport {

    /**
     * Shared by the driver's date storage and NOW(), so stored dates and NOW() results have the
     * same text form and compare as strings.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Matches a statement made only of TRUNCATE [TABLE] name with an optional trailing semicolon,
     * in any case: 'truncate table `jobs`;' becomes 'DELETE FROM `jobs`'. Quote characters are
     * kept, and names containing a dot do not match and pass through unchanged.
     */
    private static final Pattern TRUNCATE = Pattern
            .compile("^\\s*TRUNCATE\\s+(?:TABLE\\s+)?([`\"\\w]+)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);

    private SqliteSupport() {
    }

    /**
     * Accepts a driver class name or a jdbc:sqlite: URL alike; null yields false.
     */
    public static boolean isSqlite(String driverOrUrl) {
        return driverOrUrl != null && driverOrUrl.toLowerCase().contains("sqlite");
    }

    /** Opens the database file, creating its directory if needed; dates are stored as text in DATE_FORMAT. */
    public static Connection open(String jdbcUrl) throws Exception {
        Class.forName("org.sqlite.JDBC");
        // The prefix is cut by length and not checked, so the URL must start with jdbc:sqlite:;
        // 'jdbc:sqlite:data/app.db?x=1' gives path 'data/app.db'.
        String path = jdbcUrl.substring("jdbc:sqlite:".length());
        int queryStart = path.indexOf('?');
        if (queryStart >= 0) {
            path = path.substring(0, queryStart);
        }
        File parent = new File(path).getAbsoluteFile().getParentFile();
        // SQLite creates the database file but not its folders, so the parent is made first;
        // parent is null only for a path with no directory part.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        SQLiteConfig config = new SQLiteConfig();
        // WAL lets readers run while a writer commits, FULL syncs on each commit, and a locked
        // database waits up to 30000 ms before failing.
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
        config.setBusyTimeout(30000);
        config.setDateClass("TEXT");
        config.setDateStringFormat(DATE_FORMAT);
        Connection raw = config.createConnection(jdbcUrl);

        /* NOW() returns the local time as text */
        Function.create(raw, "NOW", new Function() {
            // A new SimpleDateFormat per call because that class is not thread-safe; the text is
            // local time with no zone.
            protected void xFunc() throws SQLException {
                result(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
            }
        });

        return wrap(raw);
    }

    /** SQLite has no TRUNCATE; it is rewritten to DELETE FROM */
    static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        Matcher m = TRUNCATE.matcher(sql);
        return m.matches() ? "DELETE FROM " + m.group(1) : sql;
    }

    /**
     * The proxy implements only Connection, so a cast to a driver class fails on it.
     */
    static Connection wrap(Connection c) {
        return (Connection) Proxy.newProxyInstance(SqliteSupport.class.getClassLoader(),
                new Class<?>[]{Connection.class}, new ConnectionHandler(c));
    }

    /**
     * Unwraps InvocationTargetException so callers see the driver's own exception, such as
     * SQLException.
     */
    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Reads the whole value into memory. Blob and Clob lengths are cast to int because getBytes
     * and getSubString take int lengths, and character data is encoded as UTF-8. Streams are read
     * to their end but are not closed here.
     */
    private static byte[] bytesOf(Object value) throws Exception {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof InputStream) {
            return IOUtils.toByteArray((InputStream) value);
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return blob.getBytes(1, (int) blob.length());
        }
        if (value instanceof Reader) {
            return IOUtils.toString((Reader) value).getBytes("UTF-8");
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length()).getBytes("UTF-8");
        }
        return String.valueOf(value).getBytes("UTF-8");
    }

    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection target;

        ConnectionHandler(Connection target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            /* a connection counts as valid as long as it is open */
            if (name.equals("isValid")) {
                return !target.isClosed();
            }
            // Only unwrap(Connection.class) returns the proxy; other unwrap targets reach the raw
            // driver connection.
            if (name.equals("unwrap") && args != null && args[0] == Connection.class) {
                return proxy;
            }
            /* statements are rewritten and wrapped so their setters and results are adapted */
            if (name.equals("prepareStatement") && args != null && args[0] instanceof String) {
                // The SQL is replaced in args before the driver prepares it, so a prepared
                // TRUNCATE runs as DELETE FROM.
                args[0] = rewrite((String) args[0]);
                PreparedStatement ps = (PreparedStatement) SqliteSupport.invoke(target, method, args);
                return Proxy.newProxyInstance(SqliteSupport.class.getClassLoader(),
                        new Class<?>[]{PreparedStatement.class}, new StatementHandler(ps));
            }
            // No SQL exists yet; StatementHandler rewrites it when an execute method or addBatch
            // is called.
            if (name.equals("createStatement")) {
                Statement st = (Statement) SqliteSupport.invoke(target, method, args);
                return Proxy.newProxyInstance(SqliteSupport.class.getClassLoader(),
                        new Class<?>[]{Statement.class}, new StatementHandler(st));
            }
            return SqliteSupport.invoke(target, method, args);
        }
    }

    private static final class StatementHandler implements InvocationHandler {
        private final Statement target;

        StatementHandler(Statement target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            Class<?>[] types = method.getParameterTypes();
            /* stream setters on a prepared statement: buffer in memory and bind as
             * bytes or text */
            if (target instanceof PreparedStatement && args != null && args.length >= 2
                    && types[0] == int.class
                    && (name.equals("setBlob") || name.equals("setBinaryStream")
                    || name.equals("setClob") || name.equals("setCharacterStream")
                    || name.equals("setAsciiStream"))) {
                PreparedStatement ps = (PreparedStatement) target;
                int idx = (int) args[0];
                byte[] data = bytesOf(args[1]);
                // A null value binds a NULL typed as BLOB even for the text setters; any length
                // argument is ignored and the whole value is bound.
                if (data == null) {
                    ps.setNull(idx, Types.BLOB);
                } else if (name.equals("setClob") || name.equals("setCharacterStream")
                        || name.equals("setAsciiStream")) {
                    ps.setString(idx, new String(data, "UTF-8"));
                } else {
                    ps.setBytes(idx, data);
                }
                return null;
            }
            // Covers every execute method and addBatch whose first parameter is the SQL text, so
            // TRUNCATE run through a plain Statement is rewritten too.
            if (args != null && args.length >= 1 && args[0] instanceof String
                    && types[0] == String.class
                    && (name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = rewrite((String) args[0]);
            }
            if (name.equals("unwrap") && args != null
                    && (args[0] == Statement.class || args[0] == PreparedStatement.class)) {
                return proxy;
            }
            Object out = SqliteSupport.invoke(target, method, args);
            // Each ResultSet returned, including those from getResultSet and getGeneratedKeys, is
            // wrapped with the statement proxy as its owner.
            if (out instanceof ResultSet) {
                return Proxy.newProxyInstance(SqliteSupport.class.getClassLoader(),
                        new Class<?>[]{ResultSet.class}, new ResultSetHandler((ResultSet) out, (Statement) proxy));
            }
            return out;
        }
    }

    private static final class ResultSetHandler implements InvocationHandler {
        private final ResultSet target;
        private final Statement owner;

        ResultSetHandler(ResultSet target, Statement owner) {
            this.target = target;
            this.owner = owner;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // getBlob and getBinaryStream, by label or by index, read the column through getBytes
            // and return an in-memory copy, with null for SQL NULL; a 3-byte column read with
            // getBinaryStream(2) gives a stream over those 3 bytes.
            if (args != null && args.length == 1 && (args[0] instanceof String || args[0] instanceof Integer)
                    && (name.equals("getBlob") || name.equals("getBinaryStream"))) {
                byte[] data = (args[0] instanceof String)
                        ? target.getBytes((String) args[0]) : target.getBytes((Integer) args[0]);
                if (data == null) {
                    return null;
                }
                return name.equals("getBlob") ? new SerialBlob(data) : new ByteArrayInputStream(data);
            }
            /* report the wrapping statement rather than the raw one */
            if (name.equals("getStatement")) {
                return owner;
            }
            return SqliteSupport.invoke(target, method, args);
        }
    }
}
