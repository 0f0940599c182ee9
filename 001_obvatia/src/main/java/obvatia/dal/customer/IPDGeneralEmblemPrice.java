/*
 * Declares persistence for GeneralEmblemPrice records and adds one loader per general price list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The loader is keyed by generalpricelistID plus a SelectionCriteria and returns an untyped
 * ArrayList.
 */
public interface IPDGeneralEmblemPrice extends IPersistenceDelegate<GeneralEmblemPrice>
{
	// generated members
	public ArrayList loadAll(Transaction trans, long generalpricelistID, SelectionCriteria sc) throws ServerArchipelException;
}
