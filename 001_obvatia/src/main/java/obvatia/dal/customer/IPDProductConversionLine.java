/*
 * Declares the persistence contract for ProductConversionLine records by extending
 * IPersistenceDelegate for that type with extra queries keyed by plpc ids. Every added method
 * takes the caller's Transaction and declares ServerArchipelException, so callers need an open
 * transaction before using any of them.
 */
package obvatia.dal.customer;

import java.util.List;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.product.Product;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDProductConversionLine extends IPersistenceDelegate<ProductConversionLine>
{
	// generated members
	public boolean existsProductConversionForSourcePlpc(Transaction trans, long sourcePlpcID) throws ServerArchipelException;

	/**
	 * Returns a Product, not the ProductConversionLine this delegate is typed on, so callers get a
	 * product object from a conversion-line query.
	 */
	public Product getPhaseProductsForPLPC(Transaction trans, long plpcID, boolean flag) throws ServerArchipelException;

	/**
	 * Overloaded with the next method on the type of the third argument, and Java picks between
	 * them by that type alone. getProductLineToConvertTo(trans, 7L, 3) binds here because 3 is an
	 * int, while passing 3L binds to the long pc_toID version, so the literal's type decides which
	 * query runs.
	 */
	public ProductConversionLine getProductLineToConvertTo(Transaction trans, long plpcID, int value) throws ServerArchipelException;

	public ProductConversionLine getProductLineToConvertTo(Transaction trans, long plpcID, long pc_toID) throws ServerArchipelException;

	/**
	 * Returns a List rather than a single line, and the two long ids and the int are told apart
	 * only by position, so arguments must follow the implementation's order.
	 */
	public List<ProductConversionLine> getProductLineToConvertTo(Transaction trans, long plpcOldID, long id, long id2, int value) throws ServerArchipelException;
}
