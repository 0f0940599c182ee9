/*
 * Persists PRICELISTPERMARKETSEGMENT rows, which hold only their key and the SYSTEMUSER_ID and
 * TIMESTAMP columns, through the statements the constructor sets up for the PersistenceDelegate
 * base. Inserts and updates share createOrStore, which differs between the two only in drawing and
 * binding a new key. loadInfo fills the two columns from the single row that
 * StatementPDHelper.queryRow returns.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDPriceListPerMarketSegment extends PersistenceDelegate<PriceListPerMarketSegment> implements IPDPriceListPerMarketSegment
{
	public PDPriceListPerMarketSegment()
	{
		TABLENAME = "PRICELISTPERMARKETSEGMENT";
		TABLENAME_ID = "PRICELISTPERMARKETSEGMENT_ID";
		CREATE = "insert into PRICELISTPERMARKETSEGMENT (" +
				"PRICELISTPERMARKETSEGMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update PRICELISTPERMARKETSEGMENT set " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRICELISTPERMARKETSEGMENT_ID = ?";
		LOAD = "select " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ?";
		REMOVE = "delete from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRICELISTPERMARKETSEGMENT where PRICELISTPERMARKETSEGMENT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, PriceListPerMarketSegment obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key is drawn through getTableNextID and set on obj, so after create the object
			// carries the stored key. store keeps obj's own key, which only the helper binds, in
			// the where clause.
			id = getTableNextID(conn, "PRICELISTPERMARKETSEGMENT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// idx is 2 here after an insert and 1 after an update, matching where SYSTEMUSER_ID sits
		// in CREATE and STORE.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PriceListPerMarketSegment obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PriceListPerMarketSegment obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PriceListPerMarketSegment obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			// Reads follow LOAD's select list: SYSTEMUSER_ID is column 1 and TIMESTAMP is column
			// 2.
			int idx = 1;
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
