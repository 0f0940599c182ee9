package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;

public class ScanProcedures extends ScanProcesses {
  
  /*
   * Reverses a non-unique stock reception for one received line, adjusting
   * stock quantities, transactions, purchase order lines, out-of-stock history
   * and stock transfer lines.
   */
  public void undoStockReceptionNonUnique(Transaction trans, long stockRoomID, ReceiveInStockHistory receiveInStockHistory, PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID, int quantity) throws ServerArchipelException {
    long time = System.currentTimeMillis();
    long srlID = -1L;
    String supplDelNoteNumber = (String) HelperService.getObjectByCode(trans, "receiveInStockHistory", "supplierdelnotenumber", 1, new String[]{"receiveInStockHistory_id"}, new Object[]{receiveInStockHistory.getID()});
    int qtyStock = pdReceiveInStockHistory.getAvailableQtyForReceiveHistory(trans, receiveInStockHistory.getID());
    if (qtyStock < quantity) {
      throw new ServerArchipelException(res.getString("msgQtyNotEnoughStock"));
    }
    pdReceiveInStockHistory.loadInfo(trans, receiveInStockHistory);
    if (receiveInStockHistory.getQuantity() > quantity) {
      pdReceiveInStockHistory.updateQuantity(trans, receiveInStockHistory.getID(), "quantity", -quantity);
    }
    else {
      pdReceiveInStockHistory.remove(trans, receiveInStockHistory.getID());
    }
    long ragReasonDefaultID = -1L;
    long rcDefaultID = -1L;
    try {
      ragReasonDefaultID = HelperService.getIDByCode(trans, "RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
    }
    catch (Exception sae) {
      throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"));
    }
    try {
      rcDefaultID = HelperService.getIDByCode(trans, "REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
    }
    catch (Exception re) {
      throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"));
    }
    stockRoomID = HelperService.getIDByCode(trans, "PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", purchaseOrderLine.getPurchaseOrderHeader().getID());

    boolean hasTransferStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "TRANSFERSTOCK");
    //------------------- CREATE HISTORY for RAGREASON
    OutOfStockHistory history = new OutOfStockHistory();
    history.setProcessedBusinessUnit(session.getCurrentBusinessUnit());
    history.setStockroom(new StockRoom(stockRoomID));
    history.setUniqueitem(null);
    history.setOutOfStockDate(new Timestamp(time));
    history.setQuantity(quantity);
    history.setProduct(receiveInStockHistory.getProduct());
    history.setSizeDefinition(receiveInStockHistory.getSizeDefinition());
    history.setQualityGrade(receiveInStockHistory.getQualityGrade());
    history.setCustomerOwned(receiveInStockHistory.isCustomerOwned());
    history.setRelatedCustomer(receiveInStockHistory.getCustomer() != null && receiveInStockHistory.getCustomer().getID() > 0L ? receiveInStockHistory.getCustomer() : null);
    Calendar calendar = Calendar.getInstance();
    history.setOutOfStockYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
    history.setOutOfStockWeek(ABSUtil.getWeekNumber(calendar.getTime()));
    history.setOutOfStockDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
    history.setRagReason(new RagReason(ragReasonDefaultID));
    history.setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
    history.setReasoncode(new ReasonCode(rcDefaultID));
    long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(trans, stockRoomID, receiveInStockHistory.getProduct().getID(), receiveInStockHistory.getSizeDefinition().getID(), receiveInStockHistory.getCustomer().getID(), receiveInStockHistory.isCustomerOwned(), true, purchaseOrderLine.getPurchaseOrderHeader().getSupplier() == null ? -1L : purchaseOrderLine.getPurchaseOrderHeader().getSupplier().getID());
    long stockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(trans, stockDefPerItemID, receiveInStockHistory.getQualityGrade().getID(), true);
    String[] fieldNames = {"STOCKROOM_ID", "ROWCODE", "LOCATIONCODE"};
    Object[] values = {receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode()};
    try {
      srlID = HelperService.getIDByCode(trans, "STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
    } catch (ExhaustedResultSetException ndfe) {
      throw new ServerArchipelException(res.getString("msgStockRoomLocNotDetermined"));
    }
    StockRoomLocation srl = new StockRoomLocation(srlID);
    pdStockRoomLocation.loadInfo(trans, srl);
    long stockQuantityID = HelperService.getIDByCode(trans, "STOCKQUANTITY", "STOCKRESERVATIONPERGRADE_ID", "STOCKRESERVATIONPERGRADE_ID", stockResPerGradeID, "STOCKROOMLOCATION_ID", srlID);
    StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
    stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
    stockQuantity.setStockRoomLocation(new StockRoomLocation(srlID));
    if(stockQuantityID > 0) {
      pdStockQuantity.load(trans, stockQuantity);
    }
    long qtyNU = stockQuantity.getQtyNonUnique() - quantity;
    stockQuantity.setQtyNonUnique(qtyNU < 0 ? 0L : qtyNU);
    if(stockQuantityID <= 0) {
      pdStockQuantity.create(trans, stockQuantity);
    }
    else {
      pdStockQuantity.store(trans, stockQuantity);
    } //update stockquantity
    long transactionTypeID = AppServer.getInstance().getTransactionTypeID("102", session.getLocale());
    long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, stockResPerGradeID, rcDefaultID, -quantity, false, transactionTypeID, false, new Date(time), new Timestamp(time), srlID, -1L, 0, purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(), null, 0, 0d, -1L);
    pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, stockResPerGradeID, purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(), purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0 ? 2 : 1);
    long m_pol_RemainingQty = purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled();
    if(purchaseOrderLine.getID() > -1L && stockTransactionID != -1) {
      stockRoomService.createOrStorePurchaseOrderStockTransaction(trans, stockTransactionID, purchaseOrderLine.getID(), -quantity, supplDelNoteNumber);
      pdPurchaseOrderLine.updateQuantity(trans, purchaseOrderLine.getID(), "quantityReceived", -quantity);
    } // update PURCHASEORDER

    StockReservationPerGrade srg = new StockReservationPerGrade(stockResPerGradeID);
    if(srg != null && stockRoomService.hasModuleFifoValuation() && receiveInStockHistory.isCustomerOwned() && receiveInStockHistory.getQualityGrade().isNewGarment()) {
      stockRoomService.decreaseStockValueFifo(trans, srg, quantity, 3, null, null);
    }
    long m_ToReduce = quantity;
    if (m_pol_RemainingQty <= 0) {
      m_ToReduce = purchaseOrderLine.getQuantityOrdered() - (purchaseOrderLine.getQuantityReceived() - quantity);
      if (m_ToReduce < 0) m_ToReduce = 0;
    }
    pdStockReservationPerGrade.updateQtyOrdered(trans, srg.getID(), -((int)m_ToReduce), false);
    // REDUCE ORDERED QUANTITY

    pdOutOfStockHistory.create(trans, history);

    //transferstock
    if (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 1 && hasTransferStock) {
      if(stockTransferHeaderID <= 0) {
        StockTransferHeader sth = pdStockTransferHeader.getStockTransferHeaderForPurchaseOrder(trans, purchaseOrderLine.getPurchaseOrderHeader().getBusinessUnit().getID(), purchaseOrderLine.getPurchaseOrderHeader().getStockRoom().getID(), purchaseOrderLine.getPurchaseOrderHeader().getID());
        stockTransferHeaderID = sth.getID();
      }
      String[] fieldNamesSTL = {"STOCKTRANSFERHEADER_ID", "PRODUCT_LINK_ID", "SIZEDEFINITION_LINK_ID", "QUALITYGRADE_ID", "CUSTOMER_LINK_ID", "CUSTOMEROWNED", "UNIQUELYCODED"};
      try {
        if(stockTransferLineID <= 0) {
          Object[] valuesSTL = {stockTransferHeaderID, purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(), null, "N", purchaseOrderLine.isUniqueitem() ? 2L : 0L};
          stockTransferLineID = HelperService.getIDByCode(trans, "STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
        }
        else {
          Object[] valuesSTL = {stockTransferHeaderID, purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), purchaseOrderLine.getQualityGrade().getID(), null, "N", purchaseOrderLine.isUniqueitem() ? 0L : 2L};
          stockTransferLineID = HelperService.getIDByCode(trans, "STOCKTRANSFERLINE", "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
        }
      }
      catch(ServerArchipelException sae) {
        logger.error("STOCKTRANSFERLINE not found for " + " stockTransferHeaderID / ProductID / SizeDefinitionID / QualityGrade /  Uniqueitem:" + stockTransferHeaderID + " / " + purchaseOrderLine.getProduct().getID() + " / " + purchaseOrderLine.getSizeDefinition().getID() + " / " + purchaseOrderLine.getQualityGrade().getID() + " / " + purchaseOrderLine.isUniqueitem());
      }
    }
    if(stockTransferLineID > 0) {
      pdStockTransferLine.updateQuantityReceivedForSDOPush(trans, stockTransferLineID, -quantity);
      pdStockTransferHeader.updateQuantityReceivedForSDOPush(trans, stockTransferHeaderID);
    }
  }
  
}
