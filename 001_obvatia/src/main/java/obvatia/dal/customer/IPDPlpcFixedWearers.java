/*
 * Declares persistence for PlpcFixedWearers records and adds one query keyed by plpcID.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * The query takes a plpcID, an untyped endWeekends list and an endDate, and returns an untyped
 * ArrayList.
 */
public interface IPDPlpcFixedWearers extends IPersistenceDelegate<PlpcFixedWearers>
{
	// generated members
	public ArrayList getFixedWearerstoInvoicePerCostCenter(Transaction trans, long plpcID, ArrayList endWeekends, Date endDate) throws ServerArchipelException;
}
