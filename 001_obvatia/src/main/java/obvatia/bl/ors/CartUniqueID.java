package obvatia.bl.ors;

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

	private long primaryID;

	public long getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(long primaryID) {
		this.primaryID = primaryID;
	}

}
