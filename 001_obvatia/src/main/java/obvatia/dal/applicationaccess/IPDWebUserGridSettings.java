/*
 * Adds fetching the grid settings stored for one web user on one page, with the page given as a
 * String.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.WebUserGridSettings;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWebUserGridSettings extends IPersistenceDelegate<WebUserGridSettings> {

	public WebUserGridSettings getByWebUserIDAndPage(Transaction trans, long webUserID, String page) throws ServerArchipelException;

}
