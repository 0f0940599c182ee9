/*
 * Loads one EMBLEMFONT row by its key into an EmblemFont: code, description, system user and
 * timestamp.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.product.EmblemFont;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.stereotype.Repository;

/**
 * Persistence of EmblemFont: the rows of table EMBLEMFONT.
 */
@Repository
public class PDEmblemFont extends PersistenceDelegate<EmblemFont> implements IPDEmblemFont
{
	public PDEmblemFont()
	{
		TABLENAME = "EMBLEMFONT";
		TABLENAME_ID = "EMBLEMFONT_ID";
		LOAD = "select EMBLEMFONT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from EMBLEMFONT where EMBLEMFONT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, EmblemFont obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the key raises an SQLException that carries NO_DATA_FOUND as its vendor
			// code.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key the object already holds, so reading starts at column 2 and
			// follows LOAD's column order; a column added to LOAD needs a read at the same
			// position.
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setDescription(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
