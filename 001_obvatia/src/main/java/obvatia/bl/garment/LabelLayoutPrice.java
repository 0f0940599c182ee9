/*
 * Holds one price of a label layout together with the date it applies from, exposed through
 * IPOPrice alongside other price records. The start date is a java.sql.Date and the price a
 * double, both plain values with no checks in the setters.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * The price charged for a label of a label layout, valid from its start date.
 */
public class LabelLayoutPrice extends PersistentObject implements IPOPrice {

	private static final long serialVersionUID = 1L;

	private LabelLayout labelLayout;
	private double price;
	private Date startDate;

	public LabelLayoutPrice() {
		super();
	}

	public LabelLayoutPrice(long id) {
		super(id);
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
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
}
