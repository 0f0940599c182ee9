/*
 * Maps emblem template prices between EmblemTemplatePrice objects and the EMBLEMTEMPLATEPRICE
 * table. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements. The
 * inherited code hands each prepared statement to create, store or loadInfo, which bind or read
 * columns in exactly the order those SQL strings list them. Every write stamps the row with the
 * calling user and the current time.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of emblem template price (table EMBLEMTEMPLATEPRICE).
 */
@Repository
public final class PDEmblemTemplatePrice extends PersistenceDelegate<EmblemTemplatePrice> implements IPDEmblemTemplatePrice {

	public PDEmblemTemplatePrice() {
		CREATE = "insert into EMBLEMTEMPLATEPRICE (EMBLEMTEMPLATEPRICE_ID, STARTDATE, EMBLEMTEMPLATE_ID, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update EMBLEMTEMPLATEPRICE set STARTDATE = ?, EMBLEMTEMPLATE_ID = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMTEMPLATEPRICE_ID = ?";
		LOAD = "select EMBLEMTEMPLATEPRICE_ID, STARTDATE, EMBLEMTEMPLATE_ID, PRICE, SYSTEMUSER_ID, TIMESTAMP from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATEPRICE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATEPRICE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, EmblemTemplatePrice obj, long sysUserID) throws Exception {
		// The new key comes from the inherited per-table ID source before any binding, so it fills
		// parameter 1 and is also what the caller gets back.
		long id = getTableNextID(conn, "EMBLEMTEMPLATEPRICE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDate(col++, obj.getStartDate());
		// A price with no template is stored with a NULL foreign key, and loadInfo turns that NULL
		// back into a null template.
		if (obj.getEmblemTemplate() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplate().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		stmt.setLong(col++, sysUserID);
		// The row timestamp is always the time of this write; the object's own timestamp is
		// neither read nor changed here.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, EmblemTemplatePrice obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDate(col++, obj.getStartDate());
		if (obj.getEmblemTemplate() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplate().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound last because it fills the where clause, the sixth placeholder of STORE.
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this ID, which is raised as NO_DATA_FOUND instead of
		// passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, EmblemTemplatePrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the ID the object already holds.
			int col = 2;
			obj.setStartDate(rs.getDate(col++));
			long emblemTemplateID = rs.getLong(col++);
			// getLong returns 0 for SQL NULL, so wasNull must be asked right after it; only NULL
			// yields no template.
			obj.setEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(emblemTemplateID));
			obj.setPrice(rs.getDouble(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
