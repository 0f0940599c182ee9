/*
 * Persistence delegate for ProductFinishingMethod, the link between a product and a finishing
 * method. It loads a product's methods through four loadAll overloads, stores or removes them per
 * product, and answers existence, expiration-day and conversion questions. It also reads and
 * updates the special charges related to a product and method pair. Every call except one loadAll
 * runs in the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductFinishingMethod extends IPersistenceDelegate<ProductFinishingMethod>
{
	boolean existsFinMethodSize(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * The only list here with a declared element type; the loadAll overloads return a raw
	 * ArrayList.
	 */
	ArrayList<ProductFinishingMethod> getAllProductFinishingMethods(Transaction trans, long productID) throws ServerArchipelException;

	long getExpirationDays(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException;

	ArrayList getFinishingMethodsForWeb(Transaction trans, long customerID, long productID, long sizeID, long webUserLanguageID, long id) throws ServerArchipelException;

	int getQtyDeliveredForSpecialChargeFromDeliveryNote(Transaction trans, long id, long specialChargeID) throws ServerArchipelException;

	boolean isFinMethodDefinedForProductConversion(Transaction trans, long customerId, long sourceProductId, long destinationProductId) throws ServerArchipelException;

	/**
	 * The one overload without a Transaction.
	 */
	ArrayList loadAll(long productID) throws ServerArchipelException;

	/**
	 * The widest overload; flag2 is passed as it stands, and its effect lies in the
	 * implementation.
	 */
	ArrayList loadAll(Transaction trans, long productID, boolean onlyActive, boolean flag2, long customerID, long sizeDefinitionID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long productID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long productID, boolean onlyActive, boolean flag2) throws ServerArchipelException;

	ArrayList loadRelatedSpecialCharges(Transaction trans, long productID, long finishingMethodID, int frequency) throws ServerArchipelException;

	ArrayList loadRelatedSpecialCharges(Transaction trans, long productID, long finishingMethodID, int frequency, boolean specialChargeDelPerPieceRent) throws ServerArchipelException;

	void remove(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException;

	void storeAll(Transaction trans, long productID, ArrayList productFinishingMethods) throws ServerArchipelException;

	/**
	 * Receives two caller-built SQL strings together with the keys and the charge list, so the
	 * text of those statements comes from the caller.
	 */
	void updateRelatedSpecialCharges(Transaction trans, String addSqlStatement, String removeSqlStatement, long productID, long finishingMethodID, ArrayList specialCharges) throws ServerArchipelException;
}
