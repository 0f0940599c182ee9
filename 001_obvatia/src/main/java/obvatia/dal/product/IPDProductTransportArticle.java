/*
 * Handles transport articles per product with an existence check, a bulk save, and reads per
 * product and per product size, all within the caller's Transaction.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.product.ProductTransportArticle;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductTransportArticle extends IPersistenceDelegate<ProductTransportArticle>
{
	boolean existsMaxCartTransportArticlesPerProduct(Transaction trans, long productID) throws ServerArchipelException;

	/**
	 * Declares ProductTransportArticle as the element type, whereas the per-size read below
	 * returns a raw ArrayList.
	 */
	ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(Transaction trans, long productID) throws ServerArchipelException;

	ArrayList getTransportArticlesPerProductSize(Transaction trans, long productID, long sizeID) throws ServerArchipelException;

	void saveTransportArticlesPerProduct(Transaction trans, ArrayList lines) throws ServerArchipelException;
}
