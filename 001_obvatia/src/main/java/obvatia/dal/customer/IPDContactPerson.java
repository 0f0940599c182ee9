/*
 * Declares persistence for ContactPerson objects. Besides the inherited contract, several lookups
 * return a single ContactPerson for a customer or ship-to customer, and one returns all persons of
 * a customer.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ContactPerson;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDContactPerson extends IPersistenceDelegate<ContactPerson>
{
	// generated members
	public ContactPerson getContactPersonForPHSFibuExport(Transaction trans, long shipToCustomerID) throws ServerArchipelException;

	/**
	 * Returns ArrayList<ContactPerson>, so callers need no cast on its elements.
	 */
	public ArrayList<ContactPerson> getContactPersons(Transaction trans, long customerID) throws ServerArchipelException;

	public ContactPerson getInvoiceContactPerson(Transaction trans, long customerID) throws ServerArchipelException;

	public ContactPerson getLastContactPersonForCustomer(Transaction trans, long id) throws ServerArchipelException;
}
