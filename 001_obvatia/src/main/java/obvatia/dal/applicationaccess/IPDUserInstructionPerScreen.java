/*
 * Reads and writes the instructions shown on a screen for one customer, keyed by dialog code.
 * Reading returns a raw HashMap and can include inactive instructions; writing takes a raw list.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import java.util.HashMap;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUserInstructionPerScreen extends IPersistenceDelegate<PersistentObject> {

	public HashMap getInstructionsPerScreen(Transaction trans, long customerID, String dialogCode, boolean includeInactive) throws ServerArchipelException;

	public void storeInstructionsPerScreen(Transaction trans, long customerID, String dialogCode, ArrayList instructions) throws ServerArchipelException;

}
