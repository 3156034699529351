/*
 * Executes the statement as soon as it is built: each parameter is bound in order to positions 1,
 * 2, 3..., then one run is made. Only queries keep a result set, which next() and the getters read
 * row by row. close() must follow, best through try-with-resources, to release the result set and
 * the statement.
 */
package jpos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * One prepared statement with its bind values. A SELECT (or WITH) is executed as a query and read
 * with next() and the getters (1-based index or column name); any other statement is executed as
 * an update.
 */
public class SqlQuery implements AutoCloseable {

	private final PreparedStatement stmt;
	private ResultSet rs;

	public SqlQuery(Connection conn, String sql, Object... params) throws SQLException {
		stmt = conn.prepareStatement(sql);
		try {
			if (params != null) {
				for (int i = 0; i < params.length; i++)
					stmt.setObject(i + 1, params[i]);
			}
			// Leading spaces and letter case are ignored, so "  with x as ..." still runs as a
			// query.
			String head = sql.trim().toUpperCase();
			if (head.startsWith("SELECT") || head.startsWith("WITH"))
				rs = stmt.executeQuery();
			else
				stmt.executeUpdate();
		} catch (SQLException e) {
			// The caller never receives this object when the constructor throws, so the statement
			// is closed here before the error is rethrown.
			stmt.close();
			throw e;
		}
	}

	/**
	 * After an update rs stays null, so this gives false without touching JDBC.
	 */
	public boolean next() throws SQLException {
		return rs != null && rs.next();
	}

	public String getString(int col) throws SQLException { return rs.getString(col); }
	public String getString(String col) throws SQLException { return rs.getString(col); }
	public int getInt(int col) throws SQLException { return rs.getInt(col); }
	public int getInt(String col) throws SQLException { return rs.getInt(col); }
	public long getLong(int col) throws SQLException { return rs.getLong(col); }
	public long getLong(String col) throws SQLException { return rs.getLong(col); }
	public double getDouble(int col) throws SQLException { return rs.getDouble(col); }
	public double getDouble(String col) throws SQLException { return rs.getDouble(col); }
	public Timestamp getTimestamp(int col) throws SQLException { return rs.getTimestamp(col); }
	public Timestamp getTimestamp(String col) throws SQLException { return rs.getTimestamp(col); }

	@Override
	public void close() throws SQLException {
		// The finally block closes the statement even when closing the result set throws.
		try {
			if (rs != null)
				rs.close();
		} finally {
			stmt.close();
		}
	}
}
