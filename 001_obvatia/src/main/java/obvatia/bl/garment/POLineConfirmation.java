/*
 * Records one confirmation against a purchase order line: the quantity and delivery date
 * confirmed, who confirmed it and when, and an integer origin. It holds a direct reference to its
 * PurchaseOrderLine, so that line can be reached from each of its confirmations. Nothing here
 * checks the confirmed quantity against the line.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * POLine Confirmation, a persistent object of the garment area.
 */
public class POLineConfirmation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date confirmationTimestamp;
	private long confirmationUserID;
	private Date confirmedDeliveryDate;
	/**
	 * An int code whose meanings are not defined in this class; it is 0 until set.
	 */
	private int origin;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * There is no sign or range check, so a negative value is stored as given.
	 */
	private int quantityConfirmed;

	public POLineConfirmation() {
		super();
	}

	public POLineConfirmation(long id) {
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

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public int getQuantityConfirmed() {
		return quantityConfirmed;
	}

	public void setQuantityConfirmed(int quantityConfirmed) {
		this.quantityConfirmed = quantityConfirmed;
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

	public int getOrigin() {
		return origin;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

}
