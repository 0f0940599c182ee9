/*
 * A persistent cart with its type, unique ID record, delivery status, plant and cart number, and
 * the time and workstation of its last use. It also holds the sterilization run and the cleanroom
 * batch it is linked to. Links are plain object references with no checks, so each setter simply
 * replaces the previous value.
 */
package obvatia.bl.ors;

import obvatia.bl.plant.Plant;

import java.sql.Timestamp;
import obvatia.bl.delivery.Status;

import obvatia.bl.PersistentObject;

public class Cart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public Cart() {
		super();
	}

	/**
	 * Sets the ID after the no-argument constructor instead of passing it to the parent, so any
	 * set-up in the default constructor runs first.
	 */
	public Cart(long id) {
		this();
		setID(id);
	}

	private CartType cartType;
	/**
	 * Cart and CartUniqueID refer to each other, but setting one side never sets the other, so
	 * both have to be set to keep the link consistent.
	 */
	private CartUniqueID cartUniqueID;
	private Status status;
	private Timestamp lastUsedTimeStamp;
	private obvatia.bl.applicationaccess.Workstation lastWorkstation;
	private SterilizationRun sterilizationRun;
	private CleanroomBatch cleanroomBatch;
	private int cartNumber;

	public CartType getCartType() {
		return cartType;
	}

	public void setCartType(CartType cartType) {
		this.cartType = cartType;
	}

	public CartUniqueID getCartUniqueID() {
		return cartUniqueID;
	}

	public void setCartUniqueID(CartUniqueID cartUniqueID) {
		this.cartUniqueID = cartUniqueID;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getLastUsedTimeStamp() {
		return lastUsedTimeStamp;
	}

	public void setLastUsedTimeStamp(Timestamp lastUsedTimeStamp) {
		this.lastUsedTimeStamp = lastUsedTimeStamp;
	}

	public obvatia.bl.applicationaccess.Workstation getLastWorkstation() {
		return lastWorkstation;
	}

	public void setLastWorkstation(obvatia.bl.applicationaccess.Workstation lastWorkstation) {
		this.lastWorkstation = lastWorkstation;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public int getCartNumber() {
		return cartNumber;
	}

	public void setCartNumber(int cartNumber) {
		this.cartNumber = cartNumber;
	}

	private Plant plant;

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Plant getPlant() {
		return plant;
	}

}
