package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.ExportPOKardexShuttle;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.garment.IPDInternalSupplyChain;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDWorkOrderLineEmblemReservation;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.StockRoomLockedException;
import obvatia.exceptions.UniqueOptimizedPickListException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.MissingResourceException;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {
	private transient IPDStockRoom pdStockRoom;
	private transient IPDStockRoomServicingBU pdStockRoomServicingBU;
	private transient IPDStockDefinitionPerItem pdStockDefinitionPerItem;
	private transient IPDStockQuantity pdStockQuantity;
	private transient IPDStockReservationPerGrade pdStockReservationPerGrade;
	private transient IPDProduct pdProduct;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDReceiveInStockHistory pdReceiveInStockHistory;
	private transient IPDSupplier pdSupplier;
	private transient IPDSupplierProduct pdSupplierProduct;
	private transient IPDPickList pdPickList ;
	private transient IPDPickListLineOrigin pdPickListLineOrigin;
	private transient IPDWorkstation pdWorkstation;
	private transient IPDWorkOrderLineEmblemReservation pdWorkOrderLineEmblemReservation;
	private transient IPDReasonCode pdReasoncode;

	private transient IPDNonBusinessDay pdNonBusinessDay;

	private transient IPDInternalSupplyChain pdInternalSupplyChain;
	
	/**
	 * Read-only: nothing is committed, and the transaction is always released, also when the DAO
	 * call throws.
	 */
	public ArrayList getStockRoomAreaCodes(long stockRoomID) 
	throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getStockRoomAreaCodes(trans, stockRoomID);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}
	
	/**
	 * No commit is made here, so any state the pool generation writes is not persisted by this
	 * method.
	 */
	public PickList generateUniqueOptimizedPickListFromPool(long businessunitId, long stockroomId, String areaCode, long mobileDeviceId) 
	throws UniqueOptimizedPickListException, ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.generateUniqueOptimizedPickListFromPool(trans, businessunitId, stockroomId, areaCode, mobileDeviceId);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}
	
	
	public ArrayList getDynamicPickListCollection(SelectionCriteria sc) 
	throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.dynamicGetCollection(trans,sc);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}
	
	
	
	public ArrayList getPickListInfoForAssignPDA(long pickListID) throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getPickListInfoForAssignPDA(trans, pickListID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Commit happens only after the DAO update returns; if it throws, the release in finally runs
	 * without a commit.
	 */
	public void updatePickListAfterAssignToPDA(long pickListID, long mobileDeviceID)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPickList.updatePickListAfterAssignToPDA(trans, pickListID, mobileDeviceID);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	
	public void updatePickListAfterCancel(long pickListID)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPickList.updatePickListAfterCancel(trans, pickListID);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * The release flag and updateTimestamp are passed through unchanged; the change is committed
	 * in its own transaction.
	 */
	public void updateInProcessAtWorkstation(PickList pickList, boolean release, boolean updateTimestamp)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPickList.updateInProcessAtWorkstation(trans, pickList, release, updateTimestamp);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}
	
	public ArrayList getAllPLLOriginForPickList(long plId)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickListLineOrigin.getAllPLLOriginForPickList(trans, plId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	

	public ArrayList getPickListLinesItemsActiveStock(long pickListID)
	throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getPickListLinesItemsActiveStock(trans, pickListID);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Same as the two-argument form with areaCode set to false.
	 */
	public ArrayList getPickListLinesItemsFromStock(long pickListID)
	throws ServerArchipelException{
		
		return getPickListLinesItemsFromStock(pickListID,false);
	}
	
	public ArrayList getPickListLinesItemsFromStock(long pickListID, boolean areaCode)
	throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getPickListLinesItemsFromStock(trans, pickListID,areaCode);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public ArrayList<PickList> getCollectionForSearchField(SelectionCriteria sc) 
	throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getCollectionForSearchField(trans,sc);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}
	
	/**
	 * Returns null when the lookup throws and the error handler does not rethrow; any exception is
	 * routed through ExceptionHandlerServer instead of propagating directly.
	 */
	public PersistentObject getStockDefinitionPerItem( long stockRoomID, 
			long productID, 
			long sizeID,
			boolean customerOwned,
			long customerID,
			boolean loadDetails ) 
	throws ServerArchipelException{
	
		Transaction trans = null;
		PersistentObject sdi = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			sdi = pdStockDefinitionPerItem.getStockDefinitionPerItem(
					trans, 
					stockRoomID, 
					productID, 
					sizeID,
					customerOwned,
					customerID,
					loadDetails );
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return sdi;
	}

	public long exportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException{
		
		Transaction trans = null;
		
		try {
			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The plant of the session's current business unit is both passed to the exporter and
			// used as the export scope. Returns -1 when any exception is handled, so callers must
			// treat -1 as failure rather than as a count or ID.
			return new ExportPOKardexShuttle(getSession(),trans, getSession().getCurrentBusinessUnit().getPlant()).exportPurchaseOrders(getSession().getCurrentBusinessUnit().getPlant(), purchaseOrderNo);
			
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Returns false both when no transactions exist and when the lookup fails, so false alone does
	 * not prove the purchase order has nothing to export.
	 */
	public boolean existTransForExportKardexShuttle(long purchaseOrderID) throws ServerArchipelException{

		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.existTransForExportKardexShuttle(trans, purchaseOrderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	
	/**
	 * Throws StockRoomLockedException when another workstation holds the PR-generation lock on the
	 * stock room. Nothing is committed here, so any lock row written by the DAO call stays
	 * uncommitted when the transaction is released.
	 */
	public void lockStockRoomForPRGeneration(long stockRoomID) 
	throws StockRoomLockedException, ServerArchipelException {
		
		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long workstationID = getSession().getWorkstation().getID();
			StockRoom sr = new StockRoom(stockRoomID);
			// Loading the stock room first gives its code for the lock message; the lock check
			// itself only needs the ID.
			pdStockRoom.loadInfo(trans, sr);			
			
			Workstation ws = pdStockRoom.getPRGenLockingWorkstation(trans, stockRoomID, workstationID);
			
			// The locking DAO returns the workstation that holds the PR-generation lock; an ID
			// that differs from this session's workstation means another station owns it and this
			// call must fail rather than proceed.
			if (ws.getID() != workstationID){
				pdWorkstation.loadInfo(trans, ws);
				// Locked by another workstation
				ABSResourceBundle res2 = null;
				String errMsg = "";
		    try{
		      res2 = ABSResourceBundle.getBundle("StockRoom_Res", getSession().getLocale());
		      errMsg = res2.getString("Stockroom")+" "+sr.getCode()+" "+res2.getString("StockRoomIsCurrentlyProcessed")+" "+ws.getCode()+" "+ws.getDescription()+"."+" "+res2.getString("ProcessingNotAllowed");
		    }
		    catch(MissingResourceException me){ 
		    	res2 = ABSResourceBundle.getBundle("StockRoom_Res");
		    	errMsg = res2.getString("Stockroom")+" "+sr.getCode()+" "+res2.getString("StockRoomIsCurrentlyProcessed")+" "+ws.getCode()+" "+ws.getDescription()+"."+" "+res2.getString("ProcessingNotAllowed");
		    }                
				throw new StockRoomLockedException(errMsg);
			}
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	
	/**
	 * Releases the PR-generation lock and commits; pair every successful
	 * lockStockRoomForPRGeneration with this call, or the stock room stays blocked for other
	 * workstations.
	 */
	public void releaseStockRoomForPRGeneration(long stockRoomID) 
	throws ServerArchipelException {

		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());		
			pdStockRoom.releaseStockRoomForPRGeneration(trans, stockRoomID);
			trans.commit();
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	
	public long getWONumberForPL(long pickListId)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getWONumberForPL(trans, pickListId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public PickListLineOrigin getDefaultIssueQty(long pickListLineOriginId)
	throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickListLineOrigin.getDefaultIssueQty(trans, pickListLineOriginId);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public StockRoomServicingBU loadSRBU( long stockRoomID, long buID )
	throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomServicingBU.loadSRBU(trans, stockRoomID, buID);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * The difference is applied to the given stock quantity and committed at once, independently
	 * of any caller transaction.
	 */
	public void updateStockDifference(StockQuantity stockQuantity,long difference)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockQuantity.updateStockDifference(trans,stockQuantity,difference);
			trans.commit();
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	

	/**
	 * Returns null when the lookup fails and the error handler does not rethrow.
	 */
	public ArrayList getProdPerStockRoomDefineSupp(long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID, boolean allProducts)
	throws ServerArchipelException{
		Transaction trans = null;
		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getProdPerStockRoomDefineSupp(trans,stockroomID, laundryOwned, customerRelatedID, sc,  productID,allProducts);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public ArrayList getAllSizesPerStockPerNewUsedDefSupp(ArrayList stockDefinitionItems)
	throws ServerArchipelException{
		Transaction trans = null;
		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllSizesPerStockPerNewUsedDefSupp(trans,stockDefinitionItems);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public ArrayList getSupplierProduct(SelectionCriteria sc)
	throws ServerArchipelException{
		Transaction trans = null;		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierProduct.getCollectionForSupplierType(trans,sc);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public ArrayList getInfoForMoveStockWithinStockRoom(long fromLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID, ArrayList uniqueItemIDs, long minStockroomID)
	throws ServerArchipelException{
		Transaction trans = null;		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The uniqueItemIDs argument is not forwarded; null is always passed in its place, so
			// callers cannot narrow the result by item IDs through this method.
			return pdUniqueItem.getInfoForMoveStockWithinStockRoom(trans,fromLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, customerRelatedStock, customerOwnedStock, relatedCustomerID, null, minStockroomID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public String getProductDescriptionForProduct(long productID) 
	throws ServerArchipelException{
		Transaction trans = null;
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getProductDescriptionForProduct(trans, productID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
		
	
	/**
	 * Returns null, not an empty list, when loading fails after the error handler runs; callers
	 * must check for null.
	 */
	public ArrayList<StockroomOOSActions> getAllStockroomOOSActions(long stockRoomID) throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean hasADVANCEDPURCHASING = false;
			// A failure while checking the module is logged only and treated as the module being
			// absent, so the list falls back to the variant without advanced purchasing rather
			// than failing.
			try{hasADVANCEDPURCHASING = AppServer.getInstance().hasModule( getSession().getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING"  );}
			catch(Exception ex){hasADVANCEDPURCHASING = false;
			  ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			if(hasADVANCEDPURCHASING){
				return pdStockRoom.getAllStockroomOOSActions(trans, stockRoomID);}
			else return pdStockRoom.getAllStockroomOOSActionsWithoutAdvancedPurchasing(trans, stockRoomID);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList getEmptyStockroomOOSActions(long stockRoomID)
	throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getEmptyStockroomOOSActions(trans, stockRoomID);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	

	public ArrayList<OOSRestriction> getAllRestrictions(long actionID) 
	throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllRestrictions(trans, actionID);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	

	/**
	 * addMode is passed to the DAO unchanged; the whole list is written in one transaction and
	 * committed together, so a failure part way commits none of it.
	 */
	public void updateStockroomOOSActions(ArrayList stockOOSActions, boolean addMode) 
	throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoom.updateStockroomOOSActions(trans,stockOOSActions, addMode);
			trans.commit();
		} finally{
			if (trans != null){
				
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	/**
	 * All supply chains in the list share one transaction and one commit.
	 */
	public void updateInternalSupplyChains(ArrayList iscList) 
	throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInternalSupplyChain.updateInternalSupplyChains(trans,iscList);
			trans.commit();
		} finally{
			if (trans != null){
				
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	
	/**
	 * The DAO result is committed before returning, so any change made while checking
	 * out-of-service status is persisted; an exception skips the commit and the transaction is
	 * only released.
	 */
	public boolean checkOutOfService(long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID)
	throws ServerArchipelException{
		Transaction trans = null;
		boolean ret = false;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdStockReservationPerGrade.checkOutOfService(trans, stockRoomID, productID, sizeID, qualityGradeID, isRelatedCustomer, relatedCustomerID);
			trans.commit();
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return  ret;
	}

	public ArrayList getCollectionForEmblemReservation(long workOrderLineEmblem_ID) throws ServerArchipelException {
	
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLineEmblemReservation.getCollectionForEmblemReservation(trans,workOrderLineEmblem_ID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	/**
	 * Exceptions propagate to the caller here; they are not routed through the error handler.
	 */
	public long getDefaultReasonForSDOPush() throws ServerArchipelException{
		Transaction trans = null;		
		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReasoncode.getDefaultReasonForSDOPush(trans);
			
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}
	
	public ArrayList getSupplierAndCustomerForStockRoom(long stockroomID, int type)
	throws ServerArchipelException{
		Transaction trans = null;		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplier.getSupplierAndCustomerForStockRoom(trans,stockroomID, type);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	
	public ArrayList getStockroomNonBusinessDaysCollection(long stockroomID, int year) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdNonBusinessDay.getStockroomCollection(trans,stockroomID, year);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	/**
	 * Unlike the other methods, this uses no session transaction and commits nothing here, so
	 * transaction handling for the store is left to the DAO.
	 */
	public void storeAllNonBusinessDaysForStockroom(ArrayList list) throws ServerArchipelException {
			pdNonBusinessDay.storeAll(list);
	}
	
}
