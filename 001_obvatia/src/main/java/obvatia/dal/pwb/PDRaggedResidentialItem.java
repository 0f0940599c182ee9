/*
 * Maps rows of RAGGEDRESIDENTIALITEM to RaggedResidentialItem objects and looks up item keys by ID
 * code. The base PersistenceDelegate is given the LOAD, STORE and REMOVE statements, and it calls
 * loadInfo and store on them with prepared statements. References to client, business unit and
 * product are kept as bare-key objects, with absent ones written as SQL NULL. loadDetails then
 * replaces the bare client with a full one through pdClient. Both lookups share the private find
 * helper, which binds a fixed shape of three parameters.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.RaggedResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The ragged residential items (RAGGEDRESIDENTIALITEM): items taken out as rags, still found by
 * their primary or secondary ID code.
 */
@Repository
public class PDRaggedResidentialItem extends PersistenceDelegate<RaggedResidentialItem> implements IPDRaggedResidentialItem {

	public PDRaggedResidentialItem() {
		LOAD = "select CLIENT_ID, BUSINESSUNIT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from RAGGEDRESIDENTIALITEM where RAGGEDRESIDENTIALITEM_ID = ? ";
		STORE = "update RAGGEDRESIDENTIALITEM set CLIENT_ID = ?, BUSINESSUNIT_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGGEDRESIDENTIALITEM_ID = ? ";
		REMOVE = "delete from RAGGEDRESIDENTIALITEM where RAGGEDRESIDENTIALITEM_ID = ? ";
		TABLENAME = "RAGGEDRESIDENTIALITEM";
		TABLENAME_ID = "RAGGEDRESIDENTIALITEM_ID";
	}

	/**
	 * Binds the parameters in the column order of STORE, with the item's key last for the where
	 * clause. Zero updated rows means no row has that key, and this is reported as NO_DATA_FOUND.
	 */
	@Override
	public void store(Connection con, PreparedStatement stmt, RaggedResidentialItem obj, long sysUserID) throws Exception {
		int idx = 1;
		// A missing client becomes -1 here, which setID writes as NULL.
		setID(stmt, idx++, obj.getClient() != null ? obj.getClient().getID() : -1);
		setID(stmt, idx++, obj.getBusinessunit() != null ? obj.getBusinessunit().getID() : -1);
		setID(stmt, idx++, obj.getProduct() != null ? obj.getProduct().getID() : -1);
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the server clock at the moment of storing, not a value carried on the
		// object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Only positive keys are written as numbers, so -1 and 0 both become NUMERIC NULL. For
	 * example, an item without a product stores NULL in PRODUCT_ID.
	 */
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException {
		if (id > 0)
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/**
	 * Fills the object from the single row with its key and throws NO_DATA_FOUND when there is
	 * none. The result set is closed here, but the statement is not, since it comes from the
	 * caller.
	 */
	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, RaggedResidentialItem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// getLong returns 0 for a NULL column, so wasNull is what tells an absent reference
			// from key 0. It must be checked right after each read.
			long id = rs.getLong(idx++);
			obj.setClient(rs.wasNull() ? null : new Client(id));
			id = rs.getLong(idx++);
			obj.setBusinessunit(rs.wasNull() ? null : new BusinessUnit(id));
			id = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(id));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The client of the item, with its customer. */
	@Override
	public void loadDetails(Transaction trans, RaggedResidentialItem obj) throws ServerArchipelException {
		// Only an item that already has a client is expanded, so a NULL CLIENT_ID stays null.
		if (obj.getClient() != null)
			obj.setClient(pdClient.getClientByID(trans, obj.getClient().getID()));
	}

	/** The ragged item with the primary or secondary ID code; -1 when there is none. */
	public long getRaggedResidentialItemID(Transaction trans, String idCodeStr) throws ServerArchipelException {
		// find always binds the code to the first two placeholders and its long to the third. Here
		// the code fills PRIMARYID and SECONDARYID, and -1 fills the third placeholder so that the
		// comparison with -1 holds. When several rows match, the first returned is used.
		return find(trans, "select RAGGEDRESIDENTIALITEM_ID from RAGGEDRESIDENTIALITEM where (PRIMARYID = ? or SECONDARYID = ?) and ? = -1 ", idCodeStr, -1);
	}

	/**
	 * The ragged item of a business unit of the plant with the ID code as primary (or as secondary)
	 * ID; -1 when there is none.
	 */
	public long existsRaggedItemForIDcode(Transaction trans, String text, long webUserPlantID, boolean primaryID) throws ServerArchipelException {
		// The column is chosen by primaryID and concatenated into the SQL. The second placeholder
		// receives the code again, and the plant key fills BU.PLANT_ID through the join on the
		// business unit.
		return find(trans, "select R.RAGGEDRESIDENTIALITEM_ID from RAGGEDRESIDENTIALITEM R, BUSINESSUNIT BU where R." + (primaryID ? "PRIMARYID" : "SECONDARYID")
				+ " = ? and R.PRIMARYID is not null and ? is not null and R.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = ? ", text, webUserPlantID);
	}

	/** The first key of the query with the code (twice) and the long parameter. */
	private long find(Transaction trans, String sql, String code, long param) throws ServerArchipelException {
		// The caller's SQL must have exactly three placeholders in this order: code, code, long.
		// Both the statement and the result set are closed in every case.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setString(1, code);
			stmt.setString(2, code);
			stmt.setLong(3, param);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no row matched, or when ExceptionHandlerServer.handle returns instead of
		// throwing.
		return -1;
	}

	private IPDClient pdClient;
}
