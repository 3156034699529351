// Head-office stand-in: customer-order queries for reassigning an order from a store,
// answered by SQL over HO_CUSTORDER_H / HO_CUSTORDER_D / HO_CUSTORDER_REJECT_D (headoffice.sql).
package headoffice;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CustOrderQueries {
	/** Date form the store's ResvTranHeader parser reads: "d/M/yyyy h:mm:ss AM|PM". */
	static final String DATE_FORMAT = "d/M/yyyy h:mm:ss a";

	static final String HEADER_SQL = "SELECT VHIDX AS \"vhidx\", TR_TYPE AS \"trType\", WIDX AS \"widx\", SREPIDX AS \"headerSrepidx\","
			+ " DOCKET_NUMBER AS \"docketNumber\", FROM_WIDX AS \"fromWidx\", MEMBER_GENERATEDIDX AS \"memberGeneratedidx\","
			+ " REF1 AS \"ref1\", REF2 AS \"ref2\", REF3 AS \"ref3\", STAFF_SALE_FLAG AS \"staffSaleFlag\", TILL_NUMBER AS \"tillNumber\","
			+ " TRAND AS \"trand\", TRANS_NUMBER AS \"transNumber\", \"ACTIVE\" AS \"tranhActive\", COUNTRY_CODE AS \"countryCode\","
			+ " TRANSMEMIDX AS \"transmemidx\", TRANSSREPIDX AS \"transsrepidx\", SALE_DATE AS \"saleDate\","
			+ " TILL_BALANCE_TYPE AS \"tillBalanceType\" FROM HO_CUSTORDER_H WHERE VHIDX = ?";

	/** Order lines still to pack: the outstanding quantity, gross and net in proportion. */
	static final String DETAILS_SQL = "SELECT D.VSHIDX AS \"vshidx\", D.SKUIDX AS \"skuidx\", H.TRANS_NUMBER AS \"transNumber\","
			+ " D.PRICE AS \"price\", D.QTY - D.PACKED AS \"qty\", CAST(D.GROSS * (D.QTY - D.PACKED) / D.QTY AS NUMERIC(15,2)) AS \"gross\","
			+ " CAST(D.NET * (D.QTY - D.PACKED) / D.QTY AS NUMERIC(15,2)) AS \"net\", D.ORIG_PRICE AS \"origPrice\","
			+ " D.SREPIDX AS \"detailSrepidx\", D.LINE_CODE AS \"lineCode\", D.LINE_TYPE AS \"lineType\","
			+ " D.SEQUENCE_NUMBER AS \"sequenceNumber\", D.STKFLAG AS \"stkflag\", D.TAXPER AS \"taxper\","
			+ " D.FROM_WIDX AS \"fromWidx\", D.WIDX AS \"widx\", D.DESCRIP1 AS \"descrip1\""
			+ " FROM HO_CUSTORDER_D D JOIN HO_CUSTORDER_H H ON H.VHIDX = D.VHIDX"
			+ " WHERE D.VHIDX = ? AND D.\"ACTIVE\" = 1 AND D.STKFLAG = 1 AND D.QTY > D.PACKED ORDER BY D.SEQUENCE_NUMBER";

	/** SKUs of an open (not rejected) order with the quantity still to pack. */
	static final String SKUS_SQL = "SELECT D.SKUIDX AS \"skuidx\", D.QTY - D.PACKED AS \"qty\", D.PRICE AS \"price\""
			+ " FROM HO_CUSTORDER_D D JOIN HO_CUSTORDER_H H ON H.VHIDX = D.VHIDX"
			+ " WHERE D.VHIDX = ? AND D.\"ACTIVE\" = 1 AND H.STATUS <> 'REJECTED' ORDER BY D.SEQUENCE_NUMBER";

	public static void register(Map<String, Query> m) {
		m.put("transaction_skus", (conn, p) -> rows(conn, "transaction_skus", "sku", SKUS_SQL, Long.parseLong(p.trim())));
		m.put("reassign_custorder_header", (conn, p) -> rows(conn, "reassign_custorder_header", "header", HEADER_SQL, Long.parseLong(p.trim())));
		m.put("reassign_custorder_details", (conn, p) -> rows(conn, "reassign_custorder_details", "line", DETAILS_SQL, Long.parseLong(p.trim())));
		m.put("reject_custorder", CustOrderQueries::reject);
	}

	/** One child element per row, one attribute per non-null column (named by the column label). */
	static Element rows(Connection conn, String rootName, String rowName, String sql, Object... args) throws Exception {
		Element root = new Element(rootName);
		try (PreparedStatement ps = Query.prepare(conn, sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Element row = new Element(rowName);
				for (int c = 1; c <= md.getColumnCount(); c++) {
					String text = text(rs.getObject(c));
					if (text != null) {
						row.setAttribute(md.getColumnLabel(c), text);
					} else if (md.getColumnLabel(c).startsWith("ref") || md.getColumnLabel(c).equals("countryCode")) {
						row.setAttribute(md.getColumnLabel(c), "");
					}
				}
				root.addContent(row);
			}
		}
		return root;
	}

	static String text(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Timestamp) {
			return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format((Timestamp) v);
		}
		if (v instanceof BigDecimal) {
			BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
			return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
		}
		return String.valueOf(v).trim();
	}

	/**
	 * Rejects an order for the store that sends it: params are the JSON payload of FrSales.rejectCustOrder
	 * (vhidx, memidx, widx, reason_rcidx, reason_notes, products). Reply: {@code <reject_custorder vhidx status/>}
	 * with status "rejected", "already_rejected", "wrong_store" or "unknown_order".
	 */
	static Element reject(Connection conn, String params) throws Exception {
		JsonObject json = JsonParser.parseString(params).getAsJsonObject();
		long vhidx = json.get("vhidx").getAsLong();
		long widx = json.get("widx").getAsLong();
		Element root = new Element("reject_custorder");
		root.setAttribute("vhidx", String.valueOf(vhidx));
		try (PreparedStatement ps = conn.prepareStatement(
				"UPDATE HO_CUSTORDER_H SET STATUS = 'REJECTED', REJECT_REASON = ?, REJECT_NOTES = ?, REJECT_MEMIDX = ?,"
						+ " REJECT_WIDX = ?, REJECT_DATE = CURRENT_TIMESTAMP WHERE VHIDX = ? AND WIDX = ? AND STATUS <> 'REJECTED'")) {
			ps.setLong(1, Long.parseLong(json.get("reason_rcidx").getAsString()));
			ps.setString(2, json.has("reason_notes") ? json.get("reason_notes").getAsString() : null);
			ps.setLong(3, json.get("memidx").getAsLong());
			ps.setLong(4, widx);
			ps.setLong(5, vhidx);
			ps.setLong(6, widx);
			if (ps.executeUpdate() == 1) {
				try (PreparedStatement ins = conn.prepareStatement("INSERT INTO HO_CUSTORDER_REJECT_D (VHIDX, SKUIDX, QTY, PRICE) VALUES (?, ?, ?, ?)")) {
					if (json.has("products")) {
						for (JsonElement e : json.getAsJsonArray("products")) {
							JsonObject pr = e.getAsJsonObject();
							ins.setLong(1, vhidx);
							ins.setLong(2, Long.parseLong(pr.get("skuidx").getAsString()));
							ins.setDouble(3, pr.get("quantity").getAsDouble());
							ins.setDouble(4, pr.get("price").getAsDouble());
							ins.executeUpdate();
						}
					}
				}
				root.setAttribute("status", "rejected");
				return root;
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT STATUS, WIDX FROM HO_CUSTORDER_H WHERE VHIDX = ?")) {
			ps.setLong(1, vhidx);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					root.setAttribute("status", "unknown_order");
				} else if ("REJECTED".equals(rs.getString(1).trim())) {
					root.setAttribute("status", "already_rejected");
				} else {
					root.setAttribute("status", "wrong_store");
				}
			}
		}
		return root;
	}
}
