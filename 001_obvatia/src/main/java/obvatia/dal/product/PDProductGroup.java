/*
 * Reads and writes product groups, one PRODUCTGROUP row per group. Each row holds references to an
 * activity, two plant departments and eight turnover groups, plus three Y/N flags; descriptions
 * are kept in PRODUCTGROUP_DESC. loadInfo and the customer query share readData, which maps the
 * COLUMNS list onto the object. create and store share createOrStore, which binds CREATE and STORE
 * in one order because both end with the key. A reference is held as an object carrying only a
 * key, and a null column stays null in both directions.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ProductGroup: the rows of table PRODUCTGROUP (descriptions in
 * PRODUCTGROUP_DESC).
 */
@Repository
public class PDProductGroup extends PersistenceDelegate<ProductGroup> implements IPDProductGroup
{
	/**
	 * The list ends in a space because LOAD appends "from" straight after it. Its 19 columns start
	 * with the key, which readData skips, and a query that adds one more column after it finds
	 * that column at position 20.
	 */
	private static final String COLUMNS = "PG.PRODUCTGROUP_ID, PG.CODE, PG.ACTIVITY_ID, PG.LEGACYPRODUCTGROUPCODE, PG.PLANTDEPARTMENT_ID, PG.SOILRECPLANTDEPARTMENT_ID, "
			+ "PG.ADVANCETURNOVERGROUP_ID, PG.CORRECTIONSTURNOVERGROUP_ID, PG.LOSSTURNOVERGROUP_ID, PG.RENTTURNOVERGROUP_ID, PG.REPLACEMENTTURNOVERGROUP_ID, "
			+ "PG.SALESTURNOVERGROUP_ID, PG.WASHCOGTURNOVERGROUP_ID, PG.WASHTURNOVERGROUP_ID, PG.ALLOWBUNDLESORT, PG.CORRECTIONOVERDELIVERIES, "
			+ "PG.CORRECTIONSHORTAGES, PG.SYSTEMUSER_ID, PG.TIMESTAMP ";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDProductGroup()
	{
		TABLENAME = "PRODUCTGROUP";
		TABLENAME_ID = "PRODUCTGROUP_ID";
		CREATE = "insert into PRODUCTGROUP (CODE, ACTIVITY_ID, LEGACYPRODUCTGROUPCODE, PLANTDEPARTMENT_ID, SOILRECPLANTDEPARTMENT_ID, ADVANCETURNOVERGROUP_ID, "
				+ "CORRECTIONSTURNOVERGROUP_ID, LOSSTURNOVERGROUP_ID, RENTTURNOVERGROUP_ID, REPLACEMENTTURNOVERGROUP_ID, SALESTURNOVERGROUP_ID, WASHCOGTURNOVERGROUP_ID, "
				+ "WASHTURNOVERGROUP_ID, ALLOWBUNDLESORT, CORRECTIONOVERDELIVERIES, CORRECTIONSHORTAGES, SYSTEMUSER_ID, TIMESTAMP, PRODUCTGROUP_ID) values ("
				+ getParams(19) + ")";
		LOAD = "select " + COLUMNS + "from PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = ?";
		STORE = "update PRODUCTGROUP set CODE = ?, ACTIVITY_ID = ?, LEGACYPRODUCTGROUPCODE = ?, PLANTDEPARTMENT_ID = ?, SOILRECPLANTDEPARTMENT_ID = ?, "
				+ "ADVANCETURNOVERGROUP_ID = ?, CORRECTIONSTURNOVERGROUP_ID = ?, LOSSTURNOVERGROUP_ID = ?, RENTTURNOVERGROUP_ID = ?, REPLACEMENTTURNOVERGROUP_ID = ?, "
				+ "SALESTURNOVERGROUP_ID = ?, WASHCOGTURNOVERGROUP_ID = ?, WASHTURNOVERGROUP_ID = ?, ALLOWBUNDLESORT = ?, CORRECTIONOVERDELIVERIES = ?, "
				+ "CORRECTIONSHORTAGES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUP_ID = ?";
		REMOVE = "delete from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("PRODUCTGROUP_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductGroup obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, ProductGroup obj) throws SQLException
	{
		// Starts at 2 because column 1 is the key, which the object already holds; the reading
		// order must follow COLUMNS exactly.
		int idx = 2;
		obj.setCode(rs.getString(idx++));
		long id = rs.getLong(idx++);
		// getLong gives 0 for an SQL null, so wasNull is what tells an empty reference, kept as
		// null, apart from a real key.
		obj.setActivity(rs.wasNull() ? null : new Activity(id));
		obj.setLegacyProductGroupCode(rs.getString(idx++));
		id = rs.getLong(idx++);
		obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(id));
		id = rs.getLong(idx++);
		obj.setSoilReceivingPlantDepartment(rs.wasNull() ? null : new PlantDepartment(id));
		obj.setAdvanceTurnoverGroup(turnoverGroup(rs, idx++));
		obj.setCorrectionsTurnoverGroup(turnoverGroup(rs, idx++));
		obj.setLossTurnoverGroup(turnoverGroup(rs, idx++));
		obj.setRentTurnoverGroup(turnoverGroup(rs, idx++));
		obj.setReplacementTurnoverGroup(turnoverGroup(rs, idx++));
		obj.setSalesTurnoverGroup(turnoverGroup(rs, idx++));
		obj.setWashCOGTurnoverGroup(turnoverGroup(rs, idx++));
		obj.setWashTurnoverGroup(turnoverGroup(rs, idx++));
		// Only "Y" gives true for the three flags.
		obj.setAllowBundleSort("Y".equals(rs.getString(idx++)));
		obj.setCorrectionOverDeliveries("Y".equals(rs.getString(idx++)));
		obj.setCorrectionShortages("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	private static TurnoverGroup turnoverGroup(ResultSet rs, int idx) throws SQLException
	{
		long id = rs.getLong(idx);
		return rs.wasNull() ? null : new TurnoverGroup(id);
	}

	private static void setKey(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference is written as a numeric SQL null, the counterpart of the wasNull
		// checks when reading.
		if (po != null)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductGroup obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductGroup obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, ProductGroup obj, long sysUserID, boolean createOperation) throws Exception
	{
		// An insert takes a fresh key from getTableNextID; an update keeps the object's key.
		long id = createOperation ? getTableNextID(conn, "PRODUCTGROUP") : obj.getID();
		int index = 1;
		// CREATE and STORE list the same 18 columns in the same order, with PRODUCTGROUP_ID last:
		// once as the insert's last value and once in the where clause. One binding sequence
		// therefore serves both.
		stmt.setString(index++, obj.getCode());
		setKey(stmt, index++, obj.getActivity());
		stmt.setString(index++, obj.getLegacyProductGroupCode());
		setKey(stmt, index++, obj.getPlantDepartment());
		setKey(stmt, index++, obj.getSoilReceivingPlantDepartment());
		setKey(stmt, index++, obj.getAdvanceTurnoverGroup());
		setKey(stmt, index++, obj.getCorrectionsTurnoverGroup());
		setKey(stmt, index++, obj.getLossTurnoverGroup());
		setKey(stmt, index++, obj.getRentTurnoverGroup());
		setKey(stmt, index++, obj.getReplacementTurnoverGroup());
		setKey(stmt, index++, obj.getSalesTurnoverGroup());
		setKey(stmt, index++, obj.getWashCOGTurnoverGroup());
		setKey(stmt, index++, obj.getWashTurnoverGroup());
		stmt.setString(index++, obj.isAllowBundleSort() ? "Y" : "N");
		stmt.setString(index++, obj.isCorrectionOverDeliveries() ? "Y" : "N");
		stmt.setString(index++, obj.isCorrectionShortages() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// Only an update with no matching row is an error; the row count of an insert is not
		// checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setID(id);
		obj.setTimestamp(now);
		// Descriptions are written after the row, under the key just used, for an insert and an
		// update alike.
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		// An update returns 0, which the public store discards.
		return createOperation ? id : 0;
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// The description rows keyed by the group are removed ahead of the group's own row.
		removeRecords(trans, "PRODUCTGROUP_DESC", "PRODUCTGROUP_ID", id);
	}

	/**
	 * The product groups of the products in the customer's product list, each with its
	 * description in the web user's language (else the plant's) as text, in the order of the code.
	 */
	@Override
	public ArrayList getCollectionForCustomer(Transaction trans, long customerID, long webUserLanguageId, long plantLanguageId) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductGroup> result = new ArrayList<ProductGroup>();
		try
		{
			// The description is the 20th column, after COLUMNS: the text in the web user's
			// language, else the plant's, else null. Example: no description in language 5 but one
			// in language 1 gives the one in 1. Through exists, each group appears once however
			// many list rows use it.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + ", nvl((select D.DESCRIPTION from PRODUCTGROUP_DESC D where D.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
					+ "and D.LANGUAGE_ID = ?), (select D.DESCRIPTION from PRODUCTGROUP_DESC D where D.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and D.LANGUAGE_ID = ?)) "
					+ "from PRODUCTGROUP PG where exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P where PLPC.CUSTOMER_ID = ? "
					+ "and P.PRODUCT_ID = PLPC.PRODUCT_ID and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID) order by PG.CODE");
			// The language keys come first because their placeholders sit in the select list,
			// ahead of the customer's in the where clause.
			stmt.setLong(1, webUserLanguageId);
			stmt.setLong(2, plantLanguageId);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductGroup pg = new ProductGroup(rs.getLong(1));
				// readData fills the object without a further load, so these groups carry no
				// descriptions beyond the text.
				readData(rs, pg);
				pg.setStrDescription(rs.getString(20));
				result.add(pg);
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
	 * The product group of the product (loaded), or null.
	 */
	@Override
	public ProductGroup getProductGroupForProduct(Transaction trans, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = 0;
		try
		{
			// The is not null check gives no row for a product without a group, so id stays 0, as
			// it does for an unknown product.
			stmt = trans.getConnection().prepareStatement("select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = ? and PRODUCTGROUP_ID is not null");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (id <= 0)
			return null;
		// The group is loaded, with its descriptions, only after the statement is closed.
		ProductGroup pg = new ProductGroup(id);
		load(trans, pg);
		return pg;
	}
}
