package jpos;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Store-wide settings kept in the database table SYSTEM_SETTINGS(NAME, SETTING_VALUE), read once
 * on first use.
 */
public class SystemSettings {

	public enum SystemSetting {
		RECEIVING_PO_BY_ASN,
		ORDER_REASSIGNMENT_REASON_REQUIRED
	}

	private static SystemSettings instance;
	private final Map<String, String> values = new HashMap<>();

	private SystemSettings() {
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT NAME, SETTING_VALUE FROM SYSTEM_SETTINGS")) {
			while (sql.next()) {
				String name = sql.getString(1);
				if (name != null)
					values.put(name.trim().toUpperCase(), sql.getString(2));
			}
		} catch (SQLException e) {
			PosUtils.logError(e);
		}
	}

	public static synchronized SystemSettings getInstance() {
		if (instance == null)
			instance = new SystemSettings();
		return instance;
	}

	/** The text value, "" when the setting is missing. */
	public String getText(SystemSetting setting) {
		String v = values.get(setting.name());
		return v == null ? "" : v.trim();
	}

	/** true for "1", "Y", "YES" or "TRUE" (any case). */
	public boolean getBoolean(SystemSetting setting) {
		return Settings.isTrue(getText(setting));
	}
}
