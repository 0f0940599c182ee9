package obvatia.dal.delivery;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations {
	private IPDProductListPerCustomer pdProductListPerCustomer;

	@Override
	public void loadInfo(Transaction trans, DeliveryVariations obj, boolean logNoDataFoundException)
			throws ServerArchipelException {
		boolean calculateAvgQty = false;

		// The SHOWAVGDELQTY setting is skipped during conversion, so the average-quantity columns
		// are never selected then. A failed setting lookup is only logged and leaves the flag
		// false.
		if (!getSession().isConversion()) {
			try {
				calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		String sql = "select deliveryvariations_id, dv.product_id, dv.deliverydate, dv.origin, dv.amount, dv.finishingmethod_id  "
				+ ", dv.fixedamount, dv.distributionpoint_id, dv.packingnote_id, dv.sizedefinition_id, dv.reference, dv.processed  "
				+ ", dv.causenote_id, dv.updaterentqty, dv.adjustmentreason_id, dv.systemuser_id, dv.timestamp, dv.enddate, dv.soilcountsubtype, dv.deliveryscheme_id, dv.addtoexistingpn"
				+ ", dv.weborderline_id ";
		// Both subqueries look back 24 * 7 = 168 days up to the variation's delivery date. The
		// first sums the delivered amount for this exact product, size and finishing method. The
		// second counts distinct delivery days at the distribution point.
		if (calculateAvgQty) {
			sql += ", (select /*+index (a XSPEEDDELIVERYHISTORY)*/ sum(a.amountdelivered) "
					+ "          from deliveryhistory a " + "         where a.distributionpoint_link_id = "
					+ "               dv.Distributionpoint_Id "
					+ "           and a.deliverydate >= dv.Deliverydate - 24 * 7 "
					+ "           and a.deliverydate <= dv.Deliverydate "
					+ "           and a.product_link_id = dv.Product_Id "
					+ "           and a.sizedefinition_link_id = " + "               dv.Sizedefinition_Id "
					+ "           and a.finishingmethod_id = dv.Finishingmethod_Id) delQty, "
					+ "       (select /*+index (b XSPEEDDELIVERYHISTORY)*/ count(distinct b.deliverydate) "
					+ "          from deliveryhistory b " + "         where b.distributionpoint_link_id = "
					+ "               dv.Distributionpoint_Id " + "           and b.deliverydate >= dv.Deliverydate - 24 * 7 "
					+ "           and b.deliverydate <= dv.Deliverydate) noDeliveries ";
		}

		if (hasScrutiny()) {
			// Adds one bind parameter for the packing note status and one for the day offset. The
			// caller's loadInfo must bind them in this order, before the id placeholder at the
			// end.
			sql += " , dv.scrutinystatus, " + "       (select sum(rqa.quantity) "
					+ "          from rentalqtyadjustment rqa, productlistperdistribpoint plpd "
					+ "         where rqa.adjustmentdate <= dv.deliverydate " + "           and rqa.origin <> 2 "
					+ "           and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id "
					+ "           and plpd.distributionpoint_id = dv.distributionpoint_id "
					+ "           and plpd.product_id = dv.product_id "
					+ "           and plpd.sizedefinition_id =dv.sizedefinition_id "
					+ "           and plpd.finishingmethod_id=dv.finishingmethod_id), " + "        "
					+ "(SELECT /*+ index( PN XSPEEDPACKINGNOTE)*/ SUM(PNL.DELIVEREDAMOUNT) "
					+ "           FROM PACKINGNOTE PN, PACKINGNOTELINE PNL, DISTRIBUTIONPOINT DP "
					+ "          WHERE PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID "
					+ "            AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
					+ "            AND DP.DISTRIBUTIONPOINT_ID = DV.Distributionpoint_Id "
					+ "            AND PNL.PRODUCT_ID = DV.PRODUCT_ID "
					+ "            AND PNL.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID "
					+ "            AND PNL.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID " + "            AND PN.STATUS_ID = ? "
					+ "           and PN.DELIVERYDATE between (getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) - ?) "
					+ "                                       and getdateforweekyear(GETABSDAYNUMBER(DV.DELIVERYDATE), cast(to_char(sysdate, 'IW') as numeric), year(sysdate)) "
					+ "           and to_char(PN.DELIVERYDATE, 'D') = to_char(DV.DELIVERYDATE, 'D')) ";
		}

		// Every select ends with the count sequence and the stock and plant columns, whatever the
		// optional blocks added. The only WHERE placeholder is the deliveryvariations id, bound
		// last.
		sql += ", (select /*+index (PLPD XAK2PRODUCTLISTPERDISTRIBPOINT)*/ PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD "
				+ "    where PLPD.PRODUCT_ID = DV.PRODUCT_ID "
				+ "    AND PLPD.SIZEDEFINITION_ID = DV.SIZEDEFINITION_ID "
				+ "    AND PLPD.FINISHINGMETHOD_ID = DV.FINISHINGMETHOD_ID  "
				+ "    AND PLPD.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID ), "
				+ " dv.stockCountQty, dv.normStockLevel, dv.stockCountDate, dv.plantdepartment_id, dv.oldplantdepartment_id, dv.reasonCode_id, dv.chargeStartDate, "
				+ " dv.soilCountDate, dv.productConversionCPL_id, dv.cleanroombatch_id "
				+ " from DELIVERYVARIATIONS dv " + " where dv.deliveryvariations_id = ? ";

		Connection conn = null;
		PreparedStatement stmt = null;
		try {

			conn = trans.getConnection();
			stmt = conn.prepareStatement(sql);
			// The same flag that shaped the select list is passed on. The result reader relies on
			// it to know whether delQty and noDeliveries occupy column positions.
			loadInfo(conn, stmt, obj, calculateAvgQty);
		} catch (SQLException ndfex) {
			// Only the no-data-found error code gets special handling; every other SQL error goes
			// to the generic handler.
			if (ndfex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				// The flag decides whether a missing row is logged through the handler or rethrown
				// as NoDataFoundException. When true the caller gets no exception type that marks
				// a missing row.
				if (logNoDataFoundException) {
					ExceptionHandlerServer.handle(ndfex);
				} else {
					throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " "
							+ ndfex.getErrorCode() + ".", ndfex.getMessage());
				}
			} else {
				ExceptionHandlerServer.handle(ndfex);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadPrice(Transaction trans, DeliveryVariations dv) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only a customer product line active today matches: dateactive <= today <
			// dateinactive. If no row matches, the price on dv is left untouched.
			String sql = "select plpc.productlistpercustomer_id, plpc.chargewashesonlyforcog from deliveryvariations dv"
					+ " , productlistpercustomer plpc, distributionpoint dp, department dep"
					+ " where dv.deliveryvariations_id = ?"
					+ " and dv.product_id = plpc.product_id"
					+ " and dv.sizedefinition_id = plpc.sizedefinition_id"
					+ " and dv.finishingmethod_id = plpc.finishingmethod_id"
					+ " and plpc.dateactive <= ?"
					+ " and ? < plpc.dateinactive" + " and dv.distributionpoint_id = dp.distributionpoint_id"
					+ " and dp.department_id = dep.department_id" + " and dep.customer_id = plpc.customer_id";
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, dv.getID());
			Date today = new Date(System.currentTimeMillis());
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				long plpcID = rs.getLong(idx++);
				int chargeWashes = rs.getInt(idx++);
				ArrayList prices = null;
				prices = pdProductListPerCustomer.getPrices(trans, plpcID, dv.getProduct().getID(),
						dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), today);
				// A value of -1 in either slot marks a missing price. Slot 0 and slot 1 are both
				// read by position from the list returned by getPrices.
				if (((Double) prices.get(0)).doubleValue() == -1d && ((Double) prices.get(1)).doubleValue() == -1d) {
					dv.setPrice(null);
				} else {
					// With chargewashesonlyforcog = 1, a single available price is used. When both
					// prices exist the result is -1, so neither is chosen.
					if (chargeWashes == 1) {
						if (((Double) prices.get(0)).doubleValue() == -1d
								|| ((Double) prices.get(1)).doubleValue() == -1d) {
							if (((Double) prices.get(0)).doubleValue() != -1d) {
								dv.setPrice((Double) prices.get(0));
							} else {
								dv.setPrice((Double) prices.get(1));
							}
						} else {
							dv.setPrice(-1d);
						}
					} else if (chargeWashes == 3) {
						dv.setPrice((Double) prices.get(0));
					} else if (chargeWashes == 2) {
						dv.setPrice((Double) prices.get(1));
					} else {
						dv.setPrice((Double) prices.get(1));
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {

			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveryVariations obj, long sysUserID) throws Exception {

		DeliveryVariations dv = obj;
		long id = 0l;

		// The id is taken from the table sequence before binding and stored on obj right away. It
		// stays on the object even if execute later fails.
		id = getTableNextID(conn, "DELIVERYVARIATIONS");
		// The bind order must match the insert statement prepared by the caller, column for
		// column. Adding or reordering a field here needs the same change in that SQL.
		int idx = 1;
		stmt.setLong(idx++, id);
		obj.setID(id);
		stmt.setLong(idx++, dv.getProduct().getID());
		stmt.setDate(idx++, dv.getDeliveryDate());
		stmt.setInt(idx++, dv.getOrigin());
		stmt.setInt(idx++, dv.getAmount());
		stmt.setLong(idx++, dv.getFinishingMethod().getID());
		// Boolean flags are stored as the strings "Y" and "N".
		stmt.setString(idx++, dv.isFixedAmount() ? "Y" : "N");
		stmt.setLong(idx++, dv.getDistributionPoint().getID());
		// Optional references are bound as NUMERIC null when absent. Product, finishing method,
		// distribution point and size definition are required, and a null among them throws.
		if (dv.getPackingNote() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getPackingNote().getID());
		}
		stmt.setLong(idx++, dv.getSizeDefinition().getID());
		stmt.setString(idx++, dv.getReference());
		stmt.setString(idx++, dv.isProcessed() ? "Y" : "N");
		if (dv.getCauseNote() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getCauseNote().getID());
		}
		stmt.setString(idx++, dv.isUpdateRentQty() ? "Y" : "N");
		if (dv.getAdjustmentReason() != null) {
			stmt.setLong(idx++, dv.getAdjustmentReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setLong(idx++, sysUserID);
		// The row timestamp always comes from the server clock at insert time, never from the
		// object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setDate(idx++, dv.getEndDate());
		stmt.setInt(idx++, dv.getSoilCountSubType());
		if (dv.getDeliveryScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getDeliveryScheme().getID());
		}
		if (dv.getWebOrderLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getWebOrderLine().getID());
		}
		stmt.setInt(idx++, dv.getStockCountQty());
		stmt.setInt(idx++, dv.getNormStockLevel());
		stmt.setDate(idx++, dv.getStockCountDate());
		if (dv.getPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getPlantDepartment().getID());
		}
		if (dv.getOldPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getOldPlantDepartment().getID());
		}
		if (dv.getReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getReasonCode().getID());
		}
		stmt.setDate(idx++, dv.getChargeStartDate());
		stmt.setDate(idx++, dv.getSoilCountDate());
		stmt.setInt(idx++, dv.getScrutinyStatus());
		stmt.setString(idx++, dv.isAddToExistingPN() ? "Y" : "N");
		if (dv.getProductConversionCPL() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getProductConversionCPL().getID());
		}
		if (dv.getCleanroomBatch() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, dv.getCleanroomBatch().getID());
		}

		stmt.execute();
		return id;
	}

	private boolean checkForScrutiny(Transaction trans, long distributionPointID, long reasonCodeID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The default is true, so a distribution point with no customer row still requires
		// scrutiny. Any exception returns false, which turns the check off.
		boolean result = true;
		try {
			String sqlStatement = "SELECT C.SCRUTINYEXCLUDECHECKDV "
					+ "  FROM DISTRIBUTIONPOINT DP, DEPARTMENT DT, CUSTOMER C "
					+ " WHERE DT.DEPARTMENT_ID = DP.DEPARTMENT_ID " + "   AND DT.CUSTOMER_ID = C.CUSTOMER_ID "
					+ "   AND DP.DISTRIBUTIONPOINT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distributionPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// A nonzero SCRUTINYEXCLUDECHECKDV on the customer turns scrutiny off.
				result = rs.getInt(1) == 0;
			}
			// second check only if result was true
			if (result && reasonCodeID > 0l) {
				// The first cursor and statement are closed before the variables are reused, so
				// only the second pair reaches the finally block.
				DbUtils.close(rs, stmt);
				sqlStatement = "SELECT RC.EXCLUDESCRUTINYCHECK " + "  FROM REASONCODE RC "
						+ " WHERE RC.REASONCODE_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, reasonCodeID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					// if Exclude Scrutiny Check (EXCLUDESCRUTINYCHECK) is set
					// in the reason code, then skip the scrutiny check
					result = rs.getString(1).equals("N");
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public boolean isStockCountFoundFoundForDepartment(Transaction trans, long departmentID, Date date)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;
		String additionalWhere = "";

		try {
			// Despite the method name, this counts internet orders with status 3 on the given date
			// for any distribution point of the department. Errors are reported through the
			// handler and the method then returns false.
			String sqlStatement = "select COUNT(1) from INTERNETORDER, DISTRIBUTIONPOINT where INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID = ? and INTERNETORDER.ORDERDATE = ? and INTERNETORDER.STATUS = 3";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return rs.getLong(1) > 0l;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
