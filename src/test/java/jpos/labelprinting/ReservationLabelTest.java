/*
 * Writes reservation labels through ReservationLabel and finds each new file by comparing the
 * label folder's listing before and after the write. setUp seeds reservation header 7101 with two
 * active lines of quantities 2 and 1. The first test builds its label from that header, and the
 * second builds one from explicit values with string escaping switched on.
 */
package jpos.labelprinting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.SP;
import jpos.Settings;
import jpos.TestSupport;

/** A reservation label is written into the label folder with one copy per reserved unit. */
class ReservationLabelTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		// Docket number 00000345 is the part of the header that appears in the barcode checked
		// below.
		TestSupport.exec("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, DOCKET_NUMBER, RESRVETYPEIDX) VALUES (7101, 614, 1, 1, '00000345', '00000345', 864)");
		TestSupport.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, \"ACTIVE\") VALUES (7101, 7101, 1, 2, 1)");
		TestSupport.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, \"ACTIVE\") VALUES (7102, 7101, 2, 1, 1)");
	}

	private static Set<String> labels() {
		String[] names = new File(Settings.get("label.path")).list();
		// File.list returns null when the folder is missing or unreadable. An empty set is used
		// instead, so the first write can still be compared against it.
		return new HashSet<>(Arrays.asList(names == null ? new String[0] : names));
	}

	private static String newLabel(Set<String> before) throws Exception {
		Set<String> after = labels();
		// Removing the names seen before leaves only the files this write created, and exactly one
		// is expected.
		after.removeAll(before);
		assertEquals(1, after.size(), "one new label file");
		String name = after.iterator().next();
		assertTrue(name.startsWith("label_1"), "line number 1 in the name: " + name);
		return Files.readString(new File(Settings.get("label.path"), name).toPath());
	}

	@Test
	void labelFromReservationHeaderHasOneCopyPerUnit() throws Exception {
		Set<String> before = labels();
		ReservationLabel label = new ReservationLabel(SP.sParams.conn, "001", "RES", 7101);
		assertEquals(3, label.getPrintQuantity(), "sum of the line quantities");
		assertTrue(label.writeLabelToFile());
		String text = newLabel(before);
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the
		// number of ^XA starts: 3 copies for quantities 2 + 1.
		assertEquals(3, text.split("\\^XA", -1).length - 1, "three copies");
		// The expected barcode is D, then store 001, then docket 00000345.
		assertTrue(text.contains("^FDD00100000345^FS"), "barcode D + store number + docket");
		assertTrue(text.contains("^FDBON^FS"), "store code from REFCODE");
		assertTrue(text.contains("^FDRES^FS"), "label code");
		assertFalse(text.contains("{"), "no token left");
	}

	@Test
	void unknownStoreLeavesCodeEmptyAndQuotesAreEscaped() throws Exception {
		// The setting is restored in finally so later tests see escaping off even when an
		// assertion fails.
		Settings.set("escape.label.strings", "true");
		try {
			Set<String> before = labels();
			// Store 999 has no code. The quantity 1.9 counts as 1, so the fraction is not rounded
			// up.
			ReservationLabel label = new ReservationLabel(SP.sParams.conn, 999, "77", "001", "A\"B", 1.9);
			assertEquals(1, label.getPrintQuantity(), "1.9 copies print once");
			assertTrue(label.writeLabelToFile());
			String text = newLabel(before);
			assertTrue(text.contains("^FD^FS"), "no store code for an unknown store");
			assertTrue(text.contains("^FDA\"\"B^FS"), "double quotes doubled");
		} finally {
			Settings.set("escape.label.strings", "false");
		}
	}
}
