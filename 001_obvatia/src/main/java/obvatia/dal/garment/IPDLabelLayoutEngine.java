/*
 * Declares lookups typed only as PersistentObject: an interface code for a layout, business unit
 * and print engine, and an ORS customer and layout ID taken from a UniqueItemPool.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of label layout engine.
 */
public interface IPDLabelLayoutEngine extends IPersistenceDelegate<PersistentObject> {

	String getInterfaceCode(Transaction trans, long labelLayoutID, long businessUnitID, long labelPrintEngineID) throws ServerArchipelException;

	long getORSCustomer(Transaction trans, UniqueItemPool ui) throws ServerArchipelException;

	/**
	 * Needs both the UniqueItemPool and the ProductListPerCustomer entry.
	 */
	long getORSLabelLayoutID(Transaction trans, UniqueItemPool ui, ProductListPerCustomer plpc) throws ServerArchipelException;
}
