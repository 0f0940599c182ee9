/*
 * Builds replacement work orders from replacement and renewal selections inside the caller's
 * transaction. The short overload passes no free-of-charge reason code. The long one makes two
 * passes. The first groups the selections per wearer employment into unsaved work orders, one line
 * per selection, and records which selection each line came from. The second saves each work
 * order, links the selected garments to the line's new ID, and reserves stock when delivery is
 * from stock. A progress listener, when given, follows the second pass.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.log4j.Logger;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Replacement and renewal of garments of wearers: for each wearer employment among the
 * selections a replacement work order is made, with a line per selected product, size and
 * finishing method for the garments selected; the garments to replace, unique and non-unique, are
 * linked to the line that replaces them, and a work order delivered from stock reserves its stock.
 */
public class ReplacementRenewalProcedure extends MethodObject {

	private static final Logger log = Logger.getLogger(ReplacementRenewalProcedure.class);

	private final Session session;

	private IPDWorkOrder pdWorkOrder;
	private IPDUniqueItem pdUniqueItem;
	private IPDQualityGrade pdQualityGrade;
	private IPDWearerInventory pdWearerInventory;
	private IPDStockRoom pdStockRoom;

	public ReplacementRenewalProcedure(Session session) {
		super();
		this.session = session;
	}

	/**
	 * The replacement work orders of the selections, made in the caller's transaction.
	 */
	public ArrayList replaceSelectionsOnTrans(CallbackObject pl, Transaction trans, boolean test, long customerID, ArrayList selections,
			boolean printWorkOrders, String customerReference, Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated, int activateFlag, String remark, boolean isExpressOrder, String callingDialog,
			long stockroomID, long wearerID, boolean allowPhasedDelivery, BusinessUnit bu, boolean webUser, int executedBy, long priorityID,
			long workOrderReferenceNumberID, Date completionDate) throws ServerArchipelException {
		// Without a free-of-charge reason code every line gets the order's reason code.
		return replaceSelectionsOnTrans(pl, trans, test, customerID, selections, printWorkOrders, customerReference, orderedDate, requestedDate,
				reasonCode, deliverFrom, customerOwned, customerRelated, activateFlag, remark, isExpressOrder, callingDialog, stockroomID, wearerID,
				allowPhasedDelivery, bu, webUser, executedBy, priorityID, workOrderReferenceNumberID, completionDate, null);
	}

	/**
	 * The same, with the reason code that the lines get when the replacement is free of charge.
	 */
	public ArrayList replaceSelectionsOnTrans(CallbackObject pl, Transaction trans, boolean test, long customerID, ArrayList selections,
			boolean printWorkOrders, String customerReference, Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated, int activateFlag, String remark, boolean isExpressOrder, String callingDialog,
			long stockroomID, long wearerID, boolean allowPhasedDelivery, BusinessUnit bu, boolean webUser, int executedBy, long priorityID,
			long workOrderReferenceNumberID, Date completionDate, ReasonCode reasonCodeFreeOfCharge) throws ServerArchipelException {
		// The bar has one unit per selection; it advances once per line in the second pass, and
		// each selection makes exactly one line.
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(selections.size());
		}
		ArrayList workOrders = new ArrayList();
		try {
			// one work order per wearer employment, one line per selection
			Map<Long, WorkOrder> perEmployment = new LinkedHashMap<Long, WorkOrder>();
			// Keyed by object identity, so each line finds its own selection whatever equality
			// WorkOrderLine defines.
			Map<WorkOrderLine, ReplacementRenewal> selectionPerLine = new IdentityHashMap<WorkOrderLine, ReplacementRenewal>();
			Date today = new Date(System.currentTimeMillis());
			// The status and the quality grade are fetched once and shared by all work orders and
			// lines.
			long statusNewID = AppServer.getInstance().getStatusID("WO", "10", session.getLocale());
			QualityGrade newGarmentGrade = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
			for (Object o : selections) {
				ReplacementRenewal rr = (ReplacementRenewal) o;
				long employmentID = rr.getWearerEmployment() != null ? rr.getWearerEmployment().getID() : -1L;
				WorkOrder wo = perEmployment.get(Long.valueOf(employmentID));
				if (wo == null) {
					wo = new WorkOrder();
					wo.setWorkOrderNumber(-999);
					wo.setStatus(new Status(statusNewID));
					wo.getStatus().setCode("10");
					wo.setBusinessUnit(bu != null ? bu : session.getCurrentBusinessUnit());
					wo.setCustomer(new Customer(customerID));
					wo.setWearerEmployment(rr.getWearerEmployment());
					wo.setReasonCode(reasonCode);
					wo.setDeliverFrom(deliverFrom);
					wo.setCustomerOwned(customerOwned);
					wo.setBillToCustomerRelated(customerRelated);
					wo.setActivateReplacementFlag(activateFlag);
					wo.setReplacement(true);
					wo.setOrigin(2);
					wo.setRemark(remark);
					wo.setReferenceNumber(customerReference);
					wo.setEntryDate(today);
					// The request date is orderedDate if given, else the start date of the first
					// selection of this employment, else today.
					wo.setRequestDate(orderedDate != null ? orderedDate : (rr.getStartDate() != null ? rr.getStartDate() : today));
					wo.setNeededDate(requestedDate);
					wo.setExpectedCompleteDate(completionDate);
					wo.setCompletionDate(completionDate);
					wo.setExpressOrder(isExpressOrder);
					wo.setAllowPhasedDelivery(allowPhasedDelivery);
					wo.setExecutedBy(executedBy);
					wo.setCreationUserID(session.getSysUserProfile().getID());
					wo.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
					// without a stock room given, the one of highest priority for the business unit, as the Work order screen takes it
					wo.setProcessingStockRoom(stockroomID > 0 ? new StockRoom(stockroomID)
							: pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(trans, wo.getBusinessUnit().getID()));
					wo.setOrderPriority(priorityID > 0 ? new OrderPriority(priorityID) : null);
					wo.setWorkOrderReferenceNumber(workOrderReferenceNumberID > 0 ? new WorkOrderReferenceNumber(workOrderReferenceNumberID) : null);
					wo.setAllWorkOrderLines(new ArrayList());
					perEmployment.put(Long.valueOf(employmentID), wo);
				}
				WorkOrderLine wol = new WorkOrderLine();
				wol.setWorkOrder(wo);
				wol.setProduct(rr.getProduct());
				wol.setSizeDefinition(rr.getSize());
				wol.setFinishingMethod(rr.getFinishingMethod());
				wol.setRequestedGrade(newGarmentGrade);
				// A free-of-charge reason code overrides the order's reason code on every line.
				wol.setReasonCode(reasonCodeFreeOfCharge != null ? reasonCodeFreeOfCharge : reasonCode);
				// One unit per selected garment: 2 unique plus 1 non-unique gives 3.
				int quantity = rr.getUniqueIDs().size() + rr.getNonUniqueIDs().size();
				if (quantity == 0 && rr.getWearerInventoryId() > 0) {
					// a wearer inventory line chosen without garments orders what it still lacks
					quantity = getQuantityToBeOrdered(trans, rr.getWearerInventoryId());
				}
				// At least 1 is always ordered, so a lack computed as 0 or negative still orders
				// 1.
				wol.setQuantityOrdered(quantity > 0 ? quantity : 1);
				wol.setExpectedDate(completionDate);
				wol.setCompletionDate(completionDate);
				wol.setDbFlag('I');
				wo.getAllWorkOrderLines().add(wol);
				selectionPerLine.put(wol, rr);
			}

			// A single reservation helper serves every line of every work order.
			ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(session);
			for (WorkOrder wo : perEmployment.values()) {
				// The lines get their IDs here; the garment links and reservations below read
				// wol.getID(), so they must follow this call.
				pdWorkOrder.create(trans, wo);
				for (Object line : wo.getAllWorkOrderLines()) {
					WorkOrderLine wol = (WorkOrderLine) line;
					ReplacementRenewal rr = selectionPerLine.get(wol);
					// the garments to replace point at the line that replaces them
					for (Long uniqueItemID : rr.getUniqueIDs()) {
						// Unique items are updated by UNIQUEITEM_ID in UNIQUEITEMNONPOOL;
						// non-unique items go through the other updateColumn form.
						pdUniqueItem.updateColumn(trans, "UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uniqueItemID.longValue(), "REPLACEMENTWORKORDERLINE_ID", Long.valueOf(wol.getID()), Types.NUMERIC);
					}
					for (Long nonUniqueItemID : rr.getNonUniqueIDs()) {
						pdUniqueItem.updateColumn(trans, "NONUNIQUEITEM", "REPLACEMENTWORKORDERLINE_ID", nonUniqueItemID.longValue(), Long.valueOf(wol.getID()), Types.NUMERIC);
					}
					// Only deliverFrom 2 reserves stock for the line.
					if (deliverFrom == 2) {
						reserve.makeWorkOrderLineReservation(trans, wol, wo);
					}
					if (proxyPL != null) {
						proxyPL.incrementBar();
					}
				}
				workOrders.add(wo);
				// test changes only this log text in the shown code.
				log.info("Replacement work order " + wo.getWorkOrderNumber() + (test ? " (test)" : "") + " made from " + callingDialog);
			}
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				// The listener is ended even when making the orders fails.
				proxyPL.endProcess(session);
			}
		}
		return workOrders;
	}

	/**
	 * What the wearer inventory line still lacks, as its web list counts it (PDWearerInventory.getCollectionForWEB):
	 * its maximum less its circulating inventory and less what is on order (orders without replacement, less the
	 * garments marked for replacement, plus replacement orders).
	 */
	private int getQuantityToBeOrdered(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
		// Example: maximum 5, circulating 2, open orders without replacement 2, marked for
		// replacement 1, replacement orders 1 gives 2 on order, so 5 − 2 − 2 = 1. The result may
		// be negative; the caller then orders 1.
		WearerInventory wi = new WearerInventory(wearerInventoryID);
		pdWearerInventory.load(trans, wi);
		ArrayList inventories = new ArrayList();
		inventories.add(wi);
		// The ordered quantities come back in a map keyed by the inventory object passed in.
		QuantityOrderedDTO ordered = (QuantityOrderedDTO) pdWearerInventory.getOrderedQtyForWearerInventory(trans, inventories).get(wi);
		int amount = ordered.getQuantityWoNoReplacement() - ordered.getQuantityMarkedForReplacement() + ordered.getQuantityWoReplacement();
		return wi.getMaxInventory() - wi.getCircInventory() - amount;
	}
}
