/*
 * Extends IPersistenceDelegate for CustomerImageCarePrice with one query that takes a
 * ProductListPerCustomer and the caller's Transaction and returns the prices as a raw ArrayList.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerImageCarePrice.
 */
public interface IPDCustomerImageCarePrice extends IPersistenceDelegate<CustomerImageCarePrice> {

	ArrayList getAllCustomerImageCarePrices(Transaction trans, ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;
}
