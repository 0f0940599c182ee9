/*
 * Adds deleting the WebUserDialog entry for one web user and one web menu dialog, both given by
 * ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWebUserDialog extends IPersistenceDelegate<WebUserDialog> {

	public void deleteWebUserDialog(Transaction trans, long webUserID, long webMenuDialogID) throws ServerArchipelException;

}
