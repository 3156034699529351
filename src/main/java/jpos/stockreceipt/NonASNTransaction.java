package jpos.stockreceipt;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * An incoming transfer or purchase order that is not an ASN carton, from the head-office
 * "newstockreceipt" reply:
 * <pre>
 * &lt;Transaction tranType="PO|TR" tranIdx tranNum fromIdx from carrier conNote
 *     lastReceivedTime="yyyy-mm-dd hh:mm:ss" (absent when nothing was received)&gt;
 *   &lt;item skuidx barcode qty prevReceivedQty/&gt;...
 * &lt;/Transaction&gt;
 * </pre>
 */
public class NonASNTransaction {
	public String tranType;
	public long tranIdx;
	public String tranNum;
	public long fromIdx;
	public String from;
	public String carrier;
	public String conNote;
	public Timestamp lastReceivedTime;
	public List<TransactionItem> items = new ArrayList<>();

	public static NonASNTransaction createTransactionFromXmlString(String xml) throws Exception {
		Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		NonASNTransaction t = new NonASNTransaction();
		t.tranType = root.getAttributeValue("tranType");
		t.tranIdx = root.getAttribute("tranIdx").getLongValue();
		t.tranNum = root.getAttributeValue("tranNum");
		t.fromIdx = root.getAttribute("fromIdx").getLongValue();
		t.from = root.getAttributeValue("from", "");
		t.carrier = root.getAttributeValue("carrier");
		t.conNote = root.getAttributeValue("conNote");
		if (root.getAttribute("lastReceivedTime") != null) {
			t.lastReceivedTime = Timestamp.valueOf(root.getAttributeValue("lastReceivedTime"));
		}
		for (Object o : root.getChildren("item")) {
			t.items.add(new TransactionItem((Element) o));
		}
		return t;
	}

	public String GetTranType() {
		return tranType;
	}

	public String GetTranNum() {
		return tranNum;
	}

	public long getFromIdx() {
		return fromIdx;
	}

	public List<TransactionItem> getItems() {
		return items;
	}

	/** (barcode, skuidx or -1 for an invalid line, the line's received qty) */
	public void setReceivedQty(String barcode, long skuidx, double qty) {
		TransactionItem.setReceivedQty(items, barcode, skuidx, qty, () -> new TransactionItem(skuidx, barcode, 0));
	}
}
