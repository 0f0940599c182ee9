/*
 * Maps replacement prices to CUSTOMERREPLACEMENTPRICE rows, each tied to a customer by key and
 * optionally to a general price list, a product and a size definition. create and store share
 * createOrStore, which binds values in the column order of CREATE and STORE, and loadInfo reads
 * them back in the order of LOAD. Only the keys of referenced objects are stored, and loading
 * builds each one from its key alone.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerReplacementPrice extends PersistenceDelegate<CustomerReplacementPrice> implements IPDCustomerReplacementPrice
{
	public PDCustomerReplacementPrice()
	{
		TABLENAME = "CUSTOMERREPLACEMENTPRICE";
		TABLENAME_ID = "CUSTOMERREPLACEMENTPRICE_ID";
		CREATE = "insert into CUSTOMERREPLACEMENTPRICE (" +
				"CUSTOMERREPLACEMENTPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CREATIONUSER_ID, " +
				"CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, " +
				"CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		STORE = "update CUSTOMERREPLACEMENTPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, CREATIONUSER_ID = ?, " +
				"CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, " +
				"CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERREPLACEMENTPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CREATIONUSER_ID, CREATIONTIMESTAMP, " +
				"RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, CUSTOMER_ID, PRODUCT_ID, " +
				"SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERREPLACEMENTPRICE where CUSTOMERREPLACEMENTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERREPLACEMENTPRICE where CUSTOMERREPLACEMENTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERREPLACEMENTPRICE where CUSTOMERREPLACEMENTPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerReplacementPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Twelve values sit between the key and the helper. Create puts the key at 1, PRICE at 2
		// and SIZEDEFINITION_ID at 13, with the helper at 14 of 15. Store has the values at 1 to
		// 12, the helper at 13 and the key at 15.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERREPLACEMENTPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, obj.getRatificationUserID());
		stmt.setTimestamp(idx++, obj.getRatificationTimestamp());
		// The customer is a plain key and is always bound, so it is never written as NULL; a NULL
		// column would load as 0 through getLong.
		stmt.setLong(idx++, obj.getCustomerID());
		// Product and size definition are optional, and a missing one is written as SQL NULL.
		if (obj.getProduct() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProduct().getID());
		if (obj.getSizeDefinition() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerReplacementPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerReplacementPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerReplacementPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Only the result set opened here is closed in finally, even when a read throws; the
			// statement belongs to the caller.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setCreationUserID(rs.getLong(idx++));
			obj.setCreationTimestamp(rs.getTimestamp(idx++));
			obj.setRatificationStartDate(rs.getDate(idx++));
			obj.setRatificationUserID(rs.getLong(idx++));
			obj.setRatificationTimestamp(rs.getTimestamp(idx++));
			// getLong returns 0 for NULL, so for each optional key wasNull must be checked right
			// after its own getLong, before the next column is read.
			obj.setCustomerID(rs.getLong(idx++));
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
