/*
 * Checks that StkEnquiryStore fills its fields from the store tables for a given warehouse index.
 * Store 1 comes from the seeded test database, and store 7301 from the rows added in setUp. An
 * unknown index leaves the fields as empty strings instead of nulls.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** StkEnquiryStore loads a store's codes, display reference, address and main phone. */
class StkEnquiryStoreTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
		TestSupport.exec("INSERT INTO LOCN (LOCNIDX, ADRS1, CITY, POSTCODE, STATE, \"ACTIVE\") VALUES (7301, '1 Pitt St', 'Sydney', '2000', 'NSW', 1)");
		// Location 7301 gets one inactive phone of type 154 and one active phone of type 155, and
		// with only these two rows the store's phone comes back null.
		TestSupport.exec("INSERT INTO PHONENUM (PHONENUM, LOCNIDX, PHONETYIDX, \"ACTIVE\") VALUES ('02 9000 0000', 7301, 154, 0)");
		TestSupport.exec("INSERT INTO PHONENUM (PHONENUM, LOCNIDX, PHONETYIDX, \"ACTIVE\") VALUES ('0400 000 000', 7301, 155, 1)");
		TestSupport.exec("INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\") VALUES (7302, 30, 'CBD', 'City stores', 1)");
		TestSupport.exec("INSERT INTO REFCODE (RCIDX, RGIDX, CODE, NAME, \"ACTIVE\", LINKIDX) VALUES (7301, 7, 'SYD', 'Sydney', 1, 7301)");
		// REF1 names reference code 7302, which the store reports as its display reference, with
		// code CBD.
		TestSupport.exec("INSERT INTO WHSE (WIDX, STORENO, \"TYPE\", REF1) VALUES (7301, '017', 'S', 7302)");
	}

	@Test
	void loadsAddressAndMainPhone() {
		StkEnquiryStore s = new StkEnquiryStore(1, new StkEnquirySettings());
		assertEquals("BON", s.getStoreCode());
		assertEquals("Bondi", s.getStoreName());
		assertEquals("001", s.getStoreNum());
		assertEquals("100 Campbell Parade", s.getStoreAdrs1());
		assertEquals("Bondi Beach", s.getStoreCity());
		assertEquals("2026", s.getStorePostal());
		assertEquals("NSW", s.getStoreState());
		assertEquals("02 9130 0001", s.getStoreTele());
		assertEquals(0, s.getDisplayRcidx(), "no display reference");
	}

	@Test
	void displayReferenceAndOnlyActiveMainPhone() {
		StkEnquiryStore s = new StkEnquiryStore(7301, new StkEnquirySettings());
		assertEquals(7302, s.getDisplayRcidx());
		assertEquals("CBD", s.getDisplayRefCode());
		assertEquals("1 Pitt St", s.getStoreAdrs1());
		assertNull(s.getStoreTele(), "inactive main phone and other phone types are ignored");
	}

	@Test
	void unknownStoreKeepsEmptyFields() {
		StkEnquiryStore s = new StkEnquiryStore(999999, new StkEnquirySettings());
		assertEquals("", s.getStoreCode());
		assertEquals("", s.getStoreAdrs1());
	}
}
