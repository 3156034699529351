/*
 * Exercises AustraliaPost despatch end to end against the head-office server started by
 * TestSupport.init, whose seed data supplies the account, trade name and freight table. A
 * successful despatch writes a logged request, an APS_SHIPMENT row with its items, an
 * AUSPOST_MANIFEST row and a downloaded PDF label, and printLabels then puts a copy of the label
 * in the printer folder. The failure tests check that empty credentials, an unknown freight option
 * or a missing trade name stop the despatch before any manifest row is written. A failed label
 * download still records the order but leaves nothing to print.
 */
package jpos.custorder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.SP;
import jpos.Settings;
import jpos.SqlQuery;
import jpos.TestSupport;
import jpos.custorder.auspost.AustraliaPost;

/**
 * Australia Post despatch through the head-office stand-in (AusPostQueries): its seed rows in
 * headoffice.sql hold the store's trade name, account 1012345678 and the freight table of carrier 1.
 */
class AustraliaPostTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.init();
	}

	static AustraliaPost auspost(String apiKey) {
		// Builds a client for account 1012345678 and carrier 1 with freight option STANDARD. Only
		// the API key changes between tests, and an empty key makes hasCredentials false.
		return new AustraliaPost("1012345678", apiKey, "demo-password", "1", "Australia Post", "STANDARD", true, 30);
	}

	static DespatchInfo order(String number, int... packCounts) {
		DespatchInfo info = new DespatchInfo();
		info.setCustomerOrderNumber(number);
		info.setOriginalVhidx(4711);
		info.setCustomerName("Jane Citizen");
		info.setAddressLine1("1 Smith St");
		info.setCity("Fitzroy");
		info.setState("VIC");
		info.setPostcode("3065");
		info.setPhone("03 9000 0000");
		info.setMobile("0400 000 000");
		info.setEmail("jane@example.com");
		for (int i = 0; i < packCounts.length; i++)
			info.getPacks().add(new Pack(i == 0 ? "SATCHEL" : "BOX", packCounts[i], 1.5, 40, 30, 5 + i));
		return info;
	}

	static String one(String sql, Object... args) throws Exception {
		try (SqlQuery q = new SqlQuery(SP.sParams.conn, sql, args)) {
			// Returns the first column of the first row as text, or null when there is no row;
			// counts come back as strings such as "3".
			return q.next() ? q.getString(1) : null;
		}
	}

	@Test
	void despatchTwoPacksThenPrintLabel() throws Exception {
		AustraliaPost ap = auspost("demo-key");
		assertTrue(ap.hasCredentials());
		DespatchInfo info = order("CO7001", 2, 0, 1);
		info.setAddressLine2("Unit 4");
		File log = new File(Settings.get("log.path"), "auspost.log");
		// The log's length before the call marks where this request's entry starts, so entries
		// written by earlier tests are skipped.
		long logged = log.length();
		assertTrue(ap.requestDespatch(info));
		String request = Files.readString(log.toPath()).substring((int) logged);
		// The logged request has to carry the order number but neither the API key nor the
		// password.
		assertTrue(request.contains("CO7001") && !request.contains("demo-key") && !request.contains("demo-password"), request);
		assertTrue(info.getDespatchSuccessful());
		String connote = info.getConnoteNumber();
		// A connote is 33APS followed by exactly nine digits, for example 33APS000000123.
		assertTrue(connote.matches("33APS\\d{9}"), connote);
		assertEquals("Australia Post", info.getCarrierName());

		// three items: pack counts 2 and 1 (the empty pack sends none), depth sent as height
		assertEquals("3", one("SELECT COUNT(*) FROM APS_SHIPMENT_ITEM I JOIN APS_SHIPMENT S ON S.SHIPMENT_ID = I.SHIPMENT_ID WHERE S.CONNOTE = ?", connote));
		// Of the three items, the two from the satchel pack have type SATCHEL and height 5.0,
		// taken from the pack's last dimension.
		assertEquals("2", one("SELECT COUNT(*) FROM APS_SHIPMENT_ITEM I JOIN APS_SHIPMENT S ON S.SHIPMENT_ID = I.SHIPMENT_ID WHERE S.CONNOTE = ? AND I.PACKAGING_TYPE = 'SATCHEL' AND I.HEIGHT = '5.0'", connote));
		assertEquals("Jane Citizen Unit 4 3065", one("SELECT TO_NAME || ' ' || TO_LINE2 || ' ' || TO_POSTCODE FROM APS_SHIPMENT WHERE CONNOTE = ?", connote));

		File label = new File(ap.lastGeneratedLabelFilename);
		// Comparing canonical files matches the real directories, so a relative or linked path to
		// the delivery label folder still passes.
		assertEquals(new File(SP.sParams.getDeliveryLabelDirectory()).getCanonicalFile(), label.getParentFile().getCanonicalFile());
		String pdf = Files.readString(label.toPath());
		assertTrue(pdf.startsWith("%PDF") && pdf.contains(connote) && pdf.contains("Jane Citizen"));

		try (SqlQuery q = new SqlQuery(SP.sParams.conn, "SELECT SHIPMENT_ID, CORDER_NUM, FREIGHT_OPTION, CARRIERIDX, LABEL_URL, "
				+ "PRODUCT_ID, CARRIER_NAME, MANIFESTED FROM AUSPOST_MANIFEST WHERE CONNOTE = ?", connote)) {
			assertTrue(q.next());
			assertEquals(one("SELECT SHIPMENT_ID FROM APS_SHIPMENT WHERE CONNOTE = ?", connote), q.getString(1));
			assertEquals("CO7001", q.getString(2));
			assertEquals("STANDARD", q.getString(3));
			assertEquals("1", q.getString(4).trim());
			// The label URL ends in /files/ followed by the shipment id and .pdf, which ties the
			// manifest row to the same shipment.
			assertTrue(q.getString(5).endsWith("/files/" + q.getString(1) + ".pdf"));
			// The product id follows the parcel count: three parcels here give 7E85, and the
			// single parcel in the download test gives 7E55.
			assertEquals("7E85", q.getString(6), "multi-parcel product for three parcels");
			assertEquals("Australia Post", q.getString(7));
			// A new manifest row starts with MANIFESTED at 0.
			assertEquals(0, q.getInt(8));
		}

		assertTrue(ap.printLabels(info), ap.printError);
		assertNull(ap.printError);
		assertTrue(new File(Settings.get("printer.path"), label.getName()).isFile(), "label handed to the printer folder");
	}

	@Test
	void missingCredentialsAreReportedAndRefused() throws Exception {
		AustraliaPost ap = auspost("");
		assertFalse(ap.hasCredentials());
		assertEquals(SP.getRS("AusPost_Despatch"), ap.getDespatcherTitle());
		assertEquals(SP.getRS("Manual_Switch"), ap.getSwitchModeButtonText());
		((Despatcher) ap).manualMode = true;
		assertEquals(SP.getRS("Manual_Despatch"), ap.getDespatcherTitle());
		assertEquals(SP.getRS("AusPost_Switch"), ap.getSwitchModeButtonText());

		DespatchInfo info = order("CO7002", 1);
		assertFalse(ap.requestDespatch(info), "head office refuses the shipment");
		assertFalse(info.getDespatchSuccessful());
		assertNull(one("SELECT ID FROM AUSPOST_MANIFEST WHERE CORDER_NUM = 'CO7002'"));
	}

	@Test
	void unknownFreightOptionBooksNothing() throws Exception {
		AustraliaPost ap = new AustraliaPost("1012345678", "demo-key", "demo-password", "1", "Australia Post", "NOSUCH", true, 30);
		// Comparing the shipment count before and after shows that an unknown freight option is
		// refused before any shipment is booked.
		String shipments = one("SELECT COUNT(*) FROM APS_SHIPMENT");
		assertFalse(ap.requestDespatch(order("CO7005", 1)));
		assertEquals(shipments, one("SELECT COUNT(*) FROM APS_SHIPMENT"));
		assertNull(one("SELECT ID FROM AUSPOST_MANIFEST WHERE CORDER_NUM = 'CO7005'"));
	}

	@Test
	void noTradeNameStopsTheDespatch() throws Exception {
		String widx = Settings.get("store.widx").trim();
		String tradename = one("SELECT TRADENAME FROM HO_STORE_LOCATION WHERE WIDX = ?", Long.parseLong(widx));
		// TRADENAME is cleared for the configured store and restored in finally, since later tests
		// despatch for the same store.
		TestSupport.exec("UPDATE HO_STORE_LOCATION SET TRADENAME = NULL WHERE WIDX = ?", Long.parseLong(widx));
		try {
			DespatchInfo info = order("CO7003", 1);
			assertFalse(auspost("demo-key").requestDespatch(info));
			// No connote is assigned when the trade name is missing.
			assertNull(info.getConnoteNumber());
			assertNull(one("SELECT ID FROM AUSPOST_MANIFEST WHERE CORDER_NUM = 'CO7003'"));
		} finally {
			TestSupport.exec("UPDATE HO_STORE_LOCATION SET TRADENAME = ? WHERE WIDX = ?", tradename, Long.parseLong(widx));
		}
	}

	@Test
	void failedLabelDownloadStillRecordsTheOrder() throws Exception {
		String hoUrl = Settings.get("ho.url");
		// the stand-in builds the label URL from ho.url; queries keep going to the running server
		Settings.set("ho.url", "http://127.0.0.1:9");
		AtomicReference<String> shown = new AtomicReference<>();
		// Queued before the despatch, so the error box raised during it is recorded by its title
		// and closed, which lets requestDespatch return.
		TestSupport.onDialog(w -> {
			shown.set(w instanceof Dialog ? ((Dialog) w).getTitle() : w.toString());
			w.dispose();
		});
		AustraliaPost ap = auspost("demo-key");
		DespatchInfo info = order("CO7004", 1);
		try {
			assertTrue(ap.requestDespatch(info));
		} finally {
			// Restored in finally even if the despatch assertion fails, so later tests build
			// working label URLs.
			Settings.set("ho.url", hoUrl);
		}
		assertEquals(SP.getRS("Stop"), shown.get(), "Cannot_Download_Label message shown");
		assertFalse(new File(ap.lastGeneratedLabelFilename).exists());
		assertEquals("7E55", one("SELECT PRODUCT_ID FROM AUSPOST_MANIFEST WHERE CONNOTE = ?", info.getConnoteNumber()), "single parcel product");
		// With no label file on disk, printLabels returns false and sets printError.
		assertFalse(ap.printLabels(info));
		assertNotNull(ap.printError);
	}

	@Test
	void escapeXmlStraightensQuotesAndEscapesOnce() {
		// Curly quotes become straight ones before escaping. An existing &amp; is escaped again
		// into &amp;amp;, so the input is treated as plain text.
		assertEquals("Tom&apos;s &quot;best&quot; &lt;tee&gt; &amp; co &amp;amp;",
				auspost("k").escapeXml("Tom\u2019s \u201Cbest\u201D <tee> & co &amp;"));
	}
}
