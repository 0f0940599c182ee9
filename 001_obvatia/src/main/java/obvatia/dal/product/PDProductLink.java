/*
 * Reads and writes product links: PRODUCT_LINK rows holding a code and an optional product, with
 * their descriptions in PRODUCT_LINK_DESC. loadInfo maps a row onto the object. create and store
 * both go through createOrStore, which binds the shared values and puts the key where the insert
 * or the update needs it.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ProductLink: the rows of table PRODUCT_LINK.
 */
@Repository
public class PDProductLink extends PersistenceDelegate<ProductLink> implements IPDProductLink
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDProductLink()
	{
		TABLENAME = "PRODUCT_LINK";
		TABLENAME_ID = "PRODUCT_LINK_ID";
		CREATE = "insert into PRODUCT_LINK (PRODUCT_LINK_ID, CODE, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select PRODUCT_LINK_ID, CODE, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCT_LINK where PRODUCT_LINK_ID = ?";
		STORE = "update PRODUCT_LINK set CODE = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_LINK_ID = ?";
		REMOVE = "delete from PRODUCT_LINK where PRODUCT_LINK_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("PRODUCT_LINK_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductLink obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCode(rs.getString(index++));
			long productID = rs.getLong(index++);
			// getLong gives 0 for a null column, so wasNull is what keeps a link without a product
			// as null.
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductLink obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductLink obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductLink obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		// Example positions: an insert binds key 1, code 2, product 3, user 4, time 5; an update
		// binds code 1 through time 4, then the key at 5.
		if (createOperation)
		{
			id = getTableNextID(conn, "PRODUCT_LINK");
			// The new key goes onto the object before binding, because the descriptions below are
			// stored under obj.getID().
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		if (obj.getProduct() != null)
			stmt.setLong(index++, obj.getProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		// An update returns 0, an insert the new key.
		return id;
	}
}
