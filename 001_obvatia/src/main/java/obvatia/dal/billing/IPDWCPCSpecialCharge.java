/*
 * Declares one lookup of special charges by an id and a weighing category key, run inside the
 * caller's Transaction and returning a raw ArrayList.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for WCPCSpecialCharge.
 */
public interface IPDWCPCSpecialCharge extends IPersistenceDelegate<PersistentObject> {

	ArrayList loadSpecialChargesPerCsutomerWeghingCategory(Transaction trans, long id, long weighingCategoryID) throws ServerArchipelException;
}
