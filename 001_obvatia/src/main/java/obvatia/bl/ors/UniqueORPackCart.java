/*
 * Links one cart to one unique item as a persistable record; the two references are stored and
 * returned exactly as the setters receive them, with no checks.
 */
package obvatia.bl.ors;

import obvatia.bl.scan.UniqueORPack;

import obvatia.bl.scan.UniqueItem;

import obvatia.bl.PersistentObject;

public class UniqueORPackCart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueORPackCart() {
		super();
	}

	public UniqueORPackCart(long id) {
		this();
		setID(id);
	}

	private Cart cart;
	private UniqueItem uniqueItem;

	public void setCart(Cart cart) {
		this.cart = cart;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public Cart getCart() {
		return cart;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

}
