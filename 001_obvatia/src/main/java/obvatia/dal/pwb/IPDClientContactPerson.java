/*
 * Handles a client's contact persons as child records through IPDPOChild rather than
 * IPersistenceDelegate. It loads them per client, reads the highest contact-person number and
 * finds contacts by type or for invoicing.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientContactPerson;
import obvatia.dal.IPDPOChild;

public interface IPDClientContactPerson extends IPDPOChild<ClientContactPerson> {

	/**
	 * Unlike the other methods here, takes no Transaction.
	 */
	public ArrayList loadAll(long clientID) throws ServerArchipelException;
	/**
	 * Returns an int for the given client.
	 */
	public int getMaxCPNumber(Transaction trans, long clientID) throws ServerArchipelException;
	/**
	 * Takes the current contact's ID alongside the client ID.
	 */
	public boolean existsInvoiceContactPerson(Transaction trans, long clientID, long currentContactID) throws ServerArchipelException;
	public ClientContactPerson getContactPersonForType(Transaction trans, long clientID, int type) throws ServerArchipelException;
	public ClientContactPerson getInvoiceContactPerson(Transaction trans, long id) throws ServerArchipelException;


}
