/*
 * Base for the tables holding the parts of a saved grid view. A subclass passes the table name,
 * and the constructor derives all SQL and the key column from it. Each part is written with Java
 * serialization into DATA, with GRIDVIEW_ID linking it to its view and SEQUENCENR keeping its
 * place. storeAll numbers the parts 0, 1, 2 and so on, and loadAll returns them sorted by that
 * number, so the list comes back in the order it was saved.
 */
package obvatia.dal.applicationaccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The parts of a saved grid view (GRIDVIEW) that the grid keeps as it holds them: its columns, its
 * filters, its other filter settings. Each part of the view's list is one row of the table (key,
 * GRIDVIEW_ID, SEQUENCENR for the order, DATA the part serialized), so the view comes back as the
 * grid saved it, whatever class the parts are. A view's parts are written all at once
 * (storeAll) after the view's row, and replaced as a whole when the view is stored.
 */
public abstract class PDGridViewChild extends PDPOChild<PersistentObject>
{
	/**
	 * The table name is kept for the per-view queries, key generation and error messages built
	 * after construction.
	 */
	private final String table;

	protected PDGridViewChild(String table)
	{
		this.table = table;
		TABLENAME = table;
		// For a table T the key column is T_ID, and every statement below relies on that naming.
		TABLENAME_ID = table + "_ID";
		CREATE = "insert into " + table + " (" + table + "_ID, GRIDVIEW_ID, SEQUENCENR, DATA, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update " + table + " set GRIDVIEW_ID = ?, SEQUENCENR = ?, DATA = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + table + "_ID = ?";
		REMOVE = "delete from " + table + " where " + table + "_ID = ?";
		// The delete for all rows of one view, keyed by GRIDVIEW_ID instead of the part key.
		REMOVE_ALL = "delete from " + table + " where GRIDVIEW_ID = ?";
		// LOAD reads only the key, user and time; DATA is read only by loadAll.
		LOAD = "select " + table + "_ID, SYSTEMUSER_ID, TIMESTAMP from " + table + " where " + table + "_ID = ?";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// Parts hold no reference to their view, so -1 is returned; callers pass the view ID to
		// storeAll, loadAll and removeAll instead.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po)
	{
		return table + " " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception
	{
		// A part created on its own gets sequence number 0.
		return insert(stmt, parentID, 0, po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception
	{
		int index = 1;
		stmt.setLong(index++, parentID);
		// store also writes sequence 0, so such rows sort by key among other rows numbered 0.
		stmt.setInt(index++, 0);
		stmt.setBytes(index++, serialize(po));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(index++, po.getID());
		stmt.executeUpdate();
	}

	private long insert(PreparedStatement stmt, long parentID, int sequenceNr, Object part, long sysUserID) throws Exception
	{
		// The key is drawn on the statement's own connection, which keeps it in the same
		// transaction as the insert.
		long id = getTableNextID(stmt.getConnection(), table);
		int index = 1;
		stmt.setLong(index++, id);
		stmt.setLong(index++, parentID);
		stmt.setInt(index++, sequenceNr);
		stmt.setBytes(index++, serialize(part));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// Only PersistentObject parts get their new key set; other parts are stored but keep no
		// ID.
		if (part instanceof PersistentObject)
			((PersistentObject) part).setID(id);
		return id;
	}

	private static byte[] serialize(Object part) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream flushes its buffer into bos, so toByteArray runs after
		// the try block and sees every byte written.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos))
		{
			oos.writeObject(part);
		}
		return bos.toByteArray();
	}

	private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException
	{
		// A NULL DATA column gives a null entry in the loaded list instead of an error.
		if (data == null)
			return null;
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)))
		{
			return ois.readObject();
		}
	}

	/** The parts of the view in the order they were saved. */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList<PersistentObject> loadAll(Transaction trans, long gridViewID) throws ServerArchipelException
	{
		ArrayList parts = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Sorting by the key after SEQUENCENR gives a fixed order even when several rows share
			// a sequence number.
			stmt = trans.getConnection().prepareStatement("select DATA from " + table + " where GRIDVIEW_ID = ? order by SEQUENCENR, " + table + "_ID");
			stmt.setLong(1, gridViewID);
			rs = stmt.executeQuery();
			while (rs.next())
				parts.add(deserialize(rs.getBytes(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return parts;
	}

	/**
	 * Writes the parts of the view (a collection, or a single part) in their order; parts marked
	 * as deleted are left out.
	 */
	public void storeAll(Transaction trans, long gridViewID, Object viewParts) throws ServerArchipelException
	{
		if (viewParts == null)
			return;
		// A single part that is not a collection is wrapped as a one-element list; for example,
		// one filter object is stored as sequence 0.
		Collection<?> parts = (viewParts instanceof Collection) ? (Collection<?>) viewParts : java.util.Collections.singletonList(viewParts);
		PreparedStatement stmt = null;
		try
		{
			// One prepared CREATE is reused for every part and closed once in finally.
			stmt = trans.getConnection().prepareStatement(CREATE);
			int sequenceNr = 0;
			for (Object part : parts)
			{
				// Skipped parts do not use up a sequence number: [a, b flagged 'D', c] is stored
				// as a=0 and c=1.
				if (part == null || (part instanceof PersistentObject && ((PersistentObject) part).getDbFlag() == 'D'))
					continue;
				// Every row records the transaction's system user.
				insert(stmt, gridViewID, sequenceNr++, part, trans.getSysUserID());
			}
		}
		catch (Exception e)
		{
			handleWriteException(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Removes all parts of the view; the flag the grid view passes (false) asks for nothing more. */
	public void removeAll(Transaction trans, long gridViewID, boolean flag) throws ServerArchipelException
	{
		// The flag is not used; the call goes straight to the inherited removeAll for the view.
		removeAll(trans, gridViewID);
	}

	@Override
	public void loadInfo(java.sql.Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Only columns 2 and 3 are read; column 1, the key, already matches the ID bound here.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
