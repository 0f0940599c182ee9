/*
 * Server-side logic for garment work orders, wearers, lockers and purchase orders. Each method
 * works through data-access accessors inside a Transaction that the caller supplies. Work orders
 * move through approval, reservation recalculation and cancellation: cancelling unwinds purchase
 * order quantities, stock reservations per grade, wearer garment budget entries and back orders,
 * while approving reserves stock, prices lines and can confirm an internal purchase order.
 * Confirming a mounting order produces a packing note with lines, delivery histories, straight
 * even returns, on-site inventory adjustments, a sales note and rental quantity changes. Wearer
 * and employment changes keep locker statuses in step. Most methods leave commit and rollback to
 * the caller, but a few commit or roll back themselves, and changed objects are pushed into remote
 * data containers, mostly after checking that the container is registered.
 */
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
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.util.ABSConstraint;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.RemoteDataContainer;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.OutOfServiceException;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.PnLinePerDelSchemeNonSee;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.exceptions.ConfirmMountingOrderException;
import java.sql.Time;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.exceptions.DeleteProductConversionException;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.scan.TransactionType;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.plant.PlantCompany;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import java.util.List;
import obvatia.bl.product.Product;

/**
 * Registered as a Spring service. Every field shown below is a data-access accessor used with the
 * Transaction passed into each method. None of these fields holds per-call state, so values that
 * must survive between steps live in locals or are passed between methods as arguments; examples
 * are locker usage counts and the running reserved budget.
 */
@Service
public class GarmentService extends GenericService {
  // DAL accessors
  private IPDReasonCode pdReasoncode;

  private IPDCostCenter pdCostCenter;

  /**
   * Quality grades are read here in two ways: by priority, where grade 1 is used when cancelling
   * direct-issue quantities, and by the new-garment flag, used when approving purchase orders from
   * suppliers of type 0.
   */
  private IPDQualityGrade pdQualityGrade;

  /**
   * Locker records. The code here sets status 1 when a locker is freed, with no connected
   * employment, and status 2 when it is in use. It reads the number of employments connected to a
   * locker to decide whether the locker may be freed.
   */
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

  /**
   * Stock reservations per grade hold ordered and direct-issue ordered quantities, split into
   * unique and non-unique items. The cancellation paths subtract from them and purchase order
   * approval adds to them.
   */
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

  /**
   * Wearer garment budget transactions are written here when open work order quantities are
   * cancelled. Both writers in this class use origin 7 and write only when the reserved adjustment
   * is non-zero.
   */
  private IPDWearerBudgetTransaction pdWearerBudgetTransaction;

  private IPDFlag pdFlag;

  private IPDBackOrderWOL pdBackOrderWOL;

  private IPDBackOrderWOLE pdBackOrderWOLE;

  /**
   * The confirmation methods write purchase order line and header confirmation records when the
   * advanced purchasing module is present. Partial confirmation reads the latest line confirmation
   * date from here.
   */
  private IPDPOLineConfirmation pdPOLineConfirmation;

  private IPDPOHeaderConfirmation pdPOHeaderConfirmation;

  /**
   * Reloads the work order in full and replaces its row in the mounting order status container, so
   * clients watching that container see the current state. The load is skipped entirely when the
   * container is not registered.
   */
  public void updateWorkOrderInDataContainer(Transaction trans, long workOrderID) throws ServerArchipelException {
    if (AppServer.retrieveRemoteDataContainer("mountingOrderStatusDataContainer") != null) {
      WorkOrder wo = new WorkOrder(workOrderID);
      pdWorkOrder.load(trans, wo);
      AppServer.updateObjectInRemoteDataContainer("mountingOrderStatusDataContainer", wo);
    }
  }

  /**
   * Pushes a work order that is already loaded into the mounting order status container, without
   * reloading it. The caller must pass a current object, because whatever it holds replaces the
   * container row. Does nothing when the container is not registered.
   */
  public void updateWorkOrderInDataContainer(final WorkOrder wo) throws ServerArchipelException {
    if (AppServer.retrieveRemoteDataContainer("mountingOrderStatusDataContainer") != null) {
      AppServer.updateObjectInRemoteDataContainer("mountingOrderStatusDataContainer", wo);
    }
  }

  /**
   * Returns the first quality grade whose priority matches. If the query finds none (a null or
   * empty result), a ServerArchipelException is thrown whose localized message embeds the
   * requested priority, so callers never receive null.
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

  /**
   * Plain work order cancellation. Both mounting flags are false, so direct-issue quantities are
   * reversed whenever directIssue is true, and reservations per grade are released.
   */
  public void updateWorkOrderStatusToCancel(final Transaction trans, final long workOrderID, final boolean directIssue) throws ServerArchipelException {
    updateWorkOrderStatusToCancel(trans, workOrderID, directIssue, false, false);
  }

  /**
   * Cancels a work order and unwinds what was booked for its open quantities, in this order:
   * direct-issue purchase order quantities, replacement lines for reason code trigger 6, wearer
   * garment budget reservations, purchase order quantities for stock delivery, back order lines,
   * the status itself, stock reservations per grade, and last the purchase orders created from the
   * work order. The open quantity of a line is ordered minus filled minus cancelled, read before
   * the status update.
   */
  public void updateWorkOrderStatusToCancel(final Transaction trans, final long workOrderID, final boolean directIssue, final boolean isMountingOrder, final boolean isDismountingOrder) throws ServerArchipelException {
    boolean updateDirectIssueQuantities = directIssue;
    boolean hasModuleApparel = false;
    // A failing module lookup counts as the module being absent, so it does not abort the
    // cancellation.
    try {
      hasModuleApparel = AppServer.getInstance().hasModule("APPARELINTERFACE");
    } catch (Exception ex) {
      hasModuleApparel = false;
    }

    // Dismounting orders never reverse direct-issue quantities. Cases: plain work order keeps
    // directIssue; mounting order keeps directIssue; dismounting only gives false. If both flags
    // are set, the mounting flag wins and directIssue is kept.
    updateDirectIssueQuantities = updateDirectIssueQuantities && ((!isMountingOrder && !isDismountingOrder) || (isMountingOrder));
    if (updateDirectIssueQuantities) {
      // Direct-issue reservations are looked up under the grade of priority 1. If no such grade
      // exists, the method throws here, before anything has been changed.
      QualityGrade gradeNew = getQualityGradeForPriority(trans, 1);
      ArrayList amounts = pdWorkOrder.getCancelAmounts(trans, workOrderID);
      if (amounts != null) {
        new ArrayList();
        // amounts holds triples: quantity, purchase order line id, record passive stock flag
        for (Iterator it = amounts.iterator(); it.hasNext(); ) {
          // Each pass consumes three consecutive elements, so the list length must be a multiple
          // of three; a shorter tail makes Iterator.next throw NoSuchElementException. The casts
          // also require the first element of each triple to be an Integer and the second a Long.
          final int qty = ((Integer) it.next()).intValue();
          long purchaseLineID = ((Long) it.next()).longValue();
          // Only the exact text Y enables the passive stock update. Any other value, including a
          // lowercase y, counts as false.
          final boolean recordPassiveStock = it.next().toString().equals("Y");
          updateDirectIssueQuantitiesForCancelWorkOrder(trans, purchaseLineID, gradeNew.getID(), qty, recordPassiveStock);
        }
      }
    }

    WorkOrder wo = new WorkOrder(workOrderID);
    // The reason code is loaded through the work order's own reference, because the inventory
    // trigger check just below needs its details.
    pdWorkOrder.loadInfo(trans, wo);
    pdReasoncode.loadInfo(trans, wo.getReasonCode());

    // For work orders whose reason code has inventory trigger 6, the data layer updates the
    // replacement lines before the status changes.
    if (wo.getReasonCode() != null && wo.getReasonCode().getInventoryTrigger() == 6) {
    	pdWorkOrder.updateReplacementWOLs(trans, wo.getID());
    }
    // Budget reservations are released only for plain work orders, so mounting and dismounting
    // orders skip this block. A failing module lookup goes to the exception handler and leaves the
    // module treated as absent.
    if (!isMountingOrder && !isDismountingOrder) {
      boolean hasWearerGarmentBudgetModule = false;
      try {
        hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
      // The employment, wearer and customer are loaded in this order because each step reads the
      // object loaded by the step before. The customer's budget flag then decides whether any
      // transaction is written.
      if (hasWearerGarmentBudgetModule && wo.getWearerEmployment() != null) {
        pdWearerEmployment.loadInfo(trans, wo.getWearerEmployment());
        pdWearer.loadInfo(trans, wo.getWearerEmployment().getWearer());
        pdCustomer.loadInfo(trans, wo.getWearerEmployment().getWearer().getCustomer());
        if (wo.getWearerEmployment().getWearer().getCustomer().isWearerGarmentsBudget()) {
          // implements the wearer garment budget system

          final Date currentDate = new java.sql.Date(System.currentTimeMillis());
          long[] wearerActBudget = new long[4];
          // Index 1 of the returned array is used as the actual budget and index 2 as the actual
          // reserved amount. A null result is tolerated: the budget becomes 0 and the reserved
          // amount equals the adjustment alone.
          wearerActBudget = pdWearerEmployment.getWearerActualBudget(trans, wo.getWearerEmployment().getID(), currentDate, currentDate);

          wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, workOrderID));
          if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
            for (Iterator it = wo.getAllWorkOrderLines().iterator(); it.hasNext(); ) {
              WorkOrderLine wol = (WorkOrderLine) it.next();
              WearerBudgetTransaction wbt = new WearerBudgetTransaction();
              wbt.setWearerEmployment(wo.getWearerEmployment());
              wbt.setTransactionDate(currentDate);
              wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
              // The adjustment gives back the budget of the line's open quantity. Example: ordered
              // 5, filled 2, cancelled 1 and budget value 10 give -(5-2-1)*10 = -20.
              wbt.setReservedAdjustment(-1 * (wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled()) * wol.getWearerGarmentBudgetValue());
              // The new reserved amount is clamped at 0. Example with reserved 30 and two lines of
              // -20 each: the first line gives 10, which is written back into wearerActBudget[2].
              // The second line then starts from 10 and gives -10, which is stored as 0.
              wbt.setActualReserved(wearerActBudget != null ? (int) wearerActBudget[2] + wbt.getReservedAdjustment() : wbt.getReservedAdjustment());
              if (wbt.getActualReserved() < 0) {
                wbt.setActualReserved(0);
              }
              if (wearerActBudget != null) {
                // Carrying the running reserved value forward makes each transaction's
                // actualReserved include all earlier lines of this work order, not just the value
                // read once before the loop.
                wearerActBudget[2] = wbt.getActualReserved();
              }
              wbt.setOrigin((byte) 7);
              wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
              wbt.setProduct(wol.getProduct());
              // A line with no open quantity or a zero budget value gives a zero adjustment and no
              // transaction.
              if (wbt.getReservedAdjustment() != 0) {
                pdWearerBudgetTransaction.create(trans, wbt);
              }
            }
          }
        }
      }
    }

    // Applies to stock deliveries (deliverFrom 2) of work orders that have the apparel interface
    // module or origin 8. The open quantity of each line linked to a purchase order line is
    // returned to that purchase order line; lines without one are left alone.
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

    // Back order lines are cancelled through the advanced purchasing processing. Unlike the other
    // module checks in this method, an exception from this lookup is not caught and propagates to
    // the caller.
    if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
      BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
      backOrderProcessing.cancelBackOrderLinesForWorkOrder(trans, wo);
    }

    // The last argument tells the data layer whether this is a mounting or a dismounting order.
    pdWorkOrder.updateWorkOrderStatusToCancel(trans, workOrderID, isMountingOrder || isDismountingOrder);
    // Dismounting orders keep their stock reservations per grade; every other kind releases them
    // after the status is set.
    if (!isDismountingOrder) {
      decreaseStockReservationPerGradeForWorkOrder(trans, workOrderID);
    }

    // Work orders of origin 8 that have a reference number also get their generated purchase
    // orders cancelled. That method handles its own errors.
    if (wo.getOrigin() == 8 && (wo.getReferenceNumber() != null))  { // cancel the purchase orders created from the work order
      cancelPurchaseOrdersFromWO(trans, wo);
    }
  }

  /**
   * Releases the stock reservations per grade held by a work order and deletes each of its emblem
   * reservations. Everything is skipped when the USEWORKORDERPICKING setting is on, so with work
   * order picking no reservation is touched here.
   */
  public void decreaseStockReservationPerGradeForWorkOrder(final Transaction trans, final long workOrderID) throws ServerArchipelException {
    final boolean useWorkOrderPicking = AppServer.getBooleanSettingValue("USEWORKORDERPICKING");
    if (!useWorkOrderPicking) {
      pdWorkOrder.updateStockReservationsPerGradeForCancel(trans, workOrderID);
      // Emblem reservations are removed one by one through the reservation helper, which is
      // created only when there is at least one emblem.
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
   * Returns open work order quantity to a purchase order line that delivers to stock. The line,
   * its header and the header status are loaded in sequence, because each needs the object loaded
   * before it. Nothing changes unless the header status code is 10.
   */
  public void updateQuantityForCancelWorkOrder(final Transaction trans, final long purchaseLineID, final int qty, final boolean recordPassiveStock) throws ServerArchipelException {
    final PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
    pdPurchaseOrderLine.loadInfo(trans, line);
    pdPurchaseOrderHeader.loadInfo(trans, line.getPurchaseOrderHeader());
    pdStatus.loadInfo(trans, line.getPurchaseOrderHeader().getStatus());
    final String status = line.getPurchaseOrderHeader().getStatus().getCode();
    if (status.equals("10")) {
      // The data layer returns the quantity it actually cancelled, which can differ from qty. That
      // returned value, not qty, is removed from the reservation per grade.
      final int qtyCancelled = pdPurchaseOrderLine.updateQuantityCancelledDeliverFromStock(trans, purchaseLineID, qty);
      if (recordPassiveStock) {
        // For passive stock lines, the reservation per grade is looked up for the header's stock
        // room and the line's product, size and grade, without a customer (false and -1). If none
        // exists, nothing more is updated.
        final StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), false, -1L, line.getQualityGrade().getID());
        if (srg != null) {
          pdStockReservationPerGrade.updateQtyOrdered(trans, srg.getID(), qtyCancelled, line.isUniqueitem());
        }
      }
    }
  }

  /**
   * Same pattern as the stock variant, but for direct-issue quantities. Only purchase orders with
   * status code 10 change, and the grade comes from the caller instead of the line.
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
        // The reservation is customer specific when the header has a customer: the flag is true
        // and the customer id is passed. Otherwise the flag is false and the id is -1.
        final StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), (line.getPurchaseOrderHeader().getCustomer() != null), (line.getPurchaseOrderHeader().getCustomer() == null) ? -1L : line.getPurchaseOrderHeader().getCustomer().getID(), gradeID);
        if (srg != null) {
          pdStockReservationPerGrade.updateQtyOrderedDirectIssue(trans, srg.getID(), qtyCancelled, line.isUniqueitem());
        }
      }
    }
  }

  /**
   * Cancels the purchase order generated from an origin 8 work order, copying each line's
   * cancelled quantity from the matching work order line. Any exception, including a missing
   * purchase order or work order line, goes to the exception handler instead of being thrown from
   * here.
   */
  public void cancelPurchaseOrdersFromWO(final Transaction trans, final WorkOrder wo) throws ServerArchipelException {
    try {
      final long statusID = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
      final PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(trans, wo);
      pdPurchaseOrderHeader.loadInfo(trans, po);
      boolean updatePOStatus = true;
      // A purchase order already in status 50 is left untouched: no line, reservation or header is
      // stored.
      if (po.getStatus().getID() != statusID) {
        final ArrayList lines = pdPurchaseOrderLine.loadAll(trans, po.getID());
        if (lines != null) {
          for (Iterator it2 = lines.iterator(); it2.hasNext(); ) {
            final PurchaseOrderLine line = (PurchaseOrderLine) it2.next();

            // The work order line is matched on the product, size, unique-item flag and grade of
            // the purchase order line.
            final WorkOrderLine wol = pdWorkOrderLine.getWOLForCancelPO(trans, wo.getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), line.isUniqueitem(), line.getQualityGrade().getID());

            line.setQuantityCancelled(wol.getQuantityCancelled());
            // The line's cancelled quantity was just set to the work order line's value, so the
            // quantity used below equals the work order line's cancelled quantity. Example: work
            // order line cancelled 3 and purchase line direct issue 2 give m_cancelled 3 and
            // m_cancelledDirectIssue min(3, 2) = 2.
            final int m_cancelled = (line.getQuantityOrdered() - wol.getQuantityCancelled() >= 0 && wol.getQuantityCancelled() > line.getQuantityCancelled()) ? wol.getQuantityCancelled() : line.getQuantityCancelled();
            final int m_cancelledDirectIssue = Math.min(m_cancelled, line.getQuantityOrderedDirrectIssue());

            final StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), (po.getCustomer() != null), (po.getCustomer() == null) ? -1L : po.getCustomer().getID(), line.getQualityGrade().getID());

            // Ordered quantities are reduced but never below 0. Example: 2 still ordered minus 3
            // cancelled stores 0, not -1. The line's unique-item flag decides whether the unique
            // or the non-unique counters change.
            if (srg != null) {
              if (line.isUniqueitem()) {
                srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - m_cancelled, 0L));
                srg.setQtyUniqueOrderedDirectIssue(Math.max(srg.getQtyUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
              } else {
                srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - m_cancelled, 0L));
                srg.setQtyNonUniqueOrderedDirectIssue(Math.max(srg.getQtyNonUniqueOrderedDirectIssue() - m_cancelledDirectIssue, 0L));
              }
              pdStockReservationPerGrade.store(trans, srg);
            }

            // If any work order line was already partly filled, the purchase order keeps its
            // status; only the line quantities change.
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
        // When no line was filled, the header moves to status 50 with today's cancel date and the
        // session user. Otherwise the header is stored without a status change.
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
   * Cancels one work order, treating deliverFrom 1 as direct issue. Failures are only logged with
   * a localized message, so the caller is not told that the cancellation did not happen. The
   * transaction is left for the caller to handle.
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


    /**
     * Stores a wearer with its employments and keeps locker statuses consistent. For each
     * employment it applies an inactive-date change (issued-quit quantities and locker release),
     * compares lockers with the stored employment, and marks current lockers used or inserts new
     * ones. It then sets or clears the wearer flag, stores the wearer, can cancel new work orders,
     * refreshes the wearers container and commits when asked. obj must be a Wearer. Any exception
     * rolls back only when bCommitTrans is true and then goes to the exception handler.
     */
    public void updateWearerAndLockerOnTrans(Transaction trans,
                                                    PersistentObject obj,
                                                    boolean bCommitTrans,
                                                    boolean bUpdateWearerInventory,
                                                    boolean cancelWorkOrders,
                                                    boolean releaseLockers,
                                                    boolean isComingFromPDA) throws ServerArchipelException {
        try {
            Wearer wearer = (Wearer) obj;
            ArrayList empl = wearer.getWearerEmployments();
            ArrayList emplToAdd = null;
            Iterator it = null;
            WearerEmployment we = null, prevWe = null;
            Locker prevLocker = null, currLocker = null, prevExternalLocker = null, currExternalLocker = null;
            //per locker: number of connections released (+) or taken (-) during this call
            Map<Long, Integer> lockerAvailability = new HashMap<Long, Integer>();
            // Counts are signed: a release adds 1 and a use subtracts 1. So a locker released by
            // one employment and taken by another in the same call ends at 0.
            lockerAvailability.put(null, 0);
            if (empl != null && empl.size() > 0) {
                it = empl.iterator();
                while (it.hasNext()) {
                    we = (WearerEmployment) it.next();

                    //if the inactive date is set, release the locker used by this employment (the external locker for main customer type 3)
                    if (wearer.isChangeDateInactive()) {
                        // The maximum date stands for an empty inactive date. Emptying it
                        // reactivates the wearer; any other date deactivates.
                        boolean dateInactiveEmptied = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;
                        ArrayList<WearerInventory> inventories;
                        //load the wearer inventories of the employment if missing, and set their issued quit quantity
                        if (we.getWearerInventories() == null) {
                            // Inventories are loaded only when the employment carries none. A null
                            // or empty result leaves the employment's list unset, so the loop
                            // below is skipped.
                            inventories = pdWearerInventory.loadAll(we.getID());
                            if (inventories != null && !inventories.isEmpty()) {
                                we.setWearerInventories(inventories);
                            }
                        }
                        if (we.getWearerInventories() != null) {
                            for (Iterator it2 = we.getWearerInventories().iterator(); it2.hasNext(); ) {
                                WearerInventory wi = (WearerInventory) it2.next();
                                //if the inactive date is different from max date, do not reset the inventory
                                // but set the issuedQuit = circInv + FOC
                                if (dateInactiveEmptied) {
                                    // Reactivation resets issued-quit to 0. On deactivation the
                                    // else branch sets it to circulating plus free-of-charge
                                    // quantity, e.g. 4 + 1 = 5.
                                    wi.setIssuedQuit(0L);
                                } else {
                                    wi.setIssuedQuit(wi.getCircInventory() + wi.getFreeOfChargerQty());
                                }
                            }
                        }
                        // Lockers are released only when a real inactive date is set and the
                        // caller allows it. Main customer type 3 releases only the external
                        // locker. Other customers release the regular locker, first copying its
                        // delivery point onto the employment (or the distribution point's, when
                        // the locker has none) so the employment keeps a delivery point after
                        // losing the locker.
                        if (!dateInactiveEmptied && releaseLockers) {
                            if (wearer.getCustomer().getMainCustomerType() == 3) {
                                if (we.getExternalLocker() != null) {
                                    updateLockerToAvailable(trans, we.getExternalLocker(), lockerAvailability);
                                    we.setExternalLocker(null);
                                }
                            } else {
                                if (we.getLocker() != null) {
                                    updateLockerToAvailable(trans, we.getLocker(), lockerAvailability);
                                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                                    if (we.getDeliveryPoint() == null) {
                                        we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                                    }
                                    we.setLocker(null);
                                }
                            }
                        }
                    }// end if changeDateInactive

                    //if it is an existing employment
                    //- load its previous locker(s)
                    //- release a previous locker that was replaced or removed
                    //- mark the current existing lockers as used
                    //- for a new locker, set its delivery point if missing (bank delivery point or the distribution point's one) and insert it
                    currLocker = we.getLocker();
                    // The current lockers are read after the release step above. A locker just
                    // released for deactivation is therefore null here and is not marked used
                    // again.
                    currExternalLocker = we.getExternalLocker();
                    // Employments with an id already exist in the database. Their stored version
                    // is loaded, without details, to find the lockers they held before this
                    // change.
                    if (we.getID() > 0) {
                        prevWe = new WearerEmployment(we.getID());
                        pdWearerEmployment.loadJustInfo(trans, prevWe);
                        prevLocker = prevWe.getLocker();
                        prevExternalLocker = prevWe.getExternalLocker();
                        if (prevLocker != null) {
                            // A previous locker is released when the employment dropped it or
                            // switched to a different id. An unchanged locker is left for the use
                            // step below.
                            if (currLocker == null || currLocker.getID() != prevLocker.getID()) {
                                updateLockerToAvailable(trans, prevLocker, lockerAvailability);
                            }
                        }
                        // External lockers are tracked only for main customer type 3. A replaced
                        // or removed external locker is released and the new one, if any, is
                        // marked used. When there was none before, a current external locker with
                        // a saved id is marked used.
                        if (wearer.getCustomer().getMainCustomerType() == 3) {
                            if (prevExternalLocker != null) {
                                if (currExternalLocker == null || currExternalLocker.getID() != prevExternalLocker.getID()) {
                                    updateLockerToAvailable(trans, prevExternalLocker, lockerAvailability);
                                    if (currExternalLocker != null) {
                                        updateLockerToUsed(trans, currExternalLocker, lockerAvailability);
                                    }
                                }
                            } else if (currExternalLocker != null && currExternalLocker.getID() > 0) {
                                updateLockerToUsed(trans, currExternalLocker, lockerAvailability);
                            }
                        }
                    } else {
                        //if it is a new employment, add it into the list of employments to add to datacontainer
                        if (emplToAdd == null) {
                            // New employments are collected so they can be added to the wearers
                            // container after the wearer is stored.
                            emplToAdd = new ArrayList();
                        }
                        emplToAdd.add(we);
                    }

                    // Every current locker ends up marked used. Existing lockers (id above 0) are
                    // reloaded and stored with status 2; new ones are inserted with status 2. This
                    // also runs for an unchanged locker of an existing employment, which subtracts
                    // 1 from its count.
                    if (currLocker != null) {
                        if (currLocker.getID() > 0) {
                            updateLockerToUsed(trans, currLocker, lockerAvailability);
                        } else {
                            //check if it has a Delivery point and insert it
                            if (currLocker.getDeliveryPoint() == null) {
                                // A new locker without a delivery point takes the one registered
                                // for its bank for this customer. If there is none (id 0 or less),
                                // the employment's distribution point is loaded and its delivery
                                // point is used.
                                long id = pdLocker.getBankDeliveryPoint(trans, currLocker.getBank(), wearer.getCustomer().getID());
                                if (id > 0) {
                                    currLocker.setDeliveryPoint(new DeliveryPoint(id));
                                } else {
                                    DistributionPoint dp = (DistributionPoint) genericLoad(trans, we.getDistributionPoint().getID(), DistributionPoint.class);
                                    currLocker.setDeliveryPoint(dp.getDeliveryPoint());
                                }
                            }
                            insertLockerToUsed(currLocker, lockerAvailability);
                        }
                        we.setLocker(currLocker);
                    }
                }//end for employments
            }//end if employments


            // Emptying the inactive date clears the wearer flag. Setting one attaches automatic
            // flag 8, starting on the inactive date, for the session plant, or for -1 when there
            // is no session, business unit or plant.
            if (wearer.isChangeDateInactive()) {
                if (ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0) {
                    //if date inactive emptied, reset the flag info
                    wearer.setFlag(null);
                    wearer.setFlagStartDate(null);
                } else {
                    Flag flag = AppServer.getInstance().getAutoFlag(trans, 8,
                            (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ?
                                    getSession().getCurrentBusinessUnit().getPlant().getID() : -1L));
                    wearer.setFlag(flag);
                    wearer.setFlagStartDate(wearer.getDateInactive());
                }
            }

            // The customer's garment budget flag is read fresh from the database and set on the
            // wearer's customer just before the wearer is stored.
            wearer.getCustomer().setWearerGarmentsBudget(pdCustomer.isWearerGarmentBudget(trans, wearer.getCustomer().getID()));
            pdWearer.store(trans, wearer);

            if (cancelWorkOrders) {
                // Only work orders that the data layer returns as new for this wearer are
                // cancelled, and deliverFrom 1 marks a direct-issue work order. The returned list
                // must not be null.
                ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(trans, wearer.getID());
                WorkOrder line;
                Iterator itWOL = wolist.iterator();
                while (itWOL.hasNext()) {
                    line = (WorkOrder) itWOL.next();
                    updateWorkOrderStatusToCancel(trans, line.getID(), line.getDeliverFrom() == 1L);
                }
            }
            if (wearer.isRemoveResValueFromUI()) {
                pdUniqueItem.updateUIResValInfoForWearer(trans, wearer.getID());
            }
            // New employments are added to the container here. The block after the commit then
            // removes every row of this wearer and adds all employments again.
            updateWearersDataContainer(emplToAdd);
            if (bUpdateWearerInventory) {
                //set the end date of the wearer inventories to the wearer's inactive date
                pdWearerInventory.updateWearerInventoriesEndDate(trans, wearer.getID(), wearer.getDateInactive());
                // Unique item flags are adjusted only for reactivated wearers, and only when
                // isComingFromPDA is false.
                if (!isComingFromPDA) {
                    if (wearer != null) {
                        if (wearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
                            //attach or remove the unique item flags for the reactivated wearer
                            pdWearerInventory.attachOrRemoveFlagUniqueItem(trans, null, true, null, wearer);
                        }
                    }
                }
            }
            // The commit happens before the container refresh, so when this method owns the commit
            // the container only shows committed data.
            if (bCommitTrans) {
                trans.commit();
            }
            RemoteDataContainer wearearsDataContainer = (RemoteDataContainer) AppServer.retrieveRemoteDataContainer("wearearsDataContainer");
            if (wearearsDataContainer != null) {
                wearearsDataContainer.removeRows(new ABSConstraint() {
                    public boolean isOk(Object row) {
                        ArrayList al = (ArrayList) row;
                        // Each row is an ArrayList. The element at index 34 is compared with the
                        // wearer id to select the rows of this wearer.
                        return ((Long) al.get(34)).longValue() == wearer.getID();
                    }
                });

                if (empl != null && empl.size() > 0) {
                    Iterator<PersistentObject> it2 = empl.iterator();
                    while (it2.hasNext()) {
                        AppServer.addObjectInRemoteDataContainer("wearearsDataContainer", it2.next());
                    }
                }
            }
        } catch (Exception ex) {
            // Rolls back only when this method owns the commit; otherwise the caller decides what
            // to do with the transaction.
            if (bCommitTrans && trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Frees a locker only when this is its last remaining connection, counting the releases
     * already done in this call. Example with 3 connected employments: the first call sees 3-0 and
     * the second 3-1, so both leave the locker used. The third sees 3-2 = 1 and frees it with
     * status 1 and no connected employment. The count goes up by 1 in every case.
     */
    private void updateLockerToAvailable(Transaction trans, Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
        Integer la = lockerAvailability.get(locker.getID());
        //check if this is last employment connected to the locker, only then nullifies the locker
        if (pdLocker.getNoOfConnectedEmployments(trans, locker.getID()) - (la == null ? 0 : la.intValue()) <= 1) {
            pdLocker.loadInfo(trans, locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la.intValue()) + 1);
    }

    /**
     * Reloads the locker and stores it with status 2, then lowers its count by 1, so a later
     * release in the same call needs one more connection before it frees the locker.
     */
    private void updateLockerToUsed(Transaction trans, Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
        pdLocker.loadInfo(trans, locker);
        locker.setLockerStatus((short) 2);
        pdLocker.store(locker);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la.intValue()) - 1);
    }

    /**
     * Inserts a new locker as used. The count is keyed by the id returned from the create, because
     * the new locker had no id before.
     */
    private void insertLockerToUsed(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException {
        locker.setLockerStatus((short) 2);
        long id = pdLocker.create(locker);
        locker.setID(id);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la.intValue()) - 1);
    }

    /**
     * Adds the given employments to the wearers container. Nothing happens when the container is
     * not registered or the list is null or empty.
     */
    public void updateWearersDataContainer(ArrayList empl) throws ServerArchipelException {
        if (AppServer.retrieveRemoteDataContainer("wearearsDataContainer") != null &&
                empl != null && empl.size() > 0) {
            Iterator<WearerEmployment> it = empl.iterator();
            WearerEmployment we = null;
            while (it.hasNext()) {
                we = it.next();
                AppServer.addObjectInRemoteDataContainer("wearearsDataContainer", we);
            }
        }
    }

    /**
     * Rebuilds the reservations of the given work orders and reports each step through a logging
     * progress proxy. Work orders whose pick list was printed are skipped unless they are flagged
     * for recalculation. For the rest, reservations per grade are released, the reservation
     * timestamp is set to now and the container row is refreshed. Stock deliveries (deliverFrom 2)
     * then reserve each line's unfilled quantity and every emblem again. An exception rolls back
     * the transaction, so earlier work orders in the list are undone too.
     */
    public void recalculateReservations(Transaction trans, CallbackObject pl, ArrayList workOrders, boolean directIssue,
                                        String dialogCode) throws ServerArchipelException {
        //removes the reservations of each work order and makes them again for the quantity still to fill
        ABSResourceBundle resWO = ABSResourceBundle.getBundle("WorkOrder_Res", getSession().getLocale());
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "RecalculateReservations", getSession(), true);
        proxyPL.setMessage("\t\t\t" + resWO.getString("msgRecalculateWOR") + "\n");
        proxyPL.startProcess();
        Iterator it = null, itWOL = null;
        WorkOrder wo = null;
        WorkOrderLine wol = null;
        ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
        proxyPL.setNoOfUnitsBar(workOrders.size());
        try {
            it = workOrders.iterator();
            while (it.hasNext()) {
                wo = (WorkOrder) it.next();
                // The recalculation flag is taken from the object passed in, before the load below
                // refreshes the work order.
                boolean couldRecalculateReservations = wo.isRecalculateReservations();
                pdWorkOrder.load(trans, wo);
                // A printed pick list blocks recalculation unless the flag allows it, and such
                // work orders keep their reservations untouched.
                if (wo.isPickListPrinted() && !couldRecalculateReservations) {
                    proxyPL.setMessage("\n" + resWO.getString("msgPick_List_Already_Generated") + " " + wo.getWorkOrderNumber() + "\n ");
                    continue;
                }

                proxyPL.setMessage("\n" + resWO.getString("msgRemovedForWO") + " " + wo.getWorkOrderNumber() + " " +
                        resWO.getString("msgCustomerLC") + " " + ((wo.getCustomer() != null) ? wo.getCustomer().getNumber() + "" : " ") + " " +
                        resWO.getString("msgWearerLC") + " " + ((wo.getWearerEmployment() != null) ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ") + " " +
                        resWO.getString("msgEmploymentLC") + " " + ((wo.getWearerEmployment() != null) ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));
                // Releasing first means a line's reservation is not counted twice when it is made
                // again below.
                decreaseStockReservationPerGradeForWorkOrder(trans, wo.getID());
                pdWorkOrder.updateColumn(trans, "WORKORDER", "RESERVATIONTIMESTAMP", wo.getID(), new Timestamp(System.currentTimeMillis()), Types.TIMESTAMP);
                updateWorkOrderInDataContainer(wo);

                if (wo.getAllWorkOrderLines() != null) {

                    if (wo.getDeliverFrom() == 2L) {
                        itWOL = wo.getAllWorkOrderLines().iterator();
                        proxyPL.setNoOfSubunitsBar(wo.getAllWorkOrderLines().size());
                        while (itWOL.hasNext()) {
                            proxyPL.setMessage("\n" + resWO.getString("msgRecalculateWOR") + " " + wo.getWorkOrderNumber() + " " +
                                    resWO.getString("msgCustomerLC") + " " + ((wo.getCustomer() != null) ? wo.getCustomer().getNumber() + "" : " ") + " " +
                                    resWO.getString("msgWearerLC") + " " + ((wo.getWearerEmployment() != null) ? wo.getWearerEmployment().getWearer().getWearerNumber() + "" : " ") + " " +
                                    resWO.getString("msgEmploymentLC") + " " + ((wo.getWearerEmployment() != null) ? (wo.getWearerEmployment().getSequenceNumber() + 1) + "" : " "));

                            wol = (WorkOrderLine) itWOL.next();

                            // Only the unfilled part is reserved again. Example: ordered 10 and
                            // filled 4 set the in-memory line to 6 before reserving. This method
                            // does not store the changed ordered quantity.
                            wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityFilled());
                            reserve.makeWorkOrderLineReservation(trans, wol, wo);
                            proxyPL.incrementSubUnitsBar();
                        }
                        ArrayList emblems = pdWorkOrderLineEmblem.loadAllWO(trans, wo.getID());
                        if (emblems != null && emblems.size() > 0) {
                            Iterator it2 = emblems.iterator();
                            WorkOrderLineEmblem embl = null;
                            while (it2.hasNext()) {
                                embl = (WorkOrderLineEmblem) it2.next();
                                reserve.makeWorkOrderLineEmblemReservation(trans, embl);
                            }
                        }
                    }
                }
                proxyPL.incrementBar();
            }
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            if (proxyPL != null) {
                proxyPL.setMessage(resWO.getString(" proxyPL_Message52"));
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            // endProcess is called only when a transaction was passed in.
            if (trans != null) {
                proxyPL.endProcess(getSession());
            }
        }

    }

    /**
     * Stores changes to a wearer's inactive date and quit state. The stored wearer is loaded first
     * so the new inactive date can be compared with the old one; the maximum date stands for an
     * empty inactive date. Only ServerArchipelException is caught, and it goes to the exception
     * handler. The transaction is committed only when bCommit is true.
     */
    public void updateWearer(Wearer wearer, boolean quit, Transaction trans, boolean bCommit, long webUserID) throws ServerArchipelException {
        Wearer prevWearer = new Wearer(wearer.getID());
        try {
            pdWearer.loadInfo(trans, prevWearer);
            boolean dateInactiveChanged = ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0;
            boolean dateInactiveEmpty = ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0;
            // Quitting, or changing to a real inactive date, attaches automatic flag 8 for the
            // session plant (or -1). If the flag lookup returns null, the wearer keeps its flag.
            if (quit || (dateInactiveChanged && !dateInactiveEmpty)) {
                Flag flag = AppServer.getInstance().getAutoFlag(trans, 8,
                        (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ?
                                getSession().getCurrentBusinessUnit().getPlant().getID() : -1L));
                if (flag != null) {
                    wearer.setFlag(flag);
                    wearer.setFlagStartDate(wearer.getDateInactive());
                }
            }

            if (quit) {
                try {
                    // On quit, the locker that the data layer picks for this wearer is freed, and
                    // its employment links are released for the locker's delivery point. Runtime
                    // exceptions propagate; checked ones are only logged, so a failed locker
                    // release does not stop the update.
                    long lockerID = pdLocker.getLockerToReleaseForWearer(trans, wearer.getID());
                    if (lockerID > 0) {
                        Locker locker = new Locker(lockerID);
                        pdLocker.load(trans, locker);
                        DeliveryPoint dp = locker.getDeliveryPoint();
                        pdLocker.releaseLockerOnWearerEmployment(trans, wearer.getID(), dp.getID());
                        locker.setLockerStatus((short) 1);
                        locker.setConnectedWearerEmp(null);
                        pdLocker.store(trans, locker);
                    }
                } catch (RuntimeException rex) {
                    throw rex;
                } catch (Exception ex) {
                    ExceptionHandlerServer.addToLog(ex.getMessage());
                }
            } //end if quit


            // Emptying the inactive date clears the flag. If quit is also set, the flag set above
            // is cleared again here.
            if (dateInactiveChanged && dateInactiveEmpty) {
                //if date inactive emptied, reset the flag info
                wearer.setFlag(null);
                wearer.setFlagStartDate(null);
            }
            pdWearer.checkGarmentBudgetTransaction(trans, wearer, webUserID);
            pdWearer.storeInfo(trans, wearer);
            // When the inactive date changed, employments with a garment dispenser get change
            // transactions. The distribution point and department are loaded only when not yet
            // present, and the cost center is always loaded, so the chain down to the cost center
            // is in place before the transactions are created.
            if (ABSUtil.compareSQLDates(prevWearer.getDateInactive(), wearer.getDateInactive()) != 0) {
                wearer.setChangeWearerGD(true);
                pdWearerEmployment.setWearer(wearer);
                for (Iterator it = wearer.getWearerEmployments().iterator(); it.hasNext(); ) {
                    WearerEmployment we = (WearerEmployment) it.next();
                    if (we.getGarmentDispenser() != null) {
                        if (we.getDistributionPoint().getDepartment() == null)
                            pdDistributionPoint.loadInfo(trans, we.getDistributionPoint());
                        if (we.getDistributionPoint().getDepartment().getCostCenter() == null)
                            pdDepartment.loadInfo(trans, we.getDistributionPoint().getDepartment());
                        pdCostCenter.loadInfo(trans, we.getDistributionPoint().getDepartment().getCostCenter());
                        pdWearerEmployment.createGDTransactionsForChangeWearer(trans, we);
                    }
                }
            }
            // The end dates of all the wearer's inventories follow the inactive date, whether or
            // not it changed.
            pdWearerInventory.updateWearerInventoriesEndDate(trans, wearer.getID(), wearer.getDateInactive());
            if (bCommit) {
                trans.commit();
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Approves work orders one at a time. It commits after each approved one and rolls back after
     * each rejected one, so earlier approvals stay committed even if a later one fails. The target
     * status is WO 30 for deliverFrom 8; otherwise it is WO 10, with a reservation helper.
     * Settings and module flags are read once for the whole batch. A cancel request rolls back
     * silently; any other exception rolls back, reports an error and goes to the exception
     * handler.
     */
    public void approveWorkOrders(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList<WorkOrder> workOrders,
                                  long deliverFrom, int startRent, long lstartRentDate, ReasonCode reasonCode,
                                  boolean salesPriceDefined, double discount, boolean generatePO,
                                  boolean skipReasonCode) throws ServerArchipelException {

        Date startRentDate = ABSUtil.fromLongToDate(lstartRentDate);

        Status status = null;
        ReserveProductSizeGradeOnStock reserve = null;
        try {
            if (deliverFrom == 8L) {
                status = new Status(AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
                status.setCode("30");
            } else {
                status = new Status(AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale()));
                status.setCode("10");
                reserve = new ReserveProductSizeGradeOnStock(getSession());
            }
            // A missing AUTOMPROCINTPO setting is logged and treated as 0, which turns off
            // automatic purchase order confirmation.
            int useAutomProcIntPO = 0;
            try {
                useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "AUTOMPROCINTPO");
            }
            boolean hasExtendedCustomerService = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
            int numberOfWOsApproved = 0;
            IPricesPDHelper pdPrices = new PricesPDHelper();
            for (WorkOrder wo : workOrders) {
                boolean woApproved = approveOneWorkOrder(trans, proxyPL, wo,
                        deliverFrom,
                        startRent,
                        reasonCode,
                        salesPriceDefined,
                        discount,
                        generatePO,
                        skipReasonCode,
                        startRentDate,
                        status,
                        reserve,
                        useAutomProcIntPO,
                        pdPrices,
                        hasExtendedCustomerService
                );
                if (woApproved) {
                    proxyPL.setMessage(getResourceBundle().getString("msgWOApproved") +
                            " " + wo.getWorkOrderNumber());
                    numberOfWOsApproved++;
                    trans.commit();
                } else {
                    trans.rollback();
                }
            }
            proxyPL.setMessage("<" + numberOfWOsApproved + "> " +
                    getResourceBundle().getString("msgNoOfWOsApproved"));
        } catch (ProcessCancelledException pce) {
            if (trans != null) {
                trans.rollback();
            }
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " " +ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Approves one work order inside the caller's transaction and returns whether it may be
     * committed. The row is locked before it is loaded, and only status 05 can be approved. The
     * method then sets the approval values, stores the work order and updates its lines
     * (reservations, reason code, fills, prices, expected dates). After that it handles back
     * orders and emblem reservations, and for origin 8 it can confirm the generated purchase
     * order. The progress bar advances once per work order, including on rejection.
     */
    private boolean approveOneWorkOrder(Transaction trans, ProxyCallbackProgressListener proxyPL, WorkOrder wo,
            long deliverFrom, int startRent, ReasonCode reasonCode, boolean salesPriceDefined, double discount,
            boolean generatePO, boolean skipReasonCode, Date startRentDate, Status status,
            ReserveProductSizeGradeOnStock reserve, int useAutomProcIntPO, IPricesPDHelper pdPrices,
            boolean hasExtendedCustomerService) throws ServerArchipelException {
        boolean woApproved = true;
        boolean hasADVANCEDPURCHASING = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");

        try {

            // The caller's expected complete date is read before the lock and load, so it can be
            // put back afterwards.
            Date expectedCompleteDate = wo.getExpectedCompleteDate();

            pdWorkOrder.lockAndGetUpdateInfo(trans, wo);

            pdWorkOrder.loadInfo(trans, wo);

            // Any status other than 05 stops the approval. Returning false makes the caller roll
            // back, which ends this transaction's work including the lock.
            if (wo.getStatus().getID()
                    != AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale())) {
                proxyPL.setErrorMessage(wo.getWorkOrderNumber() + " "
                        + getResourceBundle().getString("msgAlreadyApproved"));
                proxyPL.incrementBar();
                return false;
            }

            // set the values
            if (deliverFrom == 8L) {
                // deliverFrom 8 is stored as 2 and completes the work order today; its lines are
                // filled below. Start rent, price and reason code values are set only for the
                // other delivery modes.
                wo.setDeliverFrom(2L);
                wo.setCompletionDate(new Date(System.currentTimeMillis()));
            } else {
                wo.setDeliverFrom(deliverFrom);
                wo.setStartRentFrom(startRent);
                wo.setStartRentDate(startRentDate);
                wo.setSalesPriceDefined(salesPriceDefined);
                if (!skipReasonCode && reasonCode != null) {
                    wo.setReasonCode(reasonCode);
                }
            }
            wo.setStatus(status);
            wo.setApprovalUser(getSession().getSysUserProfile());
            wo.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));

            // keep the expected complete date the work order had before reloading
            if (!hasExtendedCustomerService && expectedCompleteDate != null) {

                // Without extended customer service, the caller's date is put back. With it, the
                // dates are recalculated from the lines below.
                wo.setExpectedCompleteDate(expectedCompleteDate);

            }

            pdWorkOrder.store(trans, wo);

            // The rentarticle type and the stockroom type are necessary for reservations of the emblems.
            // We also need to make reservations, so it's possible the load the workorderlines.
            if (generatePO) {
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, wo.getID(), true, true));
            } else {
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, wo.getID()));
            }
            // The start rent date is copied only to lines that have none, and only when
            // DETERMINESTARTRENT for the session plant is 0 or 2. The lines change in memory and
            // are stored only if another update below marks them changed.
            if (deliverFrom != 8L && startRentDate != null) {
                int determineStartRent = AppServer.getInstance().getIntSettingValue(
                        getSession().getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT");
                wo.getAllWorkOrderLines().stream().forEach((wol1) -> {
                    if ((determineStartRent == 0
                            || determineStartRent == 2)
                            && wol1.getStartRentDate() == null) {
                        wol1.setStartRentDate(startRentDate);
                    }
                });
            }
            // For origin 8 with advanced purchasing, soft back order allocations are removed
            // before the lines are processed.
            if (hasADVANCEDPURCHASING == true && wo.getOrigin() == 8) {
                BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
                backOrderProcessing.deleteBackOrderAllocationsSoftlyReservedForWorkOrder(trans, wo.getID());
            }
            if (wo.getAllWorkOrderLines() != null) {
                ProductListPerCustomer plpc = null;
                GenericPrice gPrice = null;
                ArrayList sPriceLists = null;
                // Sales prices come from active price lists of billing method 4 on the needed
                // date. A single ProductListPerCustomer is reused as the lookup key, with product
                // and size replaced per line. If no price list is found, the key gets no billing
                // method or customer.
                if (deliverFrom != 8L
                        && salesPriceDefined) {
                    plpc = new ProductListPerCustomer();
                    sPriceLists = pdPrices.getAllActivePriceLists(trans,
                            wo.getCustomer(), 4, wo.getNeededDate(), true);
                    if (sPriceLists != null) {
                        plpc.setBillingMethod(4);
                        plpc.setCustomerID(wo.getCustomer().getID());
                    }
                }
                long stockRoomID = -1, customerID = -1, wearerID = -1, businessUnitID = -1, departmentID = -1, lminimumFutureDate = -999;
                int customerType = 0;
                boolean woChanged = false;
                // With extended customer service, these values are resolved once per work order
                // and shared by every line's date calculation: stock room, customer, wearer,
                // business unit, department, today's date and customer type. The department comes
                // from the distribution point when there is one, otherwise from the wearer
                // employment. Customer type is 1 for origin 8 and 0 otherwise, and values not
                // found stay -1.
                if (hasExtendedCustomerService) {
                    stockRoomID = wo.getProcessingStockRoom().getID();
                    customerID = wo.getCustomer() != null ? wo.getCustomer().getID() : -1;

                    if (wo.getWearerEmployment() != null) {

                        Wearer wearer = pdWearer.getWearerInfoFromWearerEmployment(trans, wo.getWearerEmployment().getID());
                        if (wearer != null) {
                            wearerID = wearer.getID();
                        }
                    }

                    businessUnitID = wo.getBusinessUnit().getID();
                    if (wo.getDistributionPoint() != null) {
                        Department department = pdDepartment.getDepartmentForCustomerDistributionPoint(trans, customerID, wo.getDistributionPoint().getID(), false);
                        if (department != null) {
                            departmentID = department.getID();
                        }
                    } else if (wo.getWearerEmployment() != null) {
                        departmentID = pdDepartment.getDepartmentIDForWearerEmployment(trans, wo.getWearerEmployment().getID());
                    }
                    lminimumFutureDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
                    customerType = wo.getOrigin() == 8 ? 1 : 0;
                }
                for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
                    // For stock deliveries each line is reserved first. An out-of-service error
                    // marks the work order rejected and skips the line. Later lines are still
                    // reserved, but none of their updates are applied once woApproved is false.
                    if (deliverFrom == 2L) {
                        try {
                            reserve.makeWorkOrderLineReservation(trans, wol, wo);
                        } catch (OutOfServiceException ex) {
                            proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " "
                                    + wo.getWorkOrderNumber() + " " + ex.getMessage());
                            woApproved = false;
                            continue;
                        }
                    }
                    if (woApproved) {
                        boolean updatedWol = false;
                        // update workorderline
                        if (!skipReasonCode && reasonCode != null) {
                            wol.setReasonCode(reasonCode);
                            updatedWol = true;
                        }
                        // deliverFrom 8 fills every line completely, with the work order's
                        // completion date: filled = ordered - cancelled, e.g. 6 - 1 = 5.
                        if (deliverFrom == 8L) {
                            wol.setQuantityFilled(wol.getQuantityOrdered() - wol.getQuantityCancelled());
                            wol.setCompletionDate(wo.getCompletionDate());
                            updatedWol = true;
                        }
                        if (deliverFrom != 8L
                                && salesPriceDefined) {
                            plpc.setProduct(wol.getProduct());
                            plpc.setSizeDefinition(wol.getSizeDefinition());
                            gPrice = pdPrices.findPrice(trans,
                                    4, sPriceLists, plpc,
                                    wo.getNeededDate());
                            // When no price is found the line keeps its sales price, but the
                            // discount is set in either case.
                            if (gPrice != null) {
                                wol.setSalesPrice(gPrice.getPrice());
                            }
                            wol.setDiscount(discount);
                            updatedWol = true;
                        }
                        // set wol expected dates
                        if (hasExtendedCustomerService) {

                            long productID = wol.getProduct().getID();
                            int prewash = wol.getPrewash();
                            // typeOfMerchandise is forced to 1 for origin 6. A processing business
                            // unit is determined only for prewash 1: from the work order for
                            // origin 9, otherwise from the wearer inventory.
                            int typeOfMerchandise = wo.getOrigin() == 6 ? 1 : wol.getProduct().getTypeOfMerchandise();
                            long processingBusinessUnitID = -1;

                            if (prewash == 1) {
                                processingBusinessUnitID = wo.getOrigin() == 9 ? businessUnitID : pdWearerInventory.getProcessingBUForWI(trans, productID, customerID);
                            }

                            ExpectedDeliveryDateHelper expectedDeliveryDateHelper = new ExpectedDeliveryDateHelper(getSession());
                            DTOWorkOrderDelivery dto = null;

                            // Each date calculation handles its own failure, so one failing stops
                            // neither the other nor the line.
                            try {
                                dto = expectedDeliveryDateHelper.calculateExpectedDeliveryDateForExtendedCustomerService(trans, stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate, false, processingBusinessUnitID, prewash, departmentID, typeOfMerchandise, customerType);
                                if (dto.getDefaultDeliveryDate() != null) {
                                    wol.setExpectedDate(dto.getDefaultDeliveryDate());
                                    updatedWol = true;
                                }

                            } catch (ServerArchipelException se) {

                                ExceptionHandlerServer.handle(se);
                            }

                            try {

                                dto = expectedDeliveryDateHelper.calculateInternalShippingDateForExtendedCustomerService(trans, stockRoomID, customerID, businessUnitID, lminimumFutureDate, prewash, processingBusinessUnitID);
                                wol.setInternalShippingDate(dto.getDefaultDeliveryDate());
                                updatedWol = true;
                            } catch (ServerArchipelException se) {
                                ExceptionHandlerServer.handle(se);
                            }

                            // The work order keeps the latest line date, and the maximum date
                            // means unset. Example: an unset work order and a line on the 5th give
                            // the 5th. A later line on the 3rd leaves the 5th, and a line without
                            // a date changes nothing.
                            if (ABSUtil.compareSQLDates(wol.getExpectedDate(), ABSUtil.getABSMaxDate()) != 0 && (ABSUtil.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate()) > 0
                                    || ABSUtil.compareSQLDates(wo.getExpectedCompleteDate(), ABSUtil.getABSMaxDate()) == 0)) {
                                wo.setExpectedCompleteDate(wol.getExpectedDate());
                                woChanged = true;
                            }

                            // The internal shipping date follows the same latest-date rule.
                            if (ABSUtil.compareSQLDates(wol.getInternalShippingDate(), ABSUtil.getABSMaxDate()) != 0
                                    && (ABSUtil.compareSQLDates(wol.getInternalShippingDate(), wo.getInternalShippingDate()) > 0
                                    || ABSUtil.compareSQLDates(wo.getInternalShippingDate(), ABSUtil.getABSMaxDate()) == 0)) {
                                wo.setInternalShippingDate(wol.getInternalShippingDate());

                                woChanged = true;
                            }

                        }

                        // A failing line store is only logged and does not reject the work order.
                        if (updatedWol) {
                            try {
                                // just log the error, that's usually good enough
                                pdWorkOrderLine.storeInfo(trans, wol);
                            } catch (Exception e) {
                                ExceptionHandlerServer.handleWithLogOnly(e, "");
                            }
                        }
                    }
                }
                // The work order is stored a second time only when a line moved its expected date
                // or internal shipping date.
                if (woChanged) {
                    pdWorkOrder.storeInfo(trans, wo);
                }

            }

            // Direct-issue approvals (deliverFrom 1) with advanced purchasing create back orders
            // for each line's open quantity.
            if (wo.getAllWorkOrderLines() != null && deliverFrom == 1L
                    && hasADVANCEDPURCHASING == true) {
                processBackOrdersForDirectPO(trans, wo);
            }

            // Emblems are reserved only when a reservation helper exists, which is every mode
            // except deliverFrom 8. An out-of-service error rejects the work order, but the
            // remaining emblems are still tried.
            ArrayList<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(trans, wo.getID());
            if (reserve != null && emblems != null && emblems.size() > 0) {
                for (WorkOrderLineEmblem embl : emblems) {
                    try {
                        reserve.makeWorkOrderLineEmblemReservation(trans, embl);
                    } catch (OutOfServiceException ex) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " "
                                + wo.getWorkOrderNumber() + " " + ex.getMessage());
                        woApproved = false;
                    }
                }
            }
        } catch (Exception ex) {
            // Other exceptions are reported and logged only. woApproved keeps the value it had,
            // and the caller commits or rolls back from it.
            proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " " + wo.getWorkOrderNumber()
                    + " " + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        proxyPL.incrementBar();
        // With AUTOMPROCINTPO above 0, an approved origin 8 work order confirms its generated
        // purchase order, using the work order's confirmed delivery date.
        if (woApproved && wo.getOrigin() == 8
                && useAutomProcIntPO > 0) {
            PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(trans, wo);

            pdPurchaseOrderHeader.load(trans, po);
            po.setConfirmDate(wo.getConfirmedDeliveryDateDummy());
            confirmPurchaseOrder(trans, po);
        }
        return woApproved;
    }

    /**
     * Creates back orders for each line of a direct-issue work order. The business unit comes from
     * the work order or the session. Stock room priority follows the plant setting but is off for
     * origins 8 and 9. For each line, the purchase stock room is chosen among the reservation
     * stock rooms and the customer-independent reservation per grade is found for product, size
     * and requested grade. The back order is then processed for ordered minus cancelled, e.g. 10 -
     * 2 = 8. Exceptions go to the exception handler.
     */
    public void processBackOrdersForDirectPO(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
        Iterator<WorkOrderLine> I = wo.getAllWorkOrderLines().iterator();
        try {
            while (I.hasNext()) {
                WorkOrderLine wol = I.next();

                long buID = -1;
                if (wo != null && wo.getBusinessUnit() != null) {
                    buID = wo.getBusinessUnit().getID();
                } else {
                    buID = getSession().getCurrentBusinessUnit().getID();
                }

                boolean useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
                if (wo.getOrigin() == 8
                        || wo.getOrigin() == 9) {
                    useStockRoomPriority = false;
                }

                ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(trans, wo, wol);
                StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(trans, stockrooms, false, wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1, useStockRoomPriority, buID);
                StockReservationPerGrade srg = reserve.getSRGForReservation(trans, purchaseStockroom.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1, wol.getRequestedGrade().getID());
                BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
                backOrderProcessing.processBackOrderWOL(trans, wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled(), wol.getRequestedGrade());
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

    }

    /**
     * Confirm a PurchaseOrder, all the lines are confirmed
     *
     * @param po The POH to be confirmed
     * @param trans
     * @throws ServerArchipelException
     */
    public void confirmPurchaseOrder(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
        // A purchase order in status 20 with a confirm date moves to 25, with the session user as
        // confirmer. Line confirmation below also runs for any other status once a confirm date is
        // set.
        boolean updateLines = false;
        if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())
                && ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0) {
            long statusID = AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
            po.setStatus(new Status(statusID));
            po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
            updateLines = true;
        }
        // The previous confirm date is read before the header is stored, so lines can be compared
        // with the date they were confirmed under.
        Date oldConfirmDate = pdPurchaseOrderHeader.getConfirmDateForPurchaseOrder(trans, po.getID());
        pdPurchaseOrderHeader.storeInfo(trans, po);
        // With advanced purchasing, the header confirmation record is updated with now, the user
        // and the confirm date, or created when missing.
        if (hasModuleAdvancedPurchasing()) {

            POHeaderConfirmation pohc = pdPOHeaderConfirmation.getConfirmationForPOH(trans, po.getID());
            if (pohc != null) {
                pohc.setConfirmationTimestamp(new Date(System.currentTimeMillis()));
                pohc.setConfirmationUserID(getSession().getSysUserProfile().getID());
                pohc.setConfirmedDeliveryDate(po.getConfirmDate());
                pdPOHeaderConfirmation.store(trans, pohc);
            } else {

                pdPOHeaderConfirmation.createConfirmationForPO(trans, po);
            }

        }

        updateLines = updateLines
                || ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0;
        if (updateLines) {
            ArrayList lines = po.getAllPurchaseOrderLines();
            if (lines != null) {
                ExpectedDeliveryDateHelper expectedDeliveryDateHelper = new ExpectedDeliveryDateHelper(getSession());
                Iterator I = lines.iterator();
                while (I.hasNext()) {
                    PurchaseOrderLine pol = (PurchaseOrderLine) I.next();
                    // lines that already carry their own confirmed date are left alone
                    if (!((ABSUtil.compareSQLDates(pol
                            .getConfirmedDate(), ABSUtil.getABSMaxDate()) != 0)
                            && (ABSUtil.compareSQLDates(pol.getConfirmedDate(),
                                    oldConfirmDate) != 0 || ABSUtil.compareSQLDates(oldConfirmDate,
                                            ABSUtil.getABSMaxDate()) == 0))) {
                        // A line is left alone only if it has its own confirmed date and that date
                        // differs from the previous header date, or the header had none. Example
                        // with an old header date on the 1st: a line confirmed on the 1st is
                        // updated to the new date, while a line confirmed on the 3rd is kept.
                        if (!hasModuleAdvancedPurchasing()) {
                            pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled());
                        } else {

                            // With advanced purchasing, the confirmed quantity is set to the still
                            // unconfirmed rest and a line confirmation is recorded. Example:
                            // ordered 10, cancelled 2 and confirmed 3 leave a rest of 5, so
                            // confirmed becomes 5. Without the module, confirmed is simply ordered
                            // minus cancelled, here 8.
                            int solvingQuantity = pol.getQuantityOrdered() - pol.getQuantityCancelled()
                                    - pol.getQuantityConfirmed();
                            if (solvingQuantity > 0) {
                                pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled()
                                        - pol.getQuantityConfirmed());
                                pdPOLineConfirmation.createConfirmationForPOL(trans, pol);
                            }
                        }
                        pol.setConfirmationUser_id(getSession().getSysUserProfile().getID());
                        pol.setConfirmedDate(po.getConfirmDate());

                        // Expected dates are recalculated before the line is stored, so the stored
                        // line carries them.
                        expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmation(trans, pol);

                        pdPurchaseOrderLine.store(trans, pol);
                    }
                }
            }
        }
    }

    /**
     * Confirms a purchase order either completely, through confirmPurchaseOrder, or partially from
     * its line confirmations. In a partial confirmation with at least one line confirmation,
     * status 20 moves to 25 with the latest confirmation date and each line's expected date is
     * updated. With no line confirmations, an order in status 25 is unconfirmed again. Other
     * combinations of status and confirmations change nothing.
     */
    public void confirmPurchaseOrderAdvancedPurchasing(Transaction trans, PurchaseOrderHeader po, boolean completeConfirmation) throws ServerArchipelException {
        if (completeConfirmation) {
            confirmPurchaseOrder(trans, po);
        } else {
            Date maxConfirmationDate = pdPOLineConfirmation.getPurchaseOrderLineConfirmationMaxDateForPO(trans, po.getID());
            if (maxConfirmationDate != null) {
                if (po.getStatus().getID()
                        == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())) {
                    long statusID = AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
                    po.setStatus(new Status(statusID));
                    po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
                    po.setConfirmDate(maxConfirmationDate);
                    pdPurchaseOrderHeader.storeInfo(trans, po);
                    ArrayList lines = po.getAllPurchaseOrderLines();
                    if (lines != null) {
                        ExpectedDeliveryDateHelper expectedDeliveryDateHelper = new ExpectedDeliveryDateHelper(getSession());
                        Iterator I = lines.iterator();
                        while (I.hasNext()) {
                            PurchaseOrderLine pol = (PurchaseOrderLine) I.next();
                            expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmationAdvancedPurchasing(trans, pol);
                        }
                    }
                }

            } else {
                if (po.getStatus().getID()
                        == AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale())) {
                    PurchaseOrderProcessing purchaseOrderProcessing = new PurchaseOrderProcessing();
                    purchaseOrderProcessing.unconfirmPurchaseOrder(trans, po);
                }

            }
        }
    }

    /**
     * Check whether the wearer inventory is complete for the given wearer
     * employment and wearer function
     *
     * @param trans a transaction
     * @param wearerEmpID the wearerEmploymentID
     * @param wearerFunctionID the wearerFunctionID
     * @return true if the wearer inventory for the wearer function is complete
     *
     * @throws ServerArchipelException
     */
    public boolean isWearerInventoryWFComplete(Transaction trans, long wearerEmpID, long wearerFunctionID) throws ServerArchipelException {
        return pdWearerInventory.isWearerInventoryWFComplete(trans, wearerEmpID, wearerFunctionID);
    }

	/**
	 * Check if another PurchaseOrderLine with the same criteria exists, returns its ID or -1
	 */
	@SuppressWarnings({ "unchecked" })
	public long existsPOL(Transaction trans, PurchaseOrderLine pol) throws ServerArchipelException {

		// Candidate duplicates share header, product, size, requested grade and unique-item flag
		// with pol. The first row returned is taken.
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("purchaseOrderHeader", 1, Long.valueOf(pol.getPurchaseOrderHeader().getID()), 9);
		sc.addCondition("product", 1, Long.valueOf(pol.getProduct().getID()), 9);
		sc.addCondition("sizeDefinition", 1, Long.valueOf(pol.getSizeDefinition().getID()), 9);
		sc.addCondition("requestedgrade_id", 1, Long.valueOf(pol.getQualityGrade().getID()), 9);
		sc.addCondition("uniqueitem", 1, ((pol.isUniqueitem()) ? "Y" : "N"), 9);
		sc.addCondition("purchaseorderline_id", 2, Long.valueOf(pol.getID()), 9);

		boolean hasAdvancedPurchasing = false;

		try {
			hasAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception ex) {
			hasAdvancedPurchasing = false;
		}

		// With advanced purchasing, the prewash flag and the modifications must match as well. A
		// modification that is null on pol adds no condition, so lines with any value in that slot
		// can match.
		if (hasAdvancedPurchasing) {

			sc.addCondition("prewashbysupplier", 1, Integer.valueOf(pol.getPrewashBySupplier()), 9);
			if (pol.getModification1() != null) {
				sc.addCondition("modification1", 1, Long.valueOf(pol.getModification1().getID()), 9);
			}
			if (pol.getModification2() != null) {
				sc.addCondition("modification2", 1, Long.valueOf(pol.getModification2().getID()), 9);
			}
			if (pol.getModification3() != null) {
				sc.addCondition("modification3", 1, Long.valueOf(pol.getModification3().getID()), 9);
			}
		}
		// Query errors go to the exception handler, and the method then falls through to -1.
		try {
			ArrayList<PurchaseOrderLine> polList = (ArrayList<PurchaseOrderLine>) pdPurchaseOrderLine.getCollection(trans, sc);
			if (polList != null && polList.size() > 0) {
				PurchaseOrderLine returnedPOL = polList.get(0);
				return returnedPOL.getID();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return -1;
	}

	/**
	 * Called when a ConfirmMountingOrder is performed Create one PackingNote and
	 * the necessary PackingNoteLines for a given workOrder
	 * 
	 * @param trans
	 * @param mountingDate
	 * @param wo
	 * @param invoiceBusinessUnitID
	 * @param stdDeliv
	 * @throws Exception
	 */
	public void createPackingNoteAndDeliveryHistoriesForConfirmMountingOrder(Transaction trans, Date mountingDate, WorkOrder wo, long invoiceBusinessUnitID,
			StandardDelivery stdDeliv) throws Exception {

		// Both settings are read once. CREATEPNLINEPERDELSCHEME decides whether delivery schemes
		// are also loaded for products that are not straight even. PICKUPSTREVENATTEMPSTOP decides
		// whether a straight even return may be flagged as falling in a yearly stop.
		boolean createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
		int pickupStrEvenAtTempStop = AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
		// init fields of PackingNote, these will be valid for all
		// PackingNoteLines
		PackingNote pn = new PackingNote();
		// The note number comes from a counter for the session business unit code. Production,
		// delivery and original dates are all the mounting date.
		pn.setNoteNumber(pdPackingNote.getNoteNumber(trans, getSession().getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(mountingDate);
		pn.setDeliveryDate(mountingDate);
		pn.setOriginalDate(mountingDate);

		// packing note status
		pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale())));
		pn.setDistributionPoint(wo.getDistributionPoint());
		pn.setDeliveryPoint(wo.getDistributionPoint().getDeliveryPoint());
		pn.setPlantDepartment(stdDeliv.getPlantDepartment());
		pn.setTransportArticle(stdDeliv.getTransportArticle());
		pn.setSequenceNumber(stdDeliv.getSequenceNumber());
		pn.setOccupancy(wo.getDepartment().getOccupancy());

		pn.setEmployee(null);
		pn.setProcessBU(getSession().getCurrentBusinessUnit());
		pn.setInvoiceBU(new BusinessUnit(invoiceBusinessUnitID));

		pn.setRoute(wo.getRoute());
		pn.setDeadline(new Time(mountingDate.getTime()));
		pn.setRemark(wo.getDistributionPoint().getRemarkOnDeliveryNote(mountingDate));
		pn.setDeliveryRemark(false);
		pn.setOrigin(10);
		pn.setRouteControl(wo.getRouteControl());
		pn.setConsignmentNoteID(-1);
		pn.setStraightEvenReturn(false);
		pn.setShowOnInvoiceAppendix(false);
		pn.setStop(wo.getStop());

		if (logger.isInfoEnabled()) {
			logger.info("create apcking note with number " + pn.getNoteNumber());
		}
		// The packing note is created before any line, so lines can reference it. It is stored
		// again if a line with delivery schemes marks it straight even.
		pdPackingNote.create(trans, pn);
		boolean pnUpdatedForStraightEvenReturn = false;
		if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
			boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
			PackingNoteLine pnl = null;
			PackingNoteLinePerDelScheme pnlds = null;
			PnLinePerDelSchemeNonSee pnldsNonSee = null;
			WorkOrderLine wol = null;
			PlantProductSettings pps = null;
			PlantProductSizeSettings ppss = null;
			int productSizeBundleSize = 0;
			ProductListPerCustomer plpc = null;
			long prevProductID = -1;
			long prevSizeID = -1;
			long prevFinMethID = -1;
			boolean isActivePLPC = false;
			DeliverySchemeProcedures dsProcedures = new DeliverySchemeProcedures();
			ArrayList<StandardDeliveryLine> deliveryschemes = null;
			pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
			Iterator<WorkOrderLine> it = wo.getAllWorkOrderLines().iterator();
			while (it.hasNext()) {
				wol = it.next();

				// HISTORY RECORDING
				isActivePLPC = true;

				// Get the plpc for the current product, size, finishing method
				// and order date
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, mountingDate, wo.getCustomer().getID(), wol.getProduct().getID(),
						wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				// Without an active entry on the mounting date, an entry is searched for without a
				// date. isActivePLPC records which kind was found, and later decides the piece
				// weight in the delivery history. If neither is found, reason 2 is thrown with the
				// work order number and the line's codes.
				if (plpc == null) {
					if (logger.isInfoEnabled()) {
						logger.info("active plpc not found, loog for inactive plpc");
					}
					isActivePLPC = false;
					// a null date searches without date restriction
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, null,
							wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
				}
				if (plpc == null) {
					throw new ConfirmMountingOrderException("", "", 2, wo.getWorkOrderNumber(),
							wol.getProduct().getCode(), wol.getSizeDefinition().getCode(), wol.getFinishingMethod().getCode());
				}

				// do not bother bill sales items in a straightevenexchange unless
				// that item has a matordering info with logoMat = Y
				if (wol.isSalesItem()) {
					// Sales items are skipped unless their entry is a straight even exchange with
					// a logo mat in its mat ordering info. A skipped line gets no packing note
					// line, history or inventory adjustment.
					if (plpc.isStraightEvenExchange() && pdMatOrderingInfo.isLogoMat(trans, plpc.getID()) == true) {
						// keep processing this line
					} else {
						continue;
					}
				}

				if (logger.isInfoEnabled()) {
					logger.info("processing wol.id " + wol.getID() + ", wol.getQtyFirstDelivery()=" + wol.getQtyFirstDelivery()); 
				}

				// Settings are cached per product, size and finishing method. Consecutive lines
				// with the same combination reuse the delivery schemes, plant product settings and
				// bundle size from the previous lookup.
				if (prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID()
						|| prevFinMethID != wol.getFinishingMethod().getID()) {
					if (logger.isInfoEnabled()) {
						logger.info("prod/size/finMeth changed look for plpc ");
					}
					if (logger.isInfoEnabled()) {
						logger.info("found PLPC with ID " + plpc.getID() + ", billingMethod:" + plpc.getBillingMethod() + ", ChargeWashesOnlyForCOG:"
								+ plpc.getChargeWashesOnlyForCOG() + ", ChargeRentInactiveSeason:" + plpc.isChargeRentInactiveSeason() + ", seasonType ID:"
								+ (plpc.getSeasonType() == null ? -1 : plpc.getSeasonType().getID()) + "");
					}
					// load delivery schemes
					if (plpc.isStraightEvenExchange() || createPnlLinePerDelScheme) {
						deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(trans, plpc.getID());
					}

					if (prevProductID != wol.getProduct().getID()) {
						if (logger.isInfoEnabled()) {
							logger.info("look for PlantProductSettings for product ID " + wol.getProduct().getID());
						}
						pps = pdPlantProductSettings.getUnique(trans, getSession().getCurrentBusinessUnit().getPlant().getID(), wol.getProduct().getID());
					}
					// Size settings are looked up only when the entry has no custom bundle size.
					// If they give no packing amount, the product size bundle size is read as a
					// fallback.
					if ((prevProductID != wol.getProduct().getID() || prevSizeID != wol.getSizeDefinition().getID()) && plpc.getCustomBundleSize() <= 0) {
						if (logger.isInfoEnabled()) {
							logger.info("look for PlantProductSizeSettings for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
						}
						ppss = pdPlantProductSizeSettings.getUnique(trans, getSession().getCurrentBusinessUnit().getPlant().getID(),
								wol.getProduct().getID(), wol.getSizeDefinition().getID());
						if (ppss == null || ppss.getPackingAmount() == null) {
							if (logger.isInfoEnabled()) {
								logger.info("look for ProductSize for product/size " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID());
							}
							productSizeBundleSize = pdProductSize.getBundleSize(trans, wol.getProduct().getID(), wol.getSizeDefinition().getID());
						}
					}
					prevProductID = wol.getProduct().getID();
					prevSizeID = wol.getSizeDefinition().getID();
					prevFinMethID = wol.getFinishingMethod().getID();
				}
				pnl = new PackingNoteLine();
				pnl.setDbFlag('I');
				pnl.setPackingNote(pn);
				pnl.setMountingOrderLine(wol);
				pnl.setProduct(wol.getProduct());
				// The plant's packing sequence takes precedence over the product's.
				if (pps != null && pps.getPackingSequence() != null) {
					pnl.setPackingSequence(pps.getPackingSequence());
				} else {
					pnl.setPackingSequence(wol.getProduct().getPackingSequence());
				}
				pnl.setStandardAmount(0);
				pnl.setVariationAmount(0);
				pnl.setFinishingMethod(wol.getFinishingMethod());
				// Mounting lines deliver the mounted quantity. Standard, variation and
				// to-be-delivered amounts are 0, so the history records no shortage for them.
				pnl.setDeliveredAmount(wol.getQtyMounted());
				pnl.setNoChargeFirstIssue(0);
				pnl.setNoChargeFirstIssueCog(0);
				pnl.setNoChargeActiveSeason(0);

				// Customer-owned goods count as COG delivery when the entry charges washes only
				// for COG (values 1 or 3) and its billing method is 1, 3 or 5, or 4 for
				// merchandise types 1 and 2. Otherwise the COG quantity is 0.
				if (wo.isCustomerOwned()
						&& (plpc.getChargeWashesOnlyForCOG() == 1 || plpc.getChargeWashesOnlyForCOG() == 3)
						&& ((plpc.getBillingMethod() == 1 || plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 5
										|| (plpc.getBillingMethod() == 4 && (wol.getProduct().getTypeOfMerchandise() == 1
												|| wol.getProduct().getTypeOfMerchandise() == 2))))) {
					pnl.setDeliveredCogQty(wol.getQtyMounted());
				} else {
					pnl.setDeliveredCogQty(0);
				}
				pnl.setPrice(null);
				pnl.setPriceCOG(null);

				pnl.setDiscount((byte) 0);
				pnl.setSizeDefinition(wol.getSizeDefinition());
				pnl.setLocation(null);
				pnl.setRemarkForPackingInstructions(null);
				pnl.setToBeDeliveredAmount(0);
				pnl.setCustomDesc(plpc.getCustomDescription());
				pnl.setCustomCode(plpc.getCustomCode());
				pnl.setAutoReplacementQty(0);
				pnl.setReplacementQty(0);
				pnl.setUpdateRentQty(0);
				pnl.setAdjustmentReason(null);
				pnl.setOrigin(10);
				// Bundle size order of precedence: a custom size above 0, then the plant size
				// packing amount, then the product size bundle size above 0, then the product's
				// packing amount. Example: custom 0, no size settings and product size 12 give 12.
				if (plpc.getCustomBundleSize() > 0) {
					pnl.setBundleQty(plpc.getCustomBundleSize());
				} else {
					if (ppss != null && ppss.getPackingAmount() != null) {
						pnl.setBundleQty(ppss.getPackingAmount().intValue());
					} else {
						if (productSizeBundleSize > 0) {
							pnl.setBundleQty(productSizeBundleSize);
						} else {
							pnl.setBundleQty(wol.getProduct().getPackingAmount());
						}
					}
				}
				pnl.setScannedBundles(0);

				if (logger.isInfoEnabled()) {
					logger.info("create PackingNoteLine for prod/size/finmeth id: " + wol.getProduct().getID() + "/" + wol.getSizeDefinition().getID() + "/"
							+ wol.getFinishingMethod().getID()); 
				}
				// add the delivery schemes to the packing note line
				deliveryService.createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn);
				// Both calls can attach delivery scheme lines to pnl, depending on the entry and
				// on CREATEPNLINEPERDELSCHEME. They run before the line is created and before the
				// straight-even check below, which reads the schemes they attached.
				deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelScheme, deliveryschemes, plpc, pnl, pn);

				// mark the packing note as straight even once a line has delivery schemes
				if (pnl.getAllDeliverySchemes() != null && pnl.getAllDeliverySchemes().size() > 0
						&& !pnUpdatedForStraightEvenReturn) {
					// The header is stored only for the first such line;
					// pnUpdatedForStraightEvenReturn prevents repeated stores.
					pn.setStraightEvenReturn(true);
					pdPackingNote.storeInfo(trans, pn);
					pnUpdatedForStraightEvenReturn = true;
				}
				pnl.setID(pdPackingNoteLine.create(trans, pnl));
				pn.getAllPackingNoteLines().add(pnl);

				// A straight even exchange line expects at least one delivery scheme on pnl, and
				// the first scheme's delivered quantity drives the return. No return is created
				// when that quantity is 0 or less.
				if (plpc.isStraightEvenExchange()) {
					int qty = ((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes().get(0)).getDeliveredQty();
					if (qty > 0) {
						StraightEvenReturn straightevenreturn = new StraightEvenReturn();
						straightevenreturn.setProcessBusinessUnit(pn.getProcessBU());
						straightevenreturn.setDistributionPoint(pn.getDistributionPoint());
						straightevenreturn.setProduct(pnl.getProduct());
						straightevenreturn.setSizeDefinition(pnl.getSizeDefinition());
						straightevenreturn.setFinishingMethod(pnl.getFinishingMethod());
						straightevenreturn.setDeliveryScheme(((PackingNoteLinePerDelScheme) pnl.getAllDeliverySchemes()
								.get(0)).getDeliveryScheme());
						straightevenreturn.setPickUpDate(mountingDate);
						straightevenreturn.setQtyExpected(qty);
						straightevenreturn.setEndContract(false);
						// With soil count method 2 the delivered amount counts as already
						// returned; otherwise the returned quantity starts at 0.
						straightevenreturn.setQtyReturned(plpc.getSoilCountMethod() == 2 ? pnl.getDeliveredAmount() : 0);
						straightevenreturn.setPackingNoteLine(pnl);

						straightevenreturn.setStop(pn.getStop());
						straightevenreturn.setStatus(new Status(AppServer.getInstance()
								.getStatusID("SR", "10", getSession().getLocale())));

						// calc inyearlystop
						Iterator<StandardDeliveryLine> itDel = deliveryschemes.iterator();
						// The delivery schemes loaded for this combination are checked in order,
						// loading their temporary stops, until one has a yearly stop on the
						// mounting date. The flag is set only when PICKUPSTREVENATTEMPSTOP is 2 or
						// 3.
						boolean hasYearlyStop = false;
						while (itDel.hasNext()) {
							StandardDeliveryLine sdl = itDel.next();
							sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
							if (sdl.getYearWeekStop(mountingDate) != null) {
								hasYearlyStop = true;
								break;
							}
						}
						straightevenreturn.setInYearlyStop((pickupStrEvenAtTempStop == 2 || pickupStrEvenAtTempStop == 3) && (hasYearlyStop));

						pdStraightEvenReturn.create(trans, straightevenreturn);
					}
				}

				// create history
				createOrUpdateDeliveryHistory(trans, mountingDate, wo.getCustomer(), wo.getDepartment(), wo.getDistributionPoint(),
						pnl, plpc, isActivePLPC, -1);

				// onsiteinventory recording
				// update onsite inventory adjustments if this is required for
				// the current plant
				if (recordOnSiteInventory && pnl.getDeliveredAmount() != 0) {
					if (logger.isInfoEnabled()) {
						logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate()
								+ "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" + pnl.getProduct().getID() + "/"
								+ pnl.getSizeDefinition().getID() + "/" + pnl.getFinishingMethod().getID() + "/" + String.valueOf(pn.getNoteNumber()) + "/"
								+ pnl.getDeliveredAmount());
					}
					// Lines with a non-zero delivered amount adjust on-site inventory with type 2
					// and the note number as reference. Each pack content is then adjusted by the
					// delivered amount times the content amount. Example: 4 delivered and content
					// amount 3 give 12.
					pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, pn.getDeliveryDate(), wo.getCustomer().getID(), wo
							.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(),
							2, String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount(), false, null);
					ArrayList<PackContents> pnlc = pdPackContents.getAggregateContent(trans, pnl.getProduct().getID(), pn.getDeliveryDate());
					
					if (pnlc != null && pnlc.size() > 0) {
						Iterator<PackContents> itc = pnlc.iterator();
						while (itc.hasNext()) {
							PackContents pc = itc.next();
							if (logger.isInfoEnabled()) {
								logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: " + pn.getDeliveryDate()
									+ "/" + wo.getCustomer().getID() + "/" + wo.getDistributionPoint().getID() + "/" + pc.getProduct().getID() + "/"
								+ pc.getSizeDefinition().getID() + "/" + pc.getFinishingMethod().getID() + "/" + String.valueOf(pn.getNoteNumber()) + "/"
								+ pnl.getDeliveredAmount() * pc.getAmount());
							}

							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, pn.getDeliveryDate(), wo.getCustomer().getID(), wo
									.getDistributionPoint().getID(), pc.getProduct().getID(), pc.getSizeDefinition().getID(), pc.getFinishingMethod().getID(),
									2, String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount()
											* pc.getAmount(), false, null);
						}
					}
				}
			}
		}
	}

    
	/**
	 * Adds one packing note line to the delivery history row for its customer, department,
	 * distribution point, product, size, finishing method, date, process business unit, parent
	 * product and pack indication, creating the row when none exists. Pack indication is 3 for
	 * pack products and 1 otherwise, and the product itself serves as parent product.
	 */
	public void createOrUpdateDeliveryHistory(Transaction trans, Date deliveryDate,
            												  Customer customer,
                                                              Department department,
                                                              DistributionPoint distribPoint,
                                                              PackingNoteLine pnl,
                                                              ProductListPerCustomer plpc,
                                                              boolean isActivePLPC,
                                                              int pnlOrigin)throws ServerArchipelException{

	   String company = AppServer.getInstance().getCompanyShortName();
	   // The ANG check compares the company short name without regard to case. It only affects the
	   // piece weight of new rows.
	   boolean isANG = company != null && CustomerCode.ANG.getCode().equalsIgnoreCase(company);
	    	
	    short packIndication = 1;
	    if(pnl.getProduct().isPack()){
	    	packIndication = 3;
	    }

	    boolean updateExistingRecord = true;
	    
	    if (logger.isInfoEnabled()) {
		    logger.info("createOrUpdateDeliveryHistory: isANG="+isANG+". Look for DH: "+
		    		 " cust/dep/dip/prod/size/fm/date/bu/parentProd/packIndication: \n" +
		    		customer.getID()+"/"+
		    		department.getID()+"/"+
		    		distribPoint.getID()+"/"+
		    		pnl.getProduct().getID()+"/"+
		    		pnl.getSizeDefinition().getID()+"/"+
		    		pnl.getFinishingMethod().getID()+"/"+
		    		deliveryDate+"/"+
		    		pnl.getPackingNote().getProcessBU().getID()+"/"+
		    		pnl.getProduct().getID()+"/"+
		    		packIndication
		    		);
	    }
	    		    	
	    DeliveryHistory dh = pdDeliveryHistory.getUnique(trans, customer.getID(), 
	    																		department.getID(), 
	    																		distribPoint.getID(),
	    																		pnl.getProduct().getID(), 
	    																		pnl.getSizeDefinition().getID(),
																		 	pnl.getFinishingMethod().getID(),
																		 	deliveryDate,
																		 	pnl.getPackingNote().getProcessBU().getID(),
																		 	pnl.getProduct().getID(),
																		 	packIndication);
	    if (dh == null) {    	
	    	if (logger.isInfoEnabled()) {
	    		logger.info("DH not found, create a new one");
	    	}
			updateExistingRecord=false;    	
		    // New rows start with zero amounts and prices. Day, week and year are derived from the
		    // delivery date.
		    dh = new DeliveryHistory();
		    dh.setCustomerLink(new CustomerLink(customer.getID()));
		    dh.setDepartmentLink(new DepartmentLink(department.getID()));
		    dh.setDistributionPointLink(new DistributionPointLink(distribPoint.getID()));
		    dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
		    dh.getProductLink().setProduct(pnl.getProduct());
		    dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
		    dh.setFinishingMethod(pnl.getFinishingMethod());    	
		    dh.setCurrency(customer.getCurrency());
		    dh.setDeliveryDate(deliveryDate);
		    dh.setDayNumber(ABSUtil.getABSDayOfWeek(deliveryDate));
		    dh.setWeek(ABSUtil.getWeekNumber(deliveryDate));
		    dh.setYear(ABSUtil.getYearNumberOfWeek(deliveryDate));
		    dh.setPrice(0.0);
		    dh.setDiscount(0.0);
		    dh.setInternalPrice(0.0);
		    dh.setProcessBusinessUnit(pnl.getPackingNote().getProcessBU());
		    dh.setInvoiceBusinessUnit(pnl.getPackingNote().getInvoiceBU());
		    dh.setPackIndication(packIndication);
		    dh.setParentProductID(pnl.getProduct().getID());
		    dh.setParentPackProductID(pnl.getProduct().getID());
		    // Piece weight for ANG is the entry's soil weight when the entry is active, otherwise
		    // the product's theoretical weight. Every other company gets 0.
		    if(isANG){
		      if(plpc != null && isActivePLPC){
		   	     dh.setPieceWeight(plpc.getSoilWeight());
		      }else{
		   	     dh.setPieceWeight(pnl.getProduct().getTheoreticalWeight());
		   	  }
		    }else{
		   	  dh.setPieceWeight(0.0);
		    }
		    dh.setAmountOrdered(0L);
		    dh.setAmountDelivered(0L);
		    dh.setAmountShortage(0L);
		    dh.setAmountStandard(0L);    	
	    }

		// Amounts accumulate over all lines that share the row: ordered grows by standard plus
		// variation, delivered by the delivered amount, and standard by the standard amount.
		dh.setAmountOrdered(dh.getAmountOrdered()+pnl.getStandardAmount()+pnl.getVariationAmount());
		dh.setAmountDelivered(dh.getAmountDelivered()+pnl.getDeliveredAmount());
		// The shortage is skipped for origin 12. Otherwise it grows by what was not delivered.
		// Example: 10 to be delivered and 7 delivered add 3; over-delivery adds nothing.
		if (pnlOrigin != 12) {
	        if(pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()){
	      		dh.setAmountShortage(dh.getAmountShortage()+pnl.getToBeDeliveredAmount()-pnl.getDeliveredAmount());
	 	    }else{
	 		   dh.setAmountShortage(dh.getAmountShortage()+0L);
	 	    }
		}
		dh.setAmountStandard(dh.getAmountStandard()+pnl.getStandardAmount());

		// The row keeps the id of the last line added to it.
		dh.setPackingNoteLineID(pnl.getID());

	    if(updateExistingRecord){
	      pdDeliveryHistory.store(trans,dh);
	    }else{
	      pdDeliveryHistory.create(trans,dh);
	    }

	}

	  
	/**
	 * Refreshes one mounting order in the status container, only when the container is registered.
	 * The status-control query row is used when exactly one is found. With none or several rows,
	 * the full work order is loaded instead.
	 */
	public void updateMountingOrderInDataContainer(Transaction trans, long workOrderID)throws ServerArchipelException{

		if(AppServer.retrieveRemoteDataContainer("mountingOrderStatusDataContainer") == null){
			return;
		}

	    //Look for the workorder in the resultset; if it isn't there, load the workorder
	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("WORKORDER_ID", 1, Long.valueOf(workOrderID), 9);
	
	    ArrayList data = pdWorkOrder.getMountingOrdersForStatusControl(trans, sc);
	    WorkOrder wo = new WorkOrder(workOrderID);
	    if(data != null && data.size() == 1){
	      wo = (WorkOrder)data.get(0);
	    }else{
		  pdWorkOrder.load(trans, wo);
	    }

	    AppServer.updateObjectInRemoteDataContainer(
	                 "mountingOrderStatusDataContainer",
	                 wo);
	  }

    
	/**
	 * Creates a sales note for the sale lines of a confirmed mounting order; with no such lines
	 * nothing happens. The reason code comes from REASONCODEFORMOSALES. The sales note is a new
	 * work order of origin 6, delivered from stock (deliverFrom 2), already in status 30 and
	 * completed on the given date. It carries the mounting order's customer, dates and
	 * distribution point.
	 */
	public void createSalesNoteForConfirmMountingOrder(Transaction trans, Date date, WorkOrder mountingOrder)throws ServerArchipelException{
	 
		    ArrayList linesForSalesNote = pdWorkOrder.getLinesForSalesNoteConfirmMountingOrder(trans, mountingOrder.getID());
	
		    if (logger.isInfoEnabled()) {
		    	logger.info("SalesNote for workOrderID:"+mountingOrder.getID()+", linesForSalesNote size="+(linesForSalesNote!=null?linesForSalesNote.size():-1));
		    }
			if(linesForSalesNote != null && linesForSalesNote.size() > 0){
					  
			  String reasonCode = null;
		      long reasonCodeID = -1;
		          
			  try{
				  reasonCode = AppServer.getStringSettingValue("REASONCODEFORMOSALES");
			  }catch(Exception ex){
				  ExceptionHandlerServer.addToLog("Error when determine reasoncode based on REASONCODEFORMOSALES system setting for plantID = "+getSession().getCurrentBusinessUnit().getPlant().getID()+" please check !");
	              ExceptionHandlerServer.handle(ex);
				  reasonCode = null;
			  }
	
			  try{
				 // reasonCodeID stays -1 if the setting is missing or the code lookup fails, and
				 // the check below turns that into reason 7.
				 if(reasonCode != null){
					 reasonCodeID = HelperService.getIDByCode(trans, "REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
				 }
			  }catch(Exception ex){
				  ExceptionHandlerServer.addToLog(ex.getMessage());
			      reasonCodeID = -1;
		      }
		    
		      if(reasonCodeID <= 0){
		    	  throw new ConfirmMountingOrderException("","",7, mountingOrder.getWorkOrderNumber());
		      }
		      
			  if (logger.isInfoEnabled()) {
				  logger.info("use ReasonCode code/id: "+reasonCode+"/"+reasonCodeID);
			  }

			  AppServer.getIntSettingValue("PICKUPSTREVENATTEMPSTOP");
			  			  
			  //create SalesNote
		      WorkOrder sn = new WorkOrder();
		      sn.setWorkOrderNumber(-999);
			  sn.setMountingOrder(mountingOrder);
			  sn.setBusinessUnit(mountingOrder.getBusinessUnit());
			  sn.setOrigin(6); 
			  sn.setDeliverFrom(2L);
			  
		      // Customers with direct invoicing of sales notes always get it; for the others
		      // MOSALESNOTEDIRECTINVOICE decides.
		      if(mountingOrder.getCustomer().isDirectInvSalesNotes()){			
		        sn.setDirectInvoice(true);
			  }else{
				sn.setDirectInvoice(AppServer.getBooleanSettingValue("MOSALESNOTEDIRECTINVOICE"));
			  }

		      sn.setStatus(new Status(AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale())));		 
			  sn.setCompletionDate(date);
			  sn.setRequestDate(date);
			  sn.setEntryDate(new Date(System.currentTimeMillis()));
			  sn.setNeededDate(date);
			  sn.setExpectedMountingDate(mountingOrder.getExpectedMountingDate());       
			  sn.setExpectedCompleteDate(date);
			  sn.setConfirmationDate(mountingOrder.getConfirmationDate());
			  sn.setMountingDate(mountingOrder.getMountingDate());
			  sn.setCustomer(mountingOrder.getCustomer());
			  sn.setCustomerOwned(mountingOrder.isCustomerOwned());
			  sn.setDistributionPoint(mountingOrder.getDistributionPoint());
			  sn.setProcessingStockRoom(mountingOrder.getProcessingStockRoom());
			  sn.setReasonCode(new ReasonCode(reasonCodeID));
			  sn.setOrderPriority(mountingOrder.getOrderPriority());
			  sn.setDriverSales(false);
			  sn.setMountingOrderSales(true);
			  sn.setInvoiceBusinessUnit(mountingOrder.getBusinessUnit());
			  sn.setAllWorkOrderLines(new ArrayList());

			  WorkOrderLine snl = null; //sales note line
			  WorkOrderLine wol = null; //workoder(mounting)line				
			  Iterator it = linesForSalesNote.iterator();
			  ProductListPerCustomer plpc = null;
			  long prevProductID = -1;
			  long prevSizeID = -1;
			  long prevFinMethID = -1;
			  StandardDeliveryLine sdl = null;
			  while(it.hasNext()){				
				  wol = (WorkOrderLine)it.next(); 

				  if (logger.isInfoEnabled()) {
		       	      logger.info("process wol ID: "+wol.getID());
				  }
				  
				  //not necessary to query every loop for the plpc if the parameters are the same
		          if((prevProductID != wol.getProduct().getID()) 
				    || (prevSizeID != wol.getSizeDefinition().getID())
				    || (prevFinMethID != wol.getFinishingMethod().getID())){
		        	  
						if (logger.isInfoEnabled()) {
				       	    logger.info("prod/size/finMeth changed look for plpc ");
					    }
	
				      // The lookup only checks that the product, size and finishing method have an
				      // entry for the customer, active today or else any. The entry found is not
				      // copied to the sales note line. A missing entry throws reason 2.
				      plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
				                                                                new Date(System.currentTimeMillis()),
				                                                                sn.getCustomer().getID(),
				                                                                wol.getProduct().getID(),
				                                                                wol.getSizeDefinition().getID(),
				                                                                wol.getFinishingMethod().getID());
				      if(plpc == null){

							if (logger.isInfoEnabled()) {
					       	    logger.info("active plpc not found, loog for inactive plpc");
						    }

				    	  //no active plpc found, check for an inactive plpc
						  plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
						           													null,
						           													sn.getCustomer().getID(),
						           													wol.getProduct().getID(),
						           													wol.getSizeDefinition().getID(),
						           													wol.getFinishingMethod().getID());
					   }
				       if(plpc == null){
					      throw new ConfirmMountingOrderException("","",2,sn.getWorkOrderNumber(), wol.getProduct().getCode(), wol.getSizeDefinition().getCode(),wol.getFinishingMethod().getCode());				      
				       }

				       prevProductID = wol.getProduct().getID();			    
				       prevSizeID = wol.getSizeDefinition().getID();
				       prevFinMethID = wol.getFinishingMethod().getID();
			      }
				  
	              // Each sales line copies the mounting line's product data, quantities and sales
	              // employees, and is completely filled: filled equals ordered.
	              snl = new WorkOrderLine();
	              snl.setWorkOrder(sn);
	              snl.setDbFlag('I');
	              snl.setProduct(wol.getProduct());
	              snl.setSizeDefinition(wol.getSizeDefinition());
	              snl.setFinishingMethod(wol.getFinishingMethod());
	              snl.setRequestedGrade(wol.getRequestedGrade());
	              snl.setReasonCode(wol.getReasonCode());
	              snl.setQuantityOrdered(wol.getQuantityOrdered());
	              snl.setCompletionDate(mountingOrder.getCompletionDate());
	              snl.setSalesItem(wol.isSalesItem());
	              snl.setSalesPrice(wol.getSalesPrice());
				  snl.setStartService(wol.isStartService());
				  snl.setToBeMounted(wol.isToBeMounted());
				  snl.setQtyFirstDelivery(wol.getQtyFirstDelivery());
				  snl.setQtyMounted(wol.getQtyMounted());
				  snl.setRentalQuantityAdjustment(wol.getRentalQuantityAdjustment());
				  snl.setQuantityFilled(wol.getQuantityOrdered());
				  snl.setSalesEmployee1(wol.getSalesEmployee1());
				  snl.setSalesEmployee2(wol.getSalesEmployee2());

		 	      sn.getAllWorkOrderLines().add(snl);
				}
			  	  
			  if (logger.isInfoEnabled()) {
		       	  logger.info("create SalesNote and lines");
			  }
			  // The lines are attached to the sales note object and handed to the data layer
			  // together with the note.
			  pdWorkOrder.create(trans, sn);
		  }
	  }

	  
	  /**
	   * Applies a confirmed mounting or dismounting order to its rental quantity adjustments; an
	   * order without any throws reason 1. Each record gets the extra rental quantity derived from
	   * its work order line, and start service records move to the mounting date. For mounting
	   * orders, the start date of the related delivery lines follows. For dismounting orders, the
	   * summed adjustments of each product list per distribution point must not be negative,
	   * otherwise reason 8 is thrown with an adjustment date.
	   */
	  public void updateRentalQuantitiesForConfirmMountingOrder(Transaction trans, long workOrderID, Date mountingDate, long workOrderNumber, boolean isDismountingOrder)throws ServerArchipelException{

		  if (logger.isInfoEnabled()) {
		  	logger.info("determine RQA records to update"+(isDismountingOrder?" for dismounting order":" for mounting order")+" ID:"+workOrderID);
		  }
		  ArrayList rqaList = pdRentalQuantityAdjustment.getRentalQuantitiesForConfirmMountingOrder(trans, workOrderID);

		  if(rqaList != null && rqaList.size() > 0){
	    	
			  RentalQuantityAdjustment rqa = null;
			  WorkOrderLine wol = null;
			  int qty = 0;
	    	
			  Iterator it = rqaList.iterator();
			  long prevPlpdID= -1;
			  int qtyRQAPLPD = 0;//when dismounting this variable will contain the quantity of all RQA records for a PLPD
			  while(it.hasNext()){
				  rqa = (RentalQuantityAdjustment)it.next();

				  // The sum for a product list per distribution point is checked when the loop
				  // moves to the next one, and for the last one after the loop. Each id is checked
				  // once only when the records arrive grouped by it.
				  if(isDismountingOrder && rqa.getProductListPerDistributionPoint().getID() != prevPlpdID){
					if (prevPlpdID != -1){
						qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(trans, prevPlpdID, mountingDate);
					}
					if(isDismountingOrder && qtyRQAPLPD < 0){
						ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("","",8);
						cfEx.setDate(rqa.getAdjustmentDate());
						throw cfEx;
					}
					prevPlpdID = rqa.getProductListPerDistributionPoint().getID();
				  }
	    		
			      wol = pdWorkOrderLine.getWorkOrderLineForRentalQuantityAdjustment(trans, workOrderID,rqa.getID());
        
				  if (logger.isInfoEnabled()) {
				 	logger.info("processing RQA id:"+rqa.getID()+", isStartService:"+rqa.isStartService()+", wol ID="+(wol==null?-1L:wol.getID()));
				  }
			    	
				  if (wol != null) {
			    	// The mounted quantity above the first delivery is scaled up by the first
			    	// delivery percentage, using integer division. Example: mounted 12, first
			    	// delivery 10 and percentage 50 give 100*2/50 = 4. A percentage of 0 makes
			    	// this throw ArithmeticException.
			    	qty = 100*(wol.getQtyMounted()-wol.getQtyFirstDelivery())/wol.getProduct().getPercentageFirstDelivery();
				  }else{
					qty = 0;
				  }
			    
				  //start service records get the mounting date as adjustment date
				  if(rqa.isStartService()){
					  rqa.setAdjustmentDate(mountingDate); 
				  }

				  // The extra quantity is added to the stored quantity, and the first delivery
				  // quantity becomes the mounted quantity, or 0 when there is no line.
				  rqa.setQuantity(rqa.getQuantity() + qty);
				  rqa.setQuantityFirstDelivery(wol!=null?wol.getQtyMounted():0);
				  pdRentalQuantityAdjustment.store(trans,rqa);
			    
				  // Delivery line start dates move only for mounting orders.
				  if(rqa.isStartService() && !isDismountingOrder) {
					  //update start service date in SDL's
					  if (logger.isInfoEnabled()) {
					  	logger.info("updateStartDateForConfirmMountingOrder for PLPD id:"+rqa.getProductListPerDistributionPoint().getID());
					  }
					  pdStandardDeliveryLine.updateStartDateForConfirmMountingOrder(trans, rqa.getProductListPerDistributionPoint().getID(), mountingDate);
				  }
			  }
			  
			  if (isDismountingOrder){
				  //for the last PLPD_ID in the loop, the qty of the RQA records is not yet determined
				  //so let's do that now and check if we need to stop!
				  if (prevPlpdID != -1){
					qtyRQAPLPD = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(trans, prevPlpdID, mountingDate);
				  }
				  if(isDismountingOrder && qtyRQAPLPD < 0){
					ConfirmMountingOrderException cfEx = new ConfirmMountingOrderException("","",8);
					cfEx.setDate(rqa.getAdjustmentDate());
					throw cfEx;
				  }
			  }
		  }else{
			  throw new ConfirmMountingOrderException("","",1, workOrderNumber);	  
		  }
	  }

	
	  /**
	   * Books the mounted quantities of a dismounting order out of on-site inventory, only when
	   * RECORDONSITEINVENTORY is on. Each line with a mounted quantity above 0 gets a negative
	   * adjustment of type 1, with the work order number as reference. Each pack content of its
	   * product gets a negative adjustment of mounted times content amount. Example: 5 mounted and
	   * content amount 2 give -10.
	   */
	  public void updateOnSiteInventoryForDismountingOrder(Transaction trans, WorkOrder wo, Date mountingDate)throws ServerArchipelException{
		
      	  boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
		  if(recordOnSiteInventory){
	    	
			  ArrayList woLines = pdWorkOrder.getLinesForUpdatingOnSiteInventory(trans, wo.getID());

			  if(woLines == null || woLines.size() == 0){
				  return;
			  }
	    	 			
			  Iterator it = woLines.iterator();			
			  WorkOrderLine wol = null;
			  while(it.hasNext()){
			    wol = (WorkOrderLine)it.next();

		   		if (logger.isInfoEnabled()) {
		  			logger.info("processing WOL id="+wol.getID()+", qtyMounted="+wol.getQtyMounted());
			    }
		  		
			    //when qty mounted > 0, process onSiteIV
			    if(wol.getQtyMounted() > 0){
			    	
			   		if (logger.isInfoEnabled()) {
			  			logger.info("updateOnSiteInventoryAdjustment for date/custID/dipID/prodId/sizeId/fmID/reference/amount: "+mountingDate+"/"+wo.getCustomer().getID()+"/"+wo.getDistributionPoint().getID()+"/"+wol.getProduct().getID()+"/"+wol.getSizeDefinition().getID()+"/"+wol.getFinishingMethod().getID()+"/"+String.valueOf(wo.getWorkOrderNumber())+"/"+(-1)*wol.getQtyMounted());
				    }

	                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
	                                                                           mountingDate,
	                                                                           wo.getCustomer().getID(),
	                                                                           wo.getDistributionPoint().getID(),
	                                                                           wol.getProduct().getID(),
	                                                                           wol.getSizeDefinition().getID(),
	                                                                           wol.getFinishingMethod().getID(),
	                                                                           1,
	                                                                           String.valueOf(wo.getWorkOrderNumber()),
	                                                                           (-1*wol.getQtyMounted()),
	                                                                           false,
	                                                                           null);    	

	                //pack contents
	                ArrayList pnlc = pdPackContents.getAggregateContent(trans, wol.getProduct().getID(), mountingDate);

	                if (pnlc != null && pnlc.size() > 0){
	                	Iterator itc = pnlc.iterator();
	                	while (itc.hasNext()){
	                		PackContents pc = (PackContents)itc.next(); 

	                		if (logger.isInfoEnabled()) {
	                			logger.info("updateOnSiteInventoryAdjustment for PackContents date/custID/dipID/prodId/sizeId/fmID/reference/amount: "+mountingDate+"/"+wo.getCustomer().getID()+"/"+wo.getDistributionPoint().getID()+"/"+wol.getProduct().getID()+"/"+wol.getSizeDefinition().getID()+"/"+wol.getFinishingMethod().getID()+"/"+String.valueOf(wo.getWorkOrderNumber())+"/"+(-1*wol.getQtyMounted()*pc.getAmount()));
	                		}

	                		pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
	                				mountingDate,
	                				wo.getCustomer().getID(),
	                				wo.getDistributionPoint().getID(),
	                				pc.getProduct().getID(),
	                				pc.getSizeDefinition().getID(),
	                				pc.getFinishingMethod().getID(),
	                				1,
	                				String.valueOf(wo.getWorkOrderNumber()),
	                				(-1*wol.getQtyMounted()*pc.getAmount()),
	                				false,
	                				null);    	
	                	}
	                }
	                
	            }
			    // Each processed line is removed from the list the query returned, including lines
			    // with nothing mounted.
			    it.remove();
			  }
		  }
	  }

    
	  /**
	   * <b>Notice the following specifics about phase in/out products for garments:
	   * <ul>
	   * <li> No RentalQuantityAdjustment's should exist.</li>
	   * <li> <i>this check is done in the datamodule</i><br>
	   * <u>No delivery amounts can exist for an timeperiod assigned to a transfer from one product conversion.</u><br>
	   * As a result, the DIP's, SDL's and SDLU's linked to a product conversion all have empty amounts during the timeperiod assigned to a product conversion.
	   * <u>It does not matter if it have a from or to product.<u>
	   * </ul>
	   * </b>
	   * 
	   * @param productConversionId
	   * @throws ServerArchipelException
	   */
	  public void checksForPhaseInProductsThatAreNotGarments(Transaction trans, long productConversionId) throws ServerArchipelException {
		  
			// 1. Checks no RentalQuantityAdjustment's should exist.
			boolean hasRQA = pdProductConversionCPL.existsRQAForPhaseInProducts(trans, productConversionId);
			// An existing rental quantity adjustment for a phase-in product blocks the deletion
			// with reason 1.
			if (hasRQA){
				throw new DeleteProductConversionException(1);
			}
			
			// 2. <i>this check is done in the datamodule</i><br>
			// <u>No delivery amounts can exist for an timeperiod assigned to a transfer from one product conversion.</u><br>
			// As a result, the DIP's, SDL's and SDLU's linked to a product conversion all have empty amounts during the timeperiod assigned to a product conversion.
			// <u>It does not matter if it have a from or to product.<u>
			boolean hasSDLAmount = pdProductConversionCPL.existsSDLAmountForPhaseInProducts(trans, productConversionId);
			// Delivery amounts for phase-in products block the deletion with reason 4.
			if (hasSDLAmount){
				throw new DeleteProductConversionException(4);
			}			

		}

	/**
	 * Returns the first quality grade marked as new garment. A null or empty result throws a
	 * localized ServerArchipelException instead of returning null.
	 */
	public QualityGrade getQualityGradeForNewGarment(Transaction trans)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("newGarment", 1, "Y", 9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(
				trans,
				sc);
		if ((qualityGrades != null) && (qualityGrades.size() > 0)) {
			return (QualityGrade) qualityGrades.get(0);
		} else {
			throw new ServerArchipelException(getResourceBundle()
					.getString("msgQualityGradeNotFound"));
		}
	}

	public long getDefaultNewWearerNumber(Transaction trans, long customerID)
			throws ServerArchipelException {
		return getDefaultNewWearerNumber(trans, customerID, false);
	}

	/**
	 * Suggests a wearer number for a customer from DEFAULTWEARERNR: 1 gives the first free number
	 * and 2 the highest number in use. Any other value gives 0, unless forInsert asks for the
	 * first free number. Any exception, including a missing setting, is logged and gives 0.
	 */
	public long getDefaultNewWearerNumber(Transaction trans, long customerID, boolean forInsert)
			throws ServerArchipelException {

		// Default wearer number determination
		/*
		 * DefaultWearerNr setting: 1 = lowest unused wearer number,
		 * 2 = highest used wearer number, otherwise no default wearer number
		 */
		try {
			int defaultWearerNr = AppServer
					.getIntSettingValue("DEFAULTWEARERNR");

			if (defaultWearerNr == 1) {
				return pdWearer.getFirstFreeWearerNumber(trans, customerID);
			} else if (defaultWearerNr == 2) {
				return pdWearer.getMaxWearerNumber(trans, customerID);
			} else { // no default wearer number
				if (forInsert == true) {
					// there must be a default wearer number when adding a new wearer, not when saving !!!
					return pdWearer.getFirstFreeWearerNumber(trans, customerID);
				} else {
					return 0;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Determine new wearer number !");
			return 0;
		}
	}

	/**
	 * Connects a locker, and optionally an external locker, to the locker's connected wearer
	 * employment and marks them used. A null locker returns at once, so the external locker is not
	 * handled either. Unique constraint violations on storing or creating a locker are rethrown as
	 * LockerAlreadyExistsException.
	 */
	public void updateLockerStatus(Transaction trans, Locker locker,
			Customer customer, DistributionPoint dip,
			Locker externalLocker) throws ServerArchipelException {

		if (locker == null) {
			return;
		}
		WearerEmployment wearerEmp = locker.getConnectedWearerEmp();
		if (locker.getID() > 0) {// updating
			pdCustomer.loadInfo(trans, customer);
			// The caller's bank, locker and delivery point are saved before loadInfo reloads the
			// record, then compared with what was loaded to detect a change.
			String savBank = locker.getBank();
			String savLocker = locker.getLocker();
			DeliveryPoint dp = locker.getDeliveryPoint();
			// existing locker
			pdLocker.loadInfo(trans, locker);
			boolean bankIsEqual;
			// Two banks are equal when both are null, or both are non-null and equal.
			if (savBank == null
					&& locker.getBank() == null
					|| (savBank != null && locker.getBank() != null && locker.getBank().equals(savBank))) {
				bankIsEqual = true;
			} else {
				bankIsEqual = false;
			}

			// Without locker management, a changed bank or locker leads to a new record. The old
			// one is freed if at most one employment is connected, and the new one is created from
			// the saved values, with its id put on the caller's object. With locker management,
			// the reloaded record is stored as used.
			if (!customer.isLockerManagement()) {
				if (!bankIsEqual || !locker.getLocker().equals(savLocker)) {// Bank or
																			// Locker
																			// has
																			// changed
					// old one: free it when no other employment is connected to it
					if (pdLocker.getNoOfConnectedEmployments(trans, locker.getID()) <= 1) {
						locker.setLockerStatus((short) 1);
						locker.setConnectedWearerEmp(null);
						pdLocker.store(trans, locker);
					}
					// new one
					Locker newlocker = new Locker();
					newlocker.setDeliveryPoint(dp);
					// The new locker takes the caller's delivery point, else the one registered
					// for the bank, else the distribution point's.
					if (newlocker.getDeliveryPoint() == null) {
						// The saved bank is used here, because newlocker's bank is only assigned
						// after this block.
						long id = pdLocker.getBankDeliveryPoint(trans,
								savBank, customer.getID());
						if (id > 0) {
							newlocker.setDeliveryPoint(new DeliveryPoint(id));
						} else {
							pdDistributionPoint.loadInfo(trans, dip);
							newlocker.setDeliveryPoint(dip
									.getDeliveryPoint());
						}
					}
					newlocker.setBank(savBank);
					newlocker.setLocker(savLocker);
					newlocker
							.setLockerStatus((short) 2);
					newlocker.setCustomer(customer);
					newlocker.setConnectedWearerEmp(wearerEmp);
					try {
						long newL = pdLocker.create(trans,
								newlocker);
						locker.setID(newL);
					} catch (UniqueConstrainedException uce) {
						throw new LockerAlreadyExistsException(uce);
					}
				} else { //Locker or Bank has not changed --> just update the locker
					locker.setLockerStatus((short) 2);
					locker.setConnectedWearerEmp(wearerEmp);
					pdLocker.store(trans, locker);
				}
			} else {
				// always put busy, with this employment
				// test unique
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(wearerEmp);
				try {
					pdLocker.store(trans, locker);
				} catch (UniqueConstrainedException uce) {
					throw new LockerAlreadyExistsException(uce);
				}
			}
		} else { // insert new locker
			// A new locker without a delivery point takes the bank's delivery point, or the
			// distribution point's when the bank has none.
			if (locker.getDeliveryPoint() == null) {
				long id = pdLocker.getBankDeliveryPoint(trans,
						locker.getBank(), customer.getID());
				if (id > 0) {
					locker.setDeliveryPoint(new DeliveryPoint(id));
				} else {
					pdDistributionPoint.loadInfo(trans, dip);
					locker.setDeliveryPoint(dip.getDeliveryPoint());
				}
			}
			locker.setLockerStatus((short) 2);
			locker.setConnectedWearerEmp(wearerEmp);
			locker.setCustomer(customer);
			try {
				long idl = pdLocker.create(trans, locker);
				locker.setID(idl);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
		// external locker
		if (externalLocker != null) {
			// The external locker is reloaded before being marked used, so only its status and
			// connected employment change.
			pdLocker.load(trans, externalLocker);
			externalLocker.setLockerStatus((short) 2);
			externalLocker.setConnectedWearerEmp(wearerEmp);
			try {
				pdLocker.store(trans, externalLocker);
			} catch (UniqueConstrainedException uce) {
				throw new LockerAlreadyExistsException(uce);
			}
		}
	}

	/**
	 * Removes one employment, then frees its locker if no employment is connected to it any more;
	 * the count is taken after the removal, hence the test for 0. The wearer's remaining
	 * employments are then renumbered from the removed sequence number.
	 */
	public void deleteWearerEmployment(Transaction trans, long id)
			throws ServerArchipelException {

		WearerEmployment wEmp = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(trans, wEmp);
		pdWearer.loadInfo(trans, wEmp.getWearer());
		pdWearerEmployment.setWearer(wEmp.getWearer());
		pdWearerEmployment.remove(trans, id);

		// locker

		if ((wEmp.getLocker() != null)
				&& (pdLocker.getNoOfConnectedEmployments(trans,
						wEmp.getLocker().getID()) == 0)) {
			pdLocker.loadInfo(trans, wEmp.getLocker());
			wEmp.getLocker().setLockerStatus((short) 1);
			wEmp.getLocker().setConnectedWearerEmp(null);
			pdLocker.store(trans, wEmp.getLocker());
		}

		// change sequence number of connected employments
		pdWearerEmployment.renumberEmployments(trans, wEmp.getWearer().getID(), wEmp
				.getSequenceNumber());
	}

	/**
	 * Removes an employment and, when it was the wearer's only one, the wearer too. Lockers are
	 * checked before the removal, so at most one connection means only this employment holds them.
	 * noActions selects storeInfo, removeLink and the remove overloads with extra flags instead of
	 * store and the plain remove.
	 */
	public void deleteWearerEmploymentAndWearer(Transaction trans, long id, boolean noActions)
			throws ServerArchipelException {

		WearerEmployment we = new WearerEmployment(id);
		pdWearerEmployment.loadInfo(trans, we);
		pdWearer.loadInfo(trans, we.getWearer());
		pdWearerEmployment.setWearer(we.getWearer());

		// locker
		if ((we.getLocker() != null)
				&& (pdLocker.getNoOfConnectedEmployments(trans,
						we.getLocker().getID()) <= 1)) {
			Locker locker = we.getLocker();
			pdLocker.loadInfo(trans, locker);
			locker.setLockerStatus((short) 1);
			locker.setConnectedWearerEmp(null);
			if (noActions) {
				pdLocker.storeInfo(trans, locker);
			} else {
				pdLocker.store(trans, locker);
			}
		}
		// external locker
		if ((we.getExternalLocker() != null)
				&& (pdLocker.getNoOfConnectedEmployments(trans,
						we.getExternalLocker().getID()) <= 1)) {
			Locker externallocker = we.getExternalLocker();
			pdLocker.loadInfo(trans, externallocker);
			externallocker.setLockerStatus((short) 1);
			externallocker.setConnectedWearerEmp(null);
			if (noActions) {
				pdLocker.storeInfo(trans, externallocker);
			} else {
				pdLocker.store(trans, externallocker);
			}
		}
		// The count is taken before the removal. More than 1 means other employments remain and
		// are renumbered; 1 or less means the wearer is removed.
		int noEmpl = pdWearerEmployment.getNumberOfEmployments(trans, we
				.getWearer().getID());
		if (noActions) {
			pdWearerEmployment.removeLink(trans, id);
			pdWearerEmployment.remove(trans, id, true, false);
		} else {
			pdWearerEmployment.remove(trans, id);
		}
		// remove in data-container !!!
		AppServer.deleteObjectInRemoteDataContainer("wearearsDataContainer",
				id);

		if (noEmpl > 1) {
			// change sequence number of employments
			ArrayList empls = pdWearerEmployment.getInfoCollection(trans, we
					.getWearer().getID());
			WearerEmployment wes = null;
			for (Iterator it = empls.iterator(); it.hasNext();) {
				wes = (WearerEmployment) it.next();
				// Later employments move down by one. Example: with sequences 0, 1 and 2, deleting
				// 1 makes 2 become 1.
				if (wes.getSequenceNumber() > we.getSequenceNumber()) {
					wes.setSequenceNumber((short) (wes.getSequenceNumber() - 1));
					wes.setWearer(we.getWearer());
					if (noActions) {
						pdWearerEmployment.storeInfo(trans, wes);
					} else {
						pdWearerEmployment.store(trans, wes);
					}
				}
			}
		}
		if (noEmpl <= 1) {
			// delete wearer
			if (noActions) {
				pdWearer.remove(trans, we.getWearer().getID(), true, false);
			} else {
				pdWearer.remove(trans, we.getWearer().getID());
			}
		}
	}

	/**
	 * Finds the wearer inventory for employment, product and size and loads it. The employment's
	 * garment dispenser is then looked up separately and attached only when found; a failed lookup
	 * counts as none.
	 */
	public WearerInventory getWearerInvMinInfoToIssue(Transaction trans,
			long wearerEmploymentID, long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		long wearerInventoryID = HelperService.getIDByCode(trans,
				"WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID",
				productID, "SIZEDEFINITION_ID", sizeDefinitionID,
				"WEAREREMPLOYMENT_ID",
				wearerEmploymentID);
		WearerInventory wearerInventory = new WearerInventory(
				wearerInventoryID);
		pdWearerInventory.loadInfo(trans, wearerInventory);
		long gdID = -1;
		try {
			gdID = HelperService.getIDByCode(trans,
					"WEAREREMPLOYMENT", "WEAREREMPLOYMENT_ID",
					"GARMENTDISPENSER_ID", wearerInventory
							.getWearerEmployment().getID());
		} catch (Exception exc) {
			gdID = -1;
		}
		if (gdID > 0) {
			wearerInventory.getWearerEmployment().setGarmentDispenser(
					new GarmentDispenser(gdID));
		}
		return wearerInventory;
	}

	/**
	 * Books the mounted quantities of a work order out of stock. For each line, passive stock is
	 * decreased when requested and the line has a size. A stock transaction with the negative
	 * mounted quantity is created: in-circulation type for rental items, sold type for sales
	 * items, at the mounting date with the current time. It is then updated with its type,
	 * reservation and parent work order number, and a work order stock transaction links it to the
	 * line with the positive quantity. Example: 3 mounted give -3 and 3.
	 */
	public void registerStockMovements(Transaction trans, long woID,
			boolean isRecordPassiveStock, TransactionType inCircTruckStock,
			TransactionType soldTruckStock, Date mountingDate)
			throws ServerArchipelException {
		ArrayList allWOLs = pdWorkOrderLine
				.getWOLsForRegisterStockMovements(trans, woID);
		WorkOrderLine wol;
		StockTransaction st;
		WorkOrderStockTransaction wost;
		for (Iterator it = allWOLs.iterator(); it.hasNext();) {
			wol = (WorkOrderLine) it.next();
			// decrease passive stock when necessary
			if (isRecordPassiveStock && (wol.getSizeDefinition() != null)) {
				pdStockQuantity.decreaseQtyUniqueOrNotUnique(trans, wol
						.getFinishingMethod().getID(), wol.getSizeDefinition()
						.getID(), wol.getQtyMounted(), wol.isCodeUniquely());
			}
			// create stock transaction
			st = new StockTransaction();
			st.setStockReservationPerGrade(new StockReservationPerGrade(wol
					.getFinishingMethod().getID()));
			st.setTransactionDate(mountingDate);
			st.setReasoncode(wol.getReasonCode());
			if (!wol.isSalesItem()) {
				st.setTransactionType(inCircTruckStock);
			} else {
				st.setTransactionType(soldTruckStock);
			}
			st.setUniqueStock(wol.isCodeUniquely());
			st.setQuantity(-wol.getQtyMounted());
			st.setTransactionTimestamp(ABSUtil
					.getTimestampForDateWithSystemTime(mountingDate));
			if (wol.getSizeDefinition() != null) {
				st.setFromStockRoomLocation(new StockRoomLocation(wol
						.getSizeDefinition().getID()));
			}
			st.setID(pdStockTransaction.create(trans, st));
			// update stock transaction
			pdStockTransaction
					.updateStockTransaction(trans, st.getID(), st
							.getTransactionType().getID(), st
							.getStockReservationPerGrade().getID(),
							pdWorkOrderLine.getParentWONumber(trans, wol
									.getID()), 10);
			// create work order stock transaction
			wost = new WorkOrderStockTransaction();
			wost.setStockTransaction(st);
			wost.setWorkOrderLine(wol);
			wost.setQuantity(wol.getQtyMounted());
			pdWorkOrderStockTransaction.create(trans, wost);
		}
	}

	/**
	 * Moves a work order to status 25 and pushes it into the mounting order status container. With
	 * checkOnWoStatusInProgress, only status 20 changes and other work orders are returned
	 * unchanged. The status object is reused: its code is set to 25 and it is reloaded by unique
	 * index to get the id. The exported flag is reset when the data layer asks for it, and the
	 * returned work order carries a status description in the session language.
	 */
	public WorkOrder updateWorkOrderStatusToPriority(Transaction trans,
			long workOrderID, boolean checkOnWoStatusInProgress) throws ServerArchipelException {
		WorkOrder wo = new WorkOrder(workOrderID);
		pdWorkOrder.load(trans, wo);
		if (checkOnWoStatusInProgress && !wo.getStatus().getCode().equalsIgnoreCase("20")) return wo; // 20  In progress
		
		Status s = wo.getStatus();
		s.setCode("25");
		pdStatus.loadByUniqueIndex(trans, s);
		wo.setStatus(s);
		// check for resetting exported flag on changed status
		boolean resetExportFlag = pdWorkOrder.shouldResetExportedFlagOnChangeOfStatus(trans,
				workOrderID, s.getID());
		if (resetExportFlag) {
			wo.setExported(false);
		}
		pdWorkOrder.store(trans, wo);
		Language lang = getSession().getCurrentLanguage();
		String statusDesc = s.getDescription(lang) != null ? s
				.getDescription(lang).getDescription() : null;
		wo.setDTOStatus(new DTOCodeDesc(s.getID(), s.getCode(), lang,
				statusDesc));
		AppServer.updateObjectInRemoteDataContainer(
				"mountingOrderStatusDataContainer", wo);
		return wo;
	}

	/**
	 * Exports the given work orders to one PDF and mails it to the web user. The list must not be
	 * empty, since the first work order's number is passed to the export. Exactly one plant email
	 * setting of document type 5 is required; mail server settings that cannot be read are logged
	 * and left empty or 0. An export failure is logged and the method returns without sending. An
	 * empty attachment throws, and send failures are only logged.
	 */
	public void sendWorkOrderViaEmail(Transaction trans, ArrayList workorders,
			long webUserID) throws ServerArchipelException {
		WEBUser wu = new WEBUser(webUserID);
		pdWEBUser.loadInfo(trans, wu);
		pdLanguage.loadInfo(trans, wu.getLanguage());
		pdPlant.loadInfo(trans, wu.getPlant());
		if (!wu.getLanguage().isTranslateDescription()) {
			pdLanguage.loadInfo(trans, wu.getPlant().getLanguage());
		}
		MailSender mailSender = new MailSender();
		try {
			AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
		} catch (Exception e) {
			throw new ServerArchipelException(
					getResourceBundle().getString("msgEmail3")
							+ " "
							+ AppServer.getInstance().getMailApiVersion()
							+ " "
							+ getResourceBundle().getString("msgEmail4")
							+ " "
							+ AppServer.getInstance().getServerVersion());
		}
		// Mail debugging is on whenever the plant's DEBUG_LEVEL is not 0.
		mailSender
				.setDebug(AppServer.getInstance().getIntSettingValue(
						wu.getPlant(), "DEBUG_LEVEL") != 0);
		// get email setting for this plant
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, wu.getPlant().getID(), 9);
		sc.addCondition("documentType", 1, 5L, 9);
		ArrayList alEmailSettings = pdEmailSetting.getCollection(trans, sc);
		if ((alEmailSettings == null) || (alEmailSettings.size() != 1)) {
			throw new ServerArchipelException(
					getResourceBundle().getString("msgEmail1")
							+ " "
							+ wu.getPlant().getCode()
							+ " "
							+ getResourceBundle().getString("msgEmail2"));
		}
		String smtpServerName = "";
		String mailUserName = "";
		String mailUserPass = "";
		try {
			smtpServerName = AppServer.getInstance()
					.getStringSettingValue(wu.getPlant(), "SMTPSERVERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting SMTPSERVERNAME");
		}
		try {
			mailUserName = AppServer.getInstance()
					.getStringSettingValue(wu.getPlant(), "MAILUSERNAME");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting MAILUSERNAME");
		}
		try {
			mailUserPass = AppServer.getInstance()
					.getStringSettingValue(wu.getPlant(), "MAILUSERPASSWORD");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting MAILUSERPASSWORD");
		}
		int mailPort = 0;
		try {
			mailPort = AppServer.getInstance().getIntSettingValue(
					wu.getPlant(), "MAILPORT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting SystemSetting MAILPORT");
		}

		String pdfExportPath = AppServer.getInstance()
				.getStringSettingValue(wu.getPlant(), "PDFEXPORTPATH");
		SendReportsFromServer sendReports = new SendReportsFromServer(
				getSession(), pdfExportPath, true);
		ArrayList parameters = new ArrayList();
		ReportParam rp = null;
		WorkOrder wo = (WorkOrder) workorders.get(0);
		long oneWONumber = wo.getWorkOrderNumber();
		for (int i = 0; i < workorders.size(); i++) {
			wo = (WorkOrder) workorders.get(i);
			// create params for one report
			rp = new ReportParam(wo.getID());
			parameters.add(rp);
		}
		long reportRunID = -1;
		// Descriptions come from the user's language when it translates them, otherwise from the
		// plant language.
		String languageCode = wu.getLanguage().isTranslateDescription() ? wu
				.getLanguage().getCode() : wu.getPlant().getLanguage()
				.getCode();
		String attachement = null;
		try {
			// Store report params and get the reportrunID
			reportRunID = applicationAccessService.createReportParams(trans,
					parameters);
			attachement = sendReports.exportWorkOrder(
					wu.getPlant(), workorders,
					reportRunID, oneWONumber, languageCode);
		} catch (Exception rex) {
			ExceptionHandlerServer.handleWithLogOnly(rex,
					"Cannot export workorders to PDF!");
			attachement = null; // no attachements
			return;
		}
		if ((attachement == null) || (attachement.trim().equalsIgnoreCase(""))) {
			throw new ServerArchipelException("No workorders to be send!");
		}
		EmailSetting emailSetting = (EmailSetting) alEmailSettings.get(0);
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		try {
			String[] attachements = new String[1];
			attachements[0] = attachement;
			String[] to = new String[1];
			to[0] = wu.getEmailAddress();
			mailSender.sendEmail(to, null, null, emailSetting.getFromAccount(),
					emailSetting.getSubject(), emailSetting.getBody(),
					attachements);
		} catch (SendEmailException see) {
			ExceptionHandlerServer.handleWithLogOnly(see,
					"Error sending mail to " + wu.getEmailAddress());
		}
	}

	/**
	 * Puts generated quantity differences on replenishment. For ship-to 1 with a ship-to stock
	 * room, it also moves the header's replenishment lines to that stock room.
	 */
	private void processReplenishmentWO(Transaction trans, PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		new PurchaseOrderProcessing().putGeneratedDiffPurchaseOrderQuantityOnReplenishment(trans, purchaseOrderHeader.getID());
		if (purchaseOrderHeader.getShipTo() == 1 && purchaseOrderHeader.getShipToStockroom() != null) {
			List<WorkOrderLine> replWOLines = pdWorkOrderLine.getReplenishmentForPOHOrderingStockroom(trans, purchaseOrderHeader.getID());
			new WorkOrderReplenismentProcessing().moveReplenishmentToPOShipToStockroom(trans, purchaseOrderHeader.getShipToStockroom().getID(), replWOLines);
		}
	}

	/**
	 * Module checks here treat a failing lookup as the module being absent.
	 */
	private boolean hasModuleKARDEXSHUTTLE() {
		boolean hasKARDEXSHUTTLE = false;
		try {
			hasKARDEXSHUTTLE = AppServer.getInstance().hasModule("KARDEXSHUTTLE");
		} catch (Exception e) {
			hasKARDEXSHUTTLE = false;
		}
		return (hasKARDEXSHUTTLE);
	}

	private boolean hasModuleAdvancedPurchasing() {
		boolean hasModuleAdvancedPurchasing = false;
		try {
			hasModuleAdvancedPurchasing = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");
		} catch (Exception e) {
			hasModuleAdvancedPurchasing = false;
		}
		return (hasModuleAdvancedPurchasing);
	}

	/**
	 * Deletes a product conversion. Status 0 is removed directly, and statuses other than 0 and 1
	 * change nothing. For status 1, product category 0 must have no outstanding work orders
	 * (reason 3) and no wearer inventory changes (reason 1); its phase-in wearer inventories are
	 * removed. Other categories must pass the phase-in checks, and today becomes the inactive date
	 * of their phase-in delivery lines. When phase-in records were processed, the transaction is
	 * committed and reason 2 is thrown afterwards, so the caller receives an exception although
	 * the deletion is already committed.
	 */
	public void deleteProductConversion(Transaction trans, long productConversionId) throws ServerArchipelException {
		ProductConversion pc = new ProductConversion(productConversionId);
		pdProductConversion.loadInfo(trans, pc);
		if (pc.getStatus() == 0) {
			pdProductConversion.remove(trans, productConversionId);
			return;
		}
		if (pc.getStatus() == 1) {
			if (pc.getProductCategory() == 0) {
				boolean hasOutstandingWorkOrders = pdProductConvWrInventory.hasOutstandingWorkOrdersForPhaseInProduct(trans, pc);
				if (hasOutstandingWorkOrders) {
					throw (new DeleteProductConversionException(3));
				}
				boolean hasWiInCirc = pdProductConvWrInventory.existsWearerInventoryChanesForPhaseInProducts(trans, productConversionId);
				if (hasWiInCirc) {
					throw (new DeleteProductConversionException(1));
				}

				boolean allPowiProcessed = false;
				ArrayList<Long> wearerInventoryds = pdProductConvWrInventory.getAllPhaseInWearerInventoriesForProductConversion(trans, productConversionId);
				// A non-null list, even an empty one, counts as processed and leads to the commit
				// and reason 2 below.
				if (wearerInventoryds != null) {
					for (Long id : wearerInventoryds) {
						pdWearerInventory.remove(trans, id.longValue());
					}
					allPowiProcessed = true;
				}

				pdProductConversion.remove(trans, productConversionId);

				if (allPowiProcessed) {
					trans.commit();
					throw (new DeleteProductConversionException(2));
				}
			} else {
				checksForPhaseInProductsThatAreNotGarments(trans, productConversionId);
				boolean allSDLProcessed = false;
				Date currentDate = new Date(System.currentTimeMillis());
				ArrayList<Long> standardDeliveryLineIds = pdProductConversionCPL.getAllPhaseInPLDPsForProductConversion(trans, productConversionId);
				if (standardDeliveryLineIds != null) {
					for (Long id : standardDeliveryLineIds) {
						pdStandardDeliveryLine.updateColumn(trans, "STANDARDDELIVERYLINE", "DATEINACTIVE", id.longValue(), currentDate);
					}
					allSDLProcessed = true;
				}

				pdProductConversion.remove(trans, productConversionId);

				if (allSDLProcessed) {
					trans.commit();
					throw (new DeleteProductConversionException(2));
				}
			}
		}
	}

	/**
	 * Creates the phase-in wearer inventory for a product conversion, links the phase-out
	 * inventory to it and adds the new inventory to newWearerInventories. The copy takes the
	 * destination product, size, employment and finishing method, starts today with all quantities
	 * 0, and uses the given emblem template or the conversion's. If the inventory already exists
	 * (unique constraint), the existing id is used. An existing phase-out link is loaded and
	 * updated instead of created. Other exceptions go to the exception handler.
	 */
	public void createWIConversion(Transaction trans, WearerInventory wi, SizeDefinition destSize, EmblemTemplate destEmblemTemplate, long newCustomerID, ProductConversion pc_to, WearerEmployment newWE, ArrayList newWearerInventories) throws ServerArchipelException {
		try {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), newCustomerID, wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID());
			ProductConversionLine pcl = pdProductConversionLine.getProductLineToConvertTo(trans, plpc.getID(), pc_to.getID());
			WearerInventory wiConv = (WearerInventory) wi.makeCopy();
			wiConv.setProduct(pc_to.getDestinationProduct());
			wiConv.setWearerEmployment(newWE);
			wiConv.setSizeDefinition(destSize);
			wiConv.setFinishingMethod(pcl.getDestinationPLPC().getFinishingMethod());
			wiConv.setMaxInventory(0);
			wiConv.setMaxFreeOfCharge(0);
			wiConv.setCircInventory(0);
			wiConv.setFreeOfChargerQty(0);
			wiConv.setChangesPerWeek(0);
			wiConv.setReturnedQty(0);
			wiConv.setDateActive(new Date(System.currentTimeMillis()));
			wiConv.setEmblemTemplate(destEmblemTemplate != null ? destEmblemTemplate : pc_to.getDestinationEmblemTemplate());
			long idWICOnv = -1;
			try {
				wiConv.setID(pdWearerInventory.create(trans, wiConv));
			} catch (Exception e) {
				if (e instanceof UniqueConstrainedException) {
					idWICOnv = pdWearerInventory.getWearerInventoryID(trans, newWE.getID(), pc_to.getDestinationProduct().getID(), destSize.getID());
					wiConv.setID(idWICOnv);
				}
			}
			newWearerInventories.add(wiConv);
			ProductConversionSize newPcs = null;
			if (pc_to != null) {
				ProductConversionSize pcs = pdProductConversionSize.getProductConversionSize(trans, pc_to.getID(), wi.getSizeDefinition().getID());
				// The size conversion is kept only when its destination size equals the current
				// size; otherwise the link has none.
				if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID())
					newPcs = pcs;
			}
			PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
			phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
			phaseOutWearerInventory.setProductConversionSize(newPcs);
			try {
				pdPhaseOutWearerInventory.create(trans, phaseOutWearerInventory);
			} catch (Exception e) {
				if (e instanceof UniqueConstrainedException) {
					pdPhaseOutWearerInventory.load(trans, phaseOutWearerInventory);
					phaseOutWearerInventory.setPhaseInWearerInventory(wiConv);
					phaseOutWearerInventory.setProductConversionSize(newPcs);
					pdPhaseOutWearerInventory.store(trans, phaseOutWearerInventory);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Exports the purchase orders to a file when exportPath is given, then sets each to status 20
	 * with export date and user. On resend, only orders still in status 10 and not yet exported
	 * change. A failing store is reported for that order and the rest continue. A cancel or any
	 * other exception rolls back the whole transaction. The sub-unit bar is sized 2 for the two
	 * phases, then per order.
	 */
	public void sendPurchaseOrdersByFile(Transaction trans, CallbackObject pl, ArrayList<PurchaseOrderHeader> purchaseorders, boolean isResend, String exportPath) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.setNoOfSubunitsBar(2);

			if (exportPath != null) {
				new ExportToRedKapVFast(getSession(), trans, proxyPL).exportOrders(purchaseorders, exportPath);
			}
			proxyPL.incrementSubUnitsBar();

			long statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
			Status status = new Status(statusID);

			proxyPL.setNoOfSubunitsBar(purchaseorders.size());

			for (PurchaseOrderHeader po : purchaseorders) {
				// on resend, only orders still in status 10 that have not been exported yet
				if (isResend) {
					// An order counts as exported when it has an export date other than the
					// maximum date.
					if (!po.getStatus().getCode().equals("10") || ((po.getExportDate() != null && ABSUtil.compareSQLDates(po.getExportDate(), ABSUtil.getABSMaxDate()) != 0))) {
						continue;
					}
				}

				proxyPL.setMessage(getResourceBundle().getString("msgPurchaseOrder") + " " + po.getPurchaseOrderNumber());
				po.setStatus(status);
				po.setExportDate(new java.sql.Date(System.currentTimeMillis()));
				po.setExportUser_id(getSession().getSysUserProfile().getID());
				try {
					pdPurchaseOrderHeader.storeInfo(trans, po);
				} catch (Exception e) {
					proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(e, "msgSendPurchaseOrder");
				}
			}
			proxyPL.incrementSubUnitsBar();
		} catch (ProcessCancelledException pce) {
			if (trans != null)
				trans.rollback();
			proxyPL.incrementSubUnitsBar();
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			proxyPL.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
			proxyPL.incrementSubUnitsBar();
		}
	}

	public boolean exportKardexShuttle(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
		return new ExportKardexShuttle(getSession(), trans).exportPurchaseOrder(po);
	}

	/**
	 * Approves a purchase order. A fresh load detects a concurrent approval. The order then gets a
	 * sequence number per business unit code and a status: 20 with an export stamp when
	 * AUTOMPROCINTPO is 1 and the type is 1, otherwise 10. It also gets the approval date and
	 * user, and a creation business unit if missing. Each passive-stock line adds its ordered and
	 * direct-issue quantities to the reservation per grade, which is created with zero reserved
	 * quantities when missing, and every line updates its work orders. Only
	 * ServerArchipelException is caught.
	 */
	public void approvePurchaseOrder(Transaction trans, PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		try {
			QualityGrade qualityGradeNew = new QualityGrade();
			// The plant company is taken from the caller's object before the load and put back
			// before storing.
			PlantCompany plantCompany = purchaseOrderHeader.getPlantCompany();
			// fresh copy of purchase order, used to check concurrent changes
			pdPurchaseOrderHeader.load(trans, purchaseOrderHeader);
			// An approval date other than the maximum date, together with an approving user, means
			// the order was approved already. The RecordChangedException names that user and time.
			if (ABSUtil.compareSQLDates(new java.util.Date(purchaseOrderHeader.getApprovalDate().getTime()), new java.util.Date(ABSUtil.getABSMaxDate().getTime())) != 0 && purchaseOrderHeader.getApprovalUser_id() > 0) {
				POUpdateInfo poUpdateInfo = new POUpdateInfo(purchaseOrderHeader.getApprovalUser_id(), new Timestamp(purchaseOrderHeader.getApprovalDate().getTime()));
				throw (new RecordChangedException(poUpdateInfo));
			}

			// Lines of suppliers of type 0 are booked under the new-garment grade instead of the
			// line grade.
			if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
				qualityGradeNew = getQualityGradeForNewGarment(trans);

			int useAutomProcIntPO = 0;
			try {
				useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

			BusinessUnit poBu = new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID());
			pdBusinessUnit.load(trans, poBu);
			String buCode = poBu.getCode();
			// A failing sequence lookup goes to the exception handler, and the order keeps the
			// number it had.
			try {
				purchaseOrderHeader.setPurchaseOrderNumber(pdPurchaseOrderHeader.getSequenceNextVal(trans, "SEQ_PURCHASEORDER_" + buCode));
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

			long statusID = -1;
			if (useAutomProcIntPO == 1 && purchaseOrderHeader.getPurchaseorderType() == 1) {
				statusID = AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale());
				purchaseOrderHeader.setExportDate(new java.sql.Date(System.currentTimeMillis()));
				purchaseOrderHeader.setExportUser_id(getSession().getSysUserProfile().getID());
			} else
				statusID = AppServer.getInstance().getStatusID("PO", "10", getSession().getLocale());

			purchaseOrderHeader.setStatus(new Status(statusID));
			purchaseOrderHeader.setApprovalDate(new java.sql.Date(System.currentTimeMillis()));
			purchaseOrderHeader.setApprovalUser_id(getSession().getSysUserProfile().getID());
			purchaseOrderHeader.setPlantCompany(plantCompany);
			if (purchaseOrderHeader.getCreationBusinessUnit() == null || (purchaseOrderHeader.getCreationBusinessUnit() != null && purchaseOrderHeader.getCreationBusinessUnit().getID() <= 0))
				purchaseOrderHeader.setCreationBusinessUnit(new BusinessUnit(purchaseOrderHeader.getBusinessUnit().getID()));
			pdPurchaseOrderHeader.store(trans, purchaseOrderHeader);

			if (purchaseOrderHeader.getAllPurchaseOrderLines() != null) {
				Iterator it = purchaseOrderHeader.getAllPurchaseOrderLines().iterator();
				while (it.hasNext()) {
					PurchaseOrderLine purchaseOrderLine = (PurchaseOrderLine) it.next();

					if (purchaseOrderLine.getProduct().isRecordPassiveStock()) {
						long customerID = -1;
						boolean customerOwned = false;
						if (purchaseOrderHeader.getCustomer() != null) {
							customerID = purchaseOrderHeader.getCustomer().getID();
							customerOwned = true;
						}
						long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(trans, purchaseOrderHeader.getStockRoom().getID(), purchaseOrderLine.getProduct().getID(), purchaseOrderLine.getSizeDefinition().getID(), customerID, customerOwned, true, purchaseOrderHeader.getSupplier().getID());
						long stockReservationPerGradeID = 0;
						// When no reservation per grade exists (exhausted result), the id is 0,
						// which makes the code below create a new one.
						try {
							long qualityGradeID = purchaseOrderLine.getQualityGrade().getID();
							if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
								qualityGradeID = qualityGradeNew.getID();
							stockReservationPerGradeID = HelperService.getIDByCode(trans, "STOCKRESERVATIONPERGRADE", "STOCKRESERVATIONPERGRADE_ID", "STOCKDEFINITIONPERITEM_ID", Long.valueOf(stockDefinitionPerItemID), "QUALITYGRADE_ID", Long.valueOf(qualityGradeID));
						} catch (ExhaustedResultSetException e) {
							stockReservationPerGradeID = 0;
						}

						StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);
						stockReservationPerGrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
						if (purchaseOrderHeader.getSupplier().getSupplierType() == 0)
							stockReservationPerGrade.setQualityGrade(new QualityGrade(qualityGradeNew.getID()));
						else
							stockReservationPerGrade.setQualityGrade(new QualityGrade(purchaseOrderLine.getQualityGrade().getID()));

						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.loadInfo(trans, stockReservationPerGrade);
						else {
							stockReservationPerGrade.setQtyUniqueReserved(0);
							stockReservationPerGrade.setQtyNonUniqueReserved(0);
							stockReservationPerGrade.setQtyUniqueWithModifReserved(0);
							stockReservationPerGrade.setQtyNonUnique(0);
						}

						// Example: existing unique ordered 4 and a line ordered 6 with direct
						// issue 2 give ordered 10, and direct issue grows by 2.
						if (purchaseOrderLine.isUniqueitem()) {
							stockReservationPerGrade.setQtyUniqueOrdered(stockReservationPerGrade.getQtyUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						} else {
							stockReservationPerGrade.setQtyNonUniqueOrdered(stockReservationPerGrade.getQtyNonUniqueOrdered() + purchaseOrderLine.getQuantityOrdered());
							stockReservationPerGrade.setQtyNonUniqueOrderedDirectIssue(stockReservationPerGrade.getQtyNonUniqueOrderedDirectIssue() + purchaseOrderLine.getQuantityOrderedDirrectIssue());
						}
						if (stockReservationPerGradeID > 0)
							pdStockReservationPerGrade.store(trans, stockReservationPerGrade);
						else
							pdStockReservationPerGrade.create(trans, stockReservationPerGrade);
					}
					pdWorkOrder.updateForPurchaseOrderApproval(trans, purchaseOrderLine.getID());
				}
				if (AppServer.getInstance().hasModule("ADVANCEDPURCHASING")) {
					processReplenishmentWO(trans, purchaseOrderHeader);
				}
			}

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Approves, exports and confirms an internal purchase order in one transaction. The confirm
	 * date is saved first, because the approval reloads the order, and it is put back before
	 * confirmation. Sending without a progress listener or path only moves the order to status 20.
	 * Confirmation runs unless the shuttle export reports failure; an exception during that export
	 * is logged and does not prevent confirmation.
	 */
	public void approveInternalPurchaseOrder(Transaction trans, PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		try {

			Date confirmationDate = purchaseOrderHeader.getConfirmDate();

			approvePurchaseOrder(trans, purchaseOrderHeader);
			ArrayList poList = new ArrayList();
			poList.add(purchaseOrderHeader);
			sendPurchaseOrdersByFile(trans, null, poList, false, null);
			purchaseOrderHeader.setConfirmDate(confirmationDate);

			boolean okShuttle = true;
			try {
				if (hasModuleKARDEXSHUTTLE())
					okShuttle = exportKardexShuttle(trans, purchaseOrderHeader);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			if (okShuttle) {
				confirmPurchaseOrder(trans, purchaseOrderHeader);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public Flag getFlagForAutomaticFlagID(Transaction trans, long autoFlagID) throws ServerArchipelException {
		return pdFlag.getFlagForAutomaticFlagID(trans, autoFlagID);
	}

	public double getSalesOrderLinesWeight(Transaction trans, long woID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesWeight(trans, woID);
	}

	public double getSalesOrderTransportCosts(Transaction trans, long woID, long plantID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderTransportCosts(trans, woID, plantID);
	}

	public double getSalesOrderDeliveryTermUnitPrice(Transaction trans, long woID, double weight, Date date) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderDeliveryTermUnitPrice(trans, woID, weight, date);
	}

	public double getSalesOrderLinesTotalAmount(Transaction trans, long woID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesTotalAmount(trans, woID);
	}

	public double getSalesOrderLinesTotalDiscount(Transaction trans, long woID) throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesTotalDiscount(trans, woID);
	}

	public double getSalesOrderLinesEmblemTotalAmount(Transaction trans, long woID)
			throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesEmblemTotalAmount(trans, woID);
	}

	public double getSalesOrderLinesEmblemTotalDiscount(Transaction trans, long woID, long plantID)
			throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesEmblemTotalDiscount(trans, woID, plantID);
	}

	/**
	 * Moves a line's reservations to back order. Its reservations and back order lines are
	 * deleted, then the work order generator creates the back orders again for the direct purchase
	 * order.
	 */
	public void putWOLReservationsInBackOrder(Transaction trans, WorkOrderLine wol)
			throws ServerArchipelException {
		// fullCancel potential reservations and related backorders
		ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
		WorkOrderGenerator workOrderGenerator = new WorkOrderGenerator(getSession());
		WorkOrder wo = wol.getWorkOrder();
		pdWorkOrder.loadInfo(trans, wo);
		pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(trans, wol.getID());
		pdBackOrderWOL.deleteBackOrderWOLForWOL(trans, wol.getID());

		workOrderGenerator.processBackOrderWOlForDirectPO(trans, wo, wol, reserve);
	}

	/**
	 * Moves an emblem's reservation to back order. The reservation and back order are deleted
	 * first. If no product or size can be found for the emblem, the method returns and leaves it
	 * with neither. Otherwise the back order is synchronized for the requested quantity against
	 * the purchase stock room's customer-independent reservation per grade.
	 */
	public void putWOLEmblemReservationsInBackOrder(Transaction trans, WorkOrderLineEmblem wole)
			throws ServerArchipelException {
		// fullCancel potential reservations and related backorders
		ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
		BackOrderProcessing backOrderProcessing = new BackOrderProcessing();

		reserve.deleteWorkOrderLineEmblemReservation(trans, wole.getID());
		pdBackOrderWOLE.deleteBackOrderWOLEmblemForWOLE(trans, wole.getID());

		// find the workorder's stockroom
		WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(trans, wole.getID());
		ArrayList stockrooms = reserve.getStockroomsForEmblemProcessing(trans, workorder);
		StockRoom purchaseStockroom = reserve.getPurchaseStockroomForEmblemProcessing(stockrooms);
		// get the product
		Product product = reserve.getProductForEmblemProcessing(trans, wole);
		if (product == null) {
			return;
		}
		// get the size
		SizeDefinition size = reserve.getSizeForEmblemProcessing(trans, wole);
		if (size == null) {
			return;
		}
		// get potentially the grade
		QualityGrade qg = reserve.getQualityGradeForEmblemProcessing(trans);
		// get StockReservationPerGrade
		StockReservationPerGrade srpg = reserve.getSRGForReservation(trans, purchaseStockroom.getID(), product.getID(),
				size.getID(), false, 0L, qg.getID());

		backOrderProcessing.synchronizeBackOrderWOLE(trans, false, wole.getID(), srpg, wole.getQtyRequested(), qg);
	}

	/**
	 * Writes a budget transaction when a line's cancelled quantity changed. The customer flag is
	 * checked on the object passed in and again after the work order is reloaded. Example:
	 * cancelled going from 1 to 3 with budget value 10 gives -20, and the reserved amount is
	 * clamped at 0. A zero adjustment writes nothing.
	 */
	public void processWearerBudget(Transaction trans, WorkOrderLine prevWol, WorkOrderLine wol)
			throws ServerArchipelException {

		// Process Wearer Garment Budget if Customer.WearerGarmentsBudget
		// = true
		boolean hasWearerGarmentBudgetModule = false;
		try {
			hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		if (hasWearerGarmentBudgetModule && wol.getWorkOrder().getCustomer() != null
				&& wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()) {
			pdWorkOrder.load(trans, wol.getWorkOrder());
			if (wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()
					&& wol.getWorkOrder().getWearerEmployment() != null
					&& prevWol.getQuantityCancelled() != wol.getQuantityCancelled()) {
				WearerBudgetTransaction wbt;
				Date currentDate = new Date(System.currentTimeMillis());
				long[] wearerActBudget = new long[4];
				// Get actual budget for the wearer
				wearerActBudget = pdWearerEmployment.getWearerActualBudget(trans,
						wol.getWorkOrder().getWearerEmployment().getID(), currentDate, currentDate);

				// Create wearerBudgetTransaction object & set the
				// attributes
				wbt = new WearerBudgetTransaction();
				wbt.setWearerEmployment(wol.getWorkOrder().getWearerEmployment());
				wbt.setTransactionDate(currentDate);
				wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
				// p/l in QtyCancelled => p/l in wearerActReservedBudget,
				// based on the difference between the previous and the actual cancelled qty
				wbt.setReservedAdjustment(
						-1 * (wol.getQuantityCancelled() - prevWol.getQuantityCancelled())
								* wol.getWearerGarmentBudgetValue());
				wbt.setActualReserved(wearerActBudget != null
						? (int) wearerActBudget[2] + wbt.getReservedAdjustment()
						: wbt.getReservedAdjustment());
				if (wbt.getActualReserved() < 0)
					wbt.setActualReserved(0);
				wbt.setOrigin((byte) 7);
				wbt.setWorkWorderNumber(wol.getWorkOrder().getWorkOrderNumber());
				wbt.setProduct(wol.getProduct());
				// ... and store it, if not zero .....
				if (wbt.getReservedAdjustment() != 0)
					pdWearerBudgetTransaction.create(trans, wbt);
			}
		}
	}

	/**
	 * Adjusts the emblems of a changed line to its new open quantity and resynchronizes their
	 * reservations. qtyCancelled is the old open quantity minus the new one; e.g. 10 - 0 before
	 * and 8 - 0 after give 2. Any exception is only logged.
	 */
	public void updateEmblemsWhenChangingWorkOrderLine(Transaction trans,
			WorkOrderLine previuosWol, WorkOrderLine wol) {
		ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
		try {
			// reverse modify the requested quantity
			// cancelled qty positive means the new requested qty < previous
			// cancelled qty negative means the new requested qty > previous
			int qtyCancelled = (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled())
					- wol.getQuantityOrdered() + wol.getQuantityCancelled();

			// modifie the related emblems
			ArrayList<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(trans,
					wol.getID());
			Iterator<WorkOrderLineEmblem> iterator = workOrderLineEmblems.iterator();
			while (iterator.hasNext()) {
				WorkOrderLineEmblem workOrderLineEmblem = iterator.next();
				// process modification for not already executed emblems
				if (hasModuleAdvancedPurchasing()) {
					// With advanced purchasing, emblems at execution level 1 or 3, or at level 2
					// while the quantity grows, are left as they are and not resynchronized.
					BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
					// check the execution level of the emblem
					int emblemProcessedLevel = backOrderProcessing
							.getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(trans,
									workOrderLineEmblem.getID());
					// let the emblem as it was defined for execution levels 1 and 3,
					// and for level 2 when the cancelled qty is negative
					if (emblemProcessedLevel == 1
							|| emblemProcessedLevel == 3
							|| emblemProcessedLevel == 2
									&& qtyCancelled < 0) {
						continue;
					}
				}

				if (qtyCancelled != 0) {
					// reverse modify the requested quantity
					int qtyToCancel = qtyCancelled;
					int qtyRequested = workOrderLineEmblem.getQtyRequested();
					// start emblem quanty correction
					int rest = qtyRequested
							% (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
					// When the emblem quantity is a multiple of the old open quantity, the change
					// is scaled. Example: 20 emblems for 10 open and 2 cancelled give 4 fewer,
					// leaving 16. Otherwise the change applies one to one, e.g. 15 becomes 13. An
					// old open quantity of 0 throws ArithmeticException, which is logged.
					if (rest == 0) {
						int result = qtyRequested
								/ (previuosWol.getQuantityOrdered() - previuosWol.getQuantityCancelled());
						qtyToCancel = qtyCancelled * result;
					}
					// end emblme quantity correction
					// apply the change
					workOrderLineEmblem.setQtyRequested(qtyRequested - qtyToCancel);
					pdWorkOrderLineEmblem.store(trans, workOrderLineEmblem);
				}
				// Preform reservation
				reserve.syncronizeEmblemReservations(trans, workOrderLineEmblem);
			}
		} catch (Exception exception) {
			ExceptionHandlerServer
					.addToLogOnly("An exception has occurred: " + exception.getMessage());
		}
	}

	/**
	 * Cancels the whole open quantity of a purchase order line. The direct-issue part is at most
	 * the open quantity; e.g. open 5 and direct issue 7 give 5. The grade is the new-garment grade
	 * unless the order is of type 1 and the line has a grade. The ordered counters of the matching
	 * reservation per grade are reduced but not below 0, and the line is marked fully cancelled.
	 * With advanced purchasing, its details are cancelled too.
	 */
	public void cancelPurchaseOrderLine(Transaction trans, QualityGrade gradeNew, PurchaseOrderHeader po,
			PurchaseOrderLine line) throws ServerArchipelException {
		int cancelledQty = line.getQuantityOrdered() - line.getQuantityCancelled();
		int cancelledDirectIssueQty = Math.min(cancelledQty, line.getQuantityOrderedDirrectIssue());
		long gradeID = gradeNew.getID();
		if (po.getPurchaseorderType() == 1) {
			if (line.getQualityGrade() != null) {
				gradeID = line.getQualityGrade().getID();
			}
		}
		StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans,
				po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
				po.getCustomer() != null, (po.getCustomer() == null ? -1L : po.getCustomer().getID()),
				gradeID);
		if (srg != null) {
			if (line.isUniqueitem()) {
				srg.setQtyUniqueOrdered(Math.max(srg.getQtyUniqueOrdered() - cancelledQty, 0L));
				srg.setQtyUniqueOrderedDirectIssue(Math.max(
						srg.getQtyUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0L));
			} else {
				srg.setQtyNonUniqueOrdered(Math.max(srg.getQtyNonUniqueOrdered() - cancelledQty, 0L));
				srg.setQtyNonUniqueOrderedDirectIssue(Math.max(
						srg.getQtyNonUniqueOrderedDirectIssue() - cancelledDirectIssueQty, 0L));
			}
			pdStockReservationPerGrade.store(trans, srg);
		}

		// set the line as cancelled
		line.setQuantityCancelled(line.getQuantityOrdered());
		pdPurchaseOrderLine.store(trans, line);

		if (hasModuleAdvancedPurchasing()) {
			new PurchaseOrderProcessing().cancelAllPurchaseOrderLineDetails(trans, line);
		}
	}
}
