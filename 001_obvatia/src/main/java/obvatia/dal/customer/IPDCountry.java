/*
 * Declares persistence for Country objects. Each lookup returns one Country, found by stockroom,
 * by customer or as the taxable country, and one query returns default phone and fax definitions
 * for a countryID as a raw list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.Country;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCountry extends IPersistenceDelegate<Country>
{
	// generated members
	public Country getCountryForStockroom(Transaction trans, long id) throws ServerArchipelException;

	public Country getCountryOfCustomer(Transaction trans, long id) throws ServerArchipelException;

	public Country getTaxableCountry(Transaction trans) throws ServerArchipelException;

	/**
	 * Overloads the Transaction-only lookup above with an id and an orDefault flag.
	 */
	public Country getTaxableCountry(Transaction trans, long id, boolean orDefault) throws ServerArchipelException;

	public Country getTaxableCountryOfCustomer(Transaction trans, long cust_id) throws ServerArchipelException;

	public ArrayList getDefaultPhoneFaxDefinition(Transaction trans, long countryID) throws ServerArchipelException;
}
