/*
 * Carries the customer a batch delivery note table is limited to, which ContainerStickerUtil
 * prints on the stickers instead of each scan's customer.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;

/**
 * What the container stickers of a batch delivery note table are printed for: the customer
 * chosen on the table, when the table is limited to one.
 */
public class ContainerStickerSettings {

	private Customer customer;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
