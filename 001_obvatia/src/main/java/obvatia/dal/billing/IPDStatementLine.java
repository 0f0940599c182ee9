/*
 * Declares one query that takes a list of statements and a list of print statement cut-off dates
 * and returns the invoices to print for them.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.StatementLine;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for StatementLine.
 */
public interface IPDStatementLine extends IPersistenceDelegate<StatementLine> {

	ArrayList getInvoicesToPrintForStatement(Transaction trans, ArrayList statements, ArrayList printStatementCutOffDateList) throws ServerArchipelException;
}
