/*
 * Declares StockTransaction calls beyond the generic delegate. Inquiry reads come either as a list
 * filtered by SelectionCriteria or as one record by id. Updates change existing rows in place, and
 * every call uses the caller's Transaction.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.StockTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock transaction.
 */
public interface IPDStockTransaction extends IPersistenceDelegate<StockTransaction> {

	ArrayList getCollectionForInquiryStock(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	StockTransaction getStockTransactionForInquiryStock(Transaction trans, long stocktransactionID) throws ServerArchipelException;

	/**
	 * Takes the table, id column and target column names as strings, with one row id and an int
	 * amount, so one method can serve several tables. The id parameter is named for back-order
	 * execution lines.
	 */
	void updateByAddingToColumn(Transaction trans, String tableName, String idColumn, long backOrderExecutionWolID, String column, int amount) throws ServerArchipelException;

	void updateStockTransaction(Transaction trans, long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID) throws ServerArchipelException;

	/**
	 * Overload that also takes a picklist number and an int documentType, besides the three ids of
	 * the shorter form.
	 */
	void updateStockTransaction(Transaction trans, long stID, long transactionTypeID, long stockReservationPerGradeID, long picklistNumber, int documentType) throws ServerArchipelException;
}
