/*
 * Pairs two client delivery note lines, one set as the delivery line and one as the delivered
 * line, with a credit date and a delivered date. Fields are stored and read back unchanged, and
 * each stays null until its setter runs.
 */
package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.PersistentObject;

public class ClientDelNoteLineDelayed extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientDelNoteLineDelayed() {
		super();
	}

	public ClientDelNoteLineDelayed(long id) {
		this();
		setID(id);
	}

	/**
	 * Both line fields have the same type, so which one is which depends only on the setter used;
	 * swapping the calls would not fail, it would only store the lines the wrong way round.
	 */
	private ClientDeliveryNoteLine deliveryLine;
	private ClientDeliveryNoteLine deliveredLine;
	private Date creditDate;
	private Date deliveredDate;

	public ClientDeliveryNoteLine getDeliveryLine() {
		return deliveryLine;
	}

	public void setDeliveryLine(ClientDeliveryNoteLine deliveryLine) {
		this.deliveryLine = deliveryLine;
	}

	public void setDeliveredLine(ClientDeliveryNoteLine deliveredLine) {
		this.deliveredLine = deliveredLine;
	}

	public void setCreditDate(Date creditDate) {
		this.creditDate = creditDate;
	}

	public void setDeliveredDate(Date deliveredDate) {
		this.deliveredDate = deliveredDate;
	}


	public ClientDeliveryNoteLine getDeliveredLine() {
		return deliveredLine;
	}

	public Date getCreditDate() {
		return creditDate;
	}

	public Date getDeliveredDate() {
		return deliveredDate;
	}

}
