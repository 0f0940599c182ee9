package obvatia.dal.billing;

import obvatia.util.SelectionCriteria;
import obvatia.dal.Transaction;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for Statement.
 */
public interface IPDStatement extends IPersistenceDelegate<PersistentObject> {

	ArrayList getStatementsForOpenCharges(ArrayList list, long id) throws ServerArchipelException;

	ArrayList getStatementsForReprint(Date date, long id, long id2, int value, long id3, String str, String str2, long id4, long id5) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, Boolean allBu) throws ServerArchipelException;
}
