/*
 * Reads and writes contract purchase orders with their limits, warning thresholds and Y/N flags,
 * and keeps their order lines in step with them. createOrStore binds an order's columns for insert
 * or update, and readPO reads them back in FIELDS order for both loadInfo and getCollection. The
 * remove, after-create and after-store hooks make the lines follow the order: lines are deleted
 * before the order is removed, and after the order is written storeLines creates, stores or
 * removes each line through pdContractPurchaseOrderLine. loadDetails fills in the lines by line
 * number, and the remaining methods list orders by criteria, compare business units with
 * customers' defaults and set the invoiced amount.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractPurchaseOrder extends PersistenceDelegate<ContractPurchaseOrder> implements IPDContractPurchaseOrder
{
	/**
	 * Delegate for the order lines; both storeLines and loadDetails go through it.
	 */
	private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;

	/**
	 * readPO reads by position in this column order, so adding or moving a column means changing
	 * readPO as well. LOAD and getCollection select with this list, and the trailing space lets
	 * "from" follow directly.
	 */
	private static final String FIELDS = "CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, VALUE, INVOICEDAMOUNT, "
			+ "BUSINESSUNIT_ID, WARNDAYS, WARNPERCENTAGE, MAXPERCENTAGE, INVOICELINETYPESPERPO, SINGLECUSTOMERPO, CLOSEACTION, SYSTEMUSER_ID, TIMESTAMP ";

	public PDContractPurchaseOrder()
	{
		TABLENAME = "CONTRACTPURCHASEORDER";
		TABLENAME_ID = "CONTRACTPURCHASEORDER_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into CONTRACTPURCHASEORDER (" +
				"CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, VALUE, INVOICEDAMOUNT, BUSINESSUNIT_ID, " +
				"WARNDAYS, WARNPERCENTAGE, MAXPERCENTAGE, INVOICELINETYPESPERPO, SINGLECUSTOMERPO, CLOSEACTION, SYSTEMUSER_ID, TIMESTAMP) values (" +
				getParams(16) + ")";
		STORE = "update CONTRACTPURCHASEORDER set " +
				"CONTRACT_ID = ?, PURCHASEORDERNUMBER = ?, STARTDATE = ?, EXPIRATIONDATE = ?, VALUE = ?, INVOICEDAMOUNT = ?, BUSINESSUNIT_ID = ?, " +
				"WARNDAYS = ?, WARNPERCENTAGE = ?, MAXPERCENTAGE = ?, INVOICELINETYPESPERPO = ?, SINGLECUSTOMERPO = ?, CLOSEACTION = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTPURCHASEORDER_ID = ?";
		LOAD = "select " + FIELDS + "from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
		REMOVE = "delete from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTPURCHASEORDER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing contract or business unit is bound as null rather than 0, and readPO turns the
		// null back into a null reference.
		if (obj.getContract() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContract().getID());
		stmt.setString(idx++, obj.getPurchaseOrderNumber());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getExpirationDate());
		stmt.setDouble(idx++, obj.getValue());
		stmt.setDouble(idx++, obj.getInvoicedAmount());
		if (obj.getBusinessUnit() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getBusinessUnit().getID());
		stmt.setInt(idx++, obj.getWarnDays());
		stmt.setDouble(idx++, obj.getWarnPercentage());
		stmt.setDouble(idx++, obj.getMaxPercentage());
		// Booleans are stored as Y or N; readPO reads anything other than Y, null included, as
		// false.
		stmt.setString(idx++, obj.isInvoiceLineTypesPerPo() ? "Y" : "N");
		stmt.setString(idx++, obj.isSingleCustomerPO() ? "Y" : "N");
		stmt.setInt(idx++, obj.getCloseAction());
		// With 16 columns, idx is 15 here on create and 14 on store, leaving SYSTEMUSER_ID and
		// TIMESTAMP, plus STORE's key at 16, to executeCreateOrStore.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private void readPO(ResultSet rs, ContractPurchaseOrder obj) throws SQLException
	{
		int idx = 1;
		// LOAD and getCollection both select the key first, so the read sets obj's ID from the
		// row.
		obj.setID(rs.getLong(idx++));
		// Calling wasNull after getLong separates a null reference column from a key of 0.
		long id = rs.getLong(idx++);
		obj.setContract(rs.wasNull() ? null : new Contract(id));
		obj.setPurchaseOrderNumber(rs.getString(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setExpirationDate(rs.getDate(idx++));
		obj.setValue(rs.getDouble(idx++));
		obj.setInvoicedAmount(rs.getDouble(idx++));
		id = rs.getLong(idx++);
		obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		obj.setWarnDays(rs.getInt(idx++));
		obj.setWarnPercentage(rs.getDouble(idx++));
		obj.setMaxPercentage(rs.getDouble(idx++));
		obj.setInvoiceLineTypesPerPo("Y".equals(rs.getString(idx++)));
		obj.setSingleCustomerPO("Y".equals(rs.getString(idx++)));
		obj.setCloseAction(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractPurchaseOrder obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readPO(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The invoice line types of the purchase order and its lines go with it.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Both child tables are cleared by purchase order key before the order itself is removed,
		// so no row is left pointing at the removed key.
		StatementPDHelper.execute(trans, "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ?", new Object[] { Long.valueOf(id) }, Types.NUMERIC);
		StatementPDHelper.execute(trans, "delete from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDER_ID = ?", new Object[] { Long.valueOf(id) }, Types.NUMERIC);
	}

	/**
	 * The lines of a new purchase order are stored with it.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, ContractPurchaseOrder obj) throws ServerArchipelException
	{
		storeLines(trans, obj);
	}

	/**
	 * The lines of the purchase order are stored with it.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, ContractPurchaseOrder obj) throws ServerArchipelException
	{
		storeLines(trans, obj);
	}

	// the lines of the purchase order: a new line (no key yet) is created under it, a changed one
	// stored, a deleted one removed
	private void storeLines(Transaction trans, ContractPurchaseOrder obj) throws ServerArchipelException
	{
		if (obj.getContractPurchaseOrderLines() == null)
			return;
		for (Object o : obj.getContractPurchaseOrderLines())
		{
			// The list elements are typed Object and cast, so any element that is not a
			// ContractPurchaseOrderLine fails with a ClassCastException.
			ContractPurchaseOrderLine line = (ContractPurchaseOrderLine) o;
			// A line flagged D is removed only if it has a key; a line that never reached the
			// database is simply skipped.
			if (line.getDbFlag() == 'D')
			{
				if (line.getID() > 0)
					pdContractPurchaseOrderLine.remove(trans, line.getID());
			}
			else if (line.getID() <= 0)
			{
				// The line table's insert has no purchase order column, so the parent key is set
				// in a second update, which relies on create having given the line its key. Create
				// runs for any unsaved line not flagged D, whatever its flag.
				pdContractPurchaseOrderLine.create(trans, line);
				StatementPDHelper.execute(trans, "update CONTRACTPURCHASEORDERLINE set CONTRACTPURCHASEORDER_ID = ? where CONTRACTPURCHASEORDERLINE_ID = ?",
						new Object[] { Long.valueOf(obj.getID()), Long.valueOf(line.getID()) }, Types.NUMERIC);
			}
			else if (line.getDbFlag() == 'U')
				pdContractPurchaseOrderLine.store(trans, line);
		}
	}

	/**
	 * The lines of the purchase order, by line number.
	 */
	@Override
	public void loadDetails(Transaction trans, ContractPurchaseOrder obj) throws ServerArchipelException
	{
		ArrayList lines = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// Keys are gathered and the statement is closed before any line is loaded, so this
			// query is no longer open while loadInfo runs its own statements. LINENUMBER ties are
			// broken by key.
			stmt = trans.getConnection().prepareStatement("select CONTRACTPURCHASEORDERLINE_ID from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDER_ID = ? "
					+ "order by LINENUMBER, CONTRACTPURCHASEORDERLINE_ID");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// If handle returns without throwing, the lines found so far, possibly none, still replace
		// the order's list.
		for (Long id : ids)
		{
			ContractPurchaseOrderLine line = new ContractPurchaseOrderLine(id.longValue());
			pdContractPurchaseOrderLine.loadInfo(trans, line);
			lines.add(line);
		}
		obj.setContractPurchaseOrderLines(lines);
	}


	/**
	 * The column of a criteria field.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only contract and businessunit are mapped, in any letter case; any other property is
		// returned as given and used as the column name.
		String p = property.toLowerCase();
		if (p.equals("contract"))
			return "CONTRACT_ID";
		if (p.equals("businessunit"))
			return "BUSINESSUNIT_ID";
		return property;
	}

	/**
	 * The purchase orders of the criteria by start date; with showOnlyActive only those that have
	 * not expired.
	 */
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException
	{
		ArrayList<ContractPurchaseOrder> list = new ArrayList<ContractPurchaseOrder>();
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// where 1 = 1 lets both optional clauses be appended with "and"; an order with no
			// expiration date counts as active.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from CONTRACTPURCHASEORDER where 1 = 1" + (where == null ? "" : " and " + where)
					+ (showOnlyActive ? " and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?)" : "") + " order by STARTDATE, PURCHASEORDERNUMBER");
			int markers = 0;
			if (where != null)
			{
				doBindVariables(stmt, sc);
				// The criteria bind their own markers first, so the markers in the where text are
				// counted to find the date's place: a where with two markers puts the date at 3,
				// and with no where the date goes at 1.
				for (char c : where.toCharArray())
					if (c == '?')
						markers++;
			}
			if (showOnlyActive)
				stmt.setDate(markers + 1, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractPurchaseOrder cpo = new ContractPurchaseOrder();
				readPO(rs, cpo);
				list.add(cpo);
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
		// After a handled error, the orders read so far are returned; their lines are never loaded
		// by this method.
		return list;
	}

	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// The criteria-only form lists all orders, expired ones included.
		return getCollection(trans, sc, false);
	}

	/**
	 * Whether a customer linked to the contract of the purchase order has another default
	 * business unit than the purchase order.
	 */
	public boolean existDifferentDefBUForCustLinkedToPO(Transaction trans, long contractPurchaseOrderID) throws ServerArchipelException
	{
		// A customer without a default business unit counts as different, since -1 is compared in
		// its place, while an order without a business unit never counts. Each customer linked
		// through CONTRACTCUSTOMER adds to the count.
		return StatementPDHelper.counts(trans, "select count(*) from CONTRACTPURCHASEORDER CPO, CONTRACTCUSTOMER CC, CUSTOMER C "
				+ "where CPO.CONTRACTPURCHASEORDER_ID = ? and CC.CONTRACT_ID = CPO.CONTRACT_ID and C.CUSTOMER_ID = CC.CUSTOMER_ID "
				+ "and CPO.BUSINESSUNIT_ID is not null and coalesce(C.DEFAULTBUSINESSUNIT_ID, -1) <> CPO.BUSINESSUNIT_ID", Long.valueOf(contractPurchaseOrderID));
	}

	public void updateInvoicedAmount(Transaction trans, long id, double amount) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The amount replaces the stored one rather than adding to it, and SYSTEMUSER_ID and
			// TIMESTAMP are left unchanged; an unknown key updates no row and raises nothing.
			stmt = trans.getConnection().prepareStatement("update CONTRACTPURCHASEORDER set INVOICEDAMOUNT = ? where CONTRACTPURCHASEORDER_ID = ?");
			stmt.setDouble(1, amount);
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
}
