/*
 * Declares persistence for ProductConvWrInventory records grouped under a product conversion. It
 * covers existence and outstanding work order checks, ID lists, detailed loads, and bulk remove
 * and store.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversion;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductConvWrInventory extends IPersistenceDelegate<ProductConvWrInventory>
{
	// generated members
	public boolean existsWearerInventoryChanesForPhaseInProducts(Transaction trans, long productConversionId) throws ServerArchipelException;

	/**
	 * Returns IDs as a typed list of Long rather than as loaded objects.
	 */
	public ArrayList<Long> getAllPhaseInWearerInventoriesForProductConversion(Transaction trans, long productConversionId) throws ServerArchipelException;

	/**
	 * Receives the whole ProductConversion, where the checks around it take only its ID.
	 */
	public boolean hasOutstandingWorkOrdersForPhaseInProduct(Transaction trans, ProductConversion pc) throws ServerArchipelException;

	public ArrayList loadAllIncludingWearerDetails(Transaction trans, ProductConversion productConversion) throws ServerArchipelException;

	/**
	 * This form of the detailed load takes the conversion ID plus customerSelection, customerID,
	 * productId and startDate, instead of the ProductConversion object.
	 */
	public ArrayList loadAllIncludingWearerDetails(Transaction trans, long productConversionId, int customerSelection, long customerID, long productId, Date startDate) throws ServerArchipelException;

	/**
	 * The boolean is named only flag, so the contract does not show what it changes.
	 */
	public void removeAll(Transaction trans, long productConversionID, boolean flag) throws ServerArchipelException;

	public void storeAll(Transaction trans, long productConversionID, ArrayList<ProductConvWrInventory> allProductConversionWearerInventories) throws ServerArchipelException;
}
