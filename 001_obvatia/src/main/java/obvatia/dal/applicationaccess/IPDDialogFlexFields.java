/*
 * Child delegate for dialog flex fields. It loads them for a parent, optionally narrowed to one
 * dialog code, and stores a whole list under an ID. It also removes those of one entity and
 * dialog.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDialogFlexFields extends IPDPOChild<DialogFlexFields> {

	public ArrayList<DialogFlexFields> loadAll(Transaction trans, long parentID) throws ServerArchipelException;

	public ArrayList<DialogFlexFields> loadAll(Transaction trans, long parentID, String dialogCode) throws ServerArchipelException;

	public void removeAll(Transaction trans, long entityID, long dialogID) throws ServerArchipelException;

	public void storeAll(Transaction trans, long id, ArrayList<DialogFlexFields> allDialogFlexFields) throws ServerArchipelException;

}
