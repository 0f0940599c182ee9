/*
 * Declares persistence for FreeOfChargeAdjustment records and adds one loader that takes two
 * dates.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Its one extra method receives a PreparedStatement instead of a Transaction, and it returns a raw
 * ArrayList.
 */
public interface IPDFreeOfChargeAdjustment extends IPersistenceDelegate<FreeOfChargeAdjustment>
{
	// generated members
	public ArrayList loadAllFreeOfChargeAdjustmentsPerWeeks(PreparedStatement preparedStatement, long id, Date date, Date date2) throws ServerArchipelException;
}
