package dbfunctions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.api.Trigger;

/**
 * Stands in for a before-insert row trigger of the Oracle schema on STANDARDDELIVERY, for the H2 stand-in
 * (db/delivery.sql creates it with CREATE TRIGGER): a standard delivery inserted without its transport article
 * gets the default one (the first, as PDTransportArticle.getDefaultTransportArticle takes it), so that its
 * readers load the transport article it names. A trigger, not a column default, because H2 can't re-create a
 * default that selects from another table when it opens its database file again.
 */
public class DefaultTransportArticle implements Trigger
{
	private int column;

	@Override
	public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException
	{
		try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, "TRANSPORTARTICLE_ID"))
		{
			rs.next();
			column = rs.getInt("ORDINAL_POSITION") - 1;
		}
	}

	@Override
	public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException
	{
		if (newRow[column] != null)
			return;
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT MIN(TRANSPORTARTICLE_ID) FROM TRANSPORTARTICLE WHERE DEFAULTTRANSPORTARTICLE = 'Y'"))
		{
			rs.next();
			newRow[column] = rs.getObject(1);
		}
	}
}
