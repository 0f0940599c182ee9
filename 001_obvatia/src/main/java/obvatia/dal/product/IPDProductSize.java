/*
 * Persistence delegate for ProductSize, the pairing of a product and a size definition. It answers
 * single questions about one pair, such as existence, bundle size, sequence, weight and standard
 * size. It lists sizes per product, per supplier, per customer and date, and for web use, and it
 * loads or removes a product's sizes. Nearly all calls take the caller's Transaction; one loadAll
 * does not.
 */
package obvatia.dal.product;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductSize extends IPersistenceDelegate<ProductSize>
{
	boolean existsProductSize(Transaction trans, long productID, long sizeID) throws ServerArchipelException;

	ArrayList getAllProductSizes(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Takes a raw List of customers, the only input here that is a collection rather than IDs.
	 */
	ArrayList getAllProductSizesForRA(Transaction trans, List custFromAllRoutesToDownload) throws ServerArchipelException;

	ArrayList getAllSizeDefForAggSupplierProductNoStar(Transaction trans, long productID, long supplierID) throws ServerArchipelException;

	ArrayList getAllSizeDefForProductPerSupplierNoStar(Transaction trans, long productID, long supplierID) throws ServerArchipelException;

	int getBundleSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	SizeDefinition getFirstSize(Transaction trans, long productID, long sizeStarID) throws ServerArchipelException;

	ProductSize getProductSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	ArrayList getProductSizeForSizeDefinition(Transaction transaction, long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * The date is a java.sql.Date, which carries no time of day.
	 */
	ArrayList getProductSizeFromCPL(Transaction trans, long customerID, long productID, long distribPointID, long departmentID, Date date) throws ServerArchipelException;

	/**
	 * Looks up by product and size codes given as Strings instead of IDs.
	 */
	int getSequenceNumberForProductSizeWC(Transaction trans, String productCode, String sizeCode) throws ServerArchipelException;

	/**
	 * Returns a short, while getSequenceNumberForProductSizeWC returns an int, so the two results
	 * have different ranges.
	 */
	short getSequenceOfProductSize(Transaction trans, long productID, long sizeID) throws ServerArchipelException;

	ArrayList<ProductSize> getSizeDefinitionsForWeb(Transaction trans, long productID, long customerID, long webUserLanguageID, long sizeStarId, int webUserSizeSelection) throws ServerArchipelException;

	ArrayList getSizesAvailableForProductsPerSupplier(Transaction trans, long productID, long supplierProductID, long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException;

	ArrayList getSizesNotDefinedForSupplier(Transaction trans, long productID, long supplierProductID, long supplierID) throws ServerArchipelException;

	ProductSize getStandardSizeForProductSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	double getWeightOfProductSize(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	ArrayList loadAll(Transaction trans, long productID) throws ServerArchipelException;

	/**
	 * The only overload here without a Transaction.
	 */
	ArrayList loadAll(long productID) throws ServerArchipelException;

	void remove(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * The two int and three boolean arguments are positional and have generic names, so a swapped
	 * pair still compiles; check the implementation before passing them.
	 */
	ArrayList loadAll(Transaction transaction, long productID, int number, int number2, boolean flag, boolean flag2, boolean flag3, long customerID, long finishingMethodID) throws ServerArchipelException;
}
