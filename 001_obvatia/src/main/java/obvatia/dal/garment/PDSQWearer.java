/*
 * Maps SQWearer objects to rows of SQWEARER and back; each holds counts of wearers, employments
 * and lockers along with their references. create, store and loadInfo bind or read by position on
 * a statement that the caller has prepared and owns. create and store each bind the fields inline
 * rather than through a shared helper. The two copies must therefore stay identical to each other
 * and to the column order of the constructor's SQL. Each write records the calling user and the
 * current time.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerFunction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sqwearer (table SQWEARER).
 */
@Repository
public final class PDSQWearer extends PersistenceDelegate<SQWearer> implements IPDSQWearer {

	/**
	 * The counts in these lists are mixed with references, for example the distribution point sits
	 * between the wearer counts and the inactive counts. create, store and loadInfo follow this
	 * exact order.
	 */
	public PDSQWearer() {
		CREATE = "insert into SQWEARER (SQWEARER_ID, ACTIVEEMPLOYMENTS, ACTIVEEMPLOYMENTSWITHGARM, ACTIVEWEARERS, ACTIVEWEARERSWITHFUNCTION, ACTIVEWEARERSWITHGARM, DISTRIBUTIONPOINT_ID, INACTIVEEMPLOYMENTS, INACTIVEWEARERS, LOCKERSINUSE, STATUSQUOHEADER_ID, WEARERFUNCTION_ID, CUSTOMER_ID, DEPARTMENT_ID, VARIATIONACTIVEWEARERSWITHFUNC, VARIATIONLOCKERSINUSE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQWEARER set ACTIVEEMPLOYMENTS = ?, ACTIVEEMPLOYMENTSWITHGARM = ?, ACTIVEWEARERS = ?, ACTIVEWEARERSWITHFUNCTION = ?, ACTIVEWEARERSWITHGARM = ?, DISTRIBUTIONPOINT_ID = ?, INACTIVEEMPLOYMENTS = ?, INACTIVEWEARERS = ?, LOCKERSINUSE = ?, STATUSQUOHEADER_ID = ?, WEARERFUNCTION_ID = ?, CUSTOMER_ID = ?, DEPARTMENT_ID = ?, VARIATIONACTIVEWEARERSWITHFUNC = ?, VARIATIONLOCKERSINUSE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQWEARER_ID = ?";
		LOAD = "select SQWEARER_ID, ACTIVEEMPLOYMENTS, ACTIVEEMPLOYMENTSWITHGARM, ACTIVEWEARERS, ACTIVEWEARERSWITHFUNCTION, ACTIVEWEARERSWITHGARM, DISTRIBUTIONPOINT_ID, INACTIVEEMPLOYMENTS, INACTIVEWEARERS, LOCKERSINUSE, STATUSQUOHEADER_ID, WEARERFUNCTION_ID, CUSTOMER_ID, DEPARTMENT_ID, VARIATIONACTIVEWEARERSWITHFUNC, VARIATIONLOCKERSINUSE, SYSTEMUSER_ID, TIMESTAMP from SQWEARER where SQWEARER_ID = ?";
		REMOVE = "delete from SQWEARER where SQWEARER_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQWearer obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "SQWEARER");
		// Parameters 1 to 18 are the key followed by seventeen fields.
		int col = 1;
		stmt.setLong(col++, id);
		// The counts are bound as ints.
		stmt.setInt(col++, obj.getActiveEmployments());
		stmt.setInt(col++, obj.getActiveEmploymentsWithGarments());
		stmt.setInt(col++, obj.getActiveWearers());
		stmt.setInt(col++, obj.getActiveWearersWithFunction());
		stmt.setInt(col++, obj.getActiveWearersWithGarments());
		// An absent reference becomes SQL NULL, and a present one becomes its ID.
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setInt(col++, obj.getInactiveEmployments());
		stmt.setInt(col++, obj.getInactiveWearers());
		stmt.setInt(col++, obj.getLockersInUse());
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		if (obj.getWearerFunction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerFunction().getID());
		}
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
		// The two variation counts come after the references, as in the column list.
		stmt.setInt(col++, obj.getVariationActiveWearersWithFunction());
		stmt.setInt(col++, obj.getVariationLockersInUse());
		// User and time come from the call and the clock, not from obj.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQWearer obj, long sysUserID) throws Exception {
		// These are the same seventeen fields as in create, starting at index 1, so the key lands
		// at 18 for the where clause.
		int col = 1;
		stmt.setInt(col++, obj.getActiveEmployments());
		stmt.setInt(col++, obj.getActiveEmploymentsWithGarments());
		stmt.setInt(col++, obj.getActiveWearers());
		stmt.setInt(col++, obj.getActiveWearersWithFunction());
		stmt.setInt(col++, obj.getActiveWearersWithGarments());
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setInt(col++, obj.getInactiveEmployments());
		stmt.setInt(col++, obj.getInactiveWearers());
		stmt.setInt(col++, obj.getLockersInUse());
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		if (obj.getWearerFunction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerFunction().getID());
		}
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
		stmt.setInt(col++, obj.getVariationActiveWearersWithFunction());
		stmt.setInt(col++, obj.getVariationLockersInUse());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means no row had this ID. This is reported as an SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQWearer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key that obj already holds.
			int col = 2;
			obj.setActiveEmployments(rs.getInt(col++));
			obj.setActiveEmploymentsWithGarments(rs.getInt(col++));
			obj.setActiveWearers(rs.getInt(col++));
			obj.setActiveWearersWithFunction(rs.getInt(col++));
			obj.setActiveWearersWithGarments(rs.getInt(col++));
			// getLong returns 0 for NULL, so wasNull is checked right after this read.
			long distributionPointID = rs.getLong(col++);
			// Distribution point, header and function treat ID 0 as absent as well, so a stored 0
			// loads as null. Customer and department below keep an ID of 0 as a reference.
			obj.setDistributionPoint((rs.wasNull() || distributionPointID == 0) ? null : new DistributionPoint(distributionPointID));
			obj.setInactiveEmployments(rs.getInt(col++));
			obj.setInactiveWearers(rs.getInt(col++));
			obj.setLockersInUse(rs.getInt(col++));
			long statusQuoHeaderID = rs.getLong(col++);
			obj.setStatusQuoHeader((rs.wasNull() || statusQuoHeaderID == 0) ? null : new StatusQuoHeader(statusQuoHeaderID));
			long wearerFunctionID = rs.getLong(col++);
			obj.setWearerFunction((rs.wasNull() || wearerFunctionID == 0) ? null : new WearerFunction(wearerFunctionID));
			long customerID = rs.getLong(col++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			long departmentID = rs.getLong(col++);
			obj.setDepartment(rs.wasNull() ? null : new Department(departmentID));
			obj.setVariationActiveWearersWithFunction(rs.getInt(col++));
			obj.setVariationLockersInUse(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			// The timestamp read back is the one written by the last create or store, not one set
			// on obj.
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			// Only the result set is closed; the caller closes the statement.
			DbUtils.close(rs);
		}
	}
}
