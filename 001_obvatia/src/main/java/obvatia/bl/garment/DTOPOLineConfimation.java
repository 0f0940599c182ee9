/*
 * A serializable data holder for one purchase-order line confirmation. It holds the confirmation
 * id, the confirmed quantity, when the confirmation was made, the delivery date it confirms, and a
 * one-character dbFlag. It extends no persistent base, so the id is an ordinary long field rather
 * than an inherited key.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;

/**
 * DTOPOLine Confimation, a persistent object of the garment area.
 */
public class DTOPOLineConfimation implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date confirmationDate;
	private Date confirmedDeliveryDate;
	/**
	 * A char that holds the null character when never set; this class does not fix which values it
	 * takes.
	 */
	private char dbFlag;
	/**
	 * Defaults to 0 when never set, which cannot be told apart from an explicit 0.
	 */
	private long poLineConfirmationID;
	/**
	 * Stored without check, so zero or negative quantities are accepted.
	 */
	private int quantityConfirmed;

	public Date getConfirmationDate() {
		return confirmationDate;
	}

	public Date getConfirmedDeliveryDate() {
		return confirmedDeliveryDate;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public long getPoLineConfirmationID() {
		return poLineConfirmationID;
	}

	public int getQuantityConfirmed() {
		return quantityConfirmed;
	}

	public void setConfirmationDate(Date confirmationDate) {
		this.confirmationDate = confirmationDate;
	}

	public void setConfirmedDeliveryDate(Date confirmedDeliveryDate) {
		this.confirmedDeliveryDate = confirmedDeliveryDate;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setPoLineConfirmationID(long poLineConfirmationID) {
		this.poLineConfirmationID = poLineConfirmationID;
	}

	public void setQuantityConfirmed(int quantityConfirmed) {
		this.quantityConfirmed = quantityConfirmed;
	}
}
