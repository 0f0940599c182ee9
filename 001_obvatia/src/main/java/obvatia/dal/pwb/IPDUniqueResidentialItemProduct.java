/*
 * Declares the data-access contract for unique residential item products. It adds client-scoped
 * list queries to the generic persistence inherited from IPersistenceDelegate, plus a load variant
 * with a flag on logging a missing row. Every method works inside a Transaction supplied by the
 * caller and reports failure as ServerArchipelException.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueResidentialItemProduct extends IPersistenceDelegate<UniqueResidentialItemProduct> {

	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(Transaction trans, long clientID, Object languageID) throws ServerArchipelException;
	/**
	 * The raw ArrayList return types fix no element type, so callers must cast what they read.
	 */
	public ArrayList getDelayedProducts(Transaction trans, long clientID) throws ServerArchipelException;
	public ArrayList getAllUniqueResidentialItemProducts(Transaction trans, long client_ID, long product_ID) throws ServerArchipelException;
	public ArrayList getAllUniqueResidentialItems(Transaction trans, long client_ID) throws ServerArchipelException;
	public void load(Transaction trans, UniqueResidentialItemProduct urip, boolean logNoDataFoundException) throws ServerArchipelException;
}
