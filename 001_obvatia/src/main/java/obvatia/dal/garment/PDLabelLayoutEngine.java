/*
 * Reads the label layout engine table and answers print lookups: the interface code a print engine
 * uses for a layout, the customer a scanned item belongs to, and the delivery label layout that
 * applies. The constructor sets only LOAD and REMOVE, with the table and key names, and loadInfo
 * fills just the system user and timestamp. Each query method opens its own statement on the
 * transaction's connection and closes it in finally.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the label layouts per print engine (table LABELLAYOUTENGINE): the code under
 * which a label printing engine knows a label layout, for one business unit or for all.
 */
@Repository
public final class PDLabelLayoutEngine extends PersistenceDelegate<PersistentObject> implements IPDLabelLayoutEngine {

	public PDLabelLayoutEngine() {
		TABLENAME = "LABELLAYOUTENGINE";
		TABLENAME_ID = "LABELLAYOUTENGINE_ID";
		LOAD = "select LABELLAYOUTENGINE_ID, SYSTEMUSER_ID, TIMESTAMP from LABELLAYOUTENGINE where LABELLAYOUTENGINE_ID = ?";
		REMOVE = "delete from LABELLAYOUTENGINE where LABELLAYOUTENGINE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The interface code of the label layout for the print engine: that of the business unit,
	 * else the one for all business units; null when there is none.
	 */
	@Override
	public String getInterfaceCode(Transaction trans, long labelLayoutID, long businessUnitID, long labelPrintEngineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows for the given business unit and rows with no business unit both match, and
			// nulls last puts the unit's own row first. With a row for unit 7 (code A) and one for
			// all units (code B), unit 7 gets A and unit 8 gets B.
			stmt = trans.getConnection().prepareStatement("select INTERFACECODE from LABELLAYOUTENGINE where LABELLAYOUT_ID = ? and LABELPRINTENGINE_ID = ? "
					+ "and (BUSINESSUNIT_ID = ? or BUSINESSUNIT_ID is null) order by BUSINESSUNIT_ID nulls last");
			stmt.setLong(1, labelLayoutID);
			stmt.setLong(2, labelPrintEngineID);
			stmt.setLong(3, businessUnitID);
			rs = stmt.executeQuery();
			// Only the first row is read. If handle returns after an exception, control reaches
			// the trailing return null.
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The customer of the item's distribution point; 0 when the item has none.
	 */
	@Override
	public long getORSCustomer(Transaction trans, UniqueItemPool ui) throws ServerArchipelException {
		// A customer already on the item with a positive ID is returned at once, and no query
		// runs.
		if (ui.getCustomer() != null && ui.getCustomer().getID() > 0) {
			return ui.getCustomer().getID();
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Otherwise the customer is found through the item's distribution point and that
			// point's department. The result is 0 when the join yields no row.
			stmt = trans.getConnection().prepareStatement("select D.CUSTOMER_ID from UNIQUEITEM UI, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ "where UI.UNIQUEITEM_ID = ? and DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID");
			stmt.setLong(1, ui.getID());
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The delivery label layout of the customer's product list line of the item; -1 when it has
	 * none.
	 */
	@Override
	public long getORSLabelLayoutID(Transaction trans, UniqueItemPool ui, ProductListPerCustomer plpc) throws ServerArchipelException {
		// All three conditions must hold for an ID to be returned. A layout with an ID of 0 or
		// less counts as none and yields -1.
		if (plpc != null && plpc.getDeliveryLabelLayout() != null && plpc.getDeliveryLabelLayout().getID() > 0) {
			return plpc.getDeliveryLabelLayout().getID();
		}
		return -1;
	}
}
