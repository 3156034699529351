/*
 * Drives PosFrame's sign-in through its real modal dialog and checks transaction locks in the
 * TRANS_LOCKS table. TestSupport.init prepares the database and SP.sParams first, and one frame
 * then serves every test. Member 901 is added inactive, so the right password can still be
 * refused. Dialog answers are queued with onDialog before the click that opens the dialog, because
 * that click blocks on the event thread until the modal dialog closes.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in against MEMBER and the transaction locks of PosFrame. */
class PosFrameTest {
	static PosFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		TestSupport.exec("INSERT INTO MEMBER (MEMIDX, PERIDX, MEMFULL, LOGIN, PASSWORD, \"ACTIVE\") VALUES (901, 1, 'Left', 'gone', 'gone', 0)");
		frame = new PosFrame(SP.sParams, "Frame");
	}

	/** Fills the sign-in dialog; with refusal given, records the refusal message and cancels. */
	static void answerSignIn(String login, String password, String[] refusal) {
		TestSupport.onDialog(w -> {
			PaHead.SignInDialog d = (PaHead.SignInDialog) w;
			d.tfLogin.setText(login);
			d.tfPassword.setText(password);
			// The refusal message box opens from inside the OK click, so its handler has to be
			// queued before bOK is pressed.
			if (refusal != null)
				TestSupport.onDialog(m -> {
					refusal[0] = (String) TestSupport.find(m, JOptionPane.class).getMessage();
					m.dispose();
				});
			d.bOK.doClick();
			// After a refused sign-in the dialog is still displayable, so Cancel closes it and
			// lets the blocked sign-in click return.
			if (d.isDisplayable())
				d.bCancel.doClick();
		});
	}

	@Test
	void rightPasswordSignsInAndButtonSignsOut() throws Exception {
		answerSignIn("admin", "admin", null);
		SwingUtilities.invokeAndWait(() -> frame.paHead.signInButton.doClick());
		assertEquals(1, frame.getUser().getMemidx());
		assertTrue(frame.isLoggedIn(false));
		assertTrue(frame.hasSecurity(11170L, 0));
		assertFalse(frame.hasSecurity(99999L, 0));
		assertEquals(SP.getRS("Head_Sign_Out"), frame.paHead.signInButton.getText());
		SwingUtilities.invokeAndWait(() -> frame.paHead.signInButton.doClick());
		assertNull(frame.getUser());
	}

	@Test
	void wrongPasswordAndInactiveMemberAreRefused() throws Exception {
		for (String[] lp : new String[][] { { "admin", "wrong" }, { "gone", "gone" } }) {
			String[] refusal = new String[1];
			answerSignIn(lp[0], lp[1], refusal);
			boolean[] in = new boolean[1];
			// The prompting form of isLoggedIn runs on the event thread, where the handler queued
			// by answerSignIn fills in and answers its dialog.
			SwingUtilities.invokeAndWait(() -> in[0] = frame.isLoggedIn(true));
			assertFalse(in[0]);
			assertNull(frame.getUser());
			assertEquals(SP.getRS("Head_Sign_In_Failed"), refusal[0]);
		}
	}

	@Test
	void lockOfAnotherTillIsRefusedOwnLockReleased() throws Exception {
		// This lock row belongs to till 9, so the frame's attempt on T-77 is refused with a
		// message naming transaction 77 and till 9.
		TestSupport.exec("INSERT INTO TRANS_LOCKS (LOCK_ID, TRANS_NUMBER, TR_TYPE, TILL_NUMBER) VALUES ('T-77', '77', 250, '9')");
		String[] shown = new String[1];
		TestSupport.onDialog(w -> {
			shown[0] = (String) TestSupport.find(w, JOptionPane.class).getMessage();
			w.dispose();
		});
		boolean[] ok = new boolean[2];
		SwingUtilities.invokeAndWait(() -> {
			ok[0] = frame.lockTransaction("T-77", "77", 250);
			ok[1] = frame.lockTransaction("T-78", "78", 250);
		});
		assertFalse(ok[0]);
		assertEquals(SP.getRS("Trans_Locked_X", "77", "9"), shown[0]);
		assertTrue(ok[1]);
		assertEquals(1, count("T-78"));
		frame.setTransnum("78");
		// Voiding deletes only the frame's own lock row for T-78 and clears transnum, while the
		// T-77 row stays.
		frame.voidTrans(false);
		assertNull(frame.transnum);
		assertEquals(0, count("T-78"));
		assertEquals(1, count("T-77"), "another till's lock stays");
	}

	static int count(String id) throws Exception {
		try (SqlQuery q = new SqlQuery(SP.sParams.conn, "SELECT COUNT(*) FROM TRANS_LOCKS WHERE LOCK_ID = ?", id)) {
			q.next();
			return q.getInt(1);
		}
	}
}
