package jpos.basscom.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jpos.SqlQuery;

public class Utils {

	/**
	 * Copies reference-code assignments from one row to another: for each reference group that
	 * REFTBL lists for both tables (same RGIDX), the source row's REF&lt;RG_ORD&gt; value is written to
	 * the target row's REF&lt;RG_ORD&gt; column of that group.
	 */
	public static void CopyLikeReferences(Connection conn, long fromTblIdx, String fromTable, String fromKeyCol, long fromKey,
			long toTblIdx, String toTable, String toKeyCol, long toKey) throws SQLException {
		List<int[]> pairs = new ArrayList<>();
		try (SqlQuery sql = new SqlQuery(conn,
				"SELECT F.RG_ORD, T.RG_ORD FROM REFTBL F JOIN REFTBL T ON T.RGIDX = F.RGIDX WHERE F.TBLIDX = ? AND T.TBLIDX = ?",
				fromTblIdx, toTblIdx)) {
			while (sql.next())
				pairs.add(new int[] { sql.getInt(1), sql.getInt(2) });
		}
		if (pairs.isEmpty())
			return;
		StringBuilder cols = new StringBuilder();
		StringBuilder sets = new StringBuilder();
		for (int[] p : pairs) {
			cols.append(cols.length() == 0 ? "" : ", ").append("REF").append(p[0]);
			sets.append(sets.length() == 0 ? "" : ", ").append("REF").append(p[1]).append(" = ?");
		}
		Object[] values = new Object[pairs.size()];
		try (SqlQuery sql = new SqlQuery(conn, "SELECT " + cols + " FROM " + fromTable + " WHERE " + fromKeyCol + " = ?", fromKey)) {
			if (!sql.next())
				return;
			for (int i = 0; i < values.length; i++)
				values[i] = sql.getString(i + 1);
		}
		try (PreparedStatement ps = conn.prepareStatement("UPDATE " + toTable + " SET " + sets + " WHERE " + toKeyCol + " = ?")) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.setLong(values.length + 1, toKey);
			ps.executeUpdate();
		}
	}

	/** A quoted SQL literal (quotes doubled); null gives NULL. */
	public static String StrToDBX(String s) {
		return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
	}
}
