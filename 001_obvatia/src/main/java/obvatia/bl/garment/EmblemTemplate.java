/*
 * An emblem template for a customer, kept with a code and description and a raw list of its
 * emblems. It has flags for active, embroidery, name label printing and rental. Its pricing check
 * accepts one price type only, whatever the other arguments are.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;

/**
 * Emblem Template, a persistent object of the garment area.
 */
public class EmblemTemplate extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * A raw ArrayList, so its element type is not checked at compile time.
	 */
	private ArrayList allEmblems;
	private String code;
	private Customer customer;
	private boolean active;
	private boolean embroidery;
	private boolean printNameLabel;
	private boolean rentEmblem;

	public EmblemTemplate() {
		super();
	}

	public EmblemTemplate(long id) {
		super(id);
	}

	/**
	 * Returns the list itself rather than a copy, so changes a caller makes to it show in the
	 * template.
	 */
	public ArrayList getAllEmblems() {
		return allEmblems;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Customer getCustomer() {
		return customer;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEmbroidery() {
		return embroidery;
	}

	public boolean isPrintNameLabel() {
		return printNameLabel;
	}

	public boolean isRentEmblem() {
		return rentEmblem;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setPrintNameLabel(boolean printNameLabel) {
		this.printNameLabel = printNameLabel;
	}

	public void setRentEmblem(boolean rentEmblem) {
		this.rentEmblem = rentEmblem;
	}

	/**
	 * An emblem template is priced with the emblem template prices (price type 8) only.
	 */
	public boolean isPriceApplicable(int priceType, boolean underUse, boolean cogEnabled) {
		// underUse and cogEnabled do not affect the answer, so, for example, price type 7 gives
		// false and 8 gives true for every combination of them.
		return priceType == 8;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setEmbroidery(boolean embroidery) {
		this.embroidery = embroidery;
	}

}
