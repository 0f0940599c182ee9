/*
 * Declares UnrelatedLoan data access: deleting loans, checking for outstanding ones per customer,
 * collecting loans for loss charges and soil tickets, and booking a quantity against a customer,
 * product and size. Calls run in the caller's Transaction and fail with ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for UnrelatedLoan.
 */
public interface IPDUnrelatedLoan extends IPersistenceDelegate<UnrelatedLoan> {

	ArrayList deleteUnrelatedLoans(Transaction trans, Date deliveryDate, String referenceNumber, long id) throws ServerArchipelException;

	boolean existsOutstandingUnrelatedLoans(Transaction trans, long customerID) throws ServerArchipelException;

	ArrayList getCollectionForLossCharges(Transaction trans, long iD, Date invoiceDate) throws ServerArchipelException;

	/**
	 * onlyDueLoans narrows the soil-ticket collection; the raw list leaves the element type to the
	 * caller.
	 */
	ArrayList getCollectionForSoilTicket(Transaction trans, long customerId, Date date, boolean onlyDueLoans) throws ServerArchipelException;

	UnrelatedLoan getUnrelatedLoanForPackingNoteLine(Transaction trans, long iD) throws ServerArchipelException;

	double processUnrelatedLoan(Transaction trans, long customerID, long productID, long sizeID, double quantity, String referenceNumber, String quantityColumn, boolean flag) throws ServerArchipelException;

	/**
	 * This overload of processUnrelatedLoan adds a Date and names its boolean overbook; both forms
	 * return a double.
	 */
	double processUnrelatedLoan(Transaction trans, long customerID, long productID, long sizeID, double quantity, String referenceNumber, String quantityColumn, boolean overbook, Date date) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, long customerID, boolean isPendingOnly, Date fromDate, String referenceNumber) throws ServerArchipelException;
}
