package jpos.custorder;

/**
 * One order line offered for reassignment (a row of DlgReassignOrderReasons). The list is also sent
 * to head office as the "products" of a rejected customer order, so the field names are the JSON names.
 */
public class Product {
	private double quantity;
	private String title;
	private double price;
	private String skuidx;
	private String barcode;
	private String notes;
	private double freeStock;

	public Product(double quantity, String title, double price, String skuidx, String barcode, String notes, double freeStock) {
		this.quantity = quantity;
		this.title = title;
		this.price = price;
		this.skuidx = skuidx;
		this.barcode = barcode;
		this.notes = notes;
		this.freeStock = freeStock;
	}

	public double getQuantity() { return quantity; }
	public String getTitle() { return title; }
	public double getPrice() { return price; }
	public double getFreeStock() { return freeStock; }
}
