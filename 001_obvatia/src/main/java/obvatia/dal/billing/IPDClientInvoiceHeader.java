/*
 * Declares the InvoiceHeaderClient persistence delegate, adding a criteria-filtered collection
 * query with a caller-chosen order column.
 */
package obvatia.dal.billing;

import obvatia.util.SelectionCriteria;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for ClientInvoiceHeader.
 */
public interface IPDClientInvoiceHeader extends IPersistenceDelegate<InvoiceHeaderClient> {

	/**
	 * The two overloads differ only in primitive boolean versus boxed Boolean. A literal true or
	 * false selects the primitive form, and only the boxed form can receive null.
	 */
	ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException;

	ArrayList getCollection(Transaction trans, SelectionCriteria sc, String orderByColumn, Boolean filterForRouteControlNotNull) throws ServerArchipelException;
}
