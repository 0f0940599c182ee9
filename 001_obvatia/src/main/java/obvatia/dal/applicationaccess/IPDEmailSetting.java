/*
 * Delegate for e-mail settings that can also tell whether a plant has a setting for a given
 * document type.
 */
package obvatia.dal.applicationaccess;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;

import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.dal.IPersistenceDelegate;

public interface IPDEmailSetting extends IPersistenceDelegate<EmailSetting> {

	public boolean existEmailSettingForDocType(Transaction trans, long plantID, int docType) throws ServerArchipelException;

}
