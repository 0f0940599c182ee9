package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWeightDiscount;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDPriceListPerMarketSegment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.IPOTableRowHelper;
import obvatia.util.PORemoteDataContainer;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Business layer object. ContractMgr is responsible for managing contracts
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements IContractMgr {

	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDGeneralPriceList pdGeneralPriceList;
	private transient IPDPriceListPerCustomer pdPriceListPerCustomer;
	private transient IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	private transient IPDDiscountListPerCustomer pdDiscountListPerCustomer;
	private transient IPDCustomerWashDiscount pdCustomerWashDiscount;
	private transient IPDCustomerRentDiscount pdCustomerRentDiscount;
	private transient IPDCustomerWeightDiscount pdCustomerWeightDiscount;
	private transient IPDPriceListPerMarketSegment pdPriceListPerMarketSegment;
	private transient IPDSeasonType pdSeasonType;
	private transient IPDSeason pdSeason;

	/**
	 * Like most methods here, this takes a transaction from the session only for the call and
	 * always releases it in finally, including when an exception is thrown.
	 */
	public long getFinishingMethodForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DTORemoteDataContainerInfo getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc) throws ServerArchipelException{
		// create an instance of PORemoteDataContainer to take care of the 
		// stuff regarding remote storage of the data into the container
		IPOTableRowHelper tableRowHelper = new GeneralPriceListTableRowHelper();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PORemoteDataContainer generalPriceListsRemoteDataContainer = new PORemoteDataContainer(pdGeneralPriceList.getCollectionForGrid(visibleColumn,trans,sc),tableRowHelper);
			// The container is registered under a fixed name, so calling this again replaces the
			// previous general price list container; destroyGeneralPriceListsDataContainer removes
			// it by that same name.
			AppServer.registerRemoteDataContainer("generalPriceListsRemoteDataContainer",generalPriceListsRemoteDataContainer);
			return generalPriceListsRemoteDataContainer.getDTORemoteDataContainerInfo("generalPriceListsRemoteDataContainer");
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void destroyGeneralPriceListsDataContainer(){
		AppServer.destroyRemoteDataContainer("generalPriceListsRemoteDataContainer");
	}
	/**
	 * Returns null instead of throwing when the read fails: the exception goes to
	 * ExceptionHandlerServer, so callers must treat null as a failed read, distinct from an empty
	 * list.
	 */
	public ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPriceListPerCustomer.getCollection(trans,sc, onlyActive);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Start and end dates arrive as longs and are converted to dates before checkLifeSpan runs.
	 * That call is made outside any transaction taken here.
	 */
	public boolean checkLifeSpanPriceListPerCustomer(long id,long lstartDate,long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException{
		java.sql.Date startDate = ABSUtil.fromLongToDate(lstartDate);
		java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);
		return pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);

	}

	public ArrayList getAllDiscountListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDiscountListPerCustomer.getCollection(trans,sc, onlyActive);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException {
		Transaction trans = null;
		boolean exists = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			exists = pdPriceListPerCustomer.existsCustomerSpecificPrice(trans,customerId,priceListType);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure this answers true, not false, so a caller that guards against overwriting
			// customer-specific prices takes the cautious path when the lookup could not be done.
			exists = true;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return exists;
	}

	public ArrayList getAllCustomerImageCarePrices(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomerImageCarePrice.getCollection(sc);
	}

	public PersistentObject getCustomerImageCarePrice(long id) throws ServerArchipelException{
		CustomerImageCarePrice obj = new CustomerImageCarePrice();
		obj.setID(id);
		pdCustomerImageCarePrice.load(obj);
		return obj;
	}

	public long addCustomerImageCarePrice(CustomerImageCarePrice obj) throws ServerArchipelException{
		return pdCustomerImageCarePrice.create(obj);
	}

	public void updateCustomerImageCarePrice(CustomerImageCarePrice obj) throws ServerArchipelException{
		pdCustomerImageCarePrice.store(obj);
	}

	public void deleteCustomerImageCarePrice(long id) throws ServerArchipelException{
		pdCustomerImageCarePrice.remove(id);
	}


	/**
	 * Same life-span check as for price lists, applied to discount lists per customer.
	 */
	public boolean checkLifeSpanDiscountListPerCustomer(long id,long lstartdate,long lendDate,ArrayList additionalWhereFields,ArrayList additionalWhereValues) throws ServerArchipelException{
		java.sql.Date startDate = ABSUtil.fromLongToDate(lstartdate);
		java.sql.Date endDate = ABSUtil.fromLongToDate(lendDate);
		return pdDiscountListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields,additionalWhereValues);
	}

	/**
	 * Only price types 1, 2 and 5 are stored; any other value falls through the switch and commits
	 * a transaction that wrote nothing, with no error raised.
	 */
	public void saveAllCustomerDiscounts(int priceType,ArrayList lines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// 1 = wash, 2 = rent, 5 = weight discounts
			switch (priceType){
			case 1:
				pdCustomerWashDiscount.storeAll(trans, lines);
				break;
			case 2:
				pdCustomerRentDiscount.storeAll(trans, lines);
				break;
			case 5:
				pdCustomerWeightDiscount.storeAll(trans, lines);
				break;
			default:
				break;
			}
			// Commit runs only after the selected storeAll returns, so a failing line rolls back
			// every line of the batch rather than leaving part of it saved.
			trans.commit();
		}
		catch (Exception ex) {
			// The exception is handled here and not rethrown, so the caller returns normally even
			// when the save was rolled back.
			ExceptionHandlerServer.handle(ex);
			if (trans != null)
				trans.rollback();

		}finally{
			// The null guard matters because getTransaction itself may throw before trans is
			// assigned; the other methods pass a possibly null trans to releaseTransaction.
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Nothing is caught here: if the save or commit throws, the transaction is released without an
	 * explicit rollback and the exception reaches the caller.
	 */
	public void saveAllCustomerPrices(int priceType, PersistentObject parentObj, ArrayList prices) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			getPdPrices().saveAllCustomerPrices(trans, priceType, parentObj, prices);
			// The cached copy is refreshed only after commit, so the remote data container never
			// shows prices that were later rolled back.
			trans.commit();
			// The refresh happens only when the parent is a ProductListPerCustomer and a
			// productListPerCustDataContainer is held in this session's cache; otherwise there is
			// no grid row to update.
			if (parentObj instanceof ProductListPerCustomer
					&& SessionCache.getSessionVariable(ContractMgr.class,"productListPerCustDataContainer") != null){
				ProductListPerCustomer plpc = (ProductListPerCustomer)parentObj;
				// The parent object is reloaded with the same, already committed, transaction so
				// the grid receives the totals recomputed from the saved prices.
				pdProductListPerCustomer.load(trans,plpc);
				AppServer.updateObjectInRemoteDataContainer("productListPerCustDataContainer",plpc);
			}
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Same flow as saveAllCustomerPrices, applied to discounts: save, commit, then refresh the
	 * cached grid row if one exists.
	 */
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentObj, ArrayList discounts) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			getPdPrices().saveAllCustomerDiscounts(trans, priceType, parentObj, discounts);
			trans.commit();
			if (parentObj instanceof ProductListPerCustomer
					&& SessionCache.getSessionVariable(ContractMgr.class,"productListPerCustDataContainer") != null){
				ProductListPerCustomer plpc = (ProductListPerCustomer)parentObj;
				pdProductListPerCustomer.load(trans,plpc);
				AppServer.updateObjectInRemoteDataContainer("productListPerCustDataContainer",plpc);
			}
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parentObj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().getAllCustomerPrices(trans, priceType, parentObj);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parentObj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().getAllCustomerDiscounts(trans, priceType, parentObj);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The date arrives as a long and is converted with ABSUtil.fromLongToDate before it is used as
	 * the price's reference date.
	 */
	public GenericPrice findPrice(int priceType, PersistentObject parentObj,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return contractService.findPrice(trans, priceType, parentObj, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public GenericPrice findPriceWithVolume(int priceType, PersistentObject parentObj,long ldate,int qty) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This flag is set on the shared price component before the lookup and is never reset
			// here, so it stays set for later calls that use the same component.
			getPdPrices().setWashCOGPriceSeparate(true);
			return getPdPrices().findPriceWithVolume(trans, priceType, parentObj, date,qty);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc,long ldate,int washPriceType) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The result is cast to CustomerWashPrice, so the component must return that type for
			// a ProductListPerCustomer, or a ClassCastException is thrown.
			return (CustomerWashPrice)getPdPrices().findCustomerWashPriceDiscount(trans, plpc, date,true,true,true,washPriceType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public GenericDiscount findDiscount(int priceType, PersistentObject parentObj,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findDiscount(trans, priceType, parentObj, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			getPdPrices().deleteCustomerPrice(trans, priceType, price);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			getPdPrices().deleteCustomerDiscount(trans,priceType, discount);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The table holds a priority for each price list type for this customer as of the given date.
	 */
	public Hashtable getSpecificPriceListPriorities(long customerID,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().getSpecificPriceListPriorities(trans, customerID, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Hashtable getSpecificDiscountListPriorities(long customerID,long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().getSpecificDiscountListPriorities(trans, customerID, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		return getCurrentCWRentPrices(plpc,false);
	}

	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Uses the server's current time as the reference date, so results depend on the
			// server clock, not the client's.
			return getPdPrices().findChangesPerWeekPrices(trans, plpc, new java.sql.Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().findWashPrices(trans, plpc, new java.sql.Date(System.currentTimeMillis()));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gathers the prices valid today for one customer product line, keyed by price type code.
	 * Types with no price are left out instead of stored as null, because Hashtable rejects null
	 * values.
	 */
	public Hashtable getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		Transaction trans = null;
		Hashtable allPrices = new Hashtable(4);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			java.sql.Date currDate = new java.sql.Date(System.currentTimeMillis());
			// prices are keyed by their price type code
			GenericPrice gp = getPdPrices().findPrice(trans,2,plpc,currDate,true);
			if (gp != null) {allPrices.put(2,gp);}
			// Set before the type 1 lookup so that price is resolved with the wash COG part kept
			// separate; it remains set for the lookups that follow.
			getPdPrices().setWashCOGPriceSeparate(true);
			gp = getPdPrices().findPrice(trans,1,plpc,currDate,true);
			if (gp != null) {allPrices.put(1,gp);}
			gp = getPdPrices().findPrice(trans,3,plpc,currDate);
			if (gp != null){allPrices.put(3,gp);}
			gp = getPdPrices().findPrice(trans,4,plpc,currDate);
			if (gp != null){allPrices.put(4,gp);}
			gp = getPdPrices().findPrice(trans,9,plpc,currDate);
			if (gp != null) {allPrices.put(9,gp);}
			gp = getPdPrices().findPrice(trans,104,plpc, currDate);
			if (gp != null){allPrices.put(104,gp);}
			gp = getPdPrices().findPrice(trans,105,plpc, currDate);
			if (gp != null){allPrices.put(105,gp);}
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return allPrices;
	}

	/**
	 * Same pattern as the price lookup, for discount types 2 and 1 only; missing discounts are
	 * left out of the table.
	 */
	public Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc) throws ServerArchipelException {
		Transaction trans = null;
		Hashtable allDiscounts = new Hashtable(2);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			java.sql.Date currDate = new java.sql.Date(System.currentTimeMillis());
			GenericDiscount gd = getPdPrices().findDiscount(trans,2, plpc, currDate);
			if (gd != null) {allDiscounts.put(2,gd);}
			gd = getPdPrices().findDiscount(trans,1, plpc, currDate);
			if (gd != null) {allDiscounts.put(1,gd);}

		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return allDiscounts;
	}

	/**
	 * The flag passed in can only narrow the system setting: price per change is used only when
	 * both the caller and SETPRICEPERCHANGE agree.
	 */
	public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID, long productID,long sizeDefinitionID,long finishingMethodID,long ldate,boolean useSysSettingSetPricePerChange,boolean fromWearerInv) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		try {
			useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && AppServer.getBooleanSettingValue("SETPRICEPERCHANGE");
		}
		catch (Exception e) {
			// If the setting cannot be read, price per change is switched off and the lookup still
			// continues.
			useSysSettingSetPricePerChange = false;
		}
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Always asks for price type 2 with the given number of changes. The false argument
			// here is the one that getCurrentCWRentPrices passes as true.
			return getPdPrices().findChangesPerWeekPrice(trans, 2, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date,false,useSysSettingSetPricePerChange,fromWearerInv);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException{
		PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
		pdPriceListPerMarketSegment.load(obj);
		return obj;
	}

	public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException{
		return pdPriceListPerMarketSegment.create(obj);
	}

	public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException{
		pdPriceListPerMarketSegment.store(obj);
	}

	public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException{
		pdPriceListPerMarketSegment.remove(id);
	}

	public int getSpecificPriceListPriority(long customerID,int priceType, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getPdPrices().getSpecificPriceListPriority(trans, customerID,priceType, date);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The SeasonType is loaded once and the same instance is attached to every season returned, so
	 * all seasons share one object.
	 */
	public ArrayList getAllSeasonsForSeasonType(long seasonTypeID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SeasonType st = new SeasonType(seasonTypeID);
			pdSeasonType.loadInfo(trans, st);
			// Seasons are loaded by id without the open transaction, so they may not see changes
			// that transaction has not yet committed.
			ArrayList seasons = pdSeason.loadAll(seasonTypeID);
			// I am setting each season to the right SeasonType...
			Iterator it = seasons.iterator();
			while (it.hasNext()) {
				Season s = (Season)it.next();
				s.setSeasonType(st);
			}
			return seasons;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getSeasonsForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSeason.getSeasonsForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getSeasonsForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID, boolean filterDate) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSeason.getSeasonsForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID,filterDate);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public ArrayList getSeasonsForProductSizeFM(long customerID,long productID,long sizeID,long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSeason.getSeasonsForProductSizeFM(trans,customerID,productID,sizeID,finishingMethodID,filterDate,checkSize);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAvailableWeeksForSeasonType(long seasontypeID,long seasonID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSeason.getAvailableWeeksForSeasonType(trans,seasontypeID,seasonID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
