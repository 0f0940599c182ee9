package dbfunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database function FSGET_IDCODELENGTHS of the Oracle schema, for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS).
 *
 * fsget_idcodelengths(plantID, packageType, primary): the lengths of the ID codes that the unique ID
 * configurations (UNIQUEIDCONFIGURATION) of the plant's business units give items of the package type,
 * of the primary IDs ('Y'), the secondary IDs ('N') or both ('B'); distinct, ascending, comma separated
 * (null when there are none). The linen and garment assistants get it at their web user's log-on.
 */
public class IdCodeLengths
{
	public static String getIdCodeLengths(Connection conn, Long plantID, Integer packageType, String primary) throws SQLException
	{
		if (plantID == null || packageType == null)
			return null;
		try (PreparedStatement stmt = conn.prepareStatement("select distinct U.IDLENGTH from UNIQUEIDCONFIGURATION U, BUSINESSUNIT B "
				+ "where B.BUSINESSUNIT_ID = U.BUSINESSUNIT_ID and B.PLANT_ID = ? and U.PACKAGETYPE = ? and U.IDLENGTH is not null "
				+ "and (? = 'B' or nvl(U.PRIMARYID, 'N') = ?) order by U.IDLENGTH"))
		{
			stmt.setLong(1, plantID);
			stmt.setInt(2, packageType);
			stmt.setString(3, primary);
			stmt.setString(4, primary);
			StringBuilder lengths = new StringBuilder();
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					if (lengths.length() > 0)
						lengths.append(',');
					lengths.append(rs.getInt(1));
				}
			}
			return lengths.length() == 0 ? null : lengths.toString();
		}
	}
}
