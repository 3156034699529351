/*
 * Tests the reservation type dialog. An inactive code added in setup must not be listed, and the
 * first row starts selected. Picking STD returns its index as a string with empty notes. When
 * notes are mandatory, OK is refused with a message until notes are entered, and those notes are
 * cut at 250 characters.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.ui.TouchList;

/** DlgReservationType lists the active types of group 466 and enforces mandatory notes. */
class DlgReservationTypeTest {
	static PosFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		// An inactive code in the same group, so the test can show that the listing skips it.
		TestSupport.exec("INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (9466, 466, 'AAA', 'Inactive type', 0)");
		frame = new PosFrame(SP.sParams, "Reservation");
	}

	@Test
	void returnsChosenTypeWithoutNotes() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DlgReservationType d = new DlgReservationType(frame, "Type", false);
			TouchList<?> list = TestSupport.find(d.getContentPane(), TouchList.class);
			assertEquals(0, list.getSelectedIndex(), "the first type is preselected");
			// Walks every listed type, failing on the inactive code and recording the row of STD.
			int std = -1;
			for (int i = 0; i < list.getModel().getSize(); i++) {
				String code = ((Reference) list.getModel().getElementAt(i)).getCode();
				assertNotEquals("AAA", code, "inactive types are not listed");
				if (code.equals("STD"))
					std = i;
			}
			list.setSelectedIndex(std);
			d.okDialog();
			assertTrue(d.isAccepted());
			assertEquals("864", d.getReservationTypeIdx());
			assertEquals("", d.getNotes());
		});
	}

	@Test
	void mandatoryNotesAreRequired() throws Exception {
		String[] shown = new String[1];
		// The handler records the message shown by the option pane and closes it, so the warning
		// from the first okDialog does not stay open.
		TestSupport.onDialog(w -> {
			shown[0] = (String) TestSupport.find(w, JOptionPane.class).getMessage();
			w.dispose();
		});
		SwingUtilities.invokeAndWait(() -> {
			DlgReservationType d = new DlgReservationType(frame, "Type", true);
			d.okDialog();
			assertFalse(d.isAccepted());
			MLengthTextArea notes = TestSupport.find(d.getContentPane(), MLengthTextArea.class);
			notes.setText("Call before " + "x".repeat(300));
			// "Call before " plus 300 characters is over the limit, so the text area keeps only
			// the first 250.
			assertEquals(250, notes.getText().length(), "notes are cut at 250");
			d.okDialog();
			assertTrue(d.isAccepted());
			Reference chosen = (Reference) TestSupport.find(d.getContentPane(), TouchList.class).getSelectedValue();
			assertEquals(String.valueOf(chosen.getIdx()), d.getReservationTypeIdx());
			assertTrue(d.getNotes().startsWith("Call before"));
		});
		assertEquals(StoreParams.res.getString("Additional_Notes_Required"), shown[0]);
	}
}
