/*
 * Stores rows that link a per-customer weighing category entry (the parent) to a turnover group
 * with a percentage, and uses those percentages to split an invoice amount across turnover groups.
 * The constructor gives the parent class the insert, update and delete texts, and create, store
 * and remove bind parameters in exactly the column order of those texts. loadAll and load read
 * rows back into CustomerWeighingCategTogDef objects, and loadAll also fills in turnover group and
 * tax group codes. getCustomerProductTogForInvoiceLine turns the percentages into a map of amounts
 * keyed by turnover group and business unit. Each method passes caught exceptions to
 * ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CustomerWeighingCategTogDef;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerWeighingCategTogDef extends PDPOChild<CustomerWeighingCategTogDef> implements IPDCustomerWeighingCategTogDef
{
	/**
	 * The single-row select is built once per class load and reused by load; its two parameters
	 * are the parent id and the turnover group id, in that order.
	 */
	private static final String LOAD = getSQLSelectOneRecord();
	
	public PDCustomerWeighingCategTogDef()
	{
		// createOrStore binds the key columns first for the insert text and last for the update
		// text, so these statement texts and that binding order must change together.
		super(getSQLInsert(),getSQLUpdate(),getSQLDelete());
	}
	
	public ArrayList loadAll(Transaction trans,long parentID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList list = null;
		try
		{
			// The tax group is left outer joined, so turnover groups without a tax group still
			// return a row with a null tax code; the description column is the subselect in the
			// session's current language.
			stmtLoadAll = con.prepareStatement("select A.WEIGHINGCATEGPERCUSTOMER_ID, A.TURNOVERGROUP_ID, A.PERCENTAGE, A.SYSTEMUSER_ID, A.TIMESTAMP, B.CODE, "+
				getCFsDescriptionSubSelect("B.TURNOVERGROUP_ID","TURNOVERGROUP",getSession().getCurrentLanguage().getID()+"")+",B.TAXGROUP_ID,C.CODE "+
				" from CUSTOMERWEIGHINGCATEGTOGDEF A, TURNOVERGROUP B left outer join TAXGROUP C on B.TAXGROUP_ID = C.TAXGROUP_ID where "+
				"WEIGHINGCATEGPERCUSTOMER_ID = ? AND A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID ");
			CustomerWeighingCategTogDef obj;
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			list = new ArrayList();
			while(rs.next())
			{
				// Column 1 is the parent weighing category per customer id.
				long id = rs.getLong(1);
				int index = 1;
				// The index is now 2, so reading resumes at TURNOVERGROUP_ID and the columns after
				// it.
				index++;
				long id1;
				long id2;
				obj = new CustomerWeighingCategTogDef();
				obj.setWeighingCategoryPerCustomer(new WeighingCategoryPerCustomer(id));
				id1 = rs.getLong(index++);
				if (rs.wasNull())
				{
					obj.setTurnoverGroup(null);
				}
				else
				{
					obj.setTurnoverGroup(new TurnoverGroup(id1));
				}
				obj.setID(id1);
				obj.setPercentage(rs.getDouble(index++));
				obj.setSystemUserID(rs.getLong(index++));
				obj.setTimestamp(rs.getTimestamp(index++));
				obj.getTurnoverGroup().setCode(rs.getString(index++));
				obj.getTurnoverGroup().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				// The tax code column is read only when a tax group id is present; when it is null
				// the loop leaves that column unread.
				id2 = rs.getLong(index++);
				if (rs.wasNull())
					obj.getTurnoverGroup().setTaxGroup(null);
				else
				{
					obj.getTurnoverGroup().setTaxGroup(new TaxGroup(id2));
					obj.getTurnoverGroup().getTaxGroup().setCode(rs.getString(index++));
				}
				list.add(obj);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				if (stmtLoadAll != null) stmtLoadAll.close();
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return list;
	}
	
	public void load(Transaction trans,CustomerWeighingCategTogDef po) throws ServerArchipelException
	{
		CustomerWeighingCategTogDef obj = po;
		Connection con = trans.getConnection();
		trans.getSysUserID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
        try
        {
			stmt = con.prepareStatement(LOAD);
			// Both key parts come from the passed object, so its parent and turnover group must
			// already be set.
			stmt.setLong(index++, obj.getWeighingCategoryPerCustomer().getID());
			stmt.setLong(index++, obj.getTurnoverGroup().getID());
			rs = stmt.executeQuery();
			// A missing row becomes an SQLException with the NO_DATA_FOUND code, which the catch
			// below hands to the handler.
			if (!rs.next()) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is skipped because the object already holds its parent.
			index = 2;
			long id;
			id = rs.getLong(index++);
			if (rs.wasNull())
			{
				obj.setTurnoverGroup(null);
			}
			else
			{
				// The turnover group is replaced by a fresh instance carrying only its id, so any
				// code or description set on the old one is dropped.
				obj.setTurnoverGroup(new TurnoverGroup(id));
			}
			obj.setPercentage(rs.getDouble(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
        }
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
        finally
        {
			DbUtils.close(rs,stmt);
        }
	}
	
	/**
	 * The key columns are bound from the object, so parentID is not used for binding; the returned
	 * id is always 0.
	 */
	public long createOrStore(PreparedStatement stmt,long parentID,PersistentObject po,long sysUserID,boolean createOperation) throws SQLException
	{
		long id = 0;
		CustomerWeighingCategTogDef obj = (CustomerWeighingCategTogDef)po;
		int index = 1;
		if (createOperation)
		{
			stmt.setLong(index++, obj.getWeighingCategoryPerCustomer().getID());
			stmt.setLong(index++, obj.getTurnoverGroup().getID());
		}
		stmt.setDouble(index++, obj.getPercentage());
		stmt.setLong(index++, sysUserID);
		// The timestamp is taken from the server clock when the row is written, not from the
		// object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// on update the key columns come last, in the where clause
		if (!createOperation)
		{
			stmt.setLong(index++, obj.getWeighingCategoryPerCustomer().getID());
			stmt.setLong(index++, obj.getTurnoverGroup().getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row is an error, while an insert's row count is not checked.
		if (!createOperation && rows==0) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt,long parentID,CustomerWeighingCategTogDef po,long sysUserID) throws SQLException
	{
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt,long parentID,CustomerWeighingCategTogDef po,long sysUserID) throws SQLException
	{
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
	
	@Override
	public void actionsAfterStorePO(Transaction trans,CustomerWeighingCategTogDef po) throws ServerArchipelException
	{
		CustomerWeighingCategTogDef obj = po;
	}
	
	public long getParentID(PersistentObject po)
	{
		CustomerWeighingCategTogDef obj = (CustomerWeighingCategTogDef)po;
		// The parent is the weighing category per customer entry, matching the first key column.
		return obj.getWeighingCategoryPerCustomer().getID();
	}
	
	public String getErrorMessage(PersistentObject po)
	{
		CustomerWeighingCategTogDef obj = (CustomerWeighingCategTogDef)po;
		return "formatted message here";
	}
	
	private static String getSQLSelectOneRecord()
	{
		return "select WEIGHINGCATEGPERCUSTOMER_ID, TURNOVERGROUP_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP "+
			"from CUSTOMERWEIGHINGCATEGTOGDEF where WEIGHINGCATEGPERCUSTOMER_ID = ? AND TURNOVERGROUP_ID = ?";
	}
	
	private static String getSQLInsert()
	{
		return "insert into CUSTOMERWEIGHINGCATEGTOGDEF (WEIGHINGCATEGPERCUSTOMER_ID, TURNOVERGROUP_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) values ( "+
		getParams(5)+" )";
	}
	
	private static String getSQLUpdate()
	{
		return "update CUSTOMERWEIGHINGCATEGTOGDEF set PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  "+
		"where WEIGHINGCATEGPERCUSTOMER_ID = ? AND TURNOVERGROUP_ID = ? ";
	}
	
	private static String getSQLDelete()
	{
		return "delete from CUSTOMERWEIGHINGCATEGTOGDEF where WEIGHINGCATEGPERCUSTOMER_ID = ? AND TURNOVERGROUP_ID = ? " +
			" ";
	}
	
	private static String getLockAndGetUpdateInfo()
	{
		if(isOracleServer())
			return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHINGCATEGTOGDEF where null for update ";
		else
			return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHINGCATEGTOGDEF with (holdlock,rowlock) where null ";
	}
	
	@Override
	public HashMap getCustomerProductTogForInvoiceLine(Transaction trans, long customerID, long weighingCategoryID, 
		double amount, int invoiceAmountDecimals, ArrayList invoiceLineActivities) throws ServerArchipelException
	{
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap result = null;
		try
		{
			// Rows are ordered by turnover group id, so the highest id is always the last row and
			// receives the remainder below.
			stmt = conn.prepareStatement("select turnovergroup_id, percentage "+
									"\tfrom customerweighingcategtogdef cw, weighingcategpercustomer wcat "+
									"\twhere cw.weighingcategpercustomer_id = wcat.weighingcategpercustomer_id and "+
									"\t\t\t\twcat.customer_id = ? and wcat.weighingcategory_id = ? "+
									"\torder by turnovergroup_id");
			stmt.setLong(1, customerID);
			stmt.setLong(2, weighingCategoryID);
			rs = stmt.executeQuery();
			long tgID = 0;
			double amountPerTg = 0;
			double sumAmount = 0;
			double percentage = 0;
			Iterator it = null;
			InvoiceLineActivity ilA = null;
			// This business unit is used in keys only when no invoice line activities are passed;
			// otherwise each activity's processing business unit replaces it.
			long usedBU_ID = getSession().getCurrentBusinessUnit().getID();
			while(rs.next())
			{
				// The map is created on the first row, so a customer and category with no rows
				// yields null, not an empty map.
				if (result == null)
					result = new HashMap();
				tgID = rs.getLong(1);
				percentage = rs.getDouble(2);
				if (invoiceLineActivities != null)
				{
					it = invoiceLineActivities.iterator();
					while(it.hasNext())
					{
						ilA = (InvoiceLineActivity)it.next();
						usedBU_ID = ilA.getProcessingBusinessUnit().getID();
						// Each activity is split by its own amount, not by the amount parameter;
						// e.g. activity amount 200 at 30% gives 60.
						amountPerTg = ilA.getAmount()*percentage/100;
						// Keys look like "12||3": turnover group id, then processing business unit
						// id. A second activity with the same business unit is added to the earlier
						// value in the map, so the map and sumAmount both count both.
						String key = String.valueOf(tgID+"||"+usedBU_ID);
						Double prev = (Double)result.get(key);
						result.put(key, prev == null ? amountPerTg : prev + amountPerTg);
						sumAmount += amountPerTg;
					}
				}
				else
				{
					// For example, amount 100 with group 1 at 30% and group 2 at 70% under
					// business unit 5 gives "1||5" = 30.0 and "2||5" = 70.0.
					amountPerTg = amount*percentage/100;
					result.put(String.valueOf(tgID+"||"+usedBU_ID), amountPerTg);
					sumAmount += amountPerTg;
				}
			}
			// the last entry absorbs the difference between the total amount and the distributed sum
			if (result != null)
			{
				// The key uses the last row's turnover group and the business unit last assigned;
				// e.g. amount 10 over three groups at 33.33% each gives 3.333 three times, sum
				// 9.999, so the last key becomes 3.334. If the activity amounts do not add up to
				// amount, their whole difference also lands on that key.
				String lastKey = String.valueOf(tgID+"||"+usedBU_ID);
				Double last = (Double)result.get(lastKey);
				result.put(lastKey, (last == null ? 0.0 : last) + (amount-sumAmount));
			}
				
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				DbUtils.close(rs,stmt);
			}
			catch(Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
		return result;
	}
	
	@Override
	protected void remove(PreparedStatement stmt,long parentID,CustomerWeighingCategTogDef po) throws SQLException
	{
		CustomerWeighingCategTogDef obj = po;
		stmt.setLong(1,    obj.getWeighingCategoryPerCustomer().getID());
		stmt.setLong(2,    obj.getTurnoverGroup().getID());
		int result = stmt.executeUpdate();
		// Deleting nothing is reported as NO_DATA_FOUND, so removing a row that is already gone
		// fails.
		if (result < 1) throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
	}
	
}
