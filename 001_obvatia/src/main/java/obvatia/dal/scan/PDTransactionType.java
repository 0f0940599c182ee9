/*
 * Maps TransactionType objects to TRANSACTIONTYPE rows and reads and writes their translations in
 * TRANSACTIONTYPE_DESC through a DescriptionObjectPDHelper, always after the main row. It also
 * offers lookups: a code-to-ID table of all types, the types scanned at a plant's multi-read
 * workstations, and a workstation's special scans labelled with their type's factory description.
 * The lookups that return full objects first collect IDs and close their query, then call the
 * inherited load for each ID.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.List;
import java.util.ArrayList;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of TransactionType: the rows of table TRANSACTIONTYPE.
 */
@Repository
public class PDTransactionType extends PersistenceDelegate<TransactionType> implements IPDTransactionType
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDTransactionType()
	{
		TABLENAME = "TRANSACTIONTYPE";
		TABLENAME_ID = "TRANSACTIONTYPE_ID";
		// An insert lists five columns with the key first; STORE binds four values and the key
		// last, so both statements take five parameters in createOrStore's order.
		CREATE = "insert into TRANSACTIONTYPE (TRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select TRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from TRANSACTIONTYPE where TRANSACTIONTYPE_ID = ?";
		STORE = "update TRANSACTIONTYPE set CODE = ?, FACTORYDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRANSACTIONTYPE_ID = ?";
		REMOVE = "delete from TRANSACTIONTYPE where TRANSACTIONTYPE_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("TRANSACTIONTYPE_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TransactionType obj) throws Exception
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
			obj.setCode(rs.getString(index++));
			obj.setFactoryDescription(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TransactionType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TransactionType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TransactionType obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "TRANSACTIONTYPE");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getFactoryDescription());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The description helper receives obj's ID, which on an insert is the key assigned above,
		// and runs only after the row write has succeeded.
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Every transaction type, as its numeric code (key) and its ID (value).
	 */
	@Override
	public Hashtable<Long, Long> getInnitialCollection(Transaction trans) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Hashtable<Long, Long> hashtable = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select TRANSACTIONTYPE_ID, CODE from TRANSACTIONTYPE");
			rs = stmt.executeQuery();
			hashtable = new Hashtable<Long, Long>();
			while (rs.next())
			{
				try
				{
					// CODE is trimmed and parsed as a number, so " 12" and "12" both map to key
					// 12. When two codes parse to the same number, such as "012" and "12", the row
					// read later replaces the earlier one, and with no order by the query does not
					// fix which row that is.
					hashtable.put(Long.valueOf(rs.getString(2).trim()), rs.getLong(1));
				}
				catch (NumberFormatException e)
				{
					// only numeric codes are looked up by code
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return hashtable;
	}

	/**
	 * The transaction types of the scans made at the plant's workstations that have a multi-read
	 * (UHF) scanner attached, each loaded with its descriptions.
	 */
	@Override
	public List<TransactionType> findTransactionTypesForUHFScans(Transaction trans, long plantID, long languageID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TransactionType> transactionTypes = new ArrayList<TransactionType>();
		try
		{
			// exists returns each type once, however many matching scans it has. A scan counts
			// when its SCANSTATION equals the CODE of one of the plant's workstations that has
			// MULTIREADSCANNERATTACHED = 'Y'.
			stmt = trans.getConnection().prepareStatement("select T.TRANSACTIONTYPE_ID from TRANSACTIONTYPE T where exists "
					+ "(select 1 from SCAN S, WORKSTATION W where S.TRANSACTIONTYPE_ID = T.TRANSACTIONTYPE_ID and S.SCANSTATION = W.CODE "
					+ "and W.PLANT_ID = ? and W.MULTIREADSCANNERATTACHED = 'Y') order by T.TRANSACTIONTYPE_ID");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next())
				transactionTypes.add(new TransactionType(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Loading runs after the finally block has closed the query, so no load happens while this
		// method's cursor is open.
		for (TransactionType transactionType : transactionTypes)
			load(trans, transactionType);
		return transactionTypes;
	}

	@Override
	public ArrayList getSpecialScansForWorkstation(Transaction trans, long workstationID) throws ServerArchipelException
	{
		ArrayList specialScans = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner join keeps only links whose special scan exists. The left outer join keeps
			// a special scan that has no transaction type, and that scan then gets a null
			// description. Ordering by SPECIALSCANS_ID returns the list in key order.
			stmt = trans.getConnection().prepareStatement("select ssw.SPECIALSCANS_ID, tt.FACTORYDESCRIPTION from SPECIALSCANSPERWORKSTATION ssw "
					+ "join SPECIALSCANS ss on ss.SPECIALSCANS_ID = ssw.SPECIALSCANS_ID "
					+ "left outer join TRANSACTIONTYPE tt on tt.TRANSACTIONTYPE_ID = ss.TRANSACTIONTYPE_ID where ssw.WORKSTATION_ID = ? "
					+ "order by ssw.SPECIALSCANS_ID");
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// the station shows a special scan by the description of its transaction type
				SpecialScan specialScan = new SpecialScan(rs.getLong(1));
				specialScan.setDescription(rs.getString(2));
				specialScans.add(specialScan);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Only the ID and description of each SpecialScan are filled here.
		return specialScans;
	}
}
