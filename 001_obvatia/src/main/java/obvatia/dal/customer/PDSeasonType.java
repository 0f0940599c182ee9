/*
 * Persists season types in SEASONTYPE with their per-language descriptions, and tells whether any
 * product list per customer line still uses a type. createOrStore serves create and store, and
 * loadInfo reads the row back and fetches the descriptions with a second query. The ACTIVE flag is
 * kept as a Y or N string.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDSeasonType extends PersistenceDelegate<SeasonType> implements IPDSeasonType
{
	// the descriptions per language of the rows, in SEASONTYPE_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("SEASONTYPE_DESC");

	public PDSeasonType()
	{
		TABLENAME = "SEASONTYPE";
		TABLENAME_ID = "SEASONTYPE_ID";
		// createOrStore and loadInfo bind and read these columns by position, so the orders must
		// stay aligned.
		CREATE = "insert into SEASONTYPE (" +
				"SEASONTYPE_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update SEASONTYPE set " +
				"CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where SEASONTYPE_ID = ?";
		LOAD = "select " +
				"CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP " +
				"from SEASONTYPE where SEASONTYPE_ID = ?";
		REMOVE = "delete from SEASONTYPE where SEASONTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SEASONTYPE where SEASONTYPE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SeasonType obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Only a create draws a key and writes it into obj.
			id = getTableNextID(conn, "SEASONTYPE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// idx then is 4 for CREATE and 3 for STORE, the position of SYSTEMUSER_ID.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Descriptions follow the row statement, so on create they use the new id.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SeasonType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SeasonType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SeasonType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			// Only an exact Y reads as active; N, NULL or any other value gives false.
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Only descriptions are deleted here; SEASON rows of the type are not touched, and a
			// SQLException goes to ExceptionHandlerServer.handle.
			stmt = trans.getConnection().prepareStatement("delete from SEASONTYPE_DESC where SEASONTYPE_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when a product list per customer line uses the season type.
	 */
	public boolean existsPLPCForSeasonType(Transaction trans, long seasonTypeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from PRODUCTLISTPERCUSTOMER where SEASONTYPE_ID = ?");
			stmt.setLong(1, seasonTypeID);
			rs = stmt.executeQuery();
			// count(*) returns one row, so rs.next() only guards the read, and any count above 0
			// means the type is in use.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (SQLException e)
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
