/*
 * Records a sterilization event for a pack: the sterilization run, a stay, the cart, the timestamp
 * and the employee. Fields are only stored and returned; no method checks or relates them.
 */
package obvatia.bl.ors;

import java.sql.Timestamp;
import obvatia.bl.garment.Stay;

import obvatia.bl.PersistentObject;

public class UniqueORPackSterile extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueORPackSterile() {
		super();
	}

	public UniqueORPackSterile(long id) {
		this();
		setID(id);
	}

	private SterilizationRun sterilizationRun;
	private UniqueORPackSterile uniqueItem;
	private Stay stay;
	/**
	 * java.sql.Timestamp held by reference, so a caller that changes the object after setting it
	 * also changes what getSterilizationTimestamp returns.
	 */
	private Timestamp sterilizationTimestamp;
	private Cart cart;

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public UniqueORPackSterile getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueORPackSterile uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public void setSterilizationTimestamp(Timestamp sterilizationTimestamp) {
		this.sterilizationTimestamp = sterilizationTimestamp;
	}

	public void setCart(Cart cart) {
		this.cart = cart;
	}

	/**
	 * Typed as Object, so any value is accepted and callers must cast the result of
	 * getSterilizationEmployee to the type they stored.
	 */
	private Object sterilizationEmployee;

	public void setSterilizationEmployee(Object sterilizationEmployee) {
		this.sterilizationEmployee = sterilizationEmployee;
	}

	public Timestamp getSterilizationTimestamp() {
		return sterilizationTimestamp;
	}

	public Cart getCart() {
		return cart;
	}

	public Object getSterilizationEmployee() {
		return sterilizationEmployee;
	}

}
