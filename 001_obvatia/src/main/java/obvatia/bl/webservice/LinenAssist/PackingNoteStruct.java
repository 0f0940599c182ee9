/*
 * Serializable holder of one packing note's ID, note number, delivery date and distribution point
 * ID, all kept in plain fields with no checks.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.sql.Date;

public class PackingNoteStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	private long packingNoteID;
	private long noteNumber;
	/**
	 * A java.sql.Date that serialises with the rest of the object; the setter keeps the reference
	 * it is given, not a copy.
	 */
	private Date deliveryDate;
	private long distributionPointID;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}
}
