package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDBackOrderWOL;
import obvatia.dal.garment.IPDBackOrderWOLE;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

	private IPDWearerEmployment pdWearerEmployment;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
	private IPDBackOrderWOL pdBackOrderWOL;
	private IPDBackOrderWOLE pdBackOrderWOLE;

	public double getSalesOrderLinesEmblemTotalAmount(Transaction trans, long woID)
			throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesEmblemTotalAmount(trans, woID);
	}

	public double getSalesOrderLinesEmblemTotalDiscount(Transaction trans, long woID, long plantID)
			throws ServerArchipelException {
		return pdWorkOrder.getSalesOrderLinesEmblemTotalDiscount(trans, woID, plantID);
	}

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

	public void putWOLEmblemReservationsInBackOrder(Transaction trans, WorkOrderLineEmblem wole)
			throws ServerArchipelException {
		// fullCancel potential reservations and related backorders
		ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
		BackOrderProcessing backOrderProcessing = new BackOrderProcessing();

		// Deletion happens before the product and size checks, so an early return below leaves the
		// emblem with no reservation and no back order.
		reserve.deleteWorkOrderLineEmblemReservation(trans, wole.getID());
		pdBackOrderWOLE.deleteBackOrderWOLEmblemForWOLE(trans, wole.getID());

		// find the workorder's stockroom
		WorkOrder workorder = pdWorkOrderLineEmblem.getWorkOrderOriginAndStockRoom(trans, wole.getID());
		ArrayList stockrooms = reserve.getStockroomsForEmblemProcessing(trans, workorder);
		StockRoom purchaseStockroom = reserve.getPurchaseStockroomForEmblemProcessing(stockrooms);
		// get the product
		Product product = reserve.getProductForEmblemProcessing(trans, wole);
		// Without a product or size there is nothing to reserve against, so the emblem stays
		// without a back order.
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

		// The whole requested emblem quantity is synchronized against the purchase stockroom's
		// reservation record for this product, size and grade.
		backOrderProcessing.synchronizeBackOrderWOLE(trans, false, wole.getID(), srpg, wole.getQtyRequested(), qg);
	}

	public void processWearerBudget(Transaction trans, WorkOrderLine prevWol, WorkOrderLine wol)
			throws ServerArchipelException {

		// Process Wearer Garment Budget if Customer.WearerGarmentsBudget
		// = true
		boolean hasWearerGarmentBudgetModule = false;
		// If the module check throws, the error is handled and the budget module is treated as
		// absent.
		try {
			hasWearerGarmentBudgetModule = AppServer.getInstance().hasModule("WEARERGARMENTSBUDGET");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		if (hasWearerGarmentBudgetModule && wol.getWorkOrder().getCustomer() != null
				&& wol.getWorkOrder().getCustomer().isWearerGarmentsBudget()) {
			pdWorkOrder.load(trans, wol.getWorkOrder());
			// Only a change in cancelled quantity on a work order with a wearer affects the
			// wearer's reserved budget.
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
				// Index 1 of the returned array is used as the actual budget and index 2 as the
				// reserved budget.
				wbt.setActualBudget(wearerActBudget != null ? (int) wearerActBudget[1] : 0);
				// p/l in QtyCancelled => p/l in wearerActReservedBudget,
				// based on the difference between the previous and the actual cancelled qty
				wbt.setReservedAdjustment(
						-1 * (wol.getQuantityCancelled() - prevWol.getQuantityCancelled())
								* wol.getWearerGarmentBudgetValue());
				wbt.setActualReserved(wearerActBudget != null
						? (int) wearerActBudget[2] + wbt.getReservedAdjustment()
						: wbt.getReservedAdjustment());
				// The reserved total never goes below zero, even when the adjustment is larger
				// than what was reserved.
				if (wbt.getActualReserved() < 0)
					wbt.setActualReserved(0);
				// Transactions with a zero adjustment are never stored.
				wbt.setOrigin((byte) 7);
				wbt.setWorkWorderNumber(wol.getWorkOrder().getWorkOrderNumber());
				wbt.setProduct(wol.getProduct());
				// ... and store it, if not zero .....
				if (wbt.getReservedAdjustment() != 0)
					pdWearerBudgetTransaction.create(trans, wbt);
			}
		}
	}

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
				WorkOrderLineEmblem workOrderLineEmblem = (WorkOrderLineEmblem) iterator.next();
				// process modification for not already executed emblems
				if (hasModuleAdvancedPurchasing()) {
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

	public void cancelPurchaseOrderLine(Transaction trans, QualityGrade gradeNew, PurchaseOrderHeader po,
			PurchaseOrderLine line) throws ServerArchipelException {
		// This is the still-open quantity, and it is the amount now being cancelled. The
		// direct-issue share is capped by it. For example, 10 ordered, 3 cancelled and 4 direct
		// issue give 7 and 4.
		int cancelledQty = line.getQuantityOrdered() - line.getQuantityCancelled();
		int cancelledDirectIssueQty = Math.min(cancelledQty, line.getQuantityOrderedDirrectIssue());
		long gradeID = gradeNew.getID();
		// Only purchase orders of type 1 use the line's own grade when it has one. All others use
		// the new grade.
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
				// Ordered totals are floored at zero so a cancel never drives them negative.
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
