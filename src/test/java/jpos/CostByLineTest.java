/*
 * Checks the CostByLine choice buffer three ways: a modal dialog closed by clicking Selected, the
 * F8 key choosing All, and cancelDialog leaving the buffer as it was.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CostByLine writes its choice into the caller's buffer; cancel leaves it. */
class CostByLineTest {
	static PosFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		frame = new PosFrame(SP.sParams, "Cost");
	}

	@Test
	void modalChoiceOfSelectedLines() throws Exception {
		StringBuffer buf = new StringBuffer("previous");
		// The handler is registered first because setVisible(true) on a modal dialog does not
		// return until the dialog closes.
		TestSupport.onDialog(w -> ((CostByLine) w).bSelected.doClick());
		SwingUtilities.invokeAndWait(() -> {
			CostByLine d = new CostByLine(frame, true, buf);
			d.setVisible(true);
			assertFalse(d.canceled);
		});
		// This is checked only after invokeAndWait returns, once the modal dialog has closed.
		assertEquals("selected", buf.toString());
	}

	@Test
	void allByKeyF8AndCancelLeavesBuffer() throws Exception {
		StringBuffer buf = new StringBuffer("selected");
		SwingUtilities.invokeAndWait(() -> {
			CostByLine d = new CostByLine(frame, false, buf);
			KeyEvent f8 = new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED);
			// The test expects myKeyPressed to report true for the F8 key it handles.
			assertTrue(d.myKeyPressed(f8));
			assertEquals("all", buf.toString());

			CostByLine c = new CostByLine(frame, false, buf);
			c.cancelDialog();
			assertTrue(c.canceled);
			assertEquals("all", buf.toString());
		});
	}
}
