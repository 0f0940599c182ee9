/*
 * Declares persistence for GeneralReplacementPrice records and adds one loader per general price
 * list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The loader is keyed by generalpricelistID plus a SelectionCriteria, and its result is an untyped
 * ArrayList.
 */
public interface IPDGeneralReplacementPrice extends IPersistenceDelegate<GeneralReplacementPrice>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long generalpricelistID, SelectionCriteria sc) throws ServerArchipelException;
}
