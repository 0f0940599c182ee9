/*
 * Reads and replaces the per-customer, per-screen user instructions in USERINSTRUCTIONPERSCREEN
 * with its own SQL rather than through create, loadInfo and store. Reading returns the stored
 * bytes as they are. Writing first deletes every row for the customer and dialog code, then
 * inserts the new texts deflated, each with its own key from getTableNextID and a sequence number
 * that fixes the read order.
 */
package obvatia.dal.applicationaccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The user instructions that a customer has for a screen (dialog code): the rows of table
 * USERINSTRUCTIONPERSCREEN, each instruction text zipped (as ABSUtil.unzipString reads it).
 */
@Repository
public class PDUserInstructionPerScreen extends PersistenceDelegate<PersistentObject> implements IPDUserInstructionPerScreen
{
	/**
	 * GET_INSTRUCTIONS ends without a space, so ONLY_ACTIVE and ORDER each start with one to keep
	 * the SQL valid when they are appended.
	 */
	private static final String GET_INSTRUCTIONS = "select CUSTOMER_ID, INSTRUCTION from USERINSTRUCTIONPERSCREEN where CUSTOMER_ID = ? and DIALOGCODE = ?";
	private static final String ONLY_ACTIVE = " and ACTIVE = 'Y'";
	private static final String ORDER = " order by SEQUENCENUMBER, USERINSTRUCTIONPERSCREEN_ID";

	public PDUserInstructionPerScreen()
	{
		TABLENAME = "USERINSTRUCTIONPERSCREEN";
		TABLENAME_ID = "USERINSTRUCTIONPERSCREEN_ID";
	}

	/**
	 * The zipped instructions of the customer for the screen, as a map from the customer ID
	 * (Long) to the list of the instructions (byte[]) in their order; the inactive instructions
	 * are only included when asked.
	 */
	@Override
	public HashMap getInstructionsPerScreen(Transaction trans, long customerID, String dialogCode, boolean includeInactive) throws ServerArchipelException
	{
		HashMap result = new HashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// With includeInactive the ACTIVE filter is left out, so active and inactive rows come
			// back together, still ordered by SEQUENCENUMBER and then by key.
			stmt = trans.getConnection().prepareStatement(GET_INSTRUCTIONS + (includeInactive ? "" : ONLY_ACTIVE) + ORDER);
			stmt.setLong(1, customerID);
			stmt.setString(2, dialogCode);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The WHERE clause fixes CUSTOMER_ID, so the map holds at most one entry, keyed by
				// customerID, and is empty when nothing matches.
				Long key = Long.valueOf(rs.getLong(1));
				ArrayList instructions = (ArrayList) result.get(key);
				if (instructions == null)
				{
					instructions = new ArrayList();
					result.put(key, instructions);
				}
				instructions.add(rs.getBytes(2));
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
		return result;
	}

	/**
	 * Replaces the customer's instructions for the screen by the texts, active and numbered in their
	 * order. Each is stored deflated (UTF-8, as ABSUtil.unzipString reads it) behind the marker
	 * character the client strips when it reads them back (INSTRUCTION_MARKER).
	 */
	@Override
	public void storeInstructionsPerScreen(Transaction trans, long customerID, String dialogCode, ArrayList instructions) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection con = trans.getConnection();
			// The delete also removes inactive rows, so no earlier instruction for the screen
			// survives the replacement.
			stmt = con.prepareStatement("delete from USERINSTRUCTIONPERSCREEN where CUSTOMER_ID = ? and DIALOGCODE = ?");
			stmt.setLong(1, customerID);
			stmt.setString(2, dialogCode);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			// The statement is closed and cleared before reuse, so finally closes only the insert
			// statement, or nothing after an early return.
			stmt = null;
			// A null or empty list therefore just clears the screen's instructions.
			if (instructions == null || instructions.isEmpty())
				return;
			stmt = con.prepareStatement("insert into USERINSTRUCTIONPERSCREEN (USERINSTRUCTIONPERSCREEN_ID, CUSTOMER_ID, DIALOGCODE, SEQUENCENUMBER, ACTIVE, "
					+ "INSTRUCTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Null entries are skipped without using a number, e.g. ["a", null, "b"] stores "a" as
			// 1 and "b" as 2.
			int sequence = 1;
			for (Object text : instructions)
			{
				if (text == null)
					continue;
				// Every row draws its own key, one getTableNextID call per instruction, while all
				// rows of one call share the same timestamp.
				stmt.setLong(1, getTableNextID(con, "USERINSTRUCTIONPERSCREEN"));
				stmt.setLong(2, customerID);
				stmt.setString(3, dialogCode);
				stmt.setInt(4, sequence++);
				stmt.setString(5, "Y");
				stmt.setBytes(6, deflate(INSTRUCTION_MARKER + text.toString()));
				stmt.setLong(7, trans.getSysUserID());
				stmt.setTimestamp(8, now);
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The character an instruction is stored behind (the client reads the text from the second character on). */
	private static final String INSTRUCTION_MARKER = " ";

	private static byte[] deflate(String text) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the DeflaterOutputStream in try-with-resources finishes the compressed data, so
		// bos is only complete after the block ends.
		try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(bos))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}
}
