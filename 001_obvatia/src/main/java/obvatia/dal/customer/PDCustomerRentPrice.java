/*
 * Maps rent prices to CUSTOMERRENTPRICE rows, each with an optional general price list and an
 * optional product list per customer line. create and store share createOrStore, loadInfo reads
 * one row by key, and loadWhere returns all rows matching a where clause as loaded objects.
 * copyCustomerRentPrice uses loadWhere to duplicate one line's prices onto another.
 * updateContractCoefficientForCustomer works apart from the object mapping, as one set-based
 * update.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerRentPrice extends PersistenceDelegate<CustomerRentPrice> implements IPDCustomerRentPrice
{
	public PDCustomerRentPrice()
	{
		TABLENAME = "CUSTOMERRENTPRICE";
		TABLENAME_ID = "CUSTOMERRENTPRICE_ID";
		CREATE = "insert into CUSTOMERRENTPRICE (" +
				"CUSTOMERRENTPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CHANGESPERWEEK, " +
				"INVOICEFREQUENCYNUMBER, TYPEOFRENT, PRODUCTLISTPERCUSTOMER_ID, COEFFICIENT, CREATIONUSER_ID, " +
				"CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
		STORE = "update CUSTOMERRENTPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, CHANGESPERWEEK = ?, " +
				"INVOICEFREQUENCYNUMBER = ?, TYPEOFRENT = ?, PRODUCTLISTPERCUSTOMER_ID = ?, COEFFICIENT = ?, " +
				"CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONUSER_ID = ?, " +
				"RATIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERRENTPRICE_ID = ?";
		// LOAD lists the columns in the order loadInfo reads them, and STORE lists them in the
		// order createOrStore binds them, so all three must change together.
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CHANGESPERWEEK, INVOICEFREQUENCYNUMBER, " +
				"TYPEOFRENT, PRODUCTLISTPERCUSTOMER_ID, COEFFICIENT, CREATIONUSER_ID, CREATIONTIMESTAMP, " +
				"RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerRentPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Fourteen values sit between the key and the helper. On create the key is 1, PRICE
		// through RATIFICATIONTIMESTAMP take 2 to 15, and the helper starts at 16 for the last two
		// of 17. On store the values take 1 to 14, the helper starts at 15 and the key is 17.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERRENTPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// Both nullable references are written as SQL NULL of type NUMERIC when missing. loadInfo
		// turns a NULL back into null through wasNull, so an absent reference never becomes key 0.
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		stmt.setInt(idx++, obj.getChangesPerWeek());
		stmt.setInt(idx++, obj.getInvoiceFrequencyNumber());
		// Type of rent is an int in this table, while the discount table reads and writes it as a
		// byte.
		stmt.setInt(idx++, obj.getTypeOfRent());
		if (obj.getProductListPerCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		stmt.setDouble(idx++, obj.getCoefficient());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, obj.getRatificationUserID());
		stmt.setTimestamp(idx++, obj.getRatificationTimestamp());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerRentPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerRentPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerRentPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			// GENERALPRICELIST_ID is the third column of LOAD and PRODUCTLISTPERCUSTOMER_ID the
			// eighth. Each is followed at once by wasNull, which only reports on the column read
			// last.
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setChangesPerWeek(rs.getInt(idx++));
			obj.setInvoiceFrequencyNumber(rs.getInt(idx++));
			obj.setTypeOfRent(rs.getInt(idx++));
			long productListPerCustomerID = rs.getLong(idx++);
			obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
			obj.setCoefficient(rs.getDouble(idx++));
			obj.setCreationUserID(rs.getLong(idx++));
			obj.setCreationTimestamp(rs.getTimestamp(idx++));
			obj.setRatificationStartDate(rs.getDate(idx++));
			obj.setRatificationUserID(rs.getLong(idx++));
			obj.setRatificationTimestamp(rs.getTimestamp(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<CustomerRentPrice> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CustomerRentPrice> result = new ArrayList<CustomerRentPrice>();
		try
		{
			// Only keys are read. The where text is appended as given, params are bound in order
			// with setObject, and the statement and result set are closed before the loads.
			stmt = trans.getConnection().prepareStatement("select CUSTOMERRENTPRICE.CUSTOMERRENTPRICE_ID from CUSTOMERRENTPRICE where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Each key is loaded by its own query, so copying a line with n prices costs 1 + n reads
		// before the inserts.
		for (Long id : ids)
		{
			CustomerRentPrice obj = new CustomerRentPrice(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Copies the rent prices of one product list per customer line to another.
	 */
	public void copyCustomerRentPrice(Transaction trans, long plpcOldID, long plpcNewID) throws ServerArchipelException
	{
		// The loaded prices keep their amounts, start dates and ratification data. Only the line
		// reference changes before each is passed to create, and the old line's rows stay. With no
		// prices on the old line, nothing is created.
		for (CustomerRentPrice price : loadWhere(trans, "CUSTOMERRENTPRICE.PRODUCTLISTPERCUSTOMER_ID = ?", Long.valueOf(plpcOldID)))
		{
			price.setProductListPerCustomer(new ProductListPerCustomer(plpcNewID));
			create(trans, price);
		}
	}

	/**
	 * The rent prices of the customer's product list take the contract coefficient.
	 */
	public void updateContractCoefficientForCustomer(Transaction trans, long customerID, double coefficient) throws ServerArchipelException
	{
		// One statement sets CONTRACTCOEFFICIENT on every rent price whose line belongs to the
		// customer, as found by the subquery over PRODUCTLISTPERCUSTOMER. The coefficient and the
		// customer key go in placeholder order. A customer without lines changes no rows, and rows
		// with a NULL line key are never matched by in.
		StatementPDHelper.update(trans, "update CUSTOMERRENTPRICE set CONTRACTCOEFFICIENT = ? where PRODUCTLISTPERCUSTOMER_ID in (select PRODUCTLISTPERCUSTOMER_ID"
				+ " from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)", Double.valueOf(coefficient), Long.valueOf(customerID));
	}
}
