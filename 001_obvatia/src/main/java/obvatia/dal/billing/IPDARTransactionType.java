/*
 * Adds ARTransactionType lookups to IPersistenceDelegate: single types chosen by a debitCredit
 * String and number or by usage, a raw list for write-offs, and a default type number.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for ARTransactionType.
 */
public interface IPDARTransactionType extends IPersistenceDelegate<ARTransactionType> {

	ARTransactionType getARTransactionType(Transaction trans, String debitCredit, int typeNumber) throws ServerArchipelException;

	/**
	 * There are two usage overloads: one selects the side with a boolean credit, and the other
	 * with a debitCredit String plus an id.
	 */
	ARTransactionType getARTransactionTypeForUsage(Transaction trans, int usage, boolean credit) throws ServerArchipelException;

	ARTransactionType getARTransactionTypeForUsage(Transaction trans, int usage, String debitCredit, long id) throws ServerArchipelException;

	ArrayList getARTransactionTypesForWriteOff(Transaction trans, boolean credit) throws ServerArchipelException;

	int getDefaultTypeNumber() throws ServerArchipelException;
}
