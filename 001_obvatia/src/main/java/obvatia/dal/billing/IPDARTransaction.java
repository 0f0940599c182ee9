/*
 * Declares the data operations for ARTransaction beyond the generic IPersistenceDelegate contract:
 * existence checks, id and amount lookups, many raw-ArrayList queries keyed by customer, invoice,
 * payment or SelectionCriteria, and write operations that reverse, unapply, flag or transfer
 * transactions. Almost every method takes the caller's Transaction first; resetProcessedFlag,
 * reversePayment, setLockAndGetUpdateInfo and unapplyPayment take none. Failures surface as
 * ServerArchipelException. Returned lists are untyped, so callers cast each element.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.dal.IPersistenceDelegate;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate for ARTransaction.
 */
public interface IPDARTransaction extends IPersistenceDelegate<ARTransaction> {

	void checkStatementForApply(Transaction trans, InvoiceHeader obj) throws ServerArchipelException;

	/**
	 * There are two overloads: one filters by SelectionCriteria alone, and the other also receives
	 * an ARTransaction alongside the criteria.
	 */
	boolean existsARTransactions(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	boolean existsARTransactions(Transaction trans, SelectionCriteria sc, ARTransaction ar) throws ServerArchipelException;

	boolean existsARTransactionsForCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	ArrayList findPaymentsForStatement(Transaction trans, long invoiceNr) throws ServerArchipelException;

	long getARTransBillToCustID(Transaction trans, long invoiceNumber) throws ServerArchipelException;

	ArrayList getARTransForAragingControl(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getARTransSimpleCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getARTransactionForComboBox(Transaction trans, long cct_artransID) throws ServerArchipelException;

	ArrayList getARTransactionViaReferenceNumber(Transaction trans, long referenceNumber) throws ServerArchipelException;

	/**
	 * Besides the criteria, it takes an ITableRowHelper and an allBu flag, the same extra pair
	 * carried by the longer getCollection overload.
	 */
	ArrayList getARTransactionsForCustomerFinancialDetails(Transaction trans, SelectionCriteria sc, ITableRowHelper tableRowHelper, boolean allBu) throws ServerArchipelException;

	ArrayList getARTransactionsForOpenChargesInApplyCash(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getARTransactionsforChildInvoiceOfConsolidatedInvoice(Transaction trans, long iD) throws ServerArchipelException;

	ArrayList getAllChildTransactions(Transaction trans, long iD, int side) throws ServerArchipelException;

	ArrayList getAppliedDebits(Transaction trans, long paymentID, long id) throws ServerArchipelException;

	/**
	 * This is overloaded; the three-argument form also takes a languageID after the id.
	 */
	ArrayList getCreditsForDebit(Transaction trans, long arTransactionID) throws ServerArchipelException;

	ArrayList getCreditsForDebit(Transaction trans, long iD, long languageID) throws ServerArchipelException;

	/**
	 * Three of the parameters are plain longs (iD, id, id2), separated by a String and a Date. The
	 * compiler cannot tell them apart, so callers must keep this exact order.
	 */
	ArrayList getDebitsForCredit(Transaction trans, long iD, long id, String savRemitt, Date artransactionDate, long id2) throws ServerArchipelException;

	long getDriverForInvoiceHeaderRoute(Transaction trans, long id) throws ServerArchipelException;

	long getDriverForRoute(Transaction trans, long id, Date artransactionDate) throws ServerArchipelException;

	/**
	 * The two overloads differ only after the Date: one takes a long id, and the other takes the
	 * allBu and memoryImpr flags.
	 */
	ArrayList getFromDateCreditARTransactions(Transaction trans, long customerLinkID, Date date, long id) throws ServerArchipelException;

	ArrayList getFromDateCreditARTransactions(Transaction trans, long customerLinkID, Date date, boolean allBu, boolean memoryImpr) throws ServerArchipelException;

	/**
	 * The shorter overload mirrors the flag pair of the credit version. The longer one adds a
	 * typeNumber and two more boolean flags after the id and date.
	 */
	ArrayList getFromDateDebitARTransactions(Transaction trans, long customerLinkID, Date date, boolean allBu, boolean improvePerf) throws ServerArchipelException;

	ArrayList getFromDateDebitARTransactions(Transaction trans, long id, Date date, int typeNumber, boolean allBu, boolean flag2, boolean flag3) throws ServerArchipelException;

	ARTransaction getLastCollectedARTransaction(Transaction trans, long customerID, boolean isWMU) throws ServerArchipelException;

	long getMaxInvNumberForDebitsInApplyCash(Transaction trans, ArrayList debitIDs) throws ServerArchipelException;

	void getMinInfo(Transaction trans, long artrans_ID) throws ServerArchipelException;

	double getNotInBalanceAmount(Transaction trans, long arTransID) throws ServerArchipelException;

	/**
	 * The open-credit and open-debit queries have the same shape as the from-date queries, minus
	 * the Date parameter.
	 */
	ArrayList getOpenCreditARTransactions(Transaction trans, long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException;

	ArrayList getOpenDebitARTransactions(Transaction trans, long customerLinkID, boolean allBu, boolean memoryImpr) throws ServerArchipelException;

	ArrayList getOpenDebitARTransactions(Transaction trans, long id, int typeNumber, boolean allBu, boolean flag2, boolean flag3) throws ServerArchipelException;

	ArrayList getOutstandCashDelayTransactions(Transaction transaction, long id, long iD) throws ServerArchipelException;

	ArrayList getPaymentForUnapply(Transaction trans, long arTransactionID) throws ServerArchipelException;

	double getTaxAmount(Transaction trans, ARTransaction at) throws ServerArchipelException;

	ArrayList getWriteOffTransaction(Transaction trans, long iD, boolean onlyOpen) throws ServerArchipelException;

	boolean isPaymentReversed(Transaction trans, long arTransactionID) throws ServerArchipelException;

	double processTransaction(Transaction trans, ARTransaction at) throws ServerArchipelException;

	/**
	 * resetExportedFlag takes a boolean, while resetExportedFlagOther takes an int exportStatus;
	 * both receive the transactions as a raw list.
	 */
	void resetExportedFlag(Transaction trans, ArrayList all, boolean flag) throws ServerArchipelException;

	void resetExportedFlagOther(Transaction trans, ArrayList arTransactions, int exportStatus) throws ServerArchipelException;

	/**
	 * Like reversePayment, setLockAndGetUpdateInfo and unapplyPayment, this method is not handed
	 * the caller's Transaction.
	 */
	void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException;

	void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException;

	void setLockAndGetUpdateInfo(boolean flag) throws ServerArchipelException;

	/**
	 * The second argument is declared as Object, so the compiler checks nothing about what is
	 * passed there.
	 */
	void unapplyPayment(long artransactionID, Object object) throws ServerArchipelException;

	/**
	 * debitTransWithNeutralizingWriteOffs is a raw HashMap, so its key and value types are not
	 * fixed by the signature.
	 */
	void unapplySelectedPayment(Transaction trans, long debitID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException;

	void updateARTransWithClosingInfo(Transaction trans, long arTrans_ID, String remark) throws ServerArchipelException;

	/**
	 * This is the only method here that returns a Customer; it takes two raw lists of ids plus the
	 * new debtor id.
	 */
	Customer updateForTransferBillTo(Transaction trans, ArrayList arTransactionIDs, long newDebtorID, ArrayList invoiceheader_ids) throws ServerArchipelException;

	ARTransaction getInvoiceHeaderFromARTransactionForRemittance(Transaction trans, long invoiceNumber, int value, long customerID, boolean allBu, int value2) throws ServerArchipelException;

	boolean canCloseCashDelaysTransactions(Transaction trans, long id, long customerID, double amount, long paymentID, ArrayList list) throws ServerArchipelException;

	long verifyIfAnyOtherTransactionExist(Transaction trans, long id, long typeID, String remitIdentification, long exceptID) throws ServerArchipelException;

	/**
	 * This is overloaded. Both forms take isCashApplication, and only the longer one adds an
	 * ITableRowHelper and allBu.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean isCashApplication) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean isCashApplication, ITableRowHelper tableRowHelper, boolean allBu) throws ServerArchipelException;

	boolean isVATLineFIBU(Transaction trans, long ledgerAccountID) throws ServerArchipelException;

	ArrayList getTaxInfo(Transaction trans, long arTransactionID, long ledgerAccountID, boolean isConsolidated) throws ServerArchipelException;
}
