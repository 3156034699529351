/*
 * Holds one delivery choice for a customer order, starting as customer pickup.
 */
package jpos.custorder;

/** How a customer order reaches the customer. */
public class DeliveryInfo {

	public enum DeliveryOptions {
		CUSTOMER_PICKUP,
		DELIVERY,
		SPLIT
	}

	private DeliveryOptions deliveryOption = DeliveryOptions.CUSTOMER_PICKUP;

	public DeliveryOptions getDeliveryOption() {
		return deliveryOption;
	}

	public void setDeliveryOption(DeliveryOptions deliveryOption) {
		// A null choice falls back to customer pickup, so getDeliveryOption never returns null.
		this.deliveryOption = deliveryOption == null ? DeliveryOptions.CUSTOMER_PICKUP : deliveryOption;
	}
}
