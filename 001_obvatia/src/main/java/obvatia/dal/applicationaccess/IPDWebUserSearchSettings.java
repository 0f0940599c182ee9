/*
 * Adds fetching the search settings of one web user for one property on one page, with both page
 * and property given as Strings.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.WebUserSearchSettings;
import obvatia.dal.IPersistenceDelegate;

public interface IPDWebUserSearchSettings extends IPersistenceDelegate<WebUserSearchSettings> {

	public WebUserSearchSettings getByWebUserIDPageAndProperty(Transaction trans, long webUserID, String page, String property) throws ServerArchipelException;

}
