/*
 * Books arriving garments of a stock transfer directly in the database, using the connection of
 * the caller's transaction. One update adds to a count column of a transfer line, and only when
 * that update hits a line does a second update flag a uniquely coded garment on the transfer. The
 * session is used only to name the user in the log when something fails, and nothing here commits
 * or rolls back.
 */
package obvatia.bl.garment;

import java.sql.PreparedStatement;
import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Garments of a transfer of stock between stock rooms that arrive: the line of the transfer (by
 * its key, or by product, size and grade within the transfer) counts them as accepted or as
 * rejected; an accepted garment with an ID code is marked accepted on the transfer.
 */
public class StockTransferHelper extends MethodObject {

	private final Session session;

	public StockTransferHelper(Session session) throws ServerArchipelException {
		super();
		this.session = session;
	}

	/**
	 * Adds the quantity to the accepted (or the rejected) garments of the transfer line; returns
	 * whether a line of the transfer took them.
	 */
	public boolean updateTransferStock(Transaction trans, int quantity, long stockTransferLineID, long productID, long sizeDefinitionID, long qualityGradeID,
			long stockTransferHeaderID, String primaryID, boolean unique, boolean accepted, boolean rejected, boolean shipped, boolean undo)
			throws ServerArchipelException {
		// Rejected wins over shipped, and shipped over the accepted default; for example, rejected
		// and shipped both true pick QTYREJECTED. The column name comes only from these three
		// literals, while the values go in as bind parameters.
		String column = rejected ? "QTYREJECTED" : (shipped ? "QTYSHIPPED" : "QTYACCEPTED");
		// An undo books the same count negatively, so undoing 3 garments adds -3.
		int amount = undo ? -quantity : quantity;
		PreparedStatement stmt = null;
		try {
			if (stockTransferLineID > 0) {
				// nvl turns a null count into 0 first, since adding to null in SQL would leave
				// null.
				stmt = trans.getConnection().prepareStatement("update STOCKTRANSFERLINE set " + column + " = nvl(" + column + ", 0) + ? where STOCKTRANSFERLINE_ID = ?");
				stmt.setInt(1, amount);
				stmt.setLong(2, stockTransferLineID);
			} else {
				// Without a line key, the lowest line ID with a matching header, product, size and
				// grade takes the count. If none matches, the subquery yields null, no row is
				// updated and false is returned.
				stmt = trans.getConnection().prepareStatement("update STOCKTRANSFERLINE set " + column + " = nvl(" + column + ", 0) + ? where STOCKTRANSFERLINE_ID = "
						+ "(select min(STL.STOCKTRANSFERLINE_ID) from STOCKTRANSFERLINE STL where STL.STOCKTRANSFERHEADER_ID = ? and STL.PRODUCT_LINK_ID = ? "
						+ "and STL.SIZEDEFINITION_LINK_ID = ? and STL.QUALITYGRADE_ID = ?)");
				stmt.setInt(1, amount);
				stmt.setLong(2, stockTransferHeaderID);
				stmt.setLong(3, productID);
				stmt.setLong(4, sizeDefinitionID);
				stmt.setLong(5, qualityGradeID);
			}
			boolean updated = stmt.executeUpdate() > 0;
			if (updated && unique && primaryID != null && accepted) {
				// the garment with the ID code is accepted on the transfer (or no longer, when undone)
				DbUtils.close(stmt);
				// Transfer lines match either by the given line key or by the header key, so with
				// a line key of 0 or less every line of the transfer is searched for the ID code.
				stmt = trans.getConnection().prepareStatement("update STOCKTRANSFERUNIQUEITEM set ACCEPTED = ? where UNIQUEITEM_LINK_ID in "
						+ "(select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ?) and STOCKTRANSFERLINE_ID in (select STOCKTRANSFERLINE_ID from "
						+ "STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = ? or STOCKTRANSFERHEADER_ID = ?)");
				stmt.setString(1, undo ? "N" : "Y");
				stmt.setString(2, primaryID);
				stmt.setLong(3, stockTransferLineID);
				stmt.setLong(4, stockTransferHeaderID);
				stmt.executeUpdate();
			}
			return updated;
		} catch (Exception ex) {
			// Any failure is only logged, so false means either that no line matched or that the
			// update threw.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Transfer stock of user " + session.getSysUserProfile().getID() + " not updated");
			return false;
		} finally {
			DbUtils.close(stmt);
		}
	}
}
