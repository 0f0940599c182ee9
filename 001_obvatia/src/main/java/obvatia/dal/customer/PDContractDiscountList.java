/*
 * Maps ContractDiscountList objects to CONTRACTDISCOUNTLIST rows through the SQL set in the
 * constructor, which the inherited PersistenceDelegate runs and hands to create, store and
 * loadInfo to bind or read. create and store share one binder, so the column order in CREATE and
 * STORE must match it. createOrUpdateGeneralDiscountListForContract works in the caller's
 * transaction. It finds or makes the contract's general discount list and its link row with plain
 * SQL, passes each discount to the rent or wash discount delegate, and then reloads the contract
 * discount list.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractDiscountList;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractDiscountList extends PersistenceDelegate<ContractDiscountList> implements IPDContractDiscountList
{
	/**
	 * These delegates write discounts in createOrUpdateGeneralDiscountListForContract; price type
	 * 2 uses the rent one, and any other type uses the wash one.
	 */
	private IPDGeneralWashDiscount pdGeneralWashDiscount;
	private IPDGeneralRentDiscount pdGeneralRentDiscount;

	public PDContractDiscountList()
	{
		TABLENAME = "CONTRACTDISCOUNTLIST";
		TABLENAME_ID = "CONTRACTDISCOUNTLIST_ID";
		CREATE = "insert into CONTRACTDISCOUNTLIST (" +
				"CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, GENERALDISCOUNTLIST_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CONTRACTDISCOUNTLIST set " +
				"CONTRACT_ID = ?, GENERALDISCOUNTLIST_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTDISCOUNTLIST_ID = ?";
		// LOAD selects no key column, so loadInfo reads the contract from index 1.
		LOAD = "select " +
				"CONTRACT_ID, GENERALDISCOUNTLIST_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ?";
		REMOVE = "delete from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractDiscountList obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is drawn only on create, and it is written back to obj so the caller sees
			// the inserted ID; store keeps obj's ID for the where clause.
			id = getTableNextID(conn, "CONTRACTDISCOUNTLIST");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// An absent contract or discount list is bound as NUMERIC null rather than skipped, so the
		// later indexes keep their positions.
		if (obj.getContract() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContract().getID());
		if (obj.getGeneralDiscountList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralDiscountList().getID());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		// idx is now 6 on create and 5 on store, and StatementPDHelper.executeCreateOrStore
		// continues binding from there.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractDiscountList obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractDiscountList obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractDiscountList obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong returns 0 for SQL NULL, so wasNull decides between a null reference and a
			// key-only Contract or GeneralDiscountList.
			long id = rs.getLong(idx++);
			obj.setContract(rs.wasNull() ? null : new Contract(id));
			id = rs.getLong(idx++);
			obj.setGeneralDiscountList(rs.wasNull() ? null : new GeneralDiscountList(id));
			obj.setStartDate(rs.getDate(idx++));
			obj.setEndDate(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Returns the first column of the first row, or 0 when no row comes back; a NULL value also
	 * reads as 0.
	 */
	private long selectLong(Connection conn, String sql, Object... params) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.prepareStatement(sql);
			// Parameters bind in order from index 1 with setObject, so callers pass them in
			// placeholder order.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Runs one update with positional parameters and always hands its statement to DbUtils.close.
	 */
	private void execute(Connection conn, String sql, Object... params) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The contract's own general discount list of the price type (made with the contract's code
	 * and period when it has none yet) gets the discounts, each inserted, updated or removed as
	 * its flag says ('I', 'U', 'D'). Returns the contract discount list.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ContractDiscountList createOrUpdateGeneralDiscountListForContract(Transaction trans, int priceType, Contract contract, ArrayList arrayList) throws ServerArchipelException
	{
		ContractDiscountList cdl = null;
		GeneralDiscountList gdl = null;
		try
		{
			Connection conn = trans.getConnection();
			// min picks the lowest link row when several match. With no match, min yields one NULL
			// row, which selectLong turns into 0, so cdlID stays 0 and the else branch makes new
			// rows.
			long cdlID = selectLong(conn, "select min(CDL.CONTRACTDISCOUNTLIST_ID) from CONTRACTDISCOUNTLIST CDL, GENERALDISCOUNTLIST GDL "
					+ "where CDL.CONTRACT_ID = ? and GDL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID and GDL.PRICETYPE = ?",
					Long.valueOf(contract.getID()), Integer.valueOf(priceType));
			// One timestamp and one user ID serve both inserts, so the new rows carry the same
			// change stamp.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			Long sysUserID = Long.valueOf(trans.getSysUserID());
			if (cdlID > 0)
			{
				gdl = new GeneralDiscountList(selectLong(conn, "select GENERALDISCOUNTLIST_ID from CONTRACTDISCOUNTLIST where CONTRACTDISCOUNTLIST_ID = ?",
						Long.valueOf(cdlID)));
			}
			else
			{
				// The discount list is inserted before the link row so the link can reference its
				// new key; the list takes the contract's code and is marked active and not
				// general.
				gdl = new GeneralDiscountList(getTableNextID(conn, "GENERALDISCOUNTLIST"));
				execute(conn, "insert into GENERALDISCOUNTLIST (GENERALDISCOUNTLIST_ID, CODE, PRICETYPE, ACTIVE, GENERALLIST, SYSTEMUSER_ID, TIMESTAMP) "
						+ "values (?, ?, ?, 'Y', 'N', ?, ?)", Long.valueOf(gdl.getID()), contract.getCode(), Integer.valueOf(priceType), sysUserID, now);
				cdlID = getTableNextID(conn, "CONTRACTDISCOUNTLIST");
				// When the contract has no end date, the link row ends at ABSUtil.getABSMaxDate().
				execute(conn, "insert into CONTRACTDISCOUNTLIST (CONTRACTDISCOUNTLIST_ID, CONTRACT_ID, GENERALDISCOUNTLIST_ID, STARTDATE, ENDDATE, "
						+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)", Long.valueOf(cdlID), Long.valueOf(contract.getID()),
						Long.valueOf(gdl.getID()), contract.getStartDate(), contract.getEndDate() != null ? contract.getEndDate() : ABSUtil.getABSMaxDate(),
						sysUserID, now);
			}
			cdl = new ContractDiscountList(cdlID);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		if (arrayList != null)
		{
			// The delegate is chosen once for the whole list by price type, not per discount.
			IPersistenceDelegate pd = (priceType == 2) ? pdGeneralRentDiscount : pdGeneralWashDiscount;
			for (Object o : arrayList)
			{
				PersistentObject discount = (PersistentObject) o;
				// Each wash or rent discount is pointed at the contract's discount list before it
				// is written, so inserts and updates link to it.
				if (discount instanceof GeneralWashDiscount)
					((GeneralWashDiscount) discount).setGeneralDiscountList(gdl);
				else if (discount instanceof GeneralRentDiscount)
					((GeneralRentDiscount) discount).setGeneralDiscountList(gdl);
				// A discount whose flag is not 'I', 'U' or 'D' is passed over; 'D' removes by ID
				// alone.
				if (discount.getDbFlag() == 'I')
					pd.create(trans, discount);
				else if (discount.getDbFlag() == 'U')
					pd.store(trans, discount);
				else if (discount.getDbFlag() == 'D')
					pd.remove(trans, discount.getID());
			}
		}
		// The returned object is filled from its stored row through the inherited load, rather
		// than from the values just inserted.
		load(trans, cdl);
		return cdl;
	}
}
