/*
 * A persistent price for a whole emblem template that takes effect from a start date. The
 * template, amount and date are stored as given, with plain accessors.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Emblem Template Price, a persistent object of the garment area.
 */
public class EmblemTemplatePrice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference and null until set.
	 */
	private EmblemTemplate emblemTemplate;
	/**
	 * A double with no rounding or sign check.
	 */
	private double price;
	private Date startDate;

	public EmblemTemplatePrice() {
		super();
	}

	public EmblemTemplatePrice(long id) {
		super(id);
	}

	public void setEmblemTemplate(EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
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

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public double getPrice() {
		return price;
	}

}
