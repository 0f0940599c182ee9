package obvatia.bl.ors;

import obvatia.bl.customer.GenericPrice;

import obvatia.bl.delivery.Status;

import java.io.Serializable;

public class CartInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object sterilizationRun;
	private CartType cartType;
	private Status status;
	private GenericPrice id;

	public Object getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(Object sterilizationRun) {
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

	public GenericPrice getID() {
		return id;
	}

	public void setID(GenericPrice id) {
		this.id = id;
	}

}
