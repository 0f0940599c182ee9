/*
 * Declares persistence for ProductConversionSize records, adding per-conversion bulk load and
 * store and single lookups to IPersistenceDelegate. Collections cross this interface as raw
 * ArrayList and HashMap, so their element and key types are set only by the implementation, and
 * callers must cast what they read.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductConversionSize extends IPersistenceDelegate<ProductConversionSize>
{
	// generated members
	public ProductConversionSize getProductConversionSize(Transaction trans, long productConversionID, long sourceSizeID) throws ServerArchipelException;

	/**
	 * Returns a primitive long, so absence cannot be shown as null; any "not found" value is the
	 * implementation's choice.
	 */
	public long getSizeToConvertTo(Transaction trans, long id, long id2, int value) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long productConversionID) throws ServerArchipelException;

	/**
	 * Being void, its results can only show through the HashMap passed in, its values or other
	 * side effects.
	 */
	public void loadInfoForAllProdConversionSizes(Transaction trans, HashMap allProdConversions) throws ServerArchipelException;

	public void storeAll(Transaction trans, long productConversionID, ArrayList allProductConversionSizes) throws ServerArchipelException;
}
