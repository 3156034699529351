package jpos;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Till settings read from a properties file (pos.properties in the working folder, or the path
 * given with -Dpos.settings=...).
 */
public class Settings {

	private static Properties props;

	/** Reads the settings file; the values replace any loaded before. */
	public static synchronized void load(String path) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (IOException e) {
			System.err.println("Settings: cannot read " + path + ": " + e.getMessage());
		}
		props = p;
	}

	private static synchronized Properties props() {
		if (props == null)
			load(System.getProperty("pos.settings", "pos.properties"));
		return props;
	}

	public static String get(String key) {
		return props().getProperty(key);
	}

	public static String get(String key, String def) {
		String v = props().getProperty(key);
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}

	public static void set(String key, String value) {
		if (value == null)
			props().remove(key);
		else
			props().setProperty(key, value);
	}

	/** true for "1", "y", "yes", "true" (any case); def when the key is missing. */
	public static boolean getBoolean(String key, boolean def) {
		String v = get(key, null);
		if (v == null)
			return def;
		return isTrue(v);
	}

	static boolean isTrue(String v) {
		v = v.trim().toUpperCase();
		return v.equals("1") || v.equals("Y") || v.equals("YES") || v.equals("TRUE");
	}

	/** Stock receipts hide the required quantities (blind receipt). */
	public static boolean getBlindReceipt() {
		return getBoolean("blind.receipt", false);
	}

	public static boolean showBrowserDebugger() {
		return getBoolean("browser.debugger", false);
	}
}
