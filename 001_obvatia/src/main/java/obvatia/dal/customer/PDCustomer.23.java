package obvatia.dal.customer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * All methods run on the caller's Transaction connection. They close only their own statements and
 * result sets, and never commit. Errors go to ExceptionHandlerServer. The fallback return values
 * null, false, 0 or an empty list are reached only if that handler returns.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

	/**
	 * Returns only customers with an invoice in this plant and none of the given document type
	 * that matches the status code, the email or fax status and the status type. The result is
	 * sorted by default business unit.
	 */
	@Override
	public ArrayList<Customer> getAllPayByCustomers(Transaction trans, long plantID, int documentType, boolean directInvoice, boolean sendEmail) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			ArrayList result = new ArrayList();
			sqlStatement = "select c.customer_id, c.customernumber, c.name, bu.businessunit_id, p.plant_id, p.name, p.code" + "\n  from customerbillinginfo cbi, customer c, businessunit bu, plant p" + "\n where cbi.customer_id = c.customer_id" + "\n   and c.defaultbusinessunit_id = bu.businessunit_id" + "\n   and bu.plant_id = p.plant_id " + "\n   and cbi.paybycustomer = ?" + "\n   and cbi.sendinvoiceby in (?, ?)" + "\n   and exists" + "\n (select 1 from invoiceheader i" + "\n where i.billtocustomer_link_id = cbi.customer_id" + "\n and i.invoicebusinessunit_id in ( " + "\n           select bu.businessunit_id " + "\n             from businessunit bu" + "\n             where bu.plant_id = ? " + "\n     )) " + "\n   and not exists" + "\n (select 1" + "\n  from invoiceheader i, status s " + "\n where i.billtocustomer_link_id = cbi.customer_id" + "\n and i.status_id=s.status_id" + "\n  and i.documenttype=?" + "\n  and s.code=?" + "\n ";
			if (sendEmail) {
				sqlStatement += " and i.emailstatus=?" + "\n ";
			} else {
				sqlStatement += " and i.faxstatus=?" + "\n ";
			}
			if (documentType == 1) {
				if (directInvoice) {
					sqlStatement += " and i.invoicefrequency_id=0 " + "\n";
				} else {
					sqlStatement += " and i.invoicefrequency_id<>0" + "\n ";
				}
			}
			sqlStatement += " and s.statustype=?" + "\n  and i.invoicebusinessunit_id in ( " + "\n           select bu.businessunit_id " + "\n             from businessunit bu" + "\n             where bu.plant_id = ? " + "\n     )) " + "\norder by c.defaultbusinessunit_id";
			stmt = con.prepareStatement(sqlStatement);
			// Bound in the order the placeholders occur in the SQL. The invoicefrequency clause
			// has no placeholder, so indexes 7 to 9 stay the same whether or not it is added.
			stmt.setLong(1, 1L);
			stmt.setLong(2, 1L);
			stmt.setLong(3, 2L);
			stmt.setLong(4, plantID);
			stmt.setInt(5, documentType);
			stmt.setString(6, "2");
			stmt.setInt(7, 1);
			// Status type is IN for document type 1, and ST for all other types.
			stmt.setString(8, documentType == 1 ? "IN" : "ST");
			stmt.setLong(9, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer cust = new Customer(rs.getLong(1));
				cust.setNumber(rs.getLong(2));
				cust.setName(rs.getString(3));
				cust.setDefaultBU(new BusinessUnit(rs.getLong(4)));
				cust.getDefaultBU().setPlant(new Plant(rs.getLong(5)));
				cust.getDefaultBU().getPlant().setName(rs.getString(6));
				cust.getDefaultBU().getPlant().setCode(rs.getString(7));
				result.add(cust);
			}
			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	} // getAllPayByCustomers

	@Override
	public Address getVisitAddress(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			String sqlStatement = "select a.visitaddress_id,b.street,b.zipcode,b.city, b.street2 from customer a, address b where a.customer_id = ? and a.visitaddress_id = b.address_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// Returns null when the customer has no visit address row. Only the first row is read.
			if (!rs.next()) {
				return null;
			} else {
				Address address = new Address(rs.getLong(1));
				address.setStreet(rs.getString(2));
				address.setZipCodeNotNull(rs.getString(3));
				address.setCity(rs.getString(4));
				address.setStreet2(rs.getString(5));
				return address;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@Override
	public ArrayList getCustomersToPrintOrderForm(Transaction trans, RouteControl rc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			Connection con = trans.getConnection();
			// The first branch takes stops that have a delivery point, but only for customers with
			// no stop lacking one on this route control. The second branch takes the stops without
			// a delivery point. A customer is therefore listed either by delivery point or by its
			// stops without one, never both.
			String sqlStatement =

			"select * from (select distinct a.customer_id," + "                b.stopnumber," + "                b.routestop_id," + "                b.deliverypoint_id," + "                r.routenumber || ' ' || r.description "
					+ " from customer a, stop b, communicationmethod c, routestop rs, route r where a.customer_id = b.customer_link_id" + "   and a.communicationmethod_id = c.communicationmethod_id" + "   and c.code = 'ORDER'"
					+ "   and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id" + "   and b.status in (0,3)" + "    and b.deliverypoint_id is not null"
					+ " and not exists (select                 b1.deliverypoint_id" + "  from stop b1, routestop rs1 where a.customer_id = b1.customer_link_id   and b1.routecontrol_id = ? and b1.routestop_id = rs1.routestop_id   and b1.deliverypoint_id is null) union"
					+ " select distinct a.customer_id,                b.stopnumber,                b.routestop_id,                b.deliverypoint_id,                "
					+ "r.routenumber || ' ' || r.description  from customer a, stop b, communicationmethod c, routestop rs, route r" + " where a.customer_id = b.customer_link_id   and a.communicationmethod_id = c.communicationmethod_id   and c.code = 'ORDER'"
					+ "   and b.routecontrol_id = ? and b.routestop_id = rs.routestop_id and rs.route_id = r.route_id   and b.status in (0,3)" + "    and b.deliverypoint_id is null) order by 2";

			// Column 2 is the stop number, so the result runs ascending when the route's print
			// order form flag is 1 and descending otherwise.
			if (rc.getRoute().getPrintOrderForm() == 1) {
				sqlStatement += " asc";
			} else {
				sqlStatement += " desc";
			}
			stmt = con.prepareStatement(sqlStatement);
			// The same route control ID fills the placeholders in the first branch, its subquery
			// and the second branch.
			stmt.setLong(1, rc.getID());
			stmt.setLong(2, rc.getID());
			stmt.setLong(3, rc.getID());
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Customer c = new Customer(rs.getLong(1));
				long id = rs.getLong(3);
				// A NULL routestop or delivery point is stored as 0.
				if (!rs.wasNull()) {
					c.setTdcCode(id);
				} else {
					c.setTdcCode(0L);
				}
				id = rs.getLong(4);
				if (!rs.wasNull()) {
					c.setIlnNumber(id);
				} else {
					c.setIlnNumber(0L);
				}
				// Column 5 is the route number and description joined by a space.
				c.setExtraname1(rs.getString(5));
				al.add(c);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} // getCustomersToPrintOrderForm

	@Override
	public boolean isCustomerCommMethodOrder(Transaction trans, ArrayList customerIDs) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty list returns false before any SQL is built. Without this check the query would
		// end in "and ( )", which is not valid SQL.
		if (customerIDs == null || customerIDs.size() == 0) {
			return false;
		}
		try {
			Connection con = trans.getConnection();
			String sqlStatement = "select c.customer_id from customer c, communicationmethod cm where c.communicationmethod_id = cm.communicationmethod_id " + "      and cm.code = 'ORDER' " + "      and (  ";

			StringBuilder builder = new StringBuilder();
			ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { sqlStatement });

			// One OR-ed placeholder per ID. For example, 3 IDs give "(c.customer_id = ?) OR
			// (c.customer_id = ?) OR (c.customer_id = ?)".
			for (int k = 0; k < customerIDs.size(); k++) {
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { " (c.customer_id = ? ) " });
				// Check if this is the last line. If not add "OR".
				if (k < customerIDs.size() - 1) {
					ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { " OR " });
				}
			}

			ABSUtil.concatenateStringsToStringBuilder(builder, new String[] { "          ) " });

			sqlStatement = builder.toString();

			stmt = con.prepareStatement(sqlStatement);
			for (int k = 0; k < customerIDs.size(); k++) {
				// Each element must be a Long. Any other type fails the cast here.
				long custID = (Long) customerIDs.get(k);
				stmt.setLong(k + 1, custID);
			}
			rs = stmt.executeQuery();

			// True if at least one of the given customers uses the ORDER communication method.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;

	} // isCustomerCommMethodOrder

	/**
	 * Overridden because there may be a filter on a businessunit here.
	 */
	@Override
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("DPbusinessunit_id");
			long filterForBUID = -1;

			String sqlFilters = "";
			if (co != null) {
				sqlFilters = " (CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = ?)) ";
				filterForBUID = (Long) co.value;
				// Removed from the criteria so getSQLWhere does not add this field again. Its two
				// placeholders are bound separately below.
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("filterForDebtorsOnly");
			String sqlFilterForDebtors = "";
			if (co != null) {
				sqlFilterForDebtors = " AND CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("usesgarmentdispenser");
			String sqlCustomerGD = "";
			if (co != null) {
				sqlCustomerGD = " AND CUSTOMER.CUSTOMER_ID = CGD.CUSTOMER_ID ";
			}

			co = sc.getConditionForField("CustomerRole");
			String sqlCustomerRole = "";
			if (co != null) {
				sqlCustomerRole = " AND CUSTOMER.CUSTOMER_ID = CBI.CUSTOMER_ID " + " AND CBI.CUSTOMERROLE = ?" + " AND  CUSTOMER.ACTIVE = ?";
				sc.removeCondition(co);
			}

			// Standard SQL statement
			String sqlWhere = getSQLWhere(sc);
			// "0 = 0" lets every later filter begin with AND. The garment dispenser column and
			// join are added only when that condition is present.
			String sqlStatement = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME " + (!sqlCustomerGD.isEmpty() ? " , CGD.INTERFACE " : "") + "from CUSTOMER" + (!sqlCustomerRole.isEmpty() ? " , CustomerBillingInfo cbi " : "")
					+ (!sqlCustomerGD.isEmpty() ? " ,CUSTOMERGARMENTDISPENSER CGD " : "") + "  WHERE  0 = 0 " + sqlFilterForDebtors + " " + sqlCustomerRole + " " + sqlCustomerGD;

			if (!sqlFilters.trim().equals("")) {
				sqlStatement = sqlStatement.concat(" AND " + sqlFilters);
			}

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			sqlStatement = sqlStatement.concat(" ORDER BY CUSTOMER.CUSTOMERNUMBER");

			// Prepare Statement

			stmt = con.prepareStatement(sqlStatement);

			int i = 1;
			if (filterForBUID != -1) {
				stmt.setLong(i++, filterForBUID);
				stmt.setLong(i++, filterForBUID);
			}

			if (!sqlCustomerRole.isEmpty()) {
				stmt.setInt(i++, 1);
				stmt.setString(i++, "Y");
			}

			if (sqlWhere != null) {
				doBindVariables(i, stmt, sc);
			}

			rs = stmt.executeQuery();
			dataArray = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Customer customer = new Customer();
				customer.setID(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setName(rs.getString(3));
				// Column 4 exists only when the garment dispenser table is joined.
				if (!sqlCustomerGD.isEmpty()) {
					customer.setGarmentBatchSorting(rs.getInt(4));
				}
				dataArray.add(customer);
			}
		} catch (IllegalArgumentException | SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	public int getNrActiveDepartments(Transaction trans, long customerID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from DEPARTMENT where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// count(*) always returns one row, so this branch only guards an unexpected empty
			// result.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public void updateStandardPackAmount(Transaction trans, long customerID, boolean value) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			// Sets the flag on every active department of the customer, stored as 'Y' or 'N'.
			String sqlStatement = "update DEPARTMENT set STANDARDPACKAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? AND ACTIVE = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, value ? "Y" : "N");
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateUsesBundles(Transaction trans, long customerID, boolean value) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			String sqlStatement = "update CUSTOMER set USESBUNDLES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, value ? "Y" : "N");
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void copyDeliveryDay(Transaction trans, long customerID, long fromDayID, long toDayID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is shared by every row written in this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		try {
			ArrayList days = getAllDeliveryDays(trans, customerID, 1);
			// First check if the item is already present.
			boolean dayExists = days.contains(new Day(toDayID));
			// Copies each merchandise type's row from the source day to the target day, skipping
			// types the target day already has. Those pre-existing rows are reconciled by the two
			// updates that follow.
			String sqlStatement =
			// copy customer delivery day from A to B
			"insert into CUSTOMERDELIVERYDAY(CUSTOMER_ID, DAY_ID, DELIVERYTYPE, TYPEOFMERCHADISE, SYSTEMUSER_ID, TIMESTAMP) " + "select CUSTOMER_ID, ?, DELIVERYTYPE, TYPEOFMERCHADISE, ?, ? from CUSTOMERDELIVERYDAY CDD1 where CDD1.CUSTOMER_ID = ? and CDD1.DAY_ID = ? " + "and not exists (select 1 from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CDD1.CUSTOMER_ID and CDD2.DAY_ID = ? and CDD2.TYPEOFMERCHADISE = CDD1.TYPEOFMERCHADISE)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, customerID);
			stmt.setLong(5, fromDayID);
			stmt.setLong(6, toDayID);
			stmt.executeUpdate();
			// Each statement is closed before the variable is reused. The finally block closes
			// only the last one.
			stmt.close();
			// A target row of the same merchandise type becomes 'B' when the source row is 'B'.
			// Rows just inserted already carry the source type, so this only changes rows that
			// existed before.
			sqlStatement =
			// If A is Both then DELIVERYTYPE of B = Both
			"update CUSTOMERDELIVERYDAY set DELIVERYTYPE = 'B' where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE != 'B' " + "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 " + "where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID " + "and CDD2.DAY_ID = ? " + "and CDD2.DELIVERYTYPE = 'B' "
					+ "and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Only a target row of 'P' is changed, and only when the source row of the same
			// merchandise type is 'D'.
			sqlStatement =
			// If Pickup + Delivery then DELIVERYTYPE = Delivery
			"update CUSTOMERDELIVERYDAY "
					+ " set DELIVERYTYPE = 'D' "
					+ "where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYTYPE = 'P' "
					+ "and exists (select 1 from CUSTOMERDELIVERYDAY CDD2 "
					+ "where CDD2.CUSTOMER_ID = CUSTOMERDELIVERYDAY.CUSTOMER_ID "
					+ "and CDD2.DAY_ID = ? "
					+ "and CDD2.DELIVERYTYPE = 'D' "
					+ "and CDD2.TYPEOFMERCHADISE = CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, toDayID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();

			// Removes the target day from each of this customer's departments that lacks the
			// source day, so department days mirror the source before the insert below.
			sqlStatement = "delete from DELIVERYDAY where DAY_ID = ? and exists (select 1 from DEPARTMENT where DELIVERYDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ?) " + "and not exists (select 1 from DELIVERYDAY DD1 where DD1.DEPARTMENT_ID = DELIVERYDAY.DEPARTMENT_ID and DD1.DAY_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, toDayID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, fromDayID);
			stmt.executeUpdate();
			stmt.close();
			if (!dayExists) {

				// Adds the target day to every department of this customer that has the source day
				// and does not yet have the target day.
				sqlStatement = "insert into DELIVERYDAY(DAY_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) " + "select ?, DEPARTMENT_ID, ?, ? from DELIVERYDAY DD1 where DD1.DAY_ID = ? " + "and not exists (select 1 from DELIVERYDAY DD2 where DD2.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DD2.DAY_ID = ?) "
						+ "and exists (select 1 from DEPARTMENT where DEPARTMENT.DEPARTMENT_ID = DD1.DEPARTMENT_ID and DEPARTMENT.CUSTOMER_ID = ?)";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, toDayID);
				stmt.setLong(2, trans.getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, fromDayID);
				stmt.setLong(5, toDayID);
				stmt.setLong(6, customerID);
				stmt.executeUpdate();
			}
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
