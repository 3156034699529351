package jpos.capillary;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HexFormat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jpos.PosUtils;
import jpos.SP;

public final class CapillaryUtils {
    private static final Gson GSON = new Gson();

    private CapillaryUtils() {
    }

    /** MD5 of the password (UTF-8) as lower-case hex, as the Capillary screens expect it. */
    public static String getMd5Password(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The loyalty card number (Capillary external id) of a person, or null when the person has none. */
    public static String getCardNumberFromDatabase(long peridx) {
        String card = lookUp("SELECT CARD_NO FROM LOYALTY_CARD WHERE PERIDX = ?", peridx);
        return card == null ? null : card.trim();
    }

    /** The person holding a loyalty card number, or -1 when no person has it. */
    public static long getPeridxFromDatabase(String cardNo) {
        if (cardNo == null || cardNo.isBlank()) {
            return -1;
        }
        String peridx = lookUp("SELECT PERIDX FROM LOYALTY_CARD WHERE CARD_NO = ?", cardNo.trim());
        return peridx == null ? -1 : Long.parseLong(peridx);
    }

    private static String lookUp(String sql, Object key) {
        Connection conn = SP.sParams.conn;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException ex) {
            PosUtils.logError(ex);
            return null;
        }
    }

    /** A customer reply of Capillary, or null when the text is not one (bad JSON, no response or status). */
    public static CapillaryResult loadCapillaryResult(String json) {
        CapillaryResult result = fromJson(json, CapillaryResult.class);
        if (result == null || result.response == null || result.response.status == null) {
            return null;
        }
        return result;
    }

    /** The redemption data sent by the redemption screen, or null on bad JSON. */
    public static CapillaryRedemption loadCapillaryRedemptionData(String json) {
        return fromJson(json, CapillaryRedemption.class);
    }

    /** The first customer of a reply; an empty customer (no external id) when the reply lists none. */
    public static CapillaryCustomer getCapillaryCustomer(CapillaryResult result) {
        if (result != null && result.response != null && result.response.customers != null
                && result.response.customers.customer != null && !result.response.customers.customer.isEmpty()) {
            return result.response.customers.customer.get(0);
        }
        return new CapillaryCustomer();
    }

    private static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException | NumberFormatException ex) {
            // Gson lets a bad number through as NumberFormatException
            PosUtils.logError(ex);
            return null;
        }
    }
}
