/*
 * Exercises ScanPackTableModel against StyleLines built on three seeded styles. Each style has one
 * colour and one size M SKU whose index equals the style index. populate expands every line into
 * one row per unit and drops or keeps the non-stock gift wrap depending on the mode. Packing, pick
 * up and cancelling are then driven through packSku, the bulk methods and setValueAt. Totals are
 * read from the model and quantities from the StyleLines, which the model writes back into. Each
 * test builds a fresh order so quantities don't carry over between tests.
 */
package jpos.custorder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.SP;
import jpos.StyleLine;
import jpos.TestSupport;
import jpos.custorder.DeliveryInfo.DeliveryOptions;
import jpos.custorder.scanpack.ScanPackResult;
import jpos.custorder.scanpack.ScanPackTableModel;

/** Packing and cancelling customer order lines through ScanPackTableModel on real StyleLines. */
class ScanPackTableModelTest {
	/**
	 * Each constant equals the STYLEIDX, CLRIDX and SKUIDX seeded below, so the same number serves
	 * as a style for StyleLine and as a SKU for packSku.
	 */
	static final long SHIRT = 7101, CAP = 7102, GIFT_WRAP = 7103;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		TestSupport.exec("INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION, STKFLAG) VALUES (7101, 'SH1', 'Linen shirt', 1)");
		TestSupport.exec("INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION, STKFLAG) VALUES (7102, 'CP1', 'Cap', 1)");
		// STKFLAG 0 makes gift wrap the only non-stock style, which the tests rely on when it is
		// dropped, kept or packed by hand.
		TestSupport.exec("INSERT INTO STYLE (STYLEIDX, STYLECODE, DESCRIPTION, STKFLAG) VALUES (7103, 'GW', 'Gift wrap', 0)");
		for (long i = 7101; i <= 7103; i++) {
			// Both parameters are i, giving each style exactly one colour and one SKU with its own
			// index.
			TestSupport.exec("INSERT INTO CLR (CLRIDX, STYLEIDX, CLRCODE, CLRNAME) VALUES (?, ?, 'BLK', 'Black')", i, i);
			TestSupport.exec("INSERT INTO SKU (SKUIDX, CLRIDX, SIZECODE, PRICE) VALUES (?, ?, 'M', 10)", i, i);
		}
	}

	/** Order: 2 shirts, 1 cap, 1 gift wrap (non-stock, one taken now). */
	static List<StyleLine> order() {
		StyleLine wrap = new StyleLine(GIFT_WRAP, 1, SP.sParams);
		// The taken quantity of 1 is what SPLIT later turns into a packed quantity.
		wrap.setTakenQty(1);
		return List.of(new StyleLine(SHIRT, 2, SP.sParams), new StyleLine(CAP, 1, SP.sParams), wrap);
	}

	@Test
	void packBySkuForDelivery() {
		List<StyleLine> lines = order();
		ScanPackTableModel m = new ScanPackTableModel(DeliveryOptions.DELIVERY);
		m.populate(lines);
		// Three rows are two shirt units plus one cap unit, because DELIVERY drops the gift wrap
		// line.
		assertEquals(3, m.getRowCount(), "one row per unit, non-stock line dropped");
		// The description joins style code, style description, colour name and size code.
		assertEquals("SH1 Linen shirt Black M", m.getValueAt(0, ScanPackTableModel.DESCRIPTION_COLUMN));

		assertEquals(ScanPackResult.SUCCESS, m.packSku(SHIRT));
		assertEquals(ScanPackResult.SUCCESS, m.packSku(SHIRT));
		// Both shirt units are already packed, so a third scan reports SKU_FULLY_PACKED and
		// changes nothing.
		assertEquals(ScanPackResult.SKU_FULLY_PACKED, m.packSku(SHIRT));
		// Gift wrap is on the order but has no row under DELIVERY, so it is refused just like the
		// unknown SKU 999999.
		assertEquals(ScanPackResult.NOT_ON_ORDER, m.packSku(GIFT_WRAP));
		assertEquals(ScanPackResult.NOT_ON_ORDER, m.packSku(999999));

		assertEquals(2, m.getTotalPacked());
		assertEquals(2, m.getTotalPickup(), "pick up follows pack while the Pick Up column is hidden");
		assertEquals(2.0, lines.get(0).getPackedQty());
		assertEquals(2.0, lines.get(0).getPickUpQty());
		assertEquals(0.0, lines.get(1).getPackedQty());

		// The customisation is set after populate and is still seen, but it is only reported once
		// that line has a packed unit.
		lines.get(1).setCustomisation("Monogram JC");
		assertFalse(m.getHasCustomisation(), "the customised line is not packed yet");
		assertEquals(ScanPackResult.SUCCESS, m.packSku(CAP));
		assertTrue(m.getHasCustomisation());
	}

	@Test
	void bulkPackPickupAndUnpackForCustomerPickup() {
		List<StyleLine> lines = order();
		ScanPackTableModel m = new ScanPackTableModel(DeliveryOptions.CUSTOMER_PICKUP);
		m.populate(lines);
		// Four rows are 2 shirts, 1 cap and 1 gift wrap.
		assertEquals(4, m.getRowCount(), "non-stock line kept for pick up");

		assertEquals(ScanPackResult.SUCCESS, m.packSku(CAP));
		assertEquals(0, m.getTotalPickup(), "Pick Up column shown: scanning does not pick up");
		// The cap is already packed, so packRemaining ticks the other 3 rows and returns 3; a
		// second call finds none and returns 0.
		assertEquals(3, m.packRemaining());
		assertEquals(0, m.packRemaining());
		assertEquals(4, m.getTotalPacked());

		// Unticking row 0, the first shirt unit, leaves 3 packed rows.
		m.setValueAt(false, 0, ScanPackTableModel.PACK_COLUMN);
		assertEquals(3, m.pickupRemaining(), "only packed rows are picked up");
		assertEquals(3, m.getTotalPickup());

		// unpackAll clears packing but not pick up. The shirt line therefore ends with 0 packed
		// and 1 picked up, from its second unit.
		m.unpackAll();
		assertEquals(0, m.getTotalPacked());
		assertEquals(3, m.getTotalPickup());
		assertEquals(0.0, lines.get(0).getPackedQty());
		assertEquals(1.0, lines.get(0).getPickUpQty());
	}

	@Test
	void cancelRemainingAndUndo() {
		List<StyleLine> lines = order();
		// A cancel quantity set before populate makes the first shirt unit row start ticked.
		lines.get(0).setCancelQty(1);
		// The boolean constructor builds the cancel-mode model, which keeps all 4 rows.
		ScanPackTableModel m = new ScanPackTableModel(true);
		m.populate(lines);
		assertEquals(4, m.getRowCount());
		assertEquals(true, m.getValueAt(0, ScanPackTableModel.CANCEL_COLUMN), "unit cancelled before starts ticked");
		assertEquals(1, m.getTotalCancelled());

		// cancelRemaining ticks the 3 rows not yet cancelled, giving 1 + 3 = 4. The shirt line's
		// cancel quantity becomes 2.
		assertEquals(3, m.cancelRemaining());
		assertEquals(4, m.getTotalCancelled());
		assertEquals(2.0, lines.get(0).getCancelQty());
		assertEquals(0, m.cancelRemaining());

		// undoCancel also clears the cancellation the line came with, so both lines return to 0.
		m.undoCancel();
		assertEquals(0, m.getTotalCancelled());
		assertEquals(0.0, lines.get(0).getCancelQty());
		assertEquals(0.0, lines.get(1).getCancelQty());

		// Ticking and then unticking the same row returns the total to 0, so setValueAt adjusts
		// counts in both directions.
		m.setValueAt(true, 1, ScanPackTableModel.CANCEL_COLUMN);
		m.setValueAt(false, 1, ScanPackTableModel.CANCEL_COLUMN);
		assertEquals(0, m.getTotalCancelled());
	}

	@Test
	void columnsFollowDeliveryOption() {
		ScanPackTableModel delivery = new ScanPackTableModel(DeliveryOptions.DELIVERY);
		assertEquals(SP.getRS("Packed"), delivery.getColumnName(ScanPackTableModel.PACK_COLUMN));
		assertFalse(delivery.showPickupColumn());
		assertFalse(delivery.isCellEditable(0, ScanPackTableModel.PICKUP_COLUMN));
		assertFalse(delivery.showCancelColumn());

		ScanPackTableModel pickup = new ScanPackTableModel(DeliveryOptions.CUSTOMER_PICKUP);
		assertEquals(SP.getRS("Packed"), pickup.getColumnName(ScanPackTableModel.PACK_COLUMN));
		assertTrue(pickup.showPickupColumn());
		assertTrue(pickup.isCellEditable(0, ScanPackTableModel.PICKUP_COLUMN));

		ScanPackTableModel split = new ScanPackTableModel(DeliveryOptions.SPLIT);
		assertEquals(SP.getRS("Take_Now"), split.getColumnName(ScanPackTableModel.PACK_COLUMN));
		assertFalse(split.showPickupColumn());

		// Boolean as the column class lets a JTable draw the cancel cells as check boxes.
		ScanPackTableModel cancel = new ScanPackTableModel(true);
		assertTrue(cancel.showCancelColumn());
		assertFalse(cancel.showPackColumn());
		assertFalse(cancel.showPickupColumn());
		assertEquals(Boolean.class, cancel.getColumnClass(ScanPackTableModel.CANCEL_COLUMN));
	}

	@Test
	void splitMarksNonStockLinesTakenAndDropsThem() {
		List<StyleLine> lines = order();
		// Under SPLIT, populate sets the gift wrap's packed quantity from its taken quantity of 1,
		// clears its pick up of 5 and drops its row.
		lines.get(2).setPickUpQty(5);
		ScanPackTableModel m = new ScanPackTableModel(DeliveryOptions.SPLIT);
		m.populate(lines);
		assertEquals(3, m.getRowCount());
		assertEquals(1.0, lines.get(2).getPackedQty(), "packed from the taken quantity");
		assertEquals(0.0, lines.get(2).getPickUpQty());
	}

	@Test
	void takeNowAlwaysTickableButPackedNeedsManualPackingOrNonStock() {
		// Take Now (SPLIT): manual ticking is allowed (allowForceScan)
		ScanPackTableModel split = new ScanPackTableModel(DeliveryOptions.SPLIT);
		split.populate(order());
		split.setValueAt(true, 0, ScanPackTableModel.PACK_COLUMN);
		assertEquals(true, split.getValueAt(0, ScanPackTableModel.PACK_COLUMN));

		// Packed heading in cancel mode: manual packing not allowed, except for non-stock lines
		ScanPackTableModel cancel = new ScanPackTableModel(true);
		cancel.populate(order());
		int[] events = { 0 };
		// The listener counts change events, to show whether a refused or ignored change still
		// fires one.
		cancel.addTableModelListener(e -> events[0]++);
		// Row 0 is a stocked shirt unit.
		cancel.setValueAt(true, 0, ScanPackTableModel.PACK_COLUMN);
		assertEquals(false, cancel.getValueAt(0, ScanPackTableModel.PACK_COLUMN), "stocked unit refused");
		assertEquals(1, events[0], "a refused change still repaints the row");
		// Row 3 is the gift wrap unit, the last row of the order.
		cancel.setValueAt(true, 3, ScanPackTableModel.PACK_COLUMN);
		assertEquals(true, cancel.getValueAt(3, ScanPackTableModel.PACK_COLUMN), "non-stock unit ignores the security");
		cancel.setValueAt(false, 3, ScanPackTableModel.PACK_COLUMN);
		assertEquals(false, cancel.getValueAt(3, ScanPackTableModel.PACK_COLUMN), "unticking is always allowed");

		// Events so far are 1 (refused), 2 (tick) and 3 (untick). The null value and row 99 add
		// none, so the count stays 3.
		cancel.setValueAt(null, 0, ScanPackTableModel.PACK_COLUMN);
		cancel.setValueAt(true, 99, ScanPackTableModel.PACK_COLUMN);
		assertEquals(3, events[0], "null value and bad row fire nothing");
		// A row out of range returns an empty string rather than throwing.
		assertEquals("", cancel.getValueAt(99, 0));
	}
}
