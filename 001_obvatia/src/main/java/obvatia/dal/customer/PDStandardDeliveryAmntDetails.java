/*
 * Writes and reads the amount details of one standard delivery line in
 * STANDARDDELIVERYAMNTDETAILS. createAll replaces the line's whole set: it deletes every row of
 * the line, then inserts each given detail through create with one reused insert statement.
 * loadInfo and loadAll both map rows through readDataIntoObject, which depends on the column order
 * of FIELDS. The select lists, the insert and the reader must therefore keep that same order.
 * Instructions are held as a list on the object and as one newline-joined text in the database.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the details of the amounts of a standard delivery line: per day of the
 * week and item number a quantity with its instructions (stored one per line).
 */
@Repository
public class PDStandardDeliveryAmntDetails extends PersistenceDelegate<StandardDeliveryAmntDetails> implements IPDStandardDeliveryAmntDetails
{
	// the columns that readDataIntoObject reads, in its order
	private static final String FIELDS = "STANDARDDELIVERYAMNTDETAILS_ID, STANDARDDELIVERYLINE_ID, ITEMNUMBER, QUANTITY, INSTRUCTIONS, DAY_ID, SYSTEMUSER_ID, TIMESTAMP ";

	public PDStandardDeliveryAmntDetails()
	{
		TABLENAME = "STANDARDDELIVERYAMNTDETAILS";
		TABLENAME_ID = "STANDARDDELIVERYAMNTDETAILS_ID";
		TABLE_FIELDS = FIELDS;
		// The count given to getParams has to stay equal to the eight columns of FIELDS, which
		// create binds in the same order.
		CREATE = "insert into STANDARDDELIVERYAMNTDETAILS (" + FIELDS + ") values (" + getParams(8) + ")";
		// FIELDS ends in a blank, which keeps it apart from "from" here and in loadAll.
		LOAD = "select " + FIELDS + "from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYAMNTDETAILS_ID = ?";
		REMOVE = "delete from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYAMNTDETAILS_ID = ?";
	}

	/**
	 * Replaces the details of the standard delivery line with the given ones.
	 */
	public void createAll(Connection connection, long sdlID, ArrayList<StandardDeliveryAmntDetails> allAmountsDetails) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			// The delete runs before the null check, so a null list clears every detail of the
			// line and stores none.
			stmt = connection.prepareStatement("delete from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYLINE_ID = ?");
			stmt.setLong(1, sdlID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			// Closed and nulled before the insert statement is prepared, so the finally block does
			// not close the delete statement a second time.
			stmt = null;
			if (allAmountsDetails == null)
				return;
			stmt = connection.prepareStatement(CREATE);
			// Rows written without a session get system user 0.
			long sysUserID = getSession() == null ? 0 : getSession().getSysUserProfile().getID();
			for (StandardDeliveryAmntDetails details : allAmountsDetails)
			{
				// Each detail is tied to sdlID whatever line it held before, so the stored rows
				// always belong to the line that was just cleared.
				details.setStandardDeliveryLine(new StandardDeliveryLine(sdlID));
				create(connection, stmt, details, sysUserID);
			}
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, including those create declares as Exception, is wrapped with its
			// cause so callers only deal with SQLException.
			throw new SQLException(e.getMessage(), e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StandardDeliveryAmntDetails obj, long sysUserID) throws Exception
	{
		// The key is taken before the insert, but the object gets it, the user and the time only
		// after executeUpdate succeeds, so a failed insert leaves the object unchanged.
		long id = getTableNextID(conn, "STANDARDDELIVERYAMNTDETAILS");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, obj.getStandardDeliveryLine().getID());
		stmt.setInt(idx++, obj.getItemNumber());
		stmt.setInt(idx++, obj.getQuantity());
		// An absent or empty list is stored as NULL, which readDataIntoObject turns back into an
		// empty list; the two instructions "a" and "b" are stored as "a\nb".
		if (obj.getInstructions() == null || obj.getInstructions().isEmpty())
			stmt.setNull(idx++, Types.VARCHAR);
		else
			stmt.setString(idx++, String.join("\n", (Iterable<String>) obj.getInstructions()));
		stmt.setLong(idx++, obj.getDayID());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.executeUpdate();
		obj.setID(id);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StandardDeliveryAmntDetails obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the columns of FIELDS from the index on.
	 */
	public void readDataIntoObject(ResultSet rs, StandardDeliveryAmntDetails obj, int idx) throws SQLException
	{
		obj.setID(rs.getLong(idx++));
		obj.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(idx++)));
		obj.setItemNumber(rs.getInt(idx++));
		obj.setQuantity(rs.getInt(idx++));
		String instructions = rs.getString(idx++);
		// Splitting on the newline undoes the join of create: "a\nb" gives [a, b]; the result is
		// copied into a new ArrayList because Arrays.asList alone gives a fixed-size list.
		obj.setInstructions(instructions == null ? new ArrayList() : new ArrayList(Arrays.asList(instructions.split("\n"))));
		obj.setDayID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The details of the standard delivery line, by day and item number.
	 */
	public ArrayList loadAll(Connection con, long sdlID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows come back sorted by day, then by item number, and the list keeps that order.
			stmt = con.prepareStatement("select " + FIELDS + "from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYLINE_ID = ? order by DAY_ID, ITEMNUMBER");
			stmt.setLong(1, sdlID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				StandardDeliveryAmntDetails details = new StandardDeliveryAmntDetails();
				readDataIntoObject(rs, details, 1);
				result.add(details);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
