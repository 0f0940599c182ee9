/*
 * Maps GeneralWashDiscount objects to the GENERALWASHDISCOUNT table. A row holds a discount with
 * start date and priority, linked to a general discount list rather than a price list, and
 * optionally narrowed to a size, product and finishing method. The constructor sets the base's SQL
 * strings. create and store share createOrStore's binding, and loadInfo reads a row back in the
 * same column order.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralWashDiscount extends PersistenceDelegate<GeneralWashDiscount> implements IPDGeneralWashDiscount
{
	public PDGeneralWashDiscount()
	{
		TABLENAME = "GENERALWASHDISCOUNT";
		TABLENAME_ID = "GENERALWASHDISCOUNT_ID";
		// Ten columns, matching getParams(10). Here SIZEDEFINITION_ID comes before PRODUCT_ID, and
		// the bindings in createOrStore and the reads in loadInfo follow that order.
		CREATE = "insert into GENERALWASHDISCOUNT (" +
				"GENERALWASHDISCOUNT_ID, STARTDATE, PRIORITY, DISCOUNT, SIZEDEFINITION_ID, PRODUCT_ID, FINISHINGMETHOD_ID, " +
				"GENERALDISCOUNTLIST_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		STORE = "update GENERALWASHDISCOUNT set " +
				"STARTDATE = ?, PRIORITY = ?, DISCOUNT = ?, SIZEDEFINITION_ID = ?, PRODUCT_ID = ?, FINISHINGMETHOD_ID = ?, " +
				"GENERALDISCOUNTLIST_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where GENERALWASHDISCOUNT_ID = ?";
		LOAD = "select " +
				"STARTDATE, PRIORITY, DISCOUNT, SIZEDEFINITION_ID, PRODUCT_ID, FINISHINGMETHOD_ID, GENERALDISCOUNTLIST_ID, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ?";
		REMOVE = "delete from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ?";
		// for update holds a row lock while the last user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALWASHDISCOUNT where GENERALWASHDISCOUNT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the id is 1 and the seven fields 2 to 8, so 9 is handed on for SYSTEMUSER_ID
		// and TIMESTAMP at 9 and 10. On store the fields take 1 to 7, so 8 is handed on, and the
		// key is 10.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A fresh id from getTableNextID is placed on the object before the insert runs.
			id = getTableNextID(conn, "GENERALWASHDISCOUNT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setInt(idx++, obj.getPriority());
		// The discount is a primitive double, so it is always written as a number.
		stmt.setDouble(idx++, obj.getDiscount());
		// Each missing reference, from size to discount list, is bound as SQL NULL of type
		// NUMERIC.
		if (obj.getSizeDefinition() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		if (obj.getProduct() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getProduct().getID());
		if (obj.getFinishingMethod() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		if (obj.getGeneralDiscountList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralDiscountList().getID());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GeneralWashDiscount obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GeneralWashDiscount obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Index 1 is STARTDATE, the first column of LOAD's select list; the key is not
			// selected.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setStartDate(rs.getDate(idx++));
			obj.setPriority(rs.getInt(idx++));
			obj.setDiscount(rs.getDouble(idx++));
			// getLong yields 0 for NULL, so wasNull directly after each key read decides between
			// null and a new reference carrying only the id.
			long sizeDefinitionID = rs.getLong(idx++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			long productID = rs.getLong(idx++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long finishingMethodID = rs.getLong(idx++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
			long generalDiscountListID = rs.getLong(idx++);
			obj.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(generalDiscountListID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			// Only the result set is closed; the statement is passed in and left open.
			DbUtils.close(rs);
		}
	}
}
