package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockValueAvgpp;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service with a class-scoped proxy, so callers hold a proxy and each call goes through it
 * to the current target. Every method obtains a transaction from TransactionManager for the
 * session and releases it in finally, so no transaction outlives a call.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {

	private transient IPDStockRoom pdStockRoom;
	private transient IPDStockRoomLocation pdStockRoomLocation;
	private transient IPDStockReservationPerGrade pdStockReservationPerGrade;
	private transient IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private transient IPDQualityGrade pdQualityGrade;
	private transient IPDWearerEmployment pdWearerEmployment;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDCustomer pdCustomer;
	private transient IPDStockValueAvgpp pdStockValueAvgpp;
	private transient IPDStockTransferHeader pdStockTransferHeader;
	private transient IPDPickList pdPickList;

	public long getActualStockForReplace(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Never reassigned; the value -1 reaches getAvailableStock unchanged.
			long customerID = -1;
			// load the quality grades of the customer
			Customer customer = uinp.getCustomer();
			// The customer must be loaded before its grade references are read below, otherwise
			// the three grade getters would see unloaded state.
			pdCustomer.loadInfo(trans,customer);
			
			// Each grade is loaded only when the customer has one. All three must be loaded before
			// determineDefaultGrade, which gets the customer and the wearer employment.
			if (customer.getFirstDaysGrade() != null) pdQualityGrade.loadInfo(trans, customer.getFirstDaysGrade());
			if (customer.getFirstIssueGrade() != null) pdQualityGrade.loadInfo(trans, customer.getFirstIssueGrade());
			if (customer.getQualityGrade() != null) pdQualityGrade.loadInfo(trans, customer.getQualityGrade());
				
			WearerEmployment we = uinp.getWearerEmployment();
			// Loaded before the grade is determined because determineDefaultGrade takes it as
			// input.
			pdWearerEmployment.load(trans, we);
				
			//determine grade
			QualityGrade grade = QualityGrade.determineDefaultGrade(uinp.getProduct().getID(),uinp.getSizeDefinition().getID(),customer,we,rc);
				
			// Priority 1 is used when no default grade can be determined for this product, size,
			// customer and reason code.
			int priority = 1;
			if (grade != null) priority = grade.getPriority();
		
			// check whether the wearer inventory has modifications
			ArrayList modifications = pdWearerInventory.loadAllModifications(trans,uinp.getWearerInventory().getID());
			// customerID stays -1 and is passed as is, so the stock lookup is not narrowed to this
			// customer. The boolean after priority is true only when the wearer inventory has at
			// least one modification; a null list counts as none.
			return stockRoomService.getAvailableStock(trans,customerID,false,uinp.getProduct().getID(),uinp.getSizeDefinition().getID(),priority,false,(modifications != null && modifications.size() > 0),true,false, 0, -999, true);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public StockDefinitionPerItem getSDIFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getSDIFromStockRoomLocation(trans, stockRoomLocationID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllStockRoomLocationWithSPL(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllStockRoomLocationWithSPL(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * moveStockProcess moves stock from one stockroomlocation to another stockroomlocation depending on the location and stock criteria below. 
	 * @param progress : progresscallback to update progressbar
	 * 
	 * Location criteria:   
	 * @param minStockroomID
	 * @param maxStockroomID
	 * @param minLocationID
	 * @param maxLocationID
	 * 
	 * Stock criteria:
	 * @param minProductCode
	 * @param maxProductCode
	 * @param minSizeCode
	 * @param maxSizeCode
	 * @param stockType
	 * @param stockGrade
	 * @param bStockCustRelated
	 * @param bStockCustOwned
	 * @param stockCustomerNo
	 * @param bOverflowLocation
	 * 
	 * Options:
	 * @param bChangeStockCustRelated
	 * @param bChangeStockCustOwned
	 * @param bGeneralStock
	 * @param changeCustomerNo
	 *  
	 * @param reasonCodeID
	 * @param testRun
	 * 
	 * @exception ServerArchipelException
	 */
	public void moveStockProcess(CallbackObject progress,long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID,  
								 String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, 
								 int stockType, int stockGrade, 
								 boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo,  
								 boolean bOverflowLocation,
								 boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, 
								 boolean bGeneralStock, long changeCustomerNo,
								 long reasonCodeID, boolean testRun) throws ServerArchipelException {
		// A new MoveStockProcess is built per call on the current session; nothing is kept between
		// runs.
		new MoveStockProcess(getSession()).moveStock(progress,minStockroomID,maxStockroomID,minLocationID,maxLocationID,  
											   minProductCode,maxProductCode,minSizeCode,maxSizeCode, 
											   stockType, stockGrade, 
											   bStockCustRelated, bStockCustOwned, stockCustomerNo,  
											   bOverflowLocation, 
											   bChangeStockCustRelated, bChangeStockCustOwned, 
											   bGeneralStock, changeCustomerNo,
											   reasonCodeID, testRun);
	}
	
	public boolean existsWorkOrderlineReservationForAlternativeSize(long sizeDefID, long productID, int stockType, long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLineReservation.existsWorkOrderlineReservationForAlternativeSize(trans, sizeDefID, productID, stockType, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsWorkOrderlineReservation(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLineReservation.existsWorkOrderlineReservation(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
		
	public void deleteLocationTypeStockroom(long stockRoomID, long locationTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoom.removeLocationTypeStockroom(trans,stockRoomID,locationTypeID);
			// Commits only after the removal returns. If it throws, the removal is not committed
			// and the transaction is only released.
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	public PersistentObject getLocationTypeStockroom(long stockRoomID, long locationTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getLocationTypeStockroom(trans,stockRoomID,locationTypeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	public ArrayList getAvailableLocationTypesStockroom(long stockRoomID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAvailableLocationTypesStockroom(trans, stockRoomID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public long insertUpdateLocationType(PersistentObject po,long parentID,boolean insert, boolean stockStore) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The ID is returned only after the commit succeeds. When the commit fails, the
			// exception propagates and no ID is returned.
			long id = pdStockRoom.insertUpdateLocationType(trans,po,parentID,insert, stockStore);
			trans.commit();
			return id;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public ArrayList getAllLocationTypesStockroom(long stockRoomID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllLocationTypesStockroom(trans,stockRoomID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public boolean existDefectItemsInStock(long stockRoomID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.existDefectItemsInStock(trans,stockRoomID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public boolean canDeleteStockRoomLocationType(long stockRoomID, long locationTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.canDeleteStockRoomLocationType(trans, stockRoomID, locationTypeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public int canDeleteStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.canDeleteStockRoomLocation(trans, stockRoomLocationID);
		} finally {
			// Commit runs in finally, so it is attempted even when the lookup throws. If
			// getTransaction itself failed, trans is still null here and this line throws a
			// NullPointerException that replaces the original exception.
			trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public long getUsedVolumNonUniqueSQ(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getUsedVolumNonUniqueSQ(trans, stockRoomLocationID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public ArrayList getAllStockValueAvgppGeneral(long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueAvgpp.getAllStockValueAvgppGeneral(trans, stockroomID, customerID, purchaseNr, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public ArrayList getAllStockValueAvgppDetails(long stockRoomID, long productID, long sizeID, long customerID, long qualityGradeID, boolean showEntireHistory, long l_dateFrom, long l_dateTo, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A value of 0 means no lower bound and is passed as null. Any other value is
			// converted to a Date.
			Date df = (l_dateFrom != 0 ? ABSUtil.fromLongToDate(l_dateFrom) : null);
			// A value of 0 means no upper bound and is passed as null.
			Date dt = (l_dateTo != 0 ? ABSUtil.fromLongToDate(l_dateTo) : null);
			return pdStockValueAvgpp.getAllStockValueAvgppDetails(trans, stockRoomID, productID, sizeID, customerID, qualityGradeID, showEntireHistory, df, dt, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public PersistentObject getStockValueAvgpp(long stockValueAvgppID) throws ServerArchipelException {
		// Unlike the other reads, this one uses no transaction; the object is built with only its
		// ID and filled in by load.
		StockValueAvgpp obj = new StockValueAvgpp(stockValueAvgppID);
		pdStockValueAvgpp.load(obj);
		return obj;
	}
	
	public ArrayList getActualStockValueAvgpp(long stockRoomID, long productID, long sizeID, long qualityGradeID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueAvgpp.getActualStockValueAvgpp(trans, stockRoomID, productID, sizeID, qualityGradeID, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public ArrayList getAllStockroomsStockValueAvgpp(long productID, long customerID, int stockType, boolean allSizes, boolean allGrades, String sizeCodeFrom, String sizeCodeTo, String gradeCodeFrom, String gradeCodeTo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueAvgpp.getAllStockroomsStockValueAvgpp(trans, productID, customerID, stockType, allSizes, allGrades, sizeCodeFrom, sizeCodeTo, gradeCodeFrom, gradeCodeTo);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(long stockroomID, long locationTypeID, String area, boolean overflowLocations, long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned, long relatedCustomerID, long selectedSizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllStockRoomLocationsForMoveStockWithinStockRoom(trans, stockroomID, locationTypeID, area, overflowLocations, exceptingStockRoomLocationID, productIDs, stockCustomerRelated, stockCustomerOwned, relatedCustomerID, selectedSizeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public ArrayList getAllProductsForMoveStockWithinStockroom(long stockRoomLocationID, String productCodeFrom, String productCodeTo, String sizeCodeFrom, String sizeCodeTo, int stockGradeType, boolean stockCustomerRelated, boolean stockCustomerOwned, long stockCustomerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getAllProductsForMoveStockWithinStockroom(trans, stockRoomLocationID, productCodeFrom, productCodeTo, sizeCodeFrom, sizeCodeTo, stockGradeType, stockCustomerRelated, stockCustomerOwned, stockCustomerID);	
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	/**
	 * moveStockWithinStockroomProcess moves stock from one stockroomlocation to another stockroomlocation depending on the location and criteria below. 
	 * @param progress : progresscallback to update progressbar
	 * 
	 * stockroomfilters
	 * @param fromStockRoomLocationID
	 * @param moveCompletely
	 * 
	 * productfilters
	 * @param productCodeFrom
	 * @param productCodeTo
	 * @param sizeCodeFrom
	 * @param sizeCodeTo
	 * 
	 * optionfilters
	 * @param gradeType
	 * @param stockTypeID
	 * @param stockCustomerRelated
	 * @param stockCustomerOwned
	 * @param bGeneralStock
	 * @param stockCustomerID
	 * @param toStockRoomLocationTypeID
	 * @param toStockRoomLocationID
	 * @param bOverflowLocations
	 * @param changeQualityGrade
	 * @param newQualityGrade
	 * @param reasonCodeID
	 * @param testRun
	 * @param uniqueItemIDs
	 * @param nonUniqueItems
	 * @param isFromLocTypeService
	 * @param isToLocTypeService
	 * @param calledFromCheckInMonitor
	 * 
	 * @exception ServerArchipelException
	 */
	public void moveStockWithinStockroomProcess(CallbackObject progress, long fromStockRoomLocationID, boolean moveCompletely,
												String productCodeFrom, String productCodeTo, String sizeCodeFrom, String sizeCodeTo,
												int gradeType, int stockTypeID, boolean stockCustomerRelated, boolean stockCustomerOwned, 
												boolean bGeneralStock, long stockCustomerID, long toStockRoomLocationTypeID, long toStockRoomLocationID, boolean bOverflowLocations, 
												boolean changeQualityGrade, QualityGrade newQualityGrade, long reasonCodeID, boolean testRun,
												ArrayList uniqueItemIDs, ArrayList nonUniqueItems, boolean isFromLocTypeService, boolean isToLocTypeService, boolean calledFromCheckInMonitor) 
												throws ServerArchipelException {
		// Same as moveStockProcess: a fresh MoveStockProcess per call. All filters and options are
		// passed through unchanged.
		new MoveStockProcess(getSession()).moveCWSStock(progress, fromStockRoomLocationID, moveCompletely, productCodeFrom, productCodeTo, 
				sizeCodeFrom, sizeCodeTo, gradeType, stockTypeID, stockCustomerRelated, stockCustomerOwned, bGeneralStock, stockCustomerID, 
				toStockRoomLocationTypeID, toStockRoomLocationID, bOverflowLocations, changeQualityGrade, newQualityGrade, reasonCodeID, testRun, 
				uniqueItemIDs, nonUniqueItems, isFromLocTypeService, isToLocTypeService, calledFromCheckInMonitor);
	}
	
	/**
	 * @see MoveStockProcess#moveStockQuickScan(CallbackObject, long, long, ArrayList, boolean)
	 */
	public ArrayList moveStockWithinStockroomProcessQuickScan(CallbackObject progress, long fromStockRoomLocationID, long reasonCodeID, ArrayList uniqueItemIDs, boolean isFromLocTypeService) 
	throws ServerArchipelException {
		return new MoveStockProcess(getSession()).moveStockQuickScan(progress, fromStockRoomLocationID, reasonCodeID, uniqueItemIDs, isFromLocTypeService);
	}
	
	public ArrayList getAllLocationTypesPerStockroom(long stockRoomID) throws ServerArchipelException {
		// Defaults locationOverflowPick to false.
		return getAllLocationTypesPerStockroom(stockRoomID, false);
	}
	
	public ArrayList getAllLocationTypesPerStockroom(long stockRoomID, boolean locationOverflowPick) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllLocationTypesPerStockroom(trans, stockRoomID, locationOverflowPick);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public void updateAvgPrices(CallbackObject pl, long businessUnitID, boolean allSizes, boolean allQuality, String sizeCodeFrom, String sizeCodeTo, String qualityCodeFrom, String qualityCodeTo, String productCode, long productID, long currencyID, String actualValue, String actualQty, int typeOfStockID, String customerName, long ownCustomerID, 
			                    String oldPieceValue, double newPieceValue, long reasonCodeID, String remark, boolean canCommit) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		// A progress proxy exists only when a callback was given. Every use below checks it for
		// null.
		if (pl != null) proxyPL = new ProxyCallbackProgressListener(pl);
		
		Transaction trans = null;
		try {
			// The process is started before the transaction is obtained, so endProcess in finally
			// always pairs with it, even when getTransaction fails.
			if (proxyPL != null) proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The canCommit flag is passed down, so any commit is decided inside the price update
			// and not here.
			new PriceAvgUpdates(getSession()).updatePrices(trans, proxyPL, businessUnitID, allSizes, 
										    allQuality,sizeCodeFrom, sizeCodeTo, qualityCodeFrom, qualityCodeTo,  
										    productCode, productID, currencyID, actualValue, actualQty, typeOfStockID, 
										    customerName, ownCustomerID, 
										    oldPieceValue, newPieceValue, reasonCodeID, remark, canCommit);
		} catch (Exception e) {
			// Failures are only logged and not rethrown, so the caller gets no sign that the
			// prices were not updated.
			ExceptionHandlerServer.handleWithLogOnly(e,"Update AVG prices");
		} finally {
			// The transaction is released only when it was obtained. The progress listener is
			// ended on every path, including failure.
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) proxyPL.endProcess(getSession());
		}
	}
	
	public ArrayList getAllStockRoomsByPriorities(SelectionCriteria sc, BusinessUnit bu, boolean justFirstRecord) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The commit comes before the query, so the read runs on the same transaction after
			// any pending work has already been committed, not inside it.
			trans.commit();
			return pdStockRoom.getAllStockRoomsByPriorities(trans, sc, bu, justFirstRecord);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public StockTransferHeader verifyReferenceNrStockTransfer(long referenceNr, long stockRoomId) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockTransferHeader.verifyReferenceNrStockTransfer(trans, referenceNr,stockRoomId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	public ArrayList getAllStockRoomsLinkedToPlantAndUserForCombo(String plantNrFrom, String plantNrTo, long userID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList stockrooms = pdStockRoom.getAllStockRoomsLinkedToPlantAndUserForCombo(trans, plantNrFrom, plantNrTo, userID);
			return stockrooms;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList getAllStockRoomsLinkedToPlant(Plant plant, int typeOfMerchandise) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList stockrooms = pdStockRoom.getAllStockRoomsLinkedToPlant(trans, plant, typeOfMerchandise);
			return stockrooms;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public ArrayList getProductsInStockForGrid(SelectionCriteria criteria) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getProductsInStockForGrid(trans, criteria);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			// The null check allows for getTransaction having thrown before trans was assigned.
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	public ArrayList getAllPickListsForCombo(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList data = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdPickList.getCollectionForCombo(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			data = null;
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}
	
	public PickList getPickListForPickingScan(long pickListID) throws ServerArchipelException{
		// Defaults idAsParameter to true.
		return getPickListForPickingScan(pickListID, true);
	}
	
	public PickList getPickListForPickingScan(long pickListID, boolean idAsParameter) throws ServerArchipelException{
		Transaction trans = null;
		PickList pl = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pl = pdPickList.getPickListForPickingScan(trans, pickListID, idAsParameter);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		// A failed lookup and an empty result both end in this same exception, so the caller
		// cannot tell them apart.
		if(pl == null) throw new ServerArchipelException("No pick list found!");
		
		return pl;
	}
}
