/*
 * Maps TREATMENTTYPE rows to TreatmentType objects. Their descriptions live in TREATMENTTYPE_DESC
 * and go through DescriptionObjectPDHelper: they are stored after every create or store and loaded
 * after every loadInfo. bind and readRow share the column order of COLUMNS. The collection queries
 * first gather keys, close their statement, and then fully load each treatment type through the
 * inherited loadInfo, one query per row plus its descriptions.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence of TreatmentType: the rows of table TREATMENTTYPE with their descriptions
 * (TREATMENTTYPE_DESC). The business units that register a treatment type are table
 * TREATMENTTYPEPERBU; the sterilizers that run it, STERILIZERPROCESS.
 */
@Repository
public class PDTreatmentType extends PersistenceDelegate<TreatmentType> implements IPDTreatmentType
{
	/**
	 * CREATE and LOAD list this after the key, while STORE uses it in the same order. bind and
	 * readRow depend on that order, so a column change must touch all of them.
	 */
	private static final String COLUMNS = "CODE, COLOR, ACTIVE, EXTERNAL, CHARACTERISTICSTEMPLATE_ID, COOLDOWNTIME, LEGACYCODE, SORTCODE, STERILIZATIONTEMPERATURE, "
			+ "STERILIZATIONTIME, TREATMENTTYPETYPE, ALLOWRESTERILIZATION, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDTreatmentType()
	{
		TABLENAME = "TREATMENTTYPE";
		TABLENAME_ID = "TREATMENTTYPE_ID";
		// The key is first here but last in STORE. create binds it at 1 and bind from 2, while
		// store binds from 1 and puts the key at 15.
		CREATE = "insert into TREATMENTTYPE (TREATMENTTYPE_ID, " + COLUMNS + ") values (" + getParams(15) + ")";
		LOAD = "select TREATMENTTYPE_ID, " + COLUMNS + " from TREATMENTTYPE where TREATMENTTYPE_ID = ?";
		STORE = "update TREATMENTTYPE set CODE = ?, COLOR = ?, ACTIVE = ?, EXTERNAL = ?, CHARACTERISTICSTEMPLATE_ID = ?, COOLDOWNTIME = ?, LEGACYCODE = ?, SORTCODE = ?, "
				+ "STERILIZATIONTEMPERATURE = ?, STERILIZATIONTIME = ?, TREATMENTTYPETYPE = ?, ALLOWRESTERILIZATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTTYPE_ID = ?";
		REMOVE = "delete from TREATMENTTYPE where TREATMENTTYPE_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("TREATMENTTYPE_DESC");
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TreatmentType obj, long sysUserID) throws Exception
	{
		// The key is set on obj before the insert, so it is already present when the descriptions
		// are stored under it.
		long id = getTableNextID(conn, "TREATMENTTYPE");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		// Descriptions are written on the same connection after the row, under the new key.
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TreatmentType obj, long sysUserID) throws Exception
	{
		int index = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(index, obj.getID());
		// Zero updated rows throws NO_DATA_FOUND before the descriptions are touched.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	/** Binds the columns of COLUMNS from the given index on; gives the next index. */
	private int bind(PreparedStatement stmt, int index, TreatmentType obj, long sysUserID) throws SQLException
	{
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getColor());
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.isExternal() ? "Y" : "N");
		// Without a template the column is bound as NULL, which readRow turns back into null.
		if (obj.getCharacteristicsTemplate() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, obj.getCharacteristicsTemplate().getID());
		stmt.setInt(index++, obj.getCooldowntime());
		stmt.setString(index++, obj.getLegacyCode());
		stmt.setString(index++, obj.getSortcode());
		stmt.setDouble(index++, obj.getSterilizationtemperature());
		stmt.setInt(index++, obj.getSterilizationtime());
		stmt.setInt(index++, obj.getTreatmenttypetype());
		stmt.setString(index++, obj.isAllowresterilization() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		obj.setTimestamp(now);
		return index;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TreatmentType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readRow(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
		// Descriptions are loaded after the result set is closed, keyed by obj's ID.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
	}

	/** Fills the treatment type from a row of TREATMENTTYPE_ID and COLUMNS. */
	private void readRow(ResultSet rs, TreatmentType obj) throws SQLException
	{
		// Starts at 2 because column 1 is the key, which obj already holds.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setColor(rs.getString(index++));
		obj.setActive("Y".equals(rs.getString(index++)));
		obj.setExternal("Y".equals(rs.getString(index++)));
		// wasNull tells a NULL template from key 0, which getLong would also give.
		long templateID = rs.getLong(index++);
		obj.setCharacteristicsTemplate(rs.wasNull() ? null : new CharacteristicsTemplate(templateID));
		obj.setCooldowntime(rs.getInt(index++));
		obj.setLegacyCode(rs.getString(index++));
		obj.setSortcode(rs.getString(index++));
		obj.setSterilizationtemperature(rs.getDouble(index++));
		obj.setSterilizationtime(rs.getInt(index++));
		obj.setTreatmenttypetype(rs.getInt(index++));
		obj.setAllowresterilization("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
	}

	/** The treatment types of the query (its first column the key, with its parameters), loaded. */
	private ArrayList<TreatmentType> loadAllOf(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<TreatmentType> treatmentTypes = new ArrayList<TreatmentType>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// JDBC parameters are 1-based, so params[0] goes to placeholder 1.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				treatmentTypes.add(new TreatmentType(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Each key runs LOAD and its description query through the inherited loadInfo on the
		// transaction.
		for (TreatmentType tt : treatmentTypes)
			loadInfo(trans, tt);
		return treatmentTypes;
	}

	/**
	 * The treatment types the criteria (on TREATMENTTYPE columns) select, by code.
	 */
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// A null sc gives no where clause, so all treatment types are returned ordered by code.
		// The raw list holds TreatmentType objects.
		String sqlWhere = (sc == null) ? null : getSQLWhere(sc);
		ArrayList ids = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select TREATMENTTYPE_ID from TREATMENTTYPE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CODE");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(new TreatmentType(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Object tt : ids)
			loadInfo(trans, (TreatmentType) tt);
		return ids;
	}

	/**
	 * The key of the treatment type with the code, or -1.
	 */
	public long getTreatmentTypeForCode(Transaction trans, String codeToFind) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// When no code matches, -1 is returned. If several match, the first row returned is
			// used, with no order by.
			stmt = trans.getConnection().prepareStatement("select TREATMENTTYPE_ID from TREATMENTTYPE where CODE = ?");
			stmt.setString(1, codeToFind);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * The treatment types the sterilizer runs (its processes), by code.
	 */
	public List getTreatmentTypesForSterilizer(Transaction trans, Sterilizer s) throws ServerArchipelException
	{
		// The exists subquery yields each treatment type once, even if the sterilizer has several
		// processes for it.
		return loadAllOf(trans, "select TT.TREATMENTTYPE_ID from TREATMENTTYPE TT where exists (select 1 from STERILIZERPROCESS SP where SP.TREATMENTTYPE_ID = TT.TREATMENTTYPE_ID "
				+ "and SP.STERILIZER_ID = ?) order by TT.CODE", Long.valueOf(s.getID()));
	}

	/**
	 * Whether a business unit registers the treatment type.
	 */
	public boolean isTreatmentTypeConnectedToBU(Transaction trans, long treatmentTypeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from TREATMENTTYPEPERBU where TREATMENTTYPE_ID = ?");
			stmt.setLong(1, treatmentTypeID);
			rs = stmt.executeQuery();
			// count(*) always gives one row, so the result is true exactly when at least one
			// TREATMENTTYPEPERBU row references the key.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
