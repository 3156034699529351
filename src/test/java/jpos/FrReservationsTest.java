/*
 * Integration tests of the reservations screen over fixtures inserted once in setup: styles,
 * colours, SKUs, a barcode, people with phones, a sales member, notes, and reservation headers and
 * lines. Each test opens a fresh frame on the event thread, then drives filters, cell edits,
 * buttons or a double click. It checks the grid, the database rows, the docket and label files
 * written, and the lock table. The frame is disposed after each test, but database changes made by
 * one test remain for the next.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reservations screen (FrReservations, PaReservations, SkuReservation) on reservations 7777000x of store 001. */
class FrReservationsTest {
	/**
	 * Store parameters returned by TestSupport.init; dbValue queries through their connection.
	 */
	static StoreParams sp;
	FrReservations frame;

	@BeforeAll
	static void data() throws Exception {
		sp = TestSupport.init();
		String[] sql = {
			"INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION) VALUES (7701, 'RSV-TEE', 'Tee shirt')",
			"INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION) VALUES (7702, 'RSV-JEAN', 'Jeans')",
			"INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION) VALUES (7703, 'RSV-POOL', 'Pool cap')",
			"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (7711, 7701, 'BLK', 'Black')",
			"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (7712, 7702, 'IND', 'Indigo')",
			"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (7713, 7703, 'RED', 'Red')",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (7721, 7711, 1, 'M', 20)",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (7722, 7711, 2, 'L', 20)",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (7723, 7712, 1, '32', 80)",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (7724, 7713, 1, 'OS', 5)",
			"INSERT INTO BARCODE (CODE, SKUIDX) VALUES ('9300000772303', 7723)",
			"INSERT INTO PERSON (PERIDX, FIRSTNAME, SURNAME) VALUES (7731, 'Alice', 'Smith')",
			"INSERT INTO PERSON (PERIDX, FIRSTNAME, SURNAME) VALUES (7732, 'Bob', 'Jones')",
			"INSERT INTO PERSON (PERIDX, FIRSTNAME, SURNAME) VALUES (7733, 'Sam', 'Seller')",
			"INSERT INTO PHONENUM (PHONENUM, PERIDX, PHONETYIDX, \"ACTIVE\") VALUES ('0411000001', 7731, 154, 1)",
			"INSERT INTO PHONENUM (PHONENUM, PERIDX, PHONETYIDX, \"ACTIVE\") VALUES ('0422000002', 7732, 154, 1)",
			"INSERT INTO MEMBER (MEMIDX, PERIDX, MEMFULL, LOGIN, PASSWORD) VALUES (7751, 7733, 'Sam Seller', 'sam77', 'x')",
			"INSERT INTO NOTES (NOTEIDX, TABLE_NAME, KEY_IDX, NOTE_TEXT) VALUES (7741, 'PERSON', 7731, 'Prefers SMS')",
			"INSERT INTO NOTES (NOTEIDX, TABLE_NAME, KEY_IDX, NOTE_TEXT) VALUES (7742, 'RET_TRANH', 770001, 'Call before 5pm')" };
		// These rows are inserted once for the whole class and stay in place for every test.
		for (String s : sql)
			TestSupport.exec(s);
		// A: Alice, type 864 (docket + labels), two SKUs; B: Bob, partly reversed (3 - 1); C/D: pool SKU 7724;
		// E: to release (3 - 1, avail 2); G: changed at another till.
		header(770001, "77770001", "77770001", "2024-01-10 10:00:00", 7731, 864);
		line(770011, 770001, 7721, 2, 0, 20);
		line(770012, 770001, 7722, 1, 0, 20);
		// 3 reserved with 1 available; the next header shares trans number 77770002 and reverses
		// 1, so the grid shows a net 2.
		header(770002, "77770002", "77770002", "2024-01-11 10:00:00", 7732, null);
		line(770021, 770002, 7723, 3, 1, 80);
		header(770003, "77770002", "77770003", "2024-01-12 10:00:00", 7732, null);
		line(770031, 770003, 7723, -1, 0, 80);
		// Two reservations on pool SKU 7724, the earlier one first; the transfer test fills them
		// in date order.
		header(770004, "77770004", "77770004", "2023-01-01 10:00:00", 7732, null);
		line(770041, 770004, 7724, 5, 1, 5);
		header(770005, "77770005", "77770005", "2023-01-02 10:00:00", 7732, null);
		line(770051, 770005, 7724, 2, 0, 5);
		// 3 reserved and 2 available, with a -1 reversal under the same trans number; this is the
		// line the double-click test releases.
		header(770006, "77770006", "77770006", "2024-01-13 10:00:00", 7731, null);
		line(770061, 770006, 7722, 3, 2, 20);
		header(770007, "77770006", "77770007", "2024-01-14 10:00:00", 7731, null);
		line(770071, 770007, 7722, -1, 0, 20);
		header(770008, "77770008", "77770008", "2024-01-15 10:00:00", 7732, null);
		line(770081, 770008, 7721, 1, 0, 20);
		// dockets that start with the store number "001", or hold what follows it
		header(770009, "00177009", "00177009", "2024-01-16 10:00:00", 7732, null);
		line(770091, 770009, 7721, 1, 0, 20);
		header(770010, "55577009", "55577009", "2024-01-17 10:00:00", 7732, null);
		line(770101, 770010, 7721, 1, 0, 20);
	}

	/**
	 * Inserts an active header with WIDX 1 and SREPIDX 7733; type may be null for a reservation
	 * without a type.
	 */
	static void header(long vhidx, String trans, String docket, String trand, long client, Integer type) throws Exception {
		TestSupport.exec("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND, CLIENTIDX, SREPIDX, "
				+ "RESRVETYPEIDX) VALUES (?, 614, 1, 1, ?, ?, ?, ?, 7733, ?)", vhidx, trans, docket, java.sql.Timestamp.valueOf(trand), client, type);
	}

	/**
	 * Inserts an active line whose NET is qty times price, for example 2 × 20 = 40 for the first
	 * line.
	 */
	static void line(long vshidx, long vhidx, long sku, double qty, double avail, double price) throws Exception {
		TestSupport.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, QTY_AVAIL, PRICE, NET, \"ACTIVE\") VALUES (?, ?, ?, ?, ?, ?, ?, 1)",
				vshidx, vhidx, sku, qty, avail, price, qty * price);
	}

	/**
	 * Runs r on the event thread and waits for it, so Swing objects are built and used only there.
	 */
	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Returns the first column of the first row as a double, or NaN when no row comes back;
	 * try-with-resources closes the query.
	 */
	static double dbValue(String sql, Object... args) throws Exception {
		try (SqlQuery q = new SqlQuery(sp.conn, sql, args)) {
			return q.next() ? q.getDouble(1) : Double.NaN;
		}
	}

	/**
	 * A missing or unreadable directory counts as 0, since File.list then returns null.
	 */
	static int files(String key) {
		String[] names = new File(Settings.get(key)).list();
		return names == null ? 0 : names.length;
	}

	/** Opens the frame; "reservation_unaccessible" messages for other tests' reservations (unknown SKUs) are closed. */
	void open() throws Exception {
		// Every JDialog that opens while the frame is being built is disposed later on the event
		// thread, so dialogs raised by the constructor close without a click.
		AWTEventListener closer = ev -> {
			if (ev.getID() == WindowEvent.WINDOW_OPENED && ((WindowEvent) ev).getWindow() instanceof JDialog)
				SwingUtilities.invokeLater(((WindowEvent) ev).getWindow()::dispose);
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
		try {
			edt(() -> frame = new FrReservations(sp));
		} finally {
			// Removed in finally, even when construction throws, so dialogs opened later in the
			// test are left alone.
			Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
		}
	}

	@AfterEach
	void close() throws Exception {
		// JUnit makes a new instance for each test method, so frame is null unless open built it.
		if (frame != null)
			edt(() -> frame.dispose());
	}

	/** Visible row of this trans number and "style/size", -1 when not shown. */
	int row(String trans, String styleSize) {
		// Matches column 5 against trans, and columns 6 and 8 joined by a slash against styleSize
		// (for example "RSV-TEE/M"); the first matching visible row wins.
		PaReservations.ReserveTable t = frame.paReservations.tblReserve;
		for (int i = 0; i < t.getRowCount(); i++)
			if (trans.equals(t.getValueAt(i, 5)) && styleSize.equals(t.getValueAt(i, 6) + "/" + t.getValueAt(i, 8)))
				return i;
		return -1;
	}

	/**
	 * Numeric cells hold PosDouble, so the cast fails on any other column.
	 */
	double cell(int row, int col) {
		return ((PosDouble) frame.paReservations.tblReserve.getValueAt(row, col)).doubleValue();
	}

	@Test
	void gridListsReservationsWithNamesAndPhonesFromHeadOffice() throws Exception {
		open();
		PaReservations.ReserveTable t = frame.paReservations.tblReserve;
		int a = row("77770001", "RSV-TEE/M"), b = row("77770002", "RSV-JEAN/32");
		assertTrue(a >= 0 && b >= 0);
		assertEquals("Alice Smith", t.getValueAt(a, 1));
		assertEquals("0411000001", t.getValueAt(a, 2));
		assertEquals("Standard reservation", t.getValueAt(a, 0));
		assertEquals("Sam Seller", t.getValueAt(a, 4));
		assertEquals("BLK", t.getValueAt(a, 7));
		assertEquals("M", t.getValueAt(a, 8));
		// Column 11 is 2 × 20 = 40, rendered with two decimals.
		assertEquals(40.0, cell(a, 11));
		assertEquals("40.00", ((JLabel) t.prepareRenderer(t.getCellRenderer(a, 11), a, 11)).getText());
		assertEquals("Bob Jones", t.getValueAt(b, 1));
		// Column 10 is 3 reserved on the first header minus 1 reversed on the second header, which
		// gives 2.
		assertEquals(2.0, cell(b, 10), "net quantity after the partial reversal");
		assertEquals(1.0, cell(b, 9));
		// notes of the customer and of the reservation turn the type and sales person cells red
		assertEquals(jpos.ui.Colours.RED, t.getDisplayForegroundAt(null, a, 0));
		assertEquals(jpos.ui.Colours.RED, t.getDisplayForegroundAt(null, a, 4));
		assertNotEquals(jpos.ui.Colours.RED, t.getDisplayForegroundAt(null, b, 0));
		// Nothing has been edited yet, so Save starts out disabled.
		assertFalse(frame.paReserveFoot.bSave.isEnabled());
	}

	@Test
	void filtersNarrowTheGridAndTotalsFollow() throws Exception {
		open();
		PaReservations p = frame.paReservations;
		edt(() -> {
			p.tfDocket.setText("D00100177009");
			p.tfDocket.postActionEvent();
		});
		assertEquals(1, p.tblReserve.getRowCount(), "D and store number are taken off once: 00177009, not 55577009");
		edt(() -> {
			// A lower-case d is accepted as the prefix.
			p.tfDocket.setText("d00177770002");
			p.tfDocket.postActionEvent();
		});
		assertEquals(1, p.tblReserve.getRowCount());
		// Only RSV-JEAN/32 remains, net 2 at 80 each: 2 × 80 = 160.
		assertEquals(2.0, p.tblReserve.getTotQty());
		assertEquals(160.0, p.tblReserve.getTotValue());
		edt(() -> {
			p.tfDocket.setText("");
			p.tfPerName.setText("alice");
			p.tfPerPhone.setText("0411");
			p.tfStyleCode.setText("rsv-tee");
			p.tfSize.setText("m");
			// One action event applies every filled filter field, not only the field that fired
			// it.
			p.tfStyleCode.postActionEvent();
		});
		assertEquals(1, p.tblReserve.getRowCount(), "Alice's RSV-TEE in size M: 77770001 only");
		assertEquals("77770001", p.tblReserve.getValueAt(0, 5));
		edt(() -> {
			p.tfPerName.setText("");
			p.tfPerPhone.setText("");
			p.tfStyleCode.setText("");
			p.tfSize.setText("");
			p.tfbarcode.setText("9300000772303");
			// The barcode belongs to SKU 7723, whose colour IND matches "ind" regardless of case.
			p.tfClrCode.setText("ind");
			p.tfResType.setText("");
			p.tfbarcode.postActionEvent();
		});
		assertEquals(1, p.tblReserve.getRowCount());
		assertEquals("77770002", p.tblReserve.getValueAt(0, 5));
		edt(() -> {
			p.tfbarcode.setText("");
			p.tfClrCode.setText("");
			// "7777" matches the 7777000x dockets and "standard" keeps only the typed reservation,
			// so the value is 2 × 20 + 1 × 20 = 60.
			p.tfDocket.setText("7777");
			p.tfResType.setText("standard");
			p.tfResType.postActionEvent();
		});
		assertEquals(2, p.tblReserve.getRowCount(), "both SKUs of 77770001");
		assertEquals(60.0, p.tblReserve.getTotValue());
	}

	@Test
	void availableIsClampedAndSaveWritesQtyAvailAndStoreDocket() throws Exception {
		open();
		int a = row("77770001", "RSV-TEE/M");
		PaReservations.ReserveTable t = frame.paReservations.tblReserve;
		// Column 9 is the available quantity; 5 is more than the 2 reserved on this line.
		edt(() -> t.setValueAt("5", a, 9));
		assertEquals(2.0, cell(a, 9), "clamped to the reserved quantity");
		assertTrue(frame.paReserveFoot.bSave.isEnabled());
		edt(() -> t.setValueAt("-2", a, 9));
		assertEquals(0.0, cell(a, 9), "clamped to 0");
		edt(() -> t.setValueAt("1", a, 9));
		// The docket count is taken before saving, so exactly one new store copy is expected.
		int dockets = files("receipt.path");
		edt(() -> frame.paReserveFoot.bSave.doClick());
		assertEquals(1.0, dbValue("SELECT QTY_AVAIL FROM RET_TRAND WHERE VSHIDX = 770011"));
		assertFalse(frame.paReserveFoot.bSave.isEnabled());
		assertEquals(dockets + 1, files("receipt.path"), "store copy of the saved line");
		// After the save, no lock row remains for this trans number.
		assertEquals(0.0, dbValue("SELECT COUNT(*) FROM TRANS_LOCKS WHERE TRANS_NUMBER = '77770001'"));
	}

	@Test
	void reservationChangedAtAnotherTillIsRefused() throws Exception {
		open();
		// The row is found first, then the header date is changed directly in the database, as a
		// save at another till would do.
		int g = row("77770008", "RSV-TEE/M");
		TestSupport.exec("UPDATE RET_TRANH SET TRAND = ? WHERE VHIDX = 770008", java.sql.Timestamp.valueOf("2024-02-01 09:00:00"));
		String[] shown = new String[1];
		TestSupport.onDialog(w -> {
			shown[0] = (String) TestSupport.find(w, JOptionPane.class).getMessage();
			w.dispose();
		});
		// The edit finds the header changed since loading; the test expects the modified message,
		// the cell left at 0 and Save still disabled.
		edt(() -> frame.paReservations.tblReserve.setValueAt("1", g, 9));
		assertEquals(java.text.MessageFormat.format(StoreParams.res.getString("reservation_modified"), "\n"), shown[0]);
		assertEquals(0.0, cell(g, 9));
		assertFalse(frame.paReserveFoot.bSave.isEnabled());
		// Releases any lock left by the refused edit so it does not stay in the table for later
		// tests.
		edt(() -> frame.releaseLock());
	}

	@Test
	void reprintWritesDocketsAndLabels() throws Exception {
		open();
		int a = row("77770001", "RSV-TEE/M");
		int dockets = files("receipt.path"), labels = files("label.path");
		TestSupport.onDialog(w -> w.dispose()); // "Reservation has been reprinted."
		edt(() -> {
			frame.paReservations.tblReserve.setRowSelectionInterval(a, a);
			frame.paReserveFoot.bReprint.doClick();
		});
		// A reservation with a type gives two dockets and one label.
		assertEquals(dockets + 2, files("receipt.path"), "customer and store copy");
		assertEquals(labels + 1, files("label.path"));
		// Reads a customer copy whose name starts with the store number 001 followed by the trans
		// number.
		File[] out = new File(Settings.get("receipt.path")).listFiles((d, n) -> n.startsWith("docket_00177770001_customer"));
		String text = new String(java.nio.file.Files.readAllBytes(out[out.length - 1].toPath()));
		// The docket must carry the copy heading, the reprint mark, the D-prefixed docket, the
		// customer's name and phone, the sales person, the style code and description, and the
		// reservation note, among other text.
		for (String s : new String[] { "CUSTOMER COPY", "** REPRINT **", "D00177770001", "Alice Smith", "0411000001", "Sam Seller",
				"RSV-TEE", "Tee shirt", "Call before 5pm", "Bondi" })
			assertTrue(text.contains(s), s + " in\n" + text);
	}

	@Test
	void reprintWithoutTypeWritesBothDocketsAndNoLabel() throws Exception {
		open();
		int b = row("77770002", "RSV-JEAN/32");
		File dir = new File(Settings.get("receipt.path"));
		// Names present before the reprint, so only the new files are compared.
		List<String> before = List.of(dir.list());
		int labels = files("label.path");
		edt(() -> {
			frame.paReservations.tblReserve.setRowSelectionInterval(b, b);
			frame.paReserveFoot.bReprint.doClick();
		});
		assertEquals(List.of("docket_00177770002_customer", "docket_00177770002_store"), Arrays.stream(dir.list())
				.filter(n -> !before.contains(n)).map(n -> n.replaceAll("_\\d+(_\\d+)?\\.txt$", "")).sorted().toList());
		assertEquals(labels, files("label.path"), "no label without a type");
	}

	@Test
	void doubleClickReleasesTheLineWithAReversal() throws Exception {
		open();
		// A user is set before the release; the new header is then expected to have TRANSMEMIDX 1.
		edt(() -> frame.setUser(new User(1, 1, "Till Administrator")));
		edt(() -> {
			frame.paReservations.tfPerName.setText("alice");
			frame.paReservations.tfPerName.postActionEvent();
		});
		int e = row("77770006", "RSV-TEE/L");
		PaReservations.ReserveTable t = frame.paReservations.tblReserve;
		// -2 means no DELETE event has arrived; the listener keeps the first row of the latest
		// DELETE.
		int[] deleted = { -2 };
		t.getModel().addTableModelListener(ev -> deleted[0] = ev.getType() == TableModelEvent.DELETE ? ev.getFirstRow() : deleted[0]);
		edt(() -> {
			t.setRowSelectionInterval(e, e);
			java.awt.Rectangle r = t.getCellRect(e, 1, true);
			// A click count of 2 on the customer cell triggers the release.
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 2, false));
		});
		assertEquals(-1, row("77770006", "RSV-TEE/L"));
		assertEquals(e, deleted[0], "the filtered grid is told of the visible row it lost");
		// qty 2 < original 3: avail 2 - 2 = 0 on the original line, and a -2 line with avail 0 on a new header
		assertEquals(0.0, dbValue("SELECT QTY_AVAIL FROM RET_TRAND WHERE VSHIDX = 770061"));
		assertEquals(-2.0, dbValue("SELECT D.QTY FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.TRANS_NUMBER = "
				+ "'77770006' AND H.VHIDX NOT IN (770006, 770007)"));
		assertEquals(1.0, dbValue("SELECT TRANSMEMIDX FROM RET_TRANH WHERE TRANS_NUMBER = '77770006' AND VHIDX NOT IN (770006, 770007)"));
		// 3, -1 and -2 on this trans number add up to 0, so the reservation is fully released.
		assertEquals(0.0, dbValue("SELECT SUM(D.QTY) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.TRANS_NUMBER = '77770006'"));
	}

	@Test
	void transfersFillTheOldestReservationsFromThePool() throws Exception {
		// an older open reservation of another store is left to that store
		TestSupport.exec("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND) VALUES (770099, 614, 1, 2,"
				+ " '88880099', '88880099', ?)", java.sql.Timestamp.valueOf("2022-01-01 10:00:00"));
		line(770991, 770099, 7724, 3, 0, 5);
		StyleLine transfer = new StyleLine(7724, 10.0, sp);
		transfer.setQty(1, 2); // already received: the pool is 10 - 2 = 8
		Vector<StyleLine> lines = new Vector<>();
		lines.add(transfer);
		// 77770004 has 5 reserved and 1 available, so it takes 4; 77770005 then takes its full 2,
		// leaving 8 - 4 - 2 = 2 in the pool.
		Vector<SkuReservation> changed = SkuReservation.allocateTransfersToReservations(lines);
		assertEquals(2, changed.size());
		assertEquals("77770004", changed.get(0).getTransnum());
		assertEquals(5.0, changed.get(0).getStyleLine().getQty(5), "avail 1 + 4");
		assertEquals(2.0, changed.get(1).getStyleLine().getQty(5));
		assertEquals(2.0, transfer.getQty(5), "8 - 4 - 2 left in the pool");
		// a second transfer finds nothing left to fill once the first is saved
		for (SkuReservation r : changed)
			r.updateAvailQty();
		assertEquals(0, SkuReservation.allocateTransfersToReservations(lines).size());
	}
}
