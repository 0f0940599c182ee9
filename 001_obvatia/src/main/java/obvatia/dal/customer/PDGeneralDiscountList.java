/*
 * Maps GENERALDISCOUNTLIST rows onto GeneralDiscountList objects, with the two flags stored as
 * "Y"/"N" strings. The constructor sets the SQL the inherited persistence code runs, and create,
 * store and loadInfo follow its order. Removing a list first deletes its wash and rent discount
 * rows through actionsBeforeRemovePO. loadBothDiscountlists keeps the selected lists that belong
 * to a contract, in contract order. The ratification methods list the unratified discounts of a
 * list from the wash or rent table, then stamp those rows or delete them.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralDiscountList extends PersistenceDelegate<GeneralDiscountList> implements IPDGeneralDiscountList
{
	public PDGeneralDiscountList()
	{
		TABLENAME = "GENERALDISCOUNTLIST";
		TABLENAME_ID = "GENERALDISCOUNTLIST_ID";
		// getParams(7) gives seven markers: key, code, price type, the two flags, user and
		// timestamp.
		CREATE = "insert into GENERALDISCOUNTLIST (" +
				"GENERALDISCOUNTLIST_ID, CODE, PRICETYPE, ACTIVE, GENERALLIST, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update GENERALDISCOUNTLIST set " +
				"CODE = ?, PRICETYPE = ?, ACTIVE = ?, GENERALLIST = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where GENERALDISCOUNTLIST_ID = ?";
		LOAD = "select " +
				"CODE, PRICETYPE, ACTIVE, GENERALLIST, SYSTEMUSER_ID, TIMESTAMP " +
				"from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ?";
		REMOVE = "delete from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALDISCOUNTLIST where GENERALDISCOUNTLIST_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, GeneralDiscountList obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is drawn and written back into obj only on create.
			id = getTableNextID(conn, "GENERALDISCOUNTLIST");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setShort(idx++, obj.getPriceType());
		// true is written as "Y" and false as "N". loadInfo treats only "Y" as true.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.isGeneral() ? "Y" : "N");
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GeneralDiscountList obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GeneralDiscountList obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GeneralDiscountList obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setPriceType(rs.getShort(idx++));
			// Any value other than "Y", null included, reads as false.
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setGeneral("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The discounts of the discount list go with it.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// The rows of both discount tables that reference the list are deleted with the removal's
		// transaction.
		runUpdate(trans, "delete from GENERALWASHDISCOUNT where GENERALDISCOUNTLIST_ID = ?", Long.valueOf(id));
		runUpdate(trans, "delete from GENERALRENTDISCOUNT where GENERALDISCOUNTLIST_ID = ?", Long.valueOf(id));
	}

	/**
	 * Binds params from marker 1 in order, runs the update on the transaction's connection and
	 * returns the affected row count. It returns 0 when handle returns after an SQLException. The
	 * statement is closed on every path.
	 */
	private int runUpdate(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The discount lists of the criteria that are discount lists of the contract, in the order
	 * of their start in the contract.
	 */
	public ArrayList loadBothDiscountlists(Transaction trans, SelectionCriteria selectionCriteria, long contractID) throws ServerArchipelException
	{
		ArrayList<GeneralDiscountList> result = new ArrayList<GeneralDiscountList>();
		// The selection comes from the inherited getCollection and decides which lists may appear
		// in the result. The contract query below decides their order.
		ArrayList selected = getCollection(trans, selectionCriteria);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Contract lists are read in STARTDATE order, and that order becomes the result order.
			stmt = trans.getConnection().prepareStatement("select GENERALDISCOUNTLIST_ID from CONTRACTDISCOUNTLIST where CONTRACT_ID = ? order by STARTDATE");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// A list holding only the key is built to be found by indexOf, which relies on
				// GeneralDiscountList's equals. The loaded object from the selection is what gets
				// added. A list the contract names twice is added twice.
				int idx = selected.indexOf(new GeneralDiscountList(rs.getLong(1)));
				if (idx >= 0)
					result.add((GeneralDiscountList) selected.get(idx));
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

	// the general discount tables per price type of the discount lists (1 wash, 2 rent)
	private static final String[] RATIFICATION_TABLES = { null, "GENERALWASHDISCOUNT", "GENERALRENTDISCOUNT" };

	/**
	 * Price type 1 gives GENERALWASHDISCOUNT and 2 gives GENERALRENTDISCOUNT. Any other type gives
	 * null.
	 */
	private static String ratificationTable(int priceType)
	{
		return (priceType > 0 && priceType < RATIFICATION_TABLES.length) ? RATIFICATION_TABLES[priceType] : null;
	}

	/**
	 * The discounts of the general discount list of the price type that wait for ratification
	 * (no ratification user yet).
	 */
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(Transaction trans, int priceType, long id) throws ServerArchipelException
	{
		ArrayList<DTOPriceRatification> result = new ArrayList<DTOPriceRatification>();
		String table = ratificationTable(priceType);
		// An unknown price type yields an empty list and no query.
		if (table == null)
			return result;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The id column is the table name plus "_ID". Only rows of this list with no
			// ratification user are returned, earliest start first.
			stmt = trans.getConnection().prepareStatement("select A." + table + "_ID, A.DISCOUNT, A.STARTDATE, A.RATIFICATIONSTARTDATE from " + table + " A"
					+ " where A.GENERALDISCOUNTLIST_ID = ? and A.RATIFICATIONUSER_ID is null order by A.STARTDATE");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOPriceRatification dto = new DTOPriceRatification();
				// The table name travels in the DTO, so confirmRatification and
				// deleteForRatification build their SQL from it.
				dto.setTableName(table);
				dto.setPriceID(rs.getLong(1));
				dto.setPrice(rs.getDouble(2));
				dto.setStartDate(rs.getDate(3));
				dto.setRatificationStartDate(rs.getDate(4));
				result.add(dto);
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
	 * The discounts are ratified by the user of the session, now.
	 */
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// One timestamp is shared by every row ratified in this call. The user is the session's
		// system user.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (DTOPriceRatification p : prices)
			runUpdate(trans, "update " + p.getTableName() + " set RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ? where " + p.getTableName() + "_ID = ?",
					Long.valueOf(getSession().getSysUserProfile().getID()), now, Long.valueOf(p.getPriceID()));
	}

	/**
	 * The discounts that are not ratified are removed.
	 */
	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// Each DTO deletes one row by its key from the table the DTO names.
		for (DTOPriceRatification p : prices)
			runUpdate(trans, "delete from " + p.getTableName() + " where " + p.getTableName() + "_ID = ?", Long.valueOf(p.getPriceID()));
	}
}
