/*
 * Records the confirmation of a purchase order header: when it was confirmed, by which user id,
 * and the delivery date agreed. All fields are set and read through plain accessors with no
 * validation or defaults.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * POHeader Confirmation, a persistent object of the garment area.
 */
public class POHeaderConfirmation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed as java.sql.Date, not the java.sql.Timestamp that PickList uses for its creation time.
	 */
	private Date confirmationTimestamp;
	/**
	 * A plain long id rather than a user object; it is 0 until set.
	 */
	private long confirmationUserID;
	private Date confirmedDeliveryDate;

	public POHeaderConfirmation() {
		super();
	}

	public POHeaderConfirmation(long id) {
		super(id);
	}

	public void setConfirmationTimestamp(Date confirmationTimestamp) {
		this.confirmationTimestamp = confirmationTimestamp;
	}

	public void setConfirmationUserID(long confirmationUserID) {
		this.confirmationUserID = confirmationUserID;
	}

	public void setConfirmedDeliveryDate(Date confirmedDeliveryDate) {
		this.confirmedDeliveryDate = confirmedDeliveryDate;
	}

	public Date getConfirmationTimestamp() {
		return confirmationTimestamp;
	}

	public long getConfirmationUserID() {
		return confirmationUserID;
	}

	public Date getConfirmedDeliveryDate() {
		return confirmedDeliveryDate;
	}

}
