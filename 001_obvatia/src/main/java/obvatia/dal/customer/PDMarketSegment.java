/*
 * Maps MarketSegment objects to MARKETSEGMENT rows and keeps their descriptions per language in
 * MARKETSEGMENT_DESC through a DescriptionObjectPDHelper. Writing or reading a segment handles its
 * descriptions in the same call, after the main row. Before a segment is removed its description
 * rows are deleted. loadDetails adds the default residual value schemes, which the row itself does
 * not hold.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.MarketSegment;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDMarketSegment extends PersistenceDelegate<MarketSegment> implements IPDMarketSegment
{
	// the descriptions per language of the rows, in MARKETSEGMENT_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("MARKETSEGMENT_DESC");
	/**
	 * Source of the residual value schemes that loadDetails reads by segment key.
	 */
	private IPDDefResidualValueScheme pdDefResidualValueScheme;

	public PDMarketSegment()
	{
		TABLENAME = "MARKETSEGMENT";
		TABLENAME_ID = "MARKETSEGMENT_ID";
		CREATE = "insert into MARKETSEGMENT (" +
				"MARKETSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update MARKETSEGMENT set " +
				"CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where MARKETSEGMENT_ID = ?";
		LOAD = "select " +
				"CODE, SYSTEMUSER_ID, TIMESTAMP " +
				"from MARKETSEGMENT where MARKETSEGMENT_ID = ?";
		REMOVE = "delete from MARKETSEGMENT where MARKETSEGMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MARKETSEGMENT where MARKETSEGMENT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, MarketSegment obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create, the key is 1 and CODE is 2, so idx is 3 for SYSTEMUSER_ID and TIMESTAMP of
		// the four placeholders. On store, CODE is 1 and the key goes last at 4.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "MARKETSEGMENT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Descriptions are written after the row, so on create they use the key just taken from
		// getTableNextID.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, MarketSegment obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, MarketSegment obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MarketSegment obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// The descriptions are read by the segment key while the result set of the main row is
			// still open.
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
			// Deletes every description row of the segment on the transaction's connection, so
			// none is left referring to the removed key.
			stmt = trans.getConnection().prepareStatement("delete from MARKETSEGMENT_DESC where MARKETSEGMENT_ID = ?");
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
	 * The default residual value schemes of the segment per product group.
	 */
	@Override
	public void loadDetails(Transaction trans, MarketSegment obj) throws ServerArchipelException
	{
		obj.setAllResidualValueSchemes(pdDefResidualValueScheme.loadAll(trans, obj.getID()));
	}
}
