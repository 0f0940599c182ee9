/*
 * Counts the images stored for one residential item. The constructor sets the table name and key
 * column that the inherited PersistenceDelegate works with, and getNumberOfImages runs one count
 * query on the caller's transaction connection, closing the result set and statement in the
 * finally block whatever the outcome.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The images taken of the residential items (image viewer module).
 */
@Repository
public class PDUniqueResidItemImage extends PersistenceDelegate<PersistentObject> implements IPDUniqueResidItemImage {

	public PDUniqueResidItemImage() {
		TABLENAME = "UNIQUERESIDITEMIMAGE";
		TABLENAME_ID = "UNIQUERESIDITEMIMAGE_ID";
	}

	/** The number of images of the item. */
	public int getNumberOfImages(Transaction trans, long uniqueResidentialItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from UNIQUERESIDITEMIMAGE where UNIQUERESIDENTIALITEM_ID = ? ");
			stmt.setLong(1, uniqueResidentialItemID);
			rs = stmt.executeQuery();
			// count(*) always yields one row, even for an item with no images, so the 0 then comes
			// from the count itself.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the query threw an SQLException and the handler returned normally; the
		// count is then 0.
		return 0;
	}
}
