/*
 * A lighter persistent view of a cart that carries only its ID, type, status and sterilization
 * run. ConfirmSterilizationProcessing takes lists of these and uses only their IDs, both to
 * connect carts to a run and to find the packs on each cart.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;

/**
 * A cart as the scan of its ID code or number finds it: its type, status and the sterilization
 * run it is connected to.
 */
public class CartInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private SterilizationRun sterilizationRun;
	private CartType cartType;
	private Status status;

	public CartInfo() {
		super();
	}

	public CartInfo(long id) {
		this();
		setID(id);
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public CartType getCartType() {
		return cartType;
	}

	public void setCartType(CartType cartType) {
		this.cartType = cartType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

}
