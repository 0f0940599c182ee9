/*
 * Declares persistence for GeneralWashPrice records and adds one loader per general price list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The loader takes generalpricelistID and a SelectionCriteria and returns a raw ArrayList that
 * callers must cast.
 */
public interface IPDGeneralWashPrice extends IPersistenceDelegate<GeneralWashPrice>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long generalpricelistID, SelectionCriteria sc) throws ServerArchipelException;
}
