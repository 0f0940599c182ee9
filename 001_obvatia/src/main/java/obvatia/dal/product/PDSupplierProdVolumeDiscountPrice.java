/*
 * Maps SupplierProdVolumeDiscountPrice objects to and from rows of SUPPLIERPRODVOLDISCPRICE and
 * lists the prices of one supplier product. Insert and update share createOrStore, because both
 * texts put the key last. loadAll builds its query from two flags and binds the date once for each
 * placeholder those flags add.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.product.SupplierProdVolumeDiscountPrice;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of SupplierProdVolumeDiscountPrice: the rows of table SUPPLIERPRODVOLDISCPRICE, the
 * price of a supplier product from an order quantity on, valid from a start date.
 */
@Repository
public class PDSupplierProdVolumeDiscountPrice extends PersistenceDelegate<SupplierProdVolumeDiscountPrice> implements IPDSupplierProdVolumeDiscountPrice
{
	/**
	 * The trailing space is needed, because callers append "from" directly after the column list.
	 */
	private static final String COLUMNS = "SUPPLIERPRODVOLDISCPRICE_ID, SUPPLIERPRODUCT_ID, QUANTITY, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDSupplierProdVolumeDiscountPrice()
	{
		TABLENAME = "SUPPLIERPRODVOLDISCPRICE";
		TABLENAME_ID = "SUPPLIERPRODVOLDISCPRICE_ID";
		// The key is the last of the seven placeholders, as in STORE's where clause, so both
		// statements bind identically.
		CREATE = "insert into SUPPLIERPRODVOLDISCPRICE (SUPPLIERPRODUCT_ID, QUANTITY, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SUPPLIERPRODVOLDISCPRICE_ID) values ("
				+ getParams(7) + ")";
		LOAD = "select " + COLUMNS + "from SUPPLIERPRODVOLDISCPRICE where SUPPLIERPRODVOLDISCPRICE_ID = ?";
		STORE = "update SUPPLIERPRODVOLDISCPRICE set SUPPLIERPRODUCT_ID = ?, QUANTITY = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where SUPPLIERPRODVOLDISCPRICE_ID = ?";
		REMOVE = "delete from SUPPLIERPRODVOLDISCPRICE where SUPPLIERPRODVOLDISCPRICE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SupplierProdVolumeDiscountPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, SupplierProdVolumeDiscountPrice obj) throws SQLException
	{
		int idx = 2;
		long supplierProductID = rs.getLong(idx++);
		// A NULL SUPPLIERPRODUCT_ID gives a null supplier product rather than one with ID 0.
		obj.setSupplierProduct(rs.wasNull() ? null : new SupplierProduct(supplierProductID));
		obj.setQuantity(rs.getDouble(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SupplierProdVolumeDiscountPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SupplierProdVolumeDiscountPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, SupplierProdVolumeDiscountPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// An insert takes a new key; an update keeps the object's own.
		long id = createOperation ? getTableNextID(conn, "SUPPLIERPRODVOLDISCPRICE") : obj.getID();
		int index = 1;
		if (obj.getSupplierProduct() != null)
			stmt.setLong(index++, obj.getSupplierProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getQuantity());
		stmt.setDouble(index++, obj.getPrice());
		stmt.setDate(index++, obj.getStartDate());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// The key is placeholder 7 in both statements, after the six column values.
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// Zero rows on an update are reported as NO_DATA_FOUND; an update returns 0, an insert its
		// new key.
		return createOperation ? id : 0;
	}

	/**
	 * The volume discount prices of the supplier product by quantity: with onlyValid those started
	 * at the date; without history only the latest of each quantity.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long supplierProductID, Date date, boolean onlyValid, boolean withHistory) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try
		{
			// The alias P lets the subquery below compare its rows with the outer row.
			String sql = "select " + COLUMNS + "from SUPPLIERPRODVOLDISCPRICE P where P.SUPPLIERPRODUCT_ID = ? ";
			if (onlyValid)
				sql += "and P.STARTDATE <= ? ";
			// Without history, only the row with the latest start date for each quantity is kept.
			// With onlyValid that latest date is also limited to the given date, so for starts S1
			// and a later S2 and a date between them, the S1 row is returned; without onlyValid
			// the S2 row is.
			if (!withHistory)
				sql += "and P.STARTDATE = (select max(P2.STARTDATE) from SUPPLIERPRODVOLDISCPRICE P2 where P2.SUPPLIERPRODUCT_ID = P.SUPPLIERPRODUCT_ID "
						+ "and P2.QUANTITY = P.QUANTITY" + (onlyValid ? " and P2.STARTDATE <= ?" : "") + ") ";
			// Rows come by quantity, and within one quantity the newest start first.
			sql += "order by P.QUANTITY, P.STARTDATE desc";
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, supplierProductID);
			// The date is bound once for each placeholder the flags added: none, one with
			// onlyValid, two with onlyValid and no history.
			if (onlyValid)
				stmt.setDate(index++, date);
			if (!withHistory && onlyValid)
				stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SupplierProdVolumeDiscountPrice price = new SupplierProdVolumeDiscountPrice(rs.getLong(1));
				readData(rs, price);
				result.add(price);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
