/*
 * Maps residential rent prices to CUSTOMERRESIDENTIALRENTPRICE rows, with optional links to a
 * general price list, product, finishing method, size definition and customer. create and store
 * share createOrStore, which binds sixteen values between the key and the helper's part, and
 * loadInfo reads a row by key in LOAD's column order. Each link is saved as a key or as SQL NULL,
 * and is loaded back as a new object built from the key, or as null.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerResidentialRentPrice extends PersistenceDelegate<CustomerResidentialRentPrice> implements IPDCustomerResidentialRentPrice
{
	public PDCustomerResidentialRentPrice()
	{
		TABLENAME = "CUSTOMERRESIDENTIALRENTPRICE";
		TABLENAME_ID = "CUSTOMERRESIDENTIALRENTPRICE_ID";
		CREATE = "insert into CUSTOMERRESIDENTIALRENTPRICE (" +
				"CUSTOMERRESIDENTIALRENTPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CHANGESPERWEEK, " +
				"INVOICEFREQUENCYNUMBER, TYPEOFRENT, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, " +
				"RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP, PRODUCT_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_ID, " +
				"CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(19) + ")";
		STORE = "update CUSTOMERRESIDENTIALRENTPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, CHANGESPERWEEK = ?, " +
				"INVOICEFREQUENCYNUMBER = ?, TYPEOFRENT = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, " +
				"RATIFICATIONSTARTDATE = ?, RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ?, PRODUCT_ID = ?, " +
				"FINISHINGMETHOD_ID = ?, SIZEDEFINITION_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CUSTOMERRESIDENTIALRENTPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, CHANGESPERWEEK, INVOICEFREQUENCYNUMBER, " +
				"TYPEOFRENT, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, " +
				"RATIFICATIONTIMESTAMP, PRODUCT_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_ID, CUSTOMER_ID, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMERRESIDENTIALRENTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMERRESIDENTIALRENTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMERRESIDENTIALRENTPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerResidentialRentPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Create binds the key at 1, PRICE at 2 and CUSTOMER_ID at 17, and the helper starts at
		// 18. Store binds PRICE at 1 through CUSTOMER_ID at 16, the helper starts at 17, and the
		// key is 19.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERRESIDENTIALRENTPRICE");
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
		stmt.setInt(idx++, obj.getChangesPerWeek());
		stmt.setInt(idx++, obj.getInvoiceFrequencyNumber());
		stmt.setInt(idx++, obj.getTypeOfRent());
		// The creation and ratification user keys are always bound with setLong, never as NULL; a
		// NULL column read back with getLong becomes 0.
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, obj.getRatificationUserID());
		stmt.setTimestamp(idx++, obj.getRatificationTimestamp());
		// Each of the four optional links takes one placeholder whether present or not. idx
		// advances by one in both branches, so the later positions stay fixed.
		if (obj.getProduct() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProduct().getID());
		if (obj.getFinishingMethod() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		if (obj.getSizeDefinition() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		// Here the customer is a nullable object, unlike the replacement price, which keeps the
		// customer as a plain key.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerResidentialRentPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerResidentialRentPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerResidentialRentPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The result set is read by position and closed in finally, even when a read throws;
			// the passed statement is left open for the caller.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setChangesPerWeek(rs.getInt(idx++));
			obj.setInvoiceFrequencyNumber(rs.getInt(idx++));
			obj.setTypeOfRent(rs.getInt(idx++));
			obj.setCreationUserID(rs.getLong(idx++));
			obj.setCreationTimestamp(rs.getTimestamp(idx++));
			obj.setRatificationStartDate(rs.getDate(idx++));
			obj.setRatificationUserID(rs.getLong(idx++));
			obj.setRatificationTimestamp(rs.getTimestamp(idx++));
			// Each getLong on a link column is followed at once by wasNull, which only reports on
			// the column read last. Reading the next column first would lose the NULL and yield an
			// object built from key 0.
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long finishingMethodID = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
