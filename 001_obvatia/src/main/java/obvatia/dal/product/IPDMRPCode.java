/*
 * Persistence contract for MRPCode that adds two existence checks, one for a code and one for
 * products using an ID, and a raw-list query by ID.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.MRPCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDMRPCode extends IPersistenceDelegate<MRPCode>
{
	boolean existsMRPCode(Transaction trans, MRPCode code) throws ServerArchipelException;

	boolean existsProductsHavingThisMRPCode(Transaction trans, long id, boolean checkForActive) throws ServerArchipelException;

	ArrayList getExtendedDTOMRPCode(Transaction trans, long id) throws ServerArchipelException;
}
