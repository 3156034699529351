/*
 * Checks, on the event thread, that the Selected and All buttons write "selected" and "all" into a
 * shared StringBuffer, and that Cancel sets canceled without touching the buffer.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AssocByLine writes its choice into the caller's buffer; cancel leaves it. */
class AssocByLineTest {
	static PosFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		frame = new PosFrame(SP.sParams, "Assoc");
	}

	@Test
	void choiceButtonsWriteTheirWordAndCancelLeavesBuffer() throws Exception {
		StringBuffer buf = new StringBuffer("previous");
		SwingUtilities.invokeAndWait(() -> {
			// All three dialogs share buf, so each assertion sees the word left by the click
			// before it.
			new AssocByLine(frame, false, buf).bSelected.doClick();
			assertEquals("selected", buf.toString());
			new AssocByLine(frame, false, buf).bAll.doClick();
			assertEquals("all", buf.toString());
			AssocByLine c = new AssocByLine(frame, false, buf);
			c.bCancel.doClick();
			assertTrue(c.canceled);
			// The buffer still holds "all" from the previous click, which shows that cancel writes
			// nothing.
			assertEquals("all", buf.toString());
		});
	}
}
