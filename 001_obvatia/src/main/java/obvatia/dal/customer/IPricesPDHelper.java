package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPricesPDHelper
{
	// generated members
	public void deleteCustomerDiscount(Transaction trans, int priceType, GenericDiscount discount) throws ServerArchipelException;

	public void deleteCustomerPrice(Transaction trans, int priceType, GenericPrice price) throws ServerArchipelException;

	public void deleteGeneralPriceDiscount(Transaction trans, int priceType, PersistentObject genericPriceDiscount, boolean price) throws ServerArchipelException;

	public ArrayList findAllPrices(Transaction trans, int priceListType, ArrayList priceLists, ProductListPerCustomer plpc, Date date, Date date2, boolean flag) throws ServerArchipelException;

	public GenericRentPrice findChangesPerWeekPrice(Transaction trans, int value, int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean flag, boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException;

	public ArrayList findChangesPerWeekPrices(Transaction trans, ProductListPerCustomer plpc, Date date, boolean flag, boolean matchExactCustomerFrequency) throws ServerArchipelException;

	public Object findCustomerChangesPerWeekFrequency(Transaction trans, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	public double findCustomerProductPrice(Transaction trans, long customerID, long productID, Date date) throws ServerArchipelException;

	public Object findCustomerWashPriceDiscount(Transaction trans, ProductListPerCustomer plpc, Date date, boolean flag, boolean flag2, boolean flag3, int washPriceType) throws ServerArchipelException;

	public GenericDiscount findDiscount(Transaction trans, int value, ArrayList wDiscountLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	public GenericDiscount findDiscount(Transaction trans, int priceType, PersistentObject parentObj, Date date) throws ServerArchipelException;

	public GenericDiscount findDiscount(Transaction trans, int value, ProductListPerCustomer plpc, Date currDate) throws ServerArchipelException;

	public GenericDiscount findDiscount(Transaction trans, int value, WeighingCategoryPerCustomer weighingCategoryPerCustomer, Date date) throws ServerArchipelException;

	public GenericPrice findFuturePrice(Transaction trans, int value, ArrayList priceLists, ProductListPerCustomer plpc, Date nextPeriodStartDate, boolean flag, Object object) throws ServerArchipelException;

	public GenericPrice findFuturePrice(Transaction trans, int value, ArrayList priceLists, ProductListPerCustomer plpc, Date nextPeriodEndDate, boolean flag, Date endDate) throws ServerArchipelException;

	public GenericDiscount findGeneralDiscount(Transaction trans, int priceType, GeneralDiscountList priceList, PersistentObject po, Date date) throws ServerArchipelException;

	public GenericPrice findGeneralPrice(Transaction trans, int priceType, GeneralPriceList priceList, PersistentObject parentPO, Date date, Date date2, boolean flag) throws ServerArchipelException;

	public GenericPrice findGeneralPrice(Transaction trans, int priceType, GeneralPriceList priceList, PersistentObject po, Date date, boolean flag, boolean flag2) throws ServerArchipelException;

	public GenericPrice findGeneralPrice(Transaction trans, int priceType, PersistentObject priceList, ProductListPerCustomer parentPO, Date date, Date date2, boolean flag) throws ServerArchipelException;

	public Object findInsurancePrice(Transaction trans, long id, long id2, long id3, long id4, Date date, boolean flag) throws ServerArchipelException;

	public ArrayList findInvFreqRelatedPrice(Transaction trans, ArrayList priceLists, ProductListPerCustomer plpc, Date changingDateForPriceLists, Date endDate, int value, boolean flag, boolean flag2, boolean correction, boolean flag3, Date date) throws ServerArchipelException;

	public GeneralInsurancePrice findPrice(Transaction trans, int value, ArrayList sPriceLists, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	public GeneralInsurancePrice findPrice(Transaction trans, int value, CustomerProdSizeFM customerProdSizeFM, Date date) throws ServerArchipelException;

	public GeneralInsurancePrice findPrice(Transaction trans, int value, ProductListPerCustomer dummyPLPC, Date referenceDate) throws ServerArchipelException;

	public GeneralInsurancePrice findPrice(Transaction trans, int value, ProductListPerCustomer plpc, Date currDate, boolean flag) throws ServerArchipelException;

	public GenericPrice findPrice(Transaction trans, int value, WeighingCategoryPerCustomer weighingCategoryPerCustomer, Date date) throws ServerArchipelException;

	public GenericPrice findPriceWithVolume(Transaction trans, int priceType, PersistentObject parentObj, Date date, int qty) throws ServerArchipelException;

	public Object findSalesPrice(Transaction trans, long id, ProductListPerCustomer productListPerCustomer, Date date, Date date2) throws ServerArchipelException;

	public GenericSpecialChargePrice findSpecialChargePrice(Transaction trans, ArrayList specialChargePriceLists, CustomerSpecialCharge specialCharge, Customer customer, Date endDate) throws ServerArchipelException;

	public GenericSpecialChargePrice findSpecialChargePrice(Transaction trans, ArrayList specialChargePriceLists, SpecialCharge spChargeAppliedToSpecialCharge, Customer customer, Date endDate) throws ServerArchipelException;

	public GenericWashPrice findWashPrice(Transaction trans, int value, long id, long id2, long id3, long id4, Date endOfWeek, boolean flag, long id5) throws ServerArchipelException;

	public GenericWashPrice findWashPrice(Transaction trans, int value, long id, long id2, long id3, long id4, Date endOfWeek, long plpcID) throws ServerArchipelException;

	public ArrayList findWashPrices(Transaction trans, ProductListPerCustomer plpc, Date date) throws ServerArchipelException;

	public ArrayList getAllActivePriceLists(Transaction trans, Customer customer, int value, Date date, boolean flag) throws ServerArchipelException;

	public ArrayList getAllChangingDaysForPriceLists(Transaction trans, Customer customer, Date startDate, Date endDate, boolean flag) throws ServerArchipelException;

	public ArrayList getAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parentObj) throws ServerArchipelException;

	public ArrayList getAllCustomerPrices(Transaction trans, int priceType, PersistentObject parentObj) throws ServerArchipelException;

	public ArrayList getAllFinMethodsWithCOGPrice(Transaction trans, long productID, long sizeDefID) throws ServerArchipelException;

	public ArrayList getAllProductsWithCOGPrice(Transaction trans) throws ServerArchipelException;

	public ArrayList getAllSizesWithCOGPrice(Transaction trans, long productID) throws ServerArchipelException;

	public Hashtable getSpecificDiscountListPriorities(Transaction trans, long customerID, Date date) throws ServerArchipelException;

	public Hashtable getSpecificPriceListPriorities(Transaction trans, long customerID, Date date) throws ServerArchipelException;

	public int getSpecificPriceListPriority(Transaction trans, long customerID, int priceType, Date date) throws ServerArchipelException;

	public boolean isWashCOGPriceDefined(Transaction trans) throws ServerArchipelException;

	public void saveAllCustomerDiscounts(Transaction trans, int priceType, PersistentObject parentObj, ArrayList discounts) throws ServerArchipelException;

	public void saveAllCustomerPrices(Transaction trans, int priceType, PersistentObject parentObj, ArrayList prices) throws ServerArchipelException;

	public void setWashCOGPriceSeparate(boolean flag) throws ServerArchipelException;
}
