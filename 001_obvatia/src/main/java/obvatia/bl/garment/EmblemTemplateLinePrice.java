/*
 * A persistent price for one emblem template line that takes effect from a start date. The line,
 * amount and date are stored as given and read back unchanged.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Emblem Template Line Price, a persistent object of the garment area.
 */
public class EmblemTemplateLinePrice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference and null until set.
	 */
	private EmblemTemplateLine emblemTemplateLine;
	/**
	 * A double with no rounding or sign check.
	 */
	private double price;
	private Date startDate;

	public EmblemTemplateLinePrice() {
		super();
	}

	public EmblemTemplateLinePrice(long id) {
		super(id);
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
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

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public double getPrice() {
		return price;
	}

}
