/*
 * Builds its SQL at run time from a table name, an optional parent key column and a text column,
 * and runs it on the caller's connection. Loads return one DescriptionObject per language row,
 * ordered by LANGUAGE_ID. Stores go row by row through update, insert or delete, depending on each
 * object's flag, and stamp the objects with the user and time written. The parent column is
 * derived once in the constructor, and every statement adds or leaves out its placeholder to
 * match, which shifts the parameter indexes.
 */
package obvatia.dal;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads and writes the descriptions per language of an entity: the rows of its description
 * table (X_DESC with X_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP). A table without
 * parent column holds one text per language for the whole table.
 */
public class DescriptionObjectPDHelper
{
	private final String tableName;
	/**
	 * Null when the rows have no parent; whereParent then yields an empty string and no parent
	 * parameter is bound.
	 */
	private final String parentColumn;
	private final String descriptionColumn;

	/**
	 * @param tableName the description table, named PARENT_DESC after the parent table
	 */
	public DescriptionObjectPDHelper(String tableName)
	{
		this(tableName, true, "DESCRIPTION");
	}

	/**
	 * @param tableName the description table
	 * @param hasParent false when the rows belong to no parent row (one per language)
	 * @param descriptionColumn the column holding the text
	 */
	public DescriptionObjectPDHelper(String tableName, boolean hasParent, String descriptionColumn)
	{
		this.tableName = tableName;
		this.descriptionColumn = descriptionColumn;
		if (!hasParent)
			parentColumn = null;
		else if (tableName.toUpperCase().endsWith("_DESC"))
			parentColumn = tableName.substring(0, tableName.length() - 5) + "_ID";
		else
			parentColumn = tableName + "_ID";
	}

	private String whereParent()
	{
		// Ends in "and" so the caller can append the language condition, e.g. ARTICLE_ID = ? and
		// LANGUAGE_ID = ?.
		return (parentColumn == null) ? "" : parentColumn + " = ? and ";
	}

	public ArrayList<DescriptionObject> loadDescriptions(Connection conn, long parentID) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DescriptionObject> result = new ArrayList<DescriptionObject>();
		try
		{
			// Without a parent column the query reads the whole table, and parentID is ignored.
			stmt = conn.prepareStatement("select LANGUAGE_ID, " + descriptionColumn + ", SYSTEMUSER_ID, TIMESTAMP from " + tableName
					+ ((parentColumn == null) ? "" : " where " + parentColumn + " = ?") + " order by LANGUAGE_ID");
			if (parentColumn != null)
				stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Loaded objects get a blank dbFlag, which storeDescriptions treats as an update.
				DescriptionObject d = new DescriptionObject(' ', new Language(rs.getLong(1)), rs.getString(2));
				d.setSystemUserID(rs.getLong(3));
				d.setTimestamp(rs.getTimestamp(4));
				result.add(d);
			}
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public ArrayList<DescriptionObject> loadDescriptions(Transaction trans, long parentID) throws SQLException
	{
		return loadDescriptions(trans.getConnection(), parentID);
	}

	/**
	 * The text in one language, or null.
	 */
	public String getDescription(Connection conn, long parentID, long languageID) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement("select " + descriptionColumn + " from " + tableName + " where " + whereParent() + "LANGUAGE_ID = ?");
			// The index moves past the parent key only when there is one, so the language is
			// parameter 2 with a parent and 1 without.
			int i = 1;
			if (parentColumn != null)
				stmt.setLong(i++, parentID);
			stmt.setLong(i, languageID);
			rs = stmt.executeQuery();
			// Only the first matching row is read.
			return rs.next() ? rs.getString(1) : null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The description of the row with the key of the table in one language (from the table's
	 * _DESC table), or null; a fault is reported in the given locale.
	 */
	public static String getDescription(Connection conn, String table, long id, long languageID, Locale locale) throws ServerArchipelException
	{
		try
		{
			// Relies on the one-argument constructor, so the parent column is named after the
			// table plus _ID.
			return new DescriptionObjectPDHelper(table + "_DESC").getDescription(conn, id, languageID);
		}
		catch (SQLException e)
		{
			// handle gets an empty message and null as its third argument; if it returns without
			// throwing, the method returns null.
			ExceptionHandlerServer.handle(e, "", null, locale);
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public void storeDescriptions(Transaction trans, long parentID, ArrayList descriptions) throws SQLException
	{
		// The user ID comes from the transaction.
		storeDescriptions(trans.getConnection(), parentID, trans.getSysUserID(), descriptions);
	}

	/**
	 * storeDescriptions for a column of maxSize characters: longer descriptions are cut to it.
	 */
	@SuppressWarnings("rawtypes")
	public void storeDescriptions(Connection conn, long parentID, long sysUserID, ArrayList descriptions, int maxSize) throws SQLException
	{
		if (descriptions != null)
		{
			for (Object o : descriptions)
			{
				DescriptionObject d = (DescriptionObject) o;
				// Truncation changes the objects in the caller's list, not copies; for example,
				// maxSize 5 turns Delivery into Deliv.
				if (d.getDescription() != null && d.getDescription().length() > maxSize)
					d.setDescription(d.getDescription().substring(0, maxSize));
			}
		}
		storeDescriptions(conn, parentID, sysUserID, descriptions);
	}

	/**
	 * Writes the descriptions of the list: 'D' deletes the language's row, 'X' (made for display
	 * only) is skipped, any other is updated, or inserted where the language has no row yet.
	 */
	@SuppressWarnings("rawtypes")
	public void storeDescriptions(Connection conn, long parentID, long sysUserID, ArrayList descriptions) throws SQLException
	{
		// A null list writes nothing; an empty list prepares the three statements and then writes
		// nothing.
		if (descriptions == null)
			return;
		PreparedStatement stmtUpd = null;
		PreparedStatement stmtIns = null;
		PreparedStatement stmtDel = null;
		try
		{
			// All three statements are prepared once and reused for every object, with their
			// parameters bound again for each row.
			stmtUpd = conn.prepareStatement("update " + tableName + " set " + descriptionColumn + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
					+ whereParent() + "LANGUAGE_ID = ?");
			stmtIns = conn.prepareStatement("insert into " + tableName + " (" + ((parentColumn == null) ? "" : parentColumn + ", ") + "LANGUAGE_ID, "
					+ descriptionColumn + ", SYSTEMUSER_ID, TIMESTAMP) values (" + ((parentColumn == null) ? "" : "?, ") + "?, ?, ?, ?)");
			stmtDel = conn.prepareStatement("delete from " + tableName + " where " + whereParent() + "LANGUAGE_ID = ?");
			// One timestamp for the whole list.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Object o : descriptions)
			{
				DescriptionObject d = (DescriptionObject) o;
				// Objects without a language are skipped too, since the language is part of every
				// key.
				if (d.getLanguage() == null || d.getDbFlag() == 'X')
					continue;
				long languageID = d.getLanguage().getID();
				int i = 1;
				if (d.getDbFlag() == 'D')
				{
					if (parentColumn != null)
						stmtDel.setLong(i++, parentID);
					stmtDel.setLong(i, languageID);
					stmtDel.executeUpdate();
					continue;
				}
				// Update parameter order: text, user, time, then the parent key if there is one,
				// then the language, which is index 5 with a parent and 4 without.
				stmtUpd.setString(i++, d.getDescription());
				stmtUpd.setLong(i++, sysUserID);
				stmtUpd.setTimestamp(i++, now);
				if (parentColumn != null)
					stmtUpd.setLong(i++, parentID);
				stmtUpd.setLong(i, languageID);
				// An update that matched no row means the language has no row yet, so an insert
				// follows with the same values.
				if (stmtUpd.executeUpdate() == 0)
				{
					i = 1;
					if (parentColumn != null)
						stmtIns.setLong(i++, parentID);
					stmtIns.setLong(i++, languageID);
					stmtIns.setString(i++, d.getDescription());
					stmtIns.setLong(i++, sysUserID);
					stmtIns.setTimestamp(i, now);
					stmtIns.executeUpdate();
				}
				// Deleted rows never get here, because their branch continues the loop; updated
				// and inserted ones get the user and time just written.
				d.setSystemUserID(sysUserID);
				d.setTimestamp(now);
			}
		}
		finally
		{
			DbUtils.close(stmtUpd);
			DbUtils.close(stmtIns);
			DbUtils.close(stmtDel);
		}
	}
}
