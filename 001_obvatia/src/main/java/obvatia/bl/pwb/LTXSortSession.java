/*
 * Records one sort session as a mutable bean linking a batch, a customer and a sorting station,
 * with used and unused counts and an int sort type. No field is checked or derived from another,
 * and used and unused are stored independently, so nothing here keeps them consistent with each
 * other.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.Customer;

import obvatia.bl.PersistentObject;

public class LTXSortSession extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortSession() {
		super();
	}

	/**
	 * Calls the no-argument constructor first, so its setup runs before the id is set.
	 */
	public LTXSortSession(long id) {
		this();
		setID(id);
	}

	private Batch batch;
	private Customer customer;
	private int used;
	private int unused;
	private LTXSortingStation ltxSortingStation;
	private int sortType;

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getUsed() {
		return used;
	}

	public void setUsed(int used) {
		this.used = used;
	}

	public int getUnused() {
		return unused;
	}

	public void setUnused(int unused) {
		this.unused = unused;
	}

	public void setLtxSortingStation(LTXSortingStation ltxSortingStation) {
		this.ltxSortingStation = ltxSortingStation;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}


	public LTXSortingStation getLtxSortingStation() {
		return ltxSortingStation;
	}

	public int getSortType() {
		return sortType;
	}

}
