/*
 * Tests the sale screen FrSales and the automatic reservation classes against rows seeded once in
 * setUp. A test queues a handler for the next dialog with onWindow and then calls a screen method
 * through onEdt on the event thread. An assertion that fails inside a handler is parked in
 * failure, and onEdt rethrows it, so a dialog check only counts once the onEdt call that opened
 * the dialog returns. Outcomes are read back with column and by counting receipt and label files
 * written since the test began. All tests share one FrSales and the seeded data, so each test
 * resets the user and sale lines it depends on.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.custorder.DeliveryInfo.DeliveryOptions;
import jpos.reservation.auto.ReAssignReservation;
import jpos.reservation.auto.RetReasonReservation;
import jpos.reservation.model.ResvTranDetail;
import jpos.reservation.model.ResvTranHeader;
import jpos.ui.TouchList;

/** The sale screen's dialogs and the automatic reservations (reassigned orders, returns). */
class FrSalesTest {
	/**
	 * Store parameters from TestSupport.init; column and returnLines query through its connection.
	 */
	static StoreParams sp;
	/**
	 * Single screen shared by every test; tests call voidTrans and setUser to put it in the state
	 * they need.
	 */
	static FrSales fr;
	/**
	 * Latest throwable caught inside a window handler; onEdt rethrows it and clears it.
	 */
	static Throwable failure;

	@BeforeAll
	static void setUp() throws Exception {
		sp = TestSupport.init();
		// hoLine arguments are line key, order, SKU, quantity, packed, price, stocked flag and
		// sequence. For example, hoLine(61001, 6100, 6001, 3, 1, 50, 1, 1) is a stocked shirt line
		// with 3 ordered, 1 packed and a gross of 3 × 50 = 150. REFCODE 6466 is inactive, so it
		// must stay out of the reservation type list.
		String[] rows = {
			"INSERT INTO MEMBER (MEMIDX, PERIDX, MEMFULL, LOGIN, PASSWORD, \"ACTIVE\") VALUES (6001, 1, 'Clerk Six', 'clerk6', 'x', 1)",
			"INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (6466, 466, 'AAX', 'Old type', 0)",
			"INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION, STKFLAG) VALUES (6001, 'S6001', 'Linen shirt', 1)",
			"INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION, STKFLAG) VALUES (6002, 'GIFTBOX', 'Gift box', 0)",
			"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (6001, 6001, 'NVY', 'Navy')",
			"INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (6002, 6002, 'NA', '')",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (6001, 6001, 2, 'M', 50)",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (6003, 6001, 3, 'L', 40)",
			"INSERT INTO SKU (SKUIDX, CLRIDX, SIZESEQ, SIZECODE, PRICE) VALUES (6002, 6002, 1, 'OS', 10)",
			"INSERT INTO STOCK (SKUIDX, WIDX, QTY) VALUES (6001, 1, 4)",
			// reassign reasons (group 462): NOS maps to type 864 (docket and label), DMG maps to nothing
			"INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (6201, 462, 'DMG', 'Damaged', 1)",
			"INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (6202, 462, 'NOS', 'No stock', 1)",
			"INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (6203, 462, 'OLD', 'Old reason', 0)",
			"INSERT INTO RESV_REASSIGNMENT (RESVTYPE, REASSIGN_REASON, \"ACTIVE\") VALUES (864, 6202, 1)",
			"INSERT INTO RESV_REASSIGNMENT (RESVTYPE, REASSIGN_REASON, \"ACTIVE\") VALUES (865, 6201, 0)",
			// return reasons: 6301 -> 865, 6302 -> 866, 6303 unmapped
			"INSERT INTO RESV_RETURN (RESVTYPE, RET_REASON, \"ACTIVE\") VALUES (865, 6301, 1)",
			"INSERT INTO RESV_RETURN (RESVTYPE, RET_REASON, \"ACTIVE\") VALUES (866, 6302, 1)",
			// head office: order 6100 for this store; lines: 3 shirts (1 packed), a non-stock gift box, 1 packed shirt
			hoOrder(6100, 1, "2024-03-05 14:05:09"), hoOrder(6110, 1, "2024-01-07 00:30:05"),
			hoOrder(6120, 1, "2024-02-01 09:00:00"), hoOrder(6130, 2, "2024-02-01 09:00:00"),
			hoLine(61001, 6100, 6001, 3, 1, 50, 1, 1), hoLine(61002, 6100, 6002, 1, 0, 10, 0, 2), hoLine(61003, 6100, 6003, 1, 1, 40, 1, 3),
			hoLine(61101, 6110, 6001, 1, 0, 50, 1, 1),
			hoOrder(6140, 1, "2024-02-01 09:00:00"), hoLine(61401, 6140, 6001, 1, 0, 50, 1, 1),
			// a saved return (store): three reasons, one line without reason
			"INSERT INTO RET_TRANH (VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND, SREPIDX, MEMBER_GENERATEDIDX, TILL_NUMBER,"
					+ " STAFF_SALE_FLAG, COMPLETE, SALE_DATE, TILL_BALANCE_TYPE) VALUES (6400, 1, 1, 1, '00006400', '00006400', CURRENT_TIMESTAMP, 3, 1, '1', 0, 1, CURRENT_TIMESTAMP, 1)",
			retLine(64001, 6001, -1, 50, 6301), retLine(64002, 6003, -2, 40, 6302), retLine(64003, 6002, -1, 10, 6303), retLine(64004, 6001, -1, 50, null) };
		// Statements run one by one in array order.
		for (String r : rows)
			TestSupport.exec(r);
		// hoOrder always writes a NULL country, so order 6110 gets REF1 and country here;
		// headerFieldsComeFromTheHeadOfficeXml reads them back.
		TestSupport.exec("UPDATE HO_CUSTORDER_H SET REF1 = 7, COUNTRY_CODE = 'NZ' WHERE VHIDX = 6110");
		// The screen is built once, after all the seed rows exist.
		fr = new FrSales(sp);
	}

	/**
	 * Head office order header with TR_TYPE 2, from warehouse 9, sales rep 5 and till balance type
	 * 2. The docket is "0000" plus vhidx and the trans number is "W" plus vhidx (6100 gives
	 * 00006100 and W6100). The same text fills both SALE_DATE and TRAND.
	 */
	static String hoOrder(long vhidx, long widx, String saleDate) {
		return "INSERT INTO HO_CUSTORDER_H (VHIDX, TR_TYPE, WIDX, FROM_WIDX, SREPIDX, DOCKET_NUMBER, TRANS_NUMBER, MEMBER_GENERATEDIDX,"
				+ " STAFF_SALE_FLAG, TILL_NUMBER, TRAND, COUNTRY_CODE, TRANSMEMIDX, TRANSSREPIDX, SALE_DATE, TILL_BALANCE_TYPE) VALUES ("
				+ vhidx + ", 2, " + widx + ", 9, 5, '0000" + vhidx + "', 'W" + vhidx + "', 1, 0, 'W1', '" + saleDate + "', NULL, 1, 5, '" + saleDate + "', 2)";
	}

	static String hoLine(long vshidx, long vhidx, long sku, int qty, int packed, int price, int stk, int seq) {
		return "INSERT INTO HO_CUSTORDER_D (VSHIDX, VHIDX, SKUIDX, QTY, PACKED, PRICE, ORIG_PRICE, GROSS, NET, SREPIDX, LINE_CODE, LINE_TYPE,"
				+ " SEQUENCE_NUMBER, STKFLAG, TAXPER, FROM_WIDX, WIDX) VALUES (" + vshidx + ", " + vhidx + ", " + sku + ", " + qty + ", " + packed
				+ ", " + price + ", " + price + ", " + qty * price + ", " + qty * price + ", 5, 'S', 1, " + seq + ", " + stk + ", 10, 9, 1)";
	}

	/**
	 * Return line of header 6400, whose quantity is passed in already negative (qty -2 at price 40
	 * gives gross -80). The sequence is vshidx minus 64000, so 64002 gets 2. A null reason
	 * concatenates as the text null, which SQL reads as NULL.
	 */
	static String retLine(long vshidx, long sku, int qty, int price, Integer reason) {
		return "INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, GROSS, NET, PRICE, ORIG_PRICE, LINE_CODE, LINE_TYPE, SEQUENCE_NUMBER, STKFLAG,"
				+ " TAXPER, \"ACTIVE\", SREPIDX, RET_REASIDX) VALUES (" + vshidx + ", 6400, " + sku + ", " + qty + ", " + qty * price + ", "
				+ qty * price + ", " + price + ", " + price + ", 'R', 1, " + (vshidx - 64000) + ", 1, 10, 1, 3, " + reason + ")";
	}

	/** Runs action on the next window; whatever happens, the window is closed afterwards. */
	static void onWindow(Consumer<Window> action) {
		// Registers the wrapper with TestSupport.onDialog, so the action runs when the dialog
		// appears and not now.
		TestSupport.onDialog(w -> {
			try {
				action.accept(w);
			} catch (Throwable t) {
				// Catching here keeps a failed assertion from being lost inside the dialog's own
				// call; onEdt reports it later.
				failure = t;
			} finally {
				// Disposing even after a failure ends the modal dialog, so the blocked screen
				// method can return.
				w.dispose();
			}
		});
	}

	/** Runs a screen action on the event thread (as a button would) and rethrows what failed in the window actions. */
	static boolean onEdt(java.util.function.BooleanSupplier action) throws Throwable {
		// A one-element array lets the lambda hand its result out.
		boolean[] result = new boolean[1];
		// invokeAndWait returns only after the action and any modal dialogs it opened have
		// finished, so the handlers have already run.
		SwingUtilities.invokeAndWait(() -> result[0] = action.getAsBoolean());
		// Read and cleared together, so a failure is reported once and never leaks into the next
		// test.
		Throwable t = failure;
		failure = null;
		if (t != null)
			throw t;
		return result[0];
	}

	/**
	 * Depth-first, in component order, without descending into a JTable. Callers rely on this
	 * order when they take index 0 and 1.
	 */
	static List<JTable> tables(Container c, List<JTable> found) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTable)
				found.add((JTable) child);
			else if (child instanceof Container)
				tables((Container) child, found);
		}
		return found;
	}

	/**
	 * Returns the first column of each row as text, with args bound to the ? markers in order. An
	 * empty result gives an empty list.
	 */
	static List<String> column(String sql, Object... args) throws Exception {
		List<String> values = new ArrayList<>();
		try (SqlQuery q = new SqlQuery(sp.conn, sql, args)) {
			while (q.next())
				values.add(q.getString(1));
		}
		return values;
	}

	/**
	 * Allows one second before since to tolerate coarse file timestamps. A missing directory makes
	 * listFiles return null, which counts as 0.
	 */
	static int newFiles(File dir, long since, String part) {
		File[] files = dir.listFiles(f -> f.lastModified() >= since - 1000 && f.getName().contains(part));
		return files == null ? 0 : files.length;
	}

	@Test
	void reservationTypeChoiceGoesIntoTheHandler() throws Throwable {
		// Mandatory notes make OK with an empty note fail, and the test checks that refusal.
		Settings.set("resv.notes.mandatory", "true");
		List<String> listed = new ArrayList<>();
		boolean[] refused = new boolean[1];
		onWindow(w -> {
			TouchList<?> list = TestSupport.find((Container) w, TouchList.class);
			for (int i = 0; i < list.getModel().getSize(); i++)
				listed.add(((Reference) list.getModel().getElementAt(i)).getCode());
			// Queued before the first OK so it catches the message that refuses the empty note.
			onWindow(m -> assertNotNull(TestSupport.find((Container) m, JOptionPane.class)));
			TestSupport.click(w, StoreParams.res.getString("OK"));
			// A window still visible after OK means the choice was refused.
			refused[0] = w.isVisible();
			list.setSelectedIndex(listed.indexOf("HOLD"));
			TestSupport.find((Container) w, MLengthTextArea.class).setText("Keep until Friday");
			TestSupport.click(w, StoreParams.res.getString("OK"));
		});
		try {
			assertTrue(onEdt(fr::chooseReservationType));
		} finally {
			// Restored in finally so later tests run with notes optional even if the assertion
			// fails.
			Settings.set("resv.notes.mandatory", "false");
		}
		// The list must equal the active codes of group 466 in code order, which leaves out the
		// inactive AAX.
		assertEquals(column("SELECT CODE FROM REFCODE WHERE RGIDX = 466 AND \"ACTIVE\" = 1 ORDER BY CODE"), listed);
		assertTrue(refused[0], "empty notes are refused while notes are mandatory");
		assertEquals("865", fr.getResvHandler().getReservationTypeIdx());
		assertEquals("Keep until Friday", fr.getResvHandler().getReservationNote());
	}

	@Test
	void deliveryNeedsRight11170AndSplitNeedsTwoStockedItems() throws Throwable {
		// Clears earlier sale lines so the stocked count comes only from the two lines added next.
		fr.voidTrans(false);
		fr.getSaleLines().add(new StyleLine(6001, 1, sp, false));
		// GIFTBOX has STKFLAG 0, so only the shirt counts and getStockedItemCount gives 1.0.
		fr.getSaleLines().add(new StyleLine(6002, 1, sp, false));
		fr.setUser(new User(6001, 1, "Clerk Six"));
		boolean[] state = new boolean[3];
		String[] shown = new String[1];
		onWindow(w -> {
			state[0] = isSplitEnabled(w);
			// The first Delivery click opens a prompt. This handler closes it unanswered after
			// queuing a handler that records the message shown next.
			onWindow(prompt -> onWindow(m -> shown[0] = (String) TestSupport.find((Container) m, JOptionPane.class).getMessage()));
			TestSupport.click(w, SP.getRS("NewOrderType_Delivery"));
			state[1] = w.isVisible() && fr.getDeliveryInfo().getDeliveryOption() == DeliveryOptions.CUSTOMER_PICKUP;
			// Switching to the administrator lets the second click through, and the options window
			// then closes.
			fr.setUser(new User(1, 1, "Till Administrator"));
			TestSupport.click(w, SP.getRS("NewOrderType_Delivery"));
			state[2] = w.isVisible();
		});
		assertTrue(onEdt(fr::chooseDeliveryOptions));
		assertEquals(1.0, fr.getStockedItemCount());
		assertFalse(state[0], "split is disabled for one stocked item");
		assertTrue(state[1], "delivery is refused without right 11170");
		assertEquals(SP.getRS("no_security"), shown[0]);
		assertFalse(state[2]);
		assertEquals(DeliveryOptions.DELIVERY, fr.getDeliveryInfo().getDeliveryOption());
	}

	@Test
	void deliveryOptionsAskForSignInFirst() throws Throwable {
		// With no user, the screen opens a sign-in dialog and chooseDeliveryOptions returns false.
		fr.setUser(null);
		Window[] shown = new Window[1];
		onWindow(w -> shown[0] = w);
		assertFalse(onEdt(fr::chooseDeliveryOptions));
		assertTrue(shown[0] instanceof PaHead.SignInDialog);
	}

	@Test
	void reassignAfterAnOverrideSendsTheSignedInClerk() throws Throwable {
		fr.voidTrans(false);
		fr.setUser(new User(6001, 1, "Clerk Six"));
		onWindow(w -> {
			// The clerk's Delivery click opens a prompt answered with admin credentials, so the
			// option is chosen under an override.
			onWindow(prompt -> {
				TestSupport.find((Container) prompt, JTextField.class).setText("admin");
				TestSupport.find((Container) prompt, JPasswordField.class).setText("admin");
				TestSupport.click(prompt, "OK");
			});
			TestSupport.click(w, SP.getRS("NewOrderType_Delivery"));
		});
		assertTrue(onEdt(fr::chooseDeliveryOptions));
		onWindow(w -> {
			// The reason list takes its first entry and OK.
			onWindow(r -> {
				TestSupport.find((Container) r, TouchList.class).setSelectedIndex(0);
				TestSupport.click(r, StoreParams.res.getString("OK"));
			});
			TestSupport.click(w, StoreParams.res.getString("Reassign"));
		});
		assertTrue(onEdt(() -> fr.reassignOrder(6140)));
		// REJECT_MEMIDX must hold the clerk signed in (6001), not the account used for the
		// override.
		assertEquals(List.of("6001"), column("SELECT REJECT_MEMIDX FROM HO_CUSTORDER_H WHERE VHIDX = 6140"));
	}

	/**
	 * Looks for the button labelled with the Split resource text. It returns false when no such
	 * button exists.
	 */
	static boolean isSplitEnabled(Window w) {
		List<javax.swing.AbstractButton> found = new ArrayList<>();
		collectButtons(w, found);
		for (javax.swing.AbstractButton b : found)
			if (SP.getRS("NewOrderType_Split").equals(b.getText()))
				return b.isEnabled();
		return false;
	}

	/**
	 * AbstractButton is itself a Container, so the walk also descends into buttons and, unlike
	 * tables, adds and recurses for the same child.
	 */
	static void collectButtons(Container c, List<javax.swing.AbstractButton> found) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.AbstractButton)
				found.add((javax.swing.AbstractButton) child);
			if (child instanceof Container)
				collectButtons((Container) child, found);
		}
	}

	@Test
	void reassignRejectsAtHeadOfficeAndReservesTheOrder() throws Throwable {
		fr.setUser(new User(1, 1, "Till Administrator"));
		// Start time for the receipt and label file checks further down.
		long start = System.currentTimeMillis();
		Object[][] grid = new Object[2][];
		List<String> reasons = new ArrayList<>();
		boolean[] refused = new boolean[1];
		onWindow(w -> {
			List<JTable> t = tables(w, new ArrayList<>());
			JTable lines = t.get(0);
			// Order 6100 has three lines. The first has 3 − 1 packed = 2 to pack; the gift box is
			// not stocked; the last line is fully packed. That leaves a single row.
			assertEquals(1, lines.getRowCount(), "only stocked lines still to pack");
			grid[0] = new Object[] { lines.getValueAt(0, 0), lines.getValueAt(0, 1), lines.getValueAt(0, 2), ((PosDouble) lines.getValueAt(0, 3)).doubleValue() };
			grid[1] = new Object[] { ((PosDouble) t.get(1).getValueAt(0, 3)).doubleValue() };
			onWindow(r -> {
				TouchList<?> list = TestSupport.find((Container) r, TouchList.class);
				for (int i = 0; i < list.getModel().getSize(); i++)
					reasons.add(((Reference) list.getModel().getElementAt(i)).getCode());
				TestSupport.click(r, StoreParams.res.getString("OK"));
				refused[0] = r.isVisible();
				// NOS is chosen only after the first OK with no reason was refused.
				list.setSelectedIndex(reasons.indexOf("NOS"));
				TestSupport.find((Container) r, MLengthTextArea.class).setText("Out of stock here");
				TestSupport.click(r, StoreParams.res.getString("OK"));
			});
			TestSupport.click(w, StoreParams.res.getString("Reassign"));
		});
		assertTrue(onEdt(() -> fr.reassignOrder(6100)));
		// Row 0 holds the description, the 2 still to pack, the store stock of 4 from STOCK and
		// the price of 50.
		assertArrayEquals(new Object[] { "S6001 Linen shirt Navy M", 2, 4, 50.0 }, grid[0]);
		assertEquals(50.0, grid[1][0]);
		// DMG is listed although its RESV_REASSIGNMENT row is inactive; OLD is left out because
		// its REFCODE is inactive.
		assertTrue(reasons.containsAll(List.of("DMG", "NOS")) && !reasons.contains("OLD"));
		assertTrue(refused[0], "OK without a reason is refused");
		// REJECT_MEMIDX is 1 because the administrator is the user here.
		assertEquals(List.of("REJECTED 6202 Out of stock here 1"),
				column("SELECT STATUS || ' ' || REJECT_REASON || ' ' || REJECT_NOTES || ' ' || REJECT_MEMIDX FROM HO_CUSTORDER_H WHERE VHIDX = 6100"));
		// The reject detail carries the unpacked quantity of 2, not the ordered 3.
		assertEquals(List.of("6001 2"), column("SELECT SKUIDX || ' ' || CAST(QTY AS INTEGER) FROM HO_CUSTORDER_REJECT_D WHERE VHIDX = 6100"));
		// the reservation: type 864, the order's outstanding stocked line, complete, note from the template
		String note = "D001" + "00006100 - (Auto Reserved due to Re-assignment)";
		// Exactly one complete reservation of type 864 must carry the note built from docket
		// 00006100.
		List<String> resv = column("SELECT VHIDX || ' ' || DOCKET_NUMBER FROM RET_TRANH WHERE RESERVE_NOTES = ? AND RESRVETYPEIDX = 864 AND TR_TYPE = 614 AND COMPLETE = 1", note);
		assertEquals(1, resv.size());
		String vhidx = resv.get(0).split(" ")[0], docket = resv.get(0).split(" ")[1];
		// Gross is 2 × 50 = 100, and sales rep 5 comes from the head office line.
		assertEquals(List.of("6001 2 100 5"), column("SELECT SKUIDX || ' ' || CAST(QTY AS INTEGER) || ' ' || CAST(GROSS AS INTEGER) || ' ' || SREPIDX FROM RET_TRAND WHERE VHIDX = ?", vhidx));
		// The reservation keeps the head office order's sale date instead of the current time.
		assertEquals(List.of("2024-03-05 14:05:09.0000"), column("SELECT CAST(SALE_DATE AS VARCHAR(30)) FROM RET_TRANH WHERE VHIDX = ?", vhidx));
		// The docket file name contains the new reservation's docket number.
		assertEquals(1, newFiles(new File(Settings.get("receipt.path")), start, "docket_001" + docket + "_store_"));
		File[] labels = new File(Settings.get("label.path")).listFiles(f -> f.lastModified() >= start - 1000);
		boolean labelWritten = false;
		// Each label written since start is scanned for the docket and for the RES text.
		for (File f : labels)
			labelWritten |= Files.readString(f.toPath()).contains("^FDD001" + docket + "^FS") && Files.readString(f.toPath()).contains("^FDRES^FS");
		assertTrue(labelWritten, "label with code RES");
		// the order is gone from the store's list now
		Element skus = sp.OnlineQueryProvider.getOnlineQuery("transaction_skus", "6100").getXML();
		assertEquals(0, skus.getChildren().size());
	}

	@Test
	void returnWithTwoMappedReasonsGivesTwoReservationsWithNegatedLines() throws Throwable {
		TestSupport.exec("UPDATE RET_TRAND SET TAXPER = 12.5, ORIG_PRICE = 54.95 WHERE VSHIDX = 64001");
		new RetReasonReservation(fr).executeReservation(returnLines(6400));
		String note = "D001" + "00006400 - (Auto Reserved due to Return)";
		assertEquals(List.of("865", "866"), column("SELECT RESRVETYPEIDX FROM RET_TRANH WHERE RESERVE_NOTES = ? AND COMPLETE = 1 ORDER BY RESRVETYPEIDX", note));
		String lines = "SELECT D.SKUIDX || ' ' || CAST(D.QTY AS INTEGER) || ' ' || CAST(D.GROSS AS INTEGER) || ' ' || CAST(D.NET AS INTEGER) || ' ' || CAST(D.PRICE AS INTEGER)"
				+ " FROM RET_TRAND D JOIN RET_TRANH H ON H.VHIDX = D.VHIDX WHERE H.RESERVE_NOTES = ? AND H.RESRVETYPEIDX = ?";
		// The return quantity −1 is negated to 1, with gross, net and price of 50.
		assertEquals(List.of("6001 1 50 50 50"), column(lines, note, 865));
		// −2 at 40 becomes quantity 2 with gross and net of 80.
		assertEquals(List.of("6003 2 80 80 40"), column(lines, note, 866));
		assertEquals(List.of("12.5000 54.9500"), column("SELECT D.TAXPER || ' ' || D.ORIG_PRICE FROM RET_TRAND D"
				+ " JOIN RET_TRANH H ON H.VHIDX = D.VHIDX WHERE H.RESERVE_NOTES = ? AND H.RESRVETYPEIDX = 865", note));
	}

	@Test
	void aFailedLineCopyLeavesItsTypeAndGoesOnWithTheNext() throws Exception {
		// Copy of return 6400 under a new header 6410, with line keys raised by 100.
		TestSupport.exec("INSERT INTO RET_TRANH (VHIDX, TR_TYPE, \"ACTIVE\", WIDX, TRANS_NUMBER, DOCKET_NUMBER, TRAND, SREPIDX, MEMBER_GENERATEDIDX,"
				+ " TILL_NUMBER, STAFF_SALE_FLAG, COMPLETE, SALE_DATE, TILL_BALANCE_TYPE) SELECT 6410, TR_TYPE, \"ACTIVE\", WIDX, '00006410',"
				+ " '00006410', TRAND, SREPIDX, MEMBER_GENERATEDIDX, TILL_NUMBER, STAFF_SALE_FLAG, COMPLETE, SALE_DATE, TILL_BALANCE_TYPE FROM RET_TRANH WHERE VHIDX = 6400");
		TestSupport.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX, SKUIDX, QTY, GROSS, NET, PRICE, LINE_CODE, LINE_TYPE, SEQUENCE_NUMBER, \"ACTIVE\","
				+ " RET_REASIDX) SELECT VSHIDX + 100, 6410, SKUIDX, QTY, GROSS, NET, PRICE, LINE_CODE, LINE_TYPE, SEQUENCE_NUMBER, 1, RET_REASIDX"
				+ " FROM RET_TRAND WHERE VHIDX = 6400");
		// the next line key is already taken, so the first type's copy fails
		TestSupport.exec("INSERT INTO RET_TRAND (VSHIDX, VHIDX) SELECT GEN_ID(XRET_TRAND, 0) + 1, 0 FROM RDB$DATABASE");
		new RetReasonReservation(fr).executeReservation(returnLines(6410));
		// Of the two mapped types, only the one whose line copy succeeds leaves a complete
		// reservation.
		assertEquals(1, column("SELECT VHIDX FROM RET_TRANH WHERE RESERVE_NOTES = ? AND COMPLETE = 1", "D001" + "00006410 - (Auto Reserved due to Return)").size());
		// The save flag is not left set after the failed copy.
		assertFalse(sp.bDoingNewSave);
	}

	/** The reason-carrying lines of a return, as the sale screen hands them to RetReasonReservation. */
	static List<ResvTranDetail> returnLines(int vhidx) throws Exception {
		List<ResvTranDetail> lines = new ArrayList<>();
		try (SqlQuery sql = new SqlQuery(sp.conn, "SELECT VSHIDX, SKUIDX, SEQUENCE_NUMBER, RET_REASIDX, QTY FROM RET_TRAND "
				+ "WHERE VHIDX = ? AND RET_REASIDX IS NOT NULL ORDER BY SEQUENCE_NUMBER", vhidx)) {
			while (sql.next()) {
				ResvTranDetail d = new ResvTranDetail();
				d.setVhidx(vhidx);
				d.setVshidx(sql.getInt(1));
				d.setSkuidx(sql.getInt(2));
				d.setSequenceNumber(sql.getInt(3));
				d.setRetReasidx(sql.getInt(4));
				d.setQty(java.math.BigDecimal.valueOf(sql.getDouble(5)));
				d.setActive(1);
				lines.add(d);
			}
		}
		return lines;
	}

	@Test
	void headerFieldsComeFromTheHeadOfficeXml() {
		Element reply = sp.OnlineQueryProvider.getOnlineQuery("reassign_custorder_header", "6110").getXML();
		// The first child of the reply is parsed as the header of order 6110.
		ResvTranHeader h = new ResvTranHeader((Element) reply.getChildren().get(0));
		assertEquals(Timestamp.valueOf("2024-01-07 00:30:05"), h.getSaleDate(), "12 AM is hour 0");
		assertEquals(Timestamp.valueOf("2024-01-07 00:30:05"), h.getTrand());
		// Values traced from hoOrder(6110): docket 0000 + 6110, sales rep 5, from warehouse 9,
		// till balance type 2. REF1 7 and NZ come from the update in setUp.
		assertEquals("00006110", h.getDocketNumber());
		assertEquals(5, h.getSrepidx());
		assertEquals(9, h.getFromWidx());
		assertEquals("7", h.getRef1());
		assertEquals("", h.getRef2(), "empty references are sent as empty text");
		assertEquals("NZ", h.getCountryCode());
		assertEquals(2, h.getTillBalanceType());
		assertEquals(1, h.getActive());
	}

	@Test
	void unmappedOrInactiveReasonReservesNothing() throws Exception {
		Element reply = sp.OnlineQueryProvider.getOnlineQuery("reassign_custorder_header", "6110").getXML();
		String count = "SELECT COUNT(*) FROM RET_TRANH";
		List<String> before = column(count);
		// Reason 6201 (DMG) has only an inactive mapping, so no reservation type applies.
		ReAssignReservation r = new ReAssignReservation(fr, 6201);
		r.setTranH(new ResvTranHeader((Element) reply.getChildren().get(0)));
		// With an empty line list and no usable type, the RET_TRANH row count must not change.
		r.executeReservation(new Vector<>());
		assertEquals(before, column(count));
	}

	@Test
	void headOfficeRejectsAnOrderOnceAndOnlyForItsStore() {
		Map<String, Object> payload = new HashMap<>();
		// The vhidx and memidx values are Longs, and the reason fields are StringBuffers.
		payload.put("vhidx", 6120L);
		payload.put("memidx", 1L);
		payload.put("widx", sp.getStoreIdx());
		payload.put("reason_rcidx", new StringBuffer("6201"));
		payload.put("reason_notes", new StringBuffer());
		payload.put("products", new Vector<>());
		// Order 6120 belongs to store 1 and is still open, so the first reject succeeds.
		assertTrue(fr.rejectCustOrder(payload));
		assertFalse(fr.rejectCustOrder(payload), "already rejected");
		assertEquals(SP.getRS("Order_Not_Rejected", "already_rejected"), fr.getStatusMsg());
		payload.put("vhidx", 6130L);
		// Order 6130 was created for warehouse 2, not this store.
		assertFalse(fr.rejectCustOrder(payload), "the order belongs to another store");
	}
}
