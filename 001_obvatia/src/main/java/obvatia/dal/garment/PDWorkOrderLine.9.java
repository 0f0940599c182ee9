package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository 
public final  class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine { 
	
	@Override
	public void updateInternalShippingDateForWorkOrder(Transaction trans, long workOrderID, Date date) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {			
			// Every line of the work order gets the same internal shipping date, and each line is
			// stamped with the current time and user.
			String sqlStatement = " UPDATE WORKORDERLINE SET INTERNALSHIPPINGDATE = ?,  WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ?  WHERE "
					+ "WORKORDERLINE.WORKORDER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, date);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			stmt.execute();
		} catch (Exception e) {
			// Errors go to the shared handler, not to the caller directly. Whether this method
			// then throws depends on that handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	} 

	@Override
	public int updatePurchaseRequest(Transaction trans, long stockReservationPerGradeID, long purchaseRequestID, int priority) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		int rowsUpdWOL = 0, rowsUpdWOLE = 0;
		try {
			// These are status IDs for PO codes "40" and "50", resolved for the session locale.
			// They are read as completed and cancelled.
			long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
			long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
			// A line is re-pointed only if it has no purchase order line yet (NULL or 0 via nvl),
			// or its PO line is stale. Stale means either an open remainder on a completed or
			// cancelled PO delivered from 2, or a PO line on a live header that was partly
			// cancelled with nothing received, or that has nothing left to receive.
			String sqlStatement = " UPDATE WORKORDERLINE SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE (nvl(PURCHASEORDERLINE_ID, 0) = 0 OR PURCHASEORDERLINE_ID in "
					+ "        (SELECT DISTINCT PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER "
					+ "         WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
					+ "         WORKORDER.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND "
					+ "             ( "
					+ "               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
					+ "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "             ) "
					+ "         ) "
					+ "        ) AND "
					+ "        WORKORDERLINE_ID IN " 
					+ " (SELECT WORKORDERLINERESERVATION.WORKORDERLINE_ID\n" + 
							"          FROM WORKORDERLINERESERVATION"
							+ " join workorderline wol_progress on  wol_progress.workorderline_id=WORKORDERLINERESERVATION.Workorderline_Id\n" + 
							"          join workorder wo on wo.workorder_id=wol_progress.workorder_id\n" + 
							"         WHERE STOCKRESERVATIONPERGRADE_ID = ? \n" + 
							"         and WORKORDERLINERESERVATION.WORKORDERLINE_ID=WORKORDERLINE.WORKORDERLINE_ID\n" + 
							"         and wo.status_id not in (?,?)\n" + 
							"         ) ";
			// Priority 1 keeps only lines whose reason code has INVENTORYTRIGGER = 6, and priority
			// 2 keeps only those where it differs. Any other value, 0 or negative included, adds
			// no reason-code filter, so every line in scope is updated.
			if (priority > 0 && priority <= 2) {
				sqlStatement += "   AND REASONCODE_ID IN "
						+ "       (SELECT RC.REASONCODE_ID "
						+ "          FROM REASONCODE RC "
						+ "         WHERE RC.INVENTORYTRIGGER" + (priority == 1 ? " = " : " != ") + 6 + "  ) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseRequestID);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			// The binds must follow the order of the ? marks exactly: purchase request, timestamp,
			// user, then completed/cancelled for the PO header test, DELIVERFROM, the two NOT IN
			// pairs, the reservation ID, and last the work order status pair. The priority clause
			// adds no marks, so the count of 13 never changes.
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, 2L); // WORKORDER.DELIVERFROM
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, stockReservationPerGradeID);
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			rowsUpdWOL = stmt.executeUpdate();

			// The first statement is closed here so the variable can be reused. The finally block
			// closes only the second one.
			stmt.close();
			// The emblem update repeats the same staleness test, but it joins through the emblem's
			// work order line. It has no work order status filter, so it binds two fewer values
			// (11 instead of 13).
			sqlStatement = " UPDATE WORKORDERLINEEMBLEM SET PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE (nvl(WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID, 0) = 0 OR WORKORDERLINEEMBLEM.PURCHASEORDERLINE_ID in "
					+ "        (SELECT DISTINCT PURCHASEORDERLINE.PURCHASEORDERLINE_ID FROM PURCHASEORDERLINE, PURCHASEORDERHEADER, WORKORDER, WORKORDERLINE "
					+ "               WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID = PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID AND "
					+ "               WORKORDERLINEEMBLEM.WORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID AND "
					+ "               WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID AND "
					+ "               ( "
					+ "               (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) AND WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED - WORKORDERLINE.QUANTITYCANCELLED > 0 AND WORKORDER.DELIVERFROM = ?) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 "
					+ "                 AND PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND PURCHASEORDERLINE.QUANTITYCANCELLED > 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "               OR (PURCHASEORDERLINE.QUANTITYORDERED - PURCHASEORDERLINE.QUANTITYCANCELLED - PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 "
					+ "                 AND PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) "
					+ "               )) "
					+ ") "
					+ "        AND WORKORDERLINEEMBLEM.WORKORDERLINEEMBLEM_ID IN "
					+ "           (SELECT WORKORDERLINEEMBLEM_ID FROM WORKORDERLINEEMBLEMRESERVATION "
					+ "           WHERE STOCKRESERVATIONPERGRADE_ID = ? ) ";
			// For emblems, the reason-code filter applies to the parent work order line's reason
			// code.
			if (priority > 0 && priority <= 2) {
				sqlStatement += "   AND WORKORDERLINE_ID IN "
						+ "       (SELECT WOL.WORKORDERLINE_ID "
						+ "          FROM WORKORDERLINE WOL, REASONCODE RC "
						+ "         WHERE WOL.REASONCODE_ID = RC.REASONCODE_ID AND RC.INVENTORYTRIGGER"
						+ (priority == 1 ? " = " : " != ") + 6 + "  ) ";
			}
			stmt = con.prepareStatement(sqlStatement);

			idx = 1;
			stmt.setLong(idx++, purchaseRequestID);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, 2L); // WORKORDER.DELIVERFROM
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, statusIDCompleted);
			stmt.setLong(idx++, statusIDCancelled);
			stmt.setLong(idx++, stockReservationPerGradeID);
			rowsUpdWOLE = stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// The return value is the number of work order lines plus emblem rows updated. It stays 0
		// for any part that failed, because the handler is called instead of rethrowing here.
		return rowsUpdWOL + rowsUpdWOLE;
	}


	@Override
	public void updatePurchaseOrderLine(Transaction trans, long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;		
		try {
			// A single timestamp is shared, so both tables record the same change time.
			Timestamp today = new Timestamp(System.currentTimeMillis());
			// This moves every row from the purchase request to the given PO line and clears
			// PURCHASEREQUEST_ID. Rows linked to the request afterwards will not be picked up by a
			// second call.
			String sqlStatement = " UPDATE WORKORDERLINE SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE PURCHASEREQUEST_ID = ? ";
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;	
			stmt.setLong(idx++, purchaseOrderLineID);
			// NULL is bound as NUMERIC to detach the row from its purchase request.
			stmt.setNull(idx++, java.sql.Types.NUMERIC); // PurchaseRequestID
			stmt.setTimestamp(idx++, today);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, purchaseRequestID);
			stmt.executeUpdate();

			DbUtils.close(stmt);
			// Emblem rows tied to the same request are switched over the same way.
			sqlStatement = " UPDATE WORKORDERLINEEMBLEM SET PURCHASEORDERLINE_ID = ?, PURCHASEREQUEST_ID = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ?  "
					+ "WHERE PURCHASEREQUEST_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);
			stmt.setNull(idx++, java.sql.Types.NUMERIC); // PurchaseRequestID
			stmt.setTimestamp(idx++, today);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, purchaseRequestID);			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}	
	}

}
