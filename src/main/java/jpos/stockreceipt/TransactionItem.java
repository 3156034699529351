package jpos.stockreceipt;

import org.jdom.Element;

/**
 * One SKU line of an incoming transfer or purchase order that is not an ASN carton, with the
 * quantity already received on earlier receipts.
 */
public class TransactionItem extends CartonItem {
	double prevReceivedQty;

	TransactionItem(long skuidx, String barcode, double qty) {
		super(skuidx, barcode, qty);
	}

	TransactionItem(Element item) throws Exception {
		super(item);
		prevReceivedQty = item.getAttribute("prevReceivedQty") == null ? 0
				: item.getAttribute("prevReceivedQty").getDoubleValue();
	}

	public double getPrevReceivedQty() {
		return prevReceivedQty;
	}
}
