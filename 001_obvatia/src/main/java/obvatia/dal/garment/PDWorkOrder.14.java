package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
	private IPDStatus pdStatus;
	/**
	 * Built once per instance and returned for the "lineNumber" property in getDBColumnByProperty.
	 */
	private final String selectForLineNumber = getSelectForLineNumberStatement();

	/**
	 * Get a WorkOrder status given a work order ID.
	 * 
	 * @param trans
	 *            Transaction
	 * @param workOrderID
	 *            Work order identifier to find.
	 * 
	 * @return Status of workOrder or null if the order doesn't exist.
	 * 
	 * @exception ServerArchipelException
	 *                Failure at the system level.
	 */
	@Override
	public Status getWorkOrderStatus(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = (Connection) trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Status status = null;

			String sqlStatement = " SELECT STATUS_ID  from WORKORDER WHERE WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);

			rs = stmt.executeQuery();

			// The lookup is by key, so at most the first row is used. When no row exists, the
			// method returns null, not an empty status.
			if (rs.next()) {
				status = new Status(rs.getLong(1));
				// Fills in the rest of the status within the same transaction. A status with only
				// its ID set is never returned on success.
				pdStatus.loadInfo(trans, status);
			} // Else return null.

			return status;
		} catch (Exception e) {
			// Errors are passed to the server handler, and the method then returns null, the same
			// value as "not found" when the handler does not rethrow.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// Closes the result set and statement on every path. The connection belongs to the
			// transaction and stays open.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Does there exist a workorder for a given wearer employment, product,
	 * size definition and finishing method whose status code is not 05?
	 * 
	 * @param trans
	 *            Transaction
	 * @param wearerEmploymentID wearer employment of workOrder
	 * @param productID product of workOrderLine
	 * @param sizeDefinitionID size definition of workOrderLine
	 * @param finishingMethodID finishing method of workOrderLine
	 * 
	 * @return true or false
	 * 
	 * @exception ServerArchipelException Failure at the system level.
	 */
	@Override
	public boolean existsOutstandingWorkOrders(Transaction trans, long wearerEmploymentID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		Connection con = (Connection) trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select COUNT(*) "
					+ "from WORKORDERLINE WL, WORKORDER W, STATUS S "
					+ "where WL.WORKORDER_ID = W.WORKORDER_ID "
					+ "and W.WEAREREMPLOYMENT_LINK_ID = ? "
					+ "and WL.PRODUCT_LINK_ID = ? "
					+ "and WL.SIZEDEFINITION_LINK_ID = ? "
					+ "and WL.FINISHINGMETHOD_ID = ? "
					+ "and W.STATUS_ID = S.STATUS_ID "
					+ "and S.STATUSTYPE = 'WO' "
					+ "and S.CODE <> 05";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);

			rs = stmt.executeQuery();

			// COUNT(*) always yields one row, so a missing row means the query itself did not
			// behave as expected.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			// Any non-zero count means at least one matching line on a work order whose status
			// code is not 05.
			return (rs.getInt(1) != 0);
		} catch (Exception e) {
			// When the handler does not rethrow, a failure reads as "no outstanding work orders".
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps a search or sort property name to the SQL column or expression used in work order
	 * queries. Matching is exact and case-sensitive, and an unknown name throws
	 * IllegalArgumentException. The result is placed into SQL text as-is, so it depends on the
	 * aliases A, B, C, S, R and the others being present in the surrounding query. Several names
	 * appear more than once; only the first match is ever reached.
	 */
	public String getDBColumnByProperty(java.lang.String property) {
		if (property.equals("wearer"))
			return "C.WEARER_ID";
		if (property.equals("wearerNumber"))
			return "C.WEARERNUMBER";
		if (property.equals("searchName"))
			return "C.SEARCHNAME";
		if (property.equals("customerEmployeeNumber"))
			return "C.CUSTOMEREMPLOYEENUMBER";
		if (property.equals("workOrderNumber"))
			return "A.WORKORDERNUMBER";
		if (property.equals("code"))
			return "S.CODE";
		if (property.equals("type"))
			return "S.STATUSTYPE";
		if (property.equals("customer_link_id"))
			return "C.CUSTOMER_LINK_ID";
		if (property.equals("requestDate"))
			return "A.REQUESTDATE";
		if (property.equals("entryDate"))
			return "A.ENTRYDATE";
		if (property.equals("neededDate"))
			return "A.NEEDEDDATE";
		if (property.equals("expectedCompleteDate"))
			return "A.EXPECTEDCOMPLETEDATE";
		if (property.equals("completionDate"))
			return "A.COMPLETIONDATE";
		if (property.equals("businessUnit"))
			return "A.BUSINESSUNIT_ID";
		if (property.equals("wearerEmployment"))
			return "A.WEAREREMPLOYMENT_LINK_ID";
		if (property.equals("referenceNumber"))
			return "A.REFERENCENUMBER";
		if (property.equals("deliverFrom"))
			return "A.DELIVERFROM";
		if (property.equals("customernumber"))
			return "CUSTOMER.CUSTOMERNUMBER";
		if (property.equals("ordered"))
			return "A.ORDERED";
		if (property.equals("origin"))
			return "A.ORIGIN";
		if (property.equals("customer"))
			return "C.CUSTOMER_ID";
		if (property.equals("bucode"))
			return "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)";
		if (property.equals("status"))
			return "A.STATUS_ID";
		if (property.equals("customerLinkId"))
			return "A.CUSTOMER_LINK_ID";
		if (property.equals("ROUTENUMBER"))
			return "R.ROUTENUMBER";
		if (property.equals("DRIVINGDAY"))
			return "R.DRIVINGDAY_ID";
		if (property.equals("wearerNumber"))
			return "C.WEARERNUMBER";
		if (property.equals("searchName"))
			return "C.SEARCHNAME";
		if (property.equals("remark"))
			return "A.REMARK";
		if (property.equals("completionDate"))
			return "A.COMPLETIONDATE";
		if (property.equals("name"))
			return "CUSTOMER.NAME";
		if (property.equals("emblemPickListPrinted"))
			return "A.EMBLEMPICKLISTPRINTED";
		if (property.equals("entryDate"))
			return "A.ENTRYDATE";
		if (property.equals("referenceNumber"))
			return "A.REFERENCENUMBER";
		if (property.equals("requestDate"))
			return "A.REQUESTDATE";
		if (property.equals("labelsPrinted"))
			return "A.LABELSPRINTED";
		if (property.equals("pickListPrinted"))
			return "A.PICKLISTPRINTED";
		if (property.equals("allowPhasedDelivery"))
			return "A.ALLOWPHASEDELIVERY";
		if (property.equals("billToCustomerRelated"))
			return "A.BILLTOCUSTOMERRELATED";
		if (property.equals("customerOwned"))
			return "A.CUSTOMEROWNED";
		if (property.equals("availability"))
			return "A.AVAILABILITY";
		if (property.equals("directinvoice"))
			return "A.DIRECTINVOICE";
		if (property.equals("invoicebusinessunit"))
			return "BU2.CODE";
		if (property.equals("invoiceheader_id"))
			return "A.INVOICEHEADER_ID";
		if (property.equals("invoicenumber"))
			return "invoiceheader.invoicenumber";
		if (property.equals("axaptaVKONr"))
			return "A.AXAPTAVKONR";
		if (property.equals("exported"))
			return "A.EXPORTED";
		if (property.equals("exportDate"))
			return "A.EXPORTDATE";
		if (property.equals("slaDeliveryDate"))
			return "A.SLADELIVERYDATE";
		if (property.equals("serviceTeamCode"))
			return "stm.code";
		else if (property.equals("serviceTeamDesc"))
			return "stm.description";
		else if (property.equals("lineNumber"))
			return selectForLineNumber;
		else if (property.equals("reasonCode"))
			return "rc.code";
		else if (property.equals("startrentfrom"))
			return "A.STARTRENTFROM";
		else if (property.equals("startrentdate"))
			return "A.STARTRENTDATE";
		else if (property.equals("plantdeptcode"))
			return "A.PLANTDEPARTMENT_ID";
		else if (property.equals("webuser"))
			return "A.WEBUSER";
		else if (property.equals("replacement"))
			return "A.REPLACEMENT";
		// WORKORDER.WEAREREMPLOYMENTLINK.WEARER.WEARERNUMBER
		else if (property.equals("wearerempl_wearernumber"))
			return "B.WEARERNUMBER";
		else if (property.equals("wearerempl_wearername"))
			return "B.WEARERSEARCHNAME";
		else if (property.equals("wearerempl_wearerremark"))
			return "C.REMARK";
		else if (property.equals("wearerempl_wearerdateinactive"))
			return "B.DATEINACTIVE";
		else if (property.equals("wo_deptnumber"))
			return "DEPTNR";
		else if (property.equals("wo_deptname"))
			return "DEPTNAME";
		else if (property.equals("existSubstitutes"))
			return "existSubstitutes";
		else if (property.equals("workorderprinted"))
			return "workorderprinted";
		else if (property.equals("sequenceNumber"))
			return "B.SEQUENCENUMBER";
		else if (property.equals("driverSales"))
			return "A.DRIVERSALES";
		// salesemployee
		else if (property.equals("number"))
			return "E.EMPLOYEENUMBER";
		else if (property.equals("Employee.NAME"))
			return "E.NAME";
		// truck
		else if (property.equals("Truck.CODE"))
			return  "T.CODE";
		else if (property.equals("description"))
			return "T.DESCRIPTION";
		// stockroom
		else if (property.equals("StockRoom.CODE"))
			return "SR.CODE";
		else if (property.equals("StockRoom.NAME"))
			return "SR.NAME";
		else if (property.equals("StatusDesc"))
			return "STATUSDESC";
		else if (property.equals("directinvoice"))
			return "A.DIRECTINVOICE";
		else if (property.equals("dpoint.distributionpointnumber"))
			return "dpoint.distributionpointnumber";
		else if (property.equals("dpoint.description"))
			return "dpoint.description";
		else if (property.equals("creditnn"))
			return "creditnn";
		else if (property.equals("dept.departmentnumber"))
			return "dept.departmentnumber";
		else if (property.equals("dept.description"))
			return "dept.description";
		else if (property.equals("mountingnn")) 
			return " (SELECT M.WORKORDERNUMBER FROM WORKORDER M "
					+ " WHERE M.MOUNTINGORDER_ID = A.WORKORDER_ID ) ";
		else if (property.equals("expectedmountingdate"))
			return "A.EXPECTEDMOUNTINGDATE";
		else if (property.equals("mountingdate")) 
			return "A.MOUNTINGDATE";
		else if (property.equals("confirmationdate")) 
			return "A.CONFIRMATIONDATE";
		else if (property.equals("type")) 
			return "S.STATUSTYPE";
		else if(property.equals("WORKORDER_ID"))
			return "A.WORKORDER_ID";
		else if(property.equals("routecontrol"))
			return "A.ROUTECONTROL_ID";		
		else if(property.equals("plantDeptCode"))
			return "pld.code";
		else if(property.equals("plantDeptDesc"))
			return "pld.description";
		else if(property.equals("RESERVATIONTIMESTAMP"))
			return "A.RESERVATIONTIMESTAMP";
		else if(property.equals("processingstockroom_id"))
			return "A.PROCESSINGSTOCKROOM_ID";
		else if(property.equals("lastprinted_date"))
			return "A.LASTPRINTED_DATE";
		else if(property.equals("lastprintedsystemuser_id"))
			return "A.LASTPRINTEDSYSTEMUSER_ID";
		else if(property.equals("username"))
			return "SYSU.USERNAME";
		else if(property.equals("ranking"))
			return "(select cr.ranking from customerranking cr where cr.customerranking_id = customer.customerranking_id)";
		else if(property.equals("fixedstockroom"))
			return "A.FIXEDSTOCKROOM";
		else if(property.equals("expressorder"))
			return "A.EXPRESSORDER";
		else if(property.equals("webSalesNote"))
			return "A.WEBSALESNOTE";
		else if(property.equals("ProcessingBUCode"))
			return "bu3.code";
		else if(property.equals("ProcessingBUPlantCode"))
			return "pl.code";
		else if(property.equals("ALLSTOCKROOMS"))
			return "all";
		else if(property.equals("webSearchProduct"))
			return "all";
		else if(property.equals("ORDERPRIORITY_CODE"))
			return "opr.prioritycode";
		else if (property.equals("REFERENCENUMBER_NUMBER"))
			return "WORN.REFERENCENUMBER";
		else if (property.equals("REFERENCENUMBER_DESC"))
			return "WORN.DESCRIPTION";
		else if (property.equals("OPPORTUNITY"))
			return "A.OPPORTUNITY";
		else if (property.equals("DEBTOR_NAME"))
			return "DEBTOR.NAME";
		else if (property.equals("DEBTOR_NUMBER"))
			return "DEBTOR.CUSTOMERNUMBER";
		else if (property.equals("CONTACTPERS_NAME"))
			return "CP.NAME";
		else if (property.equals("CONTACTPERS_NUMBER"))
			return "CP.CONTACTPERSONNUMBER";
		else if (property.equals("BLOCK"))
			return "A.BLOCKED";
		else if (property.equals("OFFER"))
			return "A.OFFER";
		else if (property.equals("COMMUNICATION_METHOD_CODE"))
			return "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM" +
					" WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID)";
		else if (property.equals("COMMUNICATION_METHOD_DESC"))
			return getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", 
					"" + getSession().getCurrentLanguage().getID());
		else if (property.equals("SHIPMENT_TYPE_CODE"))
			return "(SELECT ST.CODE FROM SHIPMENTTYPE ST" +
					" WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID)";
		else if (property.equals("SHIPMENT_TYPE_DESC"))
			return getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", 
					"" + getSession().getCurrentLanguage().getID());
		else if (property.equals("DELIVERY_TERMS_CODE"))
			return "(SELECT DT.CODE FROM DELIVERYTERM DT" +
					" WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID)";
		else if (property.equals("DELIVERY_TERMS_DESC"))
			return getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", 
					"" + getSession().getCurrentLanguage().getID());
		else if (property.equals("ADDEDTOITEMPICKINGPOOL"))
			return "A.ADDEDTOITEMPICKINGPOOL";
		else if (property.equals("pl.picklistnumber"))
			return "pl.picklistnumber";
		else if(property.equals("creationtimestamp"))
			return "trunc(A.CREATIONTIMESTAMP)";
		else if(property.equals("creationuser_id"))
			return "(select su.username from systemuser su where su.systemuser_id = A.Creationuser_Id)";
		else if (property.equals("PRIORITY_CODE"))
			return "opr.prioritycode";
		else if (property.equals("SEQUENCENUMBER"))
			return "opr.sequencenumber";
		else if (property.equals("APPROVALUSERNAME"))
			return "approvalu.username";
		else if (property.equals("APPROVALFULLUSERNAME"))
			return "approvalu.fullname";
		else if (property.equals("street"))
			return "address1.street";
		else if (property.equals("street2"))
			return "address1.street2";
		else if (property.equals("zipCode"))
			return "address1.zipcode";
		else if (property.equals("city"))
			return "address1.city";
		else if (property.equals("APPROVEDBYCUSTOMER"))
			return "A.APPROVEDBYCUSTOMER";
		else if (property.equals("INTERNALSHIPPINGDATE"))
			return "A.INTERNALSHIPPINGDATE";
		else if (property.equals("INTERNAL_PO_PRIORITY_CODE"))
			return "POHOP.PRIORITYCODE";
		else if (property.equals("INTERNAL_PO_PRIORITY_NUMBER"))
			return "POHOP.SEQUENCENUMBER";
		else 
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Gets the workorders that are related to the given purchase order line,
	 * leaving out workorders with status 40 or 30 and workorders
	 * with origin 8, 9 or 12.
	 * Then those info are used to update the
	 * expected date of a WorkOrder
	 *
	 * @param purchaseOrderLineID the id of the purchase order line
	 *
	 * @return The list of workorder which have the same info as above rule.
	 *
	 * @exception ServerArchipelException End user should not see this
	 *
	 */

	@Override
	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(Transaction trans, long purchaseOrderLineID,
			int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = (Connection) trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		// Only settings 2 and 3 add the WO.DELIVERFROM filter to the SQL. Any other value leaves
		// it out, and the bind loop below must skip the matching parameter or the indexes fall out
		// of step.
		boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;

		try {
			// The first branch picks work order lines linked directly to the purchase order line.
			// The second picks lines linked only through WORKORDERLINEPURCHORDLINE
			// (WOL.PURCHASEORDERLINE_ID IS NULL), so a line is never counted through both paths.
			// Grouping by work order collapses many lines into one row holding the latest expected
			// date.
			String sqlStatement = new StringBuilder()
					.append("SELECT WORKORDER_ID, MAX(EXPECTEDDATE), CUSTOMERPREWASH \n")
					.append("  FROM (SELECT WO.WORKORDER_ID, \n")
					.append("               WOL.EXPECTEDDATE, \n")
					.append("               (SELECT C.PREWASHFORGARMENTS \n")
					.append("                  FROM CUSTOMER C \n")
					.append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
					.append("          FROM WORKORDERLINE WOL \n")
					.append("          JOIN WORKORDER WO \n")
					.append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
					.append("         WHERE WOL.PURCHASEORDERLINE_ID = ? \n")
					.append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
					.append("           AND WOL.EXPECTEDDATE <> ? \n")
					// 2: Check availability on Warehouse 3: Check availibity on mill
					.append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
					.append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
					.append("           AND WO.ORIGIN NOT IN (?, ?, ?) \n")
					.append("        UNION ALL \n")
					.append("        SELECT WO.WORKORDER_ID, \n")
					.append("               WOL.EXPECTEDDATE, \n")
					.append("               (SELECT C.PREWASHFORGARMENTS \n")
					.append("                  FROM CUSTOMER C \n")
					.append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
					.append("          FROM WORKORDERLINEPURCHORDLINE WOLPOL \n")
					.append("          JOIN WORKORDERLINE WOL \n")
					.append("            ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n")
					.append("          JOIN WORKORDER WO \n")
					.append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
					.append("         WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n")
					.append("           AND WOL.PURCHASEORDERLINE_ID IS NULL \n")
					.append("           AND WOL.EXPECTEDDATE <> ? \n")
					// 2: Check availability on Warehouse 3: Check availibity on mill
					.append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
					.append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
					.append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
					.append("           AND WO.ORIGIN NOT IN (?, ?, ?)) \n")
					.append(" GROUP BY WORKORDER_ID, CUSTOMERPREWASH").toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The same parameter block is bound twice, once per branch of the UNION ALL, so each
			// pass must set exactly as many values as one branch has placeholders. Branch one has
			// 7 without the deliver-from filter and 8 with it, so index ends at 15 or 17. Adding a
			// placeholder to one branch only shifts every later index and must be matched here.
			for (int i = 0; i < 2; i++) {
				stmt.setLong(index++, purchaseOrderLineID);
				// Lines whose expected date equals the application maximum date are excluded.
				// Binding the same value as the comparison keeps that sentinel out of the MAX per
				// work order.
				stmt.setDate(index++, ABSUtil.getABSMaxDate());

				if (checkWoDeliverFrom) {
					// Setting 2 binds deliver-from value 2 and setting 3 binds value 1. The
					// mapping is inverted relative to the setting number, so keep the pair
					// together when changing it.
					if (ssUpdateEddOnConfirmPO == 2) {
						stmt.setLong(index++, 2);
					} else if (ssUpdateEddOnConfirmPO == 3) {
						stmt.setLong(index++, 1);
					}
				}
				// Status IDs are looked up by type and code at run time for the session locale,
				// instead of being fixed IDs, because the SQL compares WO.STATUS_ID directly.
				stmt.setLong(index++,
						AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
				stmt.setLong(index++,
						AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

				// Work order origins that are left out
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				stmt.setInt(index++, 12);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				// MAX over only null expected dates yields null. Such work orders are skipped
				// rather than given a null expected complete date.
				if(rs.getDate(2) != null) {
					index = 1;
					WorkOrder wo = new WorkOrder();
					wo.setID(rs.getLong(index++));
					wo.setExpectedCompleteDate(rs.getDate(index++));

					// getInt returns 0 for SQL NULL, so wasNull tells a missing customer prewash
					// value apart from a real 0. A Customer is attached only when the value is
					// present.
					int prewash = rs.getInt(index++);
					if(!rs.wasNull()) {
						wo.setCustomer(new Customer());
						wo.getCustomer().setPreWashForGarments(prewash);
					}
					workOrders.add(wo);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return workOrders;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workOrders;
	}
}
