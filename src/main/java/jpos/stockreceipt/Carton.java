/*
 * Parses one carton reply in a single pass: root attributes fill the header, each asnCarton adds
 * its sscc to the shipment list and, when marked received, to the received list, and each item
 * becomes a CartonItem. Received quantities arrive later through setReceivedQty.
 */
package jpos.stockreceipt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * An incoming ASN carton from the head-office "newstockreceipt" reply:
 * <pre>
 * &lt;Carton sscc tranType="PO|TR" tranIdx tranNum fromIdx from carrier conNote&gt;
 *   &lt;asnCarton sscc received="0|1"/&gt;...  (every carton of the same shipment)
 *   &lt;item skuidx barcode qty/&gt;...
 * &lt;/Carton&gt;
 * </pre>
 */
public class Carton {
	public String sscc;
	String tranType;
	String tranIdx;
	String tranNum;
	public long fromIdx;
	public String from;
	public String carrier;
	public String conNote;
	public List<String> cartonsInASN = new ArrayList<>();
	List<String> cartonsReceivedInASN = new ArrayList<>();
	public List<CartonItem> items = new ArrayList<>();

	public static Carton createCartonFromXmlString(String xml) throws Exception {
		Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		Carton c = new Carton();
		c.sscc = root.getAttributeValue("sscc");
		c.tranType = root.getAttributeValue("tranType");
		c.tranIdx = root.getAttributeValue("tranIdx");
		c.tranNum = root.getAttributeValue("tranNum");
		// fromIdx is required: when it is missing, getAttribute returns null and the call throws
		// NullPointerException, and a non-numeric value throws DataConversionException. from falls
		// back to an empty string.
		c.fromIdx = root.getAttribute("fromIdx").getLongValue();
		c.from = root.getAttributeValue("from", "");
		c.carrier = root.getAttributeValue("carrier");
		c.conNote = root.getAttributeValue("conNote");
		for (Object o : root.getChildren("asnCarton")) {
			Element e = (Element) o;
			c.cartonsInASN.add(e.getAttributeValue("sscc"));
			// Only the exact text "1" counts as received; "0", a missing attribute or any other
			// value does not.
			if ("1".equals(e.getAttributeValue("received"))) {
				c.cartonsReceivedInASN.add(e.getAttributeValue("sscc"));
			}
		}
		for (Object o : root.getChildren("item")) {
			c.items.add(new CartonItem((Element) o));
		}
		return c;
	}

	public String GetSscc() {
		return sscc;
	}

	public String getTranType() {
		return tranType;
	}

	public String getTranIdx() {
		return tranIdx;
	}

	public String getTranNum() {
		return tranNum;
	}

	public long getFromIdx() {
		return fromIdx;
	}

	public List<CartonItem> getItems() {
		return items;
	}

	public List<String> getCartonsInASN() {
		return cartonsInASN;
	}

	public List<String> getCartonsReceivedInASN() {
		return cartonsReceivedInASN;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show here.
	 */
	public void setCartonsReceivedInASN(List<String> received) {
		cartonsReceivedInASN = received;
	}

	/** (barcode, skuidx or -1 for an invalid line, the line's received qty) */
	public void setReceivedQty(String barcode, long skuidx, double qty) {
		// The supplier makes an item with a sent quantity of 0 only when no item matches and qty
		// is not zero.
		CartonItem.setReceivedQty(items, barcode, skuidx, qty, () -> new CartonItem(skuidx, barcode, 0));
	}
}
