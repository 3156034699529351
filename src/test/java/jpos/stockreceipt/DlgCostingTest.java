/*
 * Drives DlgCosting.okDialog on the event thread by setting the cost field directly and then
 * reading the dialog's cost and canceled fields. A valid entry is stored padded to four decimals.
 * An entry with five decimals raises a message box, which a handler queued beforehand closes, and
 * leaves cost at its initial "00.0000".
 */
package jpos.stockreceipt;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.PosFrame;
import jpos.SP;
import jpos.StoreParams;
import jpos.TestSupport;

/** The cost entered in DlgCosting: padded to four decimals, more decimals refused. */
class DlgCostingTest {
	static PosFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		frame = new PosFrame(SP.sParams, "Costing");
	}

	@Test
	void padsToFourDecimals() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DlgCosting d = new DlgCosting(frame);
			d.costInput.setText("12.5");
			d.okDialog();
			assertEquals("12.5000", d.cost);
			assertFalse(d.canceled);
		});
	}

	@Test
	void refusesFiveDecimalsWithMessage() throws Exception {
		String[] shown = new String[1];
		// The handler is queued before the dialog opens because okDialog shows the modal message
		// on the event thread. The handler must close it before okDialog can return.
		TestSupport.onDialog(w -> {
			shown[0] = (String) TestSupport.find(w, JOptionPane.class).getMessage();
			w.dispose();
		});
		SwingUtilities.invokeAndWait(() -> {
			DlgCosting d = new DlgCosting(frame);
			d.costInput.setText("1.23456");
			d.okDialog();
			assertEquals("00.0000", d.cost, "refused input leaves the cost");
			d.cancelDialog();
			assertTrue(d.canceled);
		});
		// This is checked after invokeAndWait returns, by which time the handler has recorded the
		// message.
		assertEquals(StoreParams.res.getString("cost_error"), shown[0]);
	}
}
