/*
 * Persistence contract for FinishingMethod, with lookups by customer, product, language and size.
 * They return lists of methods, single long IDs or a color string. Every call takes the caller's
 * Transaction except one getFinishingMethodStarID overload. Two calls return nothing and instead
 * fill the FinishingMethod passed in.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDFinishingMethod extends IPersistenceDelegate<FinishingMethod>
{
	ArrayList getAllFinishingMethods(Transaction trans, long languageID, boolean activeOnly) throws ServerArchipelException;

	ArrayList getAllFinishingMethodsForConversion(Transaction trans, long customerID, String customerField, long productID) throws ServerArchipelException;

	ArrayList<FinishingMethod> getAllFinishingMethodsForPwbWeb(Transaction trans, long customerId, long productId, long webUserLanguageId) throws ServerArchipelException;

	ArrayList getAllFinishingMethodsForRA(Transaction trans) throws ServerArchipelException;

	String getFMColor(Transaction trans, long fmID) throws ServerArchipelException;

	long getFinishingMethodIDForPOLProduct(Transaction transaction, long productID) throws ServerArchipelException;

	long getFinishingMethodIDForStockReplenishment(Transaction trans) throws ServerArchipelException;

	long getFinishingMethodMinID(Transaction trans) throws ServerArchipelException;

	/**
	 * This overload takes no Transaction, unlike the one below.
	 */
	long getFinishingMethodStarID() throws ServerArchipelException;

	long getFinishingMethodStarID(Transaction trans) throws ServerArchipelException;

	/**
	 * The typed list here is chosen from customer, product, distribution point, department, date
	 * and size definition together.
	 */
	ArrayList<FinishingMethod> getFinishingMethodsFromCPL(Transaction trans, long customerID, long productID, long distribPointID, long departmentID, Date date, long sizeDefinitionID) throws ServerArchipelException;

	ArrayList getFinishingMethodsPerProduct(Transaction trans, long customerID, long idProduct, long languageID, boolean active) throws ServerArchipelException;

	/**
	 * Fills the given FinishingMethod for the customer, product and size IDs instead of returning
	 * a value.
	 */
	void loadProductSizeFMDefined(Transaction trans, FinishingMethod fm, long customerID, long prodID, long sizeID) throws ServerArchipelException;

	void loadSortAddress(Transaction trans, FinishingMethod finishingMethod) throws ServerArchipelException;
}
