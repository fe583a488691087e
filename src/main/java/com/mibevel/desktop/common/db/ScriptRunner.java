/*
 * Reads a SQL script line by line, gathers lines into statements, and runs each statement on one
 * JDBC connection. When auto-commit is off, it commits once at the end. A failing statement either
 * stops the run or is logged and skipped.
 */
package com.mibevel.desktop.common.db;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a SQL script: statements end with ";" at the end of a line, lines starting with "--" or
 * "//" are comments.
 */
public class ScriptRunner {

	private static Log LOGGER = LogFactory.getLog(ScriptRunner.class);

	private final Connection connection;
	private final boolean autoCommit;
	private final boolean stopOnError;

	public ScriptRunner(Connection connection, boolean autoCommit, boolean stopOnError) {
		this.connection = connection;
		this.autoCommit = autoCommit;
		this.stopOnError = stopOnError;
	}

	public void runScript(Reader reader) throws Exception {
		connection.setAutoCommit(autoCommit);
		BufferedReader in = new BufferedReader(reader);
		StringBuilder sql = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("--") || t.startsWith("//")) {
				continue;
			}
			sql.append(line).append('\n');
			if (t.endsWith(";")) {
				// Only the text before the last semicolon runs, which drops the terminator; e.g.
				// the lines "CREATE TABLE a (" and "x INT);" run as "CREATE TABLE a (\nx INT)".
				execute(sql.substring(0, sql.lastIndexOf(";")));
				sql.setLength(0);
			}
		}
		// A trailing statement with no closing semicolon still runs.
		if (sql.toString().trim().length() > 0) {
			execute(sql.toString());
		}
		if (!autoCommit) {
			connection.commit();
		}
	}

	private void execute(String sql) throws SQLException {
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			// With stopOnError the exception ends runScript before the final commit, so a run
			// without auto-commit commits nothing.
			if (stopOnError) {
				throw e;
			}
			LOGGER.error("Script statement failed [" + e.getMessage() + "] [" + sql.trim() + "]");
		}
	}
}
