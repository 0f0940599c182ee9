/*
 * Maps CostPriceListPerPlant objects, the assignment of a cost price list to a plant for a price
 * type over a date range, to COSTPRICELISTPERPLANT. The constructor fills the base class's
 * statements from FIELDS. create and store bind through bind, which also puts the user ID and
 * write time on the object, and loadInfo reads one row through readDataIntoObject.
 * getCostPriceListDetail in PDCostPriceListDetail joins this table to find the list that is valid
 * on a date.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistence of CostPriceListPerPlant (table COSTPRICELISTPERPLANT): which cost price list a
 * plant uses for a kind of cost price in a period.
 */
@Repository
public class PDCostPriceListPerPlant extends PersistenceDelegate<CostPriceListPerPlant> implements IPDCostPriceListPerPlant
{
	/**
	 * The column order is shared by CREATE, LOAD and readDataIntoObject.
	 */
	static final String FIELDS = "COSTPRICELISTPERPLANT_ID, COSTPRICELIST_ID, PLANT_ID, PRICETYPE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDCostPriceListPerPlant()
	{
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into COSTPRICELISTPERPLANT (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + FIELDS + " from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ?";
		STORE = "update COSTPRICELISTPERPLANT set COSTPRICELIST_ID = ?, PLANT_ID = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where COSTPRICELISTPERPLANT_ID = ?";
		REMOVE = "delete from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTPERPLANT where COSTPRICELISTPERPLANT_ID = ? for update";
	}

	/**
	 * Binds seven value columns from position i and returns the next position. From 2 it fills 2
	 * to 8 for CREATE; from 1 it returns 8, the ID's place in STORE. A missing list or plant is
	 * bound as SQL NULL, and the dates are bound as given.
	 */
	private int bind(PreparedStatement stmt, int i, CostPriceListPerPlant o, long sysUserID) throws SQLException
	{
		if (o.getCostPriceList() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getCostPriceList().getID());
		if (o.getPlant() == null)
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, o.getPlant().getID());
		stmt.setInt(i++, o.getPriceType());
		stmt.setDate(i++, o.getStartDate());
		stmt.setDate(i++, o.getEndDate());
		stmt.setLong(i++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, CostPriceListPerPlant o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		long listID = rs.getLong(i++);
		// wasNull turns a NULL key into no reference instead of one with ID 0.
		o.setCostPriceList(rs.wasNull() ? null : new CostPriceList(listID));
		long plantID = rs.getLong(i++);
		o.setPlant(rs.wasNull() ? null : new Plant(plantID));
		// PRICETYPE is read as an int, the same type that bind writes and getCostPriceListDetail
		// compares against.
		o.setPriceType(rs.getInt(i++));
		o.setStartDate(rs.getDate(i++));
		o.setEndDate(rs.getDate(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CostPriceListPerPlant obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "COSTPRICELISTPERPLANT");
		// The ID is set on the object as well as returned.
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CostPriceListPerPlant obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		// No updated row raises an SQLException with vendor code NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CostPriceListPerPlant obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing ID is reported the same way, and the object is left unread.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
