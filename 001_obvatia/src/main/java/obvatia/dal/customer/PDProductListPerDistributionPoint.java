/*
 * Reads and writes rows of PRODUCTLISTPERDISTRIBPOINT, each one a product of a size and finishing
 * method at a distribution point. The constructor fills the SQL strings that the
 * PersistenceDelegate base runs for create, store, load, remove and locking. createOrStore binds
 * the values of an object, and readPLPD turns the FIELDS columns back into one. Most lookups go
 * through loadPLPDs for whole rows, selectLong for a single value and execute for updates and
 * deletes. The rental quantity adjustments are stored after create and store through
 * pdRentalQuantityAdjustment, and the norm stock and free of charge rows are deleted before a row
 * is removed.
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
import obvatia.bl.AmountPerDay;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dto.la.LACountTransactionDTO;
import obvatia.dto.la.LAProductSeqChangesTransactionDTO;
import obvatia.dto.la.LAProductsPerDistributionPointDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerDistributionPoint extends PersistenceDelegate<ProductListPerDistributionPoint> implements IPDProductListPerDistributionPoint
{
	/**
	 * Stores the rental quantity adjustments of a row after create and store, and loads them in
	 * loadDetails.
	 */
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	/**
	 * The same 19 columns in the same order as in CREATE; readPLPD reads them by position, so a
	 * column added here must be added there too. The trailing space matters because the callers
	 * append "from" directly.
	 */
	private static final String FIELDS = "PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, PLPD.DISTRIBUTIONPOINT_ID, PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, "
			+ "PLPD.FINISHINGMETHOD_ID, PLPD.ORDERINGMETHOD, PLPD.HOLIDAYUSAGEFACTOR, PLPD.COUNTSEQUENCE, PLPD.DELQTYPREVYEAR, PLPD.PREVYEAR, "
			+ "PLPD.PLANNEDDELQTYCURRENTYEAR, PLPD.ADJUSTCIRCINVENTORY, PLPD.FREEQTYFREQUENCY, PLPD.CONTRACTPERIOD, PLPD.PROLONGATIONPERIOD, "
			+ "PLPD.CANCELADVANCEPERIOD, PLPD.PLANTDEPARTMENT_ID, PLPD.SYSTEMUSER_ID, PLPD.TIMESTAMP ";

	// the codes of the product, size and finishing method and the rental and on site quantities on a date
	private static final String INVENTORY_FIELDS = ", P.CODE, SD.CODE, FM.CODE, F_GET_RQA_PLPD(PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 0), "
			+ "F_GET_OSIA_PLPD(PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, ?) ";
	/**
	 * Outer joins keep rows whose product, size or finishing method is null, and their codes then
	 * come back null. The P, SD and FM aliases are what getDBColumnByProperty returns for the code
	 * criteria, so those criteria only work in queries built on this.
	 */
	private static final String INVENTORY_FROM = "from PRODUCTLISTPERDISTRIBPOINT PLPD left outer join PRODUCT P on P.PRODUCT_ID = PLPD.PRODUCT_ID "
			+ "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPD.SIZEDEFINITION_ID "
			+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID ";

	/**
	 * CREATE takes 19 values, the key first. STORE sets 18 columns and takes the key as the 19th
	 * value, in its where clause.
	 */
	public PDProductListPerDistributionPoint()
	{
		TABLENAME = "PRODUCTLISTPERDISTRIBPOINT";
		TABLENAME_ID = "PRODUCTLISTPERDISTRIBPOINT_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into PRODUCTLISTPERDISTRIBPOINT (" +
				"PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, ORDERINGMETHOD, HOLIDAYUSAGEFACTOR, " +
				"COUNTSEQUENCE, DELQTYPREVYEAR, PREVYEAR, PLANNEDDELQTYCURRENTYEAR, ADJUSTCIRCINVENTORY, FREEQTYFREQUENCY, CONTRACTPERIOD, PROLONGATIONPERIOD, " +
				"CANCELADVANCEPERIOD, PLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(19) + ")";
		STORE = "update PRODUCTLISTPERDISTRIBPOINT set " +
				"DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, ORDERINGMETHOD = ?, HOLIDAYUSAGEFACTOR = ?, " +
				"COUNTSEQUENCE = ?, DELQTYPREVYEAR = ?, PREVYEAR = ?, PLANNEDDELQTYCURRENTYEAR = ?, ADJUSTCIRCINVENTORY = ?, FREEQTYFREQUENCY = ?, " +
				"CONTRACTPERIOD = ?, PROLONGATIONPERIOD = ?, CANCELADVANCEPERIOD = ?, PLANTDEPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		// The only placeholder is the key of the row.
		LOAD = "select " + FIELDS + "from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		REMOVE = "delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		// Holds a lock on the row until the transaction ends, and reads who changed it last and
		// when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the new key takes position 1, so every other value sits one position later
		// than in STORE.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key is taken before the insert and set on the object, so actionsAfterCreatePO
			// can store the adjustments under it.
			id = getTableNextID(conn, "PRODUCTLISTPERDISTRIBPOINT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		StatementPDHelper.setID(stmt, idx++, obj.getDistributionPoint());
		StatementPDHelper.setID(stmt, idx++, obj.getProduct());
		StatementPDHelper.setID(stmt, idx++, obj.getSizeDefinition());
		StatementPDHelper.setID(stmt, idx++, obj.getFinishingMethod());
		stmt.setInt(idx++, obj.getOrderingMethod());
		stmt.setInt(idx++, obj.getHolydayUsageFactor());
		stmt.setInt(idx++, obj.getCountSequence());
		stmt.setInt(idx++, obj.getDelQtyPrevYear());
		stmt.setInt(idx++, obj.getPrevYear());
		stmt.setInt(idx++, obj.getPlannedDelQtyCurrentYear());
		stmt.setInt(idx++, obj.getAdjustCircInventory());
		stmt.setInt(idx++, obj.getFreeQtyFrequency());
		stmt.setInt(idx++, obj.getContractPeriod());
		stmt.setInt(idx++, obj.getProlongationPeriod());
		stmt.setInt(idx++, obj.getCancelAdvancePeriod());
		StatementPDHelper.setID(stmt, idx++, obj.getPlantDepartment());
		// Here idx is 17 on store and 18 on create, which is the position of SYSTEMUSER_ID in each
		// statement. The helper binds from there: the system user, the timestamp and, on store,
		// the key.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * The rental quantities of the product at the distribution point go with it.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, ProductListPerDistributionPoint obj) throws ServerArchipelException
	{
		// A null list means there are no adjustments to write, so nothing is stored.
		if (obj.getAllRentalQuantitiesAdjustment() != null)
			pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(trans, obj.getAllRentalQuantitiesAdjustment(), obj.getID());
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, ProductListPerDistributionPoint obj) throws ServerArchipelException
	{
		// A store writes the adjustments the same way a create does.
		actionsAfterCreatePO(trans, obj);
	}

	/**
	 * Reads the columns of FIELDS (the key first) into the object; returns the index after them.
	 */
	private int readPLPD(ResultSet rs, ProductListPerDistributionPoint obj) throws SQLException
	{
		// Positions follow FIELDS, so reference column 2 is DISTRIBUTIONPOINT_ID and column 19 is
		// TIMESTAMP.
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference apart from
		// key 0.
		obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id));
		id = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
		obj.setOrderingMethod(rs.getByte(idx++));
		obj.setHolydayUsageFactor(rs.getInt(idx++));
		obj.setCountSequence(rs.getShort(idx++));
		obj.setDelQtyPrevYear(rs.getInt(idx++));
		obj.setPrevYear(rs.getInt(idx++));
		obj.setPlannedDelQtyCurrentYear(rs.getInt(idx++));
		obj.setAdjustCircInventory(rs.getInt(idx++));
		obj.setFreeQtyFrequency(rs.getInt(idx++));
		obj.setContractPeriod(rs.getInt(idx++));
		obj.setProlongationPeriod(rs.getInt(idx++));
		obj.setCancelAdvancePeriod(rs.getInt(idx++));
		id = rs.getLong(idx++);
		obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns 20, the position where the inventory columns begin in loadPLPDs.
		return idx;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductListPerDistributionPoint obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Only rs is closed here; stmt belongs to the caller.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readPLPD(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The norm stock amounts per day, the rental quantity adjustments and the free of charge
	 * adjustments of the product at the distribution point, and its rental and on site
	 * quantities of today.
	 */
	@Override
	public void loadDetails(Transaction trans, ProductListPerDistributionPoint obj) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			Connection conn = trans.getConnection();
			// The amounts are ordered by day number, so the list runs through the week in
			// DAYNUMBER order.
			ArrayList amounts = new ArrayList();
			stmt = conn.prepareStatement("select NA.DAY_ID, D.DAYNUMBER, NA.AMOUNT, NA.PREVIOUSAMOUNT from NORMSTOCKAMOUNT NA, DAY D "
					+ "where NA.PRODUCTLISTPERDISTRIBPOINT_ID = ? and D.DAY_ID = NA.DAY_ID order by D.DAYNUMBER");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Day day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				AmountPerDay amount = new AmountPerDay(day, rs.getInt(3));
				amount.setPreviousAmount(rs.getInt(4));
				amounts.add(amount);
			}
			obj.setAllAmounts(amounts);
			DbUtils.close(rs, stmt);
			// Clearing rs keeps the finally block from closing the same result set twice if the
			// next prepare fails.
			rs = null;

			ArrayList adjustments = new ArrayList();
			stmt = conn.prepareStatement("select FREEOFCHARGEADJUSTMENT_ID, ADJUSTMENTDATE, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from FREEOFCHARGEADJUSTMENT "
					+ "where PRODUCTLISTPERDISTRIBPOINT_ID = ? order by ADJUSTMENTDATE");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment(rs.getLong(1));
				fca.setProductListPerDistributionPoint(obj);
				fca.setAdjustmentDate(rs.getDate(2));
				fca.setQuantity(rs.getInt(3));
				fca.setSystemUserID(rs.getLong(4));
				fca.setTimestamp(rs.getTimestamp(5));
				adjustments.add(fca);
			}
			obj.setAllFreeOfChargeAdjustmentsPerWeeks(adjustments);
			DbUtils.close(rs, stmt);
			rs = null;

			// The rental and on site quantities are worked out by the database functions for the
			// current date.
			Date today = new Date(System.currentTimeMillis());
			stmt = conn.prepareStatement("select F_GET_RQA_PLPD(?, ?, 0), F_GET_OSIA_PLPD(?, ?) from DUAL");
			stmt.setLong(1, obj.getID());
			stmt.setDate(2, today);
			stmt.setLong(3, obj.getID());
			stmt.setDate(4, today);
			rs = stmt.executeQuery();
			// If the query returns no row, the two quantities keep whatever values the object
			// already had.
			if (rs.next())
			{
				obj.setRentalQuantity(rs.getInt(1));
				obj.setOnSiteQuantity(rs.getInt(2));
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
		// Runs after the statements are closed, on the same transaction.
		obj.setAllRentalQuantitiesAdjustment(pdRentalQuantityAdjustment.loadAll(trans, obj.getID()));
	}

	/**
	 * The rows that hang on the product at the distribution point go with it.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// These rows refer to the key, so they are deleted before the row itself is removed.
		Object[] params = new Object[] {Long.valueOf(id)};
		execute(trans, "delete from NORMSTOCKAMOUNT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", params);
		execute(trans, "delete from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", params);
	}

	/**
	 * The column of a criteria field.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// The comparison ignores case, so "ProductCode" also maps to P.CODE. Any other name is
		// kept as written with the PLPD prefix, for example "countSequence" gives
		// "PLPD.countSequence".
		String p = property.toLowerCase();
		if (p.equals("distributionpoint") || p.equals("distributionpoint_id"))
			return "PLPD.DISTRIBUTIONPOINT_ID";
		if (p.equals("product") || p.equals("product_id"))
			return "PLPD.PRODUCT_ID";
		if (p.equals("sizedefinition") || p.equals("sizedefinition_id"))
			return "PLPD.SIZEDEFINITION_ID";
		if (p.equals("finishingmethod") || p.equals("finishingmethod_id"))
			return "PLPD.FINISHINGMETHOD_ID";
		if (p.equals("productcode"))
			return "P.CODE";
		if (p.equals("sizecode"))
			return "SD.CODE";
		if (p.equals("finishingmethodcode"))
			return "FM.CODE";
		return "PLPD." + property;
	}

	/**
	 * The products at the distribution points of the criteria, in count sequence.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// A null where clause means the query has no condition. The criteria bind from position 1
		// because no fixed parameters are passed.
		String where = getSQLWhere(sc);
		return loadPLPDs(trans, "select " + FIELDS + INVENTORY_FROM + (where == null ? "" : "where " + where + " ")
				+ "order by PLPD.DISTRIBUTIONPOINT_ID, PLPD.COUNTSEQUENCE", new Object[0], sc, false);
	}

	/**
	 * Runs the SQL and builds one object per row. With inventory set, it also reads the product,
	 * size and finishing method codes and the rental and on site quantities that follow the FIELDS
	 * columns.
	 */
	private ArrayList<ProductListPerDistributionPoint> loadPLPDs(Transaction trans, String sql, Object[] params, SelectionCriteria sc, boolean inventory) throws ServerArchipelException
	{
		ArrayList<ProductListPerDistributionPoint> list = new ArrayList<ProductListPerDistributionPoint>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			for (int i = 0; i < params.length; i++)
				stmt.setObject(idx++, params[i]);
			if (sc != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
				// idx becomes 20, so the codes are read from columns 20 to 22 and the quantities
				// from columns 23 and 24.
				idx = readPLPD(rs, plpd);
				if (inventory)
				{
					if (plpd.getProduct() != null)
						plpd.getProduct().setCode(rs.getString(idx));
					// The index moves on even when the reference is null, so the later columns
					// stay in line.
					idx++;
					if (plpd.getSizeDefinition() != null)
						plpd.getSizeDefinition().setCode(rs.getString(idx));
					idx++;
					if (plpd.getFinishingMethod() != null)
						plpd.getFinishingMethod().setCode(rs.getString(idx));
					idx++;
					plpd.setRentalQuantity(rs.getInt(idx++));
					plpd.setOnSiteQuantity(rs.getInt(idx++));
				}
				list.add(plpd);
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
		return list;
	}

	private int execute(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		// Every update and delete of the class goes through here. Types.NUMERIC is passed to the
		// helper along with the parameters.
		return StatementPDHelper.execute(trans, sql, params, Types.NUMERIC);
	}

	/**
	 * Reads the first column of the first row. It returns defaultValue when there is no row or the
	 * value is SQL NULL: for example, max(COUNTSEQUENCE) over a distribution point without
	 * products gives 0.
	 */
	private long selectLong(Transaction trans, String sql, Object[] params, long defaultValue) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long value = rs.getLong(1);
				if (!rs.wasNull())
					return value;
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
		return defaultValue;
	}

	/**
	 * The order matches WHERE_KEY. In WHERE_CUSTOMER the customer takes the first place.
	 */
	private static Object[] keyParams(long distributionPointID, long productID, long sizeID, long finMethID)
	{
		return new Object[] {Long.valueOf(distributionPointID), Long.valueOf(productID), Long.valueOf(sizeID), Long.valueOf(finMethID)};
	}

	/**
	 * The trailing space lets callers append more conditions, as getNormStockAmount does.
	 */
	private static final String WHERE_KEY = "where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? ";

	/**
	 * Moves the products of the list in the count sequence of their consumption points: with
	 * flag, the sequences of the consumption points at or above the offset are moved back by
	 * it (the value is negative); without, the products of the list get the sequences from
	 * the value on, in the order of the list.
	 */
	public void changeCountSequenceForDistribPoint(Transaction trans, ArrayList<LAProductSeqChangesTransactionDTO> productParams, int value, boolean flag) throws ServerArchipelException
	{
		// A null list changes nothing, and so does an empty one.
		if (productParams == null)
			return;
		if (flag)
		{
			// A consumption point is shifted only once, even when several entries of the list
			// share it; a second pass would move its rows back again.
			ArrayList<Long> done = new ArrayList<Long>();
			for (LAProductSeqChangesTransactionDTO param : productParams)
			{
				Long cpID = Long.valueOf(param.getConsumptionPointID());
				if (done.contains(cpID))
					continue;
				done.add(cpID);
				// With value -100, rows at 100 or above go back by 100, so 105 becomes 5. Rows
				// below 100 stay where they are.
				execute(trans, "update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = COUNTSEQUENCE + ? where DISTRIBUTIONPOINT_ID = ? and COUNTSEQUENCE >= ?",
						new Object[] {Integer.valueOf(value), cpID, Integer.valueOf(-value)});
			}
		}
		else
		{
			// With value 100 and three entries, the rows get 100, 101 and 102. The update also
			// matches the consumption point, so an entry whose row is at another point changes
			// nothing but still uses up a number.
			int sequence = value;
			for (LAProductSeqChangesTransactionDTO param : productParams)
				execute(trans, "update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ? and DISTRIBUTIONPOINT_ID = ?",
						new Object[] {Integer.valueOf(sequence++), Long.valueOf(param.getProductListPerDistributionPointID()), Long.valueOf(param.getConsumptionPointID())});
		}
	}

	/**
	 * The products of the consumption point whose count sequence is below the limit (the ones
	 * not placed yet) follow from the start sequence on, in their present order.
	 */
	public void changeCountSequenceForDistribPoint(Transaction trans, long consumptionPointID, int value, int value2) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// The key breaks ties between equal sequences, so the new order does not depend on the
			// order in which the database returns rows.
			stmt = trans.getConnection().prepareStatement("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT "
					+ "where DISTRIBUTIONPOINT_ID = ? and COUNTSEQUENCE < ? order by COUNTSEQUENCE, PRODUCTLISTPERDISTRIBPOINT_ID");
			stmt.setLong(1, consumptionPointID);
			stmt.setInt(2, value);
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
		// For example, with value 100 and value2 5, rows at 3 (key 9), 1 (key 4) and 1 (key 2) get
		// 7, 6 and 5. The keys are read in full before any update runs.
		int sequence = value2;
		for (Long id : ids)
			execute(trans, "update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
					new Object[] {Integer.valueOf(sequence++), id});
	}

	/**
	 * The product at the distribution point goes from the old finishing method to the new one
	 * (of every size with the size star); a row that the new finishing method already has is
	 * not updated. The standard delivery lines of the updated rows go to the new customer
	 * product list line. Returns the numbers of rows updated and not updated.
	 */
	public ArrayList changeFinishingMethod(Transaction trans, long dipID, long id, long id2, long id3, long id4, String str, long id5, long id6, long id7, long id8) throws ServerArchipelException
	{
		int countUpdated = 0;
		int countNotUpdated = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<long[]> rows = new ArrayList<long[]>();
		try
		{
			// Only when id2 equals id5 is the size condition left out, so rows of every size are
			// taken. Otherwise only size id2 is taken, and the setLong below must keep to the same
			// condition.
			stmt = trans.getConnection().prepareStatement("select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, PLPD.SIZEDEFINITION_ID from PRODUCTLISTPERDISTRIBPOINT PLPD "
					+ "where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.FINISHINGMETHOD_ID = ?"
					+ ((id2 != id5) ? " and PLPD.SIZEDEFINITION_ID = ?" : ""));
			int idx = 1;
			stmt.setLong(idx++, dipID);
			stmt.setLong(idx++, id);
			stmt.setLong(idx++, id3);
			if (id2 != id5)
				stmt.setLong(idx++, id2);
			rs = stmt.executeQuery();
			while (rs.next())
				rows.add(new long[] {rs.getLong(1), rs.getLong(2)});
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (long[] row : rows)
		{
			// Looks for a row with the same distribution point, product and size that already has
			// the new finishing method id4. Moving this row onto id4 would give two rows with the
			// same four key columns, so it is counted as not updated instead.
			long existing = selectLong(trans, "select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD " + WHERE_KEY,
					keyParams(dipID, id, row[1], id4), 0);
			if (existing > 0)
			{
				countNotUpdated++;
				continue;
			}
			execute(trans, "update PRODUCTLISTPERDISTRIBPOINT set FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?",
					new Object[] {Long.valueOf(id4), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(row[0])});
			// Standard delivery lines move only when id6 and id7 differ, and only the lines of
			// this row that point at id6.
			if (id6 != id7)
				execute(trans, "update STANDARDDELIVERYLINE set PRODUCTLISTPERCUSTOMER_ID = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ?",
						new Object[] {Long.valueOf(id7), Long.valueOf(row[0]), Long.valueOf(id6)});
			countUpdated++;
		}
		// For example, with three rows of which one already exists under id4, the result is [2,
		// 1].
		ArrayList result = new ArrayList(2);
		result.add(Integer.valueOf(countUpdated));
		result.add(Integer.valueOf(countNotUpdated));
		return result;
	}

	public boolean existsProductListPerDistributionPoint(Transaction trans, long productID, long sdID, long distributionPointID) throws ServerArchipelException
	{
		// Counts across every finishing method, so any match of product, size and distribution
		// point is enough.
		return selectLong(trans, "select count(*) from PRODUCTLISTPERDISTRIBPOINT where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and DISTRIBUTIONPOINT_ID = ?",
				new Object[] {Long.valueOf(productID), Long.valueOf(sdID), Long.valueOf(distributionPointID)}, 0) > 0;
	}

	/**
	 * Takes the distribution points whose department belongs to the customer. The parameters bind
	 * as customer, product, size, finishing method.
	 */
	private static final String WHERE_CUSTOMER = "where PLPD.DISTRIBUTIONPOINT_ID in (select DIP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
			+ "where DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ?) and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? ";

	/**
	 * The product (size, finishing method) at every distribution point of the customer.
	 */
	public ArrayList getAllPLPDP(Transaction trans, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		return loadPLPDs(trans, "select " + FIELDS + "from PRODUCTLISTPERDISTRIBPOINT PLPD " + WHERE_CUSTOMER + "order by PLPD.PRODUCTLISTPERDISTRIBPOINT_ID",
				keyParams(customerID, productID, sizeDefinitionID, finishingMethodID), null, false);
	}

	/**
	 * The product at a distribution point of the customer that was added last.
	 */
	public ProductListPerDistributionPoint getLastPLPDP(Transaction trans, long customerID, long productID, long sizeDefID, long finMethID) throws ServerArchipelException
	{
		// With the keys in descending order, the first row is the one with the highest key.
		// Returns null when the customer has no such row.
		ArrayList<ProductListPerDistributionPoint> list = loadPLPDs(trans, "select " + FIELDS + "from PRODUCTLISTPERDISTRIBPOINT PLPD " + WHERE_CUSTOMER
				+ "order by PLPD.PRODUCTLISTPERDISTRIBPOINT_ID desc", keyParams(customerID, productID, sizeDefID, finMethID), null, false);
		return list.isEmpty() ? null : list.get(0);
	}

	public int getMaxSequenceForDistributionPoint(Transaction trans, long id) throws ServerArchipelException
	{
		// A distribution point without products gives NULL from max, which is returned as 0.
		return (int) selectLong(trans, "select max(COUNTSEQUENCE) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?", new Object[] {Long.valueOf(id)}, 0);
	}

	public int getMaxSequenceForDistributionPoint(long distributionpoint_id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// Opens a transaction only for the read and releases it in finally without a commit.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getMaxSequenceForDistributionPoint(trans, distributionpoint_id);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getNoOfDependentSDL(Transaction trans, long plpdpID) throws ServerArchipelException
	{
		// The number of standard delivery lines that refer to the row.
		return (int) selectLong(trans, "select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", new Object[] {Long.valueOf(plpdpID)}, 0);
	}

	/**
	 * The norm stock of the product at the distribution point on the day of the week.
	 */
	public int getNormStockAmount(Transaction trans, long id, long id2, long id3, long id4, int value) throws ServerArchipelException
	{
		// id, id2, id3 and id4 bind to distribution point, product, size and finishing method, in
		// the order of WHERE_KEY, and value is matched to DAYNUMBER. The result is 0 when there is
		// no amount for that day.
		return (int) selectLong(trans, "select NA.AMOUNT from PRODUCTLISTPERDISTRIBPOINT PLPD, NORMSTOCKAMOUNT NA, DAY D " + WHERE_KEY
				+ "and NA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID and D.DAY_ID = NA.DAY_ID and D.DAYNUMBER = ?",
				new Object[] {Long.valueOf(id), Long.valueOf(id2), Long.valueOf(id3), Long.valueOf(id4), Integer.valueOf(value)}, 0);
	}

	/**
	 * The product at the distribution point, null when it is not there.
	 */
	public ProductListPerDistributionPoint getPLPD(Transaction trans, long id, long productID, long id2, long id3) throws ServerArchipelException
	{
		// If more than one row matches, only the first one read is returned.
		ArrayList<ProductListPerDistributionPoint> list = loadPLPDs(trans, "select " + FIELDS + "from PRODUCTLISTPERDISTRIBPOINT PLPD " + WHERE_KEY,
				keyParams(id, productID, id2, id3), null, false);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The products of the distribution point with their rental and on site quantities of
	 * today, in count sequence.
	 */
	public ArrayList getPLPDCollectionForInventoryTab(Transaction trans, SelectionCriteria sc, long distribPointID) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		Date today = new Date(System.currentTimeMillis());
		// The two today values feed the two functions in INVENTORY_FIELDS, and the distribution
		// point comes next, so the criteria bind from position 4. Rows with the same count
		// sequence are ordered by product code.
		return loadPLPDs(trans, "select " + FIELDS + INVENTORY_FIELDS + INVENTORY_FROM + "where PLPD.DISTRIBUTIONPOINT_ID = ? "
				+ (where == null ? "" : "and " + where + " ") + "order by PLPD.COUNTSEQUENCE, P.CODE",
				new Object[] {today, today, Long.valueOf(distribPointID)}, sc, true);
	}

	/**
	 * The key of the product at the distribution point, 0 when it is not there.
	 */
	public long getPLPDPID(Transaction trans, long distribPointID, long productID, long sizeID, long finMethID) throws ServerArchipelException
	{
		// Returns 0 when no row matches, because that is the default passed to selectLong.
		return selectLong(trans, "select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD " + WHERE_KEY,
				keyParams(distribPointID, productID, sizeID, finMethID), 0);
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(Transaction trans, long plpdID) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// Reads the same columns as the inventory tab, for one key. Returns null when the key is
		// not found.
		ArrayList<ProductListPerDistributionPoint> list = loadPLPDs(trans, "select " + FIELDS + INVENTORY_FIELDS + INVENTORY_FROM
				+ "where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ?", new Object[] {today, today, Long.valueOf(plpdID)}, null, true);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * One row per product at each consumption point of the customer, for the linen assistant.
	 */
	public ArrayList<LAProductsPerDistributionPointDTO> getProductsPerDistributionPointLA(Transaction trans, long customerID) throws ServerArchipelException
	{
		ArrayList<LAProductsPerDistributionPointDTO> list = new ArrayList<LAProductsPerDistributionPointDTO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Inner joins keep only rows whose distribution point has a department of the
			// customer. Null references come back as 0 here, since wasNull is not checked.
			stmt = trans.getConnection().prepareStatement("select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID, PLPD.DISTRIBUTIONPOINT_ID, PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, "
					+ "PLPD.FINISHINGMETHOD_ID, PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
					+ "where DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID and DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? "
					+ "order by PLPD.DISTRIBUTIONPOINT_ID, PLPD.COUNTSEQUENCE");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				LAProductsPerDistributionPointDTO dto = new LAProductsPerDistributionPointDTO();
				dto.setProductListPerDistributionPointID(rs.getLong(1));
				dto.setConsumptionPointID(rs.getLong(2));
				dto.setProductID(rs.getLong(3));
				dto.setSizeDefinitionID(rs.getLong(4));
				dto.setFinishingMethodID(rs.getLong(5));
				dto.setCountSequence(rs.getInt(6));
				list.add(dto);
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
		return list;
	}

	/**
	 * The count sequence of the product at the distribution point, 0 when it is not there.
	 */
	public int getSeqPLPDP_PDA(Transaction trans, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		// Also returns 0 when the row has no count sequence.
		return (int) selectLong(trans, "select PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD " + WHERE_KEY,
				keyParams(distributionPointID, productID, sizeDefinitionID, finishingMethodID), 0);
	}

	/**
	 * The count transaction gets the on site quantity of its product at the consumption point
	 * on its requested delivery date as scanned quantity.
	 */
	public void loadSumOfOnSiteQty(Transaction trans, LACountTransactionDTO ct) throws ServerArchipelException
	{
		// The requested delivery date is turned into a date by ABSUtil.fromLongToDate. A NULL from
		// F_GET_OSIA_PLPD sets the scanned quantity to 0.
		Date date = ABSUtil.fromLongToDate(ct.getRequestedDelDate());
		ct.setScannedQuantity((int) selectLong(trans, "select F_GET_OSIA_PLPD(?, ?) from DUAL",
				new Object[] {Long.valueOf(ct.getProductListPerDistributionPointID()), date}, 0));
	}

	/**
	 * Locks the products of the consumption point before their count sequence changes.
	 */
	public void selectWithLockCountSequenceForDistribPoint(Transaction trans, long consumptionPointID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The for update select locks every row of the consumption point until the transaction
			// ends. The loop has nothing to keep, since only the locks are wanted.
			stmt = trans.getConnection().prepareStatement("select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? for update");
			stmt.setLong(1, consumptionPointID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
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
	}

	/**
	 * The two products of a distribution point change places in the count sequence; the web
	 * user who moved them is noted on both.
	 */
	public void swapRows(Transaction trans, long plpdpId1, long plpdpId2, long webUserId) throws ServerArchipelException
	{
		// Both rows are locked before either one changes. A missing row reads as sequence 0.
		long seq1 = selectLong(trans, "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ? for update", new Object[] {Long.valueOf(plpdpId1)}, 0);
		long seq2 = selectLong(trans, "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ? for update", new Object[] {Long.valueOf(plpdpId2)}, 0);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sql = "update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ?, WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		// A web user of 0 or less is written as null.
		Long webUser = (webUserId > 0) ? Long.valueOf(webUserId) : null;
		// Each row takes the other's sequence: 3 and 7 become 7 and 3, with the same timestamp on
		// both.
		execute(trans, sql, new Object[] {Long.valueOf(seq2), webUser, Long.valueOf(trans.getSysUserID()), now, Long.valueOf(plpdpId1)});
		execute(trans, sql, new Object[] {Long.valueOf(seq1), webUser, Long.valueOf(trans.getSysUserID()), now, Long.valueOf(plpdpId2)});
	}

	/**
	 * swapRows in a transaction of its own; returns who changed the first row last and when.
	 */
	public POUpdateInfo swapRows(long plpdpID1, long plpdpID2) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Passing 0 as the web user leaves WEBUSER_ID null.
			swapRows(trans, plpdpID1, plpdpID2, 0);
			// Read inside the same transaction before the commit, so it already shows this change.
			POUpdateInfo info = getPOUpdateInfo(trans, plpdpID1);
			trans.commit();
			return info;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The planned delivery quantity of this year of the products of the standard delivery is
	 * recalculated: it becomes the quantity delivered the year before.
	 */
	public void updatePLPDForPlannedData(Transaction trans, long objID) throws ServerArchipelException
	{
		// Every row referred to by a line of standard delivery objID is updated. For example, a
		// row that delivered 1200 last year gets 1200 planned for this year.
		execute(trans, "update PRODUCTLISTPERDISTRIBPOINT set PLANNEDDELQTYCURRENTYEAR = DELQTYPREVYEAR, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PRODUCTLISTPERDISTRIBPOINT_ID in (select SDL.PRODUCTLISTPERDISTRIBPOINT_ID from STANDARDDELIVERYLINE SDL where SDL.STANDARDDELIVERY_ID = ?)",
				new Object[] {Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(objID)});
	}

	/**
	 * The number of products of the consumption point (of the replenishment schedule, any with
	 * -999) that have no line yet in an internet order of the consumption point for the
	 * delivery date.
	 */
	public int getNoOfProductsNotAllocated(Transaction trans, java.util.Date deliveryDate, long consumptionPointID, long replenishmentScheduleID) throws ServerArchipelException
	{
		// Keeps the milliseconds of the delivery date for the comparison with IO.ORDERDATE. The
		// schedule is bound twice because its placeholder appears twice, and -999 turns that
		// condition off. For example, five products of which two have an order line gives 3.
		Date date = new Date(deliveryDate.getTime());
		return (int) selectLong(trans, "select count(*) from PRODUCTLISTPERDISTRIBPOINT PLPD where PLPD.DISTRIBUTIONPOINT_ID = ? "
				+ "and (? = -999 or PLPD.REPLENISHMENTSCHEDULE_ID = ?) "
				+ "and not exists (select 1 from INTERNETORDER IO, INTERNETORDERLINE IOL where IO.DISTRIBUTIONPOINT_LINK_ID = PLPD.DISTRIBUTIONPOINT_ID "
				+ "and IO.ORDERDATE = ? and IOL.INTERNETORDER_ID = IO.INTERNETORDER_ID and IOL.PRODUCT_LINK_ID = PLPD.PRODUCT_ID "
				+ "and IOL.SIZEDEFINITION_LINK_ID = PLPD.SIZEDEFINITION_ID and IOL.FINISHINGMETHOD_ID = PLPD.FINISHINGMETHOD_ID)",
				new Object[] {Long.valueOf(consumptionPointID), Long.valueOf(replenishmentScheduleID), Long.valueOf(replenishmentScheduleID), date}, 0);
	}
}
