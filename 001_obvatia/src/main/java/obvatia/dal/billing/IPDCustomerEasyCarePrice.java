/*
 * Extends IPersistenceDelegate for CustomerEasyCarePrice with one query that takes a
 * ProductListPerCustomer and the caller's Transaction and returns the prices as a raw ArrayList.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.dal.IPersistenceDelegate;
import java.util.ArrayList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for CustomerEasyCarePrice.
 */
public interface IPDCustomerEasyCarePrice extends IPersistenceDelegate<CustomerEasyCarePrice> {

	ArrayList getAllCustomerEasyCarePrices(Transaction trans, ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;
}
