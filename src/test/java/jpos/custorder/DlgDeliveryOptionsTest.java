/*
 * Checks that choosing delivery in DlgDeliveryOptions depends on which user is signed in to the
 * shared PosFrame. setUp adds member 902 with a login and builds the frame once. chooseDelivery
 * opens the dialog on the event thread, clicks the delivery button and returns getResult. Handlers
 * for the modal boxes that the click raises are queued before the click is made.
 */
package jpos.custorder;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.PosFrame;
import jpos.SP;
import jpos.TestSupport;
import jpos.User;
import jpos.custorder.DeliveryInfo.DeliveryOptions;

/** Delivery needs right 11170 of the signed-in user. */
class DlgDeliveryOptionsTest {
	static PosFrame frame;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		TestSupport.exec("INSERT INTO MEMBER (MEMIDX, PERIDX, MEMFULL, LOGIN, PASSWORD, \"ACTIVE\") VALUES (902, 1, 'Clerk', 'clerk', 'clerk', 1)");
		frame = new PosFrame(SP.sParams, "Orders");
	}

	static boolean chooseDelivery(DeliveryInfo info) throws Exception {
		// A one-element array carries the result out of the lambda, which can only capture
		// effectively final locals.
		boolean[] result = new boolean[1];
		// invokeAndWait runs the dialog on the event dispatch thread and returns only after the
		// lambda ends, so result[0] is set by the time it is read.
		SwingUtilities.invokeAndWait(() -> {
			DlgDeliveryOptions d = new DlgDeliveryOptions(frame, info, 2);
			assertTrue(TestSupport.click(d, SP.getRS("NewOrderType_Delivery")));
			result[0] = d.getResult();
			d.dispose();
		});
		return result[0];
	}

	@Test
	void refusedWithoutRightAcceptedWithIt() throws Exception {
		DeliveryInfo info = new DeliveryInfo();
		frame.setUser(new User(902, 1, "Clerk"));
		String[] shown = new String[1];
		// first the override prompt (closed without an override), then the refusal
		TestSupport.onDialog(prompt -> {
			TestSupport.onDialog(m -> {
				shown[0] = (String) TestSupport.find(m, JOptionPane.class).getMessage();
				m.dispose();
			});
			prompt.dispose();
		});
		assertFalse(chooseDelivery(info));
		// The same info object is reused below, so the refused choice must have left it on
		// CUSTOMER_PICKUP.
		assertEquals(DeliveryOptions.CUSTOMER_PICKUP, info.getDeliveryOption());
		assertEquals(SP.getRS("no_security"), shown[0]);

		// No handlers are queued for this user because no prompt is expected when the right is
		// held.
		frame.setUser(new User(1, 1, "Till Administrator"));
		assertTrue(chooseDelivery(info));
		assertEquals(DeliveryOptions.DELIVERY, info.getDeliveryOption());
	}
}
