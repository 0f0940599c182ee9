/*
 * Reads and writes the settings of products in plants. These are kept in PLANTPRODUCTSETTINGS
 * under the pair of plant and product instead of a key of their own, so loading, removing and
 * updating all match on both IDs. The ID of a PlantProductSettings object is only a flag: 1 when a
 * row exists, 0 when the product has none in that plant. readData fills an object from the COLUMNS
 * list, and bind writes the values that CREATE and STORE share, in the same order, so save can try
 * an update and fall back to an insert with one binding. List queries join PRODUCT to the table
 * and then load each product through pdProduct.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of PlantProductSettings: the rows of table PLANTPRODUCTSETTINGS, the settings of a
 * product in a plant, one row per plant and product (the row has no key of its own). In the lists
 * of a plant's products, a product with a row has ID 1 and one without has ID 0.
 */
@Repository
public class PDPlantProductSettings extends PersistenceDelegate<PlantProductSettings> implements IPDPlantProductSettings
{
	/** Copy type: copy only the settings of the products that the target plant has none for. */
	private static final int COPY_MISSING = 1;

	/**
	 * readData expects exactly this column order; queries that put other columns in front pass
	 * readData the index where these start.
	 */
	private static final String COLUMNS = "PPS.PLANT_ID, PPS.PRODUCT_ID, PPS.PUTUPTYPE, PPS.PACKINGSEQUENCE, PPS.FILLPERCENTAGE, PPS.TREATMENTCHECKSCHEME_ID, "
			+ "PPS.WASHINGPROCESS_ID, PPS.ACTIVE, PPS.FULFILLMENTGROUP, PPS.MAXCARTQTY, PPS.SYSTEMUSER_ID, PPS.TIMESTAMP ";

	private IPDProduct pdProduct;

	public PDPlantProductSettings()
	{
		TABLENAME = "PLANTPRODUCTSETTINGS";
		// PLANT_ID and PRODUCT_ID are listed last so that the insert binds in the same order as
		// STORE, whose where clause ends with them.
		CREATE = "insert into PLANTPRODUCTSETTINGS (PUTUPTYPE, PACKINGSEQUENCE, FILLPERCENTAGE, TREATMENTCHECKSCHEME_ID, WASHINGPROCESS_ID, ACTIVE, SYSTEMUSER_ID, "
				+ "TIMESTAMP, PLANT_ID, PRODUCT_ID) values (" + getParams(10) + ")";
		STORE = "update PLANTPRODUCTSETTINGS set PUTUPTYPE = ?, PACKINGSEQUENCE = ?, FILLPERCENTAGE = ?, TREATMENTCHECKSCHEME_ID = ?, WASHINGPROCESS_ID = ?, "
				+ "ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? and PRODUCT_ID = ?";
		LOAD = "select " + COLUMNS + "from PLANTPRODUCTSETTINGS PPS where PPS.PLANT_ID = ? and PPS.PRODUCT_ID = ?";
	}

	/**
	 * Reads COLUMNS from index idx on.
	 */
	private int readData(ResultSet rs, PlantProductSettings obj, int idx) throws SQLException
	{
		// Plant and product are read as they are, while the nullable numeric columns go through
		// wasNull so that SQL NULL becomes null rather than 0. The returned index points past
		// TIMESTAMP.
		obj.setPlant(new Plant(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setPutUpType(rs.getInt(idx++));
		int packingSequence = rs.getInt(idx++);
		obj.setPackingSequence(rs.wasNull() ? null : Integer.valueOf(packingSequence));
		int fillPercentage = rs.getInt(idx++);
		obj.setFillPercentage(rs.wasNull() ? null : Integer.valueOf(fillPercentage));
		long treatmentCheckSchemeID = rs.getLong(idx++);
		obj.setTreatmentCheckScheme(rs.wasNull() ? null : new TreatmentCheckScheme(treatmentCheckSchemeID));
		long washingProcessID = rs.getLong(idx++);
		obj.setWashProcess(rs.wasNull() ? null : new WashingProcess(washingProcessID));
		// Any value other than "N", including NULL, reads as active.
		obj.setActive(!"N".equals(rs.getString(idx++)));
		// FULFILLMENTGROUP and MAXCARTQTY are read here, but bind writes neither, so STORE leaves
		// their stored values as they are.
		obj.setFulfillmentGroup(rs.getString(idx++));
		int maxCartQty = rs.getInt(idx++);
		obj.setMaxCartQty(rs.wasNull() ? null : Integer.valueOf(maxCartQty));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Loads the row of the object's plant and product.
	 */
	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PlantProductSettings obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD matches on plant and then product, so the object must carry both.
			stmt.setLong(1, obj.getPlant().getID());
			stmt.setLong(2, obj.getProduct().getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PlantProductSettings obj, long sysUserID) throws Exception
	{
		bind(stmt, obj, sysUserID);
		stmt.executeUpdate();
		// ID 1 marks the object as having a row; 0 is returned because the table has no generated
		// key.
		obj.setID(1);
		return 0;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PlantProductSettings obj, long sysUserID) throws Exception
	{
		bind(stmt, obj, sysUserID);
		// If no row exists for the plant and product, nothing is updated, and this is reported as
		// no data found.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the values of CREATE and STORE (plant and product last).
	 */
	private void bind(PreparedStatement stmt, PlantProductSettings obj, long sysUserID) throws SQLException
	{
		int index = 1;
		stmt.setInt(index++, obj.getPutUpType());
		if (obj.getPackingSequence() != null)
			stmt.setInt(index++, obj.getPackingSequence().intValue());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getFillPercentage() != null)
			stmt.setInt(index++, obj.getFillPercentage().intValue());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getTreatmentCheckScheme() != null)
			stmt.setLong(index++, obj.getTreatmentCheckScheme().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWashProcess() != null)
			stmt.setLong(index++, obj.getWashProcess().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// Active is written only as "Y" or "N".
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// Plant and product bind last, at 9 and 10, where both CREATE and STORE expect them.
		stmt.setLong(index++, obj.getPlant().getID());
		stmt.setLong(index++, obj.getProduct().getID());
		// The same time goes to the column and to the object.
		obj.setTimestamp(now);
	}

	@Override
	public void remove(Transaction trans, PlantProductSettings obj) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Without a key column for REMOVE, the delete matches the pair of plant and product; a
			// pair with no row deletes nothing and raises no error.
			stmt = trans.getConnection().prepareStatement("delete from PLANTPRODUCTSETTINGS where PLANT_ID = ? and PRODUCT_ID = ?");
			stmt.setLong(1, obj.getPlant().getID());
			stmt.setLong(2, obj.getProduct().getID());
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The copy types: COPY_MISSING adds the settings of the products that the target plant has
	 * none for; any other replaces all settings of the target plant by those of the source plant.
	 */
	@Override
	public void copyPlantProductSettings(Transaction trans, long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection conn = trans.getConnection();
			// For any copy type other than COPY_MISSING, every row of the target plant is deleted
			// first, so the insert below then copies every row of the source.
			if (copyType != COPY_MISSING)
			{
				stmt = conn.prepareStatement("delete from PLANTPRODUCTSETTINGS where PLANT_ID = ?");
				stmt.setLong(1, toPlantID);
				stmt.executeUpdate();
				DbUtils.close(stmt);
			}
			// One insert-select copies every source row whose product the target plant lacks; the
			// not exists test is what lets COPY_MISSING keep the target's own rows. It also copies
			// PACKINGGROUP and PACKINGPRODUCTTYPE, which bind never writes.
			stmt = conn.prepareStatement("insert into PLANTPRODUCTSETTINGS (PLANT_ID, PRODUCT_ID, PUTUPTYPE, PACKINGSEQUENCE, FILLPERCENTAGE, TREATMENTCHECKSCHEME_ID, "
					+ "WASHINGPROCESS_ID, ACTIVE, FULFILLMENTGROUP, MAXCARTQTY, PACKINGGROUP, PACKINGPRODUCTTYPE, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select ?, S.PRODUCT_ID, S.PUTUPTYPE, S.PACKINGSEQUENCE, S.FILLPERCENTAGE, S.TREATMENTCHECKSCHEME_ID, S.WASHINGPROCESS_ID, S.ACTIVE, "
					+ "S.FULFILLMENTGROUP, S.MAXCARTQTY, S.PACKINGGROUP, S.PACKINGPRODUCTTYPE, ?, ? from PLANTPRODUCTSETTINGS S where S.PLANT_ID = ? "
					+ "and not exists (select 1 from PLANTPRODUCTSETTINGS T where T.PLANT_ID = ? and T.PRODUCT_ID = S.PRODUCT_ID)");
			// The binding follows the placeholders: target plant, user and time for the select
			// list, then source plant and target plant for the where clause.
			int index = 1;
			stmt.setLong(index++, toPlantID);
			stmt.setLong(index++, trans.getSysUserID());
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, fromPlantID);
			stmt.setLong(index++, toPlantID);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public PlantProductSettings findPlantProductSettingsForProduct(Transaction trans, long productID, long plantID) throws ServerArchipelException
	{
		// The arguments arrive in product, plant order and are passed on as plant, product.
		return getUnique(trans, plantID, productID);
	}

	/**
	 * The settings of the plant and product, or null when it has none.
	 */
	@Override
	public PlantProductSettings getUnique(Transaction trans, long plantID, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(LOAD);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// ID 1 marks that a row was found; when there is none, the method returns null
				// instead of throwing.
				PlantProductSettings pps = new PlantProductSettings(1);
				readData(rs, pps, 1);
				return pps;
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
		return null;
	}

	/**
	 * Every product that the criteria (on the columns of PRODUCT) select, with its settings in the
	 * plant: ID 1 and the row's values when it has a row, else ID 0, inactive, with the product's
	 * own washing process.
	 */
	@Override
	public ArrayList getAllProductsForPlant(Transaction trans, long plantID, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PlantProductSettings> result = new ArrayList<PlantProductSettings>();
		try
		{
			String sqlWhere = getSQLWhere(sc);
			// Column 1 is PRODUCT.PRODUCT_ID and COLUMNS follow from column 2, so PPS.PLANT_ID is
			// column 2. The outer join keeps products that have no row in the plant, with NULL in
			// every PPS column.
			stmt = trans.getConnection().prepareStatement("select PRODUCT.PRODUCT_ID, " + COLUMNS + "from PRODUCT left outer join PLANTPRODUCTSETTINGS PPS "
					+ "on PPS.PLANT_ID = ? and PPS.PRODUCT_ID = PRODUCT.PRODUCT_ID" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PRODUCT.CODE");
			stmt.setLong(1, plantID);
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				long productID = rs.getLong(1);
				// This value is read only so that wasNull can tell whether the product has a row
				// in the plant.
				rs.getLong(2);
				PlantProductSettings pps;
				if (rs.wasNull())
				{
					// Example: a product without a row becomes a line with ID 0, the given plant
					// and active false, and no other settings are read.
					pps = new PlantProductSettings(0);
					pps.setPlant(new Plant(plantID));
					pps.setActive(false);
				}
				else
				{
					pps = new PlantProductSettings(1);
					readData(rs, pps, 2);
				}
				// The product is taken from column 1 in both cases, because the PPS columns are
				// NULL for a product without a row.
				pps.setProduct(new Product(productID));
				result.add(pps);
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
		// Products are loaded only after the result set is closed, one pdProduct call per line, so
		// a list of n products costs n more loads.
		for (PlantProductSettings pps : result)
		{
			pdProduct.loadInfo(trans, pps.getProduct());
			if (pps.getID() == 0)
				pps.setWashProcess(pps.getProduct().getWashingProcess());
		}
		return result;
	}

	/**
	 * The packing group of the product in the plant (0 when none).
	 */
	@Override
	public int getPlantProductPackingGroup(Transaction trans, long plantID, long productID) throws ServerArchipelException
	{
		Object value = selectOneColumnGeneric(trans, "select PACKINGGROUP from PLANTPRODUCTSETTINGS where 1 = 1",
				criteria(plantID, productID));
		if (value == null)
			return 0;
		try
		{
			// The value is trimmed and parsed, so "3 " gives 3. A null result gives 0, and so does
			// a value that is not a whole number.
			return Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private SelectionCriteria criteria(long plantID, long productID)
	{
		SelectionCriteria sc = new SelectionCriteria();
		// These conditions limit PACKINGGROUP to the row of this plant and product.
		sc.addCondition("PLANT_ID", 1, Long.valueOf(plantID), 9);
		sc.addCondition("PRODUCT_ID", 1, Long.valueOf(productID), 9);
		return sc;
	}

	/**
	 * Stores every line that was changed: the row of its plant and product is updated, or
	 * inserted when it has none.
	 */
	@Override
	public void saveAllPlantProductSettings(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		for (Object o : lines)
		{
			PlantProductSettings pps = (PlantProductSettings) o;
			// Lines not marked as changed are skipped and cause no write.
			if (!pps.isChangedForUpdate())
				continue;
			save(trans, pps);
		}
	}

	private void save(Transaction trans, PlantProductSettings pps) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection conn = trans.getConnection();
			// STORE is tried first; if it updates no row, the same values are inserted with
			// CREATE, which works because bind serves both statements.
			stmt = conn.prepareStatement(STORE);
			bind(stmt, pps, trans.getSysUserID());
			int rows = stmt.executeUpdate();
			DbUtils.close(stmt);
			// Setting stmt to null after closing it keeps finally from closing the same statement
			// again when no insert follows.
			stmt = null;
			if (rows == 0)
			{
				stmt = conn.prepareStatement(CREATE);
				bind(stmt, pps, trans.getSysUserID());
				stmt.executeUpdate();
			}
			// Either path leaves the line with a row, so it gets ID 1 and the writing user.
			pps.setID(1);
			pps.setSystemUserID(trans.getSysUserID());
		}
		catch (Exception e)
		{
			handleWriteException(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Gives every product of the product group the settings of pps in the plant, active or not
	 * by status.
	 */
	@Override
	public void updatePlantProduct(Transaction trans, PlantProductSettings pps, long productGroupID, long plantID, boolean status) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> productIDs = new ArrayList<Long>();
		try
		{
			// Product IDs are collected and the result set is closed before any save, since save
			// prepares its own statements on the same connection.
			stmt = trans.getConnection().prepareStatement("select PRODUCT_ID from PRODUCT where PRODUCTGROUP_ID = ? order by PRODUCT_ID");
			stmt.setLong(1, productGroupID);
			rs = stmt.executeQuery();
			while (rs.next())
				productIDs.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Long productID : productIDs)
		{
			// Each product of the group gets a fresh line with the plant and the settings of pps,
			// and save then updates or inserts its row.
			PlantProductSettings line = new PlantProductSettings(pps.getID());
			line.setPlant(new Plant(plantID));
			line.setProduct(new Product(productID));
			line.setPutUpType(pps.getPutUpType());
			line.setPackingSequence(pps.getPackingSequence());
			line.setFillPercentage(pps.getFillPercentage());
			line.setTreatmentCheckScheme(pps.getTreatmentCheckScheme());
			line.setWashProcess(pps.getWashProcess());
			// status sets the active flag for every product, whatever pps holds.
			line.setActive(status);
			save(trans, line);
		}
	}
}
