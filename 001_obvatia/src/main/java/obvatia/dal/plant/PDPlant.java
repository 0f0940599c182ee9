/*
 * Maps Plant objects to rows of PLANT and answers plant lookups, including the logo in PLANTIMAGE
 * and a credit-squeeze turnover group. create and store share bind and setLink, and loadInfo and
 * selectOne share read. The Transaction form of loadInfo also loads the country through pdCountry
 * and the departments through pdPlantDepartment. getFirstPlantForSystemUser picks a plant ID in
 * two steps and then loads that plant fully through that form.
 */
package obvatia.dal.plant;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCountry;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the plants (table PLANT; the logo in PLANTIMAGE).
 */
@Repository
public class PDPlant extends PersistenceDelegate<Plant> implements IPDPlant
{
	/**
	 * read takes these columns by fixed position from 1 to 16 in this order. A change here must be
	 * made there too, and in the 16 given to getParams.
	 */
	private static final String FIELDS = "PLANT_ID, CODE, NAME, PLANTNUMBER, LANGUAGE_ID, COUNTRY_ID, ADDRESS_ID, PHONENO, FAXNO, EMAIL, ROUNDAMNTTURNOVERGROUP_ID, TIMEZONE, TIMEZONEHRSDIFF, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	public PDPlant()
	{
		CREATE = "insert into PLANT (" + FIELDS + ") values (" + getParams(16) + ")";
		LOAD = "select " + FIELDS + " from PLANT where PLANT_ID = ?";
		STORE = "update PLANT set CODE = ?, NAME = ?, PLANTNUMBER = ?, LANGUAGE_ID = ?, COUNTRY_ID = ?, ADDRESS_ID = ?, PHONENO = ?, FAXNO = ?, EMAIL = ?, ROUNDAMNTTURNOVERGROUP_ID = ?, "
				+ "TIMEZONE = ?, TIMEZONEHRSDIFF = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ?";
		REMOVE = "delete from PLANT where PLANT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANT where PLANT_ID = ? for update";
	}

	/**
	 * Used only by the Transaction form of loadInfo, to fill in the country and the plant
	 * departments.
	 */
	private IPDCountry pdCountry;
	private IPDPlantDepartment pdPlantDepartment;

	/**
	 * A linked object that is null or has an ID of zero or less is written as SQL NULL rather than
	 * as a 0 key.
	 */
	private static void setLink(PreparedStatement stmt, int i, obvatia.bl.PersistentObject po) throws SQLException
	{
		if (po == null || po.getID() <= 0)
			stmt.setNull(i, Types.NUMERIC);
		else
			stmt.setLong(i, po.getID());
	}

	/**
	 * Fills CODE through TIMESTAMP from position i and returns the next one. From 2 (create) it
	 * ends at 16 and returns 17. From 1 (store) it returns 16, the PLANT_ID placeholder of STORE.
	 * The written timestamp is also set on the plant.
	 */
	private int bind(PreparedStatement stmt, int i, Plant p, long sysUserID) throws SQLException
	{
		stmt.setString(i++, p.getCode());
		stmt.setString(i++, p.getName());
		stmt.setInt(i++, p.getNumber());
		setLink(stmt, i++, p.getLanguage());
		setLink(stmt, i++, p.getCountry());
		setLink(stmt, i++, p.getAddress());
		stmt.setString(i++, p.getPhoneNo());
		stmt.setString(i++, p.getFaxNo());
		stmt.setString(i++, p.getEMail());
		setLink(stmt, i++, p.getRoundAmntTurnoverGroup());
		stmt.setString(i++, p.getTimezone());
		stmt.setInt(i++, p.getTimezoneHrsDiff());
		stmt.setString(i++, p.isActive() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		p.setTimestamp(now);
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Plant obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "PLANT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Plant obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Positions are absolute, not counted from a start index, so the result set must have FIELDS
	 * as its first columns, as LOAD and selectOne do. getLong gives 0 for SQL NULL, and wasNull
	 * turns that into a null link.
	 */
	private void read(ResultSet rs, Plant p) throws SQLException
	{
		p.setID(rs.getLong(1));
		p.setCode(rs.getString(2));
		p.setName(rs.getString(3));
		p.setNumber(rs.getInt(4));
		long id = rs.getLong(5);
		p.setLanguage(rs.wasNull() ? null : new Language(id));
		id = rs.getLong(6);
		p.setCountry(rs.wasNull() ? null : new Country(id));
		id = rs.getLong(7);
		p.setAddress(rs.wasNull() ? null : new Address(id));
		p.setPhoneNo(rs.getString(8));
		p.setFaxNo(rs.getString(9));
		p.setEMail(rs.getString(10));
		id = rs.getLong(11);
		p.setRoundAmntTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(id));
		p.setTimezone(rs.getString(12));
		p.setTimezoneHrsDiff(rs.getInt(13));
		p.setActive("Y".equals(rs.getString(14)));
		p.setSystemUserID(rs.getLong(15));
		p.setTimestamp(rs.getTimestamp(16));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Plant obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The plant's row and its country, which the row gives only by ID, with its departments.
	 */
	@Override
	public void loadInfo(Transaction trans, Plant obj) throws ServerArchipelException
	{
		// The country is checked only after the plant is loaded, and a plant without a country
		// skips that load. The departments are then loaded by the plant's ID either way.
		super.loadInfo(trans, obj);
		if (obj.getCountry() != null)
			pdCountry.loadInfo(trans, obj.getCountry());
		obj.setAllPlantDepartments(pdPlantDepartment.loadAll(trans, obj.getID()));
	}

	private Plant selectOne(Transaction trans, String where, Object param) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The text follows "where" directly and must hold exactly one placeholder. Only the
			// first row is used, and null means none matched.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from PLANT where " + where);
			stmt.setObject(1, param);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			Plant p = new Plant();
			read(rs, p);
			return p;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Creates a plant named in the licence, in the name of the given user.
	 */
	public long createPlantFromLicense(Transaction trans, Plant plant, SysUserProfile sysUserProfile) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection conn = trans.getConnection();
			// The statement is prepared here from CREATE because create only binds and runs it. -1
			// is returned if the handler returns instead of throwing.
			stmt = conn.prepareStatement(CREATE);
			return create(conn, stmt, plant, sysUserProfile.getID());
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return -1;
	}

	/**
	 * The turnover group of the plant of the business unit into which credit squeezes are booked.
	 */
	public Object creditSqueezeTGOfBU(Transaction trans, long businessUnitID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A plant may have several credit-squeeze groups. Ordering by ID makes the lowest one
			// the answer, and null means there is none.
			stmt = trans.getConnection().prepareStatement("select TG.TURNOVERGROUP_ID from TURNOVERGROUP TG, BUSINESSUNIT BU "
					+ "where BU.BUSINESSUNIT_ID = ? and TG.PLANT_ID = BU.PLANT_ID and TG.CREDITSQUEEZE = 'Y' order by TG.TURNOVERGROUP_ID");
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			return rs.next() ? new TurnoverGroup(rs.getLong(1)) : null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The first plant (by code) in which the user may work, through the business units of its
	 * user group; the first plant at all when the group names none.
	 */
	public Plant getFirstPlantForSystemUser(Transaction trans, long sysUserID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select P.PLANT_ID from PLANT P, BUSINESSUNIT BU, BUSINESSUNITSPERUSERGROUP BUG, SYSTEMUSER SU "
					+ "where SU.SYSTEMUSER_ID = ? and BUG.USERGROUP_ID = SU.USERGROUP_ID and BU.BUSINESSUNIT_ID = BUG.BUSINESSUNIT_ID "
					+ "and P.PLANT_ID = BU.PLANT_ID order by P.CODE");
			stmt.setLong(1, sysUserID);
			rs = stmt.executeQuery();
			// -1 marks that the user's group led to no plant.
			long plantID = -1;
			if (rs.next())
				plantID = rs.getLong(1);
			// The first cursor is closed before the fallback opens another. The variables are
			// cleared so that the finally block does not close them a second time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			// Fallback: the first plant by code among all plants, or null only when PLANT has no
			// row.
			if (plantID < 0)
			{
				stmt = trans.getConnection().prepareStatement("select PLANT_ID from PLANT order by CODE");
				rs = stmt.executeQuery();
				if (!rs.next())
					return null;
				plantID = rs.getLong(1);
			}
			// The chosen plant is loaded through the Transaction form of loadInfo, so it also
			// carries its country and departments.
			Plant p = new Plant(plantID);
			loadInfo(trans, p);
			return p;
		}
		catch (ServerArchipelException e)
		{
			// Rethrown as is, so errors from loadInfo do not pass through the handler again.
			throw e;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The logo of the plant, or null.
	 */
	public InternalImage getImage(Transaction trans, long plantID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select IMAGE from PLANTIMAGE where PLANT_ID = ?");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			// A row with a null IMAGE is treated like no row at all. The size set is the byte
			// count of the data.
			byte[] data = rs.getBytes(1);
			if (data == null)
				return null;
			InternalImage image = new InternalImage();
			image.setInternalImageData(data);
			image.setInternalImageSize(data.length);
			return image;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public Plant getPlantByCode(Transaction trans, String plantCode) throws ServerArchipelException
	{
		return selectOne(trans, "CODE = ?", plantCode);
	}

	public DTOCode getPlantCodeAndNameByID(Transaction trans, Long plantID) throws ServerArchipelException
	{
		Plant p = selectOne(trans, "PLANT_ID = ?", plantID);
		return (p == null) ? null : new DTOCode(p.getID(), p.getCode(), p.getName());
	}

	public String getPlantCodeByID(Transaction trans, long plantID) throws ServerArchipelException
	{
		Plant p = selectOne(trans, "PLANT_ID = ?", plantID);
		return (p == null) ? null : p.getCode();
	}

	public String getPlantCodeForBusinessUnit(Transaction trans, long businessUnitID) throws ServerArchipelException
	{
		Plant p = selectOne(trans, "PLANT_ID = (select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?)", businessUnitID);
		return (p == null) ? null : p.getCode();
	}

	public long getPlantForBusinessUnit(Transaction trans, long businessUnitID) throws ServerArchipelException
	{
		Plant p = selectOne(trans, "PLANT_ID = (select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?)", businessUnitID);
		// -1 stands for an unknown business unit or one whose plant matches no row.
		return (p == null) ? -1 : p.getID();
	}
}
