/*
 * Declares persistence for PriceListPerCustomer records. It covers creation for a Customer,
 * lifespan and existence checks, ratification, contract links, lookups by date and bulk
 * inactivation. Methods report failure as ServerArchipelException, and all of them except
 * checkLifeSpan take the caller's Transaction.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDPriceListPerCustomer extends IPersistenceDelegate<PriceListPerCustomer>
{
	// generated members
	public void addPriceListPerCustomer(Transaction trans, Customer customer, long priceType, long priority, long generalPriceListID) throws ServerArchipelException;

	/**
	 * checkLifeSpan takes no Transaction, and its extra where fields and values come as two
	 * untyped lists.
	 */
	public boolean checkLifeSpan(long id, Date startDate, Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException;

	/**
	 * Like the other ratification pairs, it takes the DTOPriceRatification list type that
	 * getCustomerPricesForRatificationDialog returns.
	 */
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException;

	/**
	 * Here pricetype arrives as an int, while addPriceListPerCustomer above takes priceType as a
	 * long.
	 */
	public void disconnectPriceListFromContract(Transaction trans, long gpl_ID, int pricetype) throws ServerArchipelException;

	public boolean existsCustAndPriceType(Transaction trans, long customerID, int priceType) throws ServerArchipelException;

	/**
	 * Adds a cogGenPriceID to the customerID and priceType check above.
	 */
	public boolean existsCustAndPriceTypeAndPriceListCodeCombination(Transaction trans, long customerID, int priceType, long cogGenPriceID) throws ServerArchipelException;

	public boolean existsCustomerSpecificPrice(Transaction trans, long customerId, int priceListType) throws ServerArchipelException;

	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException;

	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(Transaction trans, long customerID, int priceType, long id) throws ServerArchipelException;

	/**
	 * Returns one PriceListPerCustomer for a customer, a priceType, a gpl_id and a date.
	 */
	public PriceListPerCustomer getPriceListPerCustomer(Transaction trans, long cust_id, int priceType, long gpl_id, Date date) throws ServerArchipelException;

	public ArrayList getPriceListsPerContractCustomer(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	public void inactivateAllPlcsEasyCare(Transaction trans, long customerID) throws ServerArchipelException;

	public boolean isPriceListInUseByCustomers(Transaction trans, long gpl_id, int priceType) throws ServerArchipelException;

	/**
	 * The three IDs after customerID (productID, sizeDefinitionID, finishingMethodID) are all
	 * long, so the compiler cannot catch a swapped order.
	 */
	public boolean isProductDefinedInPriceListPerCustomer(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	public void updatePriceListPerCustomerForContractPriceListStartDate(Transaction trans, long gplID, Date startDate) throws ServerArchipelException;
}
