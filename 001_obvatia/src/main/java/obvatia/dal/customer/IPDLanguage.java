/*
 * Declares persistence for Language records, with three lookups and a reset.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Language;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDLanguage extends IPersistenceDelegate<Language>
{
	// generated members
	public Language getLanguageCode(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Looks a language up by a String code; getLanguageCode above, despite its name, returns a
	 * whole Language for a numeric id.
	 */
	public Language getLanguageForCode(Transaction trans, String code) throws ServerArchipelException;

	public Language getLanguageForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * reset takes no Transaction and no arguments, and it declares no exception.
	 */
	public void reset();
}
