package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.DTONumber;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service managing stock rooms, locations and stock.
 */
@Service
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr
{
	private transient IPDStockRoom pdStockRoom;
	private transient IPDStockRoomServicingBU pdStockRoomServicingBU;
	private transient IPDStockRoomLocation pdStockRoomLocation;
	private transient IPDStockQuantity pdStockQuantity;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDStandardLocationPerProduct pdStandardLocationPerProduct;
	private transient IPDQualityGrade pdQualityGrade;
	private transient IPDSupplier pdSupplier;
	private transient IPDWearerEmployment pdWearerEmployment;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDCustomer pdCustomer;
	private transient IPDStockTransferHeader pdStockTransferHeader;
	private transient IPDPickList pdPickList;
	

	/**
	 * Product, size and finishing-method codes are resolved to IDs in the same transaction. -1 is
	 * passed as the business unit, and null is returned when any lookup or the search fails.
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, String productCode, String sizeCode, String finishingMethodCode, long reasonCodeID, boolean checkExistingPLPC) throws ServerArchipelException
	{
		StockRoom stockroom = null;

		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long productID = HelperService.getIDByCode(trans, "product", "product_id", 1, new String[] {"code"}, new String[] {productCode});
			long sizeID = HelperService.getIDByCode(trans, "sizedefinition"   , "sizedefinition_id"   , 1, new String[] {"code"}, new String[] {sizeCode});
			long finishingMethodID = HelperService.getIDByCode(trans, "finishingmethod", "finishingmethod_id", 1, new String[] {"code"}, new String[] {finishingMethodCode});
			stockroom = pdStockRoom.getDefaultStockroomForPLPC(trans, customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC, -1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle (ex);
			return null;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return stockroom;
	}
	
	/**
	 * Same search by IDs, with the business unit supplied by the caller. Errors are handled and
	 * turned into null.
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkExistingPLPC, long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			StockRoom stockroom = pdStockRoom.getDefaultStockroomForPLPC(trans, customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC, businessUnitID);
			return stockroom;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle (ex);
			return null;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.isBUServicingStockroom(trans, stockRoomID, businessUnitID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return false;
		} finally {
			// Release runs only when a transaction was obtained.
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void disconnectProductsFromLocation(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoomLocation.disconnectProductsFromLocation(trans, stockRoomLocationID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally{
			trans.commit();
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}					
	}

	
	public ArrayList getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAvailableLocations(trans, sc, selectJustNeeded, alreadySelectedSRL, receiveItems);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DTORemoteDataContainerInfo getSearchLocationDataContainer(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems, boolean useStockRoomLocationArea) throws ServerArchipelException {
		// The row helper takes 1 to show the stock-room location area and 0 to leave it out.
		ITableRowHelper tableRowHelper = new SearchLocationTableRowHelper(useStockRoomLocationArea ? 1 : 0);
		// The location list is fetched in its own transaction before the container is built. A
		// failed fetch yields null.
		RemoteDataContainer searchLocationRemoteDataContainer = new RemoteDataContainer(getAvailableLocations(sc, selectJustNeeded, alreadySelectedSRL, receiveItems), tableRowHelper, false); 
		// The registration name and the name passed to getDTORemoteDataContainerInfo must match so
		// the info refers to the registered container.
		AppServer.registerRemoteDataContainer("searchLocationRemoteDataContainer", searchLocationRemoteDataContainer);
		return searchLocationRemoteDataContainer.getDTORemoteDataContainerInfo("searchLocationRemoteDataContainer");
	}

	public boolean existsStockRoomServicingBU(long stockRoomID, long processBUID) throws ServerArchipelException {
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomServicingBU.existsStockRoomServicingBU(trans, stockRoomID, processBUID);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle (e);
			// On failure this reports that the servicing link exists, so callers treat an error as
			// a match rather than a miss.
			return true;
		} finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Both steps share one transaction and are committed together. An exception skips the commit
	 * and propagates. A null insert list means update only.
	 */
	public void storeStockDefinitionItems(long supplierID, ArrayList stockdefinitionItemsForUpdate, ArrayList stockdefinitionItemsForInsert) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.updateStockDefinitionItems(trans, supplierID, stockdefinitionItemsForUpdate);
			if (stockdefinitionItemsForInsert != null) {
				stockRoomService.insertStockDefinitionPerItems(trans, stockdefinitionItemsForInsert);
			}
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * ID carries the quality-grade priority, Number the count of modifications on the wearer
	 * inventory, and Name the finishing-method ID as text. Example: grade priority 3, two
	 * modifications and finishing method 7 give ID 3, Number 2, Name "7". Exceptions are not
	 * caught here and reach the caller.
	 */
	public DTONumber getPriorityForActualStock(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException {
		Transaction trans = null;		
		// -1 in every field is what the caller gets when no lookup ran.
		DTONumber dtoNumber = new DTONumber(-1);
		if (!(uinp instanceof UniqueItemNonPool)) return dtoNumber;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long customerID = -1;
			Customer customer = uinp.getCustomer();
			// The customer and its three optional grades must be loaded before
			// determineDefaultGrade, which chooses between them.
			pdCustomer.loadInfo(trans, customer);
			if (customer.getFirstDaysGrade() != null) {
				pdQualityGrade.loadInfo(trans, customer.getFirstDaysGrade());
			}
			if (customer.getFirstIssueGrade() != null) {
				pdQualityGrade.loadInfo(trans, customer.getFirstIssueGrade());
			}
			if (customer.getQualityGrade() != null) {
				pdQualityGrade.loadInfo(trans, customer.getQualityGrade());
			}
			WearerEmployment we = uinp.getWearerEmployment();
			// The employment is loaded for the same reason, since it also feeds
			// determineDefaultGrade.
			pdWearerEmployment.load(trans, we);
			QualityGrade grade = QualityGrade.determineDefaultGrade(uinp.getProduct().getID(), uinp.getSizeDefinition().getID(), customer, we, rc);
			// With no grade found, priority falls back to 1.
			int priority = 1;
			if (grade != null) priority = grade.getPriority();
			ArrayList allModifications = pdWearerInventory.loadAllModifications(trans, uinp.getWearerInventory().getID());
			long fmID = pdUniqueItem.getFinishingMethodForNonUniqueItem(trans, uinp.getID());
			dtoNumber.setID(priority);
			// A null modification list counts as zero.
			dtoNumber.setNumber(allModifications != null ? allModifications.size() : 0L);
			dtoNumber.setName(fmID + "");
		} finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return dtoNumber;
	}

	/**
	 * Errors are handled and reported as null rather than an empty list.
	 */
	public ArrayList getAllStockLabels(boolean isNew, long stockRoomID)throws ServerArchipelException {
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllStockLabels(trans, isNew, stockRoomID);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle (e);
			return null;
		} 
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * fillTable, updateStockLabels and getEmptyStockLabels take no transaction from this class.
	 */
	public void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException
	{
		pdStockRoom.fillTable(isNew, stockRoomID);
	}
	
	public void updateStockLabels(ArrayList stockLabels) throws ServerArchipelException
	{
		pdStockRoom.updateStockLabels(stockLabels);
	}

	public ArrayList getEmptyStockLabels(boolean isNew, long stockRoomID)throws ServerArchipelException {
		return pdStockRoom.getEmptyStockLabels(isNew, stockRoomID);
	}
	
	/**
	 * Any failure answers false, so no sticker is auto-printed.
	 */
	public boolean isAutoPrintStockReceptionSticker(long stockRoomID, String dialogCode, int typeOfMerchandise, boolean isGradeNew) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.isAutoPrintStockReceptionSticker(trans, stockRoomID, dialogCode, typeOfMerchandise, isGradeNew);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return false;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * No catch here; exceptions reach the caller.
	 */
	public long getMinCustomerLinkID() throws ServerArchipelException {
		 Transaction trans = null;
		 try {
		    trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getMinCustomerLinkID(trans);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Both the error path and the normal path return result, which is null when the query failed.
	 */
	public ArrayList getStockQuantities(SelectionCriteria sc) throws ServerArchipelException	{
		Transaction trans = null;
		ArrayList result = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdStockQuantity.dynamicGetCollection(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
	}
		return result;
	}
	
	public StockTransferHeader getStockTransferHeaderForWorkOrder(long workOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockTransferHeader.getStockTransferHeaderForWorkOrder(trans, workOrderID);
		} catch (Exception e)	{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
	}
	}

	/**
	 * Failure is reported as the supplier product being undefined.
	 */
	public boolean supplierProductDefined(long supplierID, long productID) throws ServerArchipelException	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.supplierProductDefined(trans, supplierID, productID);
		}catch (Exception ex){
			ExceptionHandlerServer.handle (ex);
			return false;
		}finally{
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList<StockLabels> getAutoPrintPerStockroom(long stockRoomID, String dialogCode) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAutoPrintPerStockroom(trans, stockRoomID, dialogCode);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    public boolean isCustomerRelatedSetUpForWorkorder(long workorderID) throws ServerArchipelException
    {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCustomer.isCustomerRelatedSetUpForWorkorder(trans, workorderID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle (ex);
            return false;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * The lookup methods without a catch pass exceptions to the caller. The transaction is still
     * released.
     */
    public ArrayList getSupplierForCombo(long stockRoomID) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdSupplier.getSupplierForCombo(trans, stockRoomID);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    } 
    
    public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(trans, businessUnitID);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    } 
    
    public ArrayList getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdStandardLocationPerProduct.getAllForPlantAndProduct(trans, plantId, productIds);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    } 
    
    /**
     * A failure counts as not all pick lists processed.
     */
    public boolean allPickListsProcessed(long stockroomId) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdPickList.getAllPickListsProcessed(trans, stockroomId);
    	}
        catch (Exception e)
    	{
        	ExceptionHandlerServer.handle(e);
        	return false;
    	}
        finally
        {
        	if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    } 
    /**
     * Same rule, with forPDA passed through to narrow the check.
     */
    public boolean allPickListsProcessed(long stockroomId, boolean forPDA) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdPickList.getAllPickListsProcessed(trans, stockroomId, forPDA);
    	}
        catch (Exception e)
    	{
        	ExceptionHandlerServer.handle(e);
        	return false;
    	}
        finally
        {
        	if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    } 
    
    public StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdStockRoomLocation.getStockRoomLocation(trans, stockRoomID, rowCode, locationCode);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public boolean stockInventoryCloseLocation(long productID, long sizeID, long customerID, Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned) throws ServerArchipelException {
    	Transaction trans = null;
    	ArrayList allScans = null;
    	try	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		// Both lookups filter on this location alone; -1 and false mean no filter on the other
    		// criteria. The second call differs only in the two flags that restrict it to items
    		// not yet in inventory.
    		allScans = pdUniqueItem.getUniqueItemsForCorrection(trans, -1, -1, -1, false, -1, stockRoomLocationID, false, false, true, -1);
    		ArrayList onlyNotInventory = pdUniqueItem.getUniqueItemsForCorrection(trans, -1, -1, -1, false, -1, stockRoomLocationID, true, true, true, -1);
	    	// The location is closed when it holds no scanned items, or when every item has been
	    	// checked and none is left outside inventory. Only then is DATELASTINVCHECK stamped
	    	// with today and committed.
	    	if (allScans.size() == 0 || allScans.size() > 0 && onlyNotInventory.size() == 0) {//Everything is either in status inventory or valid or all was checked
	    		pdStockRoomLocation.updateColumn(trans, "STOCKROOMLOCATION", "DATELASTINVCHECK", stockRoomLocationID, new Date(System.currentTimeMillis()));
	   			trans.commit();
	    		return true;
	    	}
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    	return (allScans.size() == 0);
    }
    
    /**
     * The stock is moved first, and only maxLocationID is then stamped as closed. The extra false
     * passed to moveStockProcess is fixed here and not exposed to callers.
     */
    public void moveStockProcessCloseInvenory(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, long reasonCodeID, boolean testRun) throws ServerArchipelException
    {
    	moveStockProcess(progress, minStockroomID, maxStockroomID, minLocationID, maxLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockType, stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, bOverflowLocation, bChangeStockCustRelated, bChangeStockCustOwned, false, changeCustomerNo, reasonCodeID, testRun);
    	stockInventoryCloseLocation(-1, -1, -1, null, -1, maxLocationID, false);
	}
    
    public void moveStockProcessCloseInvenory(CallbackObject progress, long fromStockRoomLocationID,
			boolean moveCompletely, String minProductCode,
			String maxProductCode, String minSizeCode, String maxSizeCode,
			int stockGradeType, int stockType, boolean stockCustomerRelated,
			boolean stockCustomerOwned, long stockRelatedCustomerID, long toLocationTypeID, long toStockRoomLocationID,
			boolean overflowLocation, boolean changeGrade,
			QualityGrade newQualityGrade, long reasonCodeID, boolean testRun, ArrayList stockList, ArrayList stockQuantityList, boolean isFromLocTypeService, boolean isToLocTypeService) throws ServerArchipelException
	{
    	// The move runs with its own transaction handling, so the check date is stamped in a
    	// separate transaction afterwards. If the move throws, no date is written.
    	moveStockWithinStockroomProcess(progress, fromStockRoomLocationID, moveCompletely, minProductCode, maxProductCode, 
    			minSizeCode, maxSizeCode, stockGradeType, stockType, stockCustomerRelated, stockCustomerOwned, false, stockRelatedCustomerID, 
				toLocationTypeID, toStockRoomLocationID, overflowLocation, changeGrade, newQualityGrade, reasonCodeID, testRun, 
				stockList, stockQuantityList, isFromLocTypeService, isToLocTypeService, false);
		Transaction trans = null;
    	try
    	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
	   		// Only the source location receives the new DATELASTINVCHECK, not the target.
	   		pdStockRoomLocation.updateColumn(trans, "STOCKROOMLOCATION", "DATELASTINVCHECK", fromStockRoomLocationID, new Date(System.currentTimeMillis()));
	   		trans.commit();
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}
    
	public StockRoomLocation getStockRoomLocationFromUniqueID(long stockRoomID, String uniqueIDCode) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getStockRoomLocationFromUniqueID(trans, stockRoomID, uniqueIDCode);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * The stock room is looked up through the customer's DEFAULTBUSINESSUNIT_ID, read from the
	 * CUSTOMER row.
	 */
	public StockRoom getStockRoomHighestPriorityForCustomerBU(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long buID = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(customerID));
			return stockRoomService.getStockRoomHighestPriorityForBU(trans, buID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList getAllAreasForStockRoomLocation(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllAreasForStockRoomLocation(trans, sc);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}
}
