/*
 * Maps Image objects to rows of IMAGE, which hold only a code besides the user and timestamp. The
 * constructor sets the inherited SQL strings, and create and store share bindFields.
 * getImageCodeForProduct reads an image code through the product that points to the image.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.Image;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of image (table IMAGE).
 */
@Repository
public final class PDImage extends PersistenceDelegate<Image> implements IPDImage {

	public PDImage() {
		CREATE = "insert into IMAGE (IMAGE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update IMAGE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where IMAGE_ID = ?";
		LOAD = "select IMAGE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from IMAGE where IMAGE_ID = ?";
		REMOVE = "delete from IMAGE where IMAGE_ID = ?";
	}

	/**
	 * Binds code, user and the current time from col on, and returns the next index. From 1
	 * (store) it returns 4, the position of the key in the update.
	 */
	private int bindFields(PreparedStatement stmt, int col, Image obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.getCode());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Image obj, long sysUserID) throws Exception {
		// The key goes at 1 so bindFields starts at 2; the index it returns is not needed here.
		long id = getTableNextID(conn, "IMAGE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Image obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means the key does not exist; this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Image obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key, which the object already holds.
			int col = 2;
			obj.setCode(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The code of the image of the product with the code; null when it has none.
	 */
	@Override
	public String getImageCodeForProduct(Transaction trans, String productCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		try {
			// An unknown product code, or a product without an image, gives no row and a null
			// result. If several products share the code, whichever row comes first is used. If
			// the query fails and the handler returns, null comes back.
			stmt = trans.getConnection().prepareStatement("select I.CODE from IMAGE I, PRODUCT P where P.IMAGE_ID = I.IMAGE_ID and P.CODE = ?");
			stmt.setString(1, productCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
