/*
 * Persists PLPCTreatmentCheckScheme rows, which are keyed by a pair: the detail key (the object's
 * own key) and the product list line. create inserts the row under the key the object already
 * carries, and store updates the factor of the pair. getUnique checks whether the pair already has
 * a row. LOAD and REMOVE take only the detail key, so REMOVE clears the rows of every product list
 * line of the detail, and loadInfo reads the first row the query returns.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * How far the treatment check of a check scheme detail has come for a product of a customer
 * (PLPCTREATMENTCHECKSCHEME, one row per detail and product list line): the factor that builds up
 * with every wash until the check is due.
 */
@Repository
public class PDPLPCTreatmentCheckScheme extends PersistenceDelegate<PLPCTreatmentCheckScheme> implements IPDPLPCTreatmentCheckScheme {

	public PDPLPCTreatmentCheckScheme() {
		CREATE = "insert into PLPCTREATMENTCHECKSCHEME (TREATMENTCHECKSCHEMEDETAIL_ID, PRODUCTLISTPERCUSTOMER_ID, FACTOR, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select PRODUCTLISTPERCUSTOMER_ID, FACTOR, SYSTEMUSER_ID, TIMESTAMP from PLPCTREATMENTCHECKSCHEME where TREATMENTCHECKSCHEMEDETAIL_ID = ? ";
		STORE = "update PLPCTREATMENTCHECKSCHEME set FACTOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEMEDETAIL_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ? ";
		REMOVE = "delete from PLPCTREATMENTCHECKSCHEME where TREATMENTCHECKSCHEMEDETAIL_ID = ? ";
		TABLENAME = "PLPCTREATMENTCHECKSCHEME";
		TABLENAME_ID = "TREATMENTCHECKSCHEMEDETAIL_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, PLPCTreatmentCheckScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		// No key is generated; the row takes the detail key the object carries, and that same key
		// is returned.
		stmt.setLong(idx++, obj.getID());
		// The product list line must be set, because it is the second half of the row's identity.
		stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		stmt.setDouble(idx++, obj.getFactor());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, PLPCTreatmentCheckScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setDouble(idx++, obj.getFactor());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Both halves of the key are bound last, for the where clause; a pair with no row gives
		// NO_DATA_FOUND.
		stmt.setLong(idx++, obj.getID());
		stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PLPCTreatmentCheckScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// Only the key of the product list line is read; the line itself is not loaded.
			obj.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(idx++)));
			obj.setFactor(rs.getDouble(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The row of the detail and the product list line of the object, its factor read into the
	 * object; the key of the detail, or -1 when there is no row yet.
	 */
	public long getUnique(Transaction trans, PLPCTreatmentCheckScheme plpcts) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select FACTOR from PLPCTREATMENTCHECKSCHEME where TREATMENTCHECKSCHEMEDETAIL_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ? ");
			stmt.setLong(1, plpcts.getID());
			stmt.setLong(2, plpcts.getProductListPerCustomer().getID());
			rs = stmt.executeQuery();
			// The factor is set only when a row is found; otherwise the object keeps the factor it
			// had.
			if (rs.next()) {
				plpcts.setFactor(rs.getDouble(1));
				return plpcts.getID();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The -1 tells the caller that the pair has no row yet.
		return -1;
	}
}
