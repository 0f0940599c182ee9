package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.Contact;
import obvatia.dal.IPersistenceDelegate;

public interface IPDContact extends IPersistenceDelegate<Contact> {

	public void updateContactForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException;
	public ArrayList<Integer> getCountersPendingContacts(Transaction trans) throws ServerArchipelException;
	public Object getContacts(Transaction trans, long id) throws ServerArchipelException;

	public void updateContactForReplacedPerson(Transaction trans, long id, long numberValue3) throws ServerArchipelException;

}
