/*
 * Adds to the generic OptimaHistory delegate one lookup of the history rows for a single plant on
 * a single day, given as a java.sql.Date.
 */
package obvatia.dal.applicationaccess;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDOptimaHistory extends IPersistenceDelegate<OptimaHistory> {

	public ArrayList getAllOptimaHistoryPerDate(Transaction trans, long plantID, Date dateSelected) throws ServerArchipelException;

}
