/*
 * Links a Flag to one unique residential item through that item's numeric ID, with the date from
 * which the flag applies and a free text. It extends Flag, so each instance also carries
 * everything a Flag holds.
 */
package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.garment.Flag;

/**
 * A flag put on a unique residential item from a start date, with a remark; its ID is the ID of
 * the flag.
 */
public class UniqueResidentialItemFlag extends Flag {

	private static final long serialVersionUID = 1L;

	public UniqueResidentialItemFlag() {
		super();
	}

	public UniqueResidentialItemFlag(long id) {
		super(id);
	}

	private Date startDate;
	/**
	 * A plain long rather than an item reference, so it is 0 until set and nothing checks that an
	 * item with this ID exists.
	 */
	private long uniqueResidentialItemID;
	private String freeText;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}
}
