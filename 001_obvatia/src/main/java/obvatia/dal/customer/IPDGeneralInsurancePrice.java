/*
 * Declares persistence for GeneralInsurancePrice records and adds one loader per general price
 * list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The loader takes generalpricelistID and a SelectionCriteria and returns a raw ArrayList that
 * callers must cast.
 */
public interface IPDGeneralInsurancePrice extends IPersistenceDelegate<GeneralInsurancePrice>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long generalpricelistID, SelectionCriteria sc) throws ServerArchipelException;
}
