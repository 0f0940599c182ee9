package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder
{
	private IPDUniqueItemFlag pdUniqueItemFlag;

	@Override
	public void updateAvailability(Transaction trans) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int rows = 0;

		try
		{
			// Status codes 40, 30 and 05 are excluded from the line reset below.
			long statusIDCancel = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

			Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			// Resets availability to 0 for every order processed in a stockroom managed by the
			// current business unit; rows already at 0 are skipped so their timestamp is kept.
			sqlStatement = "UPDATE WORKORDER WO " + "SET WO.AVAILABILITY = ?, " + "WO.AVAILABILITYTIMESTAMP = ? "
					+ "WHERE WO.PROCESSINGSTOCKROOM_ID IN (SELECT STOCKROOM_ID FROM STOCKROOM WHERE MANAGEDBYBU_ID = ?) "
					+ " AND WO.AVAILABILITY <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, 0);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(4, 0);

			rows = stmt.executeUpdate();
			stmt.close();

			// Lines are selected by the order's own business unit, not by stockroom, and only for
			// orders still in an active status.
			sqlStatement = "UPDATE WORKORDERLINE WOL " + "SET WOL.AVAILABILITY = 0" + " WHERE "
					+ "\tWOL.WORKORDER_ID IN (SELECT WO.WORKORDER_ID FROM WORKORDER WO  " + "\t\t\t\t\t\t\t\t\t\t\t\tWHERE WO.BUSINESSUNIT_ID = ? " + "\t\t\t\t\t\t\t\t\t\t\t\tAND WO.STATUS_ID NOT IN ("
					+ statusIDCancel + ", " + statusIDCompleted + ", " + statusIDWaitingForApproval + ")" + "\t\t\t\t\t\t\t\t\t\t\t) " + "AND WOL.AVAILABILITY <> 0" + " ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rows = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public boolean hasSubstitutes(Transaction trans, long workOrderID) throws ServerArchipelException
	{
		boolean hasSubstitutes = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			// Only existence matters: the first row found decides the result.
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantitysubstitute > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			hasSubstitutes = rs.next();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return hasSubstitutes;
	}

	@Override
	public boolean hasQtyFilled(Transaction trans, long workOrderID) throws ServerArchipelException
	{
		boolean hasQtyFilled = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityfilled > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			hasQtyFilled = rs.next();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return hasQtyFilled;
	}

	@Override
	public boolean hasQtyReturned(Transaction trans, long workOrderID) throws ServerArchipelException
	{
		boolean hasQtyReturned = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityreturned > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			hasQtyReturned = rs.next();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return hasQtyReturned;
	}

	@Override
	public WorkOrder getWorkOrderForReplacement(Transaction trans, long wearerEmploymentID, boolean customerOwned, boolean customerRelated, int deliverFrom, long productID, long sizeID,
			long finishingMethodID, long reasonCodeID, long stockRoomID, boolean fixedStockRoom, boolean isExpressOrder, long priorityID, long workOrderReferenceNumberID,
			int activateReplacementFlag) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long statusID = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());

		try
		{

			// Finds an open, not yet ordered order with status code 10 that matches all header
			// criteria and has no line for the same product, size and finishing method under a
			// different reason code. The newest matching order is returned.
			String sqlStatement = "select a.workorder_id from workorder a where a.businessunit_id = ? and a.weareremployment_link_id = ? and a.status_id = ? and a.ordered = 'N' and a.customerowned = ? and "
					+ "a.billtocustomerrelated = ? and a.deliverfrom = ? and a.reasoncode_id = ? and a.orderpriority_id = ? and a.activateReplacementFlag = ? "
					+ (workOrderReferenceNumberID > 0 ? " and a.woreferencenumber_id = ?" : " and a.woreferencenumber_id is null ")
					+ "and not exists "
					+ "(select * from workorderline b where b.workorder_id = a.workorder_id and b.product_link_id = ? and b.sizedefinition_link_id = ? and "
					+ "b.finishingmethod_id = ? and b.reasoncode_id <> ? ) " + " and a.processingstockroom_id = ? "
					+ (hasCentralStock() ? "and a.fixedstockroom = ? and a.expressorder = ? " : "") + "order by a.workorder_id desc ";

			// Parameter order must follow the optional clauses: the reference number is bound only
			// when positive, the stockroom flags only with central stock, mirroring the query
			// text.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, wearerEmploymentID);
			stmt.setLong(index++, statusID);
			stmt.setString(index++, customerOwned ? "Y" : "N");
			stmt.setString(index++, customerRelated ? "Y" : "N");
			stmt.setInt(index++, deliverFrom);
			stmt.setLong(index++, reasonCodeID);
			stmt.setLong(index++, priorityID);
			stmt.setInt(index++, activateReplacementFlag);

			if (workOrderReferenceNumberID > 0)
			{
				stmt.setLong(index++, workOrderReferenceNumberID);
			}

			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, reasonCodeID);
			stmt.setLong(index++, stockRoomID);

			if (hasCentralStock())
			{
				stmt.setString(index++, fixedStockRoom ? "Y" : "N");
				stmt.setString(index++, isExpressOrder ? "Y" : "N");
			}

			rs = stmt.executeQuery();

			if (rs.next())
			{
				WorkOrder workorder = new WorkOrder(rs.getLong(1));
				this.load(trans, workorder);
				return workorder;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// Null means no reusable order was found or the query failed after the error was handled.
		return null;
	}

	@Override
	public void setLinesToInvoiced(Transaction trans, ArrayList workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try
		{

			// Null or empty input leaves the database untouched.
			if (workOrders == null || workOrders.size() == 0)
			{
				return;
			}

			boolean hasWmuSales = AppServer.getInstance().hasModule("WMUWEBSALES");

			// With the WMUWEBSALES module, rows with origin 6 and websalesnote 1 are reset to
			// exported 'N'; all others keep their exported value.
			String sqlStatement = "update WORKORDER set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + (hasWmuSales ? ", EXPORTED = (CASE WHEN origin = 6"
					+ " AND websalesnote = 1" + "              THEN 'N" + "' ELSE exported END) " : " ") + "where WORKORDER_ID = ? and Invoiceheader_Id is null ";

			stmt = con.prepareStatement(sqlStatement);

			Iterator it = workOrders.iterator();

			while (it.hasNext())
			{
				WorkOrder workOrder = (WorkOrder) it.next();

				stmt.setLong(1, invoiceHeader.getID());
				// The transaction's user wins when set; otherwise the session user is recorded.
				stmt.setLong(2, trans.getSysUserID() > 0 ? trans.getSysUserID() : getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, workOrder.getID());

				// on bekijkt of er geupdate werd
				int i = stmt.executeUpdate();

				// Zero rows means the order already has an invoice header (or does not exist);
				// throwing stops a second invoicing of the same order.
				if (i == 0)
				{
					throw new ServerArchipelException("no workorder with invoiceheader_id null. So we are invoiceing twice !");
				}
			}

		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Frees unique and nonunique items tied to a replacement work order (or to one of its lines),
	 * removes their flag, then raises maxinventory to circinventory for the affected wearer
	 * inventories.
	 */
	@Override
	public void disconnectCancelReplacementWorkOrder(Transaction trans, long workorderID, long workorderlineID, int qtyCancelled) throws ServerArchipelException
	{

		Flag flag = null;
		try
		{
			flag = AppServer.getInstance().getAutoFlag(trans, 4,
					getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit()
							.getPlant().getID() : -1L);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		// Without the flag there is nothing to match on; a failed lookup is only logged and the
		// method ends without touching any row.
		if (flag == null)
		{
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		int counter = 0;
		// WEARERINVENTORYIDs die moeten nagekeken worden om
		// eventueel hun maxinventory aan te passen
		ArrayList<Long> wearerInventories = new ArrayList<Long>();

		try
		{
			WorkOrder wo = new WorkOrder(workorderID);
			loadInfo(trans, wo);

			// The line filter is concatenated only when workorderlineID is positive; otherwise
			// every line of the order is searched. Newest flag start date comes first, so a
			// partial cancel frees the most recent items.
			String sqlStatement = "select b.uniqueitem_id, a.WEARERINVENTORY_ID from uniqueitemnonpool a,uniqueitemflag b, workorder c ,workorderline d where c.workorder_id = ?"
					+ " and c.workorder_id = d.workorder_id " + (workorderlineID > 0 ? " and d.workorderline_id =  " + String.valueOf(workorderlineID) : "")
					+ "and a.replacementworkorderline_id = d.workorderline_id and a.uniqueitem_id = b.uniqueitem_id "
					+ "and b.flag_id = ? "
					+ (wo.isReplacement() ? " and b.startdate = ? " : " ")
					+ "order by b.startdate desc ";
			String sqlStatement2 = "update uniqueitemnonpool set replacementworkorderline_id = null, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);

			stmt.setLong(1, workorderID);
			stmt.setLong(2, flag.getID());
			// Parameter 3 is bound only when the query holds the startdate condition; both depend
			// on the same isReplacement call and must stay in step.
			if (wo.isReplacement())
				stmt.setDate(3, ABSUtil.getABSMaxDate());
			rs = stmt.executeQuery();

			// Als het de replacement wordt afgesloten: disconnect alles
			// binnen en buiten de pool in deze workorder
			if (wo.isReplacement())
			{
				// A closed replacement order disconnects everything linked to it, so the count
				// passed in is ignored from here on.
				qtyCancelled = 0;
			}

			// With qtyCancelled 0 (always so for a replacement order) every matching row is
			// processed; otherwise at most qtyCancelled rows, e.g. 3 stops after the third unique
			// item.
			while (rs.next() && (qtyCancelled > 0 && counter < qtyCancelled || qtyCancelled == 0))
			{
				long id = rs.getLong(1);
				long id2 = rs.getLong(2);
				// nagaan of deze wearerinventoryid al in de lijst zit
				boolean found = false;
				// Each wearer inventory ID is kept once, so the later IN list holds no duplicates.
				Iterator it = wearerInventories.iterator();

				while (!found && it.hasNext())
				{
					if (((Long) it.next()).longValue() == id2)
						found = true;
				}

				if (!found)
					wearerInventories.add(Long.valueOf(id2));

				stmt2.setLong(1, getSession().getSysUserProfile().getID());
				stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3, id);
				stmt2.executeUpdate();

				// de vlag verwijderen
				UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
				uif.setDbFlag('D');
				ArrayList flags = new ArrayList();
				flags.add(uif);
				// The flag record is removed by passing a single entry marked 'D' for this unique
				// item.
				pdUniqueItemFlag.storeAll(trans, id, flags);

				counter++;
			}

			stmt.close();
			stmt2.close();

			sqlStatement = "select a.nonuniqueitem_id, a.WEARERINVENTORY_ID from nonuniqueitem a, workorder c ,workorderline d where c.workorder_id = ?"
					+ " and c.workorder_id = d.workorder_id " + (workorderlineID > 0 ? " and d.workorderline_id =  " + String.valueOf(workorderlineID) : "")
					+ "and a.replacementworkorderline_id = d.workorderline_id "
					+ "and a.flag_id = ? order by a.flagstartdate desc";
			sqlStatement2 = "update nonuniqueitem set replacementworkorderline_id = null, flag_id = null, flagstartdate = null, systemuser_id = ?, timestamp = ? where nonuniqueitem_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);

			stmt.setLong(1, workorderID);
			stmt.setLong(2, flag.getID());
			rs = stmt.executeQuery();

			// counter carries on from the unique-item loop, so the cap is shared: with
			// qtyCancelled 3 and two unique items freed, only one nonunique item is freed here.
			while (rs.next() && (qtyCancelled > 0 && counter < qtyCancelled || qtyCancelled == 0))
			{
				long id = rs.getLong(1);
				long id2 = rs.getLong(2);
				// nagaan of deze wearerinventoryid al in de lijst zit
				boolean found = false;
				Iterator it = wearerInventories.iterator();

				while (!found && it.hasNext())
				{
					if (((Long) it.next()).longValue() == id2)
						found = true;
				}

				if (!found)
					wearerInventories.add(Long.valueOf(id2));

				stmt2.setLong(1, getSession().getSysUserProfile().getID());
				stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3, id);
				stmt2.executeUpdate();
				counter++;
			}

			stmt.close();
			stmt2.close();

			// eventueel de wearerinventory maxinventory nog aanpassen
			if (wearerInventories.size() > 0)
			{
				StringBuffer inClause = new StringBuffer();
				Iterator it = wearerInventories.iterator();
				boolean first = true;

				while (it.hasNext())
				{
					if (!first)
						inClause.append(", ");
					else
						first = false;

					inClause.append(((Long) it.next()).longValue());
				}

				// Built only from numeric IDs, so the IN list holds no quoted text; the list is
				// never empty here because the size was checked above.
				if (inClause.length() > 0)
				{
					// Only raises maxinventory; rows already at or above circinventory keep their
					// value.
					String sqlStatement3 = "update wearerinventory "
							+ " set maxinventory  = circinventory, systemuser_id = ?, timestamp     = ? "
							+ "where wearerinventory_id in ( " + inClause + " ) "
							+ "and maxinventory < circinventory ";

					stmt3 = con.prepareStatement(sqlStatement3);
					stmt3.setLong(1, getSession().getSysUserProfile().getID());
					stmt3.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmt3.executeUpdate();
					stmt3.close();
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				if (stmt2 != null)
				{
					stmt2.close();
				}

				if (stmt3 != null)
				{
					stmt3.close();
				}

				DbUtils.close(stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public boolean existsWorkOrderLine(Transaction trans, WearerInventory wi) throws ServerArchipelException
	{
		// Defaults to ignoring completed and cancelled orders.
		return existsWorkOrderLine(trans, wi, true);
	}

	@Override
	public boolean existsWorkOrderLine(Transaction trans, WearerInventory wi, boolean checkWorkOrderStatus) throws ServerArchipelException
	{
		boolean exists = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{
			// Matches a line for the wearer with the same product, size and finishing method that
			// still has an open quantity (ordered minus filled minus cancelled above 0).
			sqlStatement =
					  "select 1\n"
					+ "  from workorderline wol\n"
					+ " where wol.product_link_id = ?\n"
					+ "   and wol.sizedefinition_link_id = ?\n"
					+ "   and wol.finishingmethod_id = ?\n"
					+ "   and ((wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) > 0)\n"
					+ "   and wol.workorder_id in \n"
					+ "       (select wo.workorder_id\n"
					+ "          from workorder wo\n"
					+ "         where wo.weareremployment_link_id = ?\n";


			// The closing parentheses differ between branches; each branch must close the
			// subquery.
			if ( checkWorkOrderStatus )
			{
				// Hier gaan we zeker zijn dat er geen lijn is waarvoor de bestelling nog kan aangepast worden.
				sqlStatement += "           and wo.status_id not in\n"
						+ "               (select s.status_id\n"
						+ "                  from status s\n"
						+ "                 where s.statustype = 'WO'\n"
						+ "                   and s.code in (?, ?)))";
			}
			else
			{
				sqlStatement += ")";
			}

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wi.getProduct().getID());
			stmt.setLong(2, wi.getSizeDefinition().getID());
			stmt.setLong(3, wi.getFinishingMethod().getID());
			stmt.setLong(4, wi.getWearerEmployment().getID());

			if ( checkWorkOrderStatus )
			{
				// Codes 30 and 40 are excluded, so only orders that can still change count.
				stmt.setString(5, "30");
				stmt.setString(6, "40");
			}

			rs = stmt.executeQuery();

			if (rs.next())
			{
				exists = true;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return exists;
	}

}
