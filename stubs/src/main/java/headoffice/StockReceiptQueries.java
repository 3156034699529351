// Head-office stand-in: the stock receipt queries answered from the incoming stock tables
// INCOMING_STOCK / INCOMING_STOCK_LINE (headoffice.sql) and the store tables (STOCK, RET_TRANH...) in the same database.
package headoffice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import jpos.Settings;

public class StockReceiptQueries {

	public static void register(Map<String, Query> m) {
		m.put("newstockreceipt", StockReceiptQueries::newStockReceipt);
		m.put("clridx_stock_by_store", StockReceiptQueries::clridxStockByStore);
	}

	/**
	 * params "PO,TR@filter": the allowed types, then "PC_" + SSCC, "TR_" / "PO_" + number (a receipt
	 * without carton) or an INCOMING_STOCK_ID picked in the search. Replies &lt;Carton&gt; for an ASN
	 * carton, &lt;Transaction&gt; otherwise, null when nothing of an allowed type matches.
	 */
	static Element newStockReceipt(Connection conn, String params) throws SQLException {
		int at = params.indexOf('@');
		List<Object> args = new ArrayList<>();
		StringBuilder types = new StringBuilder();
		for (String t : params.substring(0, Math.max(at, 0)).split(",")) {
			if (!t.isBlank()) {
				types.append(types.length() == 0 ? "?" : ",?");
				args.add(t.trim());
			}
		}
		String filter = params.substring(at + 1).trim();
		if (types.length() == 0 || filter.isEmpty()) {
			return null;
		}
		String where;
		if (filter.startsWith("PC_")) {
			where = "S.SSCC = ?";
			args.add(filter.substring(3));
		} else if (filter.startsWith("TR_") || filter.startsWith("PO_")) {
			// a number alone does not name the store: take the asking till's store (store.widx)
			where = "S.SSCC IS NULL AND S.TRAN_TYPE = ? AND UPPER(S.TRAN_NUM) = ? AND S.WIDX = ?";
			args.add(filter.substring(0, 2));
			args.add(filter.substring(3).toUpperCase());
			args.add(Long.parseLong(Settings.get("store.widx").trim()));
		} else if (filter.matches("\\d{1,9}")) {
			where = "S.INCOMING_STOCK_ID = ?";
			args.add(Integer.valueOf(filter));
		} else {
			return null;
		}
		Object[] head = Query.row(conn, "SELECT FIRST 1 S.INCOMING_STOCK_ID, S.WIDX, S.TRAN_TYPE, S.TRAN_IDX, S.TRAN_NUM, S.FROM_IDX,"
				+ " S.SSCC, S.CARRIER, S.CON_NOTE FROM INCOMING_STOCK S WHERE S.TRAN_TYPE IN (" + types + ") AND " + where
				+ " ORDER BY S.INCOMING_STOCK_ID", args.toArray());
		if (head == null) {
			return null;
		}
		long id = ((Number) head[0]).longValue(), widx = ((Number) head[1]).longValue();
		String type = (String) head[2];
		long tranIdx = ((Number) head[3]).longValue(), fromIdx = ((Number) head[5]).longValue();
		String sscc = (String) head[6];
		Element root = new Element(sscc != null ? "Carton" : "Transaction");
		Object[] from = "PO".equals(type) ? Query.row(conn, "SELECT CODE FROM SUPPLIER WHERE SUPIDX = ?", fromIdx)
				: Query.row(conn, "SELECT CODE FROM REFCODE WHERE RCIDX = ? AND RGIDX = 7", fromIdx);
		if (sscc != null) {
			root.setAttribute("sscc", sscc);
		}
		root.setAttribute("tranType", type);
		root.setAttribute("tranIdx", String.valueOf(tranIdx));
		root.setAttribute("tranNum", (String) head[4]);
		root.setAttribute("fromIdx", String.valueOf(fromIdx));
		root.setAttribute("from", from == null ? "" : String.valueOf(from[0]));
		setIf(root, "carrier", head[7]);
		setIf(root, "conNote", head[8]);

		// What the store already received of this transaction (its active receipt headers).
		String received = "PO".equals(type)
				? " FROM RET_TRANH H WHERE H.TR_TYPE = 251 AND H.PORDIDX = ? AND H.WIDX = ? AND H.\"ACTIVE\" = 1"
				: " FROM RET_TRANH H WHERE H.TR_TYPE = 250 AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = " + fromIdx
						+ " AND H.WIDX = ? AND H.\"ACTIVE\" = 1";
		Object key = "PO".equals(type) ? String.valueOf(tranIdx) : head[4];
		Map<Long, Double> prev = new HashMap<>();
		if (sscc != null) {
			try (PreparedStatement ps = Query.prepare(conn, "SELECT S.SSCC, (SELECT COUNT(*) FROM CARTONS_RECEIVED R"
					+ " WHERE R.CARTON = S.SSCC) FROM INCOMING_STOCK S WHERE S.TRAN_TYPE = ? AND S.TRAN_IDX = ?"
					+ " AND S.SSCC IS NOT NULL ORDER BY S.INCOMING_STOCK_ID", type, tranIdx); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					root.addContent(new Element("asnCarton").setAttribute("sscc", rs.getString(1))
							.setAttribute("received", rs.getInt(2) > 0 ? "1" : "0"));
				}
			}
		} else {
			Object[] last = Query.row(conn, "SELECT MAX(H.TRAND)" + received, key, widx);
			if (last != null && last[0] != null) {
				Timestamp t = (Timestamp) last[0];
				t.setNanos(0);
				root.setAttribute("lastReceivedTime", t.toString().replaceFirst("\\.0$", ""));
			}
			try (PreparedStatement ps = Query.prepare(conn, "SELECT D.SKUIDX, SUM(D.QTY) FROM RET_TRAND D WHERE D.VHIDX IN"
					+ " (SELECT H.VHIDX" + received + ") GROUP BY D.SKUIDX", key, widx); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					prev.put(rs.getLong(1), rs.getDouble(2));
				}
			}
		}
		try (PreparedStatement ps = Query.prepare(conn, "SELECT L.SKUIDX, L.QTY, (SELECT FIRST 1 DB.CODE FROM DEFAULT_BARCODE DB"
				+ " WHERE DB.SKUIDX = L.SKUIDX) FROM INCOMING_STOCK_LINE L WHERE L.INCOMING_STOCK_ID = ? ORDER BY L.SKUIDX", id);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Element item = new Element("item").setAttribute("skuidx", rs.getString(1))
						.setAttribute("qty", rs.getString(2)).setAttribute("barcode", String.valueOf(rs.getString(3)));
				if (sscc == null) {
					item.setAttribute("prevReceivedQty", String.valueOf(prev.getOrDefault(rs.getLong(1), 0d)));
				}
				root.addContent(item);
			}
		}
		return root;
	}

	/** params "clridx@storeNo": &lt;stock&gt; holding the colour's stock on hand at that store, null for an unknown store. */
	static Element clridxStockByStore(Connection conn, String params) throws SQLException {
		String[] p = params.split("@", 2);
		if (p.length < 2 || Query.row(conn, "SELECT WIDX FROM WHSE WHERE STORENO = ?", p[1].trim()) == null) {
			return null;
		}
		Object[] r = Query.row(conn, "SELECT COALESCE(SUM(S.QTY), 0) FROM STOCK S JOIN SKU K ON K.SKUIDX = S.SKUIDX"
				+ " JOIN WHSE W ON W.WIDX = S.WIDX WHERE K.CLRIDX = ? AND W.STORENO = ?", Long.valueOf(p[0].trim()), p[1].trim());
		return new Element("stock").setText(String.valueOf(((Number) r[0]).intValue()));
	}

	private static void setIf(Element e, String name, Object value) {
		if (value != null) {
			e.setAttribute(name, value.toString());
		}
	}
}
