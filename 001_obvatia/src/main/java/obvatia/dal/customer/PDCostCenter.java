/*
 * Maps cost centers to the COSTCENTER table and keeps a COSTCENTER_LINK row in step with each one.
 * The constructor fills the inherited SQL strings. create, store and loadInfo receive a statement
 * and only bind or read its columns, in the order those strings list them. create and store share
 * one binding routine, and the after-create and after-store hooks write the link row through the
 * hook's Transaction. The remaining methods act on all cost centers of one customer through
 * OF_CUSTOMER, or on rows found by contact person or distribution point link, with single update
 * statements or by loading each matching cost center.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCostCenter extends PersistenceDelegate<CostCenter> implements IPDCostCenter
{
	public PDCostCenter()
	{
		TABLENAME = "COSTCENTER";
		TABLENAME_ID = "COSTCENTER_ID";
		// CREATE has 15 placeholders: the key first, then the same twelve data columns as STORE in
		// the same order, then SYSTEMUSER_ID and TIMESTAMP.
		CREATE = "insert into COSTCENTER (" +
				"COSTCENTER_ID, CODE, DESCRIPTION, INVOICEADDRESS_ID, CONTACTPERSON_ID, BENCHMARKCATEGORY_ID, " +
				"BUDGETRELEVANT, EXPORTEDI, REQUISITIONNUMBER, ACCOUNTINGSTRING, EANNUMBER, COSTCENTERGROUP_ID, " +
				"SPECIFICSPECIALCHARGE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		STORE = "update COSTCENTER set " +
				"CODE = ?, DESCRIPTION = ?, INVOICEADDRESS_ID = ?, CONTACTPERSON_ID = ?, BENCHMARKCATEGORY_ID = ?, " +
				"BUDGETRELEVANT = ?, EXPORTEDI = ?, REQUISITIONNUMBER = ?, ACCOUNTINGSTRING = ?, EANNUMBER = ?, " +
				"COSTCENTERGROUP_ID = ?, SPECIFICSPECIALCHARGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where COSTCENTER_ID = ?";
		// loadInfo reads the columns by index in this select order, so a column added here must be
		// added there in the same position.
		LOAD = "select " +
				"CODE, DESCRIPTION, INVOICEADDRESS_ID, CONTACTPERSON_ID, BENCHMARKCATEGORY_ID, BUDGETRELEVANT, " +
				"EXPORTEDI, REQUISITIONNUMBER, ACCOUNTINGSTRING, EANNUMBER, COSTCENTERGROUP_ID, SPECIFICSPECIALCHARGE, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from COSTCENTER where COSTCENTER_ID = ?";
		REMOVE = "delete from COSTCENTER where COSTCENTER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTCENTER where COSTCENTER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CostCenter obj, long sysUserID, boolean createOperation) throws Exception
	{
		// idx is the next free placeholder. On create the key takes 1 and SPECIFICSPECIALCHARGE
		// ends at 13, so 14 is passed on, which is CREATE's SYSTEMUSER_ID slot. On store CODE
		// starts at 1 and the flag ends at 12, so 13, 14 and 15 are SYSTEMUSER_ID, TIMESTAMP and
		// the key.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Only a create draws a new key, and it writes that key back to the object; the link
			// insert in actionsAfterCreatePO reads it from there. A store keeps the key the object
			// already has.
			id = getTableNextID(conn, "COSTCENTER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// A missing reference is bound as SQL NULL of type NUMERIC rather than as 0, and loadInfo
		// turns that NULL back into null through wasNull.
		if (obj.getInvoiceAddress() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getInvoiceAddress().getID());
		if (obj.getContactPerson() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContactPerson().getID());
		if (obj.getBenchmarkCategory() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getBenchmarkCategory().getID());
		// Flags are stored as the strings Y and N; loadInfo treats anything other than Y,
		// including NULL, as false.
		stmt.setString(idx++, obj.isBudgetRelevant() ? "Y" : "N");
		stmt.setInt(idx++, obj.getExportEdi());
		stmt.setString(idx++, obj.getRequisitionNumber());
		stmt.setString(idx++, obj.getAccountingString());
		stmt.setString(idx++, obj.getEanNumber());
		if (obj.getCostCenterGroup() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCostCenterGroup().getID());
		stmt.setString(idx++, obj.isSpecificSpecialCharge() ? "Y" : "N");
		// The placeholders left from idx onward (user, timestamp and, for a store, the key) are
		// passed to StatementPDHelper.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	/**
	 * Its link row (the link key is the cost center's ID, as the invoice lines' cost center reports
	 * write it), which the cost center reports of invoice lines join for code and description.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, CostCenter obj) throws ServerArchipelException
	{
		// The user comes from the transaction and the timestamp from the server clock at insert
		// time, not from the cost center object.
		StatementPDHelper.update(trans, "insert into COSTCENTER_LINK (COSTCENTER_LINK_ID, COSTCENTER_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				Long.valueOf(obj.getID()), Long.valueOf(obj.getID()), obj.getCode(), obj.getDescription(), Long.valueOf(trans.getSysUserID()),
				new Timestamp(System.currentTimeMillis()));
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, CostCenter obj) throws ServerArchipelException
	{
		// Matches the link by COSTCENTER_ID and copies the new code and description after each
		// store; if no link row exists, the statement matches nothing.
		StatementPDHelper.update(trans, "update COSTCENTER_LINK set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTER_ID = ?", obj.getCode(),
				obj.getDescription(), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(obj.getID()));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CostCenter obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CostCenter obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Columns are read in LOAD's order. getLong returns 0 for SQL NULL, so wasNull is
			// tested right after each reference read, before the next getter, to tell a missing
			// reference from key 0.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			long invoiceAddressID = rs.getLong(idx++);
			obj.setInvoiceAddress(rs.wasNull() ? null : new Address(invoiceAddressID));
			long contactPersonID = rs.getLong(idx++);
			obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
			long benchmarkCategoryID = rs.getLong(idx++);
			obj.setBenchmarkCategory(rs.wasNull() ? null : new BenchmarkCategory(benchmarkCategoryID));
			obj.setBudgetRelevant("Y".equals(rs.getString(idx++)));
			obj.setExportEdi(rs.getInt(idx++));
			obj.setRequisitionNumber(rs.getString(idx++));
			obj.setAccountingString(rs.getString(idx++));
			obj.setEanNumber(rs.getString(idx++));
			long costCenterGroupID = rs.getLong(idx++);
			obj.setCostCenterGroup(rs.wasNull() ? null : new CostCenterGroup(costCenterGroupID));
			obj.setSpecificSpecialCharge("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	// the cost centers of a customer: those of its departments and of their distribution points
	private static final String OF_CUSTOMER = "select DEP.COSTCENTER_ID from DEPARTMENT DEP where DEP.CUSTOMER_ID = ?"
			+ " union select DIP.COSTCENTER_ID from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP2 where DIP.DEPARTMENT_ID = DEP2.DEPARTMENT_ID and DEP2.CUSTOMER_ID = ?";

	/**
	 * The cost centers of the customer without a cost center group join the group of the
	 * customer's other cost centers (the one with the lowest key).
	 */
	public void connectUnlinkedCostCentersToCostCenterGroup(Transaction trans, long customerID) throws ServerArchipelException
	{
		// An aggregate min always yields one row. OF_CUSTOMER has two placeholders, so the
		// customer key is passed twice. For example, groups 12 and 9 among the customer's cost
		// centers give 9.
		ArrayList<Long> groups = StatementPDHelper.selectLongs(trans, "select min(COSTCENTERGROUP_ID) from COSTCENTER where COSTCENTERGROUP_ID is not null"
				+ " and COSTCENTER_ID in (" + OF_CUSTOMER + ")", Long.valueOf(customerID), Long.valueOf(customerID));
		// An empty list or a value of 0 ends the method without updating anything.
		if (groups.isEmpty() || groups.get(0).longValue() == 0)
			return;
		// Parameters bind in order: first the group key for the set clause, then the customer key
		// once for each half of the union.
		StatementPDHelper.update(trans, "update COSTCENTER set COSTCENTERGROUP_ID = ? where COSTCENTERGROUP_ID is null and COSTCENTER_ID in (" + OF_CUSTOMER + ")",
				groups.get(0), Long.valueOf(customerID), Long.valueOf(customerID));
	}

	/**
	 * The code and description (in that order) of the cost center of the distribution point
	 * (link) of the history row; empty when it has none.
	 */
	public ArrayList getHistoryCostCenter(Transaction trans, long distPointLinkID, long customerLinkID) throws ServerArchipelException
	{
		ArrayList<String> result = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only distPointLinkID is bound. The cost center is reached through the link's
			// distribution point and that point's COSTCENTER_ID, so a point without a cost center
			// gives no row.
			stmt = trans.getConnection().prepareStatement("select CC.CODE, CC.DESCRIPTION from DISTRIBUTIONPOINT_LINK DPL, DISTRIBUTIONPOINT DIP, COSTCENTER CC"
					+ " where DPL.DISTRIBUTIONPOINT_LINK_ID = ? and DPL.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.COSTCENTER_ID = CC.COSTCENTER_ID");
			stmt.setLong(1, distPointLinkID);
			rs = stmt.executeQuery();
			// At most the first row is read: element 0 is the code and element 1 the description.
			// With no row the list stays empty.
			if (rs.next())
			{
				result.add(rs.getString(1));
				result.add(rs.getString(2));
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The cost centers that had the replaced contact person get the new one.
	 */
	public void updateCostCenterForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		StatementPDHelper.update(trans, "update COSTCENTER set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", Long.valueOf(newContactPersonID), Long.valueOf(contactPersonID));
	}

	/**
	 * The cost center groups of the customer's cost centers invoice to the address.
	 */
	public void updateCostCenterGroupInvoiceAddressForCustomer(Transaction trans, long addressID, long customerID) throws ServerArchipelException
	{
		// The update works per group, so every other cost center in the same group also sees the
		// new invoice address.
		StatementPDHelper.update(trans, "update COSTCENTERGROUP set INVOICEADDRESS_ID = ? where COSTCENTERGROUP_ID in (select COSTCENTERGROUP_ID from COSTCENTER"
				+ " where COSTCENTER_ID in (" + OF_CUSTOMER + "))", Long.valueOf(addressID), Long.valueOf(customerID), Long.valueOf(customerID));
	}

	/**
	 * The customer's cost centers invoice to the address (the customer's new invoice address).
	 */
	public void updateCostCenterInvoiceAddressForCustomer(Transaction trans, long addressID, long customerID) throws ServerArchipelException
	{
		// A cost center reached through both a department and a distribution point appears once in
		// the union and is updated once.
		StatementPDHelper.update(trans, "update COSTCENTER set INVOICEADDRESS_ID = ? where COSTCENTER_ID in (" + OF_CUSTOMER + ")", Long.valueOf(addressID),
				Long.valueOf(customerID), Long.valueOf(customerID));
	}

	/**
	 * The cost centers of the customer's departments and distribution points, by code.
	 */
	public ArrayList getAllCostCentersPerCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// Keys are collected first, ordered by CODE, and each cost center is then filled by its
		// own loadInfo call, so the method runs one load per row.
		ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select COSTCENTER_ID from COSTCENTER where COSTCENTER_ID in (" + OF_CUSTOMER + ") order by CODE",
				Long.valueOf(customerID), Long.valueOf(customerID));
		for (Long id : ids)
		{
			CostCenter costCenter = new CostCenter(id.longValue());
			loadInfo(trans, costCenter);
			result.add(costCenter);
		}
		return result;
	}
}
