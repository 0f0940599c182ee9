/*
 * Reads and writes modifications in table MODIFICATION, with their descriptions kept in
 * MODIFICATION_DESC through a DescriptionObjectPDHelper. loadInfo and readDataIntoObject share
 * readData, which also derives the active flag from DATEINACTIVE. create and store share
 * createOrStore, which writes the row and then the descriptions. Most queries first select keys
 * and then load each modification by key through loadInfo, either in the caller's transaction or
 * in one that getModifications opens and releases itself. actionsBeforeRemovePO deletes the
 * description rows of a modification that is being removed.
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

import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of Modification: the rows of table MODIFICATION (descriptions in MODIFICATION_DESC).
 * The modifications of a product are those of the modification groups linked to it
 * (PRODUCTMODIFICATIONGROUP, MODIFICATIONSPERGROUP); a modification leads to a repair type
 * (REPAIRTYPE_ID, or CUSTOWNEDREPAIRTYPE_ID for customer owned items).
 */
@Repository
public class PDModification extends PersistenceDelegate<Modification> implements IPDModification
{
	/**
	 * These are the columns that follow the key in LOAD, and readData reads them in exactly this
	 * order, so a column added here must also be read there at the same place.
	 */
	private static final String FIELDS = "CODE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Loads and stores the MODIFICATION_DESC rows by the modification's key.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDModification()
	{
		TABLENAME = "MODIFICATION";
		TABLENAME_ID = "MODIFICATION_ID";
		// CREATE and STORE do not write EXECUTEDBY. Their column order must match the binding
		// order in createOrStore: the key (create only), code, flag, date, user and time, and for
		// STORE the key last.
		CREATE = "insert into MODIFICATION (MODIFICATION_ID, CODE, STOCKWITHSTANDARDSIZE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select MODIFICATION_ID, " + FIELDS + " from MODIFICATION where MODIFICATION_ID = ?";
		STORE = "update MODIFICATION set CODE = ?, STOCKWITHSTANDARDSIZE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATION_ID = ?";
		REMOVE = "delete from MODIFICATION where MODIFICATION_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("MODIFICATION_DESC");
	}

	/**
	 * The columns that readDataIntoObject reads, after the key, with the given table alias.
	 */
	@Override
	public String getTableFields(String prefix) throws ServerArchipelException
	{
		// A null or empty prefix gives bare column names, while prefix "M" gives
		// "M.MODIFICATION_ID, M.CODE, ..." for use in a join.
		String p = (prefix == null || prefix.length() == 0) ? "" : prefix + ".";
		return p + "MODIFICATION_ID, " + p + "CODE, " + p + "EXECUTEDBY, " + p + "STOCKWITHSTANDARDSIZE, " + p + "DATEINACTIVE, "
				+ p + "SYSTEMUSER_ID, " + p + "TIMESTAMP ";
	}

	/**
	 * Reads the columns of getTableFields that follow the key, from index idx on, into the
	 * modification; returns the index of the next column.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, WearerInventoryModification pmg, int idx) throws ServerArchipelException
	{
		try
		{
			// User and time are skipped rather than read, so the caller's object keeps its own
			// SYSTEMUSER_ID and TIMESTAMP. The returned index is still idx plus 6: called with idx
			// 2, it returns 8.
			return readData(rs, pmg, idx, false);
		}
		catch (SQLException e)
		{
			// If handle returns instead of throwing, the unchanged idx is returned.
			ExceptionHandlerServer.handle(e);
		}
		return idx;
	}

	/**
	 * Reads CODE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, DATEINACTIVE (and, with userAndTime,
	 * SYSTEMUSER_ID and TIMESTAMP) from index idx on.
	 */
	private int readData(ResultSet rs, Modification obj, int idx, boolean userAndTime) throws SQLException
	{
		obj.setCode(rs.getString(idx++));
		idx++; // EXECUTEDBY: the entity does not hold it
		// Only "Y" sets the flag; "N", null or any other value leave it false.
		obj.setStockWithStandardSize("Y".equals(rs.getString(idx++)));
		Date dateInactive = rs.getDate(idx++);
		obj.setDateInactive(dateInactive);
		// A modification with no date stays active. With a date, it is active only while that date
		// lies after the current moment: tomorrow keeps it active, and yesterday makes it
		// inactive.
		obj.setActive(dateInactive == null || dateInactive.after(new java.util.Date()));
		if (userAndTime)
		{
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		else
			idx += 2;
		return idx;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Modification obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// the modification subclasses (of a unique item, an order line, ...) keep their own user and time
			readData(rs, obj, 2, obj.getClass() == Modification.class);
			// The descriptions are read over the same connection once the row is known to exist.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Modification obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Modification obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, Modification obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On store the id stays 0, and that 0 is what createOrStore returns for a store.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The new key is set on the entity before the insert, so the descriptions written
			// afterwards are stored under it.
			id = getTableNextID(conn, "MODIFICATION");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.isStockWithStandardSize() ? "Y" : "N");
		if (obj.getDateInactive() != null)
			stmt.setDate(index++, obj.getDateInactive());
		else
			stmt.setNull(index++, Types.DATE);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// For STORE the key is the last parameter, matching its where clause.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touched no row means the key is unknown, and it is reported as
		// NO_DATA_FOUND. The row count of an insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The entity gets the same timestamp that was written to the row, and only once the
		// statement has run.
		obj.setTimestamp(now);
		// Descriptions are written on both create and store, after the row, so that a new key
		// already exists.
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Deletes the description rows held under the modification's key.
		removeRecords(trans, "MODIFICATION_DESC", "MODIFICATION_ID", id);
	}

	/**
	 * The flag may change only while no unique item carries the modification.
	 */
	@Override
	public boolean canChangeStockWithStandardSizeFlag(Transaction trans, long modificationID, boolean stockWithStandardSize) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The subquery counts, within the same row, the unique items that carry the
			// modification.
			stmt = trans.getConnection().prepareStatement("select M.STOCKWITHSTANDARDSIZE, "
					+ "(select count(*) from UNIQUEITEMMODIFICATION UIM where UIM.MODIFICATION_ID = M.MODIFICATION_ID) "
					+ "from MODIFICATION M where M.MODIFICATION_ID = ?");
			stmt.setLong(1, modificationID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return true;
			// Keeping the stored value is always allowed. For example, stored "Y" with true
			// requested returns true even when items carry the modification.
			if ("Y".equals(rs.getString(1)) == stockWithStandardSize)
				return true;
			// A real change needs zero carrying items: stored "N", true requested and 3 items
			// gives false.
			return rs.getLong(2) == 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after an error.
		return false;
	}

	/**
	 * The repair types that the given modifications lead to (each once).
	 */
	@Override
	public ArrayList getModificationRepair(Transaction trans, ArrayList modifications, boolean customerOwned) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		// Null or empty input gives an empty list without running a query.
		if (modifications == null || modifications.isEmpty())
			return result;
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object o : modifications)
			ids.add(((Modification) o).getID());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Customer owned items follow CUSTOWNEDREPAIRTYPE_ID and all others follow
			// REPAIRTYPE_ID. The chosen column name goes into the SQL text because a column cannot
			// be bound.
			String column = customerOwned ? "CUSTOWNEDREPAIRTYPE_ID" : "REPAIRTYPE_ID";
			// No parameters are bound after preparing, so the condition from
			// getEquivalentINStatement carries the keys in its text. Distinct means that two
			// modifications leading to the same repair type give one entry.
			stmt = trans.getConnection().prepareStatement("select distinct RT.REPAIRTYPE_ID, RT.CODE, RT.CATEGORY, RT.DEFAULTFOR, RT.DEFAULTTIME, "
					+ "RT.SYSTEMUSER_ID, RT.TIMESTAMP from MODIFICATION M, REPAIRTYPE RT where RT.REPAIRTYPE_ID = M." + column + " and "
					+ getEquivalentINStatement("M.MODIFICATION_ID", ids, false) + " order by RT.REPAIRTYPE_ID");
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int idx = 1;
				RepairType repairType = new RepairType(rs.getLong(idx++));
				repairType.setCode(rs.getString(idx++));
				repairType.setCategory(rs.getInt(idx++));
				repairType.setDefaultFor(rs.getInt(idx++));
				repairType.setDefaultTime(rs.getInt(idx++));
				repairType.setSystemUserID(rs.getLong(idx++));
				repairType.setTimestamp(rs.getTimestamp(idx++));
				result.add(repairType);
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

	@Override
	public ArrayList getModificationsByRepairType(Transaction trans, long repairTypeID) throws ServerArchipelException
	{
		// The same key is bound twice, so a modification is found whether the repair type is its
		// normal one or its customer owned one. The query runs in the caller's transaction.
		return getModifications(trans, "select M.MODIFICATION_ID from MODIFICATION M where M.REPAIRTYPE_ID = ? or M.CUSTOWNEDREPAIRTYPE_ID = ? order by M.CODE",
				new Object[] { repairTypeID, repairTypeID });
	}

	@Override
	public ArrayList getModificationsOfProduct(long productID) throws ServerArchipelException
	{
		// A null group code means no filter on the group.
		return getModificationsOfProduct(productID, null);
	}

	/**
	 * The active modifications of the product's modification groups, or of its group with the
	 * given code.
	 */
	@Override
	public ArrayList getModificationsOfProduct(long productID, String modificationGroup) throws ServerArchipelException
	{
		// Distinct keeps a modification that sits in two of the product's groups to one entry. The
		// date test is the same rule as readData's active flag, but it is applied in the database.
		String sql = "select distinct M.MODIFICATION_ID, M.CODE from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONSPERGROUP MPG, MODIFICATION M "
				+ "where PMG.PRODUCT_ID = ? and MPG.MODIFICATIONGROUP_ID = PMG.MODIFICATIONGROUP_ID and M.MODIFICATION_ID = MPG.MODIFICATION_ID "
				+ "and (M.DATEINACTIVE is null or M.DATEINACTIVE > sysdate) ";
		Object[] params;
		if (modificationGroup != null)
		{
			// The group code is bound second, after the product key, in the order of the
			// placeholders.
			sql += "and exists (select 1 from MODIFICATIONGROUP MG where MG.MODIFICATIONGROUP_ID = PMG.MODIFICATIONGROUP_ID and MG.CODE = ?) ";
			params = new Object[] { productID, modificationGroup };
		}
		else
			params = new Object[] { productID };
		// With a null transaction, getModifications opens and releases a transaction of its own.
		return getModifications(null, sql + "order by M.CODE", params);
	}

	/**
	 * The active modifications of the product's group at the given place (1 to 3), only those
	 * offered on the web if asked; the modification the unique item carries at that place stays in
	 * the list even when it is no longer active.
	 */
	@Override
	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException
	{
		String sql = "select distinct M.MODIFICATION_ID, M.CODE from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONSPERGROUP MPG, MODIFICATION M "
				+ "where PMG.PRODUCT_ID = ? and PMG.SEQUENCENUMBER = ? and MPG.MODIFICATIONGROUP_ID = PMG.MODIFICATIONGROUP_ID "
				+ "and M.MODIFICATION_ID = MPG.MODIFICATION_ID "
				+ (onlyWEB ? "and M.AVAILABLEONWEB = 'Y' " : "")
				+ "and (M.DATEINACTIVE is null or M.DATEINACTIVE > sysdate or M.MODIFICATION_ID in "
				+ "(select UIM.MODIFICATION_ID from UNIQUEITEMMODIFICATION UIM where UIM.UNIQUEITEM_ID = ? and UIM.SEQUENCENUMBER = ?)) "
				+ "order by M.CODE";
		// Values follow the order of the placeholders: product, place, unique item, and place
		// again. The place is used once for the product's group and once for the item's
		// modification; product 10, place 2 and item 77 bind 10, 2, 77, 2.
		return getModifications(null, sql, new Object[] { productID, productModificationSeqNr, uniqueItemId, productModificationSeqNr });
	}

	@Override
	public boolean isModificationActive(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The query counts by the same rule as the active flag. An unknown key gives 0, and so
			// false.
			stmt = trans.getConnection().prepareStatement("select count(*) from MODIFICATION where MODIFICATION_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > sysdate)");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * The modifications whose keys the query (key in column 1) selects, each loaded; in a
	 * transaction of its own when none is given.
	 */
	private ArrayList getModifications(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		// A null transaction means this method owns one and must release it in finally.
		boolean ownTransaction = (trans == null);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try
		{
			if (ownTransaction)
				trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList<Long> ids = new ArrayList<Long>();
			stmt = trans.getConnection().prepareStatement(sql);
			// Values are bound with setObject in array order, so each placeholder takes the type
			// of its Java value.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
			// The key query is closed before any loading, so its cursor is not held open while
			// each modification runs its own load. Nulling both keeps finally from closing them a
			// second time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			for (Long id : ids)
			{
				Modification modification = new Modification(id);
				loadInfo(trans, modification);
				result.add(modification);
			}
		}
		catch (ServerArchipelException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			// Only a transaction opened here is released; a caller's transaction stays open.
			if (ownTransaction && trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}
}
