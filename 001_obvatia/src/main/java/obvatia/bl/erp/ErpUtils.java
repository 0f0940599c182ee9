/*
 * Writes the outcome of an ERP transfer back to its ERPTRANSFER row. It works inside a transaction
 * the caller owns, stamping the row with the transaction's system user and the current time, and
 * leaves commit or rollback to the caller.
 */
package obvatia.bl.erp;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * The records of the objects transferred from the ERP (table ERPTRANSFER): their state after the
 * transfer (0 waiting, 1 transferred).
 */
public class ErpUtils
{
	public ErpUtils()
	{
	}

	/**
	 * Sets the state of the transfer record, in the caller's transaction.
	 */
	public void updateSuccessfullyTransferredObject(Transaction trans, long transferId, int status) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Uses the caller's connection and leaves commit or rollback to the caller, so the
			// update becomes permanent only with the rest of that transaction.
			stmt = trans.getConnection().prepareStatement("update ERPTRANSFER set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ERPTRANSFER_ID = ?");
			stmt.setInt(1, status);
			stmt.setLong(2, trans.getSysUserID());
			// The timestamp is the application server's clock at the moment of the call, not a
			// database time.
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, transferId);
			// The affected row count is ignored, so an unknown transferId updates nothing and
			// raises no error.
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			// Every failure, including SQL errors, goes to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Runs on success and failure alike, so the statement is always closed; the connection
			// stays open for the transaction.
			DbUtils.close(stmt);
		}
	}
}
