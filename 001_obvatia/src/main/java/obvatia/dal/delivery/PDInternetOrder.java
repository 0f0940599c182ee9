/*
 * Reads and writes internet orders and their lines over JDBC, always on the connection of a
 * caller-supplied Transaction. The constructor fills the CREATE, STORE, LOAD and REMOVE statements
 * of the PersistenceDelegate base, and createOrStore, loadInfo and the actionsAfter hooks bind and
 * read them. Query methods build SQL text piece by piece, appending optional filters such as a
 * department range, a report-run department list, web-user department rights and line types. They
 * then bind parameters in exactly the order those pieces were appended. Lines are loaded by
 * getLines or getInternetOrderLines, which derive each line's status from quantity, delivery
 * variation and packing-note status code, and can compute a standard quantity through
 * getInternetOrderLineStandardQty with the help of the other delegates. Other methods delete,
 * revoke or reset orders for a count date, add scanned unique items to counts, and call stored
 * procedures, passing errors to ExceptionHandlerServer.handle.
 */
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
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.SQLException;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.util.SelectionCriteria;
import java.util.Iterator;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.bl.PersistentObject;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;

/**
 * Spring repository bean. The pd fields below are the other persistence delegates this class calls
 * for distribution points, departments, customers, standard delivery lines, non-business days,
 * product lists per distribution point, products, stock count schedule distribution and unique
 * items.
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

	/**
	 * Supplies the delivery date used for the standard quantity when the customer's standard
	 * quantity definition is 1, either by automatic or by manual determination, see
	 * getInternetOrderLineStandardQty.
	 */
	private IPDStockCountScheduleDist pdStockCountScheduleDist;

	/**
	 * Used only by processImportStockCountTransaction, to load the scanned unique item before its
	 * product, size and finishing method are read.
	 */
	private IPDUniqueItem pdUniqueItem;

	/**
	 * Fifteen placeholders in column order. createLine and actionsAfterCreatePO bind them by fixed
	 * positions 1 to 15, while createOrStoreLine binds them by a running index, so the column
	 * order here must stay in step with all three binders.
	 */
	private final String CREATE_LINE = "insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, QUANTITY, TYPE, FIXEDAMOUNT, INTERNETORDER_ID,"
			+ "PRODUCT_LINK_ID,  SIZEDEFINITION_LINK_ID, DELIVERYVARIATIONS_ID, FINISHINGMETHOD_ID, PRODUCTCODE,"
			+ " PRODUCTDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, NORMSTOCKAMOUNT, STANDARDDELIVERYAMOUNT) " + " values ("
			+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Updates only the values that change on an existing line, with the line ID as the eighth and
	 * last parameter; type, order link, product, size, finishing method, code and description are
	 * left as stored. Used by actionsAfterStorePO.
	 */
	private final String STORE_LINE = "update INTERNETORDERLINE set QUANTITY = ?, FIXEDAMOUNT = ?, DELIVERYVARIATIONS_ID = ?,"
			+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?, NORMSTOCKAMOUNT = ?, STANDARDDELIVERYAMOUNT = ? "
			+ " where INTERNETORDERLINE_ID = ? ";

	/**
	 * Lists the same fourteen value columns as CREATE_LINE in the same order, only without the
	 * leading ID, and puts the ID last. That lets createOrStoreLine bind one shared sequence for
	 * insert and update, adding the ID in front for create and at the end for store.
	 */
	private final String STORE_LINE2 = "update INTERNETORDERLINE set QUANTITY = ?,  TYPE=?, "
			+ "FIXEDAMOUNT = ?, INTERNETORDER_ID=?, PRODUCT_LINK_ID=?,  SIZEDEFINITION_LINK_ID=?, "
			+ "DELIVERYVARIATIONS_ID = ?, FINISHINGMETHOD_ID=?, PRODUCTCODE=?, PRODUCTDESCRIPTION=?, "
			+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?, NORMSTOCKAMOUNT = ?, STANDARDDELIVERYAMOUNT = ? "
			+ " where INTERNETORDERLINE_ID = ? ";

	public PDInternetOrder() {

		// CREATE binds the ID first and then the same six values, in the same order, as STORE,
		// which binds the ID last; createOrStore depends on this to bind both statements with one
		// running index.
		CREATE = "insert into INTERNETORDER (internetorder_id, orderdate, status, distributionpoint_link_id, "
				+ "systemuser_id, timestamp, webuser_id) "
				+ " values (?, ?, ?, ?, ?, ?, ?)";

		STORE = "update INTERNETORDER set orderdate = ?, status = ?, distributionpoint_link_id = ?, "
				+ "systemuser_id = ?,  \ttimestamp = ?, webuser_id = ?  "
				+ " where internetorder_id = ?";

		// Returns the ID followed by six columns in the order loadInfo reads them, starting at
		// column 2.
		LOAD = "select internetorder_id, orderdate, status, distributionpoint_link_id, "
				+ "systemuser_id, timestamp, webuser_id"
				+ " from INTERNETORDER where internetorder_id = ? ";

		REMOVE = "delete from INTERNETORDER where internetorder_id = ?";

		// The locking read differs per database server, see getLockAndGetUpdateInfo.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	public ArrayList<InternetOrder> getNotProcessedForCustomer(Transaction trans, long customerID, long webUserID,
			boolean newWeb) throws ServerArchipelException {
		// Passes no fixed order date, so the overload below chooses its filter from newWeb alone.
		return getNotProcessedForCustomer(trans, customerID, webUserID, newWeb, null);
	}

	@Override
	public ArrayList<InternetOrder> getNotProcessedForCustomer(Transaction trans, long customerID, long webUserID,
			boolean newWeb, Date date) throws ServerArchipelException {

		// Loads the customer once and builds one InternetOrder per row with its distribution
		// point, department and web user, then loads each order's lines. With a date, only
		// status-2 orders of that exact date are returned; with newWeb, status 1 or 2 orders dated
		// after today minus seven days; otherwise all status-2 orders of the customer.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InternetOrder> al = null;
		InternetOrder internetorder;
		int i;
		WEBUser webuser;

		try {
			Customer cust = new Customer(customerID);
			pdCustomer.loadInfo(trans, cust);
			// The base text ends with "and ", so each branch below must append a condition that
			// itself ends with "and " before the customer condition is added. The outer join on
			// WEBUSER keeps orders without a web user.
			String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.ORDERDATE, IO.SYSTEMUSER_ID, IO.TIMESTAMP,"
					+ " IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,"
					+ " DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, WU.WEBUSER_ID, WU.LOGINNAME "
					+ "from INTERNETORDER IO left outer join WEBUSER WU on IO.WEBUSER_ID = WU.WEBUSER_ID,"
					+ "DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and ";

			// Example: date given gives "IO.ORDERDATE = ? and IO.STATUS = 2 and DEP.CUSTOMER_ID =
			// ?", with the date as parameter 1 and the customer as parameter 2. A date takes
			// precedence over newWeb here and in the binding below.
			if (date != null) {
				sqlStatement += "IO.ORDERDATE = ? and " + "IO.STATUS = " + 2 + " and ";
			} else if (newWeb) {
				sqlStatement += "IO.ORDERDATE > ? and " + "(IO.STATUS = " + 1 + " or IO.STATUS = "
						+ 2 + ") and ";
			} else {
				sqlStatement += "IO.STATUS = " + 2 + " and ";
			}

			sqlStatement += "DEP.CUSTOMER_ID = ? ";

			// A web user ID of -1 disables the department-rights filter; any other value keeps
			// only departments linked to that user through WEBUSERDEPARTMENT and WEBUSERCUSTOMER
			// for the same customer.
			if (webUserID != -1) {
				sqlStatement += "and exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
						+ "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " + "WCUST.WEBUSER_ID = ? and "
						+ "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
						+ "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)";
			}

			// Only the newWeb case is sorted; the other cases return rows in whatever order the
			// database produces.
			if (newWeb) {
				sqlStatement += " order by IO.ORDERDATE asc, DEP.DEPARTMENTNUMBER asc, DIP.DISTRIBUTIONPOINTNUMBER asc";
			}

			// Parameters are bound with a running index so their positions follow the optional
			// fragments: date (if any), customer, then web user (if filtered).
			i = 1;

			stmt = con.prepareStatement(sqlStatement);

			if (date != null) {
				stmt.setDate(i++, date);
			} else if (newWeb) {
				// For newWeb without a date, the lower bound is seven days before the current
				// date, and the comparison is strictly greater, so the boundary day itself is
				// excluded.
				stmt.setDate(i++, ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), -7));
			}

			stmt.setLong(i++, customerID);
			if (webUserID != -1) {
				stmt.setLong(i++, webUserID);
			}
			rs = stmt.executeQuery();

			// The fetch size only serves as the initial list capacity; the list grows as rows are
			// added.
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
				// Every department in the result shares the one Customer object loaded above.
				internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
				webuser = new WEBUser(rs.getLong(13));
				webuser.setLoginName(rs.getString(14));
				internetorder.setWebUser(webuser);
				// Lines are loaded with blank false, so only lines with a quantity are included
				// and their packing-note status codes are read; count and order lines are both
				// included, and no standard amount is computed.
				internetorder.setInternetOrderLines(getLines(trans, internetorder, false, true, true, false));
				al.add(internetorder);
			}
		} catch (Exception e) {
			// After handling, al is returned as built so far, or null if the failure came before
			// the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	public ArrayList getConfirmedOrders(Transaction trans, long customerID, int status) throws ServerArchipelException {

		// Returns status-3 orders of the customer dated after today minus seven days, further
		// narrowed by the status argument, each with its department, lines and web user.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		InternetOrder internetorder;

		// today is used both as the base of the seven-day window and as the packing-note delivery
		// date bound for status 4 and 5.
		Date today = new Date(System.currentTimeMillis());

		try {
			Customer cust = new Customer(customerID);
			pdCustomer.loadInfo(trans, cust);

			// The order status is fixed at 3 in this text; the status argument only chooses which
			// extra packing-note condition is appended after the trailing "and ". The login name
			// comes from a scalar sub-select, so orders without a web user still appear.
			String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.ORDERDATE, IO.SYSTEMUSER_ID, IO.TIMESTAMP,"
					+ " IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.DEPARTMENT_ID,"
					+ " DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, IO.WEBUSER_ID,\n"
					+ "       (SELECT W.LOGINNAME FROM WEBUSER W WHERE W.WEBUSER_ID = IO.WEBUSER_ID) \n"
					+ " from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP"
					+ " where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and IO.ORDERDATE > ?"
					+ " and DEP.CUSTOMER_ID = ? and (IO.STATUS = " + 3 + ") and ";

			// Status 4: at least one line has a packing note delivered today or later whose status
			// code is neither 30 nor 40, and no line has a packing note delivered before today
			// whose status code is other than 40.
			if (status == 4) {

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
				// Status 5: at least one line has a packing note with code 30 delivered today or
				// later, and no line has a note with a code outside 30 and 40, neither from today
				// on nor before today.
				sqlStatement += " ( exists (\n" + "select 1\n" + "from internetorderline il, deliveryvariations dv, packingnote pn\n"
						+ "where dv.deliveryvariations_id = il.deliveryvariations_id\n" + "and il.internetorder_id = io.internetorder_id \n"
						+ "and pn.packingnote_id = dv.packingnote_id\n" + "and pn.status_id = (select s.status_id\n"
						+ "                                  from status s\n" + "                                 where s.statustype = 'PN' and s.code = '30')\n"
						+ "and pn.deliverydate >= ? )\n" + "and not exists (\n" + "select 1\n"
						+ "from internetorderline il, deliveryvariations dv, packingnote pn\n" + "where dv.deliveryvariations_id = il.deliveryvariations_id\n"
						+ "and il.internetorder_id = io.internetorder_id\n" + "and pn.packingnote_id = dv.packingnote_id\n"
						+ "and pn.status_id not in (select s.status_id\n" + "                                  from status s\n"
						+ "                                 where s.statustype = 'PN' and s.code in ('30', '40'))\n" + "and pn.deliverydate >= ?)\n"
						+ "and not exists (\n" + "select 1\n" + "from internetorderline il, deliveryvariations dv, packingnote pn\n"
						+ "where dv.deliveryvariations_id = il.deliveryvariations_id\n" + "and il.internetorder_id = io.internetorder_id\n"
						+ "and pn.packingnote_id = dv.packingnote_id\n" + "and pn.status_id not in (select s.status_id\n"
						+ "                                   from status s\n" + "                                  where s.statustype = 'PN' and s.code in ('30', '40'))\n"
						+ "and pn.deliverydate < ?)\n" + ")\n";
			} else if (status == 3) {
				// Status 3: no line of the order has a delivery variation linked to any packing
				// note yet.
				sqlStatement += "not exists (\n" + "select 1\n" + "from INTERNETORDERLINE IL, DELIVERYVARIATIONS DV\n"
						+ "where DV.DELIVERYVARIATIONS_ID = IL.DELIVERYVARIATIONS_ID\n" + "and IL.INTERNETORDER_ID = IO.INTERNETORDER_ID\n"
						+ "and DV.PACKINGNOTE_ID is not null )\n";
			}

			sqlStatement += " order by IO.ORDERDATE asc, DEP.DEPARTMENTNUMBER asc, DIP.DISTRIBUTIONPOINTNUMBER asc";

			stmt = con.prepareStatement(sqlStatement);
			// Positions 1 and 2 are the same for every status; status 4 adds two dates at 3 and 4
			// and status 5 adds three at 3 to 5, matching the number of question marks each
			// appended fragment contains.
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
				// The order status is set from the argument, not read from column 2, so the caller
				// sees the sub-status it asked for instead of the stored value 3.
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

		// Writes one log line for each order of the customer, in any status, whose ID is in the
		// log file's order list. Nothing is returned; the log file is the only output.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The list is read once up front; entries are compared against orders built from the query
		// rows.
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
				// The membership test uses a fresh InternetOrder that carries only the ID, so a
				// match depends on how InternetOrder defines equality for list lookups.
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

		// Returns every order of the distribution point whose status is not 3, with only ID and
		// order date filled; no lines, status or distribution point are loaded.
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

		// Deletes lines for one product, size and finishing method whose quantity is 0 or null,
		// but only on orders of the given distribution point that are not in status 3; lines with
		// a real quantity are kept.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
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
			// The distribution point is the first method argument but the fourth placeholder,
			// because it sits inside the exists sub-select at the end of the statement.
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
		// Passes a report run ID of -1, so no report-run department list is applied.
		return getDetailCollection(trans, date, customerID, fromDepNo, toDepNo, blank, count, order, webUserID,
				calculateTotals, -1L);
	}

  /**
   * Get an details InternetOrder collection.
   *
   * @param date            the date which the Internet Order's order date must be equal to.
   * @param fromDepNo       the department number from which the Internet Order must be.
   *                        If this is -1, no department number range is applied.
   * @param toDepNo         until department number.
   * @param blank           determines to which extent the orders are returned.
   *                        If false, orders with status 1 and orders without any
   *                        line with a quantity are left out.
   * @param count           indicates whether to include the count lines.
   * @param order           indicates whether to include the order (i.e. normal) lines.
   * @param webUserID       the  ID of the web user performing the report.
   *                        Only departments of this web user are queried.
   *                        If this is -1 (i.e. we need not check for the permission),
   *                        all results are shown for a customer.
   * @param calculateTotals indicates whether to calculate the total amounts of the lines.
   * @param reportRunID     the reportrunid of the report.
   *
   * @return ArrayList.
   *
   * @throws ServerArchipelException
   */
  public ArrayList<InternetOrder> getDetailCollection(Transaction trans, Date date,
                                            long customerID, long fromDepNo, long toDepNo, boolean blank,
                                            boolean count, boolean order, long webUserID,
                                            boolean calculateTotals, long reportRunID) throws ServerArchipelException {
    // Returns orders of one exact order date for the customer, each with the lines chosen by
    // blank, count and order, and with the department's delivery days attached. Orders whose line
    // list comes back null or empty are left out.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<InternetOrder> al = null;

    try {
      Customer cust = new Customer(customerID);
      pdCustomer.loadInfo(trans, cust);
      // The base query ends with the customer condition and no trailing "and", so each optional
      // fragment below begins with "and".
      String sqlStatement =
              "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, "
              + "IO.TIMESTAMP, IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, "
              + "DIP.DESCRIPTION, DIP.ACTIVE, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, "
              + "DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE from INTERNETORDER IO, "
              + "DISTRIBUTIONPOINT DIP, DEPARTMENT DEP where IO.DISTRIBUTIONPOINT_LINK_ID = "
              + "DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
              + "IO.ORDERDATE = ? "
              + "and DEP.CUSTOMER_ID = ? ";
      // A department number range (fromDepNo above -1) takes precedence; only without it is the
      // department list of the report run used, taken from REPORTPARAM rows with that ID. With
      // both at -1 the whole customer is queried.
      if (fromDepNo > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENTNUMBER >= ? and " + "DEP.DEPARTMENTNUMBER <= ? ";
      } else if (reportRunID > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENT_ID in (SELECT T.NUMBER_VALUE FROM REPORTPARAM T " +
                        "WHERE T.REPORTPARAM_ID = ?)";
      }

      // Without blank, orders in status 1 and orders where no line has a quantity are dropped at
      // the query level.
      if (!blank) {
        sqlStatement += " and IO.STATUS != "
                        + 1
                        + " and exists (select * from INTERNETORDERLINE IOL "
                        + "where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
                        + "IOL.QUANTITY is not null) ";
      }
      if (webUserID != -1) {
        sqlStatement +=
                "and exists "
                + "(select * from WEBUSERDEPARTMENT WDEP, "
                + "WEBUSERCUSTOMER WCUST where "
                + "WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                + "WCUST.WEBUSER_ID = ? and "
                + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID"
                + ")";
      }
      // Rows are sorted by order ID, not by department, so the department cache below only saves a
      // lookup when consecutive orders share a department.
      sqlStatement += " order by IO.INTERNETORDER_ID ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, customerID);
      if (fromDepNo > -1) {
        stmt.setLong(idx++, fromDepNo);
        stmt.setLong(idx++, toDepNo);
      } else if (reportRunID > -1) {
        stmt.setLong(idx++, reportRunID);
      }

      if (webUserID != -1) {
        stmt.setLong(idx++, webUserID);
      }
      rs = stmt.executeQuery();
      // lastDepID remembers the department whose delivery days are in days; loadDeliveryDays is
      // called again only when the department changes. Example: departments 7, 7, 9, 7 give three
      // loads.
      long lastDepID = -1;
      ArrayList days = new ArrayList();

      al = new ArrayList<InternetOrder>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        InternetOrder internetorder = new InternetOrder(id);
        internetorder.setStatus(rs.getInt(2));
        internetorder.setSystemUserID(rs.getLong(3));
        internetorder.setTimestamp(rs.getTimestamp(4));
        internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
        internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
        internetorder.getDistributionPoint().setDescription(rs.getString(7));
        // An ACTIVE value of "Y" gives true; any other value gives false.
        internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y"));
        internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
        internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
        internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
        internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
        internetorder.getDistributionPoint().getDepartment().setActive(
                rs.getString(13).equals("Y"));
        internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
        // The order date is taken from the argument rather than from the row, since the query only
        // matches that one date.
        internetorder.setDate(date);
        if (lastDepID != internetorder.getDistributionPoint().getDepartment().getID()) {
          days = pdDepartment.loadDeliveryDays(trans,
                  internetorder.getDistributionPoint().getDepartment().getID());
          lastDepID = internetorder.getDistributionPoint().getDepartment().getID();
        }
        // Orders of the same department share the same delivery-days list object.
        internetorder.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
        // Lines are loaded with calculateStdAmount true, so each line gets a standard quantity and
        // count sequence, and with calculateTotals deciding whether norm stock levels are filled.
        internetorder.setInternetOrderLines(getLines(trans, internetorder,
                blank, count, order, true, calculateTotals));
        // Filters out orders whose line list is null, which getLines returns after an error, as
        // well as orders with no matching lines.
        if (!(internetorder.getInternetOrderLines() == null) && !(internetorder.getInternetOrderLines().size() == 0)) {
          al.add(internetorder);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Get an details InternetOrder collection, with the standard quantity loaded.
   *
   * @see #getDetailCollection(Transaction, Date, Date, long, long, long, boolean, boolean, boolean, long, boolean)
   */
  public ArrayList getDetailCollection(Transaction trans, Date minDate, Date maxDate,
                                            long customerID, long fromDepNo, long toDepNo, boolean blank,
                                            boolean count, boolean order, long webUserID)
          throws ServerArchipelException {
    // Forwards with loadStdQty true, so standard quantities are calculated.
    return this.getDetailCollection(trans, minDate, maxDate,
            customerID, fromDepNo, toDepNo,
            blank, count, order, webUserID,
            true);
  }

  /**
   * Get an details InternetOrder collection.
   *
   * @param minDate         the earliest order date of the Internet Orders.
   * @param maxDate         the latest order date of the Internet Orders.
   * @param fromDepNo       the department number from which the Internet Order must be.
   *                        If this is -1, no department number range is applied.
   * @param toDepNo         until department number.
   * @param blank           determines to which extent the orders are returned.
   *                        If false, orders with status 1 and orders without any
   *                        line with a quantity are left out.
   * @param count           indicates whether to include the count lines.
   * @param order           indicates whether to include the order (i.e. normal) lines.
   * @param webUserID       the  ID of the web user performing the report.
   *                        Only departments of this web user are queried.
   *                        If this is -1 (i.e. we need not check for the permission),
   *                        all results are shown for a customer.
   * @param loadStdQty      indicates whether to calculate the standard quantity.
   *
   * @return ArrayList.
   *
   * @throws ServerArchipelException
   */
  public ArrayList getDetailCollection(Transaction trans, Date minDate, Date maxDate,
                                            long customerID, long fromDepNo, long toDepNo, boolean blank,
                                            boolean count, boolean order, long webUserID,
                                            boolean loadStdQty)
          throws ServerArchipelException {
    // Forwards with a report run ID of -1, so no report-run department list is applied.
    return this.getDetailCollection(trans, minDate, maxDate, 
            customerID, fromDepNo, toDepNo, 
            blank, count, order, webUserID,
            loadStdQty, -1);
  }

  /**
   * Get an details InternetOrder collection.
   *
   * @param minDate         the earliest order date of the Internet Orders.
   * @param maxDate         the latest order date of the Internet Orders.
   * @param fromDepNo       the department number from which the Internet Order must be.
   *                        If this is -1, no department number range is applied.
   * @param toDepNo         until department number.
   * @param blank           determines to which extent the orders are returned.
   *                        If false, orders with status 1 and orders without any
   *                        line with a quantity are left out.
   * @param count           indicates whether to include the count lines.
   * @param order           indicates whether to include the order (i.e. normal) lines.
   * @param webUserID       the  ID of the web user performing the report.
   *                        Only departments of this web user are queried.
   *                        If this is -1 (i.e. we need not check for the permission),
   *                        all results are shown for a customer.
   * @param loadStdQty      indicates whether to calculate the standard quantity.
   * @param reportRunID            the reportrunid of the report.                 
   *
   * @return ArrayList.
   *
   * @throws ServerArchipelException
   */
  public ArrayList<InternetOrder> getDetailCollection(Transaction trans, Date minDate,
                                            Date maxDate, long customerID,
                                            long fromDepNo, long toDepNo,
                                            boolean blank, boolean count,
                                            boolean order, long webUserID,
                                            boolean loadStdQty, long reportRunID)
          throws ServerArchipelException {
    // Returns one InternetOrder per order line in the date range, not one per order: an order with
    // three matching lines appears three times, each copy holding a single line. Rows are sorted
    // by department, distribution point, product, size, finishing method and order date.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<InternetOrder> al = null;

    try {
      Customer cust = new Customer(customerID);
      pdCustomer.loadInfo(trans, cust);
      // Each getCFsDescriptionSubSelect fragment is bound to the current language, which is why
      // two language IDs are the first parameters. With blank, the packing-note code and note
      // number are selected as null and 0, so every line with a delivery variation gets status 1
      // below.
      String sqlStatement =
              "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, "
              + "IO.TIMESTAMP, IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, "
              + "DIP.DESCRIPTION, DIP.ACTIVE, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, "
              + "DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE, IO.ORDERDATE, "
              + "IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, "
              + "IOLINE.PRODUCTCODE, IOLINE.PRODUCTDESCRIPTION, "
              + "IOLINE.SIZEDEFINITION_LINK_ID, S.CODE, "
              + getCFsDescriptionSubSelect(
                      "IOLINE.SIZEDEFINITION_LINK_ID",
                      "SIZEDEFINITION") 
              + " d1, "
              + "IOLINE.FINISHINGMETHOD_ID, F.CODE, "
              + getCFsDescriptionSubSelect(
                      "IOLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
              + " d2, "
              + "IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, "
              + "IOLINE.DELIVERYVARIATIONS_ID, "
              + (blank ? "null, 0, " : (" (select s.code from   "
                                        + "deliveryvariations dv, packingnote pn, "
                                        + "status s where  "
                                        + "dv.packingnote_id = pn.packingnote_id "
                                        + "and    pn.status_id = s.status_id and    "
                                        + "dv.deliveryvariations_id = ioline.deliveryvariations_id) code, "
                                        + "(select pn.notenumber from   deliveryvariations dv, packingnote pn "
                                        + "where  dv.packingnote_id = pn.packingnote_id "
                                        + "and    dv.deliveryvariations_id = ioline.deliveryvariations_id) notenumber, "))
              + "IOLINE.SYSTEMUSER_ID, IOLINE.TIMESTAMP, P.OCCUPANCYRELATED, "
              + "IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT "
              + "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, "
              + "     SIZEDEFINITION S, FINISHINGMETHOD F, PRODUCT P, "
              + "     INTERNETORDERLINE IOLINE "
              + "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and "
              + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
              + "IO.ORDERDATE >= ? and IO.ORDERDATE <= ? and "
              + "DEP.CUSTOMER_ID = ? ";
      // Same department filter precedence as in the single-date variant: number range first, else
      // report-run department list, else none.
      if (fromDepNo > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENTNUMBER >= ? and " + "DEP.DEPARTMENTNUMBER <= ? ";
      } else if (reportRunID > -1) {
        sqlStatement +=
                "and DEP.DEPARTMENT_ID in (SELECT T.NUMBER_VALUE FROM REPORTPARAM T " +
                        "WHERE T.REPORTPARAM_ID = ?)";
      }

      if (!blank) {
        sqlStatement += " and IO.STATUS != "
                        + 1
                        + " and exists (select * from INTERNETORDERLINE IOL "
                        + "where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
                        + "IOL.QUANTITY is not null) ";
      }
      if (webUserID != -1) {
        sqlStatement +=
                "and exists "
                + "(select * from WEBUSERDEPARTMENT WDEP, "
                + "WEBUSERCUSTOMER WCUST where "
                + "WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                + "WCUST.WEBUSER_ID = ? and "
                + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID"
                + ")";
      }
      // These joins attach each order to its lines and each line to its size, finishing method and
      // product; an order without lines produces no rows.
      sqlStatement +=
              "   and IOLINE.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
              + "   IOLINE.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID and "
              + "   IOLINE.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and "
              + "   IOLINE.PRODUCT_LINK_ID = P.PRODUCT_ID ";
      // line type 1: count lines
      if (!count) {
        sqlStatement += " and IOLINE.TYPE != "
                + 1
                + " ";
      }
      // line type 2: order lines
      if (!order) {
        sqlStatement += " and IOLINE.TYPE != "
                + 2
                + " ";
      }
      sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, "
              + " P.CODE, S.CODE, F.CODE, IO.ORDERDATE ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The two language bindings come first because both description sub-selects appear in the
      // select list, ahead of every placeholder in the where clause.
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
      stmt.setDate(idx++, minDate);
      stmt.setDate(idx++, maxDate);
      stmt.setLong(idx++, customerID);
      if (fromDepNo > -1) {
        stmt.setLong(idx++, fromDepNo);
        stmt.setLong(idx++, toDepNo);
      } else if (reportRunID > -1) {
        stmt.setLong(idx++, reportRunID);
      }

      if (webUserID != -1) {
        stmt.setLong(idx++, webUserID);
      }
      rs = stmt.executeQuery();
      ArrayList days = new ArrayList();
      long lastDepID = -1;

      al = new ArrayList<InternetOrder>(rs.getFetchSize());
      while (rs.next()) {
        long id = rs.getLong(1);
        InternetOrder internetorder = new InternetOrder(id);
        internetorder.setStatus(rs.getInt(2));
        internetorder.setSystemUserID(rs.getLong(3));
        internetorder.setTimestamp(rs.getTimestamp(4));
        internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
        internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
        internetorder.getDistributionPoint().setDescription(rs.getString(7));
        internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y"));
        internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
        internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
        internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
        internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
        internetorder.getDistributionPoint().getDepartment().setActive(
                rs.getString(13).equals("Y"));
        internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
        internetorder.setDate(rs.getDate(14));
        // Delivery days are loaded only when loadStdQty is true; otherwise days stays the empty
        // list created above for every order.
        if (lastDepID != internetorder.getDistributionPoint().getDepartment().getID()) {
          if (loadStdQty) {
            days = pdDepartment.loadDeliveryDays(trans,
                    internetorder.getDistributionPoint().getDepartment().getID());
          }
          lastDepID = internetorder.getDistributionPoint().getDepartment().getID();
        }
        internetorder.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
        InternetOrderLine ioLine =
                new InternetOrderLine(rs.getLong(15));
        ioLine.setProduct(new Product(rs.getLong(16)));
        ioLine.getProduct().setCode(rs.getString(17));
        ioLine.getProduct().addDescription(new DescriptionObject('X',
                                       null,
                                       rs.getString(18)));
        ioLine.setSizeDefinition(new SizeDefinition(rs.getLong(19)));
        ioLine.getSizeDefinition().setCode(rs.getString(20));
        ioLine.getSizeDefinition().addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(21)));
        ioLine.setFinishingMethod(new FinishingMethod(rs.getLong(22)));
        ioLine.getFinishingMethod().setCode(rs.getString(23));
        // The finishing method description is added to the finishing method.
        ioLine.getFinishingMethod().addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(24)));
        ioLine.setType(rs.getInt(25));
        // Status is derived step by step: a null quantity sets -1; no delivery variation sets 0
        // unless already -1; a delivery variation without a packing-note code sets 1; code "30"
        // sets 3 and any other code 2. A null quantity with a delivery variation therefore ends
        // with status 1, 2 or 3.
        int qty = rs.getInt(26);
        // no quantity filled in
        if (rs.wasNull()) {
          ioLine.setStatus(-1);
        }
        // getInt returns 0 for a null column, so a line with status -1 carries quantity 0.
        ioLine.setQuantity(qty);
        ioLine.setFixedAmount(rs.getString(27).equals("Y"));
        long delVarsID = rs.getLong(28);
        if (rs.wasNull()) {
          if (ioLine.getStatus() != -1) {
            ioLine.setStatus(0);
          }
          // no delivery variation linked
          ioLine.setDeliveryVariationID(-999L);
        } else {
          // Column 29 is null either when no packing-note status exists or when blank selected
          // null, so with blank every linked line ends with status 1 and no note number.
          String statusCode = rs.getString(29);
          if (rs.wasNull()) {
            ioLine.setStatus(1);
          } else {
            // packing note status code "30" gives line status 3, any other 2
            if ("30".equals(statusCode)) {
              ioLine.setStatus(3);
            } else {
              ioLine.setStatus(2);
            }
            ioLine.setNoteNumber(rs.getLong(30));
         }
         ioLine.setDeliveryVariationID(delVarsID);
      }
      ioLine.setSystemUserID(rs.getLong(31));
      ioLine.setTimestamp(rs.getTimestamp(32));
      ioLine.getProduct().setOccupancyRelated(rs.getString(33).equals("Y"));
      // Norm stock amount and standard delivery amount keep database nulls as null rather than 0,
      // using wasNull after each getInt.
      int amt = rs.getInt(34);
      if (rs.wasNull()) {
        ioLine.setNormStockAmount(null);
     } else {
        ioLine.setNormStockAmount(amt);
     }
     amt = rs.getInt(35);
     if (rs.wasNull()) {
       ioLine.setStandardDeliveryAmount(null);
     } else {
        ioLine.setStandardDeliveryAmount(amt);
     }
      // When loadStdQty is false, days stayed the empty list, so the second clause is false and
      // the standard quantity is 0; when it is true, the quantity is computed even if the
      // department has no delivery days.
      if (loadStdQty || (internetorder.getDistributionPoint().getDepartment().getAllDeliveryDays() != null &&
      internetorder.getDistributionPoint().getDepartment().getAllDeliveryDays().size() != 0)) {
        ioLine.setStdQuantity(getInternetOrderLineStandardQty(trans,
                                                              internetorder,
                                                              ioLine));
     } else {
        ioLine.setStdQuantity(0);
     }
      // A fresh single-element line list is attached to each per-row order copy.
      ArrayList lines = new ArrayList();
      lines.add(ioLine);
      internetorder.setInternetOrderLines(lines);
      al.add(internetorder);
  }
  } catch (SQLException | ServerArchipelException e) {
    // Only SQL and server exceptions are handled here; any other exception propagates after the
    // finally block closes the result set and statement.
    ExceptionHandlerServer.handle(e);
  } finally {
    DbUtils.close(rs, stmt);
  }
  return al;
}

public ArrayList getDetailCollectionForReport(Transaction trans, Date minDate,
   Date maxDate,
  long customerID, long fromDepNo,
  long toDepNo, boolean blank,
  boolean count, boolean order, long webUserID)
  throws ServerArchipelException {
  // Forwards with a report run ID of -1, so no report-run department list is applied.
  return this.getDetailCollectionForReport(trans,  minDate,
   maxDate,
  customerID ,  fromDepNo,  toDepNo,  blank,  count,
   order,  webUserID, -1);
}

    /**
     * @param dateFrom   from working day
     * @param dateTo to working day
     * @param customer_ID the long
     * @param departmentNumberFrom the long
     * @param departmentNumberTo the long
     * @param includeNotSpecified the boolean
     * @return ArrayList
     */
    public ArrayList<InternetOrder> getDetailCollectionForReport (Transaction trans,
                                                                     Date dateFrom, Date dateTo,
                                                                     long customer_ID, long departmentNumberFrom, long departmentNumberTo,
                                                                     boolean includeNotSpecified, boolean count, boolean order,
                                                                     long webUser_id, long reportrun_id)
        throws ServerArchipelException {
        // Returns order headers only, with distribution point, department and order date, for a
        // date range; no lines, status or timestamps are loaded. Rows are sorted by department
        // number and distribution point number.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InternetOrder> al = null;
        try {
            Customer cust = new Customer(customer_ID);
            pdCustomer.loadInfo(trans, cust);
            String sqlStatement = "select IO.INTERNETORDER_ID, "
                    + "       IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.ACTIVE, "
                    + "       DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE, IO.ORDERDATE " + "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
                    + "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and IO.ORDERDATE >= ? " + "and IO.ORDERDATE <= ? " + "and DEP.CUSTOMER_ID = ? ";
            // Department number range takes precedence over the report-run department list, as in
            // the getDetailCollection variants.
            if (departmentNumberFrom > -1) {
                sqlStatement += "and DEP.DEPARTMENTNUMBER >= ? " + "and DEP.DEPARTMENTNUMBER <= ? ";
            } else if (reportrun_id > -1) {
                sqlStatement += "and DEP.DEPARTMENT_ID in "
                        + "(SELECT T.NUMBER_VALUE FROM REPORTPARAM T WHERE T.REPORTPARAM_ID = ?)";
            }
            // Without includeNotSpecified, orders in status 1 and orders without any line that has
            // a quantity are excluded.
            if (!includeNotSpecified) {
                sqlStatement += " and IO.STATUS != " + 1 + " "
                        + "and exists (select * from INTERNETORDERLINE IOL "
                        + "where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID and "
                        + "IOL.QUANTITY is not null) ";
            }
            // Filter by webuser_id
            if (webUser_id != -1l) {
                sqlStatement = sqlStatement
                        + "and exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)";
            }
            // wenn nicht bestellen und zählungen ausgewählt, die die menge bestellen/zählen;
            if  (!count || !order)
            {
                // Requires at least one line of a wanted type. Example: count false and order true
                // appends "and iol.type !=1", so an order holding only type-1 lines is dropped;
                // with both false, a line of some type other than 1 and 2 is required.
                sqlStatement += "  and exists (select 1 from internetorderline iol where iol.internetorder_id = io.internetorder_id\n"
                        + (!count ? " and iol.type !=1" : "")
                        + (!order ? " and iol.type !=2" : "") + ")";
            }
            sqlStatement += " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Parameters follow the fragment order: from date, to date, customer, then range or
            // report run, then web user.
            stmt.setDate(idx++, dateFrom);
            stmt.setDate(idx++, dateTo);
            stmt.setLong(idx++, customer_ID);
            if (departmentNumberFrom > -1) {
                stmt.setLong(idx++, departmentNumberFrom);
                stmt.setLong(idx++, departmentNumberTo);
            } else if (reportrun_id > -1) {
                stmt.setLong(idx++, reportrun_id);
            }
            if (webUser_id != -1l) {
                stmt.setLong(idx++, webUser_id);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            while (rs.next()) {
                // The column index is reset for each row so the reads below run from column 1 in
                // select order.
                idx = 1;
                InternetOrder internetorder = new InternetOrder(rs.getLong(idx++));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
                internetorder.getDistributionPoint().setDescription(rs.getString(idx++));
                internetorder.getDistributionPoint().setActive(rs.getString(idx++).equals("Y") ? true : false);
                internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
                internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(idx++));
                internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(idx++).equals("Y") ? true : false);
                internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
                internetorder.setDate(rs.getDate(idx++));
                al.add(internetorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    private int getInternetOrderLineStandardQty(Transaction trans, final InternetOrder internetorder, final InternetOrderLine ioLine)
        throws ServerArchipelException {
        // Passes false and -1, -1, so no definition is forced, the manual delivery date is used
        // and no merchandise type is given.
        return getInternetOrderLineStandardQty(trans, internetorder, ioLine, false, -1, -1);
    }

    /**
     * Variant that can force the standard delivery line definition.
     */
    private int getInternetOrderLineStandardQty(Transaction trans, final InternetOrder internetorder, final InternetOrderLine ioLine,
                                                boolean alwaysStdQtyDelivery)
        throws ServerArchipelException {
        // Keeps deliveryDayDetermination at -1, so with definition 1 the delivery date comes from
        // manual determination.
        return getInternetOrderLineStandardQty(trans, internetorder, ioLine, alwaysStdQtyDelivery, -1, -1);
    }

    /**
     * Eine Methode, falls wir wirklich manuell Datum von Lieferung auswählen
     */
    private int getInternetOrderLineStandardQty(Transaction trans, final InternetOrder internetorder, final InternetOrderLine ioLine,
                                                boolean alwaysStdQtyDelivery, int deliveryDayDetermination, int typeOfMerchandise)
        throws ServerArchipelException {
        // EXPENSIVE_CODE Methodenaufruf pruefen
        int stdQty;
        // Computes the standard quantity of one line for the order's date and distribution point,
        // starting from the line's current std quantity. Callers that want a fresh value set it to
        // 0 first.
        Date deliveryDateVar = null;
        stdQty = ioLine.getStdQuantity();
        Customer customer = internetorder.getDistributionPoint().getDepartment().getCustomer();
        // Forcing writes definition 1 into the Customer object itself, so the change is visible to
        // every other order sharing that customer for the rest of its use.
        if (alwaysStdQtyDelivery) {
            customer.setStandardQtyDefinition(1);
        }

        // Definition 1 takes a single standard amount for one delivery date; any other definition
        // sums standard amounts over the helper days built for the order date.
        if (customer.getStandardQtyDefinition() == 1) {
            // Wenn man manuell das Lieferungsdatum auswählt, wird es behalten
            if (deliveryDayDetermination == 0) {
                try {
                    deliveryDateVar = pdStockCountScheduleDist.getDeliveryVarAutomaticalDetermination (trans, customer.getID(), internetorder, typeOfMerchandise);
                } catch (Exception e) {
                    // Any failure of automatic determination is only logged and then falls back to
                    // the manual delivery date, so the method still returns a quantity.
                    ExceptionHandlerServer.addToLogOnly(e.getMessage());
                    deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination(trans,
                        internetorder.getDistributionPoint(), internetorder.getDate());
                }
            } else {
                deliveryDateVar = pdStockCountScheduleDist.getDeliveryDateVarManualDetermination(trans,
                    internetorder.getDistributionPoint(), internetorder.getDate());
            }
            // This assignment replaces the starting value read from the line, while the other
            // branch adds to it.
            stdQty = pdStandardDeliveryLine.getStandardAmount(
                trans, internetorder.getDistributionPoint().getID(), ioLine.getProduct().getID(),
                ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID() , deliveryDateVar , false);
        } else {
            // nbd is the department's non-business day on the order date, or null if the date is a
            // normal day; it is handed to buildHelperDatesPerDepartment together with this
            // delegate.
            NonBusinessDay nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                internetorder.getDistributionPoint().getDepartment(), internetorder.getDate());
            boolean depOK = (nbd == null || nbd.getCloseStatus() == 3);
            if (!depOK && nbd.getMoveDays() != 0) {
                NonBusinessDay nbdMove =
                    pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                        internetorder.getDistributionPoint().getDepartment(), nbd.getMovedDate());
                depOK = (nbdMove == null || nbdMove.getCloseStatus() == 3);
            }
            // Each helper day carries a date and a close status. Days with close status 1 are
            // skipped; the others add their standard amount, with the last flag true when the
            // close status is 2.
            ArrayList helperDates = PackingNoteGenerator.buildHelperDatesPerDepartment(trans, internetorder.getDate(),
                internetorder.getDistributionPoint().getDepartment(), nbd, pdNonBusinessDay);
            PackingNoteGenerator.HelperDay hd;
            for (Iterator it = helperDates.iterator(); it.hasNext();) {
                hd = (PackingNoteGenerator.HelperDay) it.next();
                if (hd.closeStatus != 1) {
                    stdQty += pdStandardDeliveryLine.getStandardAmount(trans, internetorder.getDistributionPoint().getID(),
                        ioLine.getProduct().getID(), ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID() , hd.date,
                        hd.closeStatus == 2);
                }
            }
        }
        // consider occupancy
        if (ioLine.getProduct().isOccupancyRelated()) {
            // Occupancy is treated as a percentage and the result is rounded up. Example: a
            // standard quantity of 7 with occupancy 85 gives 7 * 85 / 100.0 = 5.95, which becomes
            // 6.
            stdQty =
                (int) ABSUtil.roundUp(stdQty * internetorder.getDistributionPoint().getDepartment().getOccupancy() / 100.0);
        }
        return stdQty;
    }

    @Override
    public ArrayList getCollection (final Transaction trans, Date date, long customer_ID, long webUserID)
        throws ServerArchipelException {
        // Forwards with a distribution point ID of -1, so no distribution point filter is applied.
        return getCollection(trans, date, customer_ID, webUserID, -1L);
    }

    public ArrayList getCollection (final Transaction trans, Date date, long customer_ID, long webUserID,
                                    long distribPoint_ID)
        throws ServerArchipelException {
        // Returns order headers of one date for active departments of the customer, optionally
        // narrowed to one distribution point. Lines are not loaded and the department's customer
        // is not set.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Orders only for the active departments
            String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, IO.TIMESTAMP, "
                    + "IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.ACTIVE, "
                    + "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE " + "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP " + "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and IO.ORDERDATE = ? "
                    + "and DEP.CUSTOMER_ID = ? and DEP.ACTIVE = 'Y' ";

            if (webUserID != -1l) {
                // With a web user, an order passes if the user is linked to its department or if
                // the user has no department link for that customer at all. Both branches take the same user
                // id, so the id is bound twice.
                sqlStatement = sqlStatement + "and (exists (select * from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)"
                        + "or not exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID))";
            }
            // A distribution point ID of -1 means all distribution points of the customer.
            if (distribPoint_ID != -1l) {
                sqlStatement = sqlStatement + " and IO.DISTRIBUTIONPOINT_LINK_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameters follow the fragment order: date, customer, the web user twice (once for
            // each exists clause), then the distribution point.
            stmt.setDate(index++, date);
            stmt.setLong(index++, customer_ID);
            if (webUserID != -1l) {
                stmt.setLong(index++, webUserID);
                stmt.setLong(index++, webUserID);
            }
            if (distribPoint_ID != -1l) {
                stmt.setLong(index++, distribPoint_ID);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                InternetOrder internetorder = new InternetOrder(id);
                internetorder.setStatus(rs.getInt(2));
                internetorder.setSystemUserID(rs.getLong(3));
                internetorder.setTimestamp(rs.getTimestamp(4));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
                internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
                internetorder.getDistributionPoint().setDescription(rs.getString(7));
                internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y") ? true : false);
                internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
                internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
                internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
                internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
                internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(13).equals("Y") ? true : false);
                // The order date is taken from the argument, since the query only matches that one
                // date.
                internetorder.setDate(date);
                al.add(internetorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @param trans the Transaction
     * @param date
     * @param stockCountScheduleID the long
     * @param webUserID           the long
     * @return ArrayList
     */
    @Override
    public ArrayList<InternetOrder> getCollectionForSCS (final Transaction trans, Date date, long stockCountScheduleID,
                                                            long webUserID) throws ServerArchipelException {
        // Returns orders of one date whose distribution point belongs to the given stock count
        // schedule, with each order's count sequence and, when present, its web user; lines are
        // not loaded.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<InternetOrder> al = null;
        try {
            String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, IO.TIMESTAMP, "
                    + "IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.ACTIVE, "
                    + "DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE, "
                    + "SCSDEP.COUNTSEQUENCE, IO.WEBUSER_ID, WU.LOGINNAME from INTERNETORDER IO left outer JOIN WEBUSER WU ON WU.WEBUSER_ID = IO.WEBUSER_ID, DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP, STOCKCOUNTSCHEDULEDIST SCSDEP where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "and DIP.DISTRIBUTIONPOINT_ID = SCSDEP.DISTRIBUTIONPOINT_ID "
                    + "and IO.ORDERDATE = ? and SCSDEP.STOCKCOUNTSCHEDULE_ID = ? ";
            if (webUserID != -1l) {
                sqlStatement = sqlStatement + "and (exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) "
                        + "or not exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST "
                        + "where  "
                        + "WCUST.WEBUSER_ID = ? and "
                        + "WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and "
                        + "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID))";
            }
            sqlStatement = sqlStatement + "order by IO.INTERNETORDER_ID ";

            stmt = con.prepareStatement(sqlStatement);

            // Positions are fixed: date 1 and schedule 2; the web user fills positions 3 and 4
            // only when filtered.
            stmt.setDate(1, date);
            stmt.setLong(2, stockCountScheduleID);
            if (webUserID != -1l) {
                stmt.setLong(3, webUserID);
                stmt.setLong(4, webUserID);
            }
            rs = stmt.executeQuery();
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                InternetOrder internetorder = new InternetOrder(id);
                internetorder.setStatus(rs.getInt(2));
                internetorder.setSystemUserID(rs.getLong(3));
                internetorder.setTimestamp(rs.getTimestamp(4));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
                internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
                internetorder.getDistributionPoint().setDescription(rs.getString(7));
                internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y") ? true : false);
                internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
                internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
                internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
                internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
                internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(13).equals("Y") ? true : false);
                internetorder.setDate(date);
                internetorder.setCountSequence(rs.getLong(14));
                // webuser (optional) in internetorder
                long wu_id = rs.getLong(15);
                if (wu_id > 0) {
                    WEBUser wu = new WEBUser(wu_id);
                    wu.setLoginName(rs.getString(16));
                    internetorder.setWebUser(wu);
                }
                al.add(internetorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * @param trans
     *          the Transaction
     * @param sc
     *          the selection criteria
     * @return
     *          the collection
     */
    public ArrayList getCollection (Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0=0" is always true, so any where clause from the selection criteria can be joined
            // with " AND " without a special case for the first condition.
            String sqlStatement = "SELECT INTERNETORDER_ID, orderdate, status, DISTRIBUTIONPOINT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP, WEBUSER_ID FROM INTERNETORDER WHERE 0=0 ";
            // The where text and its bind values both come from the inherited getSQLWhere and
            // doBindVariables, which must produce matching placeholders; with no criteria, every
            // internet order is returned.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<InternetOrder>(rs.getFetchSize());
            // Columns are read in select order by a running index reset per row.
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);
                InternetOrder internetorder = new InternetOrder(id);
                internetorder.setDate(rs.getDate(idx++));
                internetorder.setStatus(rs.getInt(idx++));
                internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
                internetorder.setSystemUserID(rs.getLong(idx++));
                internetorder.setTimestamp(rs.getTimestamp(idx++));
                id = rs.getLong(idx++);
                // optional as datatype long
                if (rs.wasNull()) {
                    internetorder.setWebUser(null);
                } else {
                    internetorder.setWebUser(new WEBUser(id));
                }
                al.add(internetorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	/**
	 * Fills an order from the LOAD statement, which the caller prepares and owns; only the result
	 * set is closed here.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, InternetOrder po) throws Exception {

		ResultSet rs = null;

		try {

			InternetOrder internetorder = po;
			int i = 1;
			// After binding the ID, i is 2, so the reads start at column 2. Example: orderdate at
			// 2, status 3, distribution point 4, system user 5, timestamp 6, web user 7, matching
			// the LOAD column order.
			stmt.setLong(i++, internetorder.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				// column index continues after the bound parameter index
				internetorder.setDate(rs.getDate(i++));
				internetorder.setStatus(rs.getInt(i++));
				// Only the distribution point ID is set; its department and customer are not
				// loaded here.
				internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
				internetorder.setSystemUserID(rs.getLong(i++));
				internetorder.setTimestamp(rs.getTimestamp(i++));
				long id = rs.getLong(i++);

				if (rs.wasNull()) {
					internetorder.setWebUser(null);
				} else {
					internetorder.setWebUser(new WEBUser(id));
				}
			} else {
				// No row for the ID raises an SQLException with the NO_DATA_FOUND code, which
				// propagates to the caller.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

		} finally {
			DbUtils.close(rs);
		}

	}

	/*
	 * Loads readable reference details (supplement to codes/id's) for internet
	 * order lines
	 */
	public void loadInternetOrderLineReferenceDetails(Transaction trans, InternetOrder internetorder)
			throws ServerArchipelException {

		// Null order or null line list returns at once without touching the database.
		ArrayList lines = internetorder == null ? null : internetorder.getInternetOrderLines();

		if (lines == null) {
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// Per line, fetches the delivery variation's reference and the product, size and
			// finishing method descriptions in the session language; the outer join keeps lines
			// without a delivery variation, yielding a null reference.
			String sqlStatement = new StringBuilder()
			.append("SELECT dv.reference \n").append("       , ")
			.append(getCFsDescriptionSubSelect("iol.PRODUCT_LINK_ID", "PRODUCT"))
			.append(" \n")
			.append("       , ")
			.append(getCFsDescriptionSubSelect("iol.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION"))
			.append(" \n")
			.append("       , ").append(getCFsDescriptionSubSelect("iol.FINISHINGMETHOD_ID", "FINISHINGMETHOD"))
			.append(" \n")
			.append(
					"FROM internetorderline iol left outer join deliveryvariations dv on dv.deliveryvariations_id = iol.deliveryvariations_id \n")
			.append("WHERE iol.internetorderline_id = ? ")
			.toString();

			stmt = con.prepareStatement(sqlStatement);
			InternetOrderLine iol = null;

			Language language = getSession().getCurrentLanguage();
			Iterator it = lines.iterator();

			while (it.hasNext()) {

				iol = (InternetOrderLine) it.next();

				// Three description sub-selects precede the where clause, so the language is bound
				// three times and the line ID goes to position 4.
				stmt.setLong(1, language.getID());
				stmt.setLong(2, language.getID());
				stmt.setLong(3, language.getID());
				stmt.setLong(4, iol.getID());

				rs = stmt.executeQuery();

				if (rs.next()) {
					// The delivery variation reference is stored as the product's ABC code; a line
					// with no matching row keeps its previous values.
					iol.getProduct().setABCCode(rs.getString(1));
					iol.getProduct().addDescription(new DescriptionObject('X', language, rs.getString(2)));
					iol.getSizeDefinition().addDescription(
							new DescriptionObject('X', language, rs.getString(3)));
					iol.getFinishingMethod().addDescription(
							new DescriptionObject('X', language, rs.getString(4)));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public void loadDetails(Transaction trans, InternetOrder po) throws ServerArchipelException {

		InternetOrder internetorder = po;

		// Order matters: the distribution point must be loaded before its department can be
		// reached, and the department before its customer, because each load fills the link the
		// next step reads.
		pdDistributionPoint.loadInfo(trans, internetorder.getDistributionPoint());
		pdDepartment.loadInfo(trans, internetorder.getDistributionPoint().getDepartment());
		pdCustomer.loadInfo(trans, internetorder.getDistributionPoint().getDepartment().getCustomer());
		// Delivery days must be attached before the lines are loaded, because
		// getInternetOrderLineStandardQty works from the loaded department and customer.
		internetorder.getDistributionPoint().getDepartment().setAllDeliveryDays(
				pdDepartment.loadDeliveryDays(trans, internetorder.getDistributionPoint().getDepartment().getID()));

		// Loads every line (blank, count and order lines) with standard amounts but without
		// totals.
		internetorder.setInternetOrderLines(getLines(trans, internetorder, true, true, true, true));

	}

	private ArrayList getLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count,
			boolean order, boolean calculateStdAmount) throws ServerArchipelException {

		// Forwards without totals.
		return getLines(trans, internetorder, blank, count, order, calculateStdAmount, false);

	}

	private ArrayList getLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count,
			boolean order, boolean calculateStdAmount, boolean calculateTotals) throws ServerArchipelException {

		// Forwards without a merchandise type filter.
		return getLines(trans, internetorder, blank, count, order, calculateStdAmount, calculateTotals, null);

	}

	private ArrayList getLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count,
			boolean order, boolean calculateStdAmount, boolean calculateTotals, String typeOfMerchendise) throws ServerArchipelException {

		// Loads the order's lines sorted by line ID and derives each line's status; with
		// calculateStdAmount it also sets std quantity and count sequence, and with
		// calculateTotals also the norm stock level. Returns null after a handled SQL or server
		// error.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		final boolean isFromSmg = CustomerCode.SMG.getCode().equalsIgnoreCase(
				AppServer.getInstance().getCompanyShortName());

		try {

			// The two description sub-selects take the language as their parameters, which is why
			// the order ID is parameter 3. With blank, the packing-note code and note number are
			// selected as null and 0.
			String sqlStatement = new StringBuilder()
			.append("select IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, IOLINE.PRODUCTCODE, IOLINE.PRODUCTDESCRIPTION, IOLINE.SIZEDEFINITION_LINK_ID, S.CODE, ")
			.append(getCFsDescriptionSubSelect("IOLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION")).append(", ")
			.append("IOLINE.FINISHINGMETHOD_ID, F.CODE, ")
			.append(getCFsDescriptionSubSelect("IOLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ")
			.append("IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, ")
			.append("IOLINE.DELIVERYVARIATIONS_ID, ")
			.append(blank
					?
							" null, 0, "
					:
								" (select s.code from   deliveryvariations dv, packingnote pn, status s where  dv.packingnote_id = pn.packingnote_id and    pn.status_id = s.status_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) code,"
								+ " (select pn.notenumber from   deliveryvariations dv, packingnote pn where  dv.packingnote_id = pn.packingnote_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) notenumber, ")
			.append("IOLINE.SYSTEMUSER_ID, IOLINE.TIMESTAMP, P.OCCUPANCYRELATED, ")
			.append("IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT ")
			.append("from  SIZEDEFINITION S, FINISHINGMETHOD F, PRODUCT P, ")
			.append("INTERNETORDERLINE IOLINE ")
			.append("where IOLINE.INTERNETORDER_ID = ? and ")
			.append("IOLINE.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID and ")
			.append("IOLINE.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and ")
			.append("IOLINE.PRODUCT_LINK_ID = P.PRODUCT_ID ")
			.toString();

			// Without blank, lines whose quantity is null are skipped.
			if (!blank) {
				sqlStatement += "and IOLINE.QUANTITY is not null ";
			}

			// count false removes type-1 lines and order false removes type-2 lines; with both
			// false only lines of other types remain.
			if (!count) {
				sqlStatement = new StringBuilder().append(sqlStatement).append("and IOLINE.TYPE != ")
				.append(1).append(" ")
				.toString();
			}

			if (!order)
				sqlStatement = new StringBuilder().append(sqlStatement).append("and IOLINE.TYPE != ")
				.append(2).append(" ")
				.toString();

			// The text is inserted into the in-list as written, so it must already be a
			// comma-separated list of merchandise type values.
			if(typeOfMerchendise != null)
				sqlStatement += "and P.TYPEOFMERCHANDISE in (  " + typeOfMerchendise + ") ";

			sqlStatement += " order by IOLINE.INTERNETORDERLINE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			// Languages at 1 and 2 for the sub-selects, the order ID at 3.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, internetorder.getID());
			rs = stmt.executeQuery();

			ArrayList al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				InternetOrderLine ioLine = new InternetOrderLine(rs.getLong(1));
				ioLine.setProduct(new Product(rs.getLong(2)));
				ioLine.getProduct().setCode(rs.getString(3));

				ioLine.getProduct().addDescription(new DescriptionObject('X', null, rs.getString(4)));

				ioLine.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
				ioLine.getSizeDefinition().setCode(rs.getString(6));
				ioLine.getSizeDefinition().addDescription(
						new DescriptionObject('X', 
								getSession().getCurrentLanguage(), rs.getString(7)));
				ioLine.setFinishingMethod(new FinishingMethod(rs.getLong(8)));
				ioLine.getFinishingMethod().setCode(rs.getString(9));
				ioLine.getFinishingMethod().addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(10)));
				ioLine.setType(rs.getInt(11));
				// Example traces: quantity null and no delivery variation gives status -1;
				// quantity 5 and no delivery variation gives 0; a delivery variation with no
				// packing-note code gives 1; code "30" gives 3; any other code gives 2 and a note
				// number.
				int qty = rs.getInt(12);

				if (rs.wasNull()) {
					ioLine.setStatus(-1);
				}

				// A null quantity is set as 0 here, since getInt returns 0 for null.
				ioLine.setQuantity(qty);
				ioLine.setFixedAmount(rs.getString(13).equals("Y"));

				long delVarsID = rs.getLong(14);

				if (rs.wasNull()) {

					if (ioLine.getStatus() != -1) {
						ioLine.setStatus(0);
					}
					// -999 marks the absence of a delivery variation for the writers, which store
					// it back as null.
					ioLine.setDeliveryVariationID(-999L);
				} else {

					String statusCode = rs.getString(15);

					if (rs.wasNull()) {
						ioLine.setStatus(1);
					} else {
						if ("30".equals(statusCode)) {
							ioLine.setStatus(3);
						} else {
							ioLine.setStatus(2);
						}
						ioLine.setNoteNumber(rs.getLong(16));
					}
					ioLine.setDeliveryVariationID(delVarsID);
				}

				ioLine.setSystemUserID(rs.getLong(17));
				ioLine.setTimestamp(rs.getTimestamp(18));
				ioLine.getProduct().setOccupancyRelated(rs.getString(19).equals("Y"));

				int amt = rs.getInt(20);
				if (rs.wasNull()) {
					ioLine.setNormStockAmount(null);
				} else {
					ioLine.setNormStockAmount(amt);
				}

				amt = rs.getInt(21);
				if (rs.wasNull()) {
					ioLine.setStandardDeliveryAmount(null);
				} else {
					ioLine.setStandardDeliveryAmount(amt);
				}

				// Standard amounts need the order's department and customer loaded, as loadDetails
				// and getDetailCollection do before calling.
				if (calculateStdAmount) {

					ioLine.setStdQuantity(getInternetOrderLineStandardQty(trans, internetorder, ioLine));
					// Lines without a product-list entry for this distribution point keep count
					// sequence 0.
					ioLine.setCountSequence((short) 0);

					ProductListPerDistributionPoint plpd = null;

					// A product-list ID of 0 or less means no entry exists, so plpd stays null.
					long plpdID = pdProductListPerDistributionPoint.getPLPDPID(trans,
							internetorder.getDistributionPoint().getID(), ioLine.getProduct().getID(),
							ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID());

					if (plpdID > 0) {
						plpd = new ProductListPerDistributionPoint(plpdID);
						pdProductListPerDistributionPoint.loadInfo(trans, plpd);

						ioLine.setCountSequence(plpd.getCountSequence());
					}

					if (calculateTotals) {
						/*
	                	 Bereken de norm voorraad
	                	 Bij een telling: bepaal de norm voorraad door de actuele datum te vergelijken
	                	 met de ingelezen voorraad
	                	 Bij bestellingen eventuele afwijking van de faste norm door de standaard aantallen
	                	 te verwerken
						 */

						if (ioLine.getType() == 1) {

							// Count lines take the norm stock level of the weekday of the order
							// date from the product list's per-day amounts; if several entries
							// share that day number, the last one wins. Without a product list the
							// level is left unchanged.
							if (plpd != null) {
								// ABSUtil.getABSDayOfWeek yields the day numbering that the
								// per-day amounts use in getDayNumber.
								int dayID = ABSUtil.getABSDayOfWeek(internetorder.getDate());
								ArrayList stockLevels = plpd.getAllAmounts();
								AmountPerDay nsa;
								if (stockLevels != null && stockLevels.size() > 0) {
									Iterator it = stockLevels.iterator();

									while (it.hasNext()) {
										nsa = (AmountPerDay) it.next();
										if (nsa.getDayNumber() == dayID) {
											ioLine.setNormStockLevel(nsa.getAmount());
										}
									}
								}
							}
						} else {
							// Order
							if (ioLine.isFixedAmount()) {
								// Alleen het vaste aantal meegeven als vaste norm
								ioLine.setNormStockLevel(ioLine.getQuantity());
							} else {
								// Variabele aantal met standaard aantal
								ioLine.setNormStockLevel(ioLine.getQuantity() + ioLine.getStdQuantity());
							}
						}
					}
				}

				al.add(ioLine);
			}

			// Returns the list even when empty; null is returned only after a handled error.
			return al;

		} catch (SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
			return null;

		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	private ArrayList getInternetOrderLines(Transaction trans, InternetOrder internetorder, boolean blank, boolean count, boolean order, String typeOfMerchendise, int deliveryDayDetermination) throws ServerArchipelException {
		// Like getLines, but always computes standard quantity, count sequence, norm stock level
		// and amount to deliver, reads merchandise type and, if configured, the maximum quantity
		// to deliver, and adds an average delivery per line from the GetAverageDeliveryLastWeeks
		// function.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		CallableStatement callStmt = null;
		ResultSet rs = null;

		int webWksAveradeDelivery = 0;
		try{
		// If the setting cannot be read, the value falls back to 1, which below selects two weeks
		// back rather than one.
		webWksAveradeDelivery = AppServer.getIntSettingValue("WEBWKSAVERAGEDELIVERY");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
			webWksAveradeDelivery =1;
		}

		try {
			//Returns the internetorderlines of the specified internetorder.
			//IO Line status: -1 = av type line, 0 = av counting line, 1 = counting and empty delivery (lege bon), 2 = counting and delivery, 3 = only delivery

			//Status 30 means that the internetorderline is a Tip.
			String strStatus = 	" (select s.code from   deliveryvariations dv, packingnote pn, status s where  dv.packingnote_id = pn.packingnote_id and    pn.status_id = s.status_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) code, ";

			// With blank, both sub-selects are replaced by null and 0, as in getLines.
			String strNoteNumber = "(select pn.notenumber from   deliveryvariations dv, packingnote pn where  dv.packingnote_id = pn.packingnote_id and    dv.deliveryvariations_id = ioline.deliveryvariations_id) notenumber, ";

			if (blank) {
				strStatus = " null, ";
				strNoteNumber = "0, ";
			}

			// Only a setting value of 2 adds the customer-level maximum; a read failure yields
			// Integer.MIN_VALUE, which leaves it out.
			int ssMinMaxQtyToDeliver = getMinMaxQtyToDeliver();
			// With setting 2, the select list gains the customer product list's maximum as column
			// 23 and the product's own maximum as column 24; its customer placeholder sits in the
			// select list, so it is bound before the order ID.
			String sqlStatement =
				"select IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, IOLINE.PRODUCTCODE, IOLINE.PRODUCTDESCRIPTION, IOLINE.SIZEDEFINITION_LINK_ID, S.CODE, "
				+ getCFsDescriptionSubSelect("IOLINE.SIZEDEFINITION_LINK_ID", "SIZEDEFINITION") + ", "
				+ "IOLINE.FINISHINGMETHOD_ID, F.CODE, "
				+ getCFsDescriptionSubSelect("IOLINE.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
				+ "IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, "
				+ "IOLINE.DELIVERYVARIATIONS_ID, "
				+ strStatus
				+ strNoteNumber
				+ "IOLINE.SYSTEMUSER_ID, IOLINE.TIMESTAMP, P.OCCUPANCYRELATED, "
				+ "IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT, P.TYPEOFMERCHANDISE  "
				//Haal MaxQtyToDeliver op uit PLPC i.p.v. uit P
				+ (ssMinMaxQtyToDeliver == 2
							 ? ", (SELECT max(PLPC.MAXQTYTODELIVER) FROM PRODUCTLISTPERCUSTOMER PLPC WHERE PLPC.PRODUCT_ID = P.PRODUCT_ID AND\n"
							 + "                PLPC.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID AND\n"
							 + "                PLPC.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID AND\n"
							 + "                PLPC.CUSTOMER_ID = ?), P.MAXQTYTODELIVER "
							 : "")
				+ "from  SIZEDEFINITION S, FINISHINGMETHOD F, PRODUCT P, "
				+ "INTERNETORDERLINE IOLINE "
				+ "where IOLINE.INTERNETORDER_ID = ? and "
				+ "IOLINE.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID and "
				+ "IOLINE.FINISHINGMETHOD_ID = F.FINISHINGMETHOD_ID and "
				+ "IOLINE.PRODUCT_LINK_ID = P.PRODUCT_ID ";

			if (!blank) {
				sqlStatement += "and IOLINE.QUANTITY is not null ";
			}

			//Limiteer de lijst tot de gevraagde bestelregeltypes
			if (!count)
				sqlStatement+= "and IOLINE.TYPE != " + 1 + " ";
			if (!order)
				sqlStatement+= "and IOLINE.TYPE != " + 2 + " ";
			// Example: "1, 3" splits into two entries, gives "in ( ?, ?)" and binds 1 and 3 after
			// the order ID. Each entry is trimmed and parsed with Integer.parseInt, so a
			// non-numeric entry throws NumberFormatException, which the catch below does not
			// cover.
			String[] merchandiseTypes = typeOfMerchendise != null ? typeOfMerchendise.split(",") : new String[0];
			if(typeOfMerchendise!=null) {
					StringBuilder placeholders = new StringBuilder();
					for (int i = 0; i < merchandiseTypes.length; i++) {
						placeholders.append(i > 0 ? ", ?" : "?");
					}
					sqlStatement+= "and P.TYPEOFMERCHANDISE in (  " + placeholders + ") ";
			}

			sqlStatement +=	" order by IOLINE.INTERNETORDERLINE_ID ";
			int index = 1;

			stmt = con.prepareStatement(sqlStatement);

			// Binding order: two languages, the customer when setting 2 applies, the order ID,
			// then one integer per merchandise type.
			stmt.setLong(index ++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index ++, getSession().getCurrentLanguage().getID());
			if (ssMinMaxQtyToDeliver == 2) {
				stmt.setLong(index ++, internetorder.getDistributionPoint().getDepartment().getCustomer().getID());
			}
			stmt.setLong(index ++, internetorder.getID());
			for (String merchandiseType : merchandiseTypes) {
				stmt.setInt(index ++, Integer.parseInt(merchandiseType.trim()));
			}
			rs = stmt.executeQuery();

			ArrayList lines = new ArrayList(rs.getFetchSize());

			// The function call is prepared once and reused for every line; its parameters are
			// overwritten on each pass.
			callStmt = con.prepareCall("{? = call GetAverageDeliveryLastWeeks(?,?,?,?,?,?,?)}");

			InternetOrderLine ioLine;
			Product product;
			SizeDefinition sizedefinition;
			FinishingMethod finmeth;
			while (rs.next()) {
				ioLine = new InternetOrderLine(rs.getLong(1));

				product = new Product(rs.getLong(2));
				product.setCode(rs.getString(3));
				product.addDescription(new DescriptionObject('X', null, rs.getString(4)));
				ioLine.setProduct(product);

				sizedefinition = new SizeDefinition(rs.getLong(5));
				sizedefinition.setCode(rs.getString(6));
				sizedefinition.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(7)));
				ioLine.setSizeDefinition(sizedefinition);

				finmeth = new FinishingMethod(rs.getLong(8));
				finmeth.setCode(rs.getString(9));
				finmeth.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(10)));
				ioLine.setFinishingMethod(finmeth);

				ioLine.setType(rs.getInt(11));

				int qty = rs.getInt(12);
				if (rs.wasNull()) {
					ioLine.setStatus(-1);
				}
				ioLine.setQuantity(qty);

				ioLine.setFixedAmount(rs.getString(13).equals("Y"));

				long delVarsID = rs.getLong(14);
				if (rs.wasNull()) {
					if (ioLine.getStatus() != -1) {
						ioLine.setStatus(0);
					}
					ioLine.setDeliveryVariationID(-999L);
				} else {
					String statusCode = rs.getString(15);
					if (rs.wasNull()) {
						ioLine.setStatus(1);
					} else {
						if ("30".equals(statusCode))
							ioLine.setStatus(3);
						else
							ioLine.setStatus(2);
						ioLine.setNoteNumber(rs.getLong(16));
					}
					ioLine.setDeliveryVariationID(delVarsID);
				}

				ioLine.setSystemUserID(rs.getLong(17));
				ioLine.setTimestamp(rs.getTimestamp(18));

				ioLine.getProduct().setOccupancyRelated(rs.getString(19).equals("Y"));

				int amt = rs.getInt(20);
				if (rs.wasNull())
					ioLine.setNormStockAmount(null);
				else
					ioLine.setNormStockAmount(amt);
				amt = rs.getInt(21);
				if (rs.wasNull())
					ioLine.setStandardDeliveryAmount(null);
				else
					ioLine.setStandardDeliveryAmount(amt);
				ioLine.getProduct().setTypeOfMerchandise(rs.getInt(22));

				// A customer-level maximum of null or 0 or less falls back to the product's own
				// maximum from column 24.
				if (ssMinMaxQtyToDeliver == 2) {
					int maxQtyToDeliver = rs.getInt(23);
					if (rs.wasNull() || maxQtyToDeliver <= 0) {
						ioLine.getProduct().setMaxQtyToDeliver(rs.getInt(24));
					} else {
						ioLine.getProduct().setMaxQtyToDeliver(maxQtyToDeliver);
					}
				}

				// The line's own merchandise type and the caller's deliveryDayDetermination are
				// passed on, so definition-1 customers can have their delivery date determined
				// automatically.
				ioLine.setStdQuantity(getInternetOrderLineStandardQty(trans, internetorder, ioLine, false, deliveryDayDetermination, ioLine.getProduct().getTypeOfMerchandise()));

				ioLine.setCountSequence((short) 0);	//products placed on the order manually are not on the list
				ProductListPerDistributionPoint plpd = null;
				long plpdID = pdProductListPerDistributionPoint.getPLPDPID(trans, internetorder.getDistributionPoint().getID(), ioLine.getProduct().getID(), ioLine.getSizeDefinition().getID(), ioLine.getFinishingMethod().getID());
				if (plpdID > 0) {
					plpd = new ProductListPerDistributionPoint(plpdID);
					pdProductListPerDistributionPoint.loadInfo(trans, plpd);					
					ioLine.setCountSequence(plpd.getCountSequence());
				}
				// For count lines the norm stock level comes from the product list's amount for
				// the order date's weekday, as in getLines.
				if (ioLine.getType() == 1) {
					if (plpd != null) {								
						int dayID = ABSUtil.getABSDayOfWeek(internetorder.getDate());
						ArrayList stockLevels = plpd.getAllAmounts();
						if (stockLevels != null && stockLevels.size() > 0) {
							Iterator it = stockLevels.iterator();
							while (it.hasNext()) {
								AmountPerDay nsa = (AmountPerDay) it.next();
								if (nsa.getDayNumber() == dayID) {
									ioLine.setNormStockLevel(nsa.getAmount());
								}
							}
						}
					}
					// Count lines: without a stored norm stock amount the amount to deliver is 0;
					// otherwise norm minus counted plus standard. Example: norm 10, counted 4,
					// standard 3 gives 9.
					ioLine.setTobeDeliveredAmount(
									ioLine.getNormStockAmount() == null ? 0 : ioLine.getNormStockAmount().intValue() - ioLine.getQuantity() + ioLine.getStdQuantity());
				} else {	//ordering type
					// Order lines have no norm stock level. A fixed amount delivers exactly the
					// quantity; otherwise the standard quantity is added, so quantity 4 with
					// standard 6 gives 10.
					ioLine.setNormStockLevel(0);
					if (ioLine.isFixedAmount())
						ioLine.setTobeDeliveredAmount(ioLine.getQuantity()); // if fixedAmount then set tobedeliveredamount to quantity
					else
						ioLine.setTobeDeliveredAmount(ioLine.getQuantity() + ioLine.getStdQuantity());
				}

				int idx = 1;
				// The function returns an integer in position 1, followed by distribution point,
				// product, size, finishing method, order date, weeks back and language.
				callStmt.registerOutParameter(idx++, Types.INTEGER);
				callStmt.setLong(idx++, internetorder.getDistributionPoint().getID());
				callStmt.setLong(idx++, ioLine.getProduct().getID()); // productID
				callStmt.setLong(idx++, ioLine.getSizeDefinition().getID()); // sizeDefinitionId
				callStmt.setLong(idx++, ioLine.getFinishingMethod().getID()); // finishingMethodId
				callStmt.setDate(idx++, internetorder.getDate());	//order date
				// A setting of 0 looks back one week; any other value, including the fallback 1,
				// looks back two.
				callStmt.setInt(idx++, webWksAveradeDelivery == 0 ? 1 : 2);	//weeks back in time
				callStmt.setLong(idx++, getSession().getCurrentLanguage().getID()); //languageID
				callStmt.execute();

				int result = callStmt.getInt(1);
				ioLine.setAverageDelivery(result);
				
				lines.add(ioLine);
			}

			return lines;
		} catch (SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
			// Returns null after a handled SQL or server error, so callers get no line list rather
			// than a partial one.
			return null;
		} finally {
			// The call statement is closed separately from the query statement, and a close
			// failure is only handled, not rethrown.
			try {
				DbUtils.close(rs, stmt);
				if (callStmt != null) callStmt.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	//end getInternetOrderLines

	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		//if createOperation: return InternetorderiD | else return 0
		long id = 0;
		// The running index follows the placeholder order of CREATE and STORE: ID first on create,
		// then date, status, distribution point, system user, timestamp and web user, and the ID
		// last on store.
		int idx = 1;
		InternetOrder internetorder = (InternetOrder) po;
		// The timestamp is set on the object before binding, so after the call the object holds
		// the same value that was written.
		internetorder.setTimestamp(new Timestamp(System.currentTimeMillis()));

		if (createOperation) {
			// The new ID is taken from the INTERNETORDER sequence and set on the object before the
			// insert, so the line hooks can use it afterwards.
			id = getTableNextID(conn, "INTERNETORDER");
			stmt.setLong(idx ++, id);
			po.setID(id); //now we know the id of this internetorder
		}
		stmt.setDate(idx ++, internetorder.getDate());
		stmt.setInt(idx ++, internetorder.getStatus());
		stmt.setLong(idx ++, internetorder.getDistributionPoint().getID());
		stmt.setLong(idx ++, sysUserID);
		stmt.setTimestamp(idx++, internetorder.getTimestamp());
		// An order without a web user stores a null WEBUSER_ID.
		if (internetorder.getWebUser() == null) {
			stmt.setNull(idx ++, Types.NUMERIC);
		} else {
			stmt.setLong(idx ++, internetorder.getWebUser().getID());
		}
		if (!createOperation) {
			//Now we know the id of the internetorder which needs to be updated
			stmt.setLong(idx ++, po.getID());
		}

		// On store, zero rows updated means the order no longer exists, which raises NO_DATA_FOUND
		// below.
		int rows = stmt.executeUpdate();

		// If in storing mode, and no rows are updated, then the internetorder no longer exists
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, InternetOrder po, long sysUserID) throws Exception {
		// Create returns the newly generated order ID.
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, InternetOrder po, long sysUserID) throws Exception {
		// Store discards the returned 0.
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(Transaction trans, InternetOrder obj) throws ServerArchipelException {
		// Inserts every line of a newly created order with a fresh ID each, linked to the order's
		// ID set during create. A null line list does nothing.
		InternetOrder internetOrder = obj;
		ArrayList internetOrderLines = internetOrder.getInternetOrderLines();

		if (internetOrderLines == null) {
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(CREATE_LINE);

			Iterator it = internetOrderLines.iterator();

			while (it.hasNext()) {
				InternetOrderLine ioline = (InternetOrderLine) it.next();

				// Each line gets its ID from the INTERNETORDERLINE sequence, also written back to
				// the line object.
				long id = getTableNextID(con, "INTERNETORDERLINE");
				stmt.setLong(1, id);
				ioline.setID(id);

				// As in createLine, a quantity of zero or less is stored as null.
				if (ioline.getQuantity() > 0) {
					stmt.setInt(2, ioline.getQuantity());
				} else {
					stmt.setNull(2, Types.NUMERIC);
				}
				stmt.setInt(3, ioline.getType());
				stmt.setString(4, ioline.isFixedAmount() ? "Y" : "N");
				stmt.setLong(5, internetOrder.getID());
				stmt.setLong(6, ioline.getProduct().getID());
				stmt.setLong(7, ioline.getSizeDefinition().getID());
				// -999 means no delivery variation and is stored as null.
				if (ioline.getDeliveryVariationID() == -999L) {
					stmt.setNull(8, Types.NUMERIC);
				} else {
					stmt.setLong(8, ioline.getDeliveryVariationID());
				}
				stmt.setLong(9, ioline.getFinishingMethod().getID());
				stmt.setString(10, ioline.getProduct().getCode());

				// Only the product's string description is used here; createLine and
				// createOrStoreLine fall back to getDescription when it is null.
				stmt.setString(11, ioline.getProduct().getStrDescription());

				// System user and timestamp come from the transaction and the current time, not
				// from the line object.
				stmt.setLong(12, trans.getSysUserID());
				stmt.setTimestamp(13, new Timestamp(System.currentTimeMillis()));

				if (ioline.getNormStockAmount() == null) {
					stmt.setNull(14, Types.INTEGER);
				} else {
					stmt.setInt(14, ioline.getNormStockAmount());
				}

				if (ioline.getStandardDeliveryAmount() == null) {
					stmt.setNull(15, Types.INTEGER);
				} else {
					stmt.setInt(15, ioline.getStandardDeliveryAmount());
				}

				stmt.executeUpdate();
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return;
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, InternetOrder obj) throws ServerArchipelException {
		// Updates quantity, fixed flag, delivery variation, system user, timestamp and the two
		// amounts of each existing line by ID; new lines in the list are not inserted here. A null
		// line list does nothing.
		InternetOrder internetOrder = obj;
		ArrayList internetOrderLines = internetOrder.getInternetOrderLines();

		if (internetOrderLines == null) {
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(STORE_LINE);
		
			Iterator it = internetOrderLines.iterator();
			int rows;

			while (it.hasNext()) {
				InternetOrderLine ioline = (InternetOrderLine) it.next();

				// A line with status -1 stores a null quantity, whatever quantity the object
				// holds.
				if (ioline.getStatus() == -1) { //voorraadlijn
					stmt.setNull(1, Types.NUMERIC);
				} else
					stmt.setInt(1, ioline.getQuantity());

				stmt.setString(2, ioline.isFixedAmount() ? "Y" : "N");

				if (ioline.getDeliveryVariationID() == -999L) {
					stmt.setNull(3, Types.NUMERIC);
				} else {
					stmt.setLong(3, ioline.getDeliveryVariationID());
				}

				stmt.setLong(4, trans.getSysUserID());
				stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));

				if (ioline.getNormStockAmount() == null) {
					stmt.setNull(6, Types.INTEGER);
				} else {
					stmt.setInt(6, ioline.getNormStockAmount());
				}

				if (ioline.getStandardDeliveryAmount() == null) {
					stmt.setNull(7, Types.INTEGER);
				} else {
					stmt.setInt(7, ioline.getStandardDeliveryAmount());
				}

				// The line ID is the last placeholder of STORE_LINE.
				stmt.setLong(8, ioline.getID());
				rows = stmt.executeUpdate();

				// If no rows are updated, then the internetorderline no longer exists
				if (rows == 0) {
					// A line that no longer exists stops the loop with NO_DATA_FOUND; lines after
					// it are not updated, and lines before it keep their updates within the
					// transaction.
					DbUtils.close(stmt);
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return;
	}

		//end actionsAfterStorePO


	@Override
	public void createLine(Transaction trans, long headerID, InternetOrderLine ioline) throws ServerArchipelException {
		// Inserts one line for the given order ID with a fresh ID, which is also set on the line
		// object.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(CREATE_LINE);

			long id = getTableNextID(con, "INTERNETORDERLINE");
			stmt.setLong(1, id);
			ioline.setID(id);

			// A quantity of 0 or less is stored as null.
			if (ioline.getQuantity() > 0) {
				stmt.setInt(2, ioline.getQuantity());
			} else
				stmt.setNull(2, Types.NUMERIC);

			stmt.setInt(3, ioline.getType());
			stmt.setString(4, ioline.isFixedAmount() ? "Y" : "N");
			stmt.setLong(5, headerID);
			stmt.setLong(6, ioline.getProduct().getID());
			stmt.setLong(7, ioline.getSizeDefinition().getID());
			if (ioline.getDeliveryVariationID() == -999L) {
				stmt.setNull(8, Types.NUMERIC);
			} else {
				stmt.setLong(8, ioline.getDeliveryVariationID());
			}
			stmt.setLong(9, ioline.getFinishingMethod().getID());
			stmt.setString(10, ioline.getProduct().getCode());

			// Falls back to the product's general description when no string description is set.
			stmt.setString(11, ioline.getProduct().getStrDescription() != null ? ioline.getProduct().getStrDescription() : ioline.getProduct().getDescription());

			stmt.setLong(12, trans.getSysUserID());
			stmt.setTimestamp(13, new Timestamp(System.currentTimeMillis()));

			if (ioline.getNormStockAmount() == null) {
				stmt.setNull(14, Types.INTEGER);
			} else {
				stmt.setInt(14, ioline.getNormStockAmount());
			}

			if (ioline.getStandardDeliveryAmount() == null) {
				stmt.setNull(15, Types.INTEGER);
			} else {
				stmt.setInt(15, ioline.getStandardDeliveryAmount());
			}

			stmt.executeUpdate();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

		return;
	}
		//end createLine



    //----------------------------------------------------
    //---------IPD INTERNET ORDER LINE
    //----------------------------------------------------

    /**
     * @param trans
     * @param headerID - already generated internet order's id
     * @param line - line to create or store; on create it gets a new id
     * @param createOperation
     * @return - id of the line
     */
    @Override
    public long createOrStoreLine(Transaction trans, long headerID, InternetOrderLine line, boolean createOperation) throws ServerArchipelException {
        // Inserts with CREATE_LINE or updates with STORE_LINE2, binding the same value sequence
        // for both; returns the line's ID, which on create is the newly generated one.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            int idx = 1;
            // On create the generated ID is placed in front; on update the ID is appended after
            // the values.
            if (createOperation) {
                stmt = con.prepareStatement(CREATE_LINE);
                long id = this.getTableNextID(con, "INTERNETORDERLINE");
                line.setID(id);
                stmt.setLong(idx++, line.getID());
            } else
                stmt = con.prepareStatement(STORE_LINE2);

            // Unlike createLine, the quantity is written as given, so 0 is stored as 0 rather than
            // null.
            stmt.setInt(idx++, line.getQuantity());
            stmt.setInt(idx++, line.getType());
            stmt.setString(idx++, line.isFixedAmount() ? "Y" : "N");
            stmt.setLong(idx++, headerID);
            stmt.setLong(idx++, line.getProduct().getID());
            stmt.setLong(idx++, line.getSizeDefinition().getID());
            //we use -999 instead of null, will convert to null here
            if (line.getDeliveryVariationID() == -999) stmt.setNull(idx++, java.sql.Types.NUMERIC);
            else    stmt.setLong(idx++, line.getDeliveryVariationID());
            stmt.setLong(idx++, line.getFinishingMethod().getID());

            stmt.setString(idx++, line.getProduct().getCode());
            stmt.setString(idx++, line.getProduct().getStrDescription()!=null?line.getProduct().getStrDescription():line.getProduct().getDescription());
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

            if (line.getNormStockAmount() == null)stmt.setNull(idx++, java.sql.Types.INTEGER);
            else  stmt.setInt(idx++, line.getNormStockAmount());
            if (line.getStandardDeliveryAmount() == null)stmt.setNull(idx++, java.sql.Types.INTEGER);
            else  stmt.setInt(idx++, line.getStandardDeliveryAmount());

            if (!createOperation)
                stmt.setLong(idx++, line.getID());

            int rows = stmt.executeUpdate();
            // An update that matches no row raises NO_DATA_FOUND.
            if (!createOperation && rows == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return line.getID();
    }

    /**
     * Reads the raw lines of an order without joins or descriptions, dropping each line's delivery
     * variation. Returns null after a handled error.
     */
    private ArrayList getLinesInfo(Transaction trans, long orderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement =
                    "select IOLINE.INTERNETORDERLINE_ID, IOLINE.PRODUCT_LINK_ID, IOLINE.SIZEDEFINITION_LINK_ID, IOLINE.FINISHINGMETHOD_ID, " +
                    "IOLINE.TYPE, IOLINE.QUANTITY, IOLINE.FIXEDAMOUNT, IOLINE.DELIVERYVARIATIONS_ID, IOLINE.SYSTEMUSER_ID, " +
                    "IOLINE.TIMESTAMP, IOLINE.NORMSTOCKAMOUNT, IOLINE.STANDARDDELIVERYAMOUNT " +
                    "from INTERNETORDERLINE IOLINE " +
                    "where IOLINE.INTERNETORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, orderID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                InternetOrderLine ioLine = new InternetOrderLine(rs.getLong(1));
                ioLine.setProduct(new Product(rs.getLong(2)));
                ioLine.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                ioLine.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                ioLine.setType(rs.getInt(5));
                // No wasNull check follows, so a null quantity reads as 0 here.
                ioLine.setQuantity(rs.getInt(6));
                ioLine.setFixedAmount(rs.getString(7).equals("Y"));
                //delivery variation is not taken over, -999 stands for none
                ioLine.setDeliveryVariationID(-999L);
                ioLine.setSystemUserID(rs.getLong(9));
                ioLine.setTimestamp(rs.getTimestamp(10));
                int amt = rs.getInt(11);
                if (rs.wasNull()) ioLine.setNormStockAmount(null);
                else ioLine.setNormStockAmount(amt);
                amt = rs.getInt(12);
                if (rs.wasNull()) ioLine.setStandardDeliveryAmount(null);
                else ioLine.setStandardDeliveryAmount(amt);
                al.add(ioLine);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void deleteObsoleteData(Transaction trans,long customerID) throws ServerArchipelException {
        // Removes, for one customer, lines without a quantity on status-2 orders, then removes
        // status 1 or 2 orders that have no lines left. The order matters: the second delete only
        // sees orders that the first one emptied.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String deleteStatement =
                    "delete from INTERNETORDERLINE " +
                    " where INTERNETORDER_ID in (select INTERNETORDER_ID from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                    "where IO.STATUS = 2 and IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID " +
                    "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ?) "+
                    "and INTERNETORDERLINE.QUANTITY is null ";

            stmt = con.prepareStatement(deleteStatement);
            stmt.setLong(1, customerID);
            stmt.execute();
            // The first statement is closed here before the variable is reused; the finally block
            // closes only the second.
            stmt.close();

            //deleting orders that have no lines left
            deleteStatement =
                    "delete " +
                            "-- + index(internetorder XIF3INTERNETORDER) \n" +
                            "from INTERNETORDER " +
                            " where not exists " +
                            " (select 1 " +
                            "          from INTERNETORDERLINE IOLINE " +
                            "         where IOLINE.INTERNETORDER_ID = INTERNETORDER.INTERNETORDER_ID) " +
                            "   and INTERNETORDER.STATUS in (1,2) "+

                            "  and internetorder.distributionpoint_link_id in " +
                            "       (select dip.distributionpoint_id " +
                            "          from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                            "         where INTERNETORDER.DISTRIBUTIONPOINT_LINK_ID = " +
                            "               DIP.DISTRIBUTIONPOINT_ID " +
                            "           and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                            "           and DEP.CUSTOMER_ID = ?) ";

            stmt = con.prepareStatement(deleteStatement);
            stmt.setLong(1, customerID);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public String getDBColumnByProperty(String property) {
        // Maps selection property names to columns of INTERNETORDER; any other name throws
        // IllegalArgumentException.
        if (property.equals("date"))
            return "orderdate";
        else if (property.equals("distributionPoint"))
            return "distributionpoint_link_id";
        else if (property.equals("WEBUSER_ID"))
            return "WEBUSER_ID";
        else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    private static String getLockAndGetUpdateInfo() {
        // Oracle uses "for update"; other servers use the holdlock and rowlock table hints for the
        // same locking read.
        if (isOracleServer())
            return "select systemuser_id, timestamp from INTERNETORDER where internetorder_id = ? for update";
        else
            return "select systemuser_id, timestamp from INTERNETORDER with (holdlock,rowlock) where internetorder_id = ?";
    }

    /**
     *
     * @return ArrayList containing mumber of changed lines and number of lines which can't be changed because this will violate non-duplicating rules
     */
    @Override
    public ArrayList changeFinishingMethod(Transaction trans, long dipID, long productID, long sizeID, long sourceFinMethID, long destinationFinMethID, long sizeStarID) throws ServerArchipelException {
        // Moves lines of one distribution point, product and source finishing method on orders in
        // status 1 or 2 to the destination finishing method, one line at a time. Returns [updated,
        // not updated], or null after a handled error.
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;
        ResultSet rs = null;
        int countUpdated = 0;
        int countNotUpdated = 0;
        ArrayList result = null;

        try {
            //#1 creating statements
            StringBuilder stmtLinesStr = new StringBuilder("select il.internetorderline_id ")
                    .append("\tfrom internetorder i, internetorderline il ")
                    .append("\twhere i.internetorder_id = il.internetorder_id and ")
                    .append("\t\t\t\ti.distributionpoint_link_id = ? and ")
                    .append("\t\t\t\til.product_link_id = ? and ")
                    .append(sizeID != sizeStarID ? "\t\t\t\til.sizedefinition_link_id = ? and " : "")
                    .append("\t\t\t\til.finishingmethod_id = ? and ")
                    .append("\t\t\t\ti.status in (1, 2) ");

            // When sizeID equals sizeStarID, the size condition is left out and lines of every
            // size are moved.
            stmt = conn.prepareStatement(stmtLinesStr.toString());

            String stmtUpdStr =
                    "update internetorderline " +
                            "\tset finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
                            "\twhere internetorderline_id = ?";

            stmtUpd = conn.prepareStatement(stmtUpdStr);

            //#2 setting parameters
            int i = 1;
            // The size is bound only when its condition was appended, so the finishing method
            // lands at position 3 or 4 accordingly.
            stmt.setLong(i++, dipID);
            stmt.setLong(i++, productID);
            if (sizeID != sizeStarID)
                stmt.setLong(i++, sizeID);
            stmt.setLong(i++, sourceFinMethID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each line is updated alone so that one duplicate key does not stop the rest.
                try {
                    stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                    stmtUpd.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmtUpd.setLong(4, rs.getLong(1));
                    stmtUpd.executeUpdate();
                    countUpdated++;
                } catch (Exception ex) {
                    // A duplicate-key error counts the line as not updated and continues; any
                    // other error closes the statements and is rethrown to the outer handler.
                    // Example: five lines with one collision return [4, 1].
                    if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) {
                        countNotUpdated++;
                    } else {
                        DbUtils.close(rs, stmt);
                        if (stmtUpd != null) stmtUpd.close();
                        throw ex;
                    }
                }
            }

            //#3 creating result arraylist
            result = new ArrayList(2);
            // Index 0 holds the updated count and index 1 the count skipped for duplicates.
            result.add(Integer.valueOf(countUpdated));
            result.add(Integer.valueOf(countNotUpdated));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }
        return result;
    }

    public int getNormStockAmountForLine(Transaction trans, long distribPointID, long productID, long sizeID, long finMethID, int ioLineType, java.sql.Date orderDate, int ioLineQuantity, int ioLineStdQuantity, boolean isFixedAmount) throws ServerArchipelException {
        return getNormStockAmountForLine(trans, distribPointID, productID, sizeID, finMethID, ioLineType, orderDate, ioLineQuantity, ioLineStdQuantity, isFixedAmount, null);
    }

    public int getNormStockAmountForLine(Transaction trans, long distribPointID, long productID, long sizeID, long finMethID, int ioLineType, java.sql.Date orderDate, int ioLineQuantity, int ioLineStdQuantity, boolean isFixedAmount, ProductListPerDistributionPoint plpd) throws ServerArchipelException {
        // Loads the product-list entry only when none is passed; an ID of 0 or less leaves plpd
        // null.
        if (plpd == null) {
            long plpdID = pdProductListPerDistributionPoint.getPLPDPID(trans, distribPointID, productID, sizeID, finMethID);
            if (plpdID > 0) {
                plpd = new ProductListPerDistributionPoint(plpdID);
                pdProductListPerDistributionPoint.loadInfo(trans, plpd);
            }
        }
        // Only type-1 lines have a norm stock level: the amount for the order date's weekday, with
        // the last matching entry winning. All other types, and a missing entry, give 0.
        if (ioLineType == 1) {
            int normStockLevel = 0;
            if (plpd != null) {
                int dayID = ABSUtil.getABSDayOfWeek(orderDate);
                ArrayList stockLevels = plpd.getAllAmounts();
                if (stockLevels != null && stockLevels.size() > 0) {
                    Iterator it = stockLevels.iterator();
                    while (it.hasNext()) {
                        AmountPerDay nsa = (AmountPerDay) it.next();
                        if (nsa.getDayNumber() == dayID)
                            normStockLevel = nsa.getAmount();
                    }
                }
            }
            return normStockLevel;
        } else {
            return 0;
        }
    }

    public int getStandardAmountQuantityForLine(Transaction trans, DistributionPoint dip, java.sql.Date orderDate, ProductListPerDistributionPoint plpd, boolean loadProduct) throws ServerArchipelException {
        //creating a new dummy io
        InternetOrder io = new InternetOrder();
        // Builds a throwaway order and line to reuse getInternetOrderLineStandardQty. The passed
        // distribution point must already hold its department with customer and delivery days,
        // since the calculation reads them.
        io.setDate(orderDate);
        io.setDistributionPoint(dip);
        InternetOrderLine iol = new InternetOrderLine();
        iol.setProduct(plpd.getProduct());
        if (loadProduct) pdProduct.loadInfo(trans, iol.getProduct());
        iol.setSizeDefinition(plpd.getSizeDefinition());
        iol.setFinishingMethod(plpd.getFinishingMethod());

        // The calculation starts from the line's std quantity, so it is reset to 0 first.
        iol.setStdQuantity(0);

        // A department without delivery days returns 0 without calculating.
        if (io.getDistributionPoint().getDepartment().getAllDeliveryDays() != null && io.getDistributionPoint().getDepartment().getAllDeliveryDays().size() != 0) {
            // Forces definition 1, which also sets it on the department's customer object.
            return getInternetOrderLineStandardQty(trans, io, iol, true);
        } else
            return 0;
    }

    public int getStandardAmountQuantityForLine(Transaction trans, long distribPointID, java.sql.Date orderDate, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        //creating a new dummy io
        InternetOrder io = new InternetOrder();
        // Unlike the overload above, this one loads distribution point, department, customer,
        // delivery days and product itself, in that order, before calculating.
        io.setDate(orderDate);
        io.setDistributionPoint(new DistributionPoint(distribPointID));

        //have to load department, customer and all delivery days as well
        pdDistributionPoint.loadInfo(trans, io.getDistributionPoint());
        pdDepartment.loadInfo(trans, io.getDistributionPoint().getDepartment());
        pdCustomer.loadInfo(trans, io.getDistributionPoint().getDepartment().getCustomer());
        ArrayList days = pdDepartment.loadDeliveryDays(trans, io.getDistributionPoint().getDepartment().getID());
        io.getDistributionPoint().getDepartment().setAllDeliveryDays(days);

        //getting product
        //and have to load product as well cause the order line only holds the product id
        InternetOrderLine iol = new InternetOrderLine();
        iol.setProduct(new Product(productID));
        pdProduct.loadInfo(trans, iol.getProduct());
        iol.setSizeDefinition(new SizeDefinition(sizeID));
        iol.setFinishingMethod(new FinishingMethod(finMethID));
        iol.setStdQuantity(0);

        if (io.getDistributionPoint().getDepartment().getAllDeliveryDays() != null && io.getDistributionPoint().getDepartment().getAllDeliveryDays().size() != 0) {
            return getInternetOrderLineStandardQty(trans, io, iol);
        } else
            return 0;
    }

    public ArrayList<Department> getAllDepartmentsForInternetOrderDate(Transaction trans, long customerId, long webUserId, Date countDate) throws ServerArchipelException{
        // Returns the distinct active departments of the customer that have an order on the count
        // date which is not in status 1 and has at least one line with a quantity, sorted by
        // department number.
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Department> data = null;
        try {
            String sqlStatement =
                        "SELECT DISTINCT d.department_id, d.departmentnumber, d.description \n" +
                        "FROM internetorder io, distributionpoint dp, department d \n" +
                        "WHERE io.distributionpoint_link_id = dp.distributionpoint_id \n" +
                        "      AND dp.department_id = d.department_id \n" +
                        "      AND d.active = 'Y' \n" +
                        "      AND d.customer_id = ? \n"+
                        "      AND io.orderdate = ? \n";

              // Here any web user ID of 0 or less disables the rights filter, not only -1.
              if (webUserId > 0) sqlStatement+=
                    "      AND EXISTS (SELECT 1 FROM webuserdepartment wd, webusercustomer wcus \n" +
                    "                   WHERE wd.webusercustomer_id = wcus.webusercustomer_id \n" +
                    "                         AND wcus.webuser_id = ? \n" +
                    "                         AND wd.department_id = d.department_id) ";

            sqlStatement += " AND IO.STATUS != " + 1 +
                    " AND EXISTS (SELECT 1 FROM INTERNETORDERLINE IOL " +
                    "             WHERE IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID AND " +
                    "                   IOL.QUANTITY is not null) ";
            sqlStatement+= " ORDER BY d.departmentnumber ";

            stmt = conn.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setDate(idx++, countDate);
            if (webUserId > 0) stmt.setLong(idx++, webUserId);

            rs = stmt.executeQuery();
            data = new ArrayList<Department>(rs.getFetchSize());
            Department d = null;
            while (rs.next()) {
                idx = 1;
                d = new Department(rs.getLong(idx++));
                d.setNumber(rs.getLong(idx++));
                d.setDescription(rs.getString(idx++));
                data.add(d);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    public ArrayList getInternetOrders(Transaction trans, long custid, ArrayList dates, long stockCountScheduleID,long webUserID, long fromDepartmentNo,long toDepartmentNo) throws ServerArchipelException {
        // A null or empty date list returns null before any query runs.
        if (dates == null || dates.size() == 0)
            return null;

        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList a = new ArrayList();
        try {
            // getParams produces one placeholder per date. The schedule table is joined only when
            // a schedule ID is given, and the department range only when fromDepartmentNo is not
            // -1.
            String sqlStatement =
                    "select i.internetorder_id " +
                            "  from internetorder i, department dept, customer c, distributionpoint dip " +
                            (stockCountScheduleID == -1 ? " " : ",STOCKCOUNTSCHEDULEDIST SCSDEP ") +
                            " where i.orderdate in ( " + getParams(dates.size()) + ") " +
                            "   and i.distributionpoint_link_id = dip.distributionpoint_id " +
                            "   and dip.department_id = dept.department_id " +
                            "   and dept.customer_id = c.customer_id " +
                            "   and c.customer_id = ? " +
                            (fromDepartmentNo == -1 ? " " : "and dept.departmentnumber >= ? " +"   and dept.departmentnumber <= ? ") +
                            (stockCountScheduleID == -1 ? " " : "and SCSDEP.STOCKCOUNTSCHEDULE_ID = ? " +
                                    "   and dip.DISTRIBUTIONPOINT_ID = SCSDEP.DISTRIBUTIONPOINT_ID ") +
                            (webUserID == -1 ? " " : "and exists (select 1 " +
                                    "              from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST " +
                                    "              where WDEP.DEPARTMENT_ID = DEPT.DEPARTMENT_ID " +
                                    "                    and WCUST.WEBUSER_ID = ? " +
                                    "                    and WCUST.CUSTOMER_ID = DEPT.CUSTOMER_ID " +
                                    "                    and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) ");

            stmt = conn.prepareStatement(sqlStatement);
            int idx = 1;
            // Parameters follow the fragment order: all dates, customer, department range,
            // schedule, web user.
            Iterator it = dates.iterator();
            while (it.hasNext())
                stmt.setDate(idx++, (Date) it.next());

            stmt.setLong(idx++, custid);
            if(fromDepartmentNo > -1){
                stmt.setLong(idx++, fromDepartmentNo);
                stmt.setLong(idx++, toDepartmentNo);
            }
            if (stockCountScheduleID > -1)
                stmt.setLong(idx++, stockCountScheduleID);
            if (webUserID > -1)
                stmt.setLong(idx++, webUserID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                InternetOrder io = new InternetOrder(rs.getLong(1));

                // Each order is loaded completely: header, distribution point, department and
                // customer, then all lines with status codes omitted (blank true) and no standard
                // amounts.
                this.loadInfo(trans, io);
                pdDistributionPoint.loadInfo(trans, io.getDistributionPoint());
                pdDepartment.loadInfo(trans, io.getDistributionPoint().getDepartment());
                pdCustomer.loadInfo(trans, io.getDistributionPoint().getDepartment().getCustomer());

                io.setInternetOrderLines(this.getLines(trans, io, true, true, true, false, false));
                a.add(io);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return a;
    }

	public void deleteNotProcessedForCustomer(Transaction trans, long customerID, long scheduleID, long webUserID, Date countDate) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// The count date is moved back seven days before it is bound, so orders dated one week
		// before the given date are deleted. Example: a count date on the 15th deletes status-1
		// orders of the 8th.
		countDate = ABSUtil.getDatePlusDays(countDate, -7);
		try
		{
			// Deletes status-1 orders of the customer on that day whose distribution point is in
			// the schedule and whose department is linked to the web user, or for which the user
			// has no department link for the customer.
			String sqlStatement = "delete " + 
								"from internetorder a " + 
								"where a.internetorder_id in " + 
								"      (select io.internetorder_id " + 
								"        from internetorder     io, " + 
								"             distributionpoint dp, " + 
								"             department        dep, " + 
								"             customer          cu " + 
								"       where dp.distributionpoint_id = io.distributionpoint_link_id " + 
								"         and dep.department_id = dp.department_id " + 
								"         and cu.customer_id = dep.customer_id " +  
								"         and io.status = 1 " +  
								"         and cu.customer_id = ? " +  
								"          and trunc(io.orderdate)= trunc( ? ) " +  
								"         and ((dp.distributionpoint_id in (select scp.distributionpoint_id " +
			   				    "                                             from stockcountscheduledist scp " +
			   			        "                                            where scp.stockcountschedule_id = ?))) " + 
	      	    				"         and ((dp.department_id in (select wd.department_id " + 
	      	    				"                                      from webusercustomer wc, webuserdepartment wd " +
	      	    				"                                     where wd.webusercustomer_id = wc.webusercustomer_id " +
	      	    				"                                       and wc.customer_id = ? " +
	      	    				"                                       and wc.webuser_id = ?)) " +
	      	    				"          or  (not exists (select 1 " + 
	      	    				"                             from webusercustomer wc, webuserdepartment wd " +
	      	    				"                            where wd.webusercustomer_id = wc.webusercustomer_id " +
	      	    				"                              and wc.customer_id = ? " +
	      	    				"                               and wc.webuser_id = ?)))) ";
			stmt = con.prepareStatement(sqlStatement);
			// Customer and web user each appear twice because each web-user sub-select needs its
			// own placeholder.
			stmt.setLong(1, customerID);
			stmt.setDate(2, countDate);
			stmt.setLong(3, scheduleID);
			stmt.setLong(4, customerID);
			stmt.setLong(5, webUserID);
			stmt.setLong(6, customerID);
			stmt.setLong(7, webUserID);
			stmt.execute();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public String deleteNotConfirmedForCustomer(Transaction trans, long customerID, Date countDate, boolean deleteOrders, boolean futuredate, long scheduleID, long webUserID) throws ServerArchipelException
	{
	    Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		// date is seven days before now and serves as the boundary for both date filters appended
		// below.
		Date date = new Date(System.currentTimeMillis());
		date = ABSUtil.getDatePlusDays(date, -7);
		ResultSet rs = null;
		String message = null;
		try
		{
			String sqldelete = "delete  " + 
							   "from internetorder a " + 
							   "where a.internetorder_id in ( ";
			
			// Selects status-2 orders of the customer on the same weekday number as the count
			// date, in the schedule and visible to the web user. The text leaves one parenthesis
			// open after the schedule filter, so the date filters fall inside it.
			String sqlStatement = "       select io.internetorder_id\n"+
							(deleteOrders == false ? ",io.orderdate,wu.loginname":"")+
							"         from internetorder     io "+
							(deleteOrders == false ? " left outer join webuser wu on wu.webuser_id = io.webuser_id ":"")+
							"            , distributionpoint dp,\n"+
							"              department        dep,\n"+
							"              customer          cu\n"+
							"        where dp.distributionpoint_id = io.distributionpoint_link_id\n"+
							"          and dep.department_id = dp.department_id\n"+
							"          and cu.customer_id = dep.customer_id\n"+
							"          and io.status = " + 2 + "          and cu.customer_id = ?\n" +  
							"          and getabsdaynumber(trunc(io.orderdate)) = getabsdaynumber(?)\n" +  
							"					 and ((dp.distributionpoint_id in (select scp.distributionpoint_id"+
			   				"                                              from stockcountscheduledist scp"+
			   			        	 "                                             where scp.stockcountschedule_id = ?))" +
	      	    		 "          and ((dp.department_id in (select wd.department_id" +
	      	    		 "                                       from webusercustomer wc, webuserdepartment wd"+
	      	    		 "                                      where wd.webusercustomer_id = wc.webusercustomer_id"+
	      	    		 "                                        and wc.customer_id = ?"+
	      	    		 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t "+"	and wc.webuser_id = ?))" +
	      	    		 "           or  (not exists (select 1" + 
	      	    		 "                              from webusercustomer wc, webuserdepartment wd" +
	      	    		 "                             where wd.webusercustomer_id = wc.webusercustomer_id" +
	      	    		 "                               and wc.customer_id = ?"+
	      	    		 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand wc.webuser_id = ?)))";
	      	    		 
			// futuredate keeps orders dated after the boundary; otherwise orders before it. The
			// second condition excludes the boundary day itself, which both forms already exclude
			// or include by trunc comparison, so both bind the same date twice.
			if(futuredate)
				sqlStatement +=	" and trunc(io.orderdate) >= trunc(?)"+
							" and trunc(io.orderdate) <> trunc(?) ";
			else
				sqlStatement +=	" and trunc(io.orderdate) < trunc(?) "+
					" and trunc(io.orderdate) <> trunc(?)";

			String SQL = sqlStatement;
			// Deleting wraps the query in the delete's in-list and needs two closing parentheses;
			// listing only closes the one left open.
			if(deleteOrders)
				SQL = sqldelete + sqlStatement +"))";
			else
				SQL = sqlStatement+")";
			stmt = con.prepareStatement(SQL);
			// Binding order: customer, count date, schedule, customer and user for the first
			// rights branch, customer and user for the second, then the boundary date twice.
			stmt.setLong(1, customerID);
			stmt.setDate(2, countDate);
			stmt.setLong(3, scheduleID);
			stmt.setLong(4, customerID);
			stmt.setLong(5, webUserID);
			stmt.setLong(6, customerID);
			stmt.setLong(7, webUserID);
			stmt.setDate(8, date);
			stmt.setDate(9, date);
			if(deleteOrders)
				stmt.execute();
			else
			{
				// Collect the dates (and users) of the conflicting orders into a question for the user
				rs = stmt.executeQuery();
				boolean ok = false;
				// The message starts from a resource text and gains each conflicting order date
				// once, with the login name when the order has a web user. Only the listing mode
				// returns a message; deleting returns null.
				message = this.getResourceBundle().getString("stock.count.error1");
				while(rs.next())				
				{
					ok = true;
					final String d = ABSUtil.formatSimpleDate(rs.getDate(2));
					final String s = rs.getString(3);
					// A date already in the message is skipped, so several orders on one day
					// appear once, with the first order's user.
					if(!message.contains(d))
						message += d+" "+
							(s != null ? this.getResourceBundle().getString("stock.count.error2"):"") +" "+
							(s != null ? rs.getString(3) + " ":"");
				}
				if(ok)
				{
					// With at least one row, a question suffix chosen by futuredate and the count
					// date are appended; with no rows the result is null.
					message += futuredate ? this.getResourceBundle().getString("stock.count.error4") : this.getResourceBundle().getString("stock.count.error3");
					message += " "+ABSUtil.formatSimpleDate(countDate)+" ?";
				}
				else
					message = null;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return message;
	}

	public InternetOrder getInternetOrderForDistributionPoint(Transaction trans, Date date, long customerID,
															  long departmentID, long distributionID, String typeOfMerchandise, int deliveryDayDetermination) throws ServerArchipelException
	{
		// Loads the order of one date, department and distribution point with its delivery days
		// and full lines through getInternetOrderLines. If several orders match, the last one by
		// order ID is returned; with none, null.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InternetOrder internetorder = null;
		try
		{
			con = trans.getConnection();
			Customer cust = new Customer(customerID);
			pdCustomer.loadInfo(trans, cust);
			String sqlStatement = "select IO.INTERNETORDER_ID, IO.STATUS, IO.SYSTEMUSER_ID, IO.TIMESTAMP, "+
								  "       IO.DISTRIBUTIONPOINT_LINK_ID, DIP.DISTRIBUTIONPOINTNUMBER, "+
							      "       DIP.DESCRIPTION, DIP.ACTIVE, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.OCCUPANCY, DEP.ACTIVE "+
								  "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "+ 
								  "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID "+
								  "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "+ 
								  "and IO.ORDERDATE = ? "+ 
								  "and DEP.CUSTOMER_ID = ? "+ 
								  "and DEP.DEPARTMENT_ID = ? "+
								  "and DIP.DISTRIBUTIONPOINT_ID = ? ";
			sqlStatement += " order by IO.INTERNETORDER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, customerID);
			stmt.setLong(3, departmentID);
			stmt.setLong(4, distributionID);
			rs = stmt.executeQuery();
			ArrayList days = new ArrayList();
			while (rs.next())
			{
				long id = rs.getLong(1);
				internetorder = new InternetOrder(id);
				internetorder.setStatus(rs.getInt(2));
				internetorder.setSystemUserID(rs.getLong(3));
				internetorder.setTimestamp(rs.getTimestamp(4));
				internetorder.setDistributionPoint(new DistributionPoint(rs.getLong(5)));
				internetorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
				internetorder.getDistributionPoint().setDescription(rs.getString(7));
				internetorder.getDistributionPoint().setActive(rs.getString(8).equals("Y"));
				internetorder.getDistributionPoint().setDepartment(new Department(rs.getLong(9)));
				internetorder.getDistributionPoint().getDepartment().setNumber(rs.getLong(10));
				internetorder.getDistributionPoint().getDepartment().setDescription(rs.getString(11));
				internetorder.getDistributionPoint().getDepartment().setOccupancy(rs.getShort(12));
				internetorder.getDistributionPoint().getDepartment().setCustomer(cust);
				internetorder.getDistributionPoint().getDepartment().setActive(rs.getString(13).equals("Y"));
				internetorder.setDate(date);
				days = pdDepartment.loadDeliveryDays(trans, internetorder.getDistributionPoint().getDepartment().getID());
				internetorder.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
				// Lines are loaded with blank true and all line types, narrowed by merchandise
				// type when given.
				internetorder.setInternetOrderLines(getInternetOrderLines(trans, internetorder, true, true, true, typeOfMerchandise, deliveryDayDetermination));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		return internetorder;
	}

	public void revokeConfirmation(Transaction trans, long customerID, long departmentID, long distributionID, java.sql.Date countDate ) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		try
		{			
			con = trans.getConnection();
			// The delete must run first: its sub-select finds the orders by status 3, which the
			// following update removes.
			String sql = "delete deliveryvariations "+
						"\nwhere deliveryvariations.deliveryvariations_id in\n "+
						"      (select IOL.DELIVERYVARIATIONS_ID\n "+
						"         from INTERNETORDER     IO,\n"+
						"              INTERNETORDERLINE IOL,\n"+
						"              DEPARTMENT        DEP,\n"+
						"              DISTRIBUTIONPOINT DIP\n"+
						"        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
						"          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
						"          and IO.ORDERDATE = ?\n"+
						"          and IO.Status ="+3+"\n"+
						"          and DEP.CUSTOMER_ID = ?\n"+
						"          and DEP.DEPARTMENT_ID = ?\n"+
						"          and DIP.DISTRIBUTIONPOINT_ID = ?\n"+
						"          and IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID)";
			stmt = con.prepareStatement(sql);
			stmt.setDate(1, countDate);
			stmt.setLong(2, customerID);
			stmt.setLong(3, departmentID);
			stmt.setLong(4, distributionID);
			stmt.executeUpdate();
			stmt.close();
			// Only orders that have at least one line are set to status 2, because the sub-select
			// joins the lines.
			String updateOrder ="update INTERNETORDER set INTERNETORDER.Status="+2+"\n"+
							 "where INTERNETORDER.Internetorder_Id in \n "+
							 "      (select distinct IO.INTERNETORDER_ID\n"+
							 "         from INTERNETORDER     IO,\n"+
				   			 "              INTERNETORDERLINE IOL,\n"+
				   			 "              DEPARTMENT        DEP,\n"+
				   			 "              DISTRIBUTIONPOINT DIP\n"+
				   			 "        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
				   		 	 "          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
				   		 	 "          and IO.ORDERDATE = ?\n"+
				   		 	 "          and IO.Status ="+3+"\n"+
				   		 	 "          and DEP.CUSTOMER_ID = ?\n"+
				   			 "          and DEP.DEPARTMENT_ID = ?\n"+
				   			 "          and DIP.DISTRIBUTIONPOINT_ID = ?\n"+
				   		     "          and IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID)";
            stmt = con.prepareStatement(updateOrder);
            stmt.setDate(1, countDate);
            stmt.setLong(2, customerID);
            stmt.setLong(3, departmentID);
            stmt.setLong(4, distributionID);
            stmt.executeUpdate();				   				    						 				   			 
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	
	public void revokeConfirmationPerInternetOrders(Transaction trans, ArrayList<InternetOrder> orders) throws ServerArchipelException
	{
		// The order IDs are joined into a comma-separated text for the in-lists. The list must
		// contain at least one order, since the last character is cut off as the trailing comma.
		Iterator<InternetOrder> it = orders.iterator();
		String ids = "";
		StringBuffer sb = new StringBuffer();
		while(it.hasNext())
		{
			InternetOrder order = it.next();
			sb.append(order.getID());
			sb.append(",");
		}
		ids = sb.toString();
		ids = ids.substring(0,ids.length()-1);
	    
		Connection con = null;
		PreparedStatement stmt = null;
		try
		{			
			con = trans.getConnection();
			// Runs before the status updates below, because both select orders by status 3.
			String sql = "delete deliveryvariations "+
						"\nwhere deliveryvariations.deliveryvariations_id in\n "+
						"      (select IOL.DELIVERYVARIATIONS_ID\n "+
						"         from INTERNETORDER     IO,\n"+
						"              INTERNETORDERLINE IOL\n"+
						"        where IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID "+
						"          and IO.STATUS ="+3+"\n"+
						"          and IO.INTERNETORDER_ID in ("+ids+"))";
			stmt = con.prepareStatement(sql);
			stmt.executeUpdate();
			stmt.close();
			// Orders with counted quantities go back to status 2, orders without any to status 1
			String updateOrder ="update INTERNETORDER set INTERNETORDER.Status="+2+" \n"+
							 "where INTERNETORDER.Internetorder_Id in ("+ids+") \n"+
							 "  and INTERNETORDER.STATUS ="+3+" \n"+
							 " and exists \n" +
							 "(select 1 \n"+
							 "from internetorderline il \n"+
							 "where il.internetorder_id = INTERNETORDER.Internetorder_Id \n"+
							 "and il.quantity is not null) \n";
            stmt = con.prepareStatement(updateOrder);
            stmt.executeUpdate();
            stmt.close();
            // Runs after the status-2 update, so it only sees orders still in status 3, those
            // without any line quantity.
            updateOrder ="update INTERNETORDER set INTERNETORDER.Status="+1+" \n"+
				 "where INTERNETORDER.Internetorder_Id in ("+ids+") \n"+
				 "  and INTERNETORDER.STATUS ="+3+" \n"+
				 " and not exists \n" +
				 "(select 1 \n"+
				 "from internetorderline il \n"+
				 "where il.internetorder_id = INTERNETORDER.Internetorder_Id \n"+
				 "and il.quantity is not null) \n";
            stmt = con.prepareStatement(updateOrder);
            stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	public void clearCountsForDepartment(Transaction trans, long customerID, long departmentID, long distributionID, java.sql.Date countDate ) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		try
		{			
			con = trans.getConnection();
			String sql = "update INTERNETORDERLINE\n"+
						"   set QUANTITY = ? \n where INTERNETORDERLINE.INTERNETORDERLINE_ID in\n "+
						"      (select IOL.INTERNETORDERLINE_ID\n "+
						"         from INTERNETORDER     IO,\n"+
						"              INTERNETORDERLINE IOL,\n"+
						"              DEPARTMENT        DEP,\n"+
						"              DISTRIBUTIONPOINT DIP\n"+
						"        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
						"          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
						"          and IO.ORDERDATE = ?\n"+						
						"          and DEP.CUSTOMER_ID = ?\n"+
						"          and DEP.DEPARTMENT_ID = ?\n"+
						"          and DIP.DISTRIBUTIONPOINT_ID = ?\n"+
						"          and IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID)";
			stmt = con.prepareStatement(sql);
			int idx = 1;
			// The quantity parameter is bound to null, so every matched line ends with a null
			// quantity.
			stmt.setNull(idx++,Types.NUMERIC);
			stmt.setDate(idx++, countDate);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, departmentID);
			stmt.setLong(idx++, distributionID);
			stmt.executeUpdate();
			stmt.clearParameters();
			stmt.close();
			String sql2 = "update INTERNETORDER\n"+
			   		 "   set STATUS = ?\n "+
			   		 "where INTERNETORDER.INTERNETORDER_ID in\n "+
			   		 "      (select IO.INTERNETORDER_ID\n "+
			   		 "         from INTERNETORDER     IO,\n"+
			   		 "              DEPARTMENT        DEP,\n"+
			   		 "              DISTRIBUTIONPOINT DIP\n"+
			   		 "        where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID\n"+
			   		 "          and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n"+
			   		 "          and IO.ORDERDATE = ?\n"+
			   		 "          and DEP.CUSTOMER_ID = ?\n"+
			   		 "          and DEP.DEPARTMENT_ID = ?\n"+
			   		 "          and DIP.DISTRIBUTIONPOINT_ID = ?)";
			stmt = con.prepareStatement(sql2);
			idx = 1;
			stmt.setInt(idx++, 1);
			stmt.setDate(idx++, countDate);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, departmentID);
			stmt.setLong(idx++, distributionID);
			stmt.executeUpdate();				   				    						 				   			 
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	public void createInternetOrdersForWeb(Transaction trans, long customerID, long scheduleID, Date date, long webUserID) throws ServerArchipelException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = trans.getConnection();
			String sql = "select distinct dp.distributionpoint_id\n"+
					     " from stockcountschedule sc,\n"+
					     "      stockcountscheduledist scd,\n"+
					     "      distributionpoint dp\n"+
					     "where scd.stockcountschedule_id = ?\n"+
					     "  and dp.distributionpoint_id = scd.distributionpoint_id\n"+
					     "  and sc.customer_id = ?\n"+
					     "  and dp.active = 'Y'\n" +
					     "  and ((dp.department_id in (select wd.department_id\n"+
					     "                                from webusercustomer wc, webuserdepartment wd\n"+
					     "                               where wd.webusercustomer_id = wc.webusercustomer_id\n"+
					     "                                 and wc.customer_id = ?))\n"+
					     "   or  (not exists (select 1\n"+
					     "                      from webusercustomer wc, webuserdepartment wd\n"+
					     "                     where wd.webusercustomer_id = wc.webusercustomer_id\n"+
					     "                       and wc.customer_id = ?)))\n"+
					     "  and exists (select 1\n"+
					     "                from productlistperdistribpoint plpd\n"+
					     "               where plpd.distributionpoint_id = dp.distributionpoint_id)";
					     
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, scheduleID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, customerID);
			stmt.setLong(4, customerID);
			rs = stmt.executeQuery();
			InternetOrder internetOrder = null;
			while (rs.next())
			{
				long dep = rs.getLong(1);
				// Each order starts with ID -1 and no lines; the create call assigns the real ID.
				internetOrder = new InternetOrder(-1L);
				internetOrder.setDistributionPoint(new DistributionPoint(dep));
				internetOrder.setDate(date);
				internetOrder.setStatus(1);
				// The web user passed in is stored on every created order, while the query above
				// does not filter by that user.
				internetOrder.setWebUser(new WEBUser(webUserID));
				create(trans, internetOrder);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
	}

  
  public void updateInternetOrdersForWeb(Transaction trans, InternetOrder inetOrder) throws ServerArchipelException
  {
    // Only a status-1 order can move to status 2, and only when its line list holds a line whose
    // status is not -1; the line list must not be null in that case.
    try
    {
      // An open order becomes closed as soon as one line has a status other than -1
      if (inetOrder.getStatus() == 1)
      {
        InternetOrderLine line = null;
        for (int i = 0; i < inetOrder.getInternetOrderLines().size(); i++)
        {
          line = (InternetOrderLine) inetOrder.getInternetOrderLines().get(i);
          if (line.getStatus() != -1)
          {
            inetOrder.setStatus(2);
            break;
          }
        }
      }
      // The order is stored whether or not its status changed.
      store(trans, inetOrder);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
  }

  
  private int getMinMaxQtyToDeliver()
  {
    int hasMinMaxQtyToDeliver = Integer.MIN_VALUE;
    try
    {
      hasMinMaxQtyToDeliver = AppServer.getIntSettingValue("MINMAXQTYTODELIVER");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    return hasMinMaxQtyToDeliver;
  }

  
  @Override
  public int returnStdAmount(Transaction trans, long sdlID, java.sql.Date delDate, long custID, long depID,
      int amount) throws ServerArchipelException
  {
    // Returns the given amount only if three checks pass; any failing check returns 0. Example: a
    // temporary delivery stop in the delivery date's week returns 0 at once and skips the other
    // two checks.
    Connection conn = trans.getConnection();
    CallableStatement stmt = null;
    final int dummy = 0;
    
    try
    {
      // Year and week number of the delivery date are passed with the standard delivery line; a
      // non-zero result means a stop is active.
      stmt = conn.prepareCall("{? = call istemporarydeliverystop3(?, ?, ?)}");
      stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      stmt.setInt(2, ABSUtil.getYearNumber(delDate));
      stmt.setInt(3, ABSUtil.getWeekNumber(delDate));
      stmt.setLong(4, sdlID);
      stmt.execute();
      // Temporary delivery stop in that week: nothing to deliver
      if (dummy != stmt.getInt(1))
        return dummy;
      
      stmt.close();
      
      // A result of 0 here means the delivery date is no visit date of the customer.
      stmt = conn.prepareCall("{? = call pack_sort.iscustomervisitdateint(?, ?)}");
      stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      stmt.setLong(2, custID);
      stmt.setDate(3, delDate);
      stmt.execute();
      // Not a visit date of the customer: nothing to deliver
      if (dummy == stmt.getInt(1))
        return dummy;
       
      stmt.close();
      
      // The department check uses the weekday numbering of ABSUtil.getABSDayOfWeek; a result of 0
      // means no delivery on that day.
      stmt = conn.prepareCall("{? = call pack_sort.isdepartmentdeliverydayint(?, ?)}");
      stmt.registerOutParameter(1, java.sql.Types.INTEGER);
      stmt.setLong(2, depID);
      stmt.setInt(3, ABSUtil.getABSDayOfWeek(delDate));
      stmt.execute();
      // Not a delivery day of the department: nothing to deliver
      if (dummy == stmt.getInt(1))
        return dummy;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e1)
      {
        ExceptionHandlerServer.handle(e1);
      }
    }
    // Reached when all three checks pass, or after a handled error.
    return amount;
  }

  
  @Override
  public void processImportStockCountTransaction(Transaction trans, UniqueItem uniqueItem, DistributionPoint dp,
      Date countDate, String productCode, String sizeCode) throws ServerArchipelException
  {
    // Adds one scanned unique item to the count of its distribution point on the count date, using
    // the status-2 order of that day or a new one.
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try
    {
      con = trans.getConnection();
      
      // Only a status-2 order of that distribution point and date is reused; if several exist, the
      // first row returned wins.
      String sql =  // Is there a closed InternetOrder this day?
      "select io.internetorder_id\n" + "  from internetorder io\n" +
          " where io.distributionpoint_link_id = ?\n" + "   and io.orderdate = ?\n" +
          "   and io.status = ?\n";
      
      stmt = con.prepareStatement(sql);
      
      int index = 1;
      stmt.setLong(index++, dp.getID());
      stmt.setDate(index++, countDate);
      stmt.setInt(index++, 2);
      rs = stmt.executeQuery();
      
      InternetOrder internetOrder = null;
      long ioID = -1;
      
      if (rs.next())
      {
        ioID = rs.getLong(1);
        internetOrder = new InternetOrder(ioID);
        load(trans, internetOrder);
      }
      else
      {
        // The new order is not stored yet; it is created below together with its first line.
        internetOrder = new InternetOrder();
        internetOrder.setDistributionPoint(dp);
        internetOrder.setStatus(2);
        internetOrder.setDate(countDate);
      }
      
      rs.close();
      stmt.close();
      
      // The unique item must be loaded before its product, size and finishing method are used in
      // the queries below.
      pdUniqueItem.load(uniqueItem);
      
      long iolID = -1;
      int qty = 0;
      // Only an existing order can already hold a line for the item.
      if (ioID > 0)
      { // Is there already an IOLine for the UniqueItem?
        sql = "select iol.internetorderline_id, iol.quantity\n" + "  from internetorderline iol\n" +
            " where iol.internetorder_id = ?\n" + "   and iol.product_link_id = ?\n" +
            "   and iol.sizedefinition_link_id = ?\n" + "   and iol.finishingmethod_id = ?\n";
        
        stmt = con.prepareStatement(sql);
        
        int idx = 1;
        stmt.setLong(idx++, ioID);
        stmt.setLong(idx++, uniqueItem.getProduct().getID());
        stmt.setLong(idx++, uniqueItem.getSizeDefinition().getID());
        stmt.setLong(idx++, uniqueItem.getFinishingMethod().getID());
        
        rs = stmt.executeQuery();
        if (rs.next())
        {
          iolID = rs.getLong(1);
          qty = rs.getInt(2);
        }
        rs.close();
        stmt.close();
      }
      
      if (iolID > 0)
      {
        String sqlUpdate = "update internetorderline iol\n" + "   set iol.quantity = ?\n" +
            " where iol.internetorderline_id = ?\n";
        stmt = con.prepareStatement(sqlUpdate);
        // An existing line's count is raised by one. Example: quantity 3 becomes 4. A null
        // quantity reads as 0, so it becomes 1.
        stmt.setInt(1, qty + 1);
        stmt.setLong(2, iolID);
        stmt.executeUpdate();
        stmt.close();
      }
      else
      {
        // A new count line starts at quantity 1, not fixed, type 1.
        InternetOrderLine iol = new InternetOrderLine();
        iol.setProduct(uniqueItem.getProduct());
        iol.setFixedAmount(false);
        iol.setType(1);
        iol.setQuantity(1);
        java.util.Date date = new java.util.Date(countDate.getTime());
        // The weekday of the count date selects the norm stock amount from the per-day amounts.
        int dayID = ABSUtil.getABSDayOfWeek(date);
        int normStockAmount =
            getNormStockAmount(trans, uniqueItem.getProduct().getID(),
                uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
                dp.getID(), dayID);
        // A norm stock amount or standard delivery amount of 0 is stored as null.
        iol.setNormStockAmount(normStockAmount > 0 ? normStockAmount : null);

        int stdDeliveryAmount = getStandardDeliveryAmount(trans, uniqueItem.getProduct().getID(),
                uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), dp.getID());
        iol.setStandardDeliveryAmount(stdDeliveryAmount > 0 ? stdDeliveryAmount : null);        
        iol.setSizeDefinition(uniqueItem.getSizeDefinition());
        iol.setFinishingMethod(uniqueItem.getFinishingMethod());
        iol.setProduct(uniqueItem.getProduct());
        ArrayList lines = new ArrayList<InternetOrderLine>();
        lines.add(iol);
        internetOrder.setInternetOrderLines(lines);
        // An existing order gets the line added to it; a new order is created with this line.
        if (ioID > 0)
          createLine(trans, ioID, iol);
        else
          create(trans, internetOrder);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  
  public int getNormStockAmount(Transaction trans, long productID, long sizeDefID, long finMethID,
      long distribPointID, int dayID) throws ServerArchipelException
  {
    // Returns the norm stock amount of one product list entry for a given day number, or 0 when
    // there is no matching entry or amount.
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int normStockAmount = 0;
        
    try
    {
      String sql = "select nsa.amount\n" +
                    "  from normstockamount nsa\n" +
                    " where nsa.productlistperdistribpoint_id =\n" + 
                    "       (select plpdp.productlistperdistribpoint_id\n" + 
                    "          from productlistperdistribpoint plpdp\n" +
                    "         where plpdp.product_id = ?\n" + 
                    "           and plpdp.sizedefinition_id = ?\n" + 
                    "           and plpdp.finishingmethod_id = ?\n" + 
                    "           and plpdp.distributionpoint_id = ?)\n" + 
                    "   and nsa.day_id = ?";

      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethID);
      stmt.setLong(index++, distribPointID);
      stmt.setInt(index++, dayID);
      rs = stmt.executeQuery();
      
      if (rs.next())
      {
        normStockAmount = rs.getInt(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return normStockAmount;
  }

  public int getStandardDeliveryAmount(Transaction trans, long productID, long sizeDefID, long finMethID,
      long distribPointID) throws ServerArchipelException
  {
    // Returns the amount of the first standard delivery row found for the product list entry, or 0
    // when none exists; no date or day filter applies.
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int standardDeliveryAmount = 0;
        
    try
    {
      String sql = "select sda.amount\n" +
                   "  from standarddeliveryamount sda, standarddeliveryline sdl\n" +
                   " where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
                   "   and sdl.productlistperdistribpoint_id =\n" + 
                   "       (select plpdp.productlistperdistribpoint_id\n" + 
                   "          from productlistperdistribpoint plpdp\n" +
                   "         where plpdp.product_id = ?\n" + 
                   "           and plpdp.sizedefinition_id = ?\n" + 
                   "           and plpdp.finishingmethod_id = ?\n" + 
                   "           and plpdp.distributionpoint_id = ?)\n";

      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeDefID);
      stmt.setLong(index++, finMethID);
      stmt.setLong(index++, distribPointID);
      rs = stmt.executeQuery();
      
      if (rs.next())
      {
        standardDeliveryAmount = rs.getInt(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    
    return standardDeliveryAmount;
  }

  
  @Override
  public InternetOrder getInternetOrder(Transaction trans, long distributionPoint, long orderdate)
      throws ServerArchipelException
  {
    // Returns the first order of the distribution point on the given date, with only ID, status
    // and web user ID set, or null when none is found or after a handled error.
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InternetOrder io = null;
    try
    {
      String sql =
          "SELECT IO.INTERNETORDER_ID,\n" + "       IO.Status,\n" + "       IO.WEBUSER_ID\n" +
              "  FROM INTERNETORDER IO\n" + " WHERE IO.Distributionpoint_Link_Id = ?\n" +
              "   AND IO.ORDERDATE = ?";
      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, distributionPoint);
      // The order date arrives as milliseconds and is turned into a java.sql.Date for binding.
      stmt.setDate(index++, new java.sql.Date(orderdate));

      rs = stmt.executeQuery();
      if (rs.next())
      {
        io = new InternetOrder();
        io.setID(rs.getLong(1));
        io.setStatus(rs.getInt(2));
        // A web user object is always attached; a null WEBUSER_ID reads as 0 through getLong.
        WEBUser w = new WEBUser();
        w.setID(rs.getLong(3));
        io.setWebUser(w);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return io;
  }

  @Override
  public InternetOrderLine getInternetOrderLine(Transaction trans, long internetOrderID,
      long productID, long sizeID, long finMethodID) throws ServerArchipelException
  {
    // Returns a line object holding only the ID of the first matching line, or null when none
    // matches or after a handled error.
    Connection conn = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    InternetOrderLine iol = null;
    try
    {
      String sql =
          "SELECT IOL.INTERNETORDERLINE_ID\n" + "  FROM INTERNETORDERLINE IOL\n" +
              " WHERE IOL.INTERNETORDER_ID = ?\n" + "   AND IOL.PRODUCT_LINK_ID = ?\n" +
              "   AND IOL.SIZEDEFINITION_LINK_ID = ?\n" + "   AND IOL.FINISHINGMETHOD_ID = ?";
      stmt = conn.prepareStatement(sql);
      int index = 1;
      stmt.setLong(index++, internetOrderID);
      stmt.setLong(index++, productID);
      stmt.setLong(index++, sizeID);
      stmt.setLong(index++, finMethodID);

      rs = stmt.executeQuery();
      if (rs.next())
      {
        iol = new InternetOrderLine();
        iol.setID(rs.getLong(1));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return iol;
  }

  public ArrayList<String> getCountedInternetOrderCustomersForLogOff(Transaction trans, long webUserID)
    throws ServerArchipelException
  {
    // Returns the distinct customer numbers, as text, of customers with web portal stock counting
    // enabled that have status-2 orders dated after today minus seven days, visible to the web
    // user.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date today = new java.sql.Date(System.currentTimeMillis());
    ArrayList<String> al  = new ArrayList<String>();
    try
    {
      String sqlStatement = "select DISTINCT C.CUSTOMERNUMBER " + 
                            "from INTERNETORDER IO, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, CUSTOMER C, CUSTOMERINTERNETOPTIONS CIO " +
                            "where IO.DISTRIBUTIONPOINT_LINK_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                            "DEP.CUSTOMER_ID = C.CUSTOMER_ID and C.CUSTOMER_ID = CIO.CUSTOMER_ID and CIO.STOCKCOUNTWEBPORTAL = 'Y' and " +
                            "IO.STATUS = 2 and IO.ORDERDATE > ? " +  
                            "and exists (SELECT 1 FROM WEBUSERCUSTOMER WUC WHERE WUC.WEBUSER_ID = ? AND WUC.CUSTOMER_ID = C.CUSTOMER_ID) " +
                            "and (exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST where WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " +
                            "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID) " +
                            " or not exists (select 1 from WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST where " +
                            " WCUST.WEBUSER_ID = ? and WCUST.CUSTOMER_ID = DEP.CUSTOMER_ID and " +
                            "WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID)" +  
                            ")";
      
      stmt = con.prepareStatement(sqlStatement);
      
      // Only orders of the last 7 days
      stmt.setDate(1, ABSUtil.getDatePlusDays(today, -7));
      // The same web user ID fills three placeholders: the customer link and both branches of the
      // department rights check.
      stmt.setLong(2,webUserID);
      stmt.setLong(3,webUserID);
      stmt.setLong(4,webUserID);
      rs = stmt.executeQuery();
      
      while (rs.next())
      {
        long customerNumber = rs.getLong(1);        
        al.add(String.valueOf(customerNumber));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  
  @Override
  public void generateInternetOrders(Transaction trans, ArrayList<Date> dates, long customerID,
        long stockCountScheduleID, long languageID1, long languageID2, long webUserID,
        long fromDepartmentNo, long toDepartmentNo, long reportRunID) throws ServerArchipelException
  {
    Connection conn = trans.getConnection();
    CallableStatement stmt = null;
    int debugLevel = 0;
    // The plant of the session's current business unit is the scope for reading the debug level
    // setting; if that read fails, the level stays 0 and no logging happens.
    Plant plant = getSession().getCurrentBusinessUnit().getPlant();
    try
    {
      debugLevel = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.addToLogOnly("Could not get debug Level");
    }

    String msgLogging = "";
    // At debug level 6 the NLS territory settings are logged to the database
    if (debugLevel ==  6)
    {
      // The territory list is read as two entries, one from the session parameters and one from
      // the database settings.
      ArrayList<String> nlsTerritories = AppServer.getInstance().getNLSTerritory();

      if (nlsTerritories != null && nlsTerritories.size() > 0)
        msgLogging = "GenerateInternetOrders | NLS_TERRITORY value from NLS_SESSION_PARAMETERS = " + ( nlsTerritories.get(0) != null ? nlsTerritories.get(0) : " " ) + " and value from DATABASESETTINGS = " + ( nlsTerritories.get(1) != null ? nlsTerritories.get(1) : " " );

      ExceptionHandlerServer.writeMessageToDatabase(2, getSession(), getSession().getSysUserProfile().getName(), msgLogging.toString(), null, null, null);
    }

    try
    {
      // The procedure runs once per date, all with the same customer, schedule, languages, web
      // user, department range and report run; a null or empty date list does nothing.
      if (dates != null && dates.size() > 0)
      {
        Iterator<Date> it = dates.iterator();
        Date date = null;
        while (it.hasNext())
        {
          date = it.next();
          // A new call statement is prepared for each date.
          stmt = conn.prepareCall("{call GenerateInternetOrders(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
          stmt.setLong(1, customerID);
          stmt.setLong(2, stockCountScheduleID);
          stmt.setLong(3, languageID1);
          stmt.setLong(4, languageID2);
          stmt.setLong(5, webUserID);
          stmt.setLong(6, fromDepartmentNo);
          stmt.setLong(7, toDepartmentNo);
          stmt.setDate(8, date);
          stmt.setLong(9, trans.getSysUserID());
          stmt.setLong(10, reportRunID);
          stmt.execute();
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(stmt);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public void emailFutureDeliveryQty(Transaction trans, long distributionPointID) throws ServerArchipelException
  {
    // Calls the procedure with the distribution point, the ID of the session's system user profile
    // and a fixed address text as third argument.
    Connection conn = trans.getConnection();
    CallableStatement stmt = null;
    
    try
    {
      stmt = conn.prepareCall("{call ecl_mail_futuredelqty(?, ?, ?)}");
      stmt.setLong(1, distributionPointID);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setString(3, "enquiries@mailer.example");
      stmt.execute();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }
}
