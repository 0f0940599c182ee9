/*
 * Maps SQOnSiteInventory objects to rows of SQONSITEINVENTORY and back. create, store and loadInfo
 * bind or read the parameters of a statement that the caller has prepared from the matching SQL
 * text and still owns. Unlike the max-item delegate, create and store each bind the columns
 * inline, so both copies and the constructor's column lists must be changed together. Each write
 * records the calling user and the current time. loadInfo rebuilds references as objects that
 * carry only an ID.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQOnSiteInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.customer.Department;
import obvatia.bl.product.Product;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sqon site inventory (table SQONSITEINVENTORY).
 */
@Repository
public final class PDSQOnSiteInventory extends PersistenceDelegate<SQOnSiteInventory> implements IPDSQOnSiteInventory {

	/**
	 * Binding and reading are purely positional, so the column order here is the contract for
	 * create, store and loadInfo.
	 */
	public PDSQOnSiteInventory() {
		CREATE = "insert into SQONSITEINVENTORY (SQONSITEINVENTORY_ID, AVERAGEINVENTORYQTY, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQONSITEINVENTORY set AVERAGEINVENTORYQTY = ?, CUSTOMER_ID = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STATUSQUOHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQONSITEINVENTORY_ID = ?";
		LOAD = "select SQONSITEINVENTORY_ID, AVERAGEINVENTORYQTY, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from SQONSITEINVENTORY where SQONSITEINVENTORY_ID = ?";
		REMOVE = "delete from SQONSITEINVENTORY where SQONSITEINVENTORY_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQOnSiteInventory obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "SQONSITEINVENTORY");
		// Parameters 1 to 11 are the new key followed by ten fields in CREATE order.
		int col = 1;
		stmt.setLong(col++, id);
		// The average is the only fractional value, and it comes first after the key.
		stmt.setDouble(col++, obj.getAverageQty());
		// Each optional reference becomes SQL NULL when absent and its ID otherwise.
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDepartment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDepartment().getID());
		}
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFinishingMethod().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		// User and time come from the call, not from obj, and obj's timestamp is not refreshed.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQOnSiteInventory obj, long sysUserID) throws Exception {
		// These are the same ten fields as in create, but they start at index 1. They take
		// positions 1 to 10, and the key goes to 11 for the where clause.
		int col = 1;
		stmt.setDouble(col++, obj.getAverageQty());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDepartment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDepartment().getID());
		}
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFinishingMethod().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means the ID does not exist. This is raised as an SQLException with
		// the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQOnSiteInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key that obj already has.
			int col = 2;
			obj.setAverageQty(rs.getDouble(col++));
			// wasNull must follow the getLong of the same column, because getLong yields 0 for
			// NULL.
			long customerID = rs.getLong(col++);
			// A stored customer ID of 0 is treated the same as NULL, so a row written with
			// customer 0 loads with no customer. The other references below keep an ID of 0 as a
			// reference.
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			long departmentID = rs.getLong(col++);
			obj.setDepartment(rs.wasNull() ? null : new Department(departmentID));
			long distributionPointID = rs.getLong(col++);
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
			long finishingMethodID = rs.getLong(col++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			long productID = rs.getLong(col++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long statusQuoHeaderID = rs.getLong(col++);
			obj.setStatusQuoHeader(rs.wasNull() ? null : new StatusQuoHeader(statusQuoHeaderID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			// Only the result set is closed; the caller keeps the statement.
			DbUtils.close(rs);
		}
	}
}
