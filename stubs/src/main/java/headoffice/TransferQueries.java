// Head-office stand-in: transfers, purchase orders, transfer orders, ASN cartons and supplier costs
// for the Transfer In screen, answered by SQL over TRANSFERH/D, PORDERH/D, TRANSFER_ORDERH/D, HO_CARTON,
// SUPPLIER_COST (headoffice.sql) and the stores' RET_TRANH/RET_TRAND in the same database.
// "Last received" and received quantities count only store receipts head office has been sent (rows in Y_TAB).
// Those receipts also complete a transfer or purchase order (TRANSFER_COMPLETE_FLAG 1): trigger HO_RECEIPT_COMPLETES in headoffice.sql.
package headoffice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.jdom.Element;

public class TransferQueries {

	/** receipts of the stores that reached head office (uploaded through the change log Y_TAB) */
	static final String UPLOADED = " AND EXISTS (SELECT 1 FROM Y_TAB Y WHERE Y.TABLE_NAME = 'RET_TRANH' AND Y.KEY_VALUE = CAST(H.VHIDX AS VARCHAR(40)))";

	public static void register(Map<String, Query> m) {
		m.put("trans", TransferQueries::trans);
		m.put("transfer", TransferQueries::transfer);
		m.put("porder", TransferQueries::porder);
		m.put("transferorder", TransferQueries::transferOrder);
		m.put("carton", TransferQueries::carton);
		m.put("get_costs", TransferQueries::getCosts);
	}

	/**
	 * params: 11-character docket (store no, 3 characters, and docket number) ETX 4. The store's transaction
	 * of that docket: its TR_TYPE and sending store, the lines it sent (qty, cost), and the head-office transfer of the
	 * same number from that store (receiving store, state, con-note, carrier).
	 */
	static Element trans(Connection conn, String params) throws SQLException {
		String[] p = params.split("\u0003");
		if (p.length != 2 || !"4".equals(p[1].trim()) || p[0].length() < 4)
			return null;
		String storeNo = p[0].substring(0, 3), docket = p[0].substring(3);
		String stripped = docket.replaceFirst("^0+(?=.)", "");
		long vhidx;
		Element root = new Element("trans");
		Object[] r = Query.row(conn, "SELECT H.VHIDX, H.TR_TYPE, H.WIDX, H.TRANS_NUMBER FROM RET_TRANH H "
				+ "JOIN WHSE W ON W.WIDX = H.WIDX WHERE W.STORENO = ? AND H.DOCKET_NUMBER IN (?, ?) AND H.\"ACTIVE\" = 1 ORDER BY H.VHIDX DESC",
				storeNo, docket, stripped);
		if (r == null)
			return null;
		vhidx = ((Number) r[0]).longValue();
		root.setAttribute("tr_type", String.valueOf(r[1]));
		root.setAttribute("widx", String.valueOf(r[2]));
		root.setAttribute("trans_number", Query.nz(str(r[3])));
		r = Query.row(conn, "SELECT T.TO_WIDX, T.TRANSFER_COMPLETE_FLAG, T.CONNUM, T.CARRIERIDX "
				+ "FROM TRANSFERH T WHERE T.TRANS_NUMBER = ? AND T.FROM_WIDX = ? AND T.\"ACTIVE\" = 1",
				root.getAttributeValue("trans_number"), Long.valueOf(root.getAttributeValue("widx")));
		if (r != null)
			header(root, str(r[0]), str(r[1]), str(r[2]), str(r[3]));
		lastReceived(conn, root, "H.TR_TYPE = 250 AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = ?",
				root.getAttributeValue("trans_number"), Long.valueOf(root.getAttributeValue("widx")));
		lines(conn, root, "SELECT D.SKUIDX, ABS(SUM(D.QTY)), MAX(D.COST) FROM RET_TRAND D WHERE D.VHIDX = ? GROUP BY D.SKUIDX ORDER BY D.SKUIDX", vhidx);
		return root;
	}

	/** params: transfer number, store idx. The transfer to that store (else any of that number, so the store can refuse it). */
	static Element transfer(Connection conn, String params) throws SQLException {
		int comma = params.lastIndexOf(',');
		if (comma < 0)
			return null;
		String number = params.substring(0, comma).trim().toUpperCase();
		long widx = Long.parseLong(params.substring(comma + 1).trim());
		Element root = new Element("transfer");
		long id;
		try (PreparedStatement ps = conn.prepareStatement("SELECT T.TRANSFERHIDX, T.FROM_WIDX, T.TO_WIDX, T.TRANSFER_COMPLETE_FLAG, "
				+ "T.CONNUM, T.CARRIERIDX, T.TRANS_NUMBER FROM TRANSFERH T WHERE UPPER(T.TRANS_NUMBER) = ? AND T.\"ACTIVE\" = 1 "
				+ "ORDER BY CASE WHEN T.TO_WIDX = ? THEN 0 ELSE 1 END, T.TRANSFERHIDX")) {
			ps.setString(1, number);
			ps.setLong(2, widx);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				id = rs.getLong(1);
				root.setAttribute("widx", rs.getString(2));
				root.setAttribute("trans_number", rs.getString(7));
				header(root, rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6));
			}
		}
		lastReceived(conn, root, "H.TR_TYPE = 250 AND H.TRANS_NUMBER = ? AND H.FROM_WIDX = ?", root.getAttributeValue("trans_number"),
				Long.valueOf(root.getAttributeValue("widx")));
		lines(conn, root, "SELECT D.SKUIDX, SUM(D.QTY), MAX(D.COST) FROM TRANSFERD D WHERE D.TRANSFERHIDX = ? GROUP BY D.SKUIDX ORDER BY D.SKUIDX", id);
		return root;
	}

	/** params: purchase order number. widx is the supplier; each line also says what the store already received. */
	static Element porder(Connection conn, String params) throws SQLException {
		Element root = new Element("porder");
		long pordidx;
		try (PreparedStatement ps = conn.prepareStatement("SELECT P.PORDIDX, P.SUPIDX, P.WHSE, P.TRANSFER_COMPLETE_FLAG, P.CONNUM, "
				+ "P.CARRIERIDX, P.PORDNUM FROM PORDERH P WHERE UPPER(P.PORDNUM) = ? AND P.\"ACTIVE\" = 1")) {
			ps.setString(1, params.trim().toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				pordidx = rs.getLong(1);
				root.setAttribute("pordidx", rs.getString(1));
				root.setAttribute("widx", rs.getString(2));
				root.setAttribute("trans_number", rs.getString(7));
				header(root, rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6));
			}
		}
		lastReceived(conn, root, "H.TR_TYPE = 251 AND H.PORDIDX = ?", pordidx);
		lines(conn, root, "SELECT D.SKUIDX, SUM(D.QTY), MAX(D.COST), (SELECT SUM(RD.QTY) FROM RET_TRAND RD JOIN RET_TRANH H ON H.VHIDX = RD.VHIDX "
				+ "WHERE H.TR_TYPE = 251 AND H.PORDIDX = D.PORDIDX AND H.\"ACTIVE\" = 1 AND RD.SKUIDX = D.SKUIDX" + UPLOADED + ") "
				+ "FROM PORDERD D WHERE D.PORDIDX = ? GROUP BY D.PORDIDX, D.SKUIDX ORDER BY D.SKUIDX", pordidx);
		return root;
	}

	/** params: order idx, store idx. trans_number is "O" + idx; lines are the ordered quantities. */
	static Element transferOrder(Connection conn, String params) throws SQLException {
		String[] p = params.split(",");
		long sordidx = Long.parseLong(p[0].trim());
		Element root = new Element("transferorder");
		try (PreparedStatement ps = conn.prepareStatement("SELECT O.FROM_WIDX, O.TO_WIDX, O.TRANSFER_COMPLETE_FLAG FROM TRANSFER_ORDERH O "
				+ "WHERE O.SORDIDX = ? AND O.\"ACTIVE\" = 1")) {
			ps.setLong(1, sordidx);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				root.setAttribute("widx", rs.getString(1));
				root.setAttribute("trans_number", "O" + sordidx);
				header(root, rs.getString(2), rs.getString(3), null, null);
			}
		}
		lines(conn, root, "SELECT D.SKUIDX, SUM(D.QTY), CAST(NULL AS NUMERIC(15,4)) FROM TRANSFER_ORDERD D WHERE D.SORDIDX = ? GROUP BY D.SKUIDX ORDER BY D.SKUIDX", sordidx);
		return root;
	}

	/** params: SSCC. &lt;carton&gt; with &lt;skus&gt;: trannum, barcode (absent when the SKU has none), desc, qty; no &lt;skus&gt; for an unknown carton. */
	static Element carton(Connection conn, String params) throws SQLException {
		Element root = new Element("carton").setAttribute("sscc", params.trim());
		Element skus = new Element("skus");
		try (PreparedStatement ps = conn.prepareStatement("SELECT C.TRANS_NUMBER, (SELECT MIN(B.CODE) FROM BARCODE B WHERE B.SKUIDX = C.SKUIDX), "
				+ "COALESCE(C.DESCRIPTION, (SELECT S.STYLECODE FROM SKU K JOIN CLR L ON L.CLRIDX = K.CLRIDX JOIN STYLE S ON S.STYLEIDX = L.STYLEIDX "
				+ "WHERE K.SKUIDX = C.SKUIDX), ''), C.QTY FROM HO_CARTON C WHERE C.SSCC = ? ORDER BY C.SKUIDX")) {
			ps.setString(1, params.trim());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Element sku = new Element("sku").setAttribute("trannum", rs.getString(1)).setAttribute("desc", rs.getString(3))
							.setAttribute("qty", rs.getString(4));
					if (rs.getString(2) != null)
						sku.setAttribute("barcode", rs.getString(2));
					skus.addContent(sku);
				}
			}
		}
		if (skus.getContentSize() > 0)
			root.addContent(skus);
		return root;
	}

	/**
	 * params: supidx, widx, skuidx... &lt;costs&gt; with &lt;cost sku cost&gt; for each SKU the supplier has a cost
	 * for (this store's cost before the all-stores one); supplier 0: the lowest cost of any supplier.
	 */
	static Element getCosts(Connection conn, String params) throws SQLException {
		String[] p = params.split(",");
		Element root = new Element("costs");
		if (p.length < 3)
			return root;
		long supidx = Long.parseLong(p[0].trim()), widx = Long.parseLong(p[1].trim());
		try (PreparedStatement ps = conn.prepareStatement("SELECT FIRST 1 C.COST FROM SUPPLIER_COST C WHERE C.SKUIDX = ? "
				+ "AND (C.SUPIDX = ? OR ? = 0) AND (C.WIDX = ? OR C.WIDX IS NULL) ORDER BY CASE WHEN C.WIDX IS NULL THEN 1 ELSE 0 END, C.COST")) {
			for (int i = 2; i < p.length; i++) {
				long sku = Long.parseLong(p[i].trim());
				ps.setLong(1, sku);
				ps.setLong(2, supidx);
				ps.setLong(3, supidx);
				ps.setLong(4, widx);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next())
						root.addContent(new Element("cost").setAttribute("sku", String.valueOf(sku)).setAttribute("cost", rs.getBigDecimal(1).toPlainString()));
				}
			}
		}
		return root;
	}

	private static void header(Element root, String toWidx, String flag, String connum, String carrier) {
		if (toWidx != null)
			root.setAttribute("to_widx", toWidx);
		root.setAttribute("transfer_complete_flag", flag == null ? "0" : flag);
		if (connum != null)
			root.setAttribute("connum", connum);
		if (carrier != null)
			root.setAttribute("carrier", carrier);
	}

	/** last_received_date: the latest receipt of the store that head office has, to the second. */
	private static void lastReceived(Connection conn, Element root, String where, Object... args) throws SQLException {
		Timestamp t = (Timestamp) Query.row(conn, "SELECT MAX(H.TRAND) FROM RET_TRANH H WHERE H.\"ACTIVE\" = 1 AND " + where + UPLOADED, args)[0];
		if (t != null)
			root.setAttribute("last_received_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t));
	}

	/** one &lt;line skuidx qty [cost] [received]&gt; per row (skuidx, qty, cost[, received]) */
	private static void lines(Connection conn, Element root, String sql, long key) throws SQLException {
		try (PreparedStatement ps = Query.prepare(conn, sql, key); ResultSet rs = ps.executeQuery()) {
			boolean received = rs.getMetaData().getColumnCount() > 3;
			while (rs.next()) {
				Element line = new Element("line").setAttribute("skuidx", rs.getString(1)).setAttribute("qty", rs.getBigDecimal(2).toPlainString());
				if (rs.getBigDecimal(3) != null)
					line.setAttribute("cost", rs.getBigDecimal(3).toPlainString());
				if (received && rs.getBigDecimal(4) != null)
					line.setAttribute("received", rs.getBigDecimal(4).toPlainString());
				root.addContent(line);
			}
		}
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}
}
