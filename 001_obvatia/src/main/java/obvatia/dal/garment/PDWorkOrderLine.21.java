package obvatia.dal.garment;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
	private IPDFinishingMethod pdFinishingMethod;
	private IPDReasonCode pdReasonCode;
	private IPDQualityGrade pdQualityGrade;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	@Override
	public void updateWOLPurchaseOrderLine(Transaction trans, long purchaseRequestID, long purchaseOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {

			// Taken once so both inserts carry the same timestamp.
			Timestamp today = new Timestamp(System.currentTimeMillis());
			String sqlStatement = "insert into workorderlinepurchordline" + "(workorderlinepurchordline_id, workorderline_id, purchaseorderline_id, "
					+ "qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) " + "  (select seq_workorderlinepurchordline.nextval, "
					+ "          wolpr.workorderline_id, " + "          ?, " + "          wolpr.requestedstock, " + "          0, "
					+ "          ?, " + "          ? " + "     from workorderlinepurchreq wolpr "
					+ "    where wolpr.purchaserequest_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, today);

			stmt.setLong(4, purchaseRequestID);
			stmt.executeUpdate();
			DbUtils.close(stmt);

			// Emblem links take the same order line and requested stock, but the direct issue
			// quantity is stored as NULL here, while the plain line insert above writes 0.
			sqlStatement = "insert into workorderlineemblempoline" + "(workorderlineemblempoline_id, " + "workorderlineemblem_id, purchaseorderline_id, " + "qtyorderedstock, qtyordereddirectissue, systemuser_id, timestamp) "
					+ "  (select seq_workorderlineemblempoline.nextval, " + "          wolepr.workorderlineemblem_id, " + "          ?, " + "          wolepr.requestedstock, "
					+ "          ?, " + "          ?, " + "          ? " + "     from workorderlineembpurchreq wolepr "
					+ "    where wolepr.purchaserequest_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseOrderLineID);
			stmt.setNull(2, java.sql.Types.NUMERIC);
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(4, today);
			stmt.setLong(5, purchaseRequestID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsUniqueWorkOrderLineForPR(Transaction trans, long purchaseRequestID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// True as soon as any line of the request is coded uniquely.
			String sqlStatement = "select count(1) from workorderlinepurchreq wolpr, workorderline wol" + " where wolpr.workorderline_id = wol.workorderline_id"
					+ " and wol.codeuniquely = 'Y'" + " and wolpr.purchaserequest_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, purchaseRequestID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0)
					return true;
			}
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	@Override
	public int getDifferenceToPickForWorkOrderLine(Transaction trans, long workOrderLineID, int stockType, long qgId, long srpgId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int toBePicked = 0;
		try {
			// Rows still open on live pick lists are subtracted from the requested quantity, so
			// the result is what is left to pick; e.g. a quantity of 100 with 30 to pick and 10
			// already issued leaves 80. Pick lists whose status code is one of the two excluded
			// codes are not counted.
			String sqlStatement = "select t.QUANTITY - " + "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0) "
					+ "          from picklist pl, picklistline pll, picklistlineorigin plo " + "         where pll.picklist_id = pl.picklist_id "
					+ "           and plo.picklistline_id = pll.picklistline_id " + "           and plo.baselinetype = t.origin "
					+ "           and plo.baselinetable = ? " + "           and plo.baselinetable_link_id = t.workorderline_id "
					+ "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?)) "
					+ "           and pll.stocktype = t.STOCKTYPE " + "           and pll.stockreservationpergrade_id = t.STOCKRESERVATIONPERGRADE_ID)  " + " from v_createpicklist t " + " where t.workorderline_id = ? "
					+ " and t.STOCKTYPE = ? " + " and t.QUALITYGRADE_ID = ? " + " and t.STOCKRESERVATIONPERGRADE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "WORKORDERLINE");
			stmt.setString(index++, "PL");
			stmt.setString(index++, "40");
			stmt.setString(index++, "60");
			stmt.setLong(index++, workOrderLineID);
			stmt.setInt(index++, stockType);
			stmt.setLong(index++, qgId);
			stmt.setLong(index++, srpgId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				toBePicked = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return toBePicked;
	}

	@Override
	public ArrayList<Long> getWorkOrderLineIDs(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = null;
		try {
			// 0 = 0 lets any criteria be appended with AND without checking whether a WHERE
			// already exists.
			String sqlStatement = "SELECT WORKORDERLINE_ID" + "\n" + "  FROM WORKORDERLINE A" + "\n" + " WHERE 0 = 0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Binding must follow the same condition as the concatenation; binding without the
			// placeholders in the text would fail.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			result = new ArrayList<Long>();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Stores on the line the executedby value derived from its modifications and its product size.
	 */
	private void updateWorkOrderLineExecutedBy(Transaction trans, long workOrderlineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			int execBy = 1;
			// Builds two candidate values and sorts them descending, so the first row read is the
			// larger of the highest modification executedby and the product size executedby. A
			// product size executedby of 0 falls back to the size definition value, floored at 1.
			String sqlExec = new StringBuilder()
					.append("(select nvl(max(m.executedby), ")
					.append(1)
					.append(")    from workorderlinemodification wolm, modification m    where  wolm.workorderline_id =   ")
					.append(workOrderlineID)
					.append("   and m.modification_id = wolm.modification_id) ")
					.append(" ")
					.append("union ")
					.append("( ")
					.append(" select decode ( ps.executedby, ")
					.append(0)
					.append(" , greatest (sd.executedby, ")
					.append(1)
					.append("),  ps.executedby ) ")
					.append(" from workorderline wol, productsize ps, sizedefinition sd ")
					.append(" where wol.product_link_id=ps.product_id ")
					.append(" and ps.sizedefinition_id=wol.sizedefinition_link_id  ")
					.append(" and ps.sizedefinition_id=sd.sizedefinition_id ")
					.append(" and wol.workorderline_id =   ")
					.append(workOrderlineID)
					.append(" ) ")
					.append("order by 1 desc ")
					.toString();
			// Falls back to 1 when the query gives no usable value, e.g. a line with no
			// modifications and no matching product size.
			execBy = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlExec), 1);

			String sqlStatement = " update workorderline wolupd" + "    set wolupd.executedby = ?" + "  where wolupd.workorderline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, execBy);
			stmt.setLong(2, workOrderlineID);
			stmt.execute();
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

	/**
	 * A negative woID or wolID drops that filter, so both negative checks every line of every work
	 * order. Without checkBoth any requested link suffices; with checkBoth both a PO and a PR link
	 * are needed.
	 */
	@Override
	public boolean linkedToPurchReqOrPurchOrder(Transaction trans, long woID, long wolID, boolean checkPRLink, boolean checkPOLink, boolean checkBoth)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// First checks the direct foreign keys on the line; max over nvl(...,0) turns "any
			// line linked" into a non-zero value.
			String sqlStatement = "select max(nvl(wol.purchaseorderline_id, 0)), " + " max(nvl(wol.purchaserequest_id, 0)) " + " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id " + (woID >= 0 ? " and wo.workorder_id = ? " : "") + (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			if (woID >= 0)
				stmt.setLong(i++, woID);
			if (wolID >= 0)
				stmt.setLong(i++, wolID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				if (!checkBoth) {
					if (checkPOLink && rs.getLong(1) != 0)
						return true;
					if (checkPRLink && rs.getLong(2) != 0)
						return true;
				} else if (rs.getLong(1) != 0 && rs.getLong(2) != 0)
					return true;
			}
			rs.close();
			stmt.close();

			// Falls back to the link tables, which can relate a line to several orders or
			// requests. Only the first returned row is examined when several lines match.
			sqlStatement = "select (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id), "
					+ " (select count(1) from workorderlinepurchreq wolpr where wolpr.workorderline_id = wol.workorderline_id) " + " from workorderline wol, workorder wo "
					+ " where wo.workorder_id = wol.workorder_id " + (woID >= 0 ? " and wo.workorder_id = ? " : "") + (wolID >= 0 ? " and wol.workorderline_id = ?" : "");
			stmt = con.prepareStatement(sqlStatement);
			i = 1;
			if (woID >= 0)
				stmt.setLong(i++, woID);
			if (wolID >= 0)
				stmt.setLong(i++, wolID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				if (!checkBoth) {
					if (checkPOLink && rs.getLong(1) != 0)
						return true;
					if (checkPRLink && rs.getLong(2) != 0)
						return true;
					return false;
				} else if (rs.getLong(1) == 0 || rs.getLong(2) == 0)
					return false;
				else
					return true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Only lines whose reason code equals the work order's own reason code qualify; the first
	 * match is returned, or null if none.
	 */
	@Override
	public WorkOrderLine getWOLForCancelPO(Transaction trans, long workOrderID, long productID, long sizeDefinitionID, boolean codeUniquely, long qualityGradeID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrderLine wol = null;
		try {

			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID, WOL.REQUESTEDGRADE_ID, WOL.QUANTITYORDERED, WOL.QUANTITYFILLED, WOL.QUANTITYCANCELLED " + " FROM WORKORDERLINE WOL, WORKORDER WO "
					+ " WHERE  WOL.WORKORDER_ID = ? " + " AND WOL.PRODUCT_LINK_ID = ? " + " AND WOL.SIZEDEFINITION_LINK_ID = ? " + " AND WOL.REASONCODE_ID = WO.REASONCODE_ID "
					+ " AND WOL.WORKORDER_ID=WO.WORKORDER_ID " + " AND WOL.CODEUNIQUELY =? " + " AND WOL.REQUESTEDGRADE_ID = ?\t";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			// The flag is stored as a Y/N character column.
			stmt.setString(idx++, codeUniquely ? "Y" : "N");
			stmt.setLong(idx++, qualityGradeID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				wol = new WorkOrderLine();
				int index = 1;
				wol.setID(rs.getLong(index++));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(index++)));
				wol.setQuantityOrdered(rs.getInt(index++));
				wol.setQuantityFilled(rs.getInt(index++));
				wol.setQuantityCancelled(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wol;
	}

	@Override
	public long getProcessingBusinessUnitForWOL(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long buID = -1;
		try {
			// An internal processing business unit takes precedence over the regular processing
			// business unit when set.
			String sqlStatement = " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) " + " FROM WORKORDERLINE WOL, WORKORDER WO, CUSTOMER C, PRODUCT P, "
					+ "      PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA " + " WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " + " AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
					+ " AND C.CUSTOMER_ID = CA.CUSTOMER_ID " + " AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID " + " AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
					+ " AND PG.ACTIVITY_ID = A.ACTIVITY_ID " + " AND A.ACTIVITY_ID = CA.ACTIVITY_ID " + " AND WOL.WORKORDERLINE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				buID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return buID;
	}

	/**
	 * Decides the line's prewash allowance in stages: setting, then customer product list, then
	 * product. Without a customer only the product value counts, and a missing product value gives
	 * 0.
	 */
	@Override
	public int calculateWOLPrewash(Transaction trans, long woOrigin, Date wolExpectedDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		int wolPrewash = 0;
		int productPrewash = 0;
		int prewashForGarments = AppServer.getIntSettingValue("PREWASHFORGARMENTS");
		boolean isPrewashForGarmentsDefault = AppServer.getInstance().isSettingUsedAsDefault(getSession().getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
		if (customerID > 0) {// there is a customer
			ProductListPerCustomer plpc = null;

			// Stage 1: check the settings table
			if (prewashForGarments == 0 && isPrewashForGarmentsDefault == false) {
				return wolPrewash;
			}

			// Stage 2: PL/CS
			try {
				// A matching customer product list entry wins over the product's own value.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, wolExpectedDate, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
				if (plpc != null) {
					wolPrewash = plpc.getAllowPreWash();
					return wolPrewash;
				}

				// Stage 3: Product
				productPrewash = ABSUtil.toInt(HelperService.getObjectByCode(trans, "PRODUCT", "ALLOWPREWASH", 1, new String[] { "PRODUCT_ID" }, new Long[] { productID }), 0);
				return productPrewash;
			} catch (ServerArchipelException e) {// no PL/CS
				ExceptionHandler.handleWithLogOnly(e, "");
				return wolPrewash;
			}

		} else {
			// Product
			productPrewash = ABSUtil.toInt(HelperService.getObjectByCode(trans, "PRODUCT", "ALLOWPREWASH", 1, new String[] { "PRODUCT_ID" }, new Long[] { productID }), 0);
			return productPrewash;
		}
	}

	@Override
	public long getBackOrderQtyForWOL(Transaction trans, long wolID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long backOrderQty = 0;
		try {
			String sqlStatement = "SELECT SUM(bo.quantity) FROM backorderwol bo WHERE bo.workorderline_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				backOrderQty = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return backOrderQty;
	}

	@Override
	public boolean isWOLLinkedToPurchaseRequisition(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean linked = false;
		try {
			// Linked only if a back order of the line has an execution that itself has a
			// requisition row.
			String sqlStatement = " SELECT COUNT(1) " + "\n" + "  FROM BACKORDERWOL            BO, " + "\n" + "       BACKORDEREXECUTIONWOL   BOE, " + "\n"
					+ "       BACKORDERREQUISITIONWOL BOR " + "\n" + " WHERE BO.BACKORDERWOL_ID = BOE.BACKORDERWOL_ID " + "\n"
					+ "   AND BOE.BACKORDEREXECUTIONWOL_ID = BOR.BACKORDEREXECUTIONWOL_ID " + "\n" + "   AND BO.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				linked = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return linked;
	}

	/**
	 * Builds a new replenishment line from the requisition's product, size and grade with the
	 * adjustment as quantity. Its sequence number is one above the highest already on the work
	 * order.
	 */
	@Override
	public WorkOrderLine createWOLReplenishmentForPurchaseRequisition(Transaction trans, PurchaseRequisition pr, WorkOrder wo, int qtyAdjustment, long replenishmentFinMethodID)
			throws ServerArchipelException {
		WorkOrderLine wol = null;
		try {
			wol = new WorkOrderLine();
			wol.setProduct(pr.getProduct());
			wol.setSizeDefinition(pr.getSizeDefinition());
			wol.setRequestedGrade(pr.getRequestedGrade());
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID)); // Replenishment FM
			wol.setQuantityOrdered(qtyAdjustment);
			wol.setReasonCode(wo.getReasonCode());
			wol.setWorkOrder(wo);
			// Must be read before create so the new line does not count itself.
			int replenishmentSeq = getMaxReplenishmentSeq(trans, wol.getWorkOrder().getID());
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
			wol.setID(create(trans, wol));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}

	/**
	 * Mutates and persists the passed line: grade, finishing method, reason code and sequence are
	 * overwritten with the replenishment values, and it is returned with its new ID.
	 */
	@Override
	public WorkOrderLine createWOLForReplenishment(Transaction trans, WorkOrderLine wol) throws ServerArchipelException {
		try {
			long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment(trans);
			long replenishmentFinMethodID = pdFinishingMethod.getFinishingMethodIDForStockReplenishment(trans);
			QualityGrade gradeNew = pdQualityGrade.getQualityGradeForHighPriority(trans, true, false);
			int replenishmentSeq = getMaxReplenishmentSeq(trans, wol.getWorkOrder().getID());

			wol.setRequestedGrade(gradeNew);
			wol.setFinishingMethod(new FinishingMethod(replenishmentFinMethodID)); // Replenishment FM
			wol.setReplenishmentSequenceNumber(replenishmentSeq + 1);
			wol.setReasonCode(new ReasonCode(reasonCodeID));
			wol.setID(create(trans, wol));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return wol;
	}
}
