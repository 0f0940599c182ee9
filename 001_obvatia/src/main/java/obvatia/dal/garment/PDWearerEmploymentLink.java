/*
 * Maps WearerEmploymentLink objects to rows of WEAREREMPLOYMENT_LINK, which hold a wearer name and
 * number plus optional references to a distribution point and a wearer employment. create, store
 * and loadInfo fill statements that the inherited PersistenceDelegate prepares from the
 * constructor's SQL, binding parameters in exactly the strings' column order. loadRelatedInfo
 * refreshes a link's wearer details from the employment and wearer tables it points to.
 * loadRelatedInfoForInvoice hands an employment on to the wearer-employment delegate held in a
 * field.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer employment link (table WEAREREMPLOYMENT_LINK).
 */
@Repository
public final class PDWearerEmploymentLink extends PersistenceDelegate<WearerEmploymentLink> implements IPDWearerEmploymentLink {

	public PDWearerEmploymentLink() {
		// This column order drives the parameter indexes in create, store and loadInfo, so adding
		// a column means changing all of them together.
		CREATE = "insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERNUMBER, DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEAREREMPLOYMENT_LINK set WEARERNAME = ?, WEARERNUMBER = ?, DISTRIBUTIONPOINT_ID = ?, WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_LINK_ID = ?";
		LOAD = "select WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERNUMBER, DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_LINK_ID = ?";
		REMOVE = "delete from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_LINK_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerEmploymentLink obj, long sysUserID) throws Exception {
		// The next key is drawn before the insert and returned to the caller.
		long id = getTableNextID(conn, "WEAREREMPLOYMENT_LINK");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getWearerName());
		stmt.setLong(col++, obj.getWearerNumber());
		// A missing distribution point or employment is written as SQL NULL rather than as an ID.
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		// The write time comes from the server clock, and SYSTEMUSER_ID comes from the caller's
		// sysUserID.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerEmploymentLink obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getWearerName());
		stmt.setLong(col++, obj.getWearerNumber());
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID does not exist, and this surfaces as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerEmploymentLink obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already carries.
			int col = 2;
			obj.setWearerName(rs.getString(col++));
			obj.setWearerNumber(rs.getLong(col++));
			long distributionPointID = rs.getLong(col++);
			// wasNull is checked straight after each getLong, since a NULL reads as 0; unlike in
			// the price tables, a non-NULL ID of 0 here still yields an object.
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPointLink(distributionPointID));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The delegate that loadRelatedInfoForInvoice forwards to.
	 */
	private IPDWearerEmployment pdWearerEmployment;

	/**
	 * The wearer (number and name), employment and distribution point the link stands for.
	 */
	@Override
	public void loadRelatedInfo(Connection connection, WearerEmploymentLink wlink) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join runs from link to employment to wearer, so a link with no employment,
			// or whose employment or wearer row is gone, returns no row and leaves wlink
			// unchanged.
			stmt = connection.prepareStatement("select WEMP.WEAREREMPLOYMENT_ID, W.WEARERNUMBER, W.FULLNAME, WEMP.DISTRIBUTIONPOINT_ID "
					+ "from WEAREREMPLOYMENT_LINK WEL, WEAREREMPLOYMENT WEMP, WEARER W where WEL.WEAREREMPLOYMENT_LINK_ID = ? "
					+ "and WEMP.WEAREREMPLOYMENT_ID = WEL.WEAREREMPLOYMENT_ID and W.WEARER_ID = WEMP.WEARER_ID");
			stmt.setLong(1, wlink.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// These values overwrite what the link itself stored; the distribution point comes
				// from the employment, not from the link's own column.
				wlink.setWearerEmployment(new WearerEmployment(rs.getLong(1)));
				wlink.setWearerNumber(rs.getLong(2));
				wlink.setWearerName(rs.getString(3));
				long dipID = rs.getLong(4);
				wlink.setDistributionPoint(rs.wasNull() ? null : new DistributionPointLink(dipID));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The statement and cursor are closed whether or not a row was found or an error
			// occurred.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The wearer, distribution point, department and customer of the employment, as the invoice
	 * lines show them.
	 */
	@Override
	public void loadRelatedInfoForInvoice(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException {
		// Null or unsaved employments (ID 0 or less) are skipped, so no lookup runs for them.
		if (wearerEmployment != null && wearerEmployment.getID() > 0) {
			pdWearerEmployment.loadRelatedInfo(trans, wearerEmployment);
		}
	}
}
