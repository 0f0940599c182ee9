/*
 * Persists tax definitions that give a customer's product, per type, a tax group, in
 * CUSTOMERPRODUCTTAXDEF with a key drawn from the table's sequence. createOrStore binds customer,
 * product, type and tax group, writing null references as SQL NULL, and leaves the user, the
 * timestamp and the store key to StatementPDHelper. loadInfo rebuilds the references as id-only
 * objects. Besides the single-row methods, one statement deletes all definitions of a
 * customer-product pair, and one query lists a customer's definitions with the product code joined
 * in, ordered by code and type.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerProductTaxDef extends PersistenceDelegate<CustomerProductTaxDef> implements IPDCustomerProductTaxDef
{
	public PDCustomerProductTaxDef()
	{
		TABLENAME = "CUSTOMERPRODUCTTAXDEF";
		TABLENAME_ID = "CUSTOMERPRODUCTTAXDEF_ID";
		CREATE = "insert into CUSTOMERPRODUCTTAXDEF (" +
				"CUSTOMERPRODUCTTAXDEF_ID, CUSTOMER_ID, PRODUCT_ID, TYPE, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERPRODUCTTAXDEF set " +
				"CUSTOMER_ID = ?, PRODUCT_ID = ?, TYPE = ?, TAXGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERPRODUCTTAXDEF_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, PRODUCT_ID, TYPE, TAXGROUP_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERPRODUCTTAXDEF where CUSTOMERPRODUCTTAXDEF_ID = ?";
		REMOVE = "delete from CUSTOMERPRODUCTTAXDEF where CUSTOMERPRODUCTTAXDEF_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPRODUCTTAXDEF where CUSTOMERPRODUCTTAXDEF_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerProductTaxDef obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key comes from the table's sequence and is set on the object before binding.
			id = getTableNextID(conn, "CUSTOMERPRODUCTTAXDEF");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A null customer, product or tax group is written as NULL; otherwise the id is written
		// whatever its value.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		if (obj.getProduct() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProduct().getID());
		stmt.setInt(idx++, obj.getType());
		if (obj.getTaxGroup() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getTaxGroup().getID());
		// Create has bound 5 values, so idx is 6 (user at 6, timestamp at 7). Store has bound 4,
		// so idx is 5, with user at 5, timestamp at 6 and the key of the where clause at 7.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerProductTaxDef obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerProductTaxDef obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerProductTaxDef obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// Customer and product are built without a wasNull check, so a NULL column gives an
			// object with id 0 rather than null; only the tax group can come back null.
			obj.setCustomer(new Customer(rs.getLong(idx++)));
			obj.setProduct(new Product(rs.getLong(idx++)));
			obj.setType(rs.getInt(idx++));
			long taxGroupID = rs.getLong(idx++);
			obj.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The tax definitions of the product for the customer are removed.
	 */
	public void deleteCustomerProductTax(Transaction trans, long customerID, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The id parameter is matched against PRODUCT_ID. All types of the pair go in one
			// statement, and when nothing matches nothing is deleted.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERPRODUCTTAXDEF where CUSTOMER_ID = ? and PRODUCT_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The tax definitions of the customer (of the product when > 0), per product and type (1
	 * rent, 2 wash, 3 replacement, 4 sales, 5 wash COG).
	 */
	public ArrayList getAllCustomerProductTaxTurnoverDefs(Transaction trans, long customerID, long productID) throws ServerArchipelException
	{
		ArrayList<CustomerProductTaxDef> list = new ArrayList<CustomerProductTaxDef>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The left outer join keeps definitions whose product has no PRODUCT row, giving them
			// a null code. A productID of 0 or less leaves out both the product condition and its
			// placeholder.
			stmt = trans.getConnection().prepareStatement("select CPTD.CUSTOMERPRODUCTTAXDEF_ID, CPTD.CUSTOMER_ID, CPTD.PRODUCT_ID, P.CODE, CPTD.TYPE, CPTD.TAXGROUP_ID, "
					+ "CPTD.SYSTEMUSER_ID, CPTD.TIMESTAMP from CUSTOMERPRODUCTTAXDEF CPTD left outer join PRODUCT P on P.PRODUCT_ID = CPTD.PRODUCT_ID "
					+ "where CPTD.CUSTOMER_ID = ?" + (productID > 0 ? " and CPTD.PRODUCT_ID = ?" : "") + " order by P.CODE, CPTD.TYPE");
			stmt.setLong(1, customerID);
			// The second placeholder exists only when productID > 0, so its binding must follow
			// the same test as the SQL text.
			if (productID > 0)
				stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int idx = 1;
				CustomerProductTaxDef cptd = new CustomerProductTaxDef(rs.getLong(idx++));
				cptd.setCustomer(new Customer(rs.getLong(idx++)));
				Product product = new Product(rs.getLong(idx++));
				// Only the product's id and code are filled.
				product.setCode(rs.getString(idx++));
				cptd.setProduct(product);
				cptd.setType(rs.getInt(idx++));
				long taxGroupID = rs.getLong(idx++);
				cptd.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
				cptd.setSystemUserID(rs.getLong(idx++));
				cptd.setTimestamp(rs.getTimestamp(idx++));
				list.add(cptd);
			}
		}
		catch (SQLException e)
		{
			// After the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
