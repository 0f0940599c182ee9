package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDMatOrderingInfo;
import obvatia.dal.customer.IPDProductConvWrInventory;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOLE;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDPOHeaderConfirmation;
import obvatia.dal.garment.IPDPOLineConfirmation;
import obvatia.dal.garment.IPDPhaseOutWearerInventory;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDPlantProductSizeSettings;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {
  // DAL accessors
  private IPDReasonCode pdReasoncode;

  private IPDCostCenter pdCostCenter;

  private IPDQualityGrade pdQualityGrade;

  private IPDLocker pdLocker;

  private IPDWearer pdWearer;

  private IPDWearerEmployment pdWearerEmployment;

  private IPDWearerInventory pdWearerInventory;

  private IPDWorkOrder pdWorkOrder;

  private IPDWorkOrderLine pdWorkOrderLine;

  private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;

  private IPDCustomer pdCustomer;

  private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

  private IPDBusinessUnit pdBusinessUnit;

  private IPDPurchaseOrderLine pdPurchaseOrderLine;

  private IPDUniqueItem pdUniqueItem;

  private IPDStatus pdStatus;

  private IPDDepartment pdDepartment;

  private IPDDistributionPoint pdDistributionPoint;

  private IPDProductListPerCustomer pdProductListPerCustomer;

  private IPDProductConversionLine pdProductConversionLine;

  private IPDProductConversionSize pdProductConversionSize;

  private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;

  private IPDStockReservationPerGrade pdStockReservationPerGrade;

  private IPDProductSize pdProductSize;

  private IPDEmailSetting pdEmailSetting;

  private IPDWEBUser pdWEBUser;

  private IPDPlant pdPlant;

  private IPDLanguage pdLanguage;

  private IPDStandardDeliveryLine pdStandardDeliveryLine;

  private IPDStockQuantity pdStockQuantity;

  private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

  private IPDPlantProductSettings pdPlantProductSettings;

  private IPDPlantProductSizeSettings pdPlantProductSizeSettings;

  private IPDPackingNote pdPackingNote;

  private IPDPackingNoteLine pdPackingNoteLine;

  private IPDDeliveryHistory pdDeliveryHistory;

  private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

  private IPDPackContents pdPackContents;

  private IPDStockTransaction pdStockTransaction;

  private IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

  private IPDStraightEvenReturn pdStraightEvenReturn;

  private IPDMatOrderingInfo pdMatOrderingInfo;

  private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

  private IPDProductConversion pdProductConversion;

  private IPDProductConvWrInventory pdProductConvWrInventory;

  private IPDProductConversionCPL pdProductConversionCPL;

  private IPDWearerBudgetTransaction pdWearerBudgetTransaction;

  private IPDFlag pdFlag;

  private IPDBackOrderWOL pdBackOrderWOL;

  private IPDBackOrderWOLE pdBackOrderWOLE;

  private IPDPOLineConfirmation pdPOLineConfirmation;

  private IPDPOHeaderConfirmation pdPOHeaderConfirmation;

  public void updateWorkOrderInDataContainer(Transaction trans, long workOrderID) throws ServerArchipelException {
    // The work order is loaded and pushed only when the shared container exists, which saves a
    // database read when no one is observing it.
    if (AppServer.retrieveRemoteDataContainer("mountingOrderStatusDataContainer") != null) {
      WorkOrder wo = new WorkOrder(workOrderID);
      pdWorkOrder.load(trans, wo);
      AppServer.updateObjectInRemoteDataContainer("mountingOrderStatusDataContainer", wo);
    }
  }

  public void updateWorkOrderInDataContainer(final WorkOrder wo) throws ServerArchipelException {
    if (AppServer.retrieveRemoteDataContainer("mountingOrderStatusDataContainer") != null) {
      AppServer.updateObjectInRemoteDataContainer("mountingOrderStatusDataContainer", wo);
    }
  }

  /**
   * Returns the first grade whose priority matches. When none exists, it throws with the priority
   * named in the message.
   */
  public QualityGrade getQualityGradeForPriority(final Transaction trans, final int priority) throws ServerArchipelException {
    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("priority", 1, Integer.valueOf(priority), 9);
    ArrayList qualityGrades = pdQualityGrade.getCollection(trans, sc);
    if (qualityGrades != null && qualityGrades.size() > 0) {
      return (QualityGrade) qualityGrades.get(0);
    } else {
      throw new ServerArchipelException(getResourceBundle().getString("msgQualityGrade1") + " " + priority + " " + getResourceBundle().getString("msgQualityGrade2"));
    }
  }

  public void updateWorkOrderStatusToCancel(final Transaction trans, final long workOrderID, final boolean directIssue) throws ServerArchipelException {
    updateWorkOrderStatusToCancel(trans, workOrderID, directIssue, false, false);
  }

  public void updateWorkOrderStatusToCancel(final Transaction trans, final long workOrderID, final boolean directIssue, final boolean isMountingOrder, final boolean isDismountingOrder) throws ServerArchipelException {
    boolean updateDirectIssueQuantities = directIssue;
    boolean hasModuleApparel = false;
    // A failure in the module check counts as the apparel interface being absent, so cancellation
    // still goes on.
    try {
      hasModuleApparel = AppServer.getInstance().hasModule("APPARELINTERFACE");
    } catch (Exception ex) {
      hasModuleApparel = false;
    }

    // Direct-issue quantities are released only for plain work orders and mounting orders; a
    // dismounting order never releases them, even when directIssue is true.
    updateDirectIssueQuantities = updateDirectIssueQuantities && ((!isMountingOrder && !isDismountingOrder) || (isMountingOrder));
    if (updateDirectIssueQuantities) {
      // All released direct-issue quantities are booked against the grade with priority 1; this
      // throws if no such grade exists, before anything is changed.
      QualityGrade gradeNew = getQualityGradeForPriority(trans, 1);
      ArrayList amounts = pdWorkOrder.getCancelAmounts(trans, workOrderID);
      if (amounts != null) {
        new ArrayList();
        // amounts holds triples: quantity, purchase order line id, record passive stock flag
        for (Iterator it = amounts.iterator(); it.hasNext(); ) {
          // Each pass reads three elements, so a list whose length is not a multiple of three
          // fails with NoSuchElementException or a ClassCastException.
          final int qty = ((Integer) it.next()).intValue();
          long purchaseLineID = ((Long) it.next()).longValue();
          final boolean recordPassiveStock = it.next().toString().equals("Y");
          updateDirectIssueQuantitiesForCancelWorkOrder(trans, purchaseLineID, gradeNew.getID(), qty, recordPassiveStock);
        }
      }
    }

    WorkOrder wo = new WorkOrder(workOrderID);
    pdWorkOrder.loadInfo(trans, wo);
    pdReasoncode.loadInfo(trans, wo.getReasonCode());

    // Replacement work order lines are updated only when the reason code has inventory trigger 6.
    if (wo.getReasonCode() != null && wo.getReasonCode().getInventoryTrigger() == 6) {
    	pdWorkOrder.updateReplacementWOLs(trans, wo.getID());
    }
    if (!isMountingOrder && !isDismountingOrder) {
      boolean hasWearerGarmentBudgetModule = false;
      try {
        hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
      if (hasWearerGarmentBudgetModule && wo.getWearerEmployment() != null) {
        pdWearerEmployment.loadInfo(trans, wo.getWearerEmployment());
        pdWearer.loadInfo(trans, wo.getWearerEmployment().getWearer());
        pdCustomer.loadInfo(trans, wo.getWearerEmployment().getWearer().getCustomer());
        if (wo.getWearerEmployment().getWearer().getCustomer().isWearerGarmentsBudget()) {
          // implements the wearer garment budget system

          final Date currentDate = new java.sql.Date(System.currentTimeMillis());
          // This array is replaced by the DAL result. When the result is null, the actual budget
          // is written as 0 and the reserved amount equals the adjustment alone.
          long[] wearerActBudget = new long[4];
          wearerActBudget = pdWearerEmployment.getWearerActualBudget(trans, wo.getWearerEmployment().getID(), currentDate, currentDate);

          wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, workOrderID));
          if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
            for (Iterator it = wo.getAllWorkOrderLines().iterator(); it.hasNext(); ) {
              WorkOrderLine wol = (WorkOrderLine) it.next();
              WearerBudgetTransaction wbt = new WearerBudgetTransaction();
              wbt.setWearerEmployment(wo.getWearerEmployment());
              wbt.setTransactionDate(currentDate);
              wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
              // The open quantity is ordered minus filled minus cancelled, negated and priced by
              // the budget value. For example, ordered 5, filled 2, cancelled 1, value 10 gives
              // -20.
              wbt.setReservedAdjustment(-1 * (wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled()) * wol.getWearerGarmentBudgetValue());
              // The running reserved amount is carried in wearerActBudget[2] so that each
              // following line starts from the total left by the previous one. It is clamped at
              // zero.
              wbt.setActualReserved(wearerActBudget != null ? (int) wearerActBudget[2] + wbt.getReservedAdjustment() : wbt.getReservedAdjustment());
              if (wbt.getActualReserved() < 0) {
                wbt.setActualReserved(0);
              }
              if (wearerActBudget != null) {
                wearerActBudget[2] = wbt.getActualReserved();
              }
              wbt.setOrigin((byte) 7);
              wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
              wbt.setProduct(wol.getProduct());
              // Lines with nothing open produce a zero adjustment, and no transaction is written
              // for them.
              if (wbt.getReservedAdjustment() != 0) {
                pdWearerBudgetTransaction.create(trans, wbt);
              }
            }
          }
        }
      }
    }

    // Purchase order quantities are released here only when the work order delivers from 2 and
    // either the apparel interface is present or the origin is 8. Lines without a purchase order
    // line are skipped.
    if ((hasModuleApparel || wo.getOrigin() == 8) && wo.getDeliverFrom() == 2L) {
      wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, workOrderID));
      if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
        for (Iterator it = wo.getAllWorkOrderLines().iterator(); it.hasNext(); ) {
          WorkOrderLine wol = (WorkOrderLine) it.next();
          final int qtyToCancel = wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled();
          if (wol.getPurchaseOrderLine() != null) {
            updateQuantityForCancelWorkOrder(trans, wol.getPurchaseOrderLine().getID(), qtyToCancel, wol.getProduct().isRecordPassiveStock());
          }
        }
      }
    }

    if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
      BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
      backOrderProcessing.cancelBackOrderLinesForWorkOrder(trans, wo);
    }

    // The flag passed here is true for mounting and dismounting orders alike. Stock reservations
    // are released afterwards, except for dismounting orders.
    pdWorkOrder.updateWorkOrderStatusToCancel(trans, workOrderID, isMountingOrder || isDismountingOrder);
    if (!isDismountingOrder) {
      decreaseStockReservationPerGradeForWorkOrder(trans, workOrderID);
    }

    // The linked purchase order is cancelled only for origin 8 with a reference number. This runs
    // last, after the work order status has been updated.
    if (wo.getOrigin() == 8 && (wo.getReferenceNumber() != null))  { // cancel the purchase orders created from the work order
      cancelPurchaseOrdersFromWO(trans, wo);
    }
  }

  /**
   * Per-grade reservations and emblem reservations are released only when work order picking is
   * off. When it is on, nothing happens here.
   */
  public void decreaseStockReservationPerGradeForWorkOrder(final Transaction trans, final long workOrderID) throws ServerArchipelException {
    final boolean useWorkOrderPicking = AppServer.getBooleanSettingValue("USEWORKORDERPICKING");
    if (!useWorkOrderPicking) {
      pdWorkOrder.updateStockReservationsPerGradeForCancel(trans, workOrderID);
      ArrayList emblems = pdWorkOrderLineEmblem.loadAllWO(trans, workOrderID);
      if (emblems != null && emblems.size() > 0) {
        final ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
        for (Iterator it = emblems.iterator(); it.hasNext(); ) {
          WorkOrderLineEmblem embl = (WorkOrderLineEmblem) it.next();
          reserve.deleteWorkOrderLineEmblemReservation(trans, embl.getID());
        }
      }
    }
  }

  /**
   * Acts only when the purchase order header status code is "10". The per-grade reservation is
   * adjusted only for passive-stock products, and only by the quantity the DAL reports as actually
   * cancelled.
   */
  public void updateQuantityForCancelWorkOrder(final Transaction trans, final long purchaseLineID, final int qty, final boolean recordPassiveStock) throws ServerArchipelException {
    final PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
    pdPurchaseOrderLine.loadInfo(trans, line);
    pdPurchaseOrderHeader.loadInfo(trans, line.getPurchaseOrderHeader());
    pdStatus.loadInfo(trans, line.getPurchaseOrderHeader().getStatus());
    final String status = line.getPurchaseOrderHeader().getStatus().getCode();
    if (status.equals("10")) {
      final int qtyCancelled = pdPurchaseOrderLine.updateQuantityCancelledDeliverFromStock(trans, purchaseLineID, qty);
      if (recordPassiveStock) {
        final StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), false, -1L, line.getQualityGrade().getID());
        if (srg != null) {
          pdStockReservationPerGrade.updateQtyOrdered(trans, srg.getID(), qtyCancelled, line.isUniqueitem());
        }
      }
    }
  }

  /**
   * Same status "10" rule as above, but it works on direct-issue quantities. The reservation is
   * looked up per customer when the header has a customer and uses -1 when it has none.
   */
  public void updateDirectIssueQuantitiesForCancelWorkOrder(final Transaction trans, final long purchaseLineID, final long gradeID, final int qty, final boolean recordPassiveStock) throws ServerArchipelException {
    final PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
    pdPurchaseOrderLine.loadInfo(trans, line);
    pdPurchaseOrderHeader.loadInfo(trans, line.getPurchaseOrderHeader());
    pdStatus.loadInfo(trans, line.getPurchaseOrderHeader().getStatus());
    final String status = line.getPurchaseOrderHeader().getStatus().getCode();
    if (status.equals("10")) {
      final int qtyCancelled = pdPurchaseOrderLine.updateQuantityOrderedDirectIssue(trans, purchaseLineID, qty);
      if (recordPassiveStock) {
        final StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), (line.getPurchaseOrderHeader().getCustomer() != null), (line.getPurchaseOrderHeader().getCustomer() == null) ? -1L : line.getPurchaseOrderHeader().getCustomer().getID(), gradeID);
        if (srg != null) {
          pdStockReservationPerGrade.updateQtyOrderedDirectIssue(trans, srg.getID(), qtyCancelled, line.isUniqueitem());
        }
      }
    }
  }

  /**
   * Every exception, including a missing purchase order or a missing matching work order line, is
   * passed to the handler rather than thrown. Earlier store calls in the transaction are left as
   * they were.
   */
  public void cancelPurchaseOrdersFromWO(final Transaction trans, final WorkOrder wo) throws ServerArchipelException {
    try {
      final long statusID = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
      final PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(trans, wo);
      pdPurchaseOrderHeader.loadInfo(trans, po);
      boolean updatePOStatus = true;
      // Nothing is touched when the purchase order already has status "50".
      if (po.getStatus().getID() != statusID) {
        final ArrayList lines = pdPurchaseOrderLine.loadAll(trans, po.getID());
        if (lines != null) {
          for (Iterator it2 = lines.iterator(); it2.hasNext(); ) {
            final PurchaseOrderLine line = (PurchaseOrderLine) it2.next();

            final WorkOrderLine wol = pdWorkOrderLine.getWOLForCancelPO(trans, wo.getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), line.isUniqueitem(), line.getQualityGrade().getID());

            // The line's cancelled quantity is first overwritten by the work order line's value.
            // The comparison below therefore always sees equal values and keeps that value.
            line.setQuantityCancelled(wol.getQuantityCancelled());
            final int m_cancelled = (line.getQuantityOrdered() - wol.getQuantityCancelled() >= 0 && wol.getQuantityCancelled() > line.getQuantityCancelled()) ? wol.getQuantityCancelled() : line.getQuantityCancelled();
            // Direct-issue cancellation never exceeds the line's direct-issue ordered quantity.
            // For example, 4 cancelled with 3 direct-issue ordered gives 3.
            final int m_cancelledDirectIssue = Math.min(m_cancelled, line.getQuantityOrderedDirrectIssue());

            final StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), (po.getCustomer() != null), (po.getCustomer() == null) ? -1L : po.getCustomer().getID(), line.getQualityGrade().getID());

            if (srg != null) {
              if (line.isUniqueitem()) {
                // Reservation counts are floored at zero so that cancelling more than is reserved
                // cannot leave negative stock figures.
                srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - m_cancelled, 0L));
                srg.setQtyUniqueOrderedDirectIssue(Math.max(srg.getQtyUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
              } else {
                srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - m_cancelled, 0L));
                srg.setQtyNonUniqueOrderedDirectIssue(Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
              }
              pdStockReservationPerGrade.store(trans, srg);
            }

            // If any work order line was already partly filled, the purchase order keeps its
            // status. Its lines are still stored with their cancelled quantities.
            if (wol.getQuantityFilled() > 0) {
              updatePOStatus = false;
            }
            line.setQuantityCancelled(m_cancelled);

            pdPurchaseOrderLine.store(trans, line);
            if (hasModuleAdvancedPurchasing()) {
              new PurchaseOrderProcessing().cancelAllPurchaseOrderLineDetails(trans, line);
            }
          }
        }
        if (updatePOStatus) {
          po.setStatus(new Status(statusID));
          po.setCancelDate(new java.sql.Date(System.currentTimeMillis()));
          po.setCancelUser_id(getSession().getSysUserProfile().getID());
        }
        pdPurchaseOrderHeader.store(trans, po);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
  }

  /**
   * Direct issue is assumed when the work order delivers from 1. Failures are only logged, so
   * callers are not told about a failed cancellation.
   */
  public void cancelWorkOrder(final Transaction trans, final WorkOrder wo) {
    try {
      updateWorkOrderStatusToCancel(trans, wo.getID(), wo.getDeliverFrom() == 1L);
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgWork_Order_cannot_be"));
    }
  }

  public void updateWorkOrderExecutedBy(final Transaction trans, final long woID) throws ServerArchipelException {
    pdWorkOrder.updateWorkOrderExecutedBy(trans, woID);
  }

}
