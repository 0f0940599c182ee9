/*
 * Declares persistence for GeneralRepairPrice records and adds one loader per general price list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.GeneralRepairPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The loader takes generalpricelistID and a SelectionCriteria and returns a raw ArrayList that
 * callers must cast.
 */
public interface IPDGeneralRepairPrice extends IPersistenceDelegate<GeneralRepairPrice>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long generalpricelistID, SelectionCriteria sc) throws ServerArchipelException;
}
