/*
 * A price for a wearer function that takes effect from a start date, kept as a persistent object
 * that implements IPOPrice. The amount and start date are stored as given, and the wearer function
 * is held by reference.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Default Wearer Price, a persistent object of the garment area.
 */
public class DefaultWearerPrice extends PersistentObject implements IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * A double with no rounding or currency applied here.
	 */
	private double price;
	private Date startDate;
	/**
	 * Held by reference and null until set; the same WearerFunction object is returned to callers.
	 */
	private WearerFunction wearerFunction;

	public DefaultWearerPrice() {
		super();
	}

	public DefaultWearerPrice(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

}
