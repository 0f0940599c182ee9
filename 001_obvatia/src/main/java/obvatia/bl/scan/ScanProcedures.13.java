package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

public class ScanProcedures extends ScanProcesses {
	public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery) throws ServerArchipelException {
		return undoOutscanSortBatch(trans, idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, true);
	}
	
	public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB) throws ServerArchipelException {		
		return undoOutscanSortBatch(trans, idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, fromOSB, -1);
	}
	
	public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB, int scanType) throws ServerArchipelException {
		UniqueItem currentUniqueItem = this.getCurrentUniqueItem(idCode);
		int retVal = 0;
		
		if (currentUniqueItem == null) {
			if (session.getCurrentBusinessUnit() != null) {
				currentUniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), idCode, true, isOverAllUniqueGarmentID);
			} else {
				currentUniqueItem = getUniqueItemByIDCode(trans, -1L, idCode, true, true);
			}
		}

		// Reload UniqueItemFixedInfo
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(currentUniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		currentUniqueItem.setUniqueItemFixedInfo(uif);

		boolean scanByRoute = ((plantProcess == null) ? isScanByRoute() : false);

		if (scanByRoute) {
			UniqueItemRoute uir = new UniqueItemRoute(currentUniqueItem.getID());
			try {
				pdUniqueItemRoute.loadInfo(trans, uir, false);
				currentUniqueItem.setUniqueItemRoute(uir);
			} catch (Exception ex) {
				currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));//SETS A ZERO
			}

		}
		
		if ((currentUniqueItem instanceof UniqueItemNonPool) && (((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null)) {
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
		}
		
		// If the item is not on the expected stay no further processing is needed
		long stayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
		if (currentUniqueItem.getStay().getID() != stayID) {
			return 1;
		}

		Date today = new Date(System.currentTimeMillis());
		Date deliveryDate = pdDeliveryScan.getDeliveryDateForDeliveryNoteOnDeliveryScans(trans, currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID());
		
		if (deliveryDate != null) {
			if(ABSUtil.compareSQLDates(deliveryDate, today) < 0)
				return 0;
			
			String scanAction = null;
			
			switch(scanType)
			{
			case 3: scanAction = " repair "; break;
			case 4: scanAction = " rewash "; break;
			case 25: scanAction = " treatment "; break;
			default: scanAction = " replacement ";
			}
			
			boolean bnl = false;
			
			try {
				bnl = AppServer.getInstance().getDatabaseCode().equals("BNL");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				bnl = false;
			}
			
			if (bnl) {
				return 2;
			} else {
				throw new ServerArchipelException(res.getString("msgOutscanItemOnPackingNote1") + scanAction + res.getString("msgOutscanItemOnPackingNote2"));
			}
		}
		
		/* Delete last outscan from OSB, Repair or Treatment processing based on fromOSB */
		deleteOrUpdateDeliveryScansOutscanSortBatch(trans, scanTime, outScanNoDelivery, fromOSB, scanType, currentUniqueItem);
		
		pdScan.deleteCancelledScanFromOSB(trans, currentUniqueItem.getID());

		// Get Product for optima processing
		pdProduct.loadInfo(trans, currentUniqueItem.getProduct());
		createOptimaHistory(trans, currentUniqueItem.getProduct(), 1.0, false);

		currentUniqueItem.setStay(currentUniqueItem.getPrevStay());
		currentUniqueItem.setLastOutScanDate(m_lastoutscandate);
		currentUniqueItem.setPlannedDeliveryDate(m_planneddeliverydate);
		
		// Remove the washes that were added by the outscan
		if (m_increaseWashes) {
			currentUniqueItem.setWashesTotal(currentUniqueItem.getWashesTotal() - 1);
			((UniqueItemNonPool) currentUniqueItem).setWashesThisIssue(((UniqueItemNonPool) currentUniqueItem).getWashesThisIssue() - 1);
		}

		pdUniqueItem.storeInfo(trans, currentUniqueItem);
		pdUniqueItem.load(trans, currentUniqueItem);

		if (m_increaseWashes) {
			pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) currentUniqueItem);
		}

		try {
			if(scanTime == null) // scanTime can be null
				processOutScan(trans, currentUniqueItem, null, false, true, null, new Timestamp(System.currentTimeMillis() - 1000), 0, 22);
			else
				processOutScan(trans, currentUniqueItem, null, false, true, null, scanTime, 0, 22);
		} catch (NoDataFoundException ex1) {
			return 1;
		}

		addUI(currentUniqueItem);

		if (retVal != 0) {
			return retVal;
		}

		return 0;
	}

	private void deleteOrUpdateDeliveryScansOutscanSortBatch(Transaction trans, Timestamp scanTime, int outScanNoDelivery, boolean fromOSB, int scanType, UniqueItem currentUniqueItem)	throws ServerArchipelException {
		boolean isFromStock = pdDeliveryScan.isFromStock(trans, currentUniqueItem.getID());
		
		if (fromOSB) {
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromOutscanSortBatch(trans, currentUniqueItem.getID(), scanTime, outScanNoDelivery);
		}
		else {
			pdDeliveryScan.deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(trans, currentUniqueItem.getID(), outScanNoDelivery,
					currentUniqueItem.getBusinessUnit().getID());
		}
		
		if ((scanType == 4 || scanType == 3 || scanType == 6 || scanType == -1) && isFromStock) {
			currentUniqueItem.setDeliveryFromStock(true);
		}
	}
	
	public void clearActiveStockLocationsAlternativeProcedure(Transaction trans, long routeControlID) throws ServerArchipelException {
		// retrieve all the records for a specific route where the items is not scanned for the alternative procedure
		ArrayList aSDDForAlternativeProcedures = pdActiveStockDelivery.getAllForActiveOutscanAlternativeProcedure(trans, routeControlID);
		
		if (aSDDForAlternativeProcedures == null || aSDDForAlternativeProcedures.size() == 0) {
			return;
		}
		
		Iterator it = aSDDForAlternativeProcedures.iterator();
		while (it.hasNext()) {
			// get first record and retrieve the items with the uniqueid
			ActiveStockDeliveryDetail asdd = (ActiveStockDeliveryDetail) it.next();
			pdActiveStockDelivery.load(trans, asdd.getActiveStockDelivery());
			UniqueItem uniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), asdd.getUniqueID(), true);
			UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
			pdUniqueItemFixedInfo.loadInfo(trans, uif);
			uniqueItem.setUniqueItemFixedInfo(uif);
			
			pdStatus.loadInfo(trans, uniqueItem.getStatus()); // Get status
			pdStay.loadInfo(trans, uniqueItem.getStay()); // Get stay
			
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			try {
				pdUniqueItemRoute.loadInfo(trans, uir, false);
				uniqueItem.setUniqueItemRoute(uir);
			} catch (Exception err) {
				uniqueItem.setUniqueItemRoute(null);
			}
			
			if (uniqueItem.getUniqueItemRoute() == null) {
				uir = new UniqueItemRoute(0);
				uniqueItem.setUniqueItemRoute(uir);
			}
			
			setActiveStockOutscanDelivery(asdd.getActiveStockDelivery(), null, null);
			
			this.processActiveStockOutScan(trans, (UniqueItemPool)uniqueItem, null, true, true, true);
		}
		
		// sets the flag ACTIVESTOCKCOMPLETED in the routecontrol header for the update to be completed
		pdRouteControl.updateColumn(trans, "ROUTECONTROL", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "ACTIVESTOCKCOMPLETED", "Y", Types.VARCHAR);
		trans.commit();
	}

	public void undoStockReceptionUnique(Transaction trans, long stockRoomID, UniqueItem uniqueitem, ReceiveInStockHistory receiveInStockHistory,
			PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException {
		/* Get the purchase order line to check on the remaining quantity to receive */
		long purchaseOrderLineID = purchaseOrderLine.getID();
		long time = System.currentTimeMillis();
		long ragReasonDefaultID = -1;
		long rcDefaultID = -1;

		try {
			ragReasonDefaultID = HelperService.getIDByCode(trans, "RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
		} catch (Exception sae) {
			throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
		}
		try {
			rcDefaultID = HelperService.getIDByCode(trans, "REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
		} catch (Exception re) {
			throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
		}
		/* Get Default stockroom linked to the purchase order header linked to the purchase order line linked to the unique item */
		stockRoomID = HelperService.getIDByCode(trans, "PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));
		
		RaggedItem rag = uniqueitem.makeRaggedItem(new RagReason(ragReasonDefaultID));
		rag.setReasonCode(new ReasonCode(rcDefaultID));
		// Getting the TransactionTypeID for the TransactionType with code 102
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("102", session.getLocale());
		Scan scan = uniqueitem.makeScan(session.toUserSession(), transactionTypeID);

		pdUniqueItem.remove(trans, uniqueitem.getID());
		pdRaggedItem.create(trans, rag);

		scan.setUniqueItemLink(new UniqueItemLink(rag.getID()));
		scan.setTransactionType(new TransactionType(transactionTypeID));
		scan.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "40", session.getLocale())));
		scan.setReasonCode(rag.getReasonCode());

		pdScan.create(trans, scan);

		OutOfStockHistory history = null;
		StockReservationPerGrade srg = null;

		long srlID = -1;
		if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			srlID = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		} else {
			String[] fieldNames = { "STOCKROOM_ID", "ROWCODE", "LOCATIONCODE" };
			Object[] values = { receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode() };
			srlID = HelperService.getIDByCode(trans, "STOCKROOMLOCATION", "STOCKROOMLOCATION_ID",
					fieldNames.length, fieldNames, values);
			// Load the stockroomlocation found for the received item
			StockRoomLocation srl = new StockRoomLocation(srlID);
			pdStockRoomLocation.loadInfo(trans, srl);
		}
		
		history = uniqueitem.makeOutOfStockHistory(session.getCurrentBusinessUnit(), rag.getRagReason());
		history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		history.setReasoncode(rag.getReasonCode());
		history.setStockroom(new StockRoom(stockRoomID));

		// Get stockdefinition per item ID
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(trans, stockRoomID, uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(),
				(uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID()), uniqueitem.isCustomerOwned(), true);
		// Get stockreservationpergrade ID
		long srgID = stockRoomService.createOrGetStockReservationPerGrade(trans, sdiID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
		srg = new StockReservationPerGrade(srgID);

		long stockQuantityID = -1;
		long stockTransactionID = -1;
		// Create or retrieve stockquantity based on stockreservationpergradeid and stockroomlocationid 
		stockRoomService.createOrStoreStockQuantity(trans, srg.getID(), srlID, -1, true);

		// Create stocktransaction
		stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), 
																			rag.getReasonCode().getID(), -1, true, transactionTypeID, false, new Date(time), 
																			new Timestamp(time), srlID, -1, 0, 0, null, 0, 0.0, rag.getID());

		pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, srg.getID(), purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(),
				purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0 ? 2 : 1);
		// get the purchaseorderline remaining quantity
		long m_pol_RemainingQty =	purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled();
		try {
			m_pol_RemainingQty = HelperService.getIDByCode(trans, "PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", "QUANTITYORDERED - QUANTITYRECEIVED", Long.valueOf(purchaseOrderLineID));
		} catch (ExhaustedResultSetException ndfe) {
			ExceptionHandlerServer.addToLog("ScanProcedures.undoStockReceptionUnique, purchaseOrderLineID=" + purchaseOrderLineID + ", stacktrace:\n" +
					ABSUtil.getPrintStackTrace(0, -1));
			m_pol_RemainingQty = 0;
		}
		
		// Update purchaseorderstocktransaction
		if (purchaseOrderLineID > 0 && stockTransactionID != -1) {
			stockRoomService.createOrStorePurchaseOrderStockTransaction(trans, stockTransactionID, purchaseOrderLineID, -1,
					(String) HelperService.getObjectByCode(trans, "receiveInStockHistory", "supplierdelnotenumber", 1,
							new String[] { "receiveInStockHistory_id" }, new Object[] { receiveInStockHistory.getID() }));
			pdPurchaseOrderLine.updateQuantity(trans, purchaseOrderLineID, "quantityReceived", -1);
		}
		// Subtract the value for the SRG if FIFO is enabled and it's a new garment
		if(stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
			stockRoomService.decreaseStockValueFifo(trans, srg, 1, 3, null, null);				
		}
		if (m_pol_RemainingQty >= 0) {
			boolean polUnique = "Y".equals(
					(String) HelperService.getObjectByCode(trans, "PURCHASEORDERLINE", "UNIQUEITEM", 1, 
							new String[] { "PURCHASEORDERLINE_ID" }, new Object[] { purchaseOrderLineID }));
			// update stockreservationpergrade
			pdStockReservationPerGrade.updateQtyOrdered(trans, srg.getID(), -1, polUnique);
		}

		pdOutOfStockHistory.create(trans, history);
		// delete the receive in stock history record
		pdReceiveInStockHistory.remove(trans, receiveInStockHistory.getID());
	}
	
}
