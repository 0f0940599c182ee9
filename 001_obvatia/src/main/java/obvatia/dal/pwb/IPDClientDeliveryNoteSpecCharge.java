/*
 * Manages special charges on client delivery notes as child records. It looks up a unique ID,
 * deletes or loads all charges per ID, and marks a list of charges as invoiced.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.dal.IPDPOChild;

public interface IPDClientDeliveryNoteSpecCharge extends IPDPOChild<ClientDeliveryNoteSpecCharge> {

	/**
	 * Takes a whole charge object and returns a long.
	 */
	public long getUnique(Transaction trans, ClientDeliveryNoteSpecCharge cdnsc) throws ServerArchipelException;
	public void deleteAll(Transaction trans, long id) throws ServerArchipelException;
	public ArrayList loadAll(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException;
	/**
	 * Takes a list of charges and returns nothing.
	 */
	public void setLinesToInvoiced(Transaction trans, ArrayList clientDelNoteSpCharges) throws ServerArchipelException;

}
