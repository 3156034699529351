package jpos;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Timer;

import headoffice.HeadOfficeServer;

/** One fresh database, settings, StoreParams and head-office stand-in per test run. */
public final class TestSupport {
	private static StoreParams sParams;

	private TestSupport() {
	}

	public static synchronized StoreParams init() throws Exception {
		if (sParams != null) {
			return sParams;
		}
		String db = "/var/tmp/pos/test-" + ProcessHandle.current().pid() + ".fdb";
		File[] old = new File("/var/tmp/pos").listFiles((d, n) -> n.matches("test-\\d+\\.fdb"));
		for (File f : old == null ? new File[0] : old) {
			if (ProcessHandle.of(Long.parseLong(f.getName().replaceAll("\\D", ""))).isEmpty()) {
				f.delete();
			}
		}
		run("scripts/firebird.sh", "start");
		run("scripts/firebird.sh", "createdb", db);
		Settings.load("src/test/resources/test.properties");
		String url = "jdbc:firebird://127.0.0.1:3050/" + db + "?encoding=UTF8&defaultResultSetHoldable=true";
		Settings.set("db.url", url);
		Settings.set("ho.db.url", url);
		for (String key : new String[] { "label.path", "receipt.path", "printer.path", "delivery.label.path",
				"delivery.label.log.path", "ho.files.path", "image.path", "log.path" }) {
			new File(Settings.get(key)).mkdirs();
		}
		Connection hoConn = DriverManager.getConnection(url, Settings.get("db.user"), Settings.get("db.password"));
		HeadOfficeServer ho = HeadOfficeServer.start(0, hoConn);
		Settings.set("ho.url", "http://127.0.0.1:" + ho.port());
		sParams = new StoreParams();
		SP.sParams = sParams;
		return sParams;
	}

	private static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + " failed");
		}
	}

	/** Runs an insert, update or delete on the store connection. */
	public static void exec(String sql, Object... args) throws Exception {
		try (SqlQuery q = new SqlQuery(sParams.conn, sql, args)) {
		}
	}

	/**
	 * Runs action on the event thread once a window that was not showing before is showing (e.g. a modal
	 * dialog the test is about to open). The window is looked for every 50 ms.
	 */
	public static void onDialog(Consumer<Window> action) {
		Set<Window> before = new HashSet<>();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				before.add(w);
			}
		}
		Set<Window> seen = new HashSet<>();
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				// acted on from the second look: a modal dialog shown off the event thread is waiting by then
				if (w.isShowing() && !before.contains(w) && !seen.add(w)) {
					timer.stop();
					action.accept(w);
					return;
				}
			}
		});
		timer.start();
	}

	/** The first component of the given type inside c (depth first), or null. */
	public static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the first button with the given text inside c; false when there is none. */
	public static boolean click(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				((AbstractButton) child).doClick();
				return true;
			}
			if (child instanceof Container && click((Container) child, text)) {
				return true;
			}
		}
		return false;
	}
}
