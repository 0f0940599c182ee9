/*
 * Holds a price and its start date for one WearerInventory line, with the same shape as
 * WearerEmpPrice. WearerInventory.actualPrice is typed to this class rather than to IPOPrice, so
 * only this kind of price fits there. It only stores the three values.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Wearer Inv Price, a persistent object of the garment area.
 */
public class WearerInvPrice extends PersistentObject implements IPOPrice {

	private static final long serialVersionUID = 1L;

	/**
	 * A double, so amounts carry binary floating-point rounding.
	 */
	private double price;
	private Date startDate;
	/**
	 * A back-reference; setting it does not add this price to the inventory's defaultPrices list.
	 */
	private WearerInventory wearerInventory;

	public WearerInvPrice() {
		super();
	}

	public WearerInvPrice(long id) {
		super(id);
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public double getPrice() {
		return price;
	}

	public Date getStartDate() {
		return startDate;
	}

}
