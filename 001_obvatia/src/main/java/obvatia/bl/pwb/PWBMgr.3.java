package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientCategoryInventory;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientFinishingMethod;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {

	private transient IPDClient pdClient;
	private transient IPDDepartmentRoom pdDepartmentRoom;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDClientCategoryInventory pdClientCategoryInventory;
	private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private transient IPDInventoryCategoryProduct pdInventoryCategoryProduct;
	private transient IPDClientContactPerson pdClientContactPerson;
	private transient IPDClientFinishingMethod pdClientFinishingMethod;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDCustomerActivities pdCustomerActivities;

	
	/**
	 * Moves the given items from one client to another inside a single transaction and, if asked,
	 * reprints their labels. Returns null when nothing matched, and also null when reprintLabels
	 * is false. Nothing is written unless the commit near the end is reached.
	 */
	public ArrayList moveClientItemsAndReprintLabels(long fromClientID, long toClientID, long fromBU, long toBU, long toFlagID, String remark, ArrayList products, boolean reprintLabels) throws ServerArchipelException {
		ArrayList uniqueItems = new ArrayList();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			for(int i = 0; i < products.size(); i++){
				Object prodObj = products.get(i);
				// A CustomerProdSizeFM entry expands to every matching item of the source client;
				// a UniqueResidentialItemProduct entry is taken as it is. Entries of any other
				// type are silently skipped.
				if(prodObj instanceof CustomerProdSizeFM){
					CustomerProdSizeFM prod = (CustomerProdSizeFM) prodObj;
					ArrayList uriProd = null;
					if(prod.getProduct() != null) {
						uriProd = pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(trans, fromClientID, prod.getProduct().getID());					
					} else {					
						// With no product on the entry, every item of the source client that has
						// status "UR"/"20" is collected instead of the items of one product.
						long unassignedStatusID = AppServer.getInstance().getStatusID("UR", "20", this.getSession().getLocale());
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("client", 1, fromClientID, 9);
						sc.addCondition("status", 1, unassignedStatusID, 9);
						uriProd = pdUniqueResidentialItem.getCollection(trans, sc);
					}
					uniqueItems.addAll(uriProd);
				} else if(prodObj instanceof UniqueResidentialItemProduct){
					UniqueResidentialItemProduct prod = (UniqueResidentialItemProduct) prodObj;
					uniqueItems.add(prod);
				}
			}
			
			// Returning here skips the commit, so an empty selection changes nothing.
			if(uniqueItems.size() == 0) {
				return null;
			}

			Date today = new Date(System.currentTimeMillis());
			Client toClient = pdClient.getClientByID(trans, toClientID);
			BusinessUnit custDestBu = new BusinessUnit(toBU);
			pdBusinessUnit.loadInfo(trans, custDestBu);
			
			// A process business unit of zero or less from the customer activities means none is
			// set, and the destination business unit is used for processing.
			long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(trans, toClient.getCustomer().getID());
			BusinessUnit plpcBu = custDestBu;
			if(plpcProcesBuID <= 0) {
				plpcProcesBuID = custDestBu.getID();
			} else {
				plpcBu = new BusinessUnit(plpcProcesBuID);
				pdBusinessUnit.loadInfo(trans, plpcBu);
			}
			// These two maps are handed to every moveUniqueResidentialItem call in the loop below,
			// so lookups by product and by business unit are shared across all items of this move.
			HashMap<Long, BusinessUnit> buPerProduct = new HashMap<Long, BusinessUnit>();
			HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<Long, ArrayList<UniqueIdConfiguration>>(); 
			
			for(Iterator it = uniqueItems.iterator(); it.hasNext();){
				// This cast assumes every collected entry is a UniqueResidentialItem; any other
				// element throws ClassCastException and the transaction is released without a
				// commit.
				UniqueResidentialItem uri = (UniqueResidentialItem) it.next();	
				BusinessUnit destinationBusinessUnit = pwbService.moveUniqueResidentialItem(trans, plpcBu, 
						toClient.getCustomer(), toClient, uri, buPerProduct, uiConfsPerBu);
				uri.setClient(toClient);
				uri.setBusinessunit(destinationBusinessUnit);
				// A toFlagID of -1 means no flag is set on the moved items.
				if(toFlagID != -1){
					boolean update = false;
					UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(trans, uri.getID(), toFlagID);
					if(urif == null){
						// With no existing flag, a new one is inserted, starting today and
						// carrying the remark, which may be null or blank.
						urif = new UniqueResidentialItemFlag(toFlagID);
						urif.setDbFlag('I');
						urif.setStartDate(today);
						urif.setFreeText(remark);
						ArrayList list = new ArrayList();
						list.add(urif);
						pdUniqueResidentialItemFlag.storeAll(trans, uri.getID(), list);
					}else{
						urif.setDbFlag('U');
						// An existing flag is stored only when its start date lies after today,
						// which moves it back to today, or when a non-blank remark is given.
						// Otherwise it is left as it is.
						if(ABSUtil.compareSQLDates(today, urif.getStartDate()) < 0){
							urif.setStartDate(today);
							update = true;
						}
						if(remark != null && remark.trim().length() > 0){
							urif.setFreeText(remark);
							update = true;
						}
						if(update){
							ArrayList list = new ArrayList();
							list.add(urif);
							pdUniqueResidentialItemFlag.storeAll(trans, uri.getID(), list);
						}
					}
				}
			}

			if(buPerProduct != null){
				buPerProduct.clear();
			}
			buPerProduct = null;
			if(uiConfsPerBu != null){
				uiConfsPerBu.clear();
			}
			uiConfsPerBu = null;
			
			ArrayList labels = null;
			if(reprintLabels){
				// Labels are printed on the current session's workstation, before the commit, so a
				// failure while reprinting rolls back the whole move.
				labels = pwbService.reprintLabels(trans, uniqueItems, this.getSession().getWorkstation().getID(), -1, -1);
			}
			
			trans.commit();
			
			return labels;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Returns one more than the highest client number for the customer. The read and its later use
	 * do not share a transaction, so two callers can receive the same number.
	 */
	public long getNextClientNumber(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
				
			return pdClient.getMaxClientNumber(trans, customerID) + 1;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Returns -1 when the client number is still free for the customer, and otherwise the next
	 * unused number to move to. This lookup runs without an explicit transaction.
	 */
	public long getClientNumberToMove(long customerID, long clientNumber) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", customerID);
		sc.addEqualCondition("clientNumber", clientNumber);
		ArrayList result = pdClient.getCollection(sc);
		if(result != null && result.size() > 0){
			return getNextClientNumber(customerID);
		}
		return -1;
	}

	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, long languageID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A languageID of zero or less falls back to the language of the current session.
			return pdUniqueResidentialItemProduct.getProductsInfoPerClient(trans, clientID, languageID <= 0 ? this.getSession().getCurrentLanguage().getID() : languageID) ;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * fromDate is a long that ABSUtil.fromLongToDate turns into a date before the query.
	 */
	public ArrayList getWashHistoryPerClient(long clientID, long fromDate, boolean onlyNotInvoiced) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientDeliveryNote.getCollectionForClient(trans, clientID, ABSUtil.fromLongToDate(fromDate), onlyNotInvoiced) ;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Item products and delivery note lines are merged into one list. The result is null
			// only when both sources return null.
			ArrayList result = pdUniqueResidentialItemProduct.getDelayedProducts(trans, clientID);
			ArrayList nui = pdClientDeliveryNoteLine.getDelayedProducts(trans, clientID, onlyOutstanding);
			if(result == null){
				result = nui;
			}else if(nui != null){
				// addAll changes the list returned by the item product lookup in place.
				result.addAll(nui);	
			}
			return result;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getPresortSize(int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClient.getPresortSize(trans, presortNumber, customerID, excludeClientID);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClient.getDefaultPresortNumber(trans, customerID, limit);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Always throws; only the departmentID overload returns data.
	 */
	public ArrayList getAllDepartmentRooms(SelectionCriteria sc) throws ServerArchipelException {
		throw new ServerArchipelException("Method not implemented");
	}	
		
	public ArrayList getAllDepartmentRooms(long departmentID) throws ServerArchipelException {
		return pdDepartmentRoom.loadAll(departmentID);
	}	
			
	/**
	 * Removes inactive rooms from the loaded list in place and returns that same list. A null from
	 * the load is passed through as null.
	 */
	public ArrayList getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException {
		ArrayList result = pdDepartmentRoom.loadAll(departmentID);
		if(result == null){
			return result;
		}
		for(Iterator it = result.iterator(); it.hasNext();){
			DepartmentRoom dr = (DepartmentRoom) it.next();
			if(!dr.isActive()){
				it.remove();
			}	
		}
		return result;
	}

	/**
	 * Loads the item by id without an explicit transaction.
	 */
	public PersistentObject getUniqueResidentialItem(long id) throws ServerArchipelException {
		UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem();
		uniqueResidentialItem.setID(id);
		pdUniqueResidentialItem.load(uniqueResidentialItem);
		return uniqueResidentialItem;
	}

	public ArrayList getAllClientCategoriesPerInvenotryCategory(long id) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClientCategoryInventory.getAllClientCategoriesPerInvenotryCategory(trans, id);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return pdClientCategoryInventory.hasInventoriesLinked(trans, clientCategoryID);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public CustomerResidentialSettings getCustomerResidentialSettings(long id) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
			pdCustomerResidentialSettings.loadInfo(trans, crs, false);
			return crs;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * True when settings exist for the id. Only NoDataFoundException maps to false; any other
	 * failure propagates.
	 */
	public boolean isResidentialCustomer(long id) throws ServerArchipelException {
		Transaction trans = null;
		boolean returnValue = true;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
			pdCustomerResidentialSettings.loadInfo(trans, crs, false);
		}catch(NoDataFoundException nfe){
			returnValue = false;
			return returnValue;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return returnValue;
	}

	/**
	 * Exceptions go to ExceptionHandlerServer. If the handler returns without throwing, the caller
	 * receives null.
	 */
	public ArrayList getAllInventoryCategoryProducts(long inventoryCategoryID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInventoryCategoryProduct.loadAll(trans, inventoryCategoryID);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;	
	}
	
	public void updateInventoryCategoryProduct(long inventoryCategoryID, ArrayList allProductsPerInventoryCategory) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The commit in the finally block also runs after the catch has rolled back, and it
			// runs when the handler rethrows. Moving that commit into the try changes this order.
			pdInventoryCategoryProduct.storeAll(trans, inventoryCategoryID, allProductsPerInventoryCategory);
		}catch(Exception e){
			if(trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			if(trans != null) trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * On failure the transaction is rolled back before the exception is handed to
	 * ExceptionHandlerServer.
	 */
	public void deleteInventoryCategoryProduct(long inventoryCategoryID, long productID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInventoryCategoryProduct.remove(trans, inventoryCategoryID, productID);
			trans.commit();
		}catch(Exception e){
			if(trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}

	/**
	 * As with getAllInventoryCategoryProducts, null is returned when the handler swallows an
	 * exception.
	 */
	public ArrayList getAllAvailableProductsPerInventoryCategory(long customerID, long inventoryCategoryID, long taxGroupID, int useForInvoicing) throws ServerArchipelException {		
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdInventoryCategoryProduct.getAllAvailableProductsPerInventoryCategory(trans, customerID, inventoryCategoryID, taxGroupID, useForInvoicing);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public ArrayList getAllClientContactPersons(SelectionCriteria sc) throws ServerArchipelException {
		// Throws an unchecked UnsupportedOperationException, not ServerArchipelException, unlike
		// getAllDepartmentRooms.
		throw new UnsupportedOperationException("Method getAllClientContactPersons(SelectionCriteria sc) not implemented");
	}
	
	public ArrayList getAllClientContactPersons(long clientID) throws ServerArchipelException{
		return pdClientContactPerson.loadAll(clientID);
	}

	public long getNextCPNumber(long clientID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// One more than the highest contact person number of the client; it is not reserved,
			// so concurrent callers can get the same number.
			return pdClientContactPerson.getMaxCPNumber(trans, clientID) + 1;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllClientFinishingMethods(long clientID) throws ServerArchipelException {
		return pdClientFinishingMethod.loadAll(clientID);
	}

	/**
	 * There is no catch here. An exception skips the commit, and the transaction is then released
	 * uncommitted.
	 */
	public void updateAllClientFinishingMethods(long clientID, ArrayList data) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdClientFinishingMethod.storeAll(trans, clientID, data);
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deleteClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdClientFinishingMethod.remove(trans, clientID, finishingMethodID);
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
}
