package jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.basscom.utils.Utils;

/** Core rules: sequences, docket numbers, the change log, reference copying, barcodes, settings. */
class StoreParamsTest {
	static StoreParams sp;

	@BeforeAll
	static void setUp() throws Exception {
		sp = TestSupport.init();
	}

	@Test
	void storeAndSequences() throws Exception {
		assertEquals(1, sp.getStoreIdx());
		assertEquals("001", sp.getStore().getStoreNo());
		long v = sp.nextVal("XRET_TRANH");
		assertEquals(v, sp.currVal("XRET_TRANH"));
		assertEquals(v + 1, sp.nextVal("XRET_TRANH"));
		String docket = PosUtils.padZeroes(sp.getNextDocketNum("StoreParamsTest"), 8);
		assertTrue(docket.matches("\\d{8}"), docket);
		assertThrows(SQLException.class, () -> sp.nextVal("X; DROP TABLE WHSE"));
	}

	@Test
	void yTabInsertLogsTheRowAndSwallowsErrors() throws Exception {
		sp.yTabInsert("RET_TRANH", "VHIDX", "7401");
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT COUNT(*) FROM Y_TAB WHERE TABLE_NAME = ? AND KEY_VALUE = ?", "RET_TRANH", "7401")) {
			assertTrue(q.next());
			assertEquals(1, q.getInt(1));
		}
		sp.yTabInsert(null, null, "x"); // NOT NULL columns: logged, not thrown
	}

	@Test
	void copyLikeReferencesFollowsReftbl() throws Exception {
		TestSupport.exec("INSERT INTO REFTBL (TBLIDX, RGIDX, RG_ORD) VALUES (18, 41, 2)");
		TestSupport.exec("INSERT INTO REFTBL (TBLIDX, RGIDX, RG_ORD) VALUES (23, 41, 3)");
		TestSupport.exec("INSERT INTO REFTBL (TBLIDX, RGIDX, RG_ORD) VALUES (18, 42, 1)");
		TestSupport.exec("INSERT INTO WHSE (WIDX, STORENO, REF1, REF2) VALUES (7402, '402', 55, 66)");
		TestSupport.exec("INSERT INTO RET_TRANH (VHIDX, WIDX) VALUES (7402, 7402)");
		Utils.CopyLikeReferences(sp.conn, 18L, "WHSE", "WIDX", 7402, 23L, "RET_TRANH", "VHIDX", 7402);
		try (SqlQuery q = new SqlQuery(sp.conn, "SELECT REF1, REF2, REF3 FROM RET_TRANH WHERE VHIDX = ?", 7402)) {
			assertTrue(q.next());
			assertNull(q.getString(1), "group 42 is not on RET_TRANH");
			assertNull(q.getString(2));
			assertEquals(66, q.getLong(3), "WHSE.REF2 -> RET_TRANH.REF3 (group 41)");
		}
	}

	@Test
	void barcodesAndSqlText() throws Exception {
		TestSupport.exec("INSERT INTO BARCODE (CODE, SKUIDX) VALUES ('9300000000011', 7403)");
		TestSupport.exec("INSERT INTO BARCODE (CODE, SKUIDX) VALUES ('ALT7403', 7403)");
		TestSupport.exec("INSERT INTO DEFAULT_BARCODE (SKUIDX, CODE) VALUES (7403, '9300000000011')");
		assertEquals("9300000000011", PosUtils.getDefaultBarcode("ALT7403"));
		assertEquals("", PosUtils.getDefaultBarcode("NOPE"));
		assertTrue(PosUtils.isProductBarcode("ALT7403"));
		assertFalse(PosUtils.isProductBarcode("NOPE"));
		assertEquals("'O''Brien'", PosUtils.StringToSqlString("O'Brien"));
		assertEquals(-1234.5, PosUtils.doubleValFormatted("($1,234.50)"));
		assertEquals(0.0, PosUtils.doubleValFormatted("12abc"));
	}

	@Test
	void systemSettingsFromTheDatabase() throws Exception {
		TestSupport.exec("UPDATE SYSTEM_SETTINGS SET SETTING_VALUE = 'Yes' WHERE NAME = 'RECEIVING_PO_BY_ASN'");
		SystemSettings.reload();
		try {
			assertTrue(SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.RECEIVING_PO_BY_ASN));
			assertEquals("N", SystemSettings.getInstance().getText(SystemSettings.SystemSetting.ORDER_REASSIGNMENT_REASON_REQUIRED));
		} finally {
			TestSupport.exec("UPDATE SYSTEM_SETTINGS SET SETTING_VALUE = 'N' WHERE NAME = 'RECEIVING_PO_BY_ASN'");
			SystemSettings.reload();
		}
	}

	@Test
	void securityRightsWithoutAsking() {
		assertTrue(Security.hasSecurity(null, 11170L, 1, 0, false));
		assertFalse(Security.hasSecurity(null, 99999L, 1, 0, false));
		assertNull(new Security.OverrideUser().getUser());
		assertNotNull(Security.checkLogin("admin", "admin"));
		assertNull(Security.checkLogin("admin", "wrong"));
	}
}
