/*
 * Stores the environmental data of a customer in CUSTOMERENVINFO, keyed by the customer ID:
 * municipality, waste site, waste per year, STARTDATEPOWEROFATT and ENDDATEPOWEROFATT. Create and
 * store share createOrStore, which binds the data and leaves user, timestamp and key to
 * StatementPDHelper. loadInfo reads the row back in LOAD order. The overloads with ignoreMissing
 * wrap the two-argument loadInfo and store, so a caller can treat a customer without this row as
 * normal.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.Municipality;
import obvatia.bl.customer.WasteSite;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerEnvInfo extends PersistenceDelegate<CustomerEnvInfo> implements IPDCustomerEnvInfo
{
	public PDCustomerEnvInfo()
	{
		TABLENAME = "CUSTOMERENVINFO";
		TABLENAME_ID = "CUSTOMER_ID";
		CREATE = "insert into CUSTOMERENVINFO (" +
				"CUSTOMER_ID, MUNICIPALITY_ID, WASTESITE_ID, WASTEPERYEAR, STARTDATEPOWEROFATT, ENDDATEPOWEROFATT, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update CUSTOMERENVINFO set " +
				"MUNICIPALITY_ID = ?, WASTESITE_ID = ?, WASTEPERYEAR = ?, STARTDATEPOWEROFATT = ?, ENDDATEPOWEROFATT = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMER_ID = ?";
		LOAD = "select " +
				"MUNICIPALITY_ID, WASTESITE_ID, WASTEPERYEAR, STARTDATEPOWEROFATT, ENDDATEPOWEROFATT, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERENVINFO where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERENVINFO where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERENVINFO where CUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerEnvInfo obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// The key is the customer ID already set on the object, so create binds it as given and no
		// key is generated. On create the key takes 1, the municipality 2, the waste site 3, waste
		// per year 4 and the two dates 5 and 6, and the helper binds 7 and 8. On store everything
		// shifts down by one and the helper starts at 6.
		if (createOperation)
		{
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getMunicipality() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getMunicipality().getID());
		if (obj.getWasteSite() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getWasteSite().getID());
		stmt.setLong(idx++, obj.getWastePerYear());
		stmt.setDate(idx++, obj.getStartDatePowerOfAtt());
		stmt.setDate(idx++, obj.getEndDatePowerOfAtt());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerEnvInfo obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerEnvInfo obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerEnvInfo obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// wasNull after each getLong keeps a NULL municipality or waste site apart from ID 0.
			// The references hold only the ID.
			long municipalityID = rs.getLong(idx++);
			obj.setMunicipality(rs.wasNull() ? null : new Municipality(municipalityID));
			long wasteSiteID = rs.getLong(idx++);
			obj.setWasteSite(rs.wasNull() ? null : new WasteSite(wasteSiteID));
			obj.setWastePerYear(rs.getLong(idx++));
			obj.setStartDatePowerOfAtt(rs.getDate(idx++));
			obj.setEndDatePowerOfAtt(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the row of the customer (the key of the object is the customer's). A missing row
	 * raises NoDataFoundException unless ignoreMissing is set, which leaves the object as it is.
	 */
	public void loadInfo(Transaction trans, CustomerEnvInfo customerEnvInfo, boolean ignoreMissing) throws ServerArchipelException
	{
		try
		{
			loadInfo(trans, customerEnvInfo);
		}
		catch (NoDataFoundException e)
		{
			if (!ignoreMissing)
				throw e;
		}
	}

	/**
	 * Stores the row of the customer. A missing row raises NoDataFoundException unless
	 * ignoreMissing is set.
	 */
	public void store(Transaction trans, CustomerEnvInfo customerEnvInfo, boolean ignoreMissing) throws ServerArchipelException
	{
		try
		{
			store(trans, customerEnvInfo);
		}
		catch (NoDataFoundException e)
		{
			// With ignoreMissing no row is inserted, so the object's data are not saved. A
			// customer without the row stays without it until create is called.
			if (!ignoreMissing)
				throw e;
		}
	}
}
