/*
 * Maps rows of the SQMATINCIRCULATION table to SQMatInCirculation objects and back, and runs the
 * invoicing queries that join those rows with status quo headers and distribution points. The
 * constructor builds the insert, update, delete, single-row select and lock statements once and
 * hands them to the inherited PersistenceDelegate fields. create and store share one binding
 * routine, while getCollection and loadInfo read columns in the order the select strings list
 * them. Linked entities are created as id-only shells, and a NULL link column becomes a null
 * reference. Every positional bind and read depends on the column order in the SQL builders
 * staying in step.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Holds no fields of its own; its only state is the set of SQL strings the constructor writes into
 * the inherited statement fields.
 */
@Repository
public final class PDSQMatInCirculation
		extends PersistenceDelegate<SQMatInCirculation>
		implements IPDSQMatInCirculation {

	/**
	 * The SQL is fixed per instance, and getLockAndGetUpdateInfo checks the server dialect here,
	 * so the lock statement reflects the dialect seen at construction.
	 */
	public PDSQMatInCirculation() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Builds the full-table select and appends the criteria from getSQLWhere after "where 0=0", so
	 * a plain " AND " is always valid. Criteria values are bound only when a where clause was
	 * produced. Each row becomes one object whose links are id-only shells. Exceptions go to
	 * ExceptionHandlerServer.handle. If that returns, the method returns whatever list exists at
	 * that point, or null if the failure came before the list was allocated.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only a driver hint and serves here as the initial capacity. It may
			// be 0, which ArrayList accepts before growing.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 is the id read above, so mapping starts at column 2, and the reads must
				// follow getSQLSelectAll column for column. The quantity columns below are read
				// without a wasNull check, so a NULL quantity arrives as 0.
				int index = 1;
				index++;
				SQMatInCirculation sqmatincirculation = new SQMatInCirculation(id);
				// STATUSQUOHEADER_ID
				long statusQuoHeaderID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so checking wasNull right after each read is
				// what tells an absent link apart from an id of 0.
				if (rs.wasNull()) {
					sqmatincirculation.setStatusQuoHeader(null);
				} else {
					sqmatincirculation.setStatusQuoHeader(new StatusQuoHeader(statusQuoHeaderID));
				}
				// CUSTOMER_LINK_ID
				long customerID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation.setCustomer(null);
				} else {
					sqmatincirculation.setCustomer(new Customer(customerID));
				}
				// DEPARTMENT_LINK_ID
				long departmentID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation.setDepartment(null);
				} else {
					sqmatincirculation.setDepartment(new Department(departmentID));
				}
				// DISTRIBUTIONPOINT_LINK_ID
				long distributionPointID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation.setDistributionPoint(null);
				} else {
					sqmatincirculation.setDistributionPoint(new DistributionPoint(distributionPointID));
				}
				// PRODUCT_LINK_ID
				long productID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation.setProduct(null);
				} else {
					sqmatincirculation.setProduct(new Product(productID));
				}
				// SIZEDEFINITION_LINK_ID
				long sizeDefinitionID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation.setSizeDefinition(null);
				} else {
					sqmatincirculation.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				}
				// FINISHINGMETHOD_ID
				long finishingMethodID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation.setFinishingMethod(null);
				} else {
					sqmatincirculation.setFinishingMethod(new FinishingMethod(finishingMethodID));
				}
				// QTYRENTED
				sqmatincirculation.setQtyRented(rs.getLong(index++));
				// QTYFREESEASON
				sqmatincirculation.setQtyFreeSeason(rs.getLong(index++));
				// QTYRENTSTOP
				sqmatincirculation.setQtyRentStop(rs.getLong(index++));
				// VARIATIONQTYRENTED
				sqmatincirculation.setVariationQtyRented(rs.getLong(index++));
				// VARIATIONQTYFREESEASON
				sqmatincirculation.setVariationQtyFreeSeason(rs.getLong(index++));
				// VARIATIONQTYRENTSTOP
				sqmatincirculation.setVariationQtyRentStop(rs.getLong(index++));
				// QTYSAMPLE
				sqmatincirculation.setQtySample(rs.getLong(index++));
				// VARIATIONQTYSAMPLE
				sqmatincirculation.setVariationQtySample(rs.getLong(index++));
				// SYSTEMUSER_ID
				sqmatincirculation.setSystemUserID(rs.getLong(index++));
				// TIMESTAMP
				sqmatincirculation.setTimestamp(rs.getTimestamp(index++));

				al.add(sqmatincirculation);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Releases the result set and statement on both the success and failure paths. The
			// connection belongs to the transaction and is left open.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an existing object from the single-row select whose only parameter is the id, so the
	 * caller's statement must have that shape with the key as parameter 1. The object keeps its
	 * identity while its fields are overwritten in place. Only the result set is closed here; the
	 * statement stays with the caller.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt,
						 SQMatInCirculation po) throws Exception {

		int index = 1;
		final SQMatInCirculation sqmatincirculation = po;
		//Sets the key
		stmt.setLong(1, sqmatincirculation.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Position 1 holds the id already set on the object, so reading starts at 2 and
				// runs through position 22, the last of the four stock quantities, in the order of
				// getSQLSelectOneRecord.
				index = 2;
				// STATUSQUOHEADER_ID
				long statusQuoHeaderID = rs.getLong(index++);
				// Uses the same NULL-to-null-reference mapping as getCollection. Quantities are
				// read without wasNull and arrive as 0 when NULL.
				if (rs.wasNull()) {
					sqmatincirculation
							.setStatusQuoHeader(null);
				} else {
					sqmatincirculation
							.setStatusQuoHeader(new StatusQuoHeader(statusQuoHeaderID));
				}
				// CUSTOMER_LINK_ID
				long customerID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation
							.setCustomer(null);
				} else {
					sqmatincirculation
							.setCustomer(new Customer(customerID));
				}
				// DEPARTMENT_LINK_ID
				long departmentID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation
							.setDepartment(null);
				} else {
					sqmatincirculation
							.setDepartment(new Department(departmentID));
				}
				// DISTRIBUTIONPOINT_LINK_ID
				long distributionPointID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation
							.setDistributionPoint(null);
				} else {
					sqmatincirculation
							.setDistributionPoint(new DistributionPoint(distributionPointID));
				}
				// PRODUCT_LINK_ID
				long productID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation
							.setProduct(null);
				} else {
					sqmatincirculation
							.setProduct(new Product(productID));
				}
				// SIZEDEFINITION_LINK_ID
				long sizeDefinitionID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation
							.setSizeDefinition(null);
				} else {
					sqmatincirculation
							.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				}
				// FINISHINGMETHOD_ID
				long finishingMethodID = rs.getLong(index++);
				if (rs.wasNull()) {
					sqmatincirculation
							.setFinishingMethod(null);
				} else {
					sqmatincirculation
							.setFinishingMethod(new FinishingMethod(finishingMethodID));
				}
				// QTYRENTED
				sqmatincirculation
						.setQtyRented(rs.getLong(index++));
				// QTYFREESEASON
				sqmatincirculation
						.setQtyFreeSeason(rs.getLong(index++));
				// QTYRENTSTOP
				sqmatincirculation
						.setQtyRentStop(rs.getLong(index++));
				// VARIATIONQTYRENTED
				sqmatincirculation
						.setVariationQtyRented(rs.getLong(index++));
				// VARIATIONQTYFREESEASON
				sqmatincirculation
						.setVariationQtyFreeSeason(rs.getLong(index++));
				// VARIATIONQTYRENTSTOP
				sqmatincirculation
						.setVariationQtyRentStop(rs.getLong(index++));
				// QTYSAMPLE
				sqmatincirculation
						.setQtySample(rs.getLong(index++));
				// VARIATIONQTYSAMPLE
				sqmatincirculation
						.setVariationQtySample(rs.getLong(index++));
				// SYSTEMUSER_ID
				sqmatincirculation.setSystemUserID(rs.getLong(index++));
				// TIMESTAMP
				Timestamp ts = rs.getTimestamp(index++);
				sqmatincirculation.setTimestamp(ts);

				// NOMINALSTOCK
				sqmatincirculation.setQtyNominalStock(rs.getLong(index++));
				// LOAN
				sqmatincirculation.setQtyLoan(rs.getLong(index++));
				// CHARGEABLESTOCK
				sqmatincirculation.setQtyChargeableStock(rs.getLong(index++));
				// FREEOFCHARGE
				sqmatincirculation.setQtyFreeOfCharge(rs.getLong(index++));
			} else {
				// Message and SQL state are empty, so the vendor code NO_DATA_FOUND is the only
				// thing that marks a missing row.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binder for the insert and update statements. When createOperation is true it
	 * allocates a new id, writes it into the object, binds it as parameter 1 and starts the
	 * remaining columns at 2. Otherwise the columns start at 1 and the key is bound last for the
	 * where clause. Trace for create: id 1, links 2-8, eight quantities 9-16, user 17, timestamp
	 * 18, stock 19-22. Trace for store: links 1-7, quantities 8-15, user 16, timestamp 17, stock
	 * 18-21, key 22. Both reach 22 parameters, matching getParams(22) and the update's
	 * placeholders.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt,
							  PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		final SQMatInCirculation sqmatincirculation = (SQMatInCirculation) po;
		if (createOperation) {
			try {
				// The next id is taken before the row exists. Any failure in getTableNextID is
				// replaced by an SQLException carrying the localized msgFail_to_get_nextID text.
				id = getTableNextID(conn, "SQMATINCIRCULATION");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			//Sets the id
			sqmatincirculation.setID(id);
			stmt.setLong(1, sqmatincirculation.getID());
			index++;
		}
		// STATUSQUOHEADER_ID
		if (sqmatincirculation.getStatusQuoHeader() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, sqmatincirculation.getStatusQuoHeader().getID());
		}
		index++;
		// CUSTOMER_LINK_ID
		if (sqmatincirculation.getCustomer() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, sqmatincirculation.getCustomer().getID());
		}
		index++;
		// DEPARTMENT_LINK_ID
		if (sqmatincirculation.getDepartment() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, sqmatincirculation.getDepartment().getID());
		}
		index++;
		// DISTRIBUTIONPOINT_LINK_ID
		if (sqmatincirculation.getDistributionPoint() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, sqmatincirculation.getDistributionPoint().getID());
		}
		index++;
		// PRODUCT_LINK_ID
		if (sqmatincirculation.getProduct() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, sqmatincirculation.getProduct().getID());
		}
		index++;
		// SIZEDEFINITION_LINK_ID
		if (sqmatincirculation.getSizeDefinition() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, sqmatincirculation.getSizeDefinition().getID());
		}
		index++;
		// FINISHINGMETHOD_ID
		if (sqmatincirculation.getFinishingMethod() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index, sqmatincirculation.getFinishingMethod().getID());
		}
		// From here index advances inline. The user id comes from the sysUserID argument and the
		// timestamp from the current clock, and the object's own values for those two columns are
		// not read, so every create or store restamps both.
		index++;
		// QTYRENTED
		stmt.setLong(index++, sqmatincirculation.getQtyRented());
		// QTYFREESEASON
		stmt.setLong(index++, sqmatincirculation.getQtyFreeSeason());
		// QTYRENTSTOP
		stmt.setLong(index++, sqmatincirculation.getQtyRentStop());
		// VARIATIONQTYRENTED
		stmt.setLong(index++, sqmatincirculation.getVariationQtyRented());
		// VARIATIONQTYFREESEASON
		stmt.setLong(index++, sqmatincirculation.getVariationQtyFreeSeason());
		// VARIATIONQTYRENTSTOP
		stmt.setLong(index++, sqmatincirculation.getVariationQtyRentStop());
		// QTYSAMPLE
		stmt.setLong(index++, sqmatincirculation.getQtySample());
		// VARIATIONQTYSAMPLE
		stmt.setLong(index++, sqmatincirculation.getVariationQtySample());
		// SYSTEMUSER_ID
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP
		stmt.setTimestamp(index++,
				new java.sql.Timestamp(System.currentTimeMillis()));

		// NOMINALSTOCK
		stmt.setLong(index++, sqmatincirculation.getQtyNominalStock());
		// LOAN
		stmt.setLong(index++, sqmatincirculation.getQtyLoan());
		// CHARGEABLESTOCK
		stmt.setLong(index++, sqmatincirculation.getQtyChargeableStock());
		// FREEOFCHARGE
		stmt.setLong(index++, sqmatincirculation.getQtyFreeOfCharge());

		//Sets the key
		if (!createOperation) {
			// Only the update has a where clause, and its key is the final placeholder after the
			// 21 set columns.
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row raises NO_DATA_FOUND, while the insert's row count is not
		// checked. The returned id is the new id on create and 0 on store.
		if (!createOperation) {
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		return id;
	}

	/**
	 * Delegates with createOperation true and returns the allocated id, which is also set on po.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt,
					   SQMatInCirculation po, long sysUserID) throws Exception {
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Returns nothing. A row that no longer exists surfaces as the NO_DATA_FOUND SQLException
	 * raised in createOrStore.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt,
					  SQMatInCirculation po, long sysUserID) throws Exception {
		createOrStore(conn, stmt, po, sysUserID, false);
	}

	/**
	 * The statement ends with "where 0=0" so getCollection can append " AND " plus criteria
	 * without checking whether a where clause exists. getCollection reads the columns by position
	 * in this order.
	 */
	private static String getSQLSelectAll() {
		return "select " +
				"SQMATINCIRCULATION_ID" +
				", " +
				"STATUSQUOHEADER_ID" +
				", " +
				"CUSTOMER_LINK_ID" +
				", " +
				"DEPARTMENT_LINK_ID" +
				", " +
				"DISTRIBUTIONPOINT_LINK_ID" +
				", " +
				"PRODUCT_LINK_ID" +
				", " +
				"SIZEDEFINITION_LINK_ID" +
				", " +
				"FINISHINGMETHOD_ID" +
				", " +
				"QTYRENTED" +
				", " +
				"QTYFREESEASON" +
				", " +
				"QTYRENTSTOP" +
				", " +
				"VARIATIONQTYRENTED" +
				", " +
				"VARIATIONQTYFREESEASON" +
				", " +
				"VARIATIONQTYRENTSTOP " +
				", " +
				"QTYSAMPLE" +
				", " +
				"VARIATIONQTYSAMPLE" +
				"," +
				"SYSTEMUSER_ID" +
				", " +
				"TIMESTAMP" +
				", " +
				"QTYNOMINALSTOCK" +
				", " +
				"QTYLOAN" +
				", " +
				"QTYCHARGEABLESTOCK" +
				", " +
				"QTYFREEOFCHARGE" +
				" " +
				"from SQMATINCIRCULATION where 0=0";
	}

	/**
	 * Selects the same 22 columns as getSQLSelectAll, restricted to one id through its single
	 * parameter. loadInfo reads positions 2 to 22 of this statement.
	 */
	private static String getSQLSelectOneRecord() {
		return "select " +
				"SQMATINCIRCULATION_ID" +
				", " +
				"STATUSQUOHEADER_ID" +
				", " +
				"CUSTOMER_LINK_ID" +
				", " +
				"DEPARTMENT_LINK_ID" +
				", " +
				"DISTRIBUTIONPOINT_LINK_ID" +
				", " +
				"PRODUCT_LINK_ID" +
				", " +
				"SIZEDEFINITION_LINK_ID" +
				", " +
				"FINISHINGMETHOD_ID" +
				", " +
				"QTYRENTED" +
				", " +
				"QTYFREESEASON" +
				", " +
				"QTYRENTSTOP" +
				", " +
				"VARIATIONQTYRENTED" +
				", " +
				"VARIATIONQTYFREESEASON" +
				", " +
				"VARIATIONQTYRENTSTOP " +
				", " +
				"QTYSAMPLE" +
				", " +
				" VARIATIONQTYSAMPLE" +
				", " +
				"SYSTEMUSER_ID" +
				", " +
				"TIMESTAMP" +
				", " +
				"QTYNOMINALSTOCK" +
				", " +
				"QTYLOAN" +
				", " +
				"QTYCHARGEABLESTOCK" +
				", " +
				"QTYFREEOFCHARGE" +
				" " +
				"from SQMATINCIRCULATION where SQMATINCIRCULATION_ID = ?";
	}

	/**
	 * Lists 22 columns with 22 placeholders from getParams(22). The id is the first column, which
	 * is why createOrStore binds it at position 1 on create.
	 */
	private static String getSQLInsert() {
		return "insert into SQMATINCIRCULATION (" +
				"SQMATINCIRCULATION_ID" +
				", " +
				"STATUSQUOHEADER_ID" +
				", " +
				"CUSTOMER_LINK_ID" +
				", " +
				"DEPARTMENT_LINK_ID" +
				", " +
				"DISTRIBUTIONPOINT_LINK_ID" +
				", " +
				"PRODUCT_LINK_ID" +
				", " +
				"SIZEDEFINITION_LINK_ID" +
				", " +
				"FINISHINGMETHOD_ID" +
				", " +
				"QTYRENTED" +
				", " +
				"QTYFREESEASON" +
				", " +
				"QTYRENTSTOP" +
				", " +
				"VARIATIONQTYRENTED" +
				", " +
				"VARIATIONQTYFREESEASON" +
				", " +
				"VARIATIONQTYRENTSTOP" +
				", " +
				"QTYSAMPLE" +
				", " +
				"VARIATIONQTYSAMPLE" +
				", " +
				"SYSTEMUSER_ID" +
				", " +
				"TIMESTAMP" +
				", " +
				"QTYNOMINALSTOCK" +
				", " +
				"QTYLOAN" +
				", " +
				"QTYCHARGEABLESTOCK" +
				", " +
				"QTYFREEOFCHARGE" +
				" ) values ( " + getParams(22) + " )";
	}

	/**
	 * Has 21 set columns followed by the key in the where clause, giving 22 placeholders in the
	 * order createOrStore binds them on store.
	 */
	private static String getSQLUpdate() {
		return "update SQMATINCIRCULATION set " +
				"STATUSQUOHEADER_ID" +
				" = ?, " +
				"CUSTOMER_LINK_ID" +
				" = ?, " +
				"DEPARTMENT_LINK_ID" +
				" = ?, " +
				"DISTRIBUTIONPOINT_LINK_ID" +
				" = ?, " +
				"PRODUCT_LINK_ID" +
				" = ?, " +
				"SIZEDEFINITION_LINK_ID" +
				" = ?, " +
				"FINISHINGMETHOD_ID" +
				" = ?, " +
				"QTYRENTED" +
				" = ?, " +
				"QTYFREESEASON" +
				" = ?, " +
				"QTYRENTSTOP" +
				" = ?, " +
				"VARIATIONQTYRENTED" +
				" = ?, " +
				"VARIATIONQTYFREESEASON" +
				" = ?, " +
				"VARIATIONQTYRENTSTOP" +
				" = ?, " +
				"QTYSAMPLE" +
				" = ?, " +
				" VARIATIONQTYSAMPLE" +
				" = ?, " +
				"SYSTEMUSER_ID" +
				" = ?, " +
				"TIMESTAMP" +
				" = ?, " +
				"QTYNOMINALSTOCK" +
				" = ?, " +
				"QTYLOAN" +
				" = ?, " +
				"QTYCHARGEABLESTOCK" +
				" = ?, " +
				"QTYFREEOFCHARGE" +
				" = ? where " +
				"SQMATINCIRCULATION_ID" +
				" = ? ";
	}

	/**
	 * Deletes one row by id, which is its only parameter.
	 */
	private static String getSQLDelete() {
		return "delete from SQMATINCIRCULATION where " +
				"SQMATINCIRCULATION_ID" +
				" = ? ";
	}

	/**
	 * Selects SYSTEMUSER_ID and TIMESTAMP, the two columns createOrStore rewrites on every write,
	 * while holding a row lock. For Oracle the lock is a trailing "for update". The other branch
	 * uses holdlock and rowlock table hints, which must follow the table name directly, so that
	 * clause sits before "where". Both forms have one parameter, the id.
	 */
	private static String getLockAndGetUpdateInfo() {
		String forUpdateStr;
		if (isOracleServer()) {
			forUpdateStr = "for update ";
			return "select " +
					"SYSTEMUSER_ID, TIMESTAMP from SQMATINCIRCULATION where " +
					"SQMATINCIRCULATION_ID" +
					" = ? " +
					forUpdateStr;
		} else {
			forUpdateStr = "with (holdlock,rowlock) ";
			return "select " +
					"SYSTEMUSER_ID, TIMESTAMP from SQMATINCIRCULATION " + forUpdateStr +
					"where " +
					"SQMATINCIRCULATION_ID" +
					" = ? ";
		}
	}

	/**
	 * Passes null customer activities, which makes isInvoicedPerActivity false. As a result, no
	 * product or product group join or activity filter is added.
	 */
	@Override
	public ArrayList getLinesToInvoiceForCustomer(Transaction trans,
												  long customerID, long invoiceBusinessUnitID,
												  Date fromDate, Date toDate, int forYear, int forWeek, ArrayList subTypes)
			throws ServerArchipelException {
		return getLinesToInvoiceForCustomer(trans, customerID, invoiceBusinessUnitID, fromDate,
				toDate, forYear, forWeek, subTypes, null);
	}

	/**
	 * Lists one customer's circulation lines to invoice, joined with their status quo header and
	 * distribution point. The period is a status quo date range when fromDate is given, otherwise
	 * one year and week. An invoiceBusinessUnitID below 0 drops the business-unit filter. A
	 * non-empty subTypes list restricts header subtypes, and a non-empty customerActivities list
	 * adds a join through PRODUCT and PRODUCTGROUP filtered by activity.
	 */
	@Override
	public ArrayList getLinesToInvoiceForCustomer(Transaction trans,
												  long customerID,
												  long invoiceBusinessUnitID, Date fromDate, Date toDate,
												  int forYear, int forWeek, ArrayList subTypes, ArrayList customerActivities) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SQMatInCirculation sqmc = null;
		ArrayList result = null;
		// Activity filtering applies only when the list is non-null and non-empty. This one flag
		// decides both the extra FROM tables and the extra conditions further down.
		final boolean isInvoicedPerActivity = customerActivities != null &&
				customerActivities.size() > 0;

		try {
			String sqlStatement = "select SQMC.SQMATINCIRCULATION_ID, " +
								  "SQMC.DISTRIBUTIONPOINT_LINK_ID, " +
								  "DIP.COSTCENTER_ID, " +
								  "SQMC.PRODUCT_LINK_ID, " +
								  "SQMC.SIZEDEFINITION_LINK_ID, " +
								  "SQMC.FINISHINGMETHOD_ID, " +
								  "SQH.STATUSQUOHEADER_ID, " +
								  "SQH.YEAR, SQH.WEEK, " +
								  "SQH.STATUSQUODATE, " +
								  "SQMC.QTYRENTED, " +
								  "SQMC.QTYFREESEASON, " +
								  "SQMC.QTYRENTSTOP, " +
								  "SQMC.VARIATIONQTYRENTED, " +
								  "SQMC.VARIATIONQTYFREESEASON, " +
								  "SQMC.VARIATIONQTYRENTSTOP," +
								  "SQMC.QTYSAMPLE, " +
								  "SQMC.VARIATIONQTYSAMPLE " +
								  "from SQMATINCIRCULATION SQMC, " +
								  "STATUSQUOHEADER SQH, " +
								  "DISTRIBUTIONPOINT DIP " +
								  (isInvoicedPerActivity ? " ,PRODUCT P " +
										  ",PRODUCTGROUP PG " : " ") +
								  "where SQMC.STATUSQUOHEADER_ID = " +
								  "SQH.STATUSQUOHEADER_ID and " +
								  // date range when fromDate is given, otherwise year and week
								  (fromDate != null ?
										  "SQH.STATUSQUODATE >= ? and " +
												  "SQH.STATUSQUODATE <= ? and " :
										  "SQH.YEAR = ? and SQH.WEEK = ? and ") +
								  "SQMC.CUSTOMER_LINK_ID = ? and " +
								  (invoiceBusinessUnitID > -1 ?
										  "SQH.INVOICEBUSINESSUNIT_ID = ? and " : "") +
								  "SQMC.DISTRIBUTIONPOINT_LINK_ID = " +
								  "DIP.DISTRIBUTIONPOINT_ID ";
			// Adds one placeholder per subtype. The first "?" comes with the opening parenthesis
			// and the loop adds the rest, so three subtypes give "( ? , ? , ? )". Elements must be
			// Integer, since they are cast when bound.
			if (subTypes != null && subTypes.size() > 0) {
				sqlStatement += " and SQH.subtype in ( ? ";
				StringBuilder sb = new StringBuilder(sqlStatement);
				for (int i = 1; i <= subTypes.size() - 1; i++) {
					sb.append(", ? ");
				}
				sqlStatement = sb.toString() + " ) ";
			}
			// The binding loop below sets one value per CustomerActivities entry, so the markers
			// from ABSUtil.addMarksInSQLStatement must number customerActivities.size().
			sqlStatement += (isInvoicedPerActivity ?
					" and SQMC.PRODUCT_LINK_ID  = P.PRODUCT_ID and " +
							"PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n " +
							"PG.ACTIVITY_ID in " +
							ABSUtil.addMarksInSQLStatement(customerActivities.size())
					: " ");
			// Sorting by business unit, distribution point, product, size and finishing method
			// groups each item's rows together, with status quo dates ascending inside each group.
			sqlStatement = sqlStatement + "order by " +
					"SQH.INVOICEBUSINESSUNIT_ID, " +
					"SQMC.DISTRIBUTIONPOINT_LINK_ID, " +
					"SQMC.PRODUCT_LINK_ID, " +
					"SQMC.SIZEDEFINITION_LINK_ID, " +
					"SQMC.FINISHINGMETHOD_ID, " +
					"SQH.STATUSQUODATE ";

			stmt = con.prepareStatement(sqlStatement);
			result = new ArrayList();
			// Parameters are bound in the order their clauses appear: the two period values, the
			// customer, the optional business unit, the subtypes, then the activity ids. Example:
			// with a date range, business unit 5 and two subtypes, the dates take positions 1-2,
			// the customer 3, the unit 4 and the subtypes 5-6.
			int index = 1;
			if (fromDate != null) {
				stmt.setDate(index++, fromDate);
				stmt.setDate(index++, toDate);
			} else {
				stmt.setInt(index++, forYear);
				stmt.setInt(index++, forWeek);
			}
			stmt.setLong(index++, customerID);
			if (invoiceBusinessUnitID > -1) {
				stmt.setLong(index++, invoiceBusinessUnitID);
			}
			if (subTypes != null && subTypes.size() > 0) {
				for (int i = 0; i <= subTypes.size() - 1; i++) {
					stmt.setInt(index++, ((Integer) subTypes.get(i)).intValue());
				}
			}
			if (isInvoicedPerActivity) {
				Iterator cua = customerActivities.iterator();
				while (cua.hasNext()) {
					stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
				}
			}
			rs = stmt.executeQuery();
			// Links are built without wasNull checks, so a NULL id column yields a shell with id
			// 0. The cost center from the joined distribution point is attached to the line's
			// distribution point shell, and year, week and date are copied onto the header shell.
			while (rs.next()) {
				sqmc = new SQMatInCirculation(rs.getLong(1));
				sqmc.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
				sqmc.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(3)));
				sqmc.setProduct(new Product(rs.getLong(4)));
				sqmc.setSizeDefinition(new SizeDefinition(rs.getLong(5)));
				sqmc.setFinishingMethod(new FinishingMethod(rs.getLong(6)));
				sqmc.setStatusQuoHeader(new StatusQuoHeader(rs.getLong(7)));
				sqmc.getStatusQuoHeader().setYear(rs.getInt(8));
				sqmc.getStatusQuoHeader().setWeek(rs.getInt(9));
				sqmc.getStatusQuoHeader().setStatusQuoDate(rs.getDate(10));
				sqmc.setQtyRented(rs.getLong(11));
				sqmc.setQtyFreeSeason(rs.getLong(12));
				sqmc.setQtyRentStop(rs.getLong(13));

				sqmc.setVariationQtyRented(rs.getLong(14));
				sqmc.setVariationQtyFreeSeason(rs.getLong(15));
				sqmc.setVariationQtyRentStop(rs.getLong(16));

				sqmc.setQtySample(rs.getLong(17));
				sqmc.setVariationQtySample(rs.getLong(18));
				result.add(sqmc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After ExceptionHandlerServer.handle returns, the caller gets null rather than a
			// partial list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns the rented quantity for one distribution point, product, size and finishing method
	 * across the status quo headers that sqProcessHelper selects. The helper either returns a
	 * ready SQMatInCirculation, which is passed straight back, or returns SQL text naming the
	 * headers, which is spliced into a sum query here. In the second case the result is a new
	 * object whose only set value is QtyRented. Null comes back when the invoice period contains
	 * no week ends or after a handled exception.
	 */
	@Override
	public SQMatInCirculation getCurrentOrPreviousRecord(Transaction trans,
														 SQProcessHelper sqProcessHelper, int year, int week, long dipID,
														 long productID, long sizeDefID, long finMethID, boolean alsoCurrent,
														 long invoiceBusinessUnitID, ArrayList sizesAlreadyInvoiced, boolean firstWeekMonthlyInvoice,
														 boolean useReference, Date invoiceStartDate, Date invoiceEndDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SQMatInCirculation sqMatInCirculation = null;
		// The same object is passed to the helper and is returned with the summed quantity.
		// QtyRented starts at 0, so it stays 0 when no sum is read.
		sqMatInCirculation = new SQMatInCirculation();
		sqMatInCirculation.setQtyRented(0);

		try {
			String sqlStatement = "";
			// The invoice start date reaches the helper only when alsoCurrent is true; otherwise
			// the helper gets null.
			Object sqHeaderInClauseOrSQMatInCirculation =
					sqProcessHelper.getSQHeaderInClause(sqMatInCirculation, trans, alsoCurrent,
							invoiceBusinessUnitID, year, week, firstWeekMonthlyInvoice, useReference,
							(alsoCurrent ? invoiceStartDate : null));

			// The helper is called before this check, so its work happens even when the period has
			// no week ends and the method returns null.
			if (ABSUtil.getNoWeeksEndsInBetween(invoiceStartDate, invoiceEndDate) <= 0) {
				return null;
			} else if (sqHeaderInClauseOrSQMatInCirculation instanceof SQMatInCirculation) {
				return (SQMatInCirculation) sqHeaderInClauseOrSQMatInCirculation;
			} else {
				// The clause is concatenated directly between "where " and the distribution point
				// condition. For the statement to parse, it must be empty or end with a connector
				// such as "and ".
				String sqHeaderInClause = (String) sqHeaderInClauseOrSQMatInCirculation;
				sqlStatement = "select " +
						"sum(QTYRENTED)" +
						"from SQMATINCIRCULATION " +
						"where " +
						sqHeaderInClause +
						"DISTRIBUTIONPOINT_LINK_ID = ? and " +
						"PRODUCT_LINK_ID = ? and " +
						(sizeDefID != -1 ? "SIZEDEFINITION_LINK_ID = ? and " : (sizesAlreadyInvoiced
								!= null && sizesAlreadyInvoiced.size() > 0 ?
								getEquivalentINStatement("SIZEDEFINITION_LINK_ID", sizesAlreadyInvoiced,
										true, false) + " AND " : " ")) +
						"FINISHINGMETHOD_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				stmt.setLong(index++, dipID);
				stmt.setLong(index++, productID);
				// A sizeDefID of -1 means no single size. In that case each SizeDefinition in
				// sizesAlreadyInvoiced is bound in list order, and when that list is empty no size
				// condition applies at all. These branches mirror the ternary in the SQL text so
				// the placeholder counts match.
				if (sizeDefID != -1) {
					stmt.setLong(index++, sizeDefID);
				} else if (sizesAlreadyInvoiced != null &&
						sizesAlreadyInvoiced.size() > 0) {
					for (int i = 0; i < sizesAlreadyInvoiced.size(); i++) {
						stmt.setLong(index++, ((SizeDefinition) sizesAlreadyInvoiced.get(i)).getID());
					}
				}
				stmt.setLong(index++, finMethID);

				rs = stmt.executeQuery();
				// SUM over no matching rows still returns one row holding NULL, and getLong turns
				// that into 0.
				if (rs.next()) {
					sqMatInCirculation.setQtyRented(rs.getLong(1));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return sqMatInCirculation;
	}

	/**
	 * Finds the most recent earlier status quo line for the same distribution point, product, size
	 * and finishing method in the session's current business unit, then loads it fully. Only the
	 * first row of the date-descending result is used. The input must have a header with a date
	 * and all four links set. A null in any of these throws inside the try and, once handled,
	 * yields null.
	 */
	public SQMatInCirculation getPreviousRecord(Transaction trans, SQMatInCirculation sqMatInCirculation) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SQMatInCirculation previousSQMatInCirculation = null;
		try {
			String sqlStatement = "select " +
					"SQMC.SQMATINCIRCULATION_ID " +
					"from SQMATINCIRCULATION SQMC, " +
					"STATUSQUOHEADER SQH " +
					"where SQMC.STATUSQUOHEADER_ID = SQH.STATUSQUOHEADER_ID " +
					"and SQH.STATUSQUODATE < ? " +
					"and SQH.INVOICEBUSINESSUNIT_ID = ? " +
					"and SQMC.DISTRIBUTIONPOINT_LINK_ID = ? " +
					"and SQMC.PRODUCT_LINK_ID = ? " +
					"and SQMC.SIZEDEFINITION_LINK_ID = ? " +
					"and SQMC.FINISHINGMETHOD_ID = ?  " +
					"order by SQH.STATUSQUODATE desc";

			stmt = con.prepareStatement(sqlStatement);
			ArrayList result = new ArrayList();
			stmt.setDate(1, sqMatInCirculation.getStatusQuoHeader().getStatusQuoDate());
			// The business unit comes from the current session, not from the input line's header.
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(3, sqMatInCirculation.getDistributionPoint().getID());
			stmt.setLong(4, sqMatInCirculation.getProduct().getID());
			stmt.setLong(5, sqMatInCirculation.getSizeDefinition().getID());
			stmt.setLong(6, sqMatInCirculation.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				previousSQMatInCirculation = new SQMatInCirculation(rs.getLong(1));
				// The loaded columns include no cost center, so the input's cost center is copied
				// onto the loaded distribution point after the full load by id.
				loadInfo(trans, previousSQMatInCirculation);
				//Copy the cost center
				previousSQMatInCirculation.getDistributionPoint().setCostCenter(sqMatInCirculation.getDistributionPoint().getCostCenter());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return previousSQMatInCirculation;
	}

	/**
	 * Looks for a line with the same header id and the same four links as the input. It returns
	 * the first match fully loaded, or null when there is none or an exception was handled. The
	 * input's own id is not part of the condition, so an already stored input line matches itself.
	 */
	@Override
	public SQMatInCirculation getDuplicateRecord(Transaction trans, SQMatInCirculation sqMatInCirculation) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SQMatInCirculation previousSQMatInCirculation = null;
		try {
			String sqlStatement = "select " +
					"SQMC.SQMATINCIRCULATION_ID " +
					"from SQMATINCIRCULATION SQMC " +
					"where SQMC.STATUSQUOHEADER_ID =  ? " +
					"and SQMC.DISTRIBUTIONPOINT_LINK_ID = ? " +
					"and SQMC.PRODUCT_LINK_ID = ? " +
					"and SQMC.SIZEDEFINITION_LINK_ID = ? " +
					"and SQMC.FINISHINGMETHOD_ID = ?  ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sqMatInCirculation.getStatusQuoHeader().getID());
			stmt.setLong(2, sqMatInCirculation.getDistributionPoint().getID());
			stmt.setLong(3, sqMatInCirculation.getProduct().getID());
			stmt.setLong(4, sqMatInCirculation.getSizeDefinition().getID());
			stmt.setLong(5, sqMatInCirculation.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				previousSQMatInCirculation = new SQMatInCirculation(rs.getLong(1));
				loadInfo(trans, previousSQMatInCirculation);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return previousSQMatInCirculation;
	}
}
