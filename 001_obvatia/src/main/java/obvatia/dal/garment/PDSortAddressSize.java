/*
 * Handles sort addresses of size definitions per plant in SORTADDRESSPERSIZEDEFINITION. Lookups
 * and writes are scoped to the plant of the session's current business unit. Reading yields the
 * address or null. Writing always deletes the size's current row in that plant first, then inserts
 * the given address only when it contains non-whitespace text, so passing null or blank removes
 * the address.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The sort address of a size per plant (table SORTADDRESSPERSIZEDEFINITION), for the plant of the session's
 * business unit.
 */
@Repository
public class PDSortAddressSize {

	/**
	 * The sort address in the session's plant, or null.
	 */
	public String getSortAddress(Transaction trans, long sizeDefinitionID) throws ServerArchipelException {
		String result = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select SORTADDRESS from SORTADDRESSPERSIZEDEFINITION where SIZEDEFINITION_ID = ? and PLANT_ID = ?");
			stmt.setLong(1, sizeDefinitionID);
			// The plant filter comes from the session. Only the first row of the result is used,
			// and with no row the result stays null.
			stmt.setLong(2, currentPlantID());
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

	/**
	 * Stores the sort address in the session's plant; an empty address removes it.
	 */
	public void storeSortAddress(Transaction trans, long sizeDefinitionID, String sortAddress) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The delete runs first so the insert below never adds a second row for the same size
			// definition and plant.
			stmt = trans.getConnection().prepareStatement("delete from SORTADDRESSPERSIZEDEFINITION where SIZEDEFINITION_ID = ? and PLANT_ID = ?");
			stmt.setLong(1, sizeDefinitionID);
			stmt.setLong(2, currentPlantID());
			stmt.executeUpdate();
			// Closing and clearing the delete statement here leaves the finally block responsible
			// only for the insert statement, if one is prepared.
			DbUtils.close(stmt);
			stmt = null;
			// The trim is used only for this test; the stored text is the original string, for
			// example " B2" keeps its leading space.
			if (sortAddress != null && sortAddress.trim().length() > 0) {
				stmt = trans.getConnection().prepareStatement("insert into SORTADDRESSPERSIZEDEFINITION (SIZEDEFINITION_ID, PLANT_ID, SORTADDRESS) values (?, ?, ?)");
				stmt.setLong(1, sizeDefinitionID);
				stmt.setLong(2, currentPlantID());
				stmt.setString(3, sortAddress);
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Derived from the session each time it is called. If the current business unit or its plant
	 * is null, the chain throws NullPointerException.
	 */
	private static long currentPlantID() {
		return PersistenceDelegate.getSession().getCurrentBusinessUnit().getPlant().getID();
	}
}
