/*
 * Puts a direct-purchase work order line's open quantity in back order. It picks the business unit
 * and decides whether stock room priority applies. It then asks the reserve helper for the line's
 * stock rooms, the purchase stock room among them and that room's reservation for the line's
 * product, size and requested grade. Back-order processing runs last, inside the caller's
 * transaction.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Work order lines that are filled by a direct purchase order: their open quantity is put in
 * back order on the purchase stock room of the line.
 */
public class WorkOrderGenerator extends MethodObject {

	private final Session session;

	public WorkOrderGenerator(Session session) {
		super();
		this.session = session;
	}

	/**
	 * Puts the open quantity of the line (ordered less cancelled) in back order on the stock
	 * reservation of the purchase stock room, for the requested grade.
	 */
	public void processBackOrderWOlForDirectPO(Transaction trans, WorkOrder wo, WorkOrderLine wol, ReserveProductSizeGradeOnStock reserve)
			throws ServerArchipelException {
		// The work order's business unit is used when present, otherwise the session's current
		// one.
		long buID = (wo != null && wo.getBusinessUnit() != null) ? wo.getBusinessUnit().getID() : session.getCurrentBusinessUnit().getID();
		// The setting is read for the plant of the session's business unit, even when buID came
		// from the work order.
		boolean useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
		// origins 8 and 9 never use the stock room priority
		if (wo.getOrigin() == 8 || wo.getOrigin() == 9) {
			useStockRoomPriority = false;
		}
		try {
			ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(trans, wo, wol);
			// -1 stands in when the work order has no processing stock room.
			StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(trans, stockrooms, false,
					wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1, useStockRoomPriority, buID);
			StockReservationPerGrade srg = reserve.getSRGForReservation(trans, purchaseStockroom.getID(), wol.getProduct().getID(),
					wol.getSizeDefinition().getID(), false, -1, wol.getRequestedGrade().getID());
			// Ordered less cancelled, filled not subtracted: 10 ordered, 2 cancelled puts 8 in
			// back order.
			new BackOrderProcessing().processBackOrderWOL(trans, wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled(),
					wol.getRequestedGrade());
		} catch (ServerArchipelException e) {
			// Application exceptions pass through unchanged; anything else goes to
			// ExceptionHandlerServer.handle.
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
