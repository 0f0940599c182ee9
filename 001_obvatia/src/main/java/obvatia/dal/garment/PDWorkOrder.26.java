package obvatia.dal.garment;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for work orders. It maps list column indexes to SQL expressions and loads
 * the work orders tied to a stock reservation per grade.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	/**
	 * Returns the SQL select expression for a list column index. Null means the column is not
	 * available on the current tab. Unmapped indexes such as 16, 25, 81, 90, 91 and 98 to 105
	 * return an empty string. The fragments use the aliases A, s, r, customer, dept1, dept2 and
	 * others, so they are valid only inside the query that defines those aliases.
	 */
	public String getDBColumnNameByIndex(int index) {
		// Open picklists for this work order, joined into one text value: listagg on Oracle 11.2+
		// (ordered by number descending), stragg otherwise. Status codes 40 and 60 of type PL are
		// left out; code 60 is listed separately in the history column.
		String sPickListNumber = " ( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
				+ "  FROM " + "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
				+ " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" + " AND UPPER(PLO.BASELINETABLE)='" + "WORKORDERLINE" + "'"
				+ " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '" + "PL" + "' AND S.CODE <> '" + "40" + "' AND S.CODE <> '"
				+ "60" + "'" + " AND PLO.BASELINETYPE=B.ORIGIN"
				+ " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " + (isOracle112Compatible() ? "" : "order by picklistnumber desc") + ") x "
				+ "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" + " group by A.WORKORDER_ID) ";

		// Same subquery as the open picklist column but keeps only status code 60 of type PL, so
		// the two columns never share a picklist.
		String sHistPickListNumber = " ( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
				+ "  FROM " + "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
				+ " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" + " AND UPPER(PLO.BASELINETABLE)='" + "WORKORDERLINE" + "'"
				+ " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '" + "PL" + "' AND S.CODE = '" + "60" + "'" + " AND PLO.BASELINETYPE=B.ORIGIN"
				+ " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " + (isOracle112Compatible() ? "" : "order by picklistnumber desc") + ") x "
				+ "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" + " group by A.WORKORDER_ID) ";

		String sCustomerRanking = "(select cr.ranking\n"
				+ "          from customerranking cr\n"
				+ "         where cr.customerranking_id = customer.customerranking_id)";

		// The line number comes from the most specific link present on the row. A wearer
		// employment link wins over a distribution point link, which wins over a customer link.
		// For each of the first two, the department's plant department code is tried first, then
		// the customer's. With no link set the value is an empty string.
		String sLineNumber = "case\n"
				+ "         when a.weareremployment_link_id is not null then\n"
				+ "          coalesce((select pd.code\n"
				+ "                     from weareremployment  we,\n"
				+ "                          distributionpoint dip,\n"
				+ "                          department        d\n"
				+ "                     left outer join plantdepartment pd\n"
				+ "                       on d.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                    where a.weareremployment_link_id =\n"
				+ "                          we.weareremployment_id\n"
				+ "                      and we.distributionpoint_id = dip.distributionpoint_id\n"
				+ "                      and dip.department_id = d.department_id),\n"
				+ "                   (select pd.code\n"
				+ "                      from weareremployment  we,\n"
				+ "                           distributionpoint dip,\n"
				+ "                           department        d,\n"
				+ "                           customer          c\n"
				+ "                      left outer join plantdepartment pd\n"
				+ "                        on c.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                     where a.weareremployment_link_id = we.weareremployment_id\n"
				+ "                       and we.distributionpoint_id = dip.distributionpoint_id\n"
				+ "                       and dip.department_id = d.department_id\n"
				+ "                       and d.customer_id = c.customer_id))\n"
				+ "         when a.distributionpoint_link_id is not null then\n"
				+ "          coalesce((select pd.code\n"
				+ "                     from distributionpoint dip, department d\n"
				+ "                     left outer join plantdepartment pd\n"
				+ "                       on d.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                    where a.distributionpoint_link_id =\n"
				+ "                          dip.distributionpoint_id\n"
				+ "                      and dip.department_id = d.department_id),\n"
				+ "                   (select pd.code\n"
				+ "                      from distributionpoint dip, department d, customer c\n"
				+ "                      left outer join plantdepartment pd\n"
				+ "                        on c.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                     where a.distributionpoint_link_id =\n"
				+ "                           dip.distributionpoint_id\n"
				+ "                       and dip.department_id = d.department_id\n"
				+ "                       and d.customer_id = c.customer_id))\n"
				+ "         when a.customer_link_id is not null then\n"
				+ "          (select pd.code\n" + "             from customer c\n"
				+ "             left outer join plantdepartment pd\n"
				+ "               on c.plantdepartment_id = pd.plantdepartment_id\n"
				+ "            where a.customer_link_id = c.customer_id)\n"
				+ "         else\n" + "          ''\n" + "       end";

		// The department from dept2 takes precedence over dept1; the trailing null adds nothing
		// but keeps the coalesce form.
		String sDepartmentNumber = "coalesce(dept2.departmentnumber, dept1.departmentnumber, null)";
		String sDepartmentName = "coalesce(dept2.description, dept1.description, null)";

		// Sum of substitute quantities over all lines of the work order; null when the order has
		// no lines.
		String sSubstitutes = "(select sum(wol.QUANTITYSUBSTITUTE)\n"
				+ "          from workorderline wol\n"
				+ "         where wol.workorder_id = a.workorder_id)";

		// Some columns only exist outside tabs 0 and 1
		switch (index) {
		case 1:
			return "s.code";

		case 2:
			// Needed date is hidden on tabs 0 and 1, while deliverfrom in case 13 is shown only
			// there. The two columns therefore never appear on the same tab.
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.neededdate");

		case 3:
			return "A.expectedcompletedate";

		case 4:
			return "r.routenumber";

		case 5:
			return "r.description";

		case 6:
			// Drive day description in the session language; the language ID is passed as a
			// string.
			return PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day", getSession().getCurrentLanguage().getID() + "");

		case 7:
			return "customer.customernumber";

		case 8:
			return "customer.name";

		case 9:
			return sDepartmentNumber;

		case 10:
			return sDepartmentName;

		case 11:
			return "A.SYSTEMUSER_ID";

		case 12:
			return "A.TIMESTAMP";

		case 13:
			return ((getTabNr() == 0 || getTabNr() == 1) ? "A.deliverfrom" : null);

		case 14:
			return "a.ordered";

		case 15:
			return "a.referencenumber";

		case 17:
			return "a.entrydate";

		case 18:
			return "a.requestdate";

		case 19:
			return "a.completiondate";

		case 20:
			return "a.customerowned";

		case 21:
			return "a.billtocustomerrelated";

		case 22:
			return "a.allowphasedelivery";

		case 23:
			return "A.labelsprinted";

		case 24:
			return "A.emblempicklistprinted";

		case 26:
			return "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)";

		case 27:
			return "A.REMARK";

		case 28:
			return "a.availability";

		case 29:
			return sSubstitutes;

		case 30:
			return "a.directinvoice";

		case 31:
			return "bu2.code";

		case 32:
			return "dpoint.description";

		case 33:
			return "stm.code";

		case 34:
			return "stm.description";

		case 35:
			// Reason code columns 35 and 36 are hidden on tabs 0 and 1.
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : "RC.CODE");

		case 36:
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID() + ""));

		case 37:
			return "A.STARTRENTFROM";

		case 38:
			return "A.STARTRENTDATE";

		case 39:
			return "pld.code";

		case 40:
			return "pld.description";

		case 41:
			return "a.creationuser_id";

		case 42:
			return "a.webuser";

		case 43:
			return "a.replacement";

		case 44:
			return "a.workorderprinted";

		case 45:
			return sPickListNumber;

		case 46:
			return "A.LASTPRINTED_DATE";

		case 47:
			return "A.LASTPRINTEDSYSTEMUSER_ID";

		case 48:
			return "SR.CODE";

		case 49:
			return "SR.NAME";

		case 50:
			return "bu3.code";

		case 51:
			return "pl.code";

		case 52:
			return "a.fixedstockroom";

		case 53:
			return "a.expressorder";

		case 54:
			return "A.AVAILABILITYTIMESTAMP";

		case 55:
			return "movedWE.wearernumber";

		case 56:
			return "movedWE.wearername";

		case 57:
			return "movedCust.customernumber";

		case 58:
			return "opr.sequencenumber";

		case 59:
			return "opr.prioritycode";

		case 60:
			return getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + getSession().getCurrentLanguage().getID());

		case 61:
			return "opr.active";

		case 62:
			return "opr.prioritycolor";

		case 63:
			return sCustomerRanking;

		case 64:
			return "B.WEARERNUMBER";

		case 65:
			return "B.WEARERNAME";

		case 66:
			return "C.remark";

		case 67:
			return "A.AXAPTAVKONR";

		case 68:
			return "A.EXPORTED";

		case 69:
			return "A.EXPORTDATE";

		case 70:
			// Driver sales is hidden on tabs 0 and 1, like the reason code columns.
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.DRIVERSALES");

		case 71:
			return "E.EMPLOYEENUMBER";

		case 72:
			return "E.NAME";

		case 73:
			return "(select t.code from truck t where t.truck_id = a.truck_id )";

		case 74:
			return "(select T.DESCRIPTION from truck t where t.truck_id = a.truck_id )";

		case 75:
			return "A.SLADELIVERYDATE";

		case 76:
			return sLineNumber;

		case 77:
			return "A.RESERVATIONTIMESTAMP";

		case 78:
			return "(select WORN.REFERENCENUMBER from woreferencenumber WORN where WORN.woreferencenumber_id = a.woreferencenumber_id)";

		case 79:
			return "(select WORN.DESCRIPTION from woreferencenumber WORN where WORN.woreferencenumber_id = a.woreferencenumber_id)";

		case 80:
			return "(select bu.code from businessunit bu where bu.businessunit_id = a.internalprocessingbu_id)";

		case 82:
			return "(select debtor.name from customer debtor where debtor.customer_id = a.debtor_id)";

		case 83:
			return "(select debtor.customernumber from customer debtor where debtor.customer_id = a.debtor_id)";

		case 84:
			return "(select dt.code from deliveryterm dt where dt.deliveryterm_id = a.deliveryterm_id)";

		case 85:
			return getCFsDescriptionSubSelect("A.deliveryterm_id", "deliveryterm", "" + getSession().getCurrentLanguage().getID());

		case 86:
			return "(select st.code from shipmenttype st where st.shipmenttype_id = a.shipmenttype_id)";

		case 87:
			return getCFsDescriptionSubSelect("A.shipmenttype_id", "shipmenttype", "" + getSession().getCurrentLanguage().getID());

		case 88:
			return "(select cp.name from contactperson CP where a.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)";

		case 89:
			return "(select cp.contactpersonnumber from contactperson CP where a.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)";

		case 92:
			return "(select cm.code from communicationmethod cm where cm.communicationmethod_id = a.communicationmethod_id)";

		case 93:
			return getCFsDescriptionSubSelect("A.communicationmethod_id", "communicationmethod", "" + getSession().getCurrentLanguage().getID());

		case 94:
			return "A.OPPORTUNITY";

		case 95:
			return "A.ADDEDTOITEMPICKINGPOOL";

		case 96:
			return "approvalu.username";

		case 97:
			return "approvalu.fullname";

		case 106:
			return sHistPickListNumber;

		case 107:
			return "A.APPROVEDBYCUSTOMER";

		case 109:
			return "pohop.sequencenumber";

		case 110:
			return "pohop.prioritycode";

		case 111:
			// Uses poh.orderpriority_id, not A.ORDERPRIORITY_ID as case 60 does, so this
			// description follows the poh priority that the pohop columns show.
			return getCFsDescriptionSubSelect("poh.orderpriority_id", "orderpriority", "" + getSession().getCurrentLanguage().getID());

		case 112:
			return "pohop.prioritycolor";

		case 113:
			return "pohop.purchasecategory";

		case 114:
			return "A.INTERNALSHIPPINGDATE";

		case 115:
			return "C.FIRSTNAME";

		default:
			return "";
		}
	}

	/**
	 * Returns the work orders linked through reservation lines to the given stock reservation per
	 * grade. Only work orders with deliverfrom 2 and status type WO with codes 10, 20 or 25 are
	 * included, highest ID first. Each WorkOrder has only its ID set. If an exception is handled,
	 * the result may be null or partly filled.
	 */
	@Override
	public ArrayList getWorkOrdersForSRG(Transaction trans, long stokReservationPerGradeID) throws ServerArchipelException {
		// The connection belongs to the transaction and is not closed here; only the result set
		// and statement are.
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// distinct is needed because a work order with several reserved lines would otherwise
			// appear once per line.
			String sqlString = " select distinct wol.workorder_id "
					+ "from stockreservationpergrade srg, workorderlinereservation wolr, workorderline wol, workorder wo, status s "
					+ " where   srg.stockreservationpergrade_id=wolr.stockreservationpergrade_id "
					+ " and wolr.workorderline_id=wol.workorderline_id " + " and wol.workorder_id=wo.workorder_id "
					+ " and wo.status_id=s.status_id "
					+ " and srg.stockreservationpergrade_id = ? " // 1
					+ " and wo.deliverfrom= 2 " + " and s.statustype='WO' "
					+ " and s.code in ('10', '20', '25' ) "
					+ " order by wol.workorder_id desc";

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, stokReservationPerGradeID);
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next()) {
				WorkOrder wo = new WorkOrder();
				wo.setID(rs.getLong(1));
				al.add(wo);
			}
		} catch (Exception e) {
			// Errors go to the server exception handler. Whether this returns or throws depends on
			// that handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Releases the result set and statement on every path, including when preparing or
			// executing fails.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

}
