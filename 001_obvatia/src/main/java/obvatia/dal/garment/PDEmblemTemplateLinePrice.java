/*
 * Maps a price of an emblem template line, valid from a start date, to and from
 * EMBLEMTEMPLATELINEPRICE. create draws a new ID and binds it ahead of the start date, line
 * reference, price, user and current time. store binds those five data columns and ends with the
 * ID for the where clause. loadInfo reads them back from column 2 in select order. Each set of
 * binds must match the column list of its SQL text.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of emblem template line price (table EMBLEMTEMPLATELINEPRICE).
 */
@Repository
public final class PDEmblemTemplateLinePrice extends PersistenceDelegate<EmblemTemplateLinePrice> implements IPDEmblemTemplateLinePrice {

	public PDEmblemTemplateLinePrice() {
		CREATE = "insert into EMBLEMTEMPLATELINEPRICE (EMBLEMTEMPLATELINEPRICE_ID, STARTDATE, EMBLEMTEMPLATELINE_ID, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update EMBLEMTEMPLATELINEPRICE set STARTDATE = ?, EMBLEMTEMPLATELINE_ID = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATELINEPRICE_ID = ?";
		LOAD = "select EMBLEMTEMPLATELINEPRICE_ID, STARTDATE, EMBLEMTEMPLATELINE_ID, PRICE, SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATELINEPRICE where EMBLEMTEMPLATELINEPRICE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, EmblemTemplateLinePrice obj, long sysUserID) throws Exception {
		// The new ID is drawn first because it is parameter 1 and the returned value.
		long id = getTableNextID(conn, "EMBLEMTEMPLATELINEPRICE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDate(col++, obj.getStartDate());
		// A missing line is written as SQL NULL instead of being dereferenced.
		if (obj.getEmblemTemplateLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplateLine().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		stmt.setLong(col++, sysUserID);
		// Each create and store stamps the row with the current time and the calling user.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, EmblemTemplateLinePrice obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDate(col++, obj.getStartDate());
		if (obj.getEmblemTemplateLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplateLine().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no price has this ID, reported with the NO_DATA_FOUND vendor
		// code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, EmblemTemplateLinePrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setStartDate(rs.getDate(col++));
			long emblemTemplateLineID = rs.getLong(col++);
			// Only SQL NULL gives no line here; a stored 0 yields a reference with ID 0.
			obj.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(emblemTemplateLineID));
			obj.setPrice(rs.getDouble(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
