/*
 * Tests the CapillaryUtils helpers and the FrSales footer buttons that use them. Loyalty cards for
 * persons 801 and 802 are added once. Card lookups run both ways between person index and card
 * number and give null or -1 when nothing matches. Parsing of customer results and redemption data
 * returns null instead of throwing on truncated, malformed, wrongly typed or incomplete JSON. The
 * button test presses footer buttons in turn and records the message each one shows, with a time
 * limit so a dialog that never appears fails the test instead of hanging it.
 */
package jpos.capillary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jpos.FrSales;
import jpos.StoreParams;
import jpos.TestSupport;

class CapillaryUtilsTest {
    /**
     * Store parameters from TestSupport.init, handed to each FrSales built here.
     */
    private static StoreParams sParams;

    @BeforeAll
    static void setUp() throws Exception {
        sParams = TestSupport.init();
        TestSupport.exec("INSERT INTO LOYALTY_CARD (PERIDX, CARD_NO) VALUES (?, ?)", 801L, "CAP-0801");
        TestSupport.exec("INSERT INTO LOYALTY_CARD (PERIDX, CARD_NO) VALUES (?, ?)", 802L, "CAP-0802");
    }

    @Test
    void buttonsStopAtLicenceRefusalAndSaleGoesOn() {
        FrSales frame = new FrSales(sParams);
        try {
            List<String> messages = new ArrayList<>();
            // Each click blocks on a modal message box until the queued handler disposes of it, so
            // the 60 second limit turns a missing dialog into a failure.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                // The customer button is pressed again after the redemption button, to show that
                // the earlier refusal does not change how a later press behaves.
                for (String button : new String[] { "Capillary customer", "Loyalty redemption", "Capillary customer" }) {
                    // Queued before the click so the handler catches the box the click opens; a
                    // window with no JOptionPane is recorded as an empty string, so the count of
                    // three still holds.
                    TestSupport.onDialog(w -> {
                        JOptionPane pane = TestSupport.find(w, JOptionPane.class);
                        messages.add(pane == null ? "" : String.valueOf(pane.getMessage()));
                        w.dispose();
                    });
                    assertTrue(TestSupport.click(frame.paFoot, button), button);
                }
            });
            assertEquals(3, messages.size());
            // The engine refuses the placeholder key each time: nothing is left half started
            assertTrue(messages.get(0).contains("licence key is not valid"), messages.get(0));
            assertTrue(messages.get(2).contains("licence key is not valid"), messages.get(2));
            assertTrue(messages.get(1).contains("browser"), messages.get(1));
            // The refusals come from the key in this system property, and the test pins its value.
            assertEquals("YOUR_JXBROWSER_LICENSE_KEY", System.getProperty("jxbrowser.license.key"));
        } finally {
            // Disposed in finally, so a timed-out run does not leave the frame open for later
            // tests.
            frame.dispose();
        }
    }

    @Test
    void passwordHashIsLowerCaseMd5() {
        assertEquals("21116c86a1014b6bfdd29734201ca434", CapillaryUtils.getMd5Password("admin"));
        assertEquals("d47674ac2c7e54972b55dccb0338e717", CapillaryUtils.getMd5Password(""));
        // A null password hashes the same as the empty one instead of failing.
        assertEquals(CapillaryUtils.getMd5Password(""), CapillaryUtils.getMd5Password(null));
    }

    @Test
    void cardNumberLookUpsBothWays() {
        assertEquals("CAP-0801", CapillaryUtils.getCardNumberFromDatabase(801));
        assertEquals(802, CapillaryUtils.getPeridxFromDatabase("CAP-0802"));
        // Spaces around the card number are trimmed before the lookup, so the padded card still
        // finds person 801.
        assertEquals(801, CapillaryUtils.getPeridxFromDatabase(" CAP-0801 "));
        assertNull(CapillaryUtils.getCardNumberFromDatabase(803));
        assertEquals(-1, CapillaryUtils.getPeridxFromDatabase("CAP-9999"));
        // A blank card number gives -1, the same as an unknown one.
        assertEquals(-1, CapillaryUtils.getPeridxFromDatabase(""));
        assertEquals(-1, CapillaryUtils.getPeridxFromDatabase(null));
    }

    @Test
    void customerResultParsing() {
        CapillaryResult ok = CapillaryUtils.loadCapillaryResult("{\"response\":{\"status\":{\"success\":true,\"code\":200,"
                + "\"message\":\"SUCCESS\"},\"customers\":{\"customer\":[{\"firstname\":\"Ann\",\"lastname\":\"Lee\","
                + "\"external_id\":\"CAP-0802\"}]}}}");
        assertNotNull(ok);
        assertTrue(ok.response.status.success);
        CapillaryCustomer customer = CapillaryUtils.getCapillaryCustomer(ok);
        assertEquals("CAP-0802", customer.getExternalId());
        assertEquals(802, CapillaryUtils.getPeridxFromDatabase(customer.getExternalId()));

        CapillaryResult failed = CapillaryUtils.loadCapillaryResult(
                "{\"response\":{\"status\":{\"success\":\"false\",\"code\":500,\"message\":\"No customer\"}}}");
        assertFalse(failed.response.status.success);
        assertEquals("No customer", failed.response.status.message);
        // A failed result still yields a customer object rather than null, and that object's
        // external id is null.
        assertNull(CapillaryUtils.getCapillaryCustomer(failed).getExternalId());

        assertNull(CapillaryUtils.loadCapillaryResult("{\"response\":{\"status\":"));
        assertNull(CapillaryUtils.loadCapillaryResult("not json"));
        // A response without a status counts as unparsable, just like truncated text, non-JSON,
        // empty or null input.
        assertNull(CapillaryUtils.loadCapillaryResult("{\"response\":{}}"));
        assertNull(CapillaryUtils.loadCapillaryResult(""));
        assertNull(CapillaryUtils.loadCapillaryResult(null));
    }

    @Test
    void redemptionParsing() {
        CapillaryRedemption r = CapillaryUtils.loadCapillaryRedemptionData("{\"isRedeemable\":true,"
                + "\"maxAmountCanBeRedeemed\":12.5,\"pointsToBeRedeemed\":250,\"currentPointsBalance\":900,"
                + "\"couponCode\":\"CPN7\"}");
        assertTrue(r.isRedeemable);
        assertEquals(12.5, r.maxAmountCanBeRedeemed);
        assertEquals(250, r.pointsToBeRedeemed);
        assertEquals(900, r.currentPointsBalance);
        assertEquals("CPN7", r.couponCode);

        assertNull(CapillaryUtils.loadCapillaryRedemptionData("{\"isRedeemable\":true,"));
        // A text value where a number is expected, like an array where an object is expected,
        // makes the whole parse return null.
        assertNull(CapillaryUtils.loadCapillaryRedemptionData("{\"maxAmountCanBeRedeemed\":\"twelve\"}"));
        assertNull(CapillaryUtils.loadCapillaryRedemptionData("[1,2]"));
    }
}
