/*
 * Runs two caller-given statements on the connection of a Transaction to read or write one binary
 * column by row key. Every failure, including an SQL error, goes to ExceptionHandlerServer.handle;
 * if handle returns without throwing, loadInfo returns null. Statements are always closed in
 * finally.
 */
package obvatia.dal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Reads and writes the binary column (sound, signature, image) of a row with the statements its
 * delegate gives: the load selects the column by the row's key, the store sets it (the bytes
 * first, the key second).
 */
public class BlobPDHelper
{
	private final String loadSQL;
	private final String storeSQL;

	public BlobPDHelper(String loadSQL, String storeSQL)
	{
		this.loadSQL = loadSQL;
		this.storeSQL = storeSQL;
	}

	/**
	 * Whether the database is Oracle's dialect, where a new row gets an empty blob that is
	 * written after the insert.
	 */
	public boolean isOracleConnection()
	{
		return PersistenceDelegate.isOracleServer();
	}

	/**
	 * The bytes of the row; null when the row or its column is empty.
	 */
	public byte[] loadInfo(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		byte[] result = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(loadSQL);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// Only the first row is read; with no row the result stays null.
			if (rs.next())
				result = rs.getBytes(1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Writes the bytes into the row.
	 */
	public void storeBlob(Transaction trans, long id, byte[] data) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(storeSQL);
			stmt.setBytes(1, data);
			stmt.setLong(2, id);
			// The update count is not checked, so a key with no row writes nothing and raises no
			// error.
			stmt.executeUpdate();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
