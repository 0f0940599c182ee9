/*
 * Maps UniqueItemReturnRent objects to UNIQUEITEMRETURNRENT rows. loadInfo reads the LOAD columns
 * by position, and create and store share createOrStore, which binds the same twelve values. The
 * column order of the three SQL strings and of these methods must therefore stay in step. The four
 * link columns may be NULL, and on the object they are null references.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemReturnRent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueItemReturnRent: the rows of table UNIQUEITEMRETURNRENT.
 */
@Repository
public class PDUniqueItemReturnRent extends PersistenceDelegate<UniqueItemReturnRent> implements IPDUniqueItemReturnRent
{
	public PDUniqueItemReturnRent()
	{
		TABLENAME = "UNIQUEITEMRETURNRENT";
		TABLENAME_ID = "UNIQUEITEMRETURNRENT_ID";
		// Twelve columns, so getParams gets 12; the key is placeholder 1 on insert and placeholder
		// 12, after the data, in STORE.
		CREATE = "insert into UNIQUEITEMRETURNRENT (UNIQUEITEMRETURNRENT_ID, CUSTOMERLINK_ID, ENDDATERETURNRENT, FINISHINGMETHOD_ID, OUTOFCIRCDATE, RENTWEEK, RENTYEAR, RETURNRENTTYPE, UNIQUEITEMLINK_ID, WEAREREMPLOYMENTLINK_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		LOAD = "select UNIQUEITEMRETURNRENT_ID, CUSTOMERLINK_ID, ENDDATERETURNRENT, FINISHINGMETHOD_ID, OUTOFCIRCDATE, RENTWEEK, RENTYEAR, RETURNRENTTYPE, UNIQUEITEMLINK_ID, WEAREREMPLOYMENTLINK_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEMRETURNRENT where UNIQUEITEMRETURNRENT_ID = ?";
		STORE = "update UNIQUEITEMRETURNRENT set CUSTOMERLINK_ID = ?, ENDDATERETURNRENT = ?, FINISHINGMETHOD_ID = ?, OUTOFCIRCDATE = ?, RENTWEEK = ?, RENTYEAR = ?, RETURNRENTTYPE = ?, UNIQUEITEMLINK_ID = ?, WEAREREMPLOYMENTLINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMRETURNRENT_ID = ?";
		REMOVE = "delete from UNIQUEITEMRETURNRENT where UNIQUEITEMRETURNRENT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueItemReturnRent obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			// getLong reads SQL NULL as 0, so calling wasNull right after it is what tells a
			// missing customer link from ID 0; the other three links use the same pattern.
			long customerLinkID = rs.getLong(index++);
			obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
			obj.setEndDateReturnRent(rs.getDate(index++));
			long finishingMethodID = rs.getLong(index++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			obj.setOutofcircDate(rs.getDate(index++));
			// These int columns have no null check, so a NULL week, year or type loads as 0.
			obj.setRentWeek(rs.getInt(index++));
			obj.setRentYear(rs.getInt(index++));
			obj.setReturnRentType(rs.getInt(index++));
			long uniqueItemLinkID = rs.getLong(index++);
			obj.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(uniqueItemLinkID));
			long wearerEmploymentLinkID = rs.getLong(index++);
			obj.setWearerEmploymentLink(rs.wasNull() ? null : new WearerEmploymentLink(wearerEmploymentLinkID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The object gets its new ID before the insert, so it holds that ID even if the insert
			// fails.
			id = getTableNextID(conn, "UNIQUEITEMRETURNRENT");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// A null link is written as SQL NULL of type NUMERIC, the reverse of how loadInfo turns
		// NULL back into a null link.
		if (obj.getCustomerLink() != null)
			stmt.setLong(index++, obj.getCustomerLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getEndDateReturnRent());
		if (obj.getFinishingMethod() != null)
			stmt.setLong(index++, obj.getFinishingMethod().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getOutofcircDate());
		stmt.setInt(index++, obj.getRentWeek());
		stmt.setInt(index++, obj.getRentYear());
		stmt.setInt(index++, obj.getReturnRentType());
		if (obj.getUniqueItemLink() != null)
			stmt.setLong(index++, obj.getUniqueItemLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWearerEmploymentLink() != null)
			stmt.setLong(index++, obj.getWearerEmploymentLink().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// The caller's system user and a fresh timestamp replace whatever the object was loaded
		// with; the object's timestamp is updated only after executeUpdate returns.
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows means the key no longer exists, and this is reported as NO_DATA_FOUND;
		// the insert's row count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		// Returns 0 for an update and the new key for an insert.
		return id;
	}
}
