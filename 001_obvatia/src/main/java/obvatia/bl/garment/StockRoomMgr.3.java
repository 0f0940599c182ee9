package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockValueFifo;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDOutOfStockHistory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.DTOPrintQueue;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {

	private transient IPDStockRoom pdStockRoom;
	private transient IPDStockRoomLocation pdStockRoomLocation;
	private transient IPDStockQuantity pdStockQuantity;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDReceiveInStockHistory pdReceiveInStockHistory;
	private transient IPDStandardLocationPerProduct pdStandardLocationPerProduct;
	private transient IPDIssueHistory pdIssueHistory;
	private transient IPDOutOfStockHistory pdOutOfStockHistory;
	private transient IPDStockValueFifo pdStockValueFifo;

	public ArrayList receiveItemIntoStockPO(boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID,
			long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID,
			boolean customerOwned, long customerID, ArrayList stockRoomLocations, ArrayList quantities,
			boolean isTemporaryID, LabelLayout labelLayout, long supplierID, boolean recordPasiveStock,
			long purchaseOrderID, long lineID, boolean isUpdatingTransferStock, String lotNumber,
			String supplierDelNoteNumber) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList posToPrint = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			posToPrint = stockRoomService.receiveItemIntoStockPO(trans, forUnique, isGenerate, primaryID, uniqueItemID,
					stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned, customerID,
					stockRoomLocations, quantities, isTemporaryID, labelLayout, supplierID, recordPasiveStock,
					purchaseOrderID, lineID, isUpdatingTransferStock, lotNumber, supplierDelNoteNumber);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// A failure inside the service is reported through the handler and then yields a null
			// result rather than a partial print list. The caller cannot tell this apart from a
			// call that printed nothing.
			posToPrint = null;
		} finally {
			// Rollback runs on every path, including after a successful commit. The commit must
			// therefore make the rollback a no-op, or received stock would be undone.
			if (trans != null)
				trans.rollback();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// create dto objects
		ArrayList dtoPosToPrint = null;
		// Only PrintQueue entries are converted to DTOPrintQueue. Any other object in the service
		// result is passed through unchanged, so callers must handle mixed element types.
		if (posToPrint != null) {
			dtoPosToPrint = new ArrayList(posToPrint.size());
			Object obj = null;
			Iterator it = posToPrint.iterator();
			PrintQueue pq = null;
			DTOPrintQueue dto = null;
			while (it.hasNext()) {
				obj = it.next();
				if (obj instanceof PrintQueue) {
					pq = (PrintQueue) obj;
					dto = new DTOPrintQueue();
					dto.setID(pq.getID());
					dto.setLabelPrinter(pq.getLabelPrinter());
					dto.setStationNumber(pq.getStationNumber());
					dto.setStringBufferToPrint(pq.getStringBufferToPrint());
					dto.setSystemUserID(pq.getSystemUserID());
					dto.setTimestamp(pq.getTimestamp());
					// Print jobs without a unique item get -1 for the IDs and merchandise type and
					// false for the grade flag. Receivers must treat -1 as "none", not as a real
					// ID.
					if (pq.getUniqueItem() != null) {
						dto.setUnqueItemId(pq.getUniqueItem().getID());
						dto.setProductTypeOfMerchandise(pq.getUniqueItem().getProduct() != null ? pq.getUniqueItem()
								.getProduct().getTypeOfMerchandise() : -1);
						dto.setQualityGradeNewGarment(pq.getUniqueItem().getUniqueItemFixedInfo() != null
								&& pq.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade() != null ? pq
								.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade().isNewGarment() : false);
						dto.setUniqueItemCustomerId(
								pq.getUniqueItem().getCustomer() != null ? pq.getUniqueItem().getCustomer().getID()
										: -1);
						// PrimaryID is only set when a unique item exists. In the else branch it
						// stays at the DTO's default.
						dto.setPrimaryID(pq.getUniqueItem().getPrimaryID());
					} else {
						dto.setUnqueItemId(-1);
						dto.setProductTypeOfMerchandise(-1);
						dto.setQualityGradeNewGarment(false);
						dto.setUniqueItemCustomerId(-1);
					}
					dtoPosToPrint.add(dto);
				} else {
					dtoPosToPrint.add(obj);
				}
			}
		}
		return dtoPosToPrint;
	}

	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer,
			long prefferedStockroomID, boolean woForWearers) throws ServerArchipelException {

		// This has no catch block, so service exceptions propagate to the caller. The lookup
		// methods below swallow them and return a fallback instead.
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return stockRoomService.getAvailableStock(tr, customerID, customerOwned, productID, sizeDefinitionID,
					priority, onlyNonUnique, addModif, true, isBillToCustomer, prefferedStockroomID,
					-999, woForWearers);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * This delegates with origin -999, the same value the other overload passes directly to the
	 * service.
	 */
	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID,
			boolean isBillToCustomer, long prefferedStockroomID,
			boolean woForWearers) throws ServerArchipelException {
		// linked version to master accounts != debtors
		return getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique,
				addModif, debtorOrMasterAccountID, isBillToCustomer, prefferedStockroomID, -999,
				woForWearers);
	}

	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID,
			boolean isBillToCustomer, long prefferedStockroomID, int originWO,
			boolean woForWearers) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			long qty = stockRoomService.getAvailableStock(tr, customerID, customerOwned, productID, sizeDefinitionID,
					priority, onlyNonUnique, addModif, true, isBillToCustomer, prefferedStockroomID,
					originWO, woForWearers);
			// The second lookup runs only when both IDs are positive and differ. This prevents the
			// same stock from being counted twice for one account.
			if (customerID > 0 && debtorOrMasterAccountID > 0 && customerID != debtorOrMasterAccountID) {
				// linked version to master accounts != debtors
				qty += stockRoomService.getAvailableStock(tr, debtorOrMasterAccountID, customerOwned, productID,
						sizeDefinitionID, priority, onlyNonUnique, addModif, false, isBillToCustomer, prefferedStockroomID,
						originWO, woForWearers);
			}
			return qty;
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	public ArrayList getAllStockRoomLocationLocations(SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllStockRoomLocationLocations(tr, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		// Reached only after the handler returns. Callers get null in place of a list on failure.
		return null;
	}

	public long getStockRoomLocationID(long stockRoomID, String rowCode, String locationCode)
			throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getStockRoomLocationID(tr, stockRoomID, rowCode, locationCode);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		// 0 is returned on failure, so it must not be a valid location ID for callers.
		return 0;
	}

	public int getStockQuantityPerLocation(long stockRoomLocationID, long productID, long sizeDefinitionID,
			long qualityGradeID, boolean customerOwned, long customerID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.getStockQuantityPerLocation(tr, stockRoomLocationID, productID, sizeDefinitionID,
					qualityGradeID, customerOwned, customerID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return 0;
	}

	public ArrayList getUniqueItemsForCorrection(long productID, long sizeID, long customerID,
			Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned,
			boolean excludeStockInventoryScan, boolean useDTO, long stockRoomId) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getUniqueItemsForCorrection(tr, productID, sizeID, customerID, customerOwned,
					qualityGradeID, stockRoomLocationID, hideScanned, excludeStockInventoryScan, useDTO,
					stockRoomId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return null;
	}

	public ArrayList getStockQuantitiesForCorrection(SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.getCollectionForCorrection(tr, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return null;
	}

	public void correctStockQuantities(ArrayList changedStockQuantities) throws ServerArchipelException {
		// An empty or null list returns before any transaction is opened, so nothing is touched.
		if (changedStockQuantities == null || changedStockQuantities.size() <= 0)
			return;
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			StockQuantity stockQuantity;
			Iterator it = changedStockQuantities.iterator();
			while (it.hasNext()) {
				// Every element must be a StockQuantity. Any other type raises ClassCastException,
				// which is then passed to the handler.
				stockQuantity = (StockQuantity) it.next();
				// update the STOCKROOMLOCATION DATELASTINVCHECK
				pdStockRoomLocation.updateColumn(tr, "STOCKROOMLOCATION", "DATELASTINVCHECK", stockQuantity.getStockRoomLocation()
						.getID(), new java.sql.Date(System.currentTimeMillis()));
				pdStockQuantity.correctStockQty(tr, stockQuantity);
			}
			// Date updates and quantity corrections are committed together as one unit, after
			// every element has been processed.
			tr.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, long qualityGradeID) throws ServerArchipelException {
		Transaction tr = null;
		StockReservationPerGrade srg = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			srg = stockRoomService.getStockReservationPerGrade(tr, stockRoomID, productID, sizeDefinitionID,
					customerID, customerOwned, qualityGradeID);
			return srg;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			srg = null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return srg;
	}

	public long getLastChangedDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			Date maxReceiveDate = pdReceiveInStockHistory.getMaxReceiveDate(tr, stockReservationPerGrade);
			Date maxAssignDate = pdIssueHistory.getMaxAssignDate(tr, stockReservationPerGrade);
			Date maxOutOfStockDate = pdOutOfStockHistory.getMaxOutOfStockDate(tr, stockReservationPerGrade);
			// This picks the latest of the three history dates. Ties favour the later-checked
			// date, for example equal receive and assign dates fall through to comparing assign
			// against out-of-stock. How null dates are ordered depends on ABSUtil.compareSQLDates.
			if (ABSUtil.compareSQLDates(maxReceiveDate, maxAssignDate) <= 0)
				if (ABSUtil.compareSQLDates(maxAssignDate, maxOutOfStockDate) <= 0)
					return ABSUtil.fromDateToLong(maxOutOfStockDate);
				else
					return ABSUtil.fromDateToLong(maxAssignDate);
			else if (ABSUtil.compareSQLDates(maxReceiveDate, maxOutOfStockDate) <= 0)
				return ABSUtil.fromDateToLong(maxOutOfStockDate);
			else
				return ABSUtil.fromDateToLong(maxReceiveDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		// On failure, the result is whatever fromDateToLong gives for null.
		return ABSUtil.fromDateToLong(null);
	}

	public long getSumOfQtyCounted(long stockReservationPerGradeID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			// The numeric arguments 1 and 9 are SelectionCriteria operator codes used as they
			// stand.
			sc.addCondition("stockReservationPerGrade", 1, Long.valueOf(stockReservationPerGradeID), 9);
			// The summed amount is cast to long, so any fractional part of the sum is truncated.
			return (long) pdStockQuantity.getSumAmount(tr, "A.QTYCOUNTED", "STOCKQUANTITY A", sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return 0;
	}

	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode,
			long stockRoomLocationID, boolean addToExistingQuantity) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.correctStockReservation(tr, srpg, qty, reasonCode, stockRoomLocationID,
					addToExistingQuantity);
			tr.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode,
			long stockRoomLocationID, boolean addToExistingQuantity, long correctionDate) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.correctStockReservation(tr, srpg, qty, reasonCode, stockRoomLocationID,
					addToExistingQuantity, correctionDate);
			tr.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	public boolean existAnotherStockQuantityForReservation(StockQuantity stockQuantity) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.existAnotherStockQuantityForReservation(tr, stockQuantity);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		// On failure this returns true, so callers behave as if another quantity exists.
		return true;
	}

	public boolean isLocationDefinedAsStandard(StockQuantity stockQuantity) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardLocationPerProduct.isLocationDefinedAsStandard(tr, stockQuantity);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		// On failure this returns true, so the location is treated as standard.
		return true;
	}

	public ArrayList getAllStockValueFifoGeneral(long stockroomID, long customerID, long purchaseNr,
			SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueFifo.getAllStockValueFifoGeneral(tr, stockroomID, customerID, purchaseNr, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	public ArrayList getAllStockValueFifoDetails(long stockRoomID, long productID, long sizeID, long customerID,
			boolean showEntireHistory, SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueFifo.getAllStockValueFifoDetails(tr, stockRoomID, productID, sizeID, customerID,
					showEntireHistory, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * This runs outside any transaction opened here, using the single-argument load.
	 */
	public PersistentObject getStockValueFifo(long id) throws ServerArchipelException {
		StockValueFifo obj = new StockValueFifo(id);
		pdStockValueFifo.load(obj);
		return obj;
	}

	public void updateStockValueFifo(StockValueFifo obj) throws ServerArchipelException {
		pdStockValueFifo.store(obj);
	}

	/**
	 * The split moves newQty from svf into a new record, keeping the same reservation, date and
	 * purchase order number. With an original quantity of 10 and newQty 4, the original drops to
	 * 10 minus 4 (6) and the new record holds 4 at newPieceValue. Nothing checks that newQty is at
	 * most the current quantity, so a negative remainder is possible.
	 */
	public void splitStockValueFifo(StockValueFifo svf, long newQty, double newPieceValue, String remark)
	throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			// update original svf -> qty + qtyactual
			svf.setQuantity(svf.getQuantity() - newQty);
			svf.setQtyActualStock(svf.getQtyActualStock() - newQty);
			// The reduced original is stored before the new record is created. Both changes sit in
			// the same transaction and are only persisted by the commit below.
			pdStockValueFifo.store(tr, svf);
			// create new
			StockValueFifo svf2 = new StockValueFifo();
			svf2.setStockReservationPerGrade(svf.getStockReservationPerGrade());
			svf2.setTransactionDate(svf.getTransactionDate());
			// Split records use transaction type 3 and origin 8. The write-off below uses type 3
			// with origin 7, so origin tells the two apart.
			svf2.setTransactionType(3);
			svf2.setOrigin(8);
			svf2.setPurchaseOrderNumber(svf.getPurchaseOrderNumber());
			svf2.setQuantity(newQty);
			svf2.setQtyActualStock(newQty);
			svf2.setPieceValue(newPieceValue);
			svf2.setRemark(remark);
			stockRoomService.createOrStoreStockValueFifo(tr,svf2);
			tr.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	public ArrayList getActualStockValueFifo(long stockRoomID, long productID, String minSize, String maxSize,
			int stockType, long customerID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueFifo.getActualStockValue(tr, stockRoomID, productID, minSize, maxSize, stockType,
					customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * This has no catch block, so any failure propagates without a commit and neither the update
	 * nor the new records are committed.
	 */
	public void inventoryWriteOffStockValue(long stockRoomID, long productID, String minSize, String maxSize,
			int stockType, long customerID,	double newPieceValue, String remark) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			// get actual stock before write off
			ArrayList reservations = pdStockValueFifo.getStockReservationsPerGradeQty(tr, stockRoomID, productID, minSize, 
					maxSize, stockType,	customerID);
			// update actual stock value
			pdStockValueFifo.updateActualStockValue(tr, stockRoomID, productID, minSize, maxSize, stockType,
					customerID);
			if (reservations != null) {
				Iterator it = reservations.iterator();
				StockValueFifo svf2;
				while (it.hasNext()) {
					StockValueFifo svf = (StockValueFifo) it.next();	
					svf2 = new StockValueFifo();
					svf2.setStockReservationPerGrade(svf.getStockReservationPerGrade());
					svf2.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
					svf2.setTransactionType(3);
					svf2.setOrigin(7);
					// Each new record takes over the full actual stock quantity read before the
					// update, revalued at newPieceValue and dated now.
					svf2.setQuantity(svf.getQtyActualStock());
					svf2.setQtyActualStock(svf.getQtyActualStock());
					svf2.setPieceValue(newPieceValue);
					svf2.setRemark(remark);
					pdStockValueFifo.create(tr, svf2);
				}
			}
			tr.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}		
	}

	public StockRoom getDefaultStockroomForReturnEmblem(long productID,
			long sizeID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			// This uses the QUALITYGRADE_ID of the grade whose PRIORITY is 1 to choose the default
			// stockroom.
			long qualitygradeID = HelperService.getIDByCode(tr, "QUALITYGRADE", "PRIORITY", "QUALITYGRADE_ID",
					Integer.valueOf(1));

			return pdStockRoom.getDefaultStockroomForReturnEmblem(tr, productID, sizeID, qualitygradeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

}
