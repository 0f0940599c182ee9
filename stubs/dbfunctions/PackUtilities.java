package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for the database package PACK_UTILITIES of the Oracle schema, for the H2 stand-in
 * (db/01-core-schema.sql registers it with CREATE ALIAS in the schema PACK_UTILITIES).
 *
 * createNoteSequence(sequenceName, unused, tableName, noteColumnName, businessUnitCode, minValue,
 * maxValue, businessUnitColumnName, filter): makes the sequence sequenceName_businessUnitCode
 * that hands out the note numbers minValue to maxValue of the business unit, replacing one of
 * that name. Refused when notes of the business unit already use numbers of the range (the
 * filter, beginning with " and", narrows the notes counted).
 */
public class PackUtilities
{
	public static void createNoteSequence(Connection conn, String sequenceName, String unused, String tableName, String noteColumnName,
			String businessUnitCode, long minValue, long maxValue, String businessUnitColumnName, String filter) throws SQLException
	{
		String name = sequenceName + "_" + businessUnitCode;
		try (PreparedStatement stmt = conn.prepareStatement("select COUNT(a." + noteColumnName + ") from " + tableName + " a, businessunit b "
				+ "where a." + businessUnitColumnName + " = b.businessunit_id and b.code = ? and a." + noteColumnName + " >= ? and a."
				+ noteColumnName + " <= ?" + (filter == null ? "" : filter)))
		{
			stmt.setString(1, businessUnitCode);
			stmt.setLong(2, minValue);
			stmt.setLong(3, maxValue);
			try (ResultSet rs = stmt.executeQuery())
			{
				long found = rs.next() ? rs.getLong(1) : 0;
				if (found > 0)
					throw new SQLException("Cannot create " + name + " sequence inside range( " + minValue + ", " + maxValue + ")!  " + found + " "
							+ tableName + "'s exist in this range !", "23000", 20001);
			}
		}
		try (Statement stmt = conn.createStatement())
		{
			stmt.execute("DROP SEQUENCE IF EXISTS " + name);
			stmt.execute("CREATE SEQUENCE " + name + " START WITH " + minValue + " MINVALUE " + minValue + " MAXVALUE " + maxValue);
		}
	}
}
