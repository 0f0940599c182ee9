/*
 * Declares persistence for ProductConversionFM records, with a load, a bulk store and two update
 * overloads.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductConversionFM extends IPersistenceDelegate<ProductConversionFM>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long productConversionID) throws ServerArchipelException;

	public void storeAll(Transaction trans, long productConversionID, ArrayList allProductConversionFMs) throws ServerArchipelException;

	/**
	 * The two updateFinishingMethodID overloads differ only in where the int sits: second position
	 * here, third in the one below. A call with argument types (long, int, long, long) binds here,
	 * while (long, int, int, long) fits both and fails to compile as ambiguous.
	 */
	public int updateFinishingMethodID(Transaction trans, long pcID, int value, long id, long id2) throws ServerArchipelException;

	public int updateFinishingMethodID(Transaction trans, long pcID, long id, int value, long id2) throws ServerArchipelException;
}
