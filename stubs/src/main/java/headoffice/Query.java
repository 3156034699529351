// Head-office stand-in: one named online query answered from the head-office tables.
package headoffice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Element;

@FunctionalInterface
public interface Query {
	/** The reply's root element, or null when there is no answer. */
	Element answer(Connection conn, String params) throws Exception;

	/** sql prepared with args as its parameters, in order. */
	static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/** The first row of sql with args, null when there is none. */
	static Object[] row(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, args); ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			Object[] r = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < r.length; i++) {
				r[i] = rs.getObject(i + 1);
			}
			return r;
		}
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
