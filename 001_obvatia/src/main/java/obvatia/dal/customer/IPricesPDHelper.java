/*
 * Declares the price and discount lookup contract for customers, products and price lists. Unlike
 * the other delegates here it does not extend IPersistenceDelegate. Most methods take an int
 * priceType and a PersistentObject, so one signature covers several price kinds, and the concrete
 * type of the object must match what the implementation expects for that priceType. Results are
 * GenericPrice, GenericDiscount and their rent, wash, repair and special-charge subtypes, or raw
 * ArrayList and Hashtable collections. All dates are java.sql.Date, so a caller holding a
 * java.util.Date has to convert it, for example with new java.sql.Date(d.getTime()).
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericRepairPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.scan.RepairType;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPricesPDHelper
{
	// generated members
	public void deleteCustomerDiscount(Transaction trans, int priceType, GenericDiscount discount) throws ServerArchipelException;

	public void deleteCustomerPrice(Transaction trans, int priceType, GenericPrice price) throws ServerArchipelException;

	/**
	 * One PersistentObject slot carries either a price or a discount, with a boolean named price
	 * alongside it.
	 */
	public void deleteGeneralPriceDiscount(Transaction trans, int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException;

	/**
	 * The list of price lists, the date range and the findAllOfThem flag are all given by the
	 * caller, and a raw ArrayList comes back.
	 */
	public ArrayList findAllPrices(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date date, Date endDate, boolean findAllOfThem) throws ServerArchipelException;

	public ArrayList findAllSalesPrices(Transaction trans, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * Takes both dateNext and date, plus the caller's own list of price lists, unlike the
	 * findChangesPerWeekPrice overloads below.
	 */
	public GenericRentPrice findChangesPerWeekFuturePrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date dateNext, ArrayList priceLists, Date date) throws ServerArchipelException;

	/**
	 * Five findChangesPerWeekPrice overloads follow. Four return one GenericRentPrice and differ
	 * by trailing booleans; the one that takes both startDate and endDate returns a raw ArrayList
	 * instead, so adding an end date changes the result type.
	 */
	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefID, long finMethodID, Date date) throws ServerArchipelException;

	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefID, long finMethodID, Date date, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	/**
	 * The only overload that returns an ArrayList; picking it needs a second Date before the
	 * boolean.
	 */
	public ArrayList findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefID, long finMethodID, Date startDate, Date endDate, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	/**
	 * Adds findBestFitPriceForGivenNoOfChanges before useSysSettingSetPricePerChange, so a call
	 * with one boolean binds to the overload above and a call with two binds here.
	 */
	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefID, long finMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange) throws ServerArchipelException;

	/**
	 * The widest overload, and the only one that takes fromWearerInv.
	 */
	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int typeOfRent, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException;

	/**
	 * Three overloads keyed on a ProductListPerCustomer; checkFreq, and after it
	 * matchExactCustomerFrequency, are added as trailing booleans.
	 */
	public ArrayList findChangesPerWeekPrices(Transaction trans, ProductListPerCustomer po, Date date) throws ServerArchipelException;

	public ArrayList findChangesPerWeekPrices(Transaction trans, ProductListPerCustomer po, Date date, boolean checkFreq) throws ServerArchipelException;

	public ArrayList findChangesPerWeekPrices(Transaction trans, ProductListPerCustomer po, Date date, boolean checkFreq, boolean matchExactCustomerFrequency) throws ServerArchipelException;

	public CustomerRentPrice findCustomerChangesPerWeekFrequency(Transaction trans, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	/**
	 * Returns a primitive double, so a missing price cannot be returned as null.
	 */
	public double findCustomerProductPrice(Transaction trans, long customerID, long productID, Date date) throws ServerArchipelException;

	/**
	 * Returns a plain PersistentObject, with the boolean named price beside the search flags, so
	 * callers cast the result to the type they expect.
	 */
	public PersistentObject findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean price, boolean searchPriorTo, boolean searchAny, int priceType) throws ServerArchipelException;

	/**
	 * Three findDiscount overloads follow: with an explicit list of discount lists, the same with
	 * checkPriceApplicable, and one without any lists.
	 */
	public GenericDiscount findDiscount(Transaction trans, int priceType, ArrayList discountLists, PersistentObject po, Date priceDate) throws ServerArchipelException;

	public GenericDiscount findDiscount(Transaction trans, int priceType, ArrayList discountLists, PersistentObject po, Date priceDate, boolean checkPriceApplicable) throws ServerArchipelException;

	public GenericDiscount findDiscount(Transaction trans, int priceType, PersistentObject po, Date priceDate) throws ServerArchipelException;

	/**
	 * Takes dateNext ahead of exactMatchPLPC and the date last, an order that differs from
	 * findPrice.
	 */
	public GenericPrice findFuturePrice(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date dateNext, boolean exactMatchPLPC, Date date) throws ServerArchipelException;

	public GenericDiscount findGeneralDiscount(Transaction trans, int priceType, GeneralDiscountList priceList, PersistentObject po, Date priceDate) throws ServerArchipelException;

	/**
	 * Overloaded with the next method: this one takes a typed GeneralPriceList and a start date
	 * and returns one GenericPrice, while the other takes any PersistentObject as the list plus a
	 * date range and returns a raw ArrayList.
	 */
	public GenericPrice findGeneralPrice(Transaction trans, int priceType, GeneralPriceList priceList, PersistentObject po, Date startDate, boolean orderStartDateDesc, boolean exactMatchStartDate) throws ServerArchipelException;

	public ArrayList findGeneralPrice(Transaction trans, int priceType, PersistentObject priceList, PersistentObject po, Date startDate, Date endDate, boolean price) throws ServerArchipelException;

	/**
	 * Takes a hasImageCare flag, which the invoice-line variant below does not.
	 */
	public GenericPrice findInsurancePrice(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean hasImageCare) throws ServerArchipelException;

	/**
	 * Mixes three dates with an int invoice frequency number and five booleans, and endDate comes
	 * before startDate in the list, so arguments must follow this exact order.
	 */
	public ArrayList findInvFreqRelatedPrice(Transaction trans, ArrayList priceLists, ProductListPerCustomer plpc, Date date, Date endDate, int invoiceFrequencyNumber, boolean orderStartDateDesc, boolean price, boolean correction, boolean inAdvance, Date startDate) throws ServerArchipelException;

	/**
	 * Spells out java.sql.Date, the same type as the imported Date used elsewhere here.
	 */
	public GenericPrice findPLPCInsurancePriceForInvoiceLines(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException;

	/**
	 * Four findPrice overloads follow. Each pair with and without exactMatchPLPC is split by
	 * whether the caller passes its own ArrayList of price lists.
	 */
	public GenericPrice findPrice(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date date) throws ServerArchipelException;

	public GenericPrice findPrice(Transaction trans, int priceType, ArrayList priceLists, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException;

	public GenericPrice findPrice(Transaction trans, int priceType, PersistentObject po, Date date) throws ServerArchipelException;

	public GenericPrice findPrice(Transaction trans, int priceType, PersistentObject po, Date date, boolean exactMatchPLPC) throws ServerArchipelException;

	/**
	 * Takes an int qty, which findPrice does not.
	 */
	public GenericPrice findPriceWithVolume(Transaction trans, int priceType, PersistentObject po, Date date, int qty) throws ServerArchipelException;

	public GenericRepairPrice findRepairPrice(Transaction trans, ArrayList priceLists, RepairType repairType, Customer customer, Date date) throws ServerArchipelException;

	/**
	 * Receives the customerID separately from the ProductListPerCustomer.
	 */
	public GenericPrice findSalesPrice(Transaction trans, long customerID, ProductListPerCustomer po, Date date, Date endDate) throws ServerArchipelException;

	public GenericSpecialChargePrice findSpecialChargePrice(Transaction trans, ArrayList priceLists, SpecialCharge specialCharge, Customer customer, Date date) throws ServerArchipelException;

	/**
	 * Overloaded with the next method; this one adds a priceCOG boolean before plpcID.
	 */
	public GenericWashPrice findWashPrice(Transaction trans, int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean priceCOG, long plpcID) throws ServerArchipelException;

	public GenericWashPrice findWashPrice(Transaction trans, int priceType, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, long plpcID) throws ServerArchipelException;

	public ArrayList findWashPrices(Transaction trans, ProductListPerCustomer po, Date date) throws ServerArchipelException;

	/**
	 * Four getAll queries follow; the first two take a whole Customer and a boolean named price,
	 * the others ids or a parent object.
	 */
	public ArrayList getAllActivePriceLists(Transaction trans, Customer customer, int priceType, Date date, boolean price) throws ServerArchipelException;

	/**
	 * Takes a start and an end date and returns a raw ArrayList of whatever the implementation
	 * collects.
	 */
	public ArrayList getAllChangingDaysForPriceLists(Transaction trans, Customer customer, Date startDate, Date endDate, boolean price) throws ServerArchipelException;

	public ArrayList getAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parent) throws ServerArchipelException;

	public ArrayList getAllCustomerPrices(Transaction trans, int priceType, PersistentObject parent) throws ServerArchipelException;

	public ArrayList getAllFinMethodsWithCOGPrice(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException;

	public ArrayList getAllProductsWithCOGPrice(Transaction trans) throws ServerArchipelException;

	public ArrayList getAllSizesWithCOGPrice(Transaction trans, long productID) throws ServerArchipelException;

	/**
	 * Both priority lookups return a Hashtable, which refuses null keys and values, so a missing
	 * priority cannot be stored as a null entry.
	 */
	public Hashtable getSpecificDiscountListPriorities(Transaction trans, long customerID, Date date) throws ServerArchipelException;

	public Hashtable getSpecificPriceListPriorities(Transaction trans, long customerID, Date date) throws ServerArchipelException;

	/**
	 * Narrows the lookup to one int priceType and returns a primitive int.
	 */
	public int getSpecificPriceListPriority(Transaction trans, long customerID, int priceType, Date date) throws ServerArchipelException;

	public boolean isWashCOGPriceDefined(Transaction trans) throws ServerArchipelException;

	/**
	 * Takes the priceType, the parent object and a raw ArrayList, matching
	 * getAllCustomerDiscounts, so lists can be read and written back in the same shape.
	 */
	public void saveAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parent, ArrayList discounts) throws ServerArchipelException;

	/**
	 * The same shape as saveAllCustomerDiscounts, with prices in place of discounts.
	 */
	public void saveAllCustomerPrices(Transaction trans, int priceType, PersistentObject parent, ArrayList prices) throws ServerArchipelException;

	/**
	 * The only method here with no Transaction and no return value; it takes a single boolean.
	 */
	public void setWashCOGPriceSeparate(boolean b) throws ServerArchipelException;
}
