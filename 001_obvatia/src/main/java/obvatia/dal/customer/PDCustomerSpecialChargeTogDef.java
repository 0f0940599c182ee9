package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSpecialChargeTogDef;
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

//******************************************************************************
//*                      PDCustomerSpecialChargeTogDef.java
//* The PD object for the Business Object 
//* "obvatia.bl.customer.CustomerSpecialChargeTogDef" 
//******************************************************************************


@Repository
public  final class PDCustomerSpecialChargeTogDef extends PDPOChild<CustomerSpecialChargeTogDef> implements IPDCustomerSpecialChargeTogDef
{

	/**
	 * This select takes three key parameters: customer, special charge and turnover group, in that
	 * order.
	 */
	private final static String LOAD = getSQLSelectOneRecord();

	/**
	 * Constructor
	 */
	public PDCustomerSpecialChargeTogDef()
	{
		// The insert, update and delete SQL are built once and handed to the parent, which
		// prepares the statements passed to create, store and remove.
		super(getSQLInsert(),getSQLUpdate(),getSQLDelete());	
	}
	/**
	 * Not implemented for this object; always returns null.
	 *
	 *@param     trans (Transaction)
	 *@param	customerID 
	 * @return      ArrayList (always null)
	 *@exception   ServerArchipelException
	 */
	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException
	{
		return null;

	}//end of loadAll


	/**
	 * The <code>loadAll</code> method loads all customerSpecialChargeTogDef
	 * records for the given customer and special charge out of the db and
	 * places them in a collection of customerSpecialChargeTogDef-objects.
	 * @param   trans the used transaction
	 * @param   customerID the customer
	 * @param   specialChargeID the special charge
	 * @return  ArrayList
	 * @exception ServerArchipelException
	 */
	public ArrayList loadAll(Transaction trans, long customerID, long specialChargeID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList al = null;
		try 
		{
			stmtLoadAll = con.prepareStatement(
				"select A.CUSTOMER_ID, A.SPECIALCHARGE_ID, " +
				"A.TURNOVERGROUP_ID, A.PERCENTAGE, A.SYSTEMUSER_ID, " +
				"A.TIMESTAMP, B.CODE, " +
				getCFsDescriptionSubSelect("B.TURNOVERGROUP_ID", "TURNOVERGROUP", getSession().getCurrentLanguage().getID() + "") +
				",B.TAXGROUP_ID,C.CODE " +
				" from CUSTOMERSPECIALCHARGETOGDEF A, TURNOVERGROUP B left outer join TAXGROUP C on B.TAXGROUP_ID = C.TAXGROUP_ID " +
				" where A.CUSTOMER_ID= ? and A.SPECIALCHARGE_ID = ? AND " +
				"A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID ");
			stmtLoadAll.setLong(1, customerID);
			stmtLoadAll.setLong(2, specialChargeID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList();
			while (rs.next()) 
			{
				long id = rs.getLong(1);
				int index = 1;
				// CUSTOMER_ID is column 1 and was already read into id. Reading continues at
				// column 2, SPECIALCHARGE_ID, so the setter calls below must follow the select
				// list order.
				index++;// CUSTOMER_ID already read as id
				// The object's ID is the customer ID, so every row for a customer gets the same
				// ID.
				CustomerSpecialChargeTogDef customerSpecialChargeTogDef = new CustomerSpecialChargeTogDef(id);
				customerSpecialChargeTogDef.setCustomer(new Customer(id));
				customerSpecialChargeTogDef.setSpecialCharge(new SpecialCharge(rs.getLong(index++)));
				customerSpecialChargeTogDef.setTurnoverGroup(new TurnoverGroup(rs.getLong(index++))); 
				customerSpecialChargeTogDef.setPercentage(rs.getDouble(index++));
				customerSpecialChargeTogDef.setSystemUserID(rs.getLong(index++));
				customerSpecialChargeTogDef.setTimestamp(rs.getTimestamp(index++));
				customerSpecialChargeTogDef.getTurnoverGroup().setCode(rs.getString(index++));
				customerSpecialChargeTogDef.getTurnoverGroup().addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(index++)));
				// TAXGROUP_ID comes from a left outer join and can be null. The tax group code is
				// read only when an ID is present, and it is the last column.
				long taxGroupID = rs.getLong(index++);
				if (rs.wasNull()) 
				{
				   	customerSpecialChargeTogDef.getTurnoverGroup().setTaxGroup(null);
				}
				else
				{
					customerSpecialChargeTogDef.getTurnoverGroup().setTaxGroup(new TaxGroup(taxGroupID));
					customerSpecialChargeTogDef.getTurnoverGroup().getTaxGroup().setCode(rs.getString(index++));
				}
				al.add(customerSpecialChargeTogDef);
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
				if (stmtLoadAll != null)
					stmtLoadAll.close();
			}
			catch(Exception e) 
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}//end of loadAll



	/**
	 * (loading object)
	 *
	 *@param     trans (Transaction)
	 *@param     po (CustomerSpecialChargeTogDef) the object to fill
	 *@exception   ServerArchipelException
	 */
	@Override
	public void load(Transaction trans, CustomerSpecialChargeTogDef po) throws ServerArchipelException
	{
		int index = 1;
		Connection con = trans.getConnection();
		CustomerSpecialChargeTogDef customerSpecialChargeTogDef = po;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(index,customerSpecialChargeTogDef.getID());index++;
			stmt.setLong(index,customerSpecialChargeTogDef.getSpecialCharge().getID());index++;
			stmt.setLong(index,customerSpecialChargeTogDef.getTurnoverGroup().getID());index++;
			rs = stmt.executeQuery();
			if (rs.next()) 
			{
				// Column 1 (CUSTOMER_ID) is skipped. Reading starts at column 2, in the order of
				// the select built by getSQLSelectOneRecord.
				index = 2;/*First column is not ID, see load sql*/
				long specialChargeID = rs.getLong(index++);
				if (rs.wasNull()) 
				{
				   	customerSpecialChargeTogDef.setSpecialCharge(null);
				}
				else
				{
					customerSpecialChargeTogDef.setSpecialCharge(new SpecialCharge(specialChargeID));
				}
				long turnoverGroupID = rs.getLong(index++);
				if (rs.wasNull()) 
				{
				   	customerSpecialChargeTogDef.setTurnoverGroup(null);
				}
				else
				{
					customerSpecialChargeTogDef.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
				}
				customerSpecialChargeTogDef.setPercentage(rs.getDouble(index++));
				customerSpecialChargeTogDef.setSystemUserID(rs.getLong(index++));
				customerSpecialChargeTogDef.setTimestamp(rs.getTimestamp(index++));
			}
			else 
			{
				// An empty result is reported as NO_DATA_FOUND through the exception handler. The
				// object is left unfilled.
				throw new SQLException
								(
									"", "", ExceptionHandlerServer.NO_DATA_FOUND
								);
			}
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
			DbUtils.close(rs,stmt);
		}
	}//end of load



	/**
	 * (Create / update method)
	 *
	 *@param     stmt
	 *@param     parentID
	 *@param     po
	 *@param			sysUserID from the session-singleton
	 *@param     createOperation true for insert, false for update
	 * @return      long (always 0)
	 *@exception   SQLException
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		CustomerSpecialChargeTogDef customerSpecialChargeTogDef = (CustomerSpecialChargeTogDef)po;
		// bind the variables
		int rows = 0,index = 1;
		// INSERT:  customer, turnover group, special charge, percentage, user, timestamp
		// UPDATE:  percentage, user, timestamp, where customer, turnover group, special charge
		if (createOperation) 
		{
			// key columns
			stmt.setLong(index++,customerSpecialChargeTogDef.getCustomer().getID());
			stmt.setLong(index++,customerSpecialChargeTogDef.getTurnoverGroup().getID());
			stmt.setLong(index++,customerSpecialChargeTogDef.getSpecialCharge().getID());
		}
		stmt.setDouble(index++,customerSpecialChargeTogDef.getPercentage());
		// we consider the sysUser passed as argument
		stmt.setLong(index++,sysUserID);
		// The timestamp is always the server's current time. Any timestamp held on the object is
		// ignored when saving.
		long now = System.currentTimeMillis();
		stmt.setTimestamp(index++,new Timestamp(now));
		if (!createOperation) 
		{
			// UPDATE
			// in the "where"
			stmt.setLong(index++, customerSpecialChargeTogDef.getCustomer().getID());
			stmt.setLong(index++, customerSpecialChargeTogDef.getTurnoverGroup().getID());
			stmt.setLong(index++, customerSpecialChargeTogDef.getSpecialCharge().getID());
		}
		rows = stmt.executeUpdate();
		// An update that touches no row is reported as NO_DATA_FOUND. An insert is not checked
		// here.
		if (!createOperation && rows == 0) 
		{
			// exception
			throw new SQLException
							(
								"", "", ExceptionHandlerServer.NO_DATA_FOUND
							);
		}
		// This table has no generated key, so 0 is always returned.
		return id;
	}//end of createOrStore



	/**
	 * (Factory method for creating a new Object in db)
	 *
	 *@param     stmt
	 *@param			parentID BL-ID of the parent-object
	 *@param     po
	 *@param			sysUserID from the session-singleton
	 * @return      long (always 0)
	 *@exception   SQLException
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, CustomerSpecialChargeTogDef po, long sysUserID) throws SQLException
	{
		return createOrStore(stmt,parentID,po,sysUserID,true);
	}//end of create



	/**
	 * (Store method for modifying an existing Object in db)
	 *@param    stmt
	 *@param    parentID
	 *@param    po
	 *@param		sysUserID from the session
	 *@exception   SQLException
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, CustomerSpecialChargeTogDef po, long sysUserID) throws SQLException
	{
		createOrStore(stmt,parentID,po,sysUserID,false);
	}//end of store


	/**
	 * (the parent ID is the customer ID)
	 *
	 *@param     po
	 */
	public long getParentID(PersistentObject po)
	{
		CustomerSpecialChargeTogDef customerSpecialChargeTogDef = (CustomerSpecialChargeTogDef)po;
		// The customer is the parent of this object, so it must be set before saving.
		return customerSpecialChargeTogDef.getCustomer().getID();
	}//end of getParentID


	/**
	 * (Errormessage if an error occured when an object was 
	 * saved (updated/ inserted...)
	 *
	 *@param     po
	 */
	public String getErrorMessage(PersistentObject po)
	{
		return "formatted message here";
	}//end of getErrorMessage


	private static String getSQLSelectOneRecord()
	{
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append("CUSTOMER_ID, "); // 1
		sql.append("SPECIALCHARGE_ID, "); // 2
		sql.append("TURNOVERGROUP_ID, "); // 3
		sql.append("PERCENTAGE, "); // 4
		sql.append("SYSTEMUSER_ID, "); // 5
		sql.append("TIMESTAMP "); // 6
		sql.append("from CUSTOMERSPECIALCHARGETOGDEF ");
		sql.append("where CUSTOMER_ID = ? AND SPECIALCHARGE_ID = ? AND TURNOVERGROUP_ID = ?");
		return sql.toString();
	}//end of getSQLSelectOneRecord

	// SQLInsert
	private static String getSQLInsert()
	{
		String sql =
			"insert into CUSTOMERSPECIALCHARGETOGDEF " +
			"(CUSTOMER_ID, TURNOVERGROUP_ID, SPECIALCHARGE_ID, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(6) + " )";
		return sql;
	}//end of getSQLInsert


	// SQLUpdate
	private static String getSQLUpdate()
	{
		String sql =
			"update CUSTOMERSPECIALCHARGETOGDEF " +
			"set PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
			"where CUSTOMER_ID = ? AND TURNOVERGROUP_ID = ? AND SPECIALCHARGE_ID = ? ";
		return sql;
	}//end of getSQLUpdate

	// SQLDelete
	private static String getSQLDelete()
	{
		String sql =
			"delete from CUSTOMERSPECIALCHARGETOGDEF " +
			"where CUSTOMER_ID = ? AND SPECIALCHARGE_ID = ? AND TURNOVERGROUP_ID = ? ";
		return sql;
	}//end of getSQLDelete
	
	@Override
	protected void remove( PreparedStatement stmt, long parentID, CustomerSpecialChargeTogDef po ) throws SQLException 
	{
		CustomerSpecialChargeTogDef obj = po;
		// The delete statement binds special charge before turnover group, which is the reverse of
		// the update and insert order. These positions must match getSQLDelete.
		stmt.setLong(1, obj.getCustomer().getID());
		stmt.setLong(2, obj.getSpecialCharge().getID());
		stmt.setLong(3, obj.getTurnoverGroup().getID());
		int result = stmt.executeUpdate();
		// Deleting a row that does not exist fails with NO_DATA_FOUND.
		if ( result < 1 ) throw new SQLException( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
	}
    
    @Override
    public HashMap getCustomerProductTogForInvoiceLine(Transaction trans, long customerID, 
		                				String specialChargeCode, double amount, int invoiceAmountDecimals, ArrayList invoiceLineActivities) 
			throws ServerArchipelException
	{
		Connection conn = trans.getConnection();
			ResultSet rs = null;
			PreparedStatement stmt = null;
			HashMap result = null;
			
			try
			{
				// The special charge is matched by its code, not by its ID.
				String sql =
					"select cs.turnovergroup_id, cs.percentage " +
					"\tfrom customerspecialchargetogdef cs, specialcharge s " +
					"\twhere cs.specialcharge_id = s.specialcharge_id and " +
					"\t\t\t\tcustomer_id = ? and s.code = ? " +
					"\torder by cs.turnovergroup_id";
					
				
				stmt = conn.prepareStatement(sql);
				stmt.setLong(1, customerID);
				stmt.setString(2, specialChargeCode);
				rs = stmt.executeQuery();
				long tgID = 0;
				double amountPerTg = 0.0;
				double sumAmount = 0;
				double percentage = 0;
				Iterator it = null;
				InvoiceLineActivity ilA = null;
				// This is the session's business unit, used only when there are no invoice line
				// activities. Otherwise each activity's processing business unit replaces it.
				long usedBU_ID = getSession().getCurrentBusinessUnit().getID();

				
				// Rows are ordered by turnover group, so the rounding correction below always
				// lands on the highest turnover group ID that was read.
				while (rs.next())
				{
					// The map is created lazily, so the method returns null rather than an empty
					// map when the customer has no rows for this special charge code.
					if (result == null)
					{
						result = new HashMap();
					}

					tgID = rs.getLong(1);
					percentage = rs.getDouble(2);
					
					if (invoiceLineActivities != null)
					{
						it = invoiceLineActivities.iterator();
						while(it.hasNext())
						{
							ilA = (InvoiceLineActivity)it.next();
							usedBU_ID = ilA.getProcessingBusinessUnit().getID();
							// Each activity gets its own share of the turnover group percentage.
							// For example, an activity of 200 at 25% gives 50.
							amountPerTg = (ilA.getAmount() * percentage / 100);
							// The key is "turnoverGroupID||businessUnitID", for example "12||3".
							// Two activities with the same business unit add up in one entry,
							// and both amounts count in sumAmount.
							Object prevAmount = result.get(String.valueOf(tgID + "||" + usedBU_ID));
							result.put(String.valueOf(tgID + "||" + usedBU_ID), prevAmount == null ? amountPerTg : ((Double)prevAmount).doubleValue() + amountPerTg);									
							sumAmount += amountPerTg;
						}
					}
					else
					{	
						amountPerTg = (amount * percentage / 100);
						result.put(String.valueOf(tgID + "||" + usedBU_ID), amountPerTg);	
						sumAmount += amountPerTg;								
					}
					
				}

				// the rounding difference goes to the last entry
				if (result != null)
				{
					// The last key written absorbs the gap between the requested amount and the
					// sum of all parts, so the values add up to amount. For example, amount 100
					// and three turnover groups at 33.3% give 33.3 each (sum 99.9), and the last
					// entry becomes 33.3 + 0.1 = 33.4. When activities are given, the gap is still
					// measured against amount, not against the activity amounts.
					Object lastAmount = result.get(String.valueOf(tgID + "||" + usedBU_ID));
					result.put(String.valueOf(tgID + "||" + usedBU_ID), (lastAmount == null ? 0.0 : ((Double)lastAmount).doubleValue()) + (amount - sumAmount));												
				}
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
			finally
			{
				try
				{
					DbUtils.close(rs,stmt);
				}
				catch (Exception ex)
				{
					ExceptionHandlerServer.handle(ex);
				}
			}
			
			return result;
    }    
}//end of PDCustomerSpecialChargeTogDef
