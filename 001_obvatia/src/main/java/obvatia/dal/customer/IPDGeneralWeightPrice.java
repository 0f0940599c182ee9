/*
 * Declares persistence for GeneralWeightPrice records and adds one loader per general price list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The loader is keyed by generalpricelistID and a SelectionCriteria and returns an untyped
 * ArrayList.
 */
public interface IPDGeneralWeightPrice extends IPersistenceDelegate<GeneralWeightPrice>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long generalpricelistID, SelectionCriteria sc) throws ServerArchipelException;
}
