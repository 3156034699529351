/*
 * Tests Transfer In by calling FrTransferIn and its panel PaTransferIn directly on the test
 * thread. Codes are scanned through frame.load, and results are read from the style table and the
 * database. A window listener registered per test records each opened window's message, or its
 * class name, in shown. About 100 ms later it passes the window to the current handler or disposes
 * it. dialogs runs an action and returns and clears what was recorded, and close fails the test if
 * anything was recorded outside dialogs. Several tests that save delete their receipt rows
 * afterwards, so later loads of the same transfer or order start from the seeded quantities.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jpos.stockreceipt.DlgCosting;

/**
 * Transfer In (FrTransferIn, PaTransferIn, StyleTable, search fields, TransferQueries) on data 4xxx: transfers from
 * store 4002 (store no 402) to store 1, a purchase order of supplier 4100, cartons, supplier costs and a reservation.
 */
class FrTransferInTest {
	/**
	 * Store parameters from TestSupport.init, shared by all tests.
	 */
	static StoreParams sp;
	/**
	 * Barcodes of SKUs 4221 (S) and 4222 (M), plus the docket code that loads transfer T4300.
	 */
	static final String DOCKET = "D40200004500", TEE_S = "9300000004221", TEE_M = "9300000004222";
	/**
	 * Built fresh for each test in open and disposed in close.
	 */
	FrTransferIn frame;
	PaTransferIn pa;

	@BeforeAll
	static void data() throws Exception {
		// Seeded once for the whole class. Transfer T4900 stays changed once
		// transferReceivedInFullIsCompleteAtHeadOffice has saved it.
		sp = TestSupport.init();
		String[] sql = {
			"INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME) VALUES (4002, 7, 'SYD', 'Sydney')",
			"INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME) VALUES (4003, 7, 'MEL', 'Melbourne')",
			"INSERT INTO WHSE (WIDX, STORENO) VALUES (4002, '402')",
			"INSERT INTO WHSE (WIDX, STORENO) VALUES (4003, '403')",
			"INSERT INTO SUPPLIER (SUPIDX, CODE, NAME) VALUES (4100, 'SUP41', 'Tee Makers')",
			"INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION) VALUES (4200, 'TI-TEE', 'Tee')",
			"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (4210, 4200, 'WHT', 'White')",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (4221, 4210, 1, 'S', 20)",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (4222, 4210, 2, 'M', 20)",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (4223, 4210, 3, 'L', 20)",
			"INSERT INTO BARCODE (CODE, SKUIDX) VALUES ('" + TEE_S + "', 4221)",
			"INSERT INTO BARCODE (CODE, SKUIDX) VALUES ('" + TEE_M + "', 4222)",
			"INSERT INTO DEFAULT_BARCODE (SKUIDX, CODE) VALUES (4221, '" + TEE_S + "')",
			"INSERT INTO DEFAULT_BARCODE (SKUIDX, CODE) VALUES (4222, '" + TEE_M + "')",
			"INSERT INTO CARRIER (CARRIERIDX, TRACKING_URL) VALUES (4400, 'https://track.example/?c={0}')",
			// the D docket: store 402's transfer out of T4300
			"INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND) VALUES (4500, 249, 4002, 'T4300', '00004500', CURRENT_TIMESTAMP)",
			"INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, COST) VALUES (4501, 4500, 4221, -3, 8)",
			"INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, COST) VALUES (4502, 4500, 4222, -2, 8)",
			"INSERT INTO TRANSFERH (TRANSFERHIDX, TRANS_NUMBER, FROM_WIDX, TO_WIDX, CONNUM, CARRIERIDX) VALUES (4300, 'T4300', 4002, 1, 'CN1', 4400)",
			"INSERT INTO TRANSFERH (TRANSFERHIDX, TRANS_NUMBER, FROM_WIDX, TO_WIDX) VALUES (4301, 'T4301', 4002, 4003)",
			"INSERT INTO TRANSFERH (TRANSFERHIDX, TRANS_NUMBER, FROM_WIDX, TO_WIDX, TRANSFER_COMPLETE_FLAG) VALUES (4302, 'T4302', 4002, 1, 1)",
			"INSERT INTO TRANSFERH (TRANSFERHIDX, TRANS_NUMBER, FROM_WIDX, TO_WIDX, TRANSFER_COMPLETE_FLAG) VALUES (4303, 'T4303', 4002, 1, 3)",
			"INSERT INTO TRANSFERH (TRANSFERHIDX, TRANS_NUMBER, FROM_WIDX, TO_WIDX) VALUES (4304, 'T4304', 4002, 1)",
			"INSERT INTO TRANSFERD (TRANSFERHIDX, SKUIDX, QTY, COST) VALUES (4300, 4221, 3, 8)",
			"INSERT INTO TRANSFERD (TRANSFERHIDX, SKUIDX, QTY, COST) VALUES (4300, 4222, 2, 8)",
			"INSERT INTO TRANSFERD (TRANSFERHIDX, SKUIDX, QTY) VALUES (4304, 4221, 1)",
			"INSERT INTO TRANSFERH (TRANSFERHIDX, TRANS_NUMBER, FROM_WIDX, TO_WIDX) VALUES (4900, 'T4900', 4002, 1)",
			"INSERT INTO TRANSFERD (TRANSFERHIDX, SKUIDX, QTY, COST) VALUES (4900, 4221, 3, 8)",
			// T4304 was received here but head office has not had the receipt yet (no Y_TAB row)
			"INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, FROM_WIDX, TRANS_NUMBER, TRAND) VALUES (4510, 250, 1, 4002, 'T4304', CURRENT_TIMESTAMP)",
			"INSERT INTO PORDERH (PORDIDX, PORDNUM, SUPIDX, WHSE) VALUES (4600, '4600', 4100, 1)",
			"INSERT INTO PORDERD (PORDIDX, SKUIDX, QTY, COST) VALUES (4600, 4221, 5, 7.5)",
			"INSERT INTO PORDERD (PORDIDX, SKUIDX, QTY, COST) VALUES (4600, 4222, 1, 7.5)",
			"INSERT INTO SUPPLIER_COST (SUPIDX, SKUIDX, COST) VALUES (4100, 4221, 6.25)",
			"INSERT INTO TRANSFER_ORDERH (SORDIDX, FROM_WIDX, TO_WIDX, TOTQ) VALUES (4800, 4002, 1, 4)",
			"INSERT INTO TRANSFER_ORDERD (SORDIDX, SKUIDX, QTY) VALUES (4800, 4222, 4)",
			"INSERT INTO HO_CARTON (SSCC, TRANS_NUMBER, SKUIDX, QTY) VALUES ('00093000000000004701', 'T4300', 4221, 2)",
			"INSERT INTO HO_CARTON (SSCC, TRANS_NUMBER, SKUIDX, QTY) VALUES ('00093000000000004702', 'T9999', 4221, 1)",
			"INSERT INTO HO_CARTON (SSCC, TRANS_NUMBER, SKUIDX, QTY, DESCRIPTION) VALUES ('00093000000000004703', 'T4300', 4223, 1, 'Tee L')",
			// a reservation waiting for a medium tee
			"INSERT INTO RET_TRANH (VHIDX, TR_TYPE, WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND, RESRVETYPEIDX) VALUES (4700, 614, 1, '00004700', '00004700', CURRENT_TIMESTAMP, 864)",
			"INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, QTY_AVAIL, PRICE) VALUES (4701, 4700, 4222, 1, 0, 20)" };
		// Statements run in array order.
		for (String s : sql)
			TestSupport.exec(s);
	}

	/** Windows opened during a test: handled by the current handler (default: closed); their messages are collected. */
	final List<String> shown = new Vector<>();
	/**
	 * Handler for windows that are not message panes. It is captured when a window opens, so a
	 * later change does not affect a window already seen.
	 */
	Consumer<Window> handler;
	final AWTEventListener closer = e -> {
		// Only window openings are handled; other window events pass by.
		if (e.getID() == WindowEvent.WINDOW_OPENED) {
			Window w = ((WindowEvent) e).getWindow();
			JOptionPane p = TestSupport.find(w, JOptionPane.class);
			// A message pane is recorded by its message text, any other window by its class simple
			// name.
			shown.add(p == null ? w.getClass().getSimpleName() : String.valueOf(p.getMessage()));
			Consumer<Window> h = handler;
			// a little later: a modal dialog shown off the event thread must be waiting before it is closed
			Timer later = new Timer(100, ev -> {
				// Message panes are always disposed unanswered. Other windows go to the handler if
				// one is set, otherwise they are disposed.
				if (h != null && p == null)
					h.accept(w);
				else
					w.dispose();
			});
			// Fires once per opened window.
			later.setRepeats(false);
			later.start();
		}
	};

	@BeforeEach
	void open() {
		// Over-receipt is off at the start of every test; overReceiptIsVetoed turns it on part way
		// through.
		Settings.set("allow.over.receipt", "false");
		Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
		frame = new FrTransferIn(sp);
		frame.setUser(new User(1, 1, "Till Administrator"));
		pa = frame.paTransferIn;
	}

	@AfterEach
	void close() {
		// Clears the loaded transaction before the frame goes away.
		frame.voidTrans(false);
		frame.dispose();
		Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
		// Any window opened outside dialogs stays in shown and fails the test here.
		assertEquals(List.of(), shown, "unexpected dialogs");
	}

	/** Runs r and returns the messages (or dialog class names) of the windows it opened; action answers non-message dialogs. */
	List<String> dialogs(Runnable r, Consumer<Window> action) {
		// Set before running, so windows opened by r are answered.
		handler = action;
		try {
			r.run();
			// Copied before the finally clears the list, so the caller keeps the messages.
			return new Vector<>(shown);
		} finally {
			shown.clear();
			handler = null;
		}
	}

	List<String> dialogs(Runnable r) {
		return dialogs(r, null);
	}

	static String rs(String key) {
		// Expected text for messages whose resource has placeholders 0 and 1, each filled with a
		// line break.
		return MessageFormat.format(StoreParams.res.getString(key), "\n", "\n");
	}

	void scan(String code) {
		// Feeds the code to the frame as a scan would.
		frame.load(code);
	}

	double received(int row) {
		// Column 6 of the style table is the quantity received in this session. Column 4 is the
		// required quantity, 5 the previously received and 7 the cost.
		return ((PosDouble) pa.tblStyles.getValueAt(row, 6)).doubleValue();
	}

	@Test
	void dDocketFillsLinesWithRequiredQuantities() {
		assertTrue(dialogs(() -> scan(DOCKET)).isEmpty());
		assertEquals("T4300", frame.transnum);
		// Loading by docket gives transfer T4300 as type 250, from warehouse 4002.
		assertEquals(250, frame.transType);
		assertEquals(4002, pa.tfWhse.getidx());
		assertEquals(2, pa.tblStyles.getRowCount());
		assertEquals(3, ((PosDouble) pa.tblStyles.getValueAt(0, 4)).doubleValue());
		assertEquals(2, pa.tblStyles.getReqQty(1));
		// The carrier's tracking template with its placeholder replaced by the transfer's CONNUM
		// value, CN1.
		assertEquals("https://track.example/?c=CN1", pa.lFeedBack2.getLink());
		// Direct receipt is disabled while a transfer is loaded, and Receive All is enabled.
		assertFalse(frame.paTransferFoot.bDirect.isEnabled());
		assertTrue(frame.paTransferFoot.bReceiveAll.isEnabled());
	}

	@Test
	void barcodesAndCartonsAddQuantities() {
		scan(DOCKET);
		scan(TEE_S);
		// One scanned tee plus the carton's two gives 3 on the small line; the medium line stays
		// at 0.
		scan("00093000000000004701"); // carton of T4300: two small tees
		assertEquals(3, received(0));
		assertEquals(0, received(1));
		// A good scan clears the barcode field.
		assertEquals("", pa.tfBarcode.getText());
		scan("12345");
		// Either text is accepted for an unknown code.
		assertTrue(pa.tfBarcode.getText().equals(StoreParams.invalidBarcode)
				|| pa.tfBarcode.getText().equals(StoreParams.res.getString("BarcodeInvalid")));
	}

	@Test
	void cartonContentIsChecked() {
		scan(DOCKET);
		// Carton 4702 belongs to T9999, not the loaded T4300.
		List<String> m = dialogs(() -> scan("00093000000000004702"));
		assertEquals(List.of(MessageFormat.format(StoreParams.res.getString("CartonNotOnTrans"), "00093000000000004702")), m);
		assertEquals(StoreParams.cartonContentInvalid, pa.tfBarcode.getText());
		// Carton 4703 holds SKU 4223, which has no barcode row, so the message names its
		// description.
		m = dialogs(() -> scan("00093000000000004703"));
		assertEquals(List.of(MessageFormat.format(StoreParams.res.getString("SkuWithoutBarcode"), "Tee L")), m);
		assertTrue(dialogs(() -> scan("00093000000000009999")).isEmpty()); // unknown carton: no contents
		assertEquals(StoreParams.cartonContentInvalid, pa.tfBarcode.getText());
		// None of the rejected cartons added anything.
		assertEquals(0, received(0));
	}

	@Test
	void transfersThatCannotBeReceivedAreRefused() {
		// T4301 goes to warehouse 4003, not this store, so nothing loads.
		assertEquals(List.of(rs("This_transfer_has")), dialogs(() -> scan("T4301")));
		assertNull(frame.transnum);
		// Completion flags 1 and 3 are refused with the complete and cancelled messages.
		assertEquals(List.of(rs("transfer_complete")), dialogs(() -> scan("T4302")));
		assertEquals(List.of(rs("transfer_cancelled")), dialogs(() -> scan("T4303")));
		assertEquals(StoreParams.invalidTrans, pa.tfBarcode.getText());
		assertEquals(0, pa.tblStyles.getRowCount());
		// A docket that matches no transfer-out row is treated as an invalid barcode.
		scan("D40300009999");
		assertEquals(StoreParams.invalidBarcode, pa.tfBarcode.getText());
	}

	@Test
	void staleLocalReceiptIsReported() {
		// T4304 already has a local receipt (header 4510) but no Y_TAB row, so loading is refused.
		assertEquals(List.of(rs("transfer_not_up_to_date")), dialogs(() -> scan("T4304")));
		assertNull(frame.transnum);
		assertEquals(0, pa.tblStyles.getRowCount());
	}

	@Test
	void overReceiptIsVetoed() {
		scan(DOCKET);
		scan(TEE_M);
		scan(TEE_M);
		// Required is 2 for the medium tee, so the third scan is vetoed and the quantity stays 2.
		assertEquals(List.of(rs("over_receipt")), dialogs(() -> scan(TEE_M)));
		assertEquals(2, received(1));
		// 4 exceeds the 3 required on row 0. The edit is refused and the value goes back to 0,
		// while 3 is then accepted.
		assertEquals(List.of(rs("over_receipt")), dialogs(() -> pa.tblStyles.setValueAt(new PosDouble(4), 0, 6)));
		assertEquals(0, received(0));
		pa.tblStyles.setValueAt(new PosDouble(3), 0, 6);
		assertEquals(3, received(0));
		// With over-receipt allowed, the third medium scan is kept.
		Settings.set("allow.over.receipt", "true");
		assertTrue(dialogs(() -> scan(TEE_M)).isEmpty());
		assertEquals(3, received(1));
	}

	@Test
	void receiveAllAndDeleteLines() {
		scan(DOCKET);
		// Sets each line's received quantity to its required quantity: 3 and 2.
		pa.receiptAll();
		assertEquals(3, received(0));
		assertEquals(2, received(1));
		// Quantity minus original quantity gives 3 + 2 = 5 received in this session.
		assertEquals(3 + 2, pa.tblStyles.getQty() - pa.tblStyles.getOrigQty());
		pa.tblStyles.setRowSelectionInterval(0, 0);
		// Removes the selected small line, leaving only SKU 4222.
		pa.delLines();
		assertEquals(1, pa.tblStyles.getRowCount());
		assertEquals(4222, pa.tblStyles.getStyleLines().get(0).getSkuidx());
	}

	/** Answers CostByLine with the given button and DlgCosting with the cost. */
	static Consumer<Window> costDialogs(String button, String cost) {
		// CostByLine is answered with the given button's resource text, and DlgCosting gets the
		// cost typed in and confirmed. Any other window is disposed.
		return w -> {
			if (w instanceof CostByLine)
				TestSupport.click(w, StoreParams.res.getString(button));
			else if (w instanceof DlgCosting) {
				TestSupport.find(w, JTextField.class).setText(cost);
				((DlgCosting) w).okDialog();
			} else
				w.dispose();
		};
	}

	@Test
	void changeCostOfSelectedOrAllLines() {
		scan(DOCKET);
		// Costs display with four decimals, taken from the transfer's cost of 8.
		assertEquals("8.0000", pa.tblStyles.getValueAt(1, 7));
		pa.tblStyles.setRowSelectionInterval(0, 0);
		// Choosing selected lines changes only row 0 and clears its default flag.
		assertEquals(List.of("CostByLine", "DlgCosting"), dialogs(() -> pa.changeCost(), costDialogs("sel_lines", "12.5")));
		assertEquals("12.5000", pa.tblStyles.getValueAt(0, 7));
		assertEquals("8.0000", pa.tblStyles.getValueAt(1, 7));
		assertFalse(pa.tblStyles.getStyleLines().get(0).getDefault());
		dialogs(() -> pa.changeCost(), costDialogs("apply_all", "3"));
		assertEquals("3.0000", pa.tblStyles.getValueAt(0, 7));
		assertEquals("3.0000", pa.tblStyles.getValueAt(1, 7));
		pa.receiptAll();
		// After applying 3 to all lines, receiving 3 + 2 tees gives a total cost of 5 × 3 = 15.
		assertEquals(15.0, Double.parseDouble(pa.tblStyles.getTotalCost()), 1e-9);
		// Cancel leaves the cost as it was.
		dialogs(() -> pa.changeCost(), costDialogs("Cancel", "9"));
		assertEquals("3.0000", pa.tblStyles.getValueAt(0, 7));
	}

	@Test
	void purchaseOrderTakesSupplierCostsFromHeadOffice() {
		// A P code loads purchase order 4600 as type 251 with supplier 4100.
		scan("P4600");
		assertEquals(251, frame.transType);
		assertEquals(4600, frame.pordidx);
		assertEquals(4100, pa.tfSupplier.getidx());
		// The first cost comes from PORDERD.
		assertEquals("7.5000", pa.tblStyles.getValueAt(0, 7));
		pa.tfSupplier.actionValidate();
		// Validating the supplier replaces the small tee's cost with SUPPLIER_COST 6.25. The
		// medium tee has no supplier cost and keeps 7.5000.
		assertEquals("6.25", pa.tblStyles.getValueAt(0, 7));
		assertEquals("7.5000", pa.tblStyles.getValueAt(1, 7));
	}

	@Test
	void purchaseOrderShowsItsSupplierAndCancelAsksFirst() {
		scan("P4600");
		assertTrue(pa.tfSupplier.isVisible());
		assertFalse(pa.tfWhse.isVisible());
		assertEquals(StoreParams.res.getString("Supplier"), pa.lFrom.getText());
		assertEquals("SUP41", pa.tfSupplier.getText());
		scan(TEE_S);
		// the question is closed unanswered: the order and its scan stay
		assertEquals(List.of(SP.getRS("Void_Trans_Confirm", "P4600")), dialogs(() -> frame.paTransferFoot.bCancel.doClick()));
		assertEquals(4600, frame.pordidx);
		assertEquals(1, received(0));
	}

	/** The transfers of the Transfers pick list. */
	List<String> transferPickList() {
		List<String> l = new Vector<>();
		// The pick dialog's first column is read, then the dialog is disposed without picking.
		dialogs(() -> frame.search(pa.tfTransSearch), w -> {
			JTable t = TestSupport.find(w, JTable.class);
			for (int r = 0; r < t.getRowCount(); r++)
				l.add(String.valueOf(t.getValueAt(r, 0)));
			w.dispose();
		});
		return l;
	}

	@Test
	void transferReceivedInFullIsCompleteAtHeadOffice() {
		scan("T4900");
		// Only 1 of the 3 required is received, so the transfer stays open after the save.
		pa.tblStyles.setValueAt(new PosDouble(1), 0, 6);
		frame.save();
		assertTrue(transferPickList().contains("T4900"));
		assertTrue(dialogs(() -> scan("T4900")).isEmpty(), "a partly received transfer opens");
		// Receive All now fills only the remaining 2, and the second save completes the transfer.
		pa.receiptAll();
		frame.save();
		assertFalse(transferPickList().contains("T4900"));
		assertEquals(List.of(rs("transfer_complete")), dialogs(() -> scan("T4900")));
		assertNull(frame.transnum);
	}

	@Test
	void saveWritesReceiptAndAllocatesToWaitingReservation() throws Exception {
		scan(DOCKET);
		pa.tfDock.setText("DK1");
		scan(TEE_S);
		scan(TEE_M);
		assertTrue(frame.paTransferFoot.bSave.isEnabled());
		// Saving clears the screen, writes a type 250 receipt and frees the transfer lock.
		frame.save();
		assertNull(frame.transnum);
		assertEquals(0, pa.tblStyles.getRowCount());
		long vhidx;
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT VHIDX, FROM_WIDX, DOCKET_NUMBER, TRANSMEMIDX FROM RET_TRANH WHERE TR_TYPE = 250 AND TRANS_NUMBER = 'T4300'")) {
			assertTrue(q.next());
			vhidx = q.getLong(1);
			assertEquals(4002, q.getLong(2));
			assertEquals("DK1", q.getString(3));
			// TRANSMEMIDX is the signed-in user, 1.
			assertEquals(1, q.getLong(4));
			assertFalse(q.next());
		}
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT SKUIDX, QTY, COST FROM RET_TRAND WHERE VHIDX = ? ORDER BY SKUIDX", vhidx)) {
			assertTrue(q.next());
			assertEquals(4221, q.getLong(1));
			assertEquals(1, q.getDouble(2));
			assertEquals(8, q.getDouble(3));
			assertTrue(q.next());
			assertEquals(4222, q.getLong(1));
		}
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT QTY_AVAIL FROM RET_TRAND WHERE VSHIDX = 4701")) {
			assertTrue(q.next());
			assertEquals(1, q.getDouble(1));
		}
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT COUNT(*) FROM TRANS_LOCKS WHERE LOCK_ID = '4002-T4300'")) {
			assertTrue(q.next());
			assertEquals(0, q.getInt(1));
		}
		// loaded again: what was received shows as previously received, and only the rest may be received
		assertTrue(dialogs(() -> scan(DOCKET)).isEmpty());
		assertEquals(1, ((PosDouble) pa.tblStyles.getValueAt(0, 5)).doubleValue());
		pa.receiptAll();
		// Only the remainder is received: 3 − 1 = 2 small and 2 − 1 = 1 medium.
		assertEquals(2, received(0));
		assertEquals(1, received(1));
		frame.voidTrans(false);
		// Removes this receipt so later loads of T4300 start from zero received.
		TestSupport.exec("DELETE FROM RET_TRAND WHERE VHIDX = ?", vhidx);
		TestSupport.exec("DELETE FROM RET_TRANH WHERE VHIDX = ?", vhidx);
	}

	@Test
	void purchaseOrderReceiptCountsAsPreviouslyReceived() throws Exception {
		scan("P4600");
		pa.tblStyles.setValueAt(new PosDouble(2), 0, 6);
		frame.save();
		long vhidx;
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT H.VHIDX, H.TRANS_NUMBER, D.QTY FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX "
				+ "WHERE H.TR_TYPE = 251 AND H.PORDIDX = 4600")) {
			assertTrue(q.next());
			vhidx = q.getLong(1);
			// A purchase order receipt takes the order number as its trans number.
			assertEquals("4600", q.getString(2));
			assertEquals(2, q.getDouble(3));
			assertFalse(q.next());
		}
		scan("P4600");
		assertEquals(2, ((PosDouble) pa.tblStyles.getValueAt(0, 5)).doubleValue());
		// 2 are already received out of 5, so 4 more is an over-receipt.
		assertEquals(List.of(rs("over_receipt")), dialogs(() -> pa.tblStyles.setValueAt(new PosDouble(4), 0, 6)));
		frame.voidTrans(false);
		TestSupport.exec("DELETE FROM RET_TRAND WHERE VHIDX = ?", vhidx);
		TestSupport.exec("DELETE FROM RET_TRANH WHERE VHIDX = ?", vhidx);
	}

	@Test
	void directReceiptFromSupplierWithOnlineCosts() throws Exception {
		// Direct mode is an ad hoc receipt with no transfer loaded.
		frame.direct();
		assertTrue(frame.getAdhoc());
		assertFalse(frame.paTransferFoot.bDirect.isEnabled());
		// The scan is accepted, but saving without a supplier shows only the choose-supplier
		// message.
		assertEquals(List.of(StoreParams.res.getString("TI_Choose_Supplier")), dialogs(() -> {
			scan(TEE_S);
			frame.save();
		}));
		pa.tfSupplier.setAll(4100, "SUP41", "Tee Makers");
		// Receipt costing is on only for this scan and restored in finally. The scan takes the
		// supplier's 6.25.
		sp.bRecptCost = true;
		try {
			scan(TEE_S);
		} finally {
			sp.bRecptCost = false;
		}
		// Both small-tee scans count: the one made before the supplier was set and this one.
		assertEquals(2, received(0));
		assertEquals("6.2500", pa.tblStyles.getValueAt(0, 7));
		frame.save();
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT H.VHIDX, H.FROM_WIDX, D.QTY, D.COST FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX "
				+ "WHERE H.TR_TYPE = 248 AND H.FROM_WIDX = 4100")) {
			assertTrue(q.next());
			assertEquals(2, q.getDouble(3));
			assertEquals(6.25, q.getDouble(4));
			TestSupport.exec("DELETE FROM RET_TRAND WHERE VHIDX = ?", q.getLong(1));
			TestSupport.exec("DELETE FROM RET_TRANH WHERE VHIDX = ?", q.getLong(1));
		}
	}

	static List<String> codes(long cache, String where) throws Exception {
		List<String> l = new Vector<>();
		// Keeps only codes of this test's data from column 1, so rows left by other tests do not
		// affect the counts.
		for (Object[] r : sp.cacher.search(sp.iconn, cache, where, "", false))
			if (String.valueOf(r[1]).matches("(T43|P46|O48|SUP4).*"))
				l.add(String.valueOf(r[1]));
		return l;
	}

	@Test
	void searchCachesAndTransferOrders() throws Exception {
		String open = "H.\"ACTIVE\" = 1 AND NVL(H.TRANSFER_COMPLETE_FLAG, 0) = 0 AND H.TO_WIDX = 1";
		// T4302 and T4303 carry completion flags and T4301 goes elsewhere. T4900 falls outside the
		// T43 filter, so its state does not matter here.
		assertEquals(List.of("T4300", "T4304"), codes(662, open));
		assertEquals(List.of("P4600"), codes(1082, "P.WHSE = 1"));
		assertEquals(List.of(), codes(1510, "P.WHSE = 1"));
		assertEquals(List.of("O4800"), codes(1474, "AND H.TOTQ + H.totpack > 0 AND WH.WIDX = 1"));
		assertEquals(List.of("SUP41"), codes(694, "SR.\"ACTIVE\" = 1"));
		assertEquals(1, sp.cacher.search(null, 985, "1=1", "syd", false).size());
		scan("O4800");
		// A transfer order loads as type 1 with 4 required, and saving stays disabled.
		assertEquals(1, frame.transType);
		assertEquals("O4800", frame.transnum);
		assertEquals(4, pa.tblStyles.getReqQty());
		assertFalse(frame.paTransferFoot.bSave.isEnabled());
	}

	@Test
	void transferSearchLoadsThePickedTransfer() {
		// Selects the row for T4300 in the pick list and confirms it.
		List<String> shown = dialogs(() -> frame.search(pa.tfTransSearch), w -> {
			JTable t = TestSupport.find(w, JTable.class);
			for (int r = 0; r < t.getRowCount(); r++)
				if ("T4300".equals(t.getValueAt(r, 0)))
					t.setRowSelectionInterval(r, r);
			TestSupport.click(w, StoreParams.res.getString("OK"));
		});
		assertEquals(1, shown.size());
		assertEquals("T4300", frame.transnum);
		assertEquals(2, pa.tblStyles.getRowCount());
	}

	@Test
	void productSearchPicksStyleThenSizeAndAddsTheLine() throws Exception {
		frame.direct();
		pa.tfBarcode.setText("TI-TEE");
		// The same handler answers both pick lists: the style list first, then the sizes, where it
		// selects the row whose first column is M.
		List<String> shown = dialogs(() -> pa.tfBarcode.actionSearch(), w -> {
			JTable t = TestSupport.find(w, JTable.class);
			for (int r = 0; r < t.getRowCount(); r++)
				if ("M".equals(t.getValueAt(r, 0)))
					t.setRowSelectionInterval(r, r);
			TestSupport.click(w, StoreParams.res.getString("OK"));
		});
		// An empty invokeAndWait lets the event thread process the queued barcode before the table
		// is checked.
		SwingUtilities.invokeAndWait(() -> { }); // the picked barcode is processed on the event thread
		assertEquals(List.of("PickDialog", "PickDialog"), shown, "style list, then the sizes of its one colour");
		assertEquals(1, pa.tblStyles.getRowCount());
		// The chosen size, M, is added as SKU 4222 with 1 received.
		assertEquals(4222, ((StyleLine) pa.tblStyles.getItemAt(0)).getSkuidx());
		assertEquals(1, received(0));
	}
}
