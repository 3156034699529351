/*
 * Checks ReservationHandler's per-type print decisions. The handler is built once over the shared
 * connection after an extra RESVBUCKET row is added. That row, 7201, has label printing on but is
 * inactive, and it must behave like type 999999, which has no row at all.
 */
package jpos.reservation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.SP;
import jpos.TestSupport;

/** Print rules of the reservation types (RESVBUCKET rows of setup.sql plus an inactive one). */
class ReservationHandlerTest {
	static ReservationHandler handler;

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		TestSupport.exec("INSERT INTO RESVBUCKET (RESVTYPE, DCKTPRNT, LBLPRNT, LBLCODE, \"ACTIVE\") VALUES (7201, 0, 1, 'OLD', 0)");
		// The handler is built only after the inactive row is inserted, so the row is present
		// whenever the handler reads it.
		handler = new ReservationHandler(SP.sParams.conn);
	}

	@Test
	void configuredTypesFollowTheirBucket() {
		assertTrue(handler.checkReservationTypeEnabled());
		assertTrue(handler.allowDocketPrint("864"));
		assertTrue(handler.allowLabelPrint("864"));
		assertEquals("RES", handler.getLblCode("864"));
		assertTrue(handler.allowDocketPrint("865"));
		assertFalse(handler.allowLabelPrint("865"));
		assertFalse(handler.allowDocketPrint("866"));
		assertTrue(handler.allowLabelPrint("866"));
	}

	@Test
	void missingOrInactiveBucketPrintsDocketOnly() {
		// Both the inactive type and the missing type fall back to docket printing only, with no
		// label code.
		for (String type : new String[] { "7201", "999999" }) {
			assertTrue(handler.allowDocketPrint(type), type);
			assertFalse(handler.allowLabelPrint(type), type);
			assertNull(handler.getLblCode(type), type);
		}
	}
}
