/*
 * Declares persistence for GeneralSalesPrice records, with a volume check and a loader per general
 * price list.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * isPriceForVolume1 takes four long IDs followed by an int mode and answers with a boolean;
 * loadAll returns an untyped ArrayList.
 */
public interface IPDGeneralSalesPrice extends IPersistenceDelegate<GeneralSalesPrice>
{
	// generated members
	public boolean isPriceForVolume1(Transaction trans, long prod_id, long size_id, long gpl_id, long gsp_id, int mode) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long generalpricelistID, SelectionCriteria sc) throws ServerArchipelException;
}
