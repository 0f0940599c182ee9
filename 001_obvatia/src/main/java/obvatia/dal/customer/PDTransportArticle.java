/*
 * Persists transport articles (code, maximum fill percentage, volume factor, user-language
 * description) together with their per-language descriptions, which a DescriptionObjectPDHelper
 * keeps in a second table. Create and store share createOrStore, which binds the row's values and
 * then writes the descriptions through the same connection. loadInfo reads the row and then the
 * descriptions. Removal clears the description rows of the key. loadWhere first collects the
 * matching keys, then loads each article through loadInfo, and getDefaultTransportArticle uses it
 * to find the flagged default.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDTransportArticle extends PersistenceDelegate<TransportArticle> implements IPDTransportArticle
{
	// the descriptions per language of the rows, in TRANSPORTARTICLE_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("TRANSPORTARTICLE_DESC");

	public PDTransportArticle()
	{
		TABLENAME = "TRANSPORTARTICLE";
		TABLENAME_ID = "TRANSPORTARTICLE_ID";
		// CREATE has the key first, so createOrStore binds it at marker 1 only when creating;
		// STORE has the key last, in its where clause.
		CREATE = "insert into TRANSPORTARTICLE (" +
				"TRANSPORTARTICLE_ID, CODE, MAXFILLPERCENTAGE, VOLUMEFACTOR, DESCRIPTIONUSERLANG, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update TRANSPORTARTICLE set " +
				"CODE = ?, MAXFILLPERCENTAGE = ?, VOLUMEFACTOR = ?, DESCRIPTIONUSERLANG = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where TRANSPORTARTICLE_ID = ?";
		// LOAD does not select the key, so loadInfo keeps the ID already on obj.
		LOAD = "select " +
				"CODE, MAXFILLPERCENTAGE, VOLUMEFACTOR, DESCRIPTIONUSERLANG, SYSTEMUSER_ID, TIMESTAMP " +
				"from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TransportArticle obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "TRANSPORTARTICLE");
			// Binding the key first shifts the rest by one. On create the code is at 2 and the
			// helper gets idx 6 for the system user and timestamp. On store the code is at 1 and
			// the helper gets idx 5 for the user, timestamp and key.
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getMaxFillPercentage());
		stmt.setDouble(idx++, obj.getVolumeFactor());
		stmt.setString(idx++, obj.getDescriptionUserLang());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// The descriptions are written after the row, on both create and store, with the same key
		// and connection.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TransportArticle obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TransportArticle obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TransportArticle obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setMaxFillPercentage(rs.getInt(idx++));
			obj.setVolumeFactor(rs.getDouble(idx++));
			obj.setDescriptionUserLang(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// The descriptions are read after the row fields, by the row's key and on the same
			// connection.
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
			// Deletes every description row of the key, whether there are many or none.
			stmt = trans.getConnection().prepareStatement("delete from TRANSPORTARTICLE_DESC where TRANSPORTARTICLE_ID = ?");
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
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<TransportArticle> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<TransportArticle> result = new ArrayList<TransportArticle>();
		try
		{
			// The keys are collected and the statement is closed before any article is loaded, so
			// each loadInfo runs its own query while no result set of this method is open. where
			// is joined into the SQL as given, so its markers must match params.
			stmt = trans.getConnection().prepareStatement("select TRANSPORTARTICLE.TRANSPORTARTICLE_ID from TRANSPORTARTICLE where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids)
		{
			TransportArticle obj = new TransportArticle(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The transport article marked as the default one.
	 */
	public TransportArticle getDefaultTransportArticle(Transaction trans) throws ServerArchipelException
	{
		// Ordering by key makes the lowest key win when several rows are flagged 'Y'; when none is
		// flagged, the result is null.
		ArrayList<TransportArticle> al = loadWhere(trans, "TRANSPORTARTICLE.DEFAULTTRANSPORTARTICLE = 'Y' order by TRANSPORTARTICLE.TRANSPORTARTICLE_ID");
		return al.isEmpty() ? null : al.get(0);
	}
}
