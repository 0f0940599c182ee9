package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.LALogFile;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for internet orders and their lines, with the query helpers that load orders by
 * customer, distribution point or status.
 */
@Repository
public final class PDInternetOrder extends PersistenceDelegate<InternetOrder> implements IPDInternetOrder {

	private IPDDistributionPoint pdDistributionPoint;

	private IPDDepartment pdDepartment;

	private IPDCustomer pdCustomer;

	private IPDStandardDeliveryLine pdStandardDeliveryLine;

	private IPDNonBusinessDay pdNonBusinessDay;

	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	private IPDProduct pdProduct;

	private IPDStockCountScheduleDist pdStockCountScheduleDist;

	private IPDUniqueItem pdUniqueItem;

	/**
	 * The parameter order follows the column list: 15 values, with the line ID first.
	 */
	private final String CREATE_LINE = "insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, QUANTITY, TYPE, FIXEDAMOUNT, INTERNETORDER_ID,"
			+ "PRODUCT_LINK_ID,  SIZEDEFINITION_LINK_ID, DELIVERYVARIATIONS_ID, FINISHINGMETHOD_ID, PRODUCTCODE,"
			+ " PRODUCTDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, NORMSTOCKAMOUNT, STANDARDDELIVERYAMOUNT) " + " values ("
			+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * This partial update changes only quantities, variation, user and timestamp. Order, product
	 * and description stay as stored. The line ID is the last parameter.
	 */
	private final String STORE_LINE = "update INTERNETORDERLINE set QUANTITY = ?, FIXEDAMOUNT = ?, DELIVERYVARIATIONS_ID = ?,"
			+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?, NORMSTOCKAMOUNT = ?, STANDARDDELIVERYAMOUNT = ? "
			+ " where INTERNETORDERLINE_ID = ? ";

	/**
	 * This full update rewrites every column except the key. The line ID is the 15th parameter.
	 */
	private final String STORE_LINE2 = "update INTERNETORDERLINE set QUANTITY = ?,  TYPE=?, "
			+ "FIXEDAMOUNT = ?, INTERNETORDER_ID=?, PRODUCT_LINK_ID=?,  SIZEDEFINITION_LINK_ID=?, "
			+ "DELIVERYVARIATIONS_ID = ?, FINISHINGMETHOD_ID=?, PRODUCTCODE=?, PRODUCTDESCRIPTION=?, "
			+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?, NORMSTOCKAMOUNT = ?, STANDARDDELIVERYAMOUNT = ? "
			+ " where INTERNETORDERLINE_ID = ? ";

	public PDInternetOrder() {

		CREATE = "insert into INTERNETORDER (internetorder_id, orderdate, status, distributionpoint_link_id, "
				+ "systemuser_id, timestamp, webuser_id) "
				+ " values (?, ?, ?, ?, ?, ?, ?)";

		STORE = "update INTERNETORDER set orderdate = ?, status = ?, distributionpoint_link_id = ?, "
				+ "systemuser_id = ?,  \ttimestamp = ?, webuser_id = ?  "
				+ " where internetorder_id = ?";

		LOAD = "select internetorder_id, orderdate, status, distributionpoint_link_id, "
				+ "systemuser_id, timestamp, webuser_id"
				+ " from INTERNETORDER where internetorder_id = ? ";

		REMOVE = "delete from INTERNETORDER where internetorder_id = ?";

		// This is built by the base class from the statements set above, so it must stay after
		// them.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	public ArrayList<InternetOrder> getNotProcessedForCustomer(Transaction trans, long customerID, long webUserID,
			boolean newWeb) throws ServerArchipelException {
		// A null date selects the status-based or newWeb filter instead of an exact date.
		return getNotProcessedForCustomer(trans, customerID, webUserID, newWeb, null);
	}

	@Override
	public ArrayList<InternetOrder> getNotProcessedForCustomer(Transaction trans, long customerID, long webUserID,
			boolean newWeb, Date date) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InternetOrder> al = null;
		InternetOrder internetorder;
		int i;
		WEBUser webuser;

		try {
			Customer cust = new Customer(customerID);
			// The customer is loaded once and the same instance is attached to every department in
			// the result.
			pdCustomer.loadInfo(trans, cust);
			String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.ORDERDATE, IO.SYSTEMUSER_ID, IO.TIMESTAMP,"
					+ " IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,"
					+ " DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, WU.WEBUSER_ID, WU.LOGINNAME "
					+ "from INTERNETORDER IO left outer join WEBUSER WU on IO.WEBUSER_ID = WU.WEBUSER_ID,"
					+ "DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and ";

			// The filter depends on the arguments. A given date matches that exact order date with
			// status 2 only. Otherwise newWeb matches orders dated after a cutoff with status 1 or
			// 2. Otherwise only status 2 is matched, with no date limit. A date takes precedence
			// over newWeb here, but newWeb still adds the ordering below.
			if (date != null) {
				sqlStatement += "IO.ORDERDATE = ? and " + "IO.STATUS = " + 2 + " and ";
			} else if (newWeb) {
				sqlStatement += "IO.ORDERDATE > ? and " + "(IO.STATUS = " + 1 + " or IO.STATUS = "
						+ 2 + ") and ";
			} else {
				sqlStatement += "IO.STATUS = " + 2 + " and ";
			}

			sqlStatement += "DEP.CUSTOMER_ID = ? ";

			// A webUserID of -1 means no web-user restriction. Any other value limits results to
			// departments linked to that user for this customer.
			if (webUserID != -1) {
				sqlStatement += "and exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
						+ "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " + "WCUST.WEBUSER_ID = ? and "
						+ "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
						+ "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)";
			}

			if (newWeb) {
				sqlStatement += " order by IO.ORDERDATE asc, DEP.DEPARTMENTNUMBER asc, DIP.DISTRIBUTIONPOINTNUMBER asc";
			}

			// Parameters are bound by position, so these branches must mirror the SQL branches
			// above exactly. The optional date comes first, then the customer, then the optional
			// web user.
			i = 1;

			stmt = con.prepareStatement(sqlStatement);

			if (date != null) {
				stmt.setDate(i++, date);
			} else if (newWeb) {
				// The cutoff is today minus 7 days and the comparison is strict. If today is the
				// 10th, only orders dated the 4th or later are returned.
				stmt.setDate(i++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -7));
			}

			stmt.setLong(i++, customerID);
			if (webUserID != -1) {
				stmt.setLong(i++, webUserID);
			}
			rs = stmt.executeQuery();

			// The fetch size is only a driver hint used as the initial capacity. It does not bound
			// the number of rows.
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				internetorder = new InternetOrder(rs.getLong(1));
				internetorder.setStatus(rs.getInt(2));
				internetorder.setDate(rs.getDate(3));
				internetorder.setSystemUserID(rs.getLong(4));
				internetorder.setTimestamp(rs.getTimestamp(5));
				internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(6)));
				internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(7));
				internetorder.getDistributionPoint().setDescription(rs.getString(8));
				internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
				internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
				internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
				internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
				internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
				// The web user comes from a left outer join, so orders without a user still
				// appear. For them, getLong returns 0 and the login name is null.
				webuser = new WEBUser(rs.getLong(13));
				webuser.setLoginName(rs.getString(14));
				internetorder.setWebUser(webuser);
				// Lines are loaded for each order while this result set is still open, on the same
				// transaction connection.
				internetorder.setInternetOrderLines(getLines(trans, internetorder, false, true, true, false));
				al.add(internetorder);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	public ArrayList getConfirmedOrders(Transaction trans, long customerID, int status) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		InternetOrder internetorder;

		Date today = new Date(System.currentTimeMillis());

		try {
			Customer cust = new Customer(customerID);
			pdCustomer.loadInfo(trans, cust);

			String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.ORDERDATE, IO.SYSTEMUSER_ID, IO.TIMESTAMP,"
					+ " IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,"
					+ " DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, IO.WEBUSER_ID,\n"
					+ "       (SELECT W.LOGINNAME FROM WEBUSER W WHERE W.WEBUSER_ID = IO.WEBUSER_ID) \n"
					+ " from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP"
					+ " where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and IO.ORDERDATE > ?"
					+ " and DEP.CUSTOMER_ID = ? and (IO.STATUS = " + 3 + ") and ";

			// All branches query orders stored with status 3. The status argument only selects
			// which packing-note condition is appended.
			if (status == 4) {

				// Status 4 requires an order to have at least one line on a packing note delivered
				// today or later, outside codes 30 and 40. It must also have no line on an
				// earlier-dated note whose status differs from code 40.
				sqlStatement += "(exists (\n" + "select 1\n" + "from INTERNETORDERLINE IL, DELIVERYVARIATIONS DV, PACKINGNOTE PN\n"
						+ "where DV.DELIVERYVARIATIONS_ID = IL.DELIVERYVARIATIONS_ID\n" + "and IL.INTERNETORDER_ID = IO.INTERNETORDER_ID\n"
						+ "and PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\n" + "and PN.DELIVERYDATE >= ?\n"
						+ "and PN.STATUS_ID not in (select s.status_id " + "      from status s "
						+ "      where s.statustype = 'PN' and s.code in ('30', '40') ) )\n" + "and not exists (\n" + "select 1\n"
						+ "from INTERNETORDERLINE IL, DELIVERYVARIATIONS DV, PACKINGNOTE PN\n"
						+ "where DV.DELIVERYVARIATIONS_ID = IL.DELIVERYVARIATIONS_ID\n" + "and IL.INTERNETORDER_ID = IO.INTERNETORDER_ID\n"
						+ "and PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\n" + "and PN.DELIVERYDATE < ?\n"
						+ "and PN.STATUS_ID <> (select s.status_id " + "      from status s "
						+ "      where s.statustype = 'PN' and s.code = '40' ) ))\n";

			} else if (status == 5) {
				// Status 5 requires an order to have a line on a code 30 packing note dated today
				// or later. It must have no line on a note outside codes 30 and 40, whether that
				// note is dated before or after today.
				sqlStatement += " ( exists (\n" + "select 1\n" + "from internetorderline il, deliveryvariations dv, packingnote pn\n"
						+ "where dv.deliveryvariations_id = il.deliveryvariations_id\n" + "and il.internetorder_id = io.internetorder_id \n"
						+ "and pn.packingnote_id = dv.packingnote_id\n" + "and pn.status_id = (select s.status_id\n"
						+ "                                  from status s\n" + "                                 where s.statustype = 'PN' and s.code = '30')\n"
						+ "and pn.deliverydate >= ? )\n" + "and not exists (\n" + "select 1\n"
						+ "from internetorderline il, deliveryvariations dv, packingnote pn\n" + "where dv.deliveryvariations_id = il.deliveryvariations_id\n"
						+ "and il.internetorder_id = io.internetorder_id\n" + "and pn.packingnote_id = dv.packingnote_id\n"
						+ "and pn.status_id not in (select s.status_id\n" + "                                  from status s\n"
						+ "                                 where s.statustype = 'PN' and s.code in ('30', '40')\n" + "and pn.deliverydate >= ?)\n"
						+ "and not exists (\n" + "select 1\n" + "from internetorderline il, deliveryvariations dv, packingnote pn\n"
						+ "where dv.deliveryvariations_id = il.deliveryvariations_id\n" + "and il.internetorder_id = io.internetorder_id\n"
						+ "and pn.packingnote_id = dv.packingnote_id\n" + "and pn.status_id not in (select s.status_id\n"
						+ "                                   from status s\n" + "                                  where s.statustype = 'PN' and s.code in ('30', '40'))\n"
						+ "and pn.deliverydate < ?)\n" + "))\n";
			} else if (status == 3) {
				// Status 3 keeps only orders none of whose lines are assigned to a packing note
				// yet.
				sqlStatement += "not exists (\n" + "select 1\n" + "from INTERNETORDERLINE IL, DELIVERYVARIATIONS DV\n"
						+ "where DV.DELIVERYVARIATIONS_ID = IL.DELIVERYVARIATIONS_ID\n" + "and IL.INTERNETORDER_ID = IO.INTERNETORDER_ID\n"
						+ "and DV.PACKINGNOTE_ID is not null )\n";
			}

			sqlStatement += " order by IO.ORDERDATE asc, DEP.DEPARTMENTNUMBER asc, DIP.DISTRIBUTIONPOINTNUMBER asc";

			// Placeholders 1 and 2 are always the date cutoff and the customer. Status 4 appends
			// two date placeholders and status 5 appends three, all bound to today. Other values
			// bind nothing extra. Any change to the subqueries above must keep this count and
			// order.
			stmt = con.prepareStatement(sqlStatement);
			// The same 7-day window as the not-processed query applies: order date strictly after
			// today minus 7.
			stmt.setDate(1, ABSUtil.getDatePlusDays(today, -7));
			stmt.setLong(2, customerID);
			if (status == 4) {
				stmt.setDate(3, today);
				stmt.setDate(4, today);
			} else if (status == 5) {
				stmt.setDate(3, today);
				stmt.setDate(4, today);
				stmt.setDate(5, today);
			}

			rs = stmt.executeQuery();

			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				internetorder = new InternetOrder(rs.getLong(1));
				// The status is taken from the argument, not from column 2. Every row the query
				// returns has stored status 3.
				internetorder.setStatus(status);
				internetorder.setDate(rs.getDate(3));
				internetorder.setSystemUserID(rs.getLong(4));
				internetorder.setTimestamp(rs.getTimestamp(5));
				internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(6)));
				internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(7));
				internetorder.getDistributionPoint().setDescription(rs.getString(8));
				internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
				internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
				internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
				internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
				internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
				internetorder.setInternetOrderLines(getLines(trans, internetorder, false, true, true, false));
				internetorder.setWebUser(new WEBUser(rs.getLong(13)));
				internetorder.getWebUser().setLoginName(rs.getString(14));
				al.add(internetorder);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void getProcessedOrdersForCustomer(Transaction trans, long customerID, LALogFile logFile)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList listIO = logFile.getOrderList();

		try {
			String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.ORDERDATE, IO.SYSTEMUSER_ID, IO.TIMESTAMP "
					+ " from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
					+ "DEP.CUSTOMER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				long idIO = rs.getLong(1);
				int statusIO = rs.getInt(2);
				InternetOrder io = new InternetOrder(idIO);
				// Only orders already present in the log file's list are written. All other rows
				// of the customer are read and skipped.
				if (listIO.contains(io)) {
					logFile.write("Internet order found ID = " + idIO + " with status = " + statusIO);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<InternetOrder> getNotProcessedForDistrPoint(Transaction trans, long dipID)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InternetOrder> al = null;
		InternetOrder internetorder;

		try {
			String sqlStatement = "select IO.INTERNETORDER_ID, IO.ORDERDATE "
					+ "from INTERNETORDER IO where IO.DISTRIBUTIONPOINT_LINK_ID = ? and IO.STATUS != 3";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dipID);

			rs = stmt.executeQuery();

			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				internetorder = new InternetOrder(rs.getLong(1));
				internetorder.setDate(rs.getDate(2));
				al.add(internetorder);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void deleteNotProcessedForDistrPoint(Transaction trans, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			// Only empty lines are removed, meaning those whose quantity is 0 or null. They must
			// match the product, size and finishing method, and belong to an order at this
			// distribution point whose status is not 3.
			String sqlStatement = "delete from INTERNETORDERLINE where "
					+ "INTERNETORDERLINE.PRODUCT_LINK_ID = ? and "
					+ "INTERNETORDERLINE.SIZEDEFINITION_LINK_ID = ? and "
					+ "INTERNETORDERLINE.FINISHINGMETHOD_ID = ? and " + "(INTERNETORDERLINE.QUANTITY = 0 or INTERNETORDERLINE.QUANTITY is null) and "
					+ "exists (select * from INTERNETORDER " + "where INTERNETORDER.INTERNETORDER_ID = INTERNETORDERLINE.INTERNETORDER_ID "
					+ "and INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = ? " + "and INTERNETORDER.STATUS != 3)";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			stmt.setLong(3, finishingMethodID);
			stmt.setLong(4, distributionPointID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public ArrayList getDetailCollection(Transaction trans, Date date, long customerID, long fromDepNo, long toDepNo,
			boolean blank, boolean count, boolean order, long webUserID, boolean calculateTotals)
			throws ServerArchipelException {
		// This overload passes -1L as the final argument.
		return getDetailCollection(trans, date, customerID, fromDepNo, toDepNo, blank, count, order, webUserID,
				calculateTotals, -1L);
	}
}
