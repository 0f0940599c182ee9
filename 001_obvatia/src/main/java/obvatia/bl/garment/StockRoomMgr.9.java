package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.delivery.Truck;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDPurchaseOrderLineDetail;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLinePreparation;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.garment.LinkPurchaseRequisitionsToReplenishmentPOProcessing;
import obvatia.dal.garment.SelectPurchaseRequisitionAlternativeSupplierProcessing;
import obvatia.dal.garment.SelectPurchaseRequisitionAlternativeSupplierProductProcessing;
import obvatia.dal.product.IPDSupplier;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Scoped proxy with class-based proxying: callers hold a CGLIB proxy that forwards to the scoped
 * target instance. Every public method obtains a transaction for the current session and releases
 * it in finally. Read-only methods never commit, and write methods commit only after their
 * processing succeeds.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {

	/**
	 * These data access objects are transient, so they are not written when the manager is
	 * serialized. Spring injects them rather than this class creating them.
	 */
	private transient IPDStockRoom pdStockRoom;
	private transient IPDStockRoomLocation pdStockRoomLocation;
	private transient IPDStockQuantity pdStockQuantity;
	private transient IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private transient IPDReceiveInStockHistory pdReceiveInStockHistory;
	private transient IPDPurchaseOrderLine pdPurchaseOrderLine;
	private transient IPDSupplier pdSupplier;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;
	private transient IPDTruck pdTruck;
	private transient IPDWorkOrderLinePreparation pdWorkOrderLinePreparation;

	/**
	 * Retrieves a collection of workorderlines which are linked to the
	 * precalculate quantities of the many-to-one purchase order.
	 * 
	 * @param polID
	 * @return
	 */
	public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long polID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getWorkOrderLinesForAdvancedPurchasingPO(trans, polID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure the result is null, not an empty list, so callers must null-check it.
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<PurchaseOrderLineDetail> getPurchaseOrderLineDetails(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderLineDetail.getCollection(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			// The release runs only when a transaction was obtained. If getTransaction throws,
			// nothing is released, and the method returns null after the handler.
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList<Truck> getTruckStockLocations(long stockId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdTruck.getTruckStockLocations(trans, stockId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// A handled failure yields null for the truck locations.
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method retrieves a collection of purchase order lines from a
	 * purchase order list so that they can be used in the checkin screen
	 * 
	 * @param purchaseOrderHeaderID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long purchaseOrderHeaderID, boolean showIncomplete)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderLine.getCollectionForCheckInItemsFromPO(trans, purchaseOrderHeaderID, showIncomplete);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// The return in the try block leaves the method on success, so this empty, immutable list
		// is returned only after an exception was handled. Callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * This method retrieves a collection of purchase order lines from a
	 * purchase order list so that they can be used in the checkin screen :
	 * internal purchase order
	 * 
	 * @param purchaseOrderHeaderID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(long purchaseOrderHeaderID,
																				 boolean showIncomplete) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderLine.getCollectionForCheckInItemsFromInternalPO(trans, purchaseOrderHeaderID,
					showIncomplete);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only on failure. The caller receives an immutable empty list, not null.
		return Collections.emptyList();
	}

	public boolean hasCheckInLocation(long stockroomID, int shipTo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.hasCheckInLocation(trans, stockroomID, shipTo);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Any exception is reported as false, which callers cannot tell apart from a stockroom
			// with no check-in location.
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines,
			long stockroomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.getCheckinMonitorLines(trans, stockroomID, showCompletedLines, stockroomLocationID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// A handled failure returns null rather than an empty monitor list.
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will register the checking items boolean quantity
	 * (gt0)/quantity
	 * 
	 * @param stockroom
	 * @param checkinLocationForStockRoom
	 * @param lines
	 * @param reasonCodeID
	 * @param supplierDelNoteNumber
	 * @throws ServerArchipelException
	 */
	public boolean checkInItemsInStockFromPO(PurchaseOrderHeader purchaseOrderHeader, StockRoom stockroom,
			StockRoomLocation checkinLocationForStockRoom, List<DTOPurchaseOrderLine> lines, long reasonCodeID,
			long receiptNumber, String supplierDelNoteNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The return value tells the caller whether the check-in finished. It is returned only
			// after the commit succeeds.
			boolean completed = new CheckInItemsFromPOProcessing(getSession()).checkInItemsInStockFromPO(trans,
					purchaseOrderHeader, stockroom, checkinLocationForStockRoom, lines, reasonCodeID, receiptNumber,
					supplierDelNoteNumber);
			// The commit runs only after the whole check-in processing returns. Any exception
			// skips it, so no part of the check-in is committed and the method returns false.
			trans.commit();
			return completed;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will correct the checked in quantity that was wrong by
	 * posting a correction history line, modifying the PO and removing the
	 * quantity from stock.
	 * 
	 * @param reasonCodeID
	 * @throws ServerArchipelException
	 */
	public void correctCheckedInQuantities(StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom,
			int typeOfMerchandise, long reasonCodeID, List<DTOCheckinMonitorCorrections> lines)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Correction history, purchase order changes and stock removal run in one transaction
			// and are committed together below. An exception skips the commit, and the caller gets
			// no signal beyond what the handler does.
			new CheckInItemsFromPOProcessing(getSession()).correctCheckedInQuantities(trans, stockroom,
					checkinLocationForStockRoom, typeOfMerchandise, reasonCodeID, lines);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * First branch : prepare newly checked in lines for the linked Work
	 * Orders
	 * 
	 * @param lines
	 * @throws ServerArchipelException
	 */
	public void prepareWOsBasedOnCheckedInQuantities(StockRoom stockroom,
													 StockRoomLocation checkinLocationForStockRoom, long purchaseOrderLineID,
													 long stockReservationPerGradeID, int typeOfMerchandise, List<DTOCheckinMonitorLinkedWOLines> lines)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Preparation of the linked work order lines is committed as one unit. If any line
			// fails, the commit below is skipped.
			new CheckInItemsFromPOProcessing(getSession()).prepareWOsBasedOnCheckedInQuantities(trans, stockroom,
					checkinLocationForStockRoom, purchaseOrderLineID, stockReservationPerGradeID, typeOfMerchandise,
					lines);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Second Branch : Put-Away under the main or selected stock location for
	 * stockroom the same quantity that has been checked in
	 * 
	 * @param stockroom
	 * @param checkinLocationForStockRoom
	 * @param stockReservationPerGradeID
	 * @param typeOfMerchandise
	 * @param reasonCodeID
	 * @param lines
	 * @throws ServerArchipelException
	 */
	public void putAwayItemsBasedOnCheckedInQuantities(StockRoom stockroom,
													   StockRoomLocation checkinLocationForStockRoom, long stockReservationPerGradeID, int typeOfMerchandise,
													   long reasonCodeID, List<DTOCheckinMonitorReplenishment> lines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The put-away of the checked-in quantity is committed only when every line has been
			// processed without an exception.
			new CheckInItemsFromPOProcessing(getSession()).putAwayItemsBasedOnCheckedInQuantities(trans, stockroom,
					checkinLocationForStockRoom, stockReservationPerGradeID, typeOfMerchandise, reasonCodeID, lines);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will retrieve the standard stockroom location corresponding
	 * to the given parameters.
	 * 
	 * @return
	 */
	public StockRoomLocation getStandardStockRoomLocation(long stockroomID, String locationTypeColumn)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getStandardStockRoomLocation(trans, stockroomID, locationTypeColumn);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Null is returned both when the lookup fails and whenever the data layer itself
			// returns null.
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList loadStockRoomForScreen(StockRoom stockRoom) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.loadStockRoomForScreen(trans, stockRoom);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Raw list returned as given by the data layer. It is null on failure.
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Will retrieve all the purchase order numbers and additional needed
	 * informations for the checkin-in monitor
	 * 
	 * @param productID
	 * @param sizeDefinitionID
	 * @return
	 */
	public ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID, long productID,
																			   long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory
					.getPurchaseOrderInformations(trans, stockroomLocationID, productID, sizeDefinitionID, qualityGradeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// On failure this returns a new mutable empty list rather than null, so the screen can
		// iterate it directly.
		return new ArrayList<DTOPurchaseOrderInformation>();
	}

	/**
	 * Will retrieve all the linked lines for corrections that have to be
	 * displayed on the screen: Filtered based on displayable
	 * 
	 * @param stockroomLocationID
	 * @param purchaseOrderLineID
	 * @return
	 */
	public ArrayList<DTOCheckinMonitorCorrections> getCheckinHistoryLines(long stockroomLocationID,
																		  long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.getCheckinHistoryLines(trans, stockroomLocationID, purchaseOrderLineID,
					stockReservationPerGradeID, false, true, typeOfMerchandise);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Fallback after a handled exception: a new empty list that callers may modify.
		return new ArrayList<DTOCheckinMonitorCorrections>();
	}

	/**
	 * Will compute the calculations for the WO grid and display on each line
	 * the corresponding informations: available qty / reservedInPreperation /
	 * reservedInWOs / toReserve
	 * 
	 * @param purchaseOrderLineID
	 * @return
	 */
	public ArrayList<DTOCheckinMonitorLinkedWOLines> getCheckinWOLines(long stockroomLocationID,
																		long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.getCheckinWOLines(trans, stockroomLocationID, purchaseOrderLineID,
					stockReservationPerGradeID, typeOfMerchandise);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Fallback after a handled exception: an empty work order grid, not null.
		return new ArrayList<DTOCheckinMonitorLinkedWOLines>();
	}

	/**
	 * get the lines qualified for the default put-away for the quantity of
	 * status 0 of the received history
	 * 
	 * @param stockroomLocationID
	 * @param stockReservationPerGradeID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockroomLocationID,
																			long stockReservationPerGradeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.getCheckinPutAwayLines(trans, stockroomLocationID,
					stockReservationPerGradeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Fallback after a handled exception: an empty list of put-away lines.
		return new ArrayList<DTOCheckinMonitorReplenishment>();
	}

	/**
	 * Warning wearerID is optional
	 * 
	 * @param stockRoomID
	 * @param customerID
	 * @param wearerID
	 * @param productID
	 * @param businessUnitID
	 * @param lminimumFutureDate
	 * @param includePODeliveryTerms
	 * @param typeOfMerchandise
	 * @throws ServerArchipelException
	 * @return
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(long stockRoomID,
																							   long customerID, long wearerID, long productID, long businessUnitID,
																							   long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID, int prewash,
																							   int typeOfMerchandise) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return new ExpectedDeliveryDateHelper(getSession())
					.calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(trans, stockRoomID, customerID,
							wearerID, productID, businessUnitID, lminimumFutureDate, includePODeliveryTerms, prewash,
							departmentID, typeOfMerchandise);
		} catch (Exception e) {
			// The transaction is rolled back before the handler runs, so any rows the delivery
			// date helper wrote during a failed calculation are not kept. The null check covers a
			// failure inside getTransaction itself.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// This is reached only after an exception was handled, so callers get null rather than a
		// delivery DTO when the calculation fails.
		return null;

	}

	/**
	 * @param stockRoomID
	 * @param customerID
	 * @param wearerID
	 * @param businessUnitID
	 * @param lminimumFutureDate
	 * @param includePODeliveryTerms
	 * @param departmentID
	 * @param typeOfMerchandise
	 * @return
	 * @throws ServerArchipelException
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(long stockRoomID,
			long customerID, long wearerID, long businessUnitID,
			long lminimumFutureDate, boolean includePODeliveryTerms, long processingBusinessUnitID, int preWash, long departmentID,
			int typeOfMerchandise) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The trailing 0 is passed as the last argument to the helper on every call from this
			// entry point.
			return new ExpectedDeliveryDateHelper(getSession())
					.calculateExpectedDeliveryDateForExtendedCustomerService(trans, stockRoomID, customerID, wearerID,
							businessUnitID, lminimumFutureDate, includePODeliveryTerms, 
							processingBusinessUnitID, preWash, departmentID, typeOfMerchandise, 0);
		} catch (Exception e) {
			// Same rollback rule as the PSFM variant: changes made by a failed calculation are
			// discarded before the exception is handled.
			if (trans != null) 
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;

	}

	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(long stockRoomID,
			long customerID, long productID, long businessUnitID, long lminimumFutureDate, int prewash) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ExpectedDeliveryDateHelper(getSession())
					.calculateInternalShippingDateForExtendedCustomerServiceForProduct(trans, stockRoomID, customerID,
							productID, businessUnitID, lminimumFutureDate, prewash);
		} catch (Exception e) {
			// Rollback happens before handling, and null is returned in the catch, so a failed
			// shipping date calculation never yields a partial DTO.
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	public long computeWorkOrderExpectedDeliveryDate(WorkOrder wo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return ABSUtil.fromDateToLong(new ExpectedDeliveryDateHelper(getSession()).computeWorkOrderExpectedDeliveryDate(trans, wo));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// When the calculation throws, the handler runs and this method returns -999 instead of a
		// date, so callers must check for -999 before treating the result as a date.
		return -999;
	}

	public int getQuantityPreparedForWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This method has no catch block, so any exception from the preparation query reaches
			// the caller unchanged instead of going through ExceptionHandlerServer.
			return pdWorkOrderLinePreparation.getQuantityPrepared(trans, true, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getQuantityReservedForWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// As with the prepared quantity, there is no catch here, so a failing reservation
			// query propagates to the caller while the finally block still releases the
			// transaction.
			return pdWorkOrderLineReservation.getQuantityReservedPerWOL(trans, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public String getInternalSupplyChainStockroomsAsString(StockReservationPerGrade srg)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Exceptions from the stockroom service are not handled here; they propagate to the
			// caller, and the transaction is released in the finally block.
			return stockRoomService.getInternalSupplyChainStockroomsAsString(trans, srg);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Link many purchase requisition to a replenishment purchase order.
	 * 
	 * @param pl
	 * @param purchaseRequisitions
	 * @throws ServerArchipelException
	 */
	public void linkPurchaseRequisitionsToReplenishmentPO(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			LinkPurchaseRequisitionsToReplenishmentPOProcessing process = new LinkPurchaseRequisitionsToReplenishmentPOProcessing();
			// The callback object is passed to the processing along with the transaction. The
			// commit follows only if linking all requisitions succeeds.
			process.linkPurchaseRequisitionsToReplenishmentPO(pl, trans, purchaseRequisitions);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Sans Quality grade
	 * 
	 * @param productID
	 * @param stockroomID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<ProductPerStock> getAllSizesNotInStockForExistingProduct(long productID, long stockroomID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(trans, productID, stockroomID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// The release is guarded by a null check, and on failure the caller receives an empty
		// mutable list instead of null.
		return new ArrayList<ProductPerStock>();
	}

	public Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return stockRoomService.getProductDefaultSupplierForAdvancePurchasing(trans, businessUnitID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// This is reached only after a handled exception. Null means the lookup failed.
		return null;
	}

	/**
	 * Set alternative supplier for many purchase requisitions the default
	 * supplier can be the same as the alternative supplier.
	 * 
	 * @param pl
	 * @param purchaseRequisitions
	 * @param supplier
	 * @throws ServerArchipelException
	 */
	public void selectPurchaseRequisitionAlternativeSupplier(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions,
															 Supplier supplier) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectPurchaseRequisitionAlternativeSupplierProcessing process = new SelectPurchaseRequisitionAlternativeSupplierProcessing();
			// All requisitions get the alternative supplier in one transaction, so a failure on
			// one skips the commit for all of them.
			process.selectPurchaseRequisitionAlternativeSupplier(pl, trans, purchaseRequisitions, supplier);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public List<Supplier> getExternalSuppliersWithLinkedSupplierProducts(long stockroomID, long laundryProductID,
																		 long laundrySizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplier.getExternalSuppliersWithLinkedSupplierProducts(trans, stockroomID, laundryProductID, laundrySizeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// On failure the supplier list is null, not empty.
		return null;
	}

	/**
	 * 
	 * @param purchaseRequisition
	 * @param aggSupplierProductSizeID
	 * @throws ServerArchipelException
	 */
	public void selectPurchaseRequisitionAlternativeSupplierProduct(PurchaseRequisition purchaseRequisition,
																	long aggSupplierProductSizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectPurchaseRequisitionAlternativeSupplierProductProcessing process = new SelectPurchaseRequisitionAlternativeSupplierProductProcessing();
			// The supplier product change is committed only when the processing returns normally.
			process.selectPurchaseRequisitionAlternativeSupplierProduct(trans, purchaseRequisition,
					aggSupplierProductSizeID);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
