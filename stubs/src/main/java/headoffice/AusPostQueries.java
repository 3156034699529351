// Head-office stand-in for the store location service and the Australia Post shipping service:
// get_store_location_info, aps_get_product_id, aps_create_packing_order. Tables in
// headoffice.sql section Australia Post; labels are written to the ho.files.path folder that
// HeadOfficeServer serves at /files/<name>.
package headoffice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jpos.Settings;

public class AusPostQueries {

	public static void register(Map<String, Query> m) {
		m.put("get_store_location_info", AusPostQueries::storeLocation);
		m.put("aps_get_product_id", AusPostQueries::productId);
		m.put("aps_create_packing_order", AusPostQueries::createPackingOrder);
	}

	/** This store's (store.widx) trade name and address; attributes only for the values it has. */
	static Element storeLocation(Connection conn, String params) throws Exception {
		Element e = new Element("store_location");
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT TRADENAME, ADDRESS1, ADDRESS2, CITY, STATE, POSTCODE, PHONE FROM HO_STORE_LOCATION WHERE WIDX = ?")) {
			ps.setLong(1, Long.parseLong(Settings.get("store.widx").trim()));
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					String[] names = { "tradename", "address1", "address2", "city", "state", "postcode", "phone" };
					for (int i = 0; i < names.length; i++) {
						if (rs.getString(i + 1) != null)
							e.setAttribute(names[i], rs.getString(i + 1));
					}
				}
			}
		}
		return e;
	}

	/** params: account,carrieridx,freightOption,packCount,apiKey,apiPassword. */
	static Element productId(Connection conn, String params) throws Exception {
		String[] p = params.split(",", -1);
		if (p.length != 6 || !accountOk(conn, p[0], p[4], p[5]))
			return error("Invalid account or credentials");
		try (PreparedStatement ps = conn.prepareStatement("SELECT PRODUCT_ID, PRODUCT_GROUP FROM APS_FREIGHT"
				+ " WHERE CARRIERIDX = ? AND FREIGHT_OPTION = ? AND ? BETWEEN MIN_PACKS AND MAX_PACKS")) {
			ps.setLong(1, Long.parseLong(p[1].trim()));
			ps.setString(2, p[2]);
			ps.setInt(3, Integer.parseInt(p[3].trim()));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return error("No product for carrier " + p[1] + " " + p[2] + " with " + p[3] + " parcels");
				Element e = new Element("product");
				e.setAttribute("productId", rs.getString(1));
				if (rs.getString(2) != null)
					e.setAttribute("group", rs.getString(2));
				return e;
			}
		}
	}

	/** Stores the shipment of the JSON payload, writes its label and answers ids and the label URL. */
	static Element createPackingOrder(Connection conn, String params) throws Exception {
		JsonObject payload = JsonParser.parseString(params).getAsJsonObject();
		JsonObject h = payload.getAsJsonObject("headers");
		if (h == null || !accountOk(conn, str(h, "AccId"), str(h, "ApiKey"), str(h, "ApiPassword")))
			return error("Invalid account or credentials");
		JsonObject s = payload.getAsJsonObject("shipment");
		if (s == null)
			return error("No shipment");
		JsonArray items = s.getAsJsonArray("items");
		if (items == null || items.size() == 0)
			return error("A shipment needs at least one item");
		for (JsonElement je : items)
			if (str(je.getAsJsonObject(), "product_id") == null)
				return error("An item has no product id");
		JsonObject from = s.getAsJsonObject("from");
		JsonObject to = s.getAsJsonObject("to");
		if (to == null || str(to, "postcode") == null)
			return error("No delivery postcode");

		long n = nextVal(conn, "APS_SHIPMENT_SEQ");
		String shipmentId = String.format("SHP%09d", n);
		String connote = String.format("33APS%09d", n);
		String labelFile = shipmentId + ".pdf";
		String[] toLines = lines(to);
		try (PreparedStatement ps = Query.prepare(conn, "INSERT INTO APS_SHIPMENT (SHIPMENT_ID, ACC_ID, VHIDX, CORDER_NUM,"
				+ " CONNOTE, FROM_NAME, TO_NAME, TO_LINE1, TO_LINE2, TO_SUBURB, TO_STATE, TO_POSTCODE, LABEL_FILE, CREATED)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)", shipmentId, str(h, "AccId"),
				h.has("Vhidx") ? h.get("Vhidx").getAsLong() : null, str(s, "customer_reference_1"), connote,
				from == null ? null : str(from, "name"), str(to, "name"), toLines[0], toLines[1], str(to, "suburb"),
				str(to, "state"), str(to, "postcode"), labelFile)) {
			ps.executeUpdate();
		}
		Element itemList = new Element("itemList");
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO APS_SHIPMENT_ITEM (ITEM_ID, SHIPMENT_ID, PRODUCT_ID,"
				+ " PACKAGING_TYPE, WEIGHT, LENGTH, WIDTH, HEIGHT) VALUES (?,?,?,?,?,?,?,?)")) {
			for (JsonElement je : items) {
				JsonObject it = je.getAsJsonObject();
				String itemId = String.format("API%010d", nextVal(conn, "APS_ITEM_SEQ"));
				Object[] v = { itemId, shipmentId, str(it, "product_id"), str(it, "packaging_type"),
						str(it, "weight"), str(it, "length"), str(it, "width"), str(it, "height") };
				for (int i = 0; i < v.length; i++)
					ps.setObject(i + 1, v[i]);
				ps.executeUpdate();
				itemList.addContent(new Element("item").setAttribute("itemId", itemId).setAttribute("connoteId", connote));
			}
		}
		File dir = new File(Settings.get("ho.files.path", "ho-files"));
		dir.mkdirs();
		Files.write(new File(dir, labelFile).toPath(), pdf(labelLines(conn, shipmentId)));

		Element e = new Element("shipment");
		e.setAttribute("shipmentId", shipmentId);
		e.setAttribute("labelURL", Settings.get("ho.url").replaceAll("/+$", "") + "/files/" + labelFile);
		e.addContent(itemList);
		return e;
	}

	/** The label text, read back from the stored shipment and its items. */
	static List<String> labelLines(Connection conn, String shipmentId) throws Exception {
		List<String> out = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT CONNOTE, CORDER_NUM, FROM_NAME, TO_NAME, TO_LINE1, TO_LINE2,"
				+ " TO_SUBURB, TO_STATE, TO_POSTCODE FROM APS_SHIPMENT WHERE SHIPMENT_ID = ?")) {
			ps.setString(1, shipmentId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				out.add("AUSTRALIA POST  Con note " + rs.getString(1));
				out.add("Order " + rs.getString(2) + "   From " + rs.getString(3));
				out.add("To: " + rs.getString(4));
				for (int i = 5; i <= 6; i++)
					if (rs.getString(i) != null && !rs.getString(i).isEmpty())
						out.add("    " + rs.getString(i));
				out.add("    " + rs.getString(7) + " " + rs.getString(8) + " " + rs.getString(9));
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT ITEM_ID, PRODUCT_ID, PACKAGING_TYPE, WEIGHT FROM APS_SHIPMENT_ITEM"
				+ " WHERE SHIPMENT_ID = ? ORDER BY ITEM_ID")) {
			ps.setString(1, shipmentId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					out.add("Item " + rs.getString(1) + "  " + rs.getString(2) + "  " + rs.getString(3) + "  " + rs.getString(4) + " kg");
			}
		}
		return out;
	}

	/** A one-page PDF showing the lines in Helvetica. */
	static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 10 Tf 14 TL 20 400 Td\n");
		for (String l : lines)
			text.append('(').append(l.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
		text.append("ET");
		String[] objs = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 298 421]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
				"<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream",
				"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>" };
		StringBuilder doc = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", doc.length()));
			doc.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = doc.length();
		doc.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return doc.toString().getBytes(StandardCharsets.US_ASCII);
	}

	static boolean accountOk(Connection conn, String acc, String key, String password) throws Exception {
		return Query.row(conn, "SELECT 1 FROM APS_ACCOUNT WHERE ACC_ID = ? AND API_KEY = ? AND API_PASSWORD = ?", acc, key, password) != null;
	}

	static long nextVal(Connection conn, String seq) throws Exception {
		return ((Number) Query.row(conn, "SELECT NEXT VALUE FOR " + seq + " FROM RDB$DATABASE")[0]).longValue();
	}

	static Element error(String message) {
		return new Element("error").setAttribute("message", message);
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String[] lines(JsonObject address) {
		String[] out = { null, null };
		JsonArray a = address.getAsJsonArray("lines");
		for (int i = 0; a != null && i < a.size() && i < 2; i++)
			out[i] = a.get(i).isJsonNull() ? null : a.get(i).getAsString();
		return out;
	}
}
