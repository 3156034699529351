package jpos;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The document printer: a folder (setting printer.path) that printed documents are copied into. */
public class PrinterProvider {

	private final String printerPath;

	public PrinterProvider(String printerPath) {
		this.printerPath = printerPath;
	}

	/** Copies the file into the printer folder; null on success, else the reason it could not print. */
	public String openDocument(String file) {
		if (StringUtils.isNullOrEmpty(printerPath))
			return "No printer is set up (printer.path)";
		if (file == null || !new File(file).isFile())
			return "Cannot find the document " + file;
		try {
			Path dir = new File(printerPath).toPath();
			Files.createDirectories(dir);
			Path src = new File(file).toPath();
			Files.copy(src, dir.resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			return null;
		} catch (IOException e) {
			PosUtils.logError(e);
			return "Cannot print " + file + ": " + e.getMessage();
		}
	}
}
