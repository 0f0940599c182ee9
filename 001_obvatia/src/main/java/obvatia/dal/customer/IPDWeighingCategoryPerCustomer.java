/*
 * Declares persistence for WeighingCategoryPerCustomer records, adding life-span checks,
 * business-unit collection queries, invoice selection, EAN uniqueness and bulk deactivation. Dates
 * are java.sql.Date. The five getCollectionByBU overloads differ only by which business-unit ids
 * and boolean flags they take, so the argument list alone selects the variant.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

public interface IPDWeighingCategoryPerCustomer extends IPersistenceDelegate<WeighingCategoryPerCustomer>
{
	// generated members
	public boolean checkLifeSpan(long id, Date startDate, Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException;

	/**
	 * First of five overloads. (long, long) binds here, adding a long invoiceBU_id selects the
	 * three-id form below, and adding two booleans instead selects the next one.
	 */
	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id) throws ServerArchipelException;

	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException;

	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, long invoiceBU_id) throws ServerArchipelException;

	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, long invoiceBU_id, boolean callFromWeighingTicketTS, boolean checkInvoiceBU) throws ServerArchipelException;

	/**
	 * The widest overload, and the only one that takes internalProcessingBU_ID and
	 * checkInternalBU; its three boolean flags are told apart only by position.
	 */
	public ArrayList getCollectionByBU(Transaction trans, long customer_id, long processBU_id, long invoiceBU_id, long internalProcessingBU_ID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException;

	/**
	 * Returns a WeighingCategory, not the per-customer entity this delegate is typed on.
	 */
	public WeighingCategory getResidentialWeighingCategory(Transaction trans, long customerID, Date date) throws ServerArchipelException;

	/**
	 * Named transaction instead of trans but of the same Transaction type, and takes a whole
	 * Customer.
	 */
	public ArrayList getWCPCToInvoice(Transaction transaction, Customer customer, Date invoiceDate) throws ServerArchipelException;

	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer(Transaction trans, long customerID, long weighingCategoryID, Date date) throws ServerArchipelException;

	/**
	 * Takes a long customerNumber rather than a customer id.
	 */
	public ArrayList getWeighingCategorySoil(Transaction trans, long customerNumber) throws ServerArchipelException;

	/**
	 * Takes the wcpcID as well as the EAN number.
	 */
	public boolean isEANNumberUnique(Transaction trans, long customerID, long wcpcID, long eanNumber) throws ServerArchipelException;

	public void loadDetails(Transaction trans, WeighingCategoryPerCustomer wc, boolean flag) throws ServerArchipelException;

	/**
	 * The progress listener comes before the Transaction, as in the product-group delegate.
	 */
	public void setWeighingCategoryPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Date inactiveDate) throws ServerArchipelException;
}
