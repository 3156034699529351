package jpos.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import jpos.Settings;

/**
 * Appends log lines to one file per type in the folder of setting log.path (default "logs").
 * A file that grows past 1 MB is moved to "<name>.1" and a new one is started.
 */
public class RollingLog {

	public enum LogType {
		CAPILLARY,
		AUSPOST,
		/** program errors (PosUtils.logError) */
		ERROR
	}

	private static final long MAX_SIZE = 1024 * 1024;

	public static void log(LogType type, Level level, String message) {
		write(type, level.getName() + " " + message);
	}

	public static void log(LogType type, String message, Exception e) {
		StringWriter sw = new StringWriter();
		if (e != null)
			e.printStackTrace(new PrintWriter(sw));
		write(type, Level.SEVERE.getName() + " " + message + System.lineSeparator() + sw);
	}

	/** The file a type is written to. */
	private static File getFile(LogType type) {
		return new File(Settings.get("log.path", "logs"), type.name().toLowerCase() + ".log");
	}

	private static synchronized void write(LogType type, String text) {
		File f = getFile(type);
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text + System.lineSeparator();
		try {
			File dir = f.getAbsoluteFile().getParentFile();
			if (!dir.exists())
				dir.mkdirs();
			if (f.length() > MAX_SIZE) {
				File old = new File(f.getPath() + ".1");
				old.delete();
				f.renameTo(old);
			}
			try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
				w.write(line);
			}
		} catch (IOException ex) {
			System.err.print(type + ": " + line);
		}
	}
}
