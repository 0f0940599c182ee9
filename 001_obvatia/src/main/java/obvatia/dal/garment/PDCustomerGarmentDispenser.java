/*
 * Maps CustomerGarmentDispenser objects to rows of CUSTOMERGARMENTDISPENSER, each tied to a
 * customer and holding import and export flags, counters and dates, and answers questions about
 * those rows. create and store share bindFields for the 23 non-key columns, and loadInfo reads
 * them back in the same order. The yes/no and value queries go through countRows and the customer
 * lists through selectCustomers; all prepare their own statements on the transaction's connection
 * and close them before returning. The two NotExported queries compare each department's or
 * distribution point's TIMESTAMP with LASTEXPORT of the customer's dispenser rows.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.scan.RagReason;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import java.util.ArrayList;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.CostCenter;

/**
 * Persistence of customer garment dispenser (table CUSTOMERGARMENTDISPENSER).
 */
@Repository
public final class PDCustomerGarmentDispenser extends PersistenceDelegate<CustomerGarmentDispenser> implements IPDCustomerGarmentDispenser {

	/**
	 * CREATE has 24 placeholders: the key, 21 fields, SYSTEMUSER_ID and TIMESTAMP. STORE sets the
	 * same 23 non-key columns and puts the key last.
	 */
	public PDCustomerGarmentDispenser() {
		CREATE = "insert into CUSTOMERGARMENTDISPENSER (CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, CUSTOMERRELATEDPOOL, ENHANCED, EXPORTTOGD, GENERALPOOL, GENERALPOOLORDERING, IMPORTGARMTRANS, IMPORTIDCODELENGTH, IMPORTRAGREASON_ID, IMPORTREASONCODE_ID, IMPORTWEARERTRANS, INTERFACEI, LASTEXPORT, LASTIMPORT, NOREGULAROUTSCAN, NUMBERERRORS, NUMBERTRANSEXPORTED, NUMBERTRANSIMPORTED, PROCESSINSCAN, PROCESSOUTSCAN, USEWEARERIDFIELD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CUSTOMERGARMENTDISPENSER set CUSTOMER_ID = ?, CUSTOMERRELATEDPOOL = ?, ENHANCED = ?, EXPORTTOGD = ?, GENERALPOOL = ?, GENERALPOOLORDERING = ?, IMPORTGARMTRANS = ?, IMPORTIDCODELENGTH = ?, IMPORTRAGREASON_ID = ?, IMPORTREASONCODE_ID = ?, IMPORTWEARERTRANS = ?, INTERFACEI = ?, LASTEXPORT = ?, LASTIMPORT = ?, NOREGULAROUTSCAN = ?, NUMBERERRORS = ?, NUMBERTRANSEXPORTED = ?, NUMBERTRANSIMPORTED = ?, PROCESSINSCAN = ?, PROCESSOUTSCAN = ?, USEWEARERIDFIELD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERGARMENTDISPENSER_ID = ?";
		LOAD = "select CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, CUSTOMERRELATEDPOOL, ENHANCED, EXPORTTOGD, GENERALPOOL, GENERALPOOLORDERING, IMPORTGARMTRANS, IMPORTIDCODELENGTH, IMPORTRAGREASON_ID, IMPORTREASONCODE_ID, IMPORTWEARERTRANS, INTERFACEI, LASTEXPORT, LASTIMPORT, NOREGULAROUTSCAN, NUMBERERRORS, NUMBERTRANSEXPORTED, NUMBERTRANSIMPORTED, PROCESSINSCAN, PROCESSOUTSCAN, USEWEARERIDFIELD, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERGARMENTDISPENSER where CUSTOMERGARMENTDISPENSER_ID = ?";
		REMOVE = "delete from CUSTOMERGARMENTDISPENSER where CUSTOMERGARMENTDISPENSER_ID = ?";
	}

	/**
	 * Binds 23 columns from col and returns the next one. Create starts at 2 and gets 25 back;
	 * store starts at 1 and gets 24, the where clause key. The order must match the column lists
	 * in CREATE and STORE exactly.
	 */
	private int bindFields(PreparedStatement stmt, int col, CustomerGarmentDispenser obj, long sysUserID) throws SQLException {
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		// Flags are written as "Y" or "N", and loadInfo maps only "Y" to true, so null or any
		// other text loads as false.
		stmt.setString(col++, obj.isCustomerRelatedPool() ? "Y" : "N");
		stmt.setString(col++, obj.isEnhanced() ? "Y" : "N");
		stmt.setString(col++, obj.isExportToGD() ? "Y" : "N");
		stmt.setString(col++, obj.isGeneralPool() ? "Y" : "N");
		stmt.setInt(col++, obj.getGeneralPoolOrdering());
		stmt.setString(col++, obj.isImportGarmTrans() ? "Y" : "N");
		stmt.setInt(col++, obj.getImportIDCodeLength());
		// Missing rag reason and reason code references become SQL null, which keeps later columns
		// at their positions.
		if (obj.getImportRagReason() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getImportRagReason().getID());
		}
		if (obj.getImportReasonCode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getImportReasonCode().getID());
		}
		stmt.setString(col++, obj.isImportWearerTrans() ? "Y" : "N");
		stmt.setInt(col++, obj.getInterfaceI());
		stmt.setDate(col++, obj.getLastExport());
		stmt.setDate(col++, obj.getLastImport());
		// NOREGULAROUTSCAN is bound as a number, not a flag, and isNoRegularOutscan treats any
		// value above 0 as set.
		stmt.setLong(col++, obj.getNoRegularOutscan());
		stmt.setInt(col++, obj.getNumberErrors());
		stmt.setInt(col++, obj.getNumberTransExported());
		stmt.setInt(col++, obj.getNumberTransImported());
		stmt.setString(col++, obj.isProcessInscan() ? "Y" : "N");
		stmt.setString(col++, obj.isProcessOutscan() ? "Y" : "N");
		stmt.setInt(col++, obj.getUseWearerIDField());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	/**
	 * The key from getTableNextID is bound at column 1 and returned. SYSTEMUSER_ID comes from the
	 * caller and TIMESTAMP is the current time.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerGarmentDispenser obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "CUSTOMERGARMENTDISPENSER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerGarmentDispenser obj, long sysUserID) throws Exception {
		// bindFields returns 24, the where clause position of the key. An update count of 0 means
		// there is no such row and raises NO_DATA_FOUND.
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerGarmentDispenser obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds, so reading starts at column 2.
			int col = 2;
			long customerID = rs.getLong(col++);
			// Only SQL null gives no customer, rag reason or reason code; a stored 0 becomes a
			// reference with ID 0.
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setCustomerRelatedPool("Y".equals(rs.getString(col++)));
			obj.setEnhanced("Y".equals(rs.getString(col++)));
			obj.setExportToGD("Y".equals(rs.getString(col++)));
			obj.setGeneralPool("Y".equals(rs.getString(col++)));
			// Numeric columns read with getInt or getLong come back as 0 when SQL null.
			obj.setGeneralPoolOrdering(rs.getInt(col++));
			obj.setImportGarmTrans("Y".equals(rs.getString(col++)));
			obj.setImportIDCodeLength(rs.getInt(col++));
			long importRagReasonID = rs.getLong(col++);
			obj.setImportRagReason(rs.wasNull() ? null : new RagReason(importRagReasonID));
			long importReasonCodeID = rs.getLong(col++);
			obj.setImportReasonCode(rs.wasNull() ? null : new ReasonCode(importReasonCodeID));
			obj.setImportWearerTrans("Y".equals(rs.getString(col++)));
			obj.setInterfaceI(rs.getInt(col++));
			obj.setLastExport(rs.getDate(col++));
			obj.setLastImport(rs.getDate(col++));
			obj.setNoRegularOutscan(rs.getLong(col++));
			obj.setNumberErrors(rs.getInt(col++));
			obj.setNumberTransExported(rs.getInt(col++));
			obj.setNumberTransImported(rs.getInt(col++));
			obj.setProcessInscan("Y".equals(rs.getString(col++)));
			obj.setProcessOutscan("Y".equals(rs.getString(col++)));
			obj.setUseWearerIDField(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether garment transactions of the customer's garment dispenser are imported.
	 */
	@Override
	public boolean isGDImportRelevant(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// Counting rows handles customers with several dispenser rows. Any row with
			// IMPORTGARMTRANS 'Y' makes the result true; none, or no row at all, gives false.
			stmt = trans.getConnection().prepareStatement("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and IMPORTGARMTRANS = 'Y'");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether the garment dispenser of the wearer employment belongs to a customer garment dispenser
	 * set up with no regular outscan.
	 */
	@Override
	public boolean isNoRegularOutscan(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// Walks from the wearer employment to its garment dispenser, then to the customer's
			// dispenser rows through CUSTOMER_ID. An unknown employment, or a dispenser whose
			// customer has no such row, counts 0 and gives false.
			stmt = trans.getConnection().prepareStatement("select count(*) from WEAREREMPLOYMENT WE, GARMENTDISPENSER GD, CUSTOMERGARMENTDISPENSER CGD "
					+ "where WE.WEAREREMPLOYMENT_ID = ? and GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID "
					+ "and CGD.CUSTOMER_ID = GD.CUSTOMER_ID and CGD.NOREGULAROUTSCAN > 0");
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Binds each long parameter in order from placeholder 1 and returns the first column of the
	 * first row as a long, or 0 when no row comes back. It also serves queries, such as min, that
	 * are not counts.
	 */
	private long countRows(Transaction trans, String sql, long... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether the customer has a customer garment dispenser (of the interface type given; any
	 * with a negative type).
	 */
	@Override
	public boolean existsCGDForCustomer(Transaction trans, long customerID, int interfaceType) throws ServerArchipelException {
		// A negative type, such as -1, drops the INTERFACEI filter and asks whether the customer
		// has any dispenser row. A type of 0 or more must match INTERFACEI exactly, and the int is
		// widened to long for binding.
		if (interfaceType < 0) {
			return countRows(trans, "select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?", customerID) > 0;
		}
		return countRows(trans, "select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and INTERFACEI = ?", customerID, interfaceType) > 0;
	}

	/**
	 * Whether the customer has garment dispensers.
	 */
	@Override
	public boolean existsGarmentDispenserForCustomer(Transaction trans, long customerID) throws ServerArchipelException {
		return countRows(trans, "select count(*) from GARMENTDISPENSER where CUSTOMER_ID = ?", customerID) > 0;
	}

	/**
	 * The interface type of the customer's garment dispensers; 0 when the customer has none.
	 */
	@Override
	public int getCGDInterfaceType(Transaction trans, long customerID) throws ServerArchipelException {
		// min picks the lowest type when the customer has several rows, so 3 and 5 give 3, and nvl
		// gives 0 when there are none. The long from countRows is narrowed to int.
		return (int) countRows(trans, "select nvl(min(INTERFACEI), 0) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?", customerID);
	}

	/**
	 * True when at least one dispenser row of the customer has GENERALPOOL 'Y'.
	 */
	@Override
	public boolean isGeneralPoolCustomerGarmentDispenser(Transaction trans, long customerID) throws ServerArchipelException {
		return countRows(trans, "select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and GENERALPOOL = 'Y'", customerID) > 0;
	}

	/**
	 * True when at least one dispenser row of the customer has CUSTOMERRELATEDPOOL 'Y'.
	 */
	@Override
	public boolean isRelatedPoolCustomerGarmentDispenser(Transaction trans, long customerID) throws ServerArchipelException {
		return countRows(trans, "select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and CUSTOMERRELATEDPOOL = 'Y'", customerID) > 0;
	}

	/**
	 * The customers the statement selects (key, number, name, dates active and inactive).
	 */
	private ArrayList selectCustomers(Transaction trans, String sql, long... params) throws ServerArchipelException {
		// The columns are read by position 1 to 5, so every calling query must keep its select
		// list in this order. No match gives an empty list.
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Customer customer = new Customer(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setName(rs.getString(3));
				customer.setDateActive(rs.getDate(4));
				customer.setDateInactive(rs.getDate(5));
				result.add(customer);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The customers whose garment dispensers send garment or wearer transactions to import.
	 */
	@Override
	public ArrayList getCustomersForImportingGarmentDispenser(Transaction trans) throws ServerArchipelException {
		// The join yields one row per dispenser row, so a customer with two matching dispenser
		// rows is listed twice. The list is ordered by customer number.
		return selectCustomers(trans, "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DATEACTIVE, C.DATEINACTIVE from CUSTOMER C, CUSTOMERGARMENTDISPENSER CGD "
				+ "where CGD.CUSTOMER_ID = C.CUSTOMER_ID and (CGD.IMPORTGARMTRANS = 'Y' or CGD.IMPORTWEARERTRANS = 'Y') order by C.CUSTOMERNUMBER");
	}

	/**
	 * The customers of the plant whose garment dispensers, of an interface type in the range
	 * given, take exports.
	 */
	@Override
	public ArrayList getCustomersToExport(Transaction trans, long plantID, int fromInterfaceType, int toInterfaceType) throws ServerArchipelException {
		// The parameters go in placeholder order, the two interface bounds first and plantID last,
		// although plantID is the first argument. between includes both bounds, so 1 to 3 takes 1,
		// 2 and 3. The plant is reached through the customer's default business unit.
		return selectCustomers(trans, "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.DATEACTIVE, C.DATEINACTIVE from CUSTOMER C, CUSTOMERGARMENTDISPENSER CGD, BUSINESSUNIT BU "
				+ "where CGD.CUSTOMER_ID = C.CUSTOMER_ID and CGD.EXPORTTOGD = 'Y' and CGD.INTERFACEI between ? and ? "
				+ "and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ? order by C.CUSTOMERNUMBER", fromInterfaceType, toInterfaceType, plantID);
	}

	/**
	 * The departments of the customer changed since its last export to the garment dispensers
	 * (all of them before the first export).
	 */
	@Override
	public ArrayList getDepartmentsNotExported(Transaction trans, long customerID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A department is returned unless some dispenser row of its customer has LASTEXPORT at
			// or after the department's TIMESTAMP. For example, with LASTEXPORT on day 10, a
			// department stamped day 12 is returned and one stamped day 8 is not. Rows with a null
			// LASTEXPORT never exclude anything.
			stmt = trans.getConnection().prepareStatement("select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, D.ACTIVE from DEPARTMENT D "
					+ "where D.CUSTOMER_ID = ? and not exists (select 1 from CUSTOMERGARMENTDISPENSER CGD where CGD.CUSTOMER_ID = D.CUSTOMER_ID "
					+ "and CGD.LASTEXPORT is not null and CGD.LASTEXPORT >= D.TIMESTAMP) order by D.DEPARTMENTNUMBER");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Department department = new Department(rs.getLong(1));
				department.setNumber(rs.getLong(2));
				department.setDescription(rs.getString(3));
				department.setActive("Y".equals(rs.getString(4)));
				result.add(department);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The distribution points of the customer changed since its last export to the garment
	 * dispensers (all of them before the first export), with their department, cost center and
	 * delivery point.
	 */
	@Override
	public ArrayList getDistributionPointsNotExported(Transaction trans, long customerID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join drops distribution points without a department. The outer joins keep
			// those without a cost center or delivery point and return nulls in their columns. The
			// same LASTEXPORT test as for departments is applied to the distribution point's
			// TIMESTAMP.
			stmt = trans.getConnection().prepareStatement("select DIP.DISTRIBUTIONPOINT_ID, DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DIP.ACTIVE, "
					+ "D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, CC.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION, DP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION "
					+ "from DISTRIBUTIONPOINT DIP join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
					+ "left outer join COSTCENTER CC on CC.COSTCENTER_ID = DIP.COSTCENTER_ID "
					+ "left outer join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID "
					+ "where D.CUSTOMER_ID = ? and not exists (select 1 from CUSTOMERGARMENTDISPENSER CGD where CGD.CUSTOMER_ID = D.CUSTOMER_ID "
					+ "and CGD.LASTEXPORT is not null and CGD.LASTEXPORT >= DIP.TIMESTAMP) order by D.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// idx walks the twelve selected columns in order: distribution point at 1 to 4,
				// department at 5 and 6, cost center at 7 to 9, and delivery point at 10 to 12.
				int idx = 1;
				DistributionPoint dp = new DistributionPoint(rs.getLong(idx++));
				dp.setDistributionPointNumber(rs.getLong(idx++));
				dp.setDescription(rs.getString(idx++));
				dp.setActive("Y".equals(rs.getString(idx++)));
				// The department gets only its key and number here.
				Department department = new Department(rs.getLong(idx++));
				department.setNumber(rs.getLong(idx++));
				dp.setDepartment(department);
				long costCenterID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					CostCenter costCenter = new CostCenter(costCenterID);
					costCenter.setCode(rs.getString(idx++));
					costCenter.setDescription(rs.getString(idx++));
					dp.setCostCenter(costCenter);
				} else {
					// With no cost center, its code and description at columns 8 and 9 are
					// skipped, so the delivery point key is still read from column 10; without
					// this skip it would be read from column 8.
					idx += 2;
				}
				long deliveryPointID = rs.getLong(idx++);
				// A null delivery point needs no skip because its columns are the last ones in the
				// row.
				if (!rs.wasNull()) {
					DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
					deliveryPoint.setCode(rs.getString(idx++));
					deliveryPoint.setDescription(rs.getString(idx++));
					dp.setDeliveryPoint(deliveryPoint);
				}
				result.add(dp);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
