/*
 * Drives the Stock Receipt window from end to end. FrStockReceipt is built on the event thread,
 * values are fed into PaStockReceipt's barcode field as if scanned, and results are read from the
 * frame's fields, the table and the database. setUp seeds two SKUs with barcodes, a supplier,
 * warehouse 5002 and INCOMING_STOCK rows with lines. The receipt loads these by SSCC, by
 * transaction number or by product barcode. Modal boxes are answered by handlers queued through
 * nextMessage before the call that raises them. Most tests end with close, which voids the open
 * receipt before disposing the frame.
 */
package jpos.stockreceipt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.OnlineQueryProvider;
import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.StoreParams;
import jpos.TestSupport;
import jpos.User;

/** The Stock Receipt screen through FrStockReceipt and the first-commit PaStockReceipt, with head office stood in. */
class FrStockReceiptTest {
	/**
	 * ADMIN is used wherever a load must succeed; user 5002 is used where a refusal is expected.
	 */
	static final User ADMIN = new User(1, 1, "Till Administrator");
	/**
	 * BC1 and BC2 are the barcodes, and the default barcodes, of SKUs 5001 and 5002.
	 */
	static final String BC1 = "9300000050011", BC2 = "9300000050028";

	static String sscc(int n) {
		// This is plain concatenation, so sscc(50011) is "000930000000000" followed by "50011".
		// Each carton in setUp gets its own suffix.
		return "000930000000000" + n;
	}

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		String[] rows = { "INSERT INTO STYLE (STYLEIDX, STYLECODE) VALUES (5001, 'SR5001')",
				"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (5001, 5001, 'BLK', 'Black')",
				"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ) VALUES (5001, 5001, 1)",
				"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ) VALUES (5002, 5001, 2)",
				"INSERT INTO BARCODE (CODE, SKUIDX) VALUES ('" + BC1 + "', 5001)",
				"INSERT INTO BARCODE (CODE, SKUIDX) VALUES ('" + BC2 + "', 5002)",
				"INSERT INTO DEFAULT_BARCODE (SKUIDX, CODE) VALUES (5001, '" + BC1 + "')",
				"INSERT INTO DEFAULT_BARCODE (SKUIDX, CODE) VALUES (5002, '" + BC2 + "')",
				"INSERT INTO SUPPLIER (SUPIDX, CODE, NAME, \"ACTIVE\") VALUES (5001, 'SUPX', 'Supplier X', 1)",
				"INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (5002, 7, 'MAN', 'Manly', 1)",
				"INSERT INTO WHSE (WIDX, STORENO, \"TYPE\") VALUES (5002, '502', 'S')" };
		for (String sql : rows) {
			TestSupport.exec(sql);
		}
		// id, type, tran idx, tran number, from, SSCC (null: no carton), lines (sku, qty)...
		incoming(5001, "PO", 5001, "P5001", 5001, sscc(50011), 5001, 3, 5002, 2);
		// Rows 5001 and 5002 are two cartons of order P5001, which is why the carton progress
		// reads 1 of 2. Rows 5007 and 5008 likewise share the long number used by the docket test.
		incoming(5002, "PO", 5001, "P5001", 5001, sscc(50028), 5001, 1);
		incoming(5003, "PO", 5003, "P5003", 5001, sscc(50035), 5001, 1);
		incoming(5004, "PO", 5004, "P5004", 5001, sscc(50042), 5001, 1);
		// Transfer T5005 comes from warehouse 5002 and has no carton, so it loads only when its
		// number is typed.
		incoming(5005, "TR", 7005, "T5005", 5002, null, 5001, 4);
		incoming(5006, "PO", 5006, "P5006", 5001, sscc(50066), 5001, 2);
		incoming(5007, "PO", 5007, "P1234567890123456789", 5001, sscc(50073), 5001, 1);
		incoming(5008, "PO", 5007, "P1234567890123456789", 5001, sscc(50080), 5001, 1);
		incoming(5009, "PO", 5009, "P5009", 5001, sscc(50097), 5001, 1, 5002, 1);
		// P5010 has no carton and holds only SKU 5002, which is why it appears when BC2 is
		// scanned.
		incoming(5010, "PO", 5010, "P5010", 5001, null, 5002, 5);
	}

	static void incoming(int id, String type, long tranIdx, String num, long from, String sscc, int... lines) throws Exception {
		// Every row goes to warehouse 1 with the same carrier. The con note "CN" + id is what
		// identifies a row in the labels.
		TestSupport.exec("INSERT INTO INCOMING_STOCK (INCOMING_STOCK_ID, WIDX, TRAN_TYPE, TRAN_IDX, TRAN_NUM, FROM_IDX, SSCC, CARRIER,"
				+ " CON_NOTE) VALUES (?, 1, ?, ?, ?, ?, ?, 'StarTrack', ?)", id, type, tranIdx, num, from, sscc, "CN" + id);
		// lines is read in pairs of SKU and quantity, so it must have an even length.
		for (int i = 0; i < lines.length; i += 2) {
			TestSupport.exec("INSERT INTO INCOMING_STOCK_LINE (INCOMING_STOCK_ID, SKUIDX, QTY) VALUES (?, ?, ?)", id, lines[i], lines[i + 1]);
		}
	}

	static FrStockReceipt frame(User user) throws Exception {
		// A one-element array carries the frame out of the lambda.
		FrStockReceipt[] f = new FrStockReceipt[1];
		SwingUtilities.invokeAndWait(() -> {
			f[0] = new FrStockReceipt(SP.sParams);
			f[0].setUser(user);
		});
		return f[0];
	}

	static void close(FrStockReceipt f) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// voidTrans(false) drops the unsaved receipt before dispose. The transfer test shows
			// this also removes its TRANS_LOCKS row.
			f.voidTrans(false);
			f.dispose();
		});
	}

	/** Scans (or types and Enter) a value into the barcode field. */
	static void scan(FrStockReceipt f, String code) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			f.paStockReceipt.tfBarcode.setText(code);
			// Calling the action handler directly stands for pressing Enter.
			f.paStockReceipt.tfBarcode_actionPerformed(null);
		});
	}

	/** Records the text of the next message box and closes it (or presses the button named press). */
	static String[] nextMessage(String press) {
		String[] shown = new String[1];
		TestSupport.onDialog(w -> {
			// String.valueOf records messages that are not Strings without a cast failing.
			shown[0] = String.valueOf(TestSupport.find(w, JOptionPane.class).getMessage());
			// When press is null or no button carries that text, dispose closes the box as if it
			// were dismissed.
			if (press == null || !TestSupport.click(w, press)) {
				w.dispose();
			}
		});
		return shown;
	}

	static Object one(String sql, Object... args) throws Exception {
		try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, args)) {
			// Returns the first column of the first row, or null when no row matches, so
			// assertNull checks that a row is absent.
			return q.next() ? q.getString(1) : null;
		}
	}

	static boolean hidden(FrStockReceipt f, int col) {
		// A column counts as hidden when its maximum width is 0.
		return f.paStockReceipt.tblStyles.getColumnModel().getColumn(col).getMaxWidth() == 0;
	}

	@Test
	void ssccLoadsTheCartonLines() throws Exception {
		FrStockReceipt f = frame(ADMIN);
		scan(f, sscc(50011));
		PaStockReceipt pa = f.paStockReceipt;
		assertNotNull(f.getCartonReceipt());
		assertEquals("P5001", f.transnum);
		// The PO carton sets type 251. Other tests expect 250 for a transfer and 1 for a transfer
		// order; only these numbers are compared.
		assertEquals(251, f.transType);
		assertEquals(5001, f.pordidx);
		assertEquals(2, pa.tblStyles.getRowCount());
		// The required quantity of 5 is carton 5001's lines, 3 + 2.
		assertEquals(5.0, pa.tblStyles.getReqQty());
		assertEquals(MessageFormat.format(SP.getRS("ASN_Cartons_Progress"), 1, 2), pa.lCartonXofY.getText());
		assertTrue(pa.lCarrier.getText().endsWith("StarTrack"));
		assertTrue(pa.lConNote.getText().endsWith("CN5001"));
		// The docket defaults to the order number plus the carton's position, _1.
		assertEquals("P5001_1", pa.tfDock.getText());
		assertEquals(5001, pa.tfSupplier.getidx());
		assertFalse(hidden(f, 4));
		assertTrue(hidden(f, 5));
		assertTrue(f.paStockReceiptFoot.bReceiveAll.isEnabled());
		close(f);
	}

	@Test
	void receivedLockedNoRightsAndOfflineEachSayWhy() throws Exception {
		FrStockReceipt f = frame(ADMIN);
		// Marking the carton received before it is scanned makes the load refuse it and put
		// invalidBarcode text in the field.
		TestSupport.exec("INSERT INTO CARTONS_RECEIVED (CARTON, RECEIVE_DATE) VALUES (?, CURRENT_TIMESTAMP)", sscc(50035));
		String[] shown = nextMessage(null);
		scan(f, sscc(50035));
		assertEquals(StoreParams.res.getString("Carton_Received"), shown[0]);
		assertFalse(f.stockReceiptLoaded());
		assertEquals(StoreParams.invalidBarcode, f.paStockReceipt.tfBarcode.getText());

		// locked at till T9: it loads, but no quantity may change
		TestSupport.exec("INSERT INTO CARTON_RECEIPT_LOCKS (SSCC, RECEIPT_STATE, LAST_UPDATED, LAST_UPDATED_MEMIDX, LAST_UPDATED_TILL)"
				+ " VALUES (?, 1, CURRENT_TIMESTAMP, 1, 'T9')", sscc(50042));
		scan(f, sscc(50042));
		assertTrue(f.stockReceiptLoaded());
		shown = nextMessage(null);
		SwingUtilities.invokeAndWait(() -> f.paStockReceipt.receiptAll());
		// The message names the lock's last user, member 1, and its till, T9. The received
		// quantity stays 0.
		assertEquals(MessageFormat.format(SP.getRS("Receipt_Already_Locked_Message"), "Till Administrator", "T9"), shown[0]);
		assertEquals(0.0, f.paStockReceipt.tblStyles.getQty());
		close(f);

		FrStockReceipt noRights = frame(new User(5002, 1, "No rights"));
		shown = nextMessage(null);
		scan(noRights, sscc(50011));
		assertEquals(StoreParams.res.getString("no_security"), shown[0]);
		assertFalse(noRights.stockReceiptLoaded());
		close(noRights);

		OnlineQueryProvider online = SP.sParams.OnlineQueryProvider;
		// This provider points at a local port the test expects to fail, so the head-office check
		// refuses the load. The original provider is restored in finally.
		SP.sParams.OnlineQueryProvider = new OnlineQueryProvider("http://127.0.0.1:9");
		try {
			shown = nextMessage(null);
			scan(f, sscc(50011));
			assertEquals(StoreParams.res.getString("must_be_online"), shown[0]);
			assertFalse(f.stockReceiptLoaded());
		} finally {
			SP.sParams.OnlineQueryProvider = online;
		}
	}

	@Test
	void blindReceiptHidesRequiredAndPreviousAndTakesScans() throws Exception {
		// The setting is switched back off right after the frame is built, yet the frame stays
		// blind, so it takes the setting at construction.
		Settings.set("blind.receipt", "true");
		FrStockReceipt f;
		try {
			f = frame(ADMIN);
		} finally {
			Settings.set("blind.receipt", "false");
		}
		scan(f, sscc(50028));
		assertTrue(f.stockReceiptLoaded());
		// A blind load shows no rows. Scanning BC1 then adds a row and sets the matching carton
		// item's received quantity to 1.
		assertEquals(0, f.paStockReceipt.tblStyles.getRowCount());
		assertTrue(hidden(f, 4));
		assertTrue(hidden(f, 5));
		assertFalse(hidden(f, 6));
		scan(f, BC1);
		assertEquals(1.0, f.paStockReceipt.tblStyles.getQty());
		assertEquals(1.0, f.getCartonReceipt().getItems().get(0).receivedQty);
		close(f);
	}

	@Test
	void unknownBarcodeIsRefusedOrQuarantinedAfterConfirmation() throws Exception {
		FrStockReceipt f = frame(ADMIN);
		scan(f, "T5005");
		NonASNTransaction tran = f.getNonASNTransactionReceipt();
		assertNotNull(tran);
		assertEquals(250, f.transType);
		assertEquals(5002, f.paStockReceipt.tfWhse.getidx());
		// The lock id joins the sending warehouse 5002 and the transaction number.
		assertEquals("5002-T5005", one("SELECT LOCK_ID FROM TRANS_LOCKS WHERE TRANS_NUMBER = 'T5005'"));
		scan(f, "7777");
		// Without quarantine an unknown barcode is refused and no row is added.
		assertEquals(StoreParams.res.getString("BarcodeInvalid"), f.paStockReceipt.tfBarcode.getText());
		assertEquals(1, f.paStockReceipt.tblStyles.getRowCount());

		f.quarantineUnexpectedItems = true;
		// The handler presses Continue_, so the unknown code is accepted as a new row holding the
		// raw barcode.
		String[] shown = nextMessage(StoreParams.res.getString("Continue_"));
		scan(f, "7777");
		assertEquals(MessageFormat.format(SP.getRS("Unrecognised_Barcode_Confirm"), "7777"), shown[0]);
		assertEquals(2, f.paStockReceipt.tblStyles.getRowCount());
		assertEquals("7777", f.paStockReceipt.tblStyles.getValueAt(1, 0));
		assertEquals(1.0, tran.getItems().get(1).receivedQty);
		close(f);
		// After close, the transaction lock row is gone.
		assertNull(one("SELECT LOCK_ID FROM TRANS_LOCKS WHERE TRANS_NUMBER = 'T5005'"));
	}

	@Test
	void transferOrderLoadsOnlyWithRight2786() throws Exception {
		// Transfer order 5501 goes from warehouse 5002 to warehouse 1 and is scanned as "O"
		// followed by its index.
		TestSupport.exec("INSERT INTO TRANSFER_ORDERH (SORDIDX, FROM_WIDX, TO_WIDX, TOTQ) VALUES (5501, 5002, 1, 3)");
		TestSupport.exec("INSERT INTO TRANSFER_ORDERD (SORDIDX, SKUIDX, QTY) VALUES (5501, 5001, 3)");
		FrStockReceipt f = frame(new User(5002, 1, "No rights"));
		scan(f, "O5501");
		// For a user without the right, the field shows invalidTrans and transnum stays null.
		assertEquals(StoreParams.invalidTrans, f.paStockReceipt.tfBarcode.getText());
		assertNull(f.transnum);
		close(f);

		f = frame(ADMIN);
		scan(f, "O5501");
		assertEquals("O5501", f.transnum);
		assertEquals(1, f.transType);
		assertEquals(3.0, f.paStockReceipt.tblStyles.getReqQty());
		assertEquals(5002, f.paStockReceipt.tfWhse.getidx());
		assertTrue(hidden(f, 6) && !hidden(f, 4));
		// Save stays disabled because nothing has been received yet.
		assertFalse(f.paStockReceiptFoot.bSave.isEnabled());
		close(f);
	}

	@Test
	void productBarcodeSearchesIncomingStockHoldingIt() throws Exception {
		FrStockReceipt f = frame(ADMIN);
		// The flag is set before the scan and reset in finally. The handler lists the first column
		// of every row, selects P5010 and presses OK.
		SP.sParams.bDisableReceiptAllCarton = true;
		String[] listed = new String[1];
		TestSupport.onDialog(w -> {
			JTable t = TestSupport.find(w, JTable.class);
			StringBuilder codes = new StringBuilder();
			for (int r = 0; r < t.getRowCount(); r++) {
				codes.append(t.getValueAt(r, 0)).append(' ');
				if ("P5010".equals(t.getValueAt(r, 0))) {
					t.setRowSelectionInterval(r, r);
				}
			}
			listed[0] = codes.toString().trim();
			TestSupport.click(w, StoreParams.res.getString("OK"));
		});
		try {
			scan(f, BC2); // SKU 5002: only the incoming receipts that hold it
		} finally {
			SP.sParams.bDisableReceiptAllCarton = false;
		}
		// SKU 5002 is held by carton row 5001 (order P5001), by P5009 and by P5010, and by no
		// other row.
		assertEquals("P5001 P5009 P5010", listed[0]);
		assertEquals("P5010", f.getNonASNTransactionReceipt().tranNum);
		assertEquals(251, f.transType);
		assertFalse(f.paStockReceiptFoot.bReceiveAll.isEnabled()); // picked from the list: receive all is locked
		close(f);
	}

	@Test
	void saveRecordsTheCartonAndAllocatesToAWaitingReservation() throws Exception {
		// Reservation R5900 waits on one unit of SKU 5001 that has 0 available.
		TestSupport.exec("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND, RESRVETYPEIDX,"
				+ " CLIENTIDX) VALUES (5900, 614, 1, 1, 'R5900', 'R5900', CURRENT_TIMESTAMP, 864, 1)");
		TestSupport.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, QTY_AVAIL, \"ACTIVE\") VALUES (5900, 5900, 5001, 1, 0, 1)");
		FrStockReceipt f = frame(ADMIN);
		scan(f, sscc(50066));
		// receiptAll receives both units of the carton's single line.
		SwingUtilities.invokeAndWait(() -> f.paStockReceipt.receiptAll());
		assertEquals(2.0, f.paStockReceipt.tblStyles.getQty());
		assertTrue(f.paStockReceiptFoot.bSave.isEnabled());
		SwingUtilities.invokeAndWait(() -> f.paStockReceiptFoot.bSave.doClick());

		assertNotNull(one("SELECT RECEIVE_DATE FROM CARTONS_RECEIVED WHERE CARTON = ?", sscc(50066)));
		assertEquals("2", one("SELECT RECEIPT_STATE FROM CARTON_RECEIPT_LOCKS WHERE SSCC = ?", sscc(50066)));
		assertEquals("2.0000", one("SELECT D.QTY FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX WHERE H.TR_TYPE = 251"
				+ " AND H.TRANS_NUMBER = 'P5006' AND H.PORDIDX = 5006 AND H.DOCKET_NUMBER = 'P5006_1' AND D.SKUIDX = 5001"));
		// Saving allocated one of the two received units to the reservation line, raising its
		// available quantity from 0 to 1. The carton is now recorded as received, with lock state
		// 2.
		assertEquals("1.0000", one("SELECT QTY_AVAIL FROM RET_TRAND WHERE VSHIDX = 5900"));
		assertFalse(f.stockReceiptLoaded());
		assertEquals("P5006", f.completedTransNum);

		String[] shown = nextMessage(null);
		// Rescanning the saved carton is refused as already received.
		scan(f, sscc(50066));
		assertEquals(StoreParams.res.getString("Carton_Received"), shown[0]);
		close(f);
	}

	@Test
	void partlyReceivedTransferReloadsWithItsPreviousQuantity() throws Exception {
		// This transfer is added here so that earlier receipts of T5005 can't affect it.
		incoming(5011, "TR", 7011, "T5011", 5002, null, 5001, 4);
		FrStockReceipt f = frame(ADMIN);
		scan(f, "T5011");
		scan(f, BC1);
		SwingUtilities.invokeAndWait(() -> f.save());
		assertEquals("T5011", f.completedTransNum);
		scan(f, "T5011"); // head office now reports the receipt: up to date, 1 of 4 received before
		assertEquals(1.0, f.getNonASNTransactionReceipt().getItems().get(0).getPrevReceivedQty());
		// The original quantity column shows the 1 unit received before, while the required
		// quantity stays 4.
		assertEquals(1.0, f.paStockReceipt.tblStyles.getOrigQty(0));
		assertEquals(4.0, f.paStockReceipt.tblStyles.getReqQty(0));
		close(f);
	}

	@Test
	void cartonLockStates() throws Exception {
		FrStockReceipt f = frame(ADMIN);
		// The carton is built from XML with no incoming stock row; only its sscc matters to the
		// locks.
		Carton c = Carton.createCartonFromXmlString("<Carton sscc=\"" + sscc(59999) + "\" tranType=\"PO\" tranIdx=\"1\""
				+ " tranNum=\"P1\" fromIdx=\"5001\"/>");
		boolean[] got = new boolean[4];
		SwingUtilities.invokeAndWait(() -> {
			got[0] = f.paStockReceipt.lockCartonReceipt(c); // free: taken in state 1
			got[1] = f.paStockReceipt.lockCartonReceipt(c); // own till: taken over
		});
		assertTrue(got[0] && got[1]);
		assertEquals("1", one("SELECT RECEIPT_STATE FROM CARTON_RECEIPT_LOCKS WHERE SSCC = ?", c.sscc));
		// The updates accumulate, so the second pass has both till T9 and state 2. Each pass is
		// refused with a message naming T9.
		for (String set : new String[] { "LAST_UPDATED_TILL = 'T9'", "RECEIPT_STATE = 2" }) {
			TestSupport.exec("UPDATE CARTON_RECEIPT_LOCKS SET " + set + " WHERE SSCC = ?", c.sscc);
			String[] shown = nextMessage(null);
			SwingUtilities.invokeAndWait(() -> got[2] = f.paStockReceipt.lockCartonReceipt(c));
			assertFalse(got[2]);
			// Auto-commit being on again shows that the refused lock closed the transaction it
			// opened.
			assertTrue(SP.sParams.conn.getAutoCommit(), "the refused lock ends its transaction");
			assertEquals(MessageFormat.format(SP.getRS("Receipt_Already_Locked_Message"), "Till Administrator", "T9"), shown[0]);
		}
		close(f);
	}

	@Test
	void aCartonLoadsOnAConnectionWithForwardOnlyResults() throws Exception {
		incoming(5014, "PO", 5014, "P5014", 5001, sscc(50141), 5001, 1);
		Connection holdable = SP.sParams.conn;
		// A second connection is opened without the defaultResultSetHoldable option in the URL. It
		// is closed, and the original connection restored, in finally.
		SP.sParams.conn = DriverManager.getConnection(Settings.get("db.url").replace("&defaultResultSetHoldable=true", ""),
				Settings.get("db.user"), Settings.get("db.password"));
		try {
			FrStockReceipt f = frame(ADMIN);
			scan(f, sscc(50141));
			assertNotNull(f.getCartonReceipt());
			close(f);
		} finally {
			SP.sParams.conn.close();
			SP.sParams.conn = holdable;
		}
	}

	@Test
	void eachCartonItemTakesTheLabelFlagOfItsOwnColour() throws Exception {
		// Red (SKU 5003) has 3 in stock at warehouse 1, and green (SKU 5004) has none.
		String[] rows = { "INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (5002, 5001, 'RED', 'Red')",
				"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (5003, 5001, 'GRN', 'Green')",
				"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ) VALUES (5003, 5002, 1)",
				"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ) VALUES (5004, 5003, 1)",
				"INSERT INTO STOCK (SKUIDX, WIDX, QTY) VALUES (5003, 1, 3)" };
		for (String sql : rows) {
			TestSupport.exec(sql);
		}
		incoming(5013, "PO", 5013, "P5013", 5001, sscc(50134), 5004, 1, 5003, 1);
		FrStockReceipt f = frame(ADMIN);
		scan(f, sscc(50134));
		SwingUtilities.invokeAndWait(() -> f.paStockReceipt.receiptAll());
		for (CartonItem item : f.getCartonReceipt().getItems()) {
			// Only the green item, SKU 5004, gets printLabel set.
			assertEquals(item.skuidx == 5004, item.printLabel, "green has no stock here, red has 3: SKU " + item.skuidx);
		}
		close(f);
	}

	@Test
	void closingTheWindowGivesUpAnUnsavedCartonsLock() throws Exception {
		incoming(5012, "PO", 5012, "P5012", 5001, sscc(50127), 5001, 2);
		FrStockReceipt f = frame(ADMIN);
		scan(f, sscc(50127));
		// Scanning BC1 takes the carton's lock in state 1, as the next line checks.
		scan(f, BC1);
		assertEquals("1", one("SELECT RECEIPT_STATE FROM CARTON_RECEIPT_LOCKS WHERE SSCC = ?", sscc(50127)));
		SwingUtilities.invokeAndWait(() -> {
			f.setVisible(true);
			f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		});
		SwingUtilities.invokeAndWait(() -> {}); // the closed event follows the closing one
		assertNull(one("SELECT RECEIPT_STATE FROM CARTON_RECEIPT_LOCKS WHERE SSCC = ?", sscc(50127)));
	}

	@Test
	void columnVisibilityFollowsTypeReceiptAndBlind() throws Exception {
		FrStockReceipt f = frame(ADMIN);
		SwingUtilities.invokeAndWait(() -> f.setTransType(1));
		assertTrue(hidden(f, 5) && hidden(f, 6) && !hidden(f, 4));
		SwingUtilities.invokeAndWait(() -> f.setTransType(248));
		assertTrue(hidden(f, 4) && hidden(f, 5) && !hidden(f, 6));
		SwingUtilities.invokeAndWait(() -> f.setTransType(250));
		assertTrue(!hidden(f, 4) && !hidden(f, 5) && !hidden(f, 6));
		f.paStockReceipt.blindReceipt = true;
		SwingUtilities.invokeAndWait(() -> f.setTransType(251));
		assertTrue(hidden(f, 4) && hidden(f, 5) && !hidden(f, 6));
		close(f);
	}

	@Test
	void docketDefaultsToTheOrderNumberAndCartonPosition() throws Exception {
		// Marking the first carton of the long order as received makes 50080 the second carton,
		// giving _2 in the docket and 2 of 2 in the progress.
		TestSupport.exec("INSERT INTO CARTONS_RECEIVED (CARTON, RECEIVE_DATE) VALUES (?, CURRENT_TIMESTAMP)", sscc(50073));
		FrStockReceipt f = frame(ADMIN);
		scan(f, sscc(50080));
		// "P1234567890123456789_2" is longer than 20: "..." and its last 15 characters
		assertEquals("...7890123456789_2", f.paStockReceipt.tfDock.getText());
		assertEquals(MessageFormat.format(SP.getRS("ASN_Cartons_Progress"), 2, 2), f.paStockReceipt.lCartonXofY.getText());
		SwingUtilities.invokeAndWait(() -> f.voidTrans(false));
		// After the void, typing P5010 loads the receipt without a carton, so the docket is just
		// the number.
		scan(f, "P5010");
		assertEquals("P5010", f.paStockReceipt.tfDock.getText());
		assertEquals(5.0, f.paStockReceipt.tblStyles.getReqQty());
		close(f);
	}

	@Test
	void deletingALineZeroesThatLinesCartonQuantity() throws Exception {
		FrStockReceipt f = frame(ADMIN);
		scan(f, sscc(50097));
		// receiptAll sets both lines to 1 before row 1 is selected and deleted.
		SwingUtilities.invokeAndWait(() -> f.paStockReceipt.receiptAll());
		Carton c = f.getCartonReceipt();
		assertEquals(1.0, c.getItems().get(1).receivedQty);
		SwingUtilities.invokeAndWait(() -> {
			f.paStockReceipt.tblStyles.setRowSelectionInterval(1, 1);
			f.paStockReceipt.delLines();
		});
		assertEquals(1, f.paStockReceipt.tblStyles.getRowCount());
		assertEquals(1.0, c.getItems().get(0).receivedQty); // SKU 5001 keeps its row
		assertEquals(0.0, c.getItems().get(1).receivedQty); // SKU 5002 was deleted
		close(f);
	}
}
