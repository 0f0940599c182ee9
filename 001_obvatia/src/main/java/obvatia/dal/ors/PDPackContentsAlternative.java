/*
 * Persists PackContentsAlternative rows as children of a pack contents line. The PDPOChild base
 * passes the line's key to create and store as parentID, and REMOVE_ALL clears the alternatives of
 * one line. Reading is shared: read fills an object from four columns starting at a given index.
 * loadInfo therefore starts at column 1, while the list queries, which select the key first, start
 * at 2. The list queries run through select, which binds one or three parameters depending on the
 * statement.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The products (and sizes) that may take the place of a pack contents line in an OR pack
 * (PACKCONTENTSALTERNATIVE, children of PACKCONTENTS).
 */
@Repository
public class PDPackContentsAlternative extends PDPOChild<PackContentsAlternative> implements IPDPackContentsAlternative {

	public PDPackContentsAlternative() {
		CREATE = "insert into PACKCONTENTSALTERNATIVE (PACKCONTENTSALTERNATIVE_ID, PACKCONTENTS_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ? ";
		STORE = "update PACKCONTENTSALTERNATIVE set PACKCONTENTS_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKCONTENTSALTERNATIVE_ID = ? ";
		REMOVE = "delete from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ? ";
		REMOVE_ALL = "delete from PACKCONTENTSALTERNATIVE where PACKCONTENTS_ID = ? ";
		TABLENAME = "PACKCONTENTSALTERNATIVE";
		TABLENAME_ID = "PACKCONTENTSALTERNATIVE_ID";
	}

	/** The alternatives are written through storeAll of their pack contents line. */
	@Override
	protected long getParentID(PersistentObject po) {
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		PackContentsAlternative pca = (PackContentsAlternative) po;
		// Names the alternative by its product key, or by -1 when no product is set.
		return "Alternative product " + (pca.getProduct() != null ? pca.getProduct().getID() : -1);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackContentsAlternative po, long sysUserID) throws Exception {
		// The key comes from the statement's own connection, because this create gets no
		// Connection parameter.
		long id = getTableNextID(stmt.getConnection(), "PACKCONTENTSALTERNATIVE");
		stmt.setLong(1, id);
		// bind fills the parent, product and size at 2 to 4 and returns 5 for the system user; the
		// timestamp goes to 6.
		int idx = bind(stmt, 2, parentID, po);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackContentsAlternative po, long sysUserID) throws Exception {
		// With bind filling 1 to 3, the user and timestamp take 4 and 5, and the row key takes 6
		// for the where clause.
		int idx = bind(stmt, 1, parentID, po);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, long parentID, PackContentsAlternative po) throws SQLException {
		stmt.setLong(idx++, parentID);
		// A product is required, since it is dereferenced without a null check.
		stmt.setLong(idx++, po.getProduct().getID());
		// Without a size, the alternative holds for every size of the product; the scan query
		// matches this through "is null".
		if (po.getSizeDefinition() != null)
			stmt.setLong(idx++, po.getSizeDefinition().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		return idx;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PackContentsAlternative obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, 1, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, int idx, PackContentsAlternative obj) throws SQLException {
		// Only the keys of product and size are read; the objects are not loaded.
		obj.setProduct(new Product(rs.getLong(idx++)));
		long sizeID = rs.getLong(idx++);
		// wasNull refers to the size column just read, so a NULL becomes a null size rather than a
		// size with key 0.
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/** The alternatives of the pack contents line. */
	public ArrayList<PackContentsAlternative> loadAll(Transaction trans, long packContentsID) throws ServerArchipelException {
		// The two -1 values fill select's unused parameters; the query has a single placeholder,
		// so they are never bound.
		return select(trans, "select PACKCONTENTSALTERNATIVE_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PACKCONTENTSALTERNATIVE "
				+ " where PACKCONTENTS_ID = ? order by PACKCONTENTSALTERNATIVE_ID", packContentsID, -1, -1);
	}

	/**
	 * The alternatives in the pack that the scanned product and size are: those of its contents
	 * lines with the product and (when the alternative names one) the size.
	 */
	public ArrayList getPackContentsAlternativeForScanUniqueItemInGivenPack(Transaction trans, long packID, long productID, long sizeDefID) throws ServerArchipelException {
		// Example: an alternative for product 7 with no size matches a scan of product 7 in any
		// size, while one for product 7 in size 3 matches only size 3. Results follow the order of
		// the contents lines in the pack.
		return select(trans, "select PCA.PACKCONTENTSALTERNATIVE_ID, PCA.PRODUCT_ID, PCA.SIZEDEFINITION_ID, PCA.SYSTEMUSER_ID, PCA.TIMESTAMP "
				+ " from PACKCONTENTSALTERNATIVE PCA, PACKCONTENTS PC where PCA.PACKCONTENTS_ID = PC.PACKCONTENTS_ID and PC.PACK_ID = ? "
				+ " and PCA.PRODUCT_ID = ? and (PCA.SIZEDEFINITION_ID is null or PCA.SIZEDEFINITION_ID = ?) order by PC.PACKSEQUENCE", packID, productID, sizeDefID);
	}

	/** True when the pack contents line has alternatives. */
	public boolean existAlternativeProducts(Transaction trans, long packContentsID) throws ServerArchipelException {
		// Loads the whole list only to test whether it has at least one row.
		return !loadAll(trans, packContentsID).isEmpty();
	}

	private ArrayList<PackContentsAlternative> select(Transaction trans, String sql, long p1, long p2, long p3) throws ServerArchipelException {
		ArrayList<PackContentsAlternative> al = new ArrayList<PackContentsAlternative>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, p1);
			// the queries take one parameter (the line) or three (pack, product, size)
			if (sql.chars().filter(ch -> ch == '?').count() == 3) {
				stmt.setLong(2, p2);
				stmt.setLong(3, p3);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The key is column 1; read takes the other four columns from column 2 on.
				PackContentsAlternative pca = new PackContentsAlternative(rs.getLong(1));
				read(rs, 2, pca);
				al.add(pca);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
