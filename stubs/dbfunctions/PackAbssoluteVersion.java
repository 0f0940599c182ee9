package dbfunctions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for the database package PACK_ABSSOLUTEVERSION of the Oracle schema, for the H2
 * stand-in (db/01-core-schema.sql registers it with CREATE ALIAS in the schema
 * PACK_ABSSOLUTEVERSION).
 *
 * getShortDataBaseVersion(): the version of the schema without its release: the first column
 * name of ABSSOLUTEDBVERSION (V1_2_3) as 1.2.3.
 */
public class PackAbssoluteVersion
{
	public static String getShortDataBaseVersion(Connection conn) throws SQLException
	{
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select * from ABSSOLUTEDBVERSION where 1 = 0"))
		{
			String column = rs.getMetaData().getColumnName(1);
			return (column.toUpperCase().startsWith("V") ? column.substring(1) : column).replace('_', '.');
		}
	}
}
