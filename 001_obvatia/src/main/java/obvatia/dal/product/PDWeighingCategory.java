/*
 * Reads and writes weighing categories as rows of WEIGHINGCATEGORY, keeps their descriptions in
 * step through a DescriptionObjectPDHelper on WEIGHINGCATEGORY_DESC, and answers lookups for
 * combos, linked-system codes, EAN uniqueness, tax-group changes and manual invoices. The column
 * order of FIELDS, readDataIntoObject, the CREATE and STORE statements and createOrStore's
 * bindings is one shared contract, so changing one means changing all four. Single-row work runs
 * on the connection and statement the base class prepares from these SQL strings. The query
 * methods build their own statements on the caller's Transaction, except
 * getAllLinkWeighingCategorys, which takes and releases its own.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of WeighingCategory: the rows of table WEIGHINGCATEGORY (descriptions in
 * WEIGHINGCATEGORY_DESC); the weighing categories of a linked system in WEIGHINGCATEGORY_LINK.
 */
@Repository
public class PDWeighingCategory extends PersistenceDelegate<WeighingCategory> implements IPDWeighingCategory
{
	/** The columns that readDataIntoObject reads, without table alias. */
	private static final String[] FIELDS = { "CODE", "EANNUMBER", "LEGACYWEIGHINGCATEGORYCODE", "PROCESSBU_ID", "REGISTRATIONUNIT_ID", "TURNOVERGROUP_ID",
			"WEIGHTINGUSE", "SYSTEMUSER_ID", "TIMESTAMP" };

	/**
	 * Reads, stores and loads the per-language descriptions kept in WEIGHINGCATEGORY_DESC, keyed
	 * by the category's ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDWeighingCategory()
	{
		TABLENAME = "WEIGHINGCATEGORY";
		TABLENAME_ID = "WEIGHINGCATEGORY_ID";
		// The ten placeholders follow the column list, with the key last, so createOrStore can
		// bind insert and update in the same order.
		CREATE = "insert into WEIGHINGCATEGORY (CODE, EANNUMBER, LEGACYWEIGHINGCATEGORYCODE, PROCESSBU_ID, REGISTRATIONUNIT_ID, TURNOVERGROUP_ID, "
				+ "WEIGHTINGUSE, SYSTEMUSER_ID, TIMESTAMP, WEIGHINGCATEGORY_ID) values (" + getParams(10) + ")";
		// The column list has no alias, and the statement selects only those columns, so loadInfo
		// reads them from index 1.
		LOAD = "select " + getTableFields("") + " from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?";
		// The key is the last parameter here too, which matches the insert, so one binding
		// sequence serves both statements.
		STORE = "update WEIGHINGCATEGORY set CODE = ?, EANNUMBER = ?, LEGACYWEIGHINGCATEGORYCODE = ?, PROCESSBU_ID = ?, REGISTRATIONUNIT_ID = ?, "
				+ "TURNOVERGROUP_ID = ?, WEIGHTINGUSE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGCATEGORY_ID = ?";
		REMOVE = "delete from WEIGHINGCATEGORY where WEIGHINGCATEGORY_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("WEIGHINGCATEGORY_DESC");
	}

	/**
	 * The columns of readDataIntoObject with the given table alias.
	 */
	@Override
	public String getTableFields(String prefix)
	{
		// A null or empty prefix gives bare column names; for example, "WC" gives "WC.CODE,
		// WC.EANNUMBER, …, WC.TIMESTAMP".
		String p = (prefix == null || prefix.length() == 0) ? "" : prefix + ".";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < FIELDS.length; i++)
			sb.append(i > 0 ? ", " : "").append(p).append(FIELDS[i]);
		return sb.toString();
	}

	@Override
	public int getTableFieldsCount()
	{
		return FIELDS.length;
	}

	/**
	 * Reads the columns of getTableFields from index idx on.
	 */
	@Override
	public void readDataIntoObject(ResultSet rs, WeighingCategory obj, int idx) throws ServerArchipelException
	{
		try
		{
			obj.setCode(rs.getString(idx++));
			// getLong returns 0 for a SQL null, so a missing EAN, process BU, weighting use or
			// system user reads as 0 rather than null.
			obj.setEANNumber(rs.getLong(idx++));
			obj.setLegacyWeighingCategoryCode(rs.getString(idx++));
			obj.setProcessBU_ID(rs.getLong(idx++));
			// Only these two foreign keys check wasNull, so a null column gives a null reference
			// instead of an object with ID 0.
			long registrationUnitID = rs.getLong(idx++);
			obj.setRegistrationUnit(rs.wasNull() ? null : new RegistrationUnit(registrationUnitID));
			long turnoverGroupID = rs.getLong(idx++);
			obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
			obj.setWeightingUse(rs.getLong(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WeighingCategory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The statement is LOAD, so the only parameter is the category's key.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row ends with NO_DATA_FOUND rather than leaving the object half filled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
			// Descriptions come from a separate query on the same connection, once the row itself
			// has been read.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WeighingCategory obj, long sysUserID) throws Exception
	{
		// Returns the newly drawn key.
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WeighingCategory obj, long sysUserID) throws Exception
	{
		// The 0 that createOrStore returns for an update is dropped.
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, WeighingCategory obj, long sysUserID, boolean createOperation) throws Exception
	{
		// An insert draws a fresh key from getTableNextID; an update rewrites the row under the
		// object's current ID.
		long id = createOperation ? getTableNextID(conn, "WEIGHINGCATEGORY") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		// An EAN of 0 is stored as NULL, and readDataIntoObject turns NULL back into 0, so both
		// stand for no EAN.
		if (obj.getEANNumber() != 0)
			stmt.setLong(index++, obj.getEANNumber());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getLegacyWeighingCategoryCode());
		// Only a positive process BU ID is stored; 0 or a negative value becomes NULL.
		if (obj.getProcessBU_ID() > 0)
			stmt.setLong(index++, obj.getProcessBU_ID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getRegistrationUnit() != null)
			stmt.setLong(index++, obj.getRegistrationUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getTurnoverGroup() != null)
			stmt.setLong(index++, obj.getTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getWeightingUse());
		stmt.setLong(index++, sysUserID);
		// One timestamp goes into the row and onto the object, so the object's timestamp matches
		// the stored row.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// The key is bound last, for the final placeholder of either statement.
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// An update that touched no rows means the category no longer exists, so it fails with
		// NO_DATA_FOUND; an insert is not checked this way.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// Descriptions are written after the row, under the same ID, for both insert and update.
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		// Only an insert returns the key; an update returns 0.
		return createOperation ? id : 0;
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Clears the category's description rows before the category row is removed, so none stay
		// keyed to the removed ID.
		removeRecords(trans, "WEIGHINGCATEGORY_DESC", "WEIGHINGCATEGORY_ID", id);
	}

	/**
	 * Every weighing category that the criteria select, in the order of the code.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try
		{
			// The key comes first, so readDataIntoObject starts at column 2.
			String sql = "select WEIGHINGCATEGORY_ID, " + getTableFields("") + " from WEIGHINGCATEGORY";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sql += " where " + sqlWhere;
			// Criteria variables are bound only when getSQLWhere gave a clause, since otherwise
			// the statement has no placeholders.
			stmt = trans.getConnection().prepareStatement(sql + " order by CODE");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WeighingCategory wc = new WeighingCategory(rs.getLong(1));
				readDataIntoObject(rs, wc, 2);
				al.add(wc);
			}
			// Descriptions are loaded in a second pass, once every row has been read, so one extra
			// query runs per category.
			for (Object o : al)
				((WeighingCategory) o).setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, ((WeighingCategory) o).getID()));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Key, code and the description in the session's language of the weighing categories that the
	 * criteria select.
	 */
	@Override
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingCategory> result = new ArrayList<WeighingCategory>();
		try
		{
			// Column 3 is a subselect for the description in the session's current language, whose
			// ID is placed into the SQL as text.
			String sql = "select WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE, "
					+ getCFsDescriptionSubSelect("WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ " from WEIGHINGCATEGORY";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sql += " where " + sqlWhere;
			stmt = trans.getConnection().prepareStatement(sql + " order by WEIGHINGCATEGORY.CODE");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WeighingCategory wc = new WeighingCategory(rs.getLong(1));
				wc.setCode(rs.getString(2));
				// Each combo entry carries only the one description in the current language, not
				// all of its descriptions.
				wc.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(3));
				result.add(wc);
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

	/**
	 * The weighing categories of the linked system (WEIGHINGCATEGORY_LINK) that the criteria
	 * select: key and code.
	 */
	@Override
	public ArrayList getAllLinkWeighingCategorys(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WeighingCategory> result = new ArrayList<WeighingCategory>();
		try
		{
			// Unlike the other queries, this one takes its own transaction from the session, and
			// the finally block hands it back.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			String sql = "select WEIGHINGCATEGORY_LINK_ID, CODE from WEIGHINGCATEGORY_LINK";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sql += " where " + sqlWhere;
			stmt = trans.getConnection().prepareStatement(sql + " order by CODE");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The objects carry WEIGHINGCATEGORY_LINK_ID as their ID, not a WEIGHINGCATEGORY
				// key.
				WeighingCategory wc = new WeighingCategory(rs.getLong(1));
				wc.setCode(rs.getString(2));
				result.add(wc);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			// trans stays null when getTransaction fails, and then there is nothing to release.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * The number of customers whose turnover group definition of the weighing category has
	 * another tax group than the new one.
	 */
	@Override
	public long getNoOfCustGDefTaxChangedForWeighingCategory(Transaction trans, long weighingCategoryID, long newTaxID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// nvl maps a turnover group with no tax group to -1, so such customers count as
			// changed unless newTaxID is -1. Each customer counts once, however many definitions
			// match.
			stmt = trans.getConnection().prepareStatement("select count(distinct WCPC.CUSTOMER_ID) from CUSTOMERWEIGHINGCATEGTOGDEF A, WEIGHINGCATEGPERCUSTOMER WCPC, "
					+ "TURNOVERGROUP B where WCPC.WEIGHINGCATEGPERCUSTOMER_ID = A.WEIGHINGCATEGPERCUSTOMER_ID and WCPC.WEIGHINGCATEGORY_ID = ? "
					+ "and A.TURNOVERGROUP_ID = B.TURNOVERGROUP_ID and nvl(B.TAXGROUP_ID, -1) <> ?");
			stmt.setLong(1, weighingCategoryID);
			stmt.setLong(2, newTaxID);
			rs = stmt.executeQuery();
			// A count query always returns one row; the 0 at the end is reached only after the
			// handler deals with an exception.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	@Override
	public boolean isEANNumberUnique(Transaction trans, long wcID, long eanNumber) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The category's own ID is excluded so that its stored EAN does not count against
			// itself.
			stmt = trans.getConnection().prepareStatement("select count(*) from WEIGHINGCATEGORY where EANNUMBER = ? and WEIGHINGCATEGORY_ID <> ?");
			stmt.setLong(1, eanNumber);
			stmt.setLong(2, wcID);
			rs = stmt.executeQuery();
			// True when no other category has this EAN; an empty result also counts as unique.
			return !rs.next() || rs.getLong(1) == 0;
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
	 * The code of the weighing category and its description in the customer's language, or in
	 * the plant's language when the customer's has none (for a manual invoice line).
	 */
	@Override
	public void loadAdditionalInfoForManualInvoice(Transaction trans, WeighingCategory weighingCategory, long plantLanguageID, long customerLanguageID)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select WC.CODE, "
					+ "(select D.DESCRIPTION from WEIGHINGCATEGORY_DESC D where D.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and D.LANGUAGE_ID = ?), "
					+ "(select D.DESCRIPTION from WEIGHINGCATEGORY_DESC D where D.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and D.LANGUAGE_ID = ?) "
					+ "from WEIGHINGCATEGORY WC where WC.WEIGHINGCATEGORY_ID = ?");
			// The customer's language is bound first because its description is preferred; the
			// plant's language is the fallback in column 3.
			stmt.setLong(1, customerLanguageID);
			stmt.setLong(2, plantLanguageID);
			stmt.setLong(3, weighingCategory.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			weighingCategory.setCode(rs.getString(1));
			String description = rs.getString(2);
			// Falls back to the plant-language description only when the customer-language one is
			// null; both may be null.
			weighingCategory.setStrDescription(description != null ? description : rs.getString(3));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
