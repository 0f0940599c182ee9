/*
 * Persistence contract for contacts. It adds lookups by ID, counters of pending contacts, and a
 * details query driven by SelectionCriteria. It also adds bulk updates for cancelled stops and for
 * moving contacts to a replacement person.
 */
package obvatia.dal.applicationaccess;

import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.Contact;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContact extends IPersistenceDelegate<Contact> {

	/**
	 * stopList is a raw ArrayList, so this signature fixes no element type.
	 */
	public void updateContactForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException;
	public ArrayList<Integer> getCountersPendingContacts(Transaction trans) throws ServerArchipelException;
	public ArrayList<Contact> getContacts(Transaction trans, long id) throws ServerArchipelException;

	public void updateContactForReplacedPerson(Transaction trans, long id, long newContactPersonID) throws ServerArchipelException;

	public ArrayList getDetailsContacts(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

}
