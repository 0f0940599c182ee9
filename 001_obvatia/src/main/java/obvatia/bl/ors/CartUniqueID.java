/*
 * A persistent primary ID of a cart within a plant. The cart and the plant can be set, but nothing
 * here makes the cart point back to this record.
 */
package obvatia.bl.ors;

import obvatia.bl.plant.Plant;

import obvatia.bl.PersistentObject;

public class CartUniqueID extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public CartUniqueID() {
		super();
	}

	public CartUniqueID(long id) {
		this();
		setID(id);
	}

	private Cart cart;

	public void setCart(Cart cart) {
		this.cart = cart;
	}

	private String primaryID;

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	private Plant plant;

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

}
