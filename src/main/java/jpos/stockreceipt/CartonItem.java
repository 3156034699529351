package jpos.stockreceipt;

import java.util.List;
import java.util.function.Supplier;

import org.jdom.Element;

/**
 * One SKU line of an incoming carton: the quantity head office sent and what this receipt has
 * received of it. Items not sent (unexpected or quarantined barcodes) are added with qty 0.
 */
public class CartonItem {
	public long skuidx;
	public String barcode;
	double qty;
	double receivedQty;
	/** Whether a label is printed for it; null until looked up. */
	public Boolean printLabel;

	CartonItem(long skuidx, String barcode, double qty) {
		this.skuidx = skuidx;
		this.barcode = barcode;
		this.qty = qty;
	}

	CartonItem(Element item) throws Exception {
		this(item.getAttribute("skuidx").getLongValue(), item.getAttributeValue("barcode", ""),
				item.getAttribute("qty").getDoubleValue());
	}

	public double getQty() {
		return qty;
	}

	/**
	 * Records the received quantity of one table line: a real SKU (skuidx > 0) is matched by SKU,
	 * an invalid line (-1) by its barcode. The first matching item takes the quantity and the others
	 * of the same SKU drop to 0; a line with no item is added through newItem.
	 */
	static <T extends CartonItem> void setReceivedQty(List<T> items, String barcode, long skuidx, double qty,
			Supplier<T> newItem) {
		boolean found = false;
		for (T item : items) {
			if (skuidx > 0 ? item.skuidx == skuidx : item.skuidx <= 0 && item.barcode.equals(barcode)) {
				item.receivedQty = found ? 0 : qty;
				found = true;
			}
		}
		if (!found && qty != 0) {
			T item = newItem.get();
			item.skuidx = skuidx;
			item.barcode = barcode;
			item.receivedQty = qty;
			items.add(item);
		}
	}
}
