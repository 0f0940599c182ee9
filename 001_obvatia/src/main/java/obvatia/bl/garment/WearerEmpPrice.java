/*
 * Holds a price and its start date for one wearer employment. Because it implements IPOPrice, it
 * can sit in WearerEmployment.actualPrice or anywhere else that type is expected. It only stores
 * the three values.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Wearer Emp Price, a persistent object of the garment area.
 */
public class WearerEmpPrice extends PersistentObject implements IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * A double, so amounts carry binary floating-point rounding, e.g. 0.1 plus 0.2 is not exactly
	 * 0.3.
	 */
	private double price;
	private Date startDate;
	/**
	 * A back-reference; setting it does not add this price to the employment's defaultPrices list.
	 */
	private WearerEmployment wearerEmployment;

	public WearerEmpPrice() {
		super();
	}

	public WearerEmpPrice(long id) {
		super(id);
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public double getPrice() {
		return price;
	}

	public Date getStartDate() {
		return startDate;
	}

}
