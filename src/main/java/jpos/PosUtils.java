package jpos;

import java.awt.Window;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import jpos.logging.RollingLog;

/** Static helpers used across the till. */
public class PosUtils {

	/** Centres a window over its owner, or on the screen when it has no visible owner. */
	public static void centreWindow(Window w) {
		Window owner = w.getOwner();
		w.setLocationRelativeTo(owner != null && owner.isShowing() ? owner : null);
	}

	/** Closes a statement, ignoring errors (for finally blocks). */
	public static void closeStatement(Statement stmt) {
		if (stmt == null)
			return;
		try {
			stmt.close();
		} catch (SQLException e) {
			logError(e);
		}
	}

	/**
	 * Parses a number as the user typed or the till formatted it: grouping commas, currency signs,
	 * percent signs and spaces are ignored, "(12.50)" and "12.50-" are negative. Unreadable text gives 0.
	 */
	public static double doubleValFormatted(String text) {
		if (text == null)
			return 0.0;
		String t = text.trim();
		boolean negative = false;
		if (t.startsWith("(") && t.endsWith(")")) {
			negative = true;
			t = t.substring(1, t.length() - 1);
		}
		if (t.endsWith("-")) {
			negative = true;
			t = t.substring(0, t.length() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (char c : t.toCharArray()) {
			if (Character.isDigit(c) || c == '.' || c == '-' || c == 'E' || c == 'e')
				sb.append(c);
			else if (c != ',' && c != '$' && c != '%' && !Character.isWhitespace(c))
				return 0.0;
		}
		try {
			double d = sb.length() == 0 ? 0.0 : Double.parseDouble(sb.toString());
			return negative ? -d : d;
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/** Rounds half up to the given number of decimals. */
	public static double scale(double d, int precision) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return d;
		return BigDecimal.valueOf(d).setScale(precision, RoundingMode.HALF_UP).doubleValue();
	}

	public static void startTrans(Connection conn) throws SQLException {
		conn.setAutoCommit(false);
	}

	public static void endTrans(Connection conn) throws SQLException {
		conn.commit();
		conn.setAutoCommit(true);
	}

	/** Rolls back the open transaction and returns to auto-commit; errors are only logged. */
	public static void releaseTrans(Connection conn) {
		try {
			if (!conn.getAutoCommit())
				conn.rollback();
		} catch (SQLException e) {
			logError(e);
		}
		try {
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			logError(e);
		}
	}

	/** The default barcode of the SKU a scanned barcode belongs to; "" when the barcode is unknown. */
	public static String getDefaultBarcode(String barcode) {
		if (StringUtils.isNullOrEmpty(barcode))
			return "";
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
				"SELECT D.CODE FROM BARCODE B JOIN DEFAULT_BARCODE D ON D.SKUIDX = B.SKUIDX WHERE B.CODE = ?", barcode)) {
			if (sql.next())
				return StringUtils.nullToEmpty(sql.getString(1));
		} catch (SQLException e) {
			logError(e);
		}
		return "";
	}

	/** Whether the scanned text has the form of a product or carton barcode (digits), not a document number. */
	public static boolean isProductBarcode(String barcode) {
		return barcode != null && barcode.matches("\\d+");
	}

	public static void logError(String message) {
		System.err.println(message);
		RollingLog.log(RollingLog.LogType.ERROR, Level.SEVERE, String.valueOf(message));
	}

	public static void logError(Throwable e) {
		e.printStackTrace();
		RollingLog.log(RollingLog.LogType.ERROR, String.valueOf(e),
				e instanceof Exception ? (Exception) e : new Exception(e));
	}

	/** Left-pads with zeroes to length; longer text is returned unchanged. */
	public static String padZeroes(String s, int length) {
		StringBuilder sb = new StringBuilder(StringUtils.nullToEmpty(s).trim());
		while (sb.length() < length)
			sb.insert(0, '0');
		return sb.toString();
	}

	/** A quoted SQL literal (quotes doubled); null gives NULL. */
	public static String StringToSqlString(String s) {
		if (s == null)
			return "NULL";
		return "'" + s.replace("'", "''") + "'";
	}
}
