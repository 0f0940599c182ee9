/*
 * Reads and writes daily optima history rows and lists a plant's rows for one day. loadInfo finds
 * a row by department, workstation and day through LOAD and copies every column, key included,
 * onto the object through read. getAllOptimaHistoryPerDate also uses read for the first seven
 * columns of its joined query. create and store share createOrStore, whose parameter positions
 * shift by one depending on whether the new key is bound first.
 */
package obvatia.dal.applicationaccess;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of OptimaHistory (table OPTIMAHISTORY): the optima figure (quantity processed divided
 * by the product's optima factor) a workstation of a plant department produced on a day. A row is
 * found by its plant department, workstation and day, which the scans fill in before they load it
 * (loadInfo does not use the ID); there is no row yet when that gives no data.
 */
@Repository
public class PDOptimaHistory extends PersistenceDelegate<OptimaHistory> implements IPDOptimaHistory
{
	/**
	 * read expects the columns in FIELDS order, and CREATE binds them in that order. STORE binds
	 * the same columns without the key and then ends with the key.
	 */
	private static final String FIELDS = "OPTIMAHISTORY_ID, PLANTDEPARTMENT_ID, WORKSTATION_ID, DELIVERYDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";

	public PDOptimaHistory()
	{
		TABLENAME = "OPTIMAHISTORY";
		TABLENAME_ID = "OPTIMAHISTORY_ID";
		CREATE = "insert into OPTIMAHISTORY (" + FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + FIELDS + " from OPTIMAHISTORY where PLANTDEPARTMENT_ID = ? and WORKSTATION_ID = ? and DELIVERYDATE = ?";
		STORE = "update OPTIMAHISTORY set PLANTDEPARTMENT_ID = ?, WORKSTATION_ID = ?, DELIVERYDATE = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where OPTIMAHISTORY_ID = ?";
		REMOVE = "delete from OPTIMAHISTORY where OPTIMAHISTORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OptimaHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// A department or workstation that is not a PersistentObject, null included, is
			// searched for as ID -1.
			stmt.setLong(1, getID(obj.getPlantDepartment()));
			stmt.setLong(2, getID(obj.getWorkstation()));
			stmt.setDate(3, obj.getDeliveryDate());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// read also overwrites the ID with the stored one, so an object that matched an
			// existing row now holds that row's key.
			read(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Returns -1 for null or for any object that is not a PersistentObject, which lets callers
	 * pass the untyped department and workstation getters directly.
	 */
	private static long getID(Object po)
	{
		return (po instanceof PersistentObject) ? ((PersistentObject) po).getID() : -1;
	}

	private static void read(ResultSet rs, OptimaHistory obj) throws SQLException
	{
		int index = 1;
		obj.setID(rs.getLong(index++));
		// getLong gives 0 for NULL, so wasNull is checked to turn a NULL department or workstation
		// into a null reference.
		long id = rs.getLong(index++);
		obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(id));
		id = rs.getLong(index++);
		obj.setWorkstation(rs.wasNull() ? null : new Workstation(id));
		obj.setDeliveryDate(rs.getDate(index++));
		obj.setQuantity(rs.getDouble(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, OptimaHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, OptimaHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, OptimaHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On store the method returns 0, which store ignores.
		long id = 0;
		int index = 1;
		// Only create binds the key first; after that the same code binds both statements. The
		// department therefore goes to position 2 on create and to position 1 on store.
		if (createOperation)
		{
			id = getTableNextID(conn, "OPTIMAHISTORY");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		long plantDepartmentID = getID(obj.getPlantDepartment());
		// No department, or one whose ID is 0 or negative, is written as NULL.
		if (plantDepartmentID > 0)
			stmt.setLong(index++, plantDepartmentID);
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWorkstation() != null)
			stmt.setLong(index++, obj.getWorkstation().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getDeliveryDate());
		stmt.setDouble(index++, obj.getQuantity());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// store binds the key last, for the where clause.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object's timestamp is set to the value just written, so it matches the row without a
		// reload.
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The optima history of the plant's departments on the day, by department and workstation; the
	 * department and workstation come with their code and description.
	 */
	@Override
	public ArrayList getAllOptimaHistoryPerDate(Transaction trans, long plantID, Date dateSelected) throws ServerArchipelException
	{
		ArrayList<OptimaHistory> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The replace prefixes every column after the first with "OH.", and the leading "OH."
			// covers the first. read then takes the seven OPTIMAHISTORY columns at positions 1 to
			// 7, with department code, description and workstation code at 8, 9 and 10.
			stmt = trans.getConnection().prepareStatement("select OH." + FIELDS.replace(", ", ", OH.")
					+ ", PD.CODE, PD.DESCRIPTION, W.CODE from OPTIMAHISTORY OH "
					+ "join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = OH.PLANTDEPARTMENT_ID "
					+ "left outer join WORKSTATION W on W.WORKSTATION_ID = OH.WORKSTATION_ID "
					+ "where PD.PLANT_ID = ? and OH.DELIVERYDATE = ? order by PD.CODE, W.CODE");
			stmt.setLong(1, plantID);
			stmt.setDate(2, dateSelected);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				OptimaHistory oh = new OptimaHistory();
				read(rs, oh);
				// The inner join gives every row a department, so read has set a PlantDepartment
				// here. The left join lets the workstation be missing, and only then is its code
				// skipped.
				PlantDepartment department = (PlantDepartment) oh.getPlantDepartment();
				department.setCode(rs.getString(8));
				department.setDescription(rs.getString(9));
				if (oh.getWorkstation() != null)
					oh.getWorkstation().setCode(rs.getString(10));
				list.add(oh);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
