/*
 * Opens a SQLite file through SqliteSupport under a subfolder that does not yet exist. It then
 * checks two statements SQLite has no built-in form for. NOW() stores text shaped yyyy-MM-dd
 * HH:mm:ss. A backquoted truncate table with a trailing semicolon leaves a count of 0.
 */
package com.mibevel.desktop.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteSupportTest {

  @TempDir
  Path dir;

  @Test
  void truncateBecomesDeleteAndNowIsText() throws Exception {
    try (Connection c = SqliteSupport.open("jdbc:sqlite:" + dir.resolve("sub/t.db"))) {
      Statement st = c.createStatement();
      st.execute("CREATE TABLE jobs (id INTEGER, at TEXT)");
      st.execute("INSERT INTO jobs VALUES (1, NOW())");
      try (ResultSet rs = st.executeQuery("SELECT at FROM jobs")) {
        assertTrue(rs.next());
        assertTrue(rs.getString(1).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
      }
      st.execute("truncate table `jobs`;");
      try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM jobs")) {
        rs.next();
        assertEquals(0, rs.getInt(1));
      }
    }
  }
}
