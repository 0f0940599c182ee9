/*
 * Adds to CustomerClientDelNoteRemark persistence one bulk delete for a single customer ID and a
 * start date.
 */
package obvatia.dal.pwb;

import java.sql.Date;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerClientDelNoteRemark extends IPersistenceDelegate<CustomerClientDelNoteRemark> {

	/**
	 * Takes a java.sql.Date start date next to the customer ID.
	 */
	public void deleteCustomerClientDelNoteForOneCustomer(Transaction trans, long custID, Date startdate) throws ServerArchipelException;

}
