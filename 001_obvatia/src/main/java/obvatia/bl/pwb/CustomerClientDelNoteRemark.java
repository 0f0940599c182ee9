/*
 * Persistent record pairing a customer ID with a start date; IPWBMgr reads and deletes these by
 * customer ID and a long date, and adds or updates them as PersistentObject.
 */
package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.PersistentObject;

public class CustomerClientDelNoteRemark extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public CustomerClientDelNoteRemark() {
		super();
	}

	public CustomerClientDelNoteRemark(long id) {
		this();
		setID(id);
	}

	private long customerID;
	private Date startDate;

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public long getCustomerID() {
		return customerID;
	}

	public Date getStartDate() {
		return startDate;
	}

}
