/*
 * Reads and writes the packing amount of each product size in a plant, kept in
 * PLANTPRODUCTSIZESETTINGS under a generated key. The base class runs the SQL texts set in the
 * constructor through loadInfo, create and store. bind serves both insert and update because both
 * statements take the key last. A product size counts as having settings only while it has a
 * packing amount, and saving a list creates, updates or removes rows by that rule. List queries
 * join PRODUCTSIZE to the table and then load each size definition through pdSizeDefinition.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of PlantProductSizeSettings: the rows of table PLANTPRODUCTSIZESETTINGS, the
 * packing amount of a product size in a plant.
 */
@Repository
public class PDPlantProductSizeSettings extends PersistenceDelegate<PlantProductSizeSettings> implements IPDPlantProductSizeSettings
{
	/** Copy type: copy only the settings of the product sizes that the target plant has none for. */
	private static final int COPY_MISSING = 1;

	/**
	 * readData expects these columns from column 1, and readDataShifted expects them from column
	 * 3.
	 */
	private static final String COLUMNS = "PPSS.PLANTPRODUCTSIZESETTINGS_ID, PPSS.PLANT_ID, PPSS.PRODUCT_ID, PPSS.SIZEDEFINITION_ID, PPSS.PACKINGAMOUNT, "
			+ "PPSS.SYSTEMUSER_ID, PPSS.TIMESTAMP ";

	private IPDSizeDefinition pdSizeDefinition;

	public PDPlantProductSizeSettings()
	{
		TABLENAME = "PLANTPRODUCTSIZESETTINGS";
		TABLENAME_ID = "PLANTPRODUCTSIZESETTINGS_ID";
		// The key is the last column of the insert, matching STORE, whose where clause binds it
		// last.
		CREATE = "insert into PLANTPRODUCTSIZESETTINGS (PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, PACKINGAMOUNT, SYSTEMUSER_ID, TIMESTAMP, PLANTPRODUCTSIZESETTINGS_ID) "
				+ "values (" + getParams(7) + ")";
		LOAD = "select " + COLUMNS + "from PLANTPRODUCTSIZESETTINGS PPSS where PPSS.PLANTPRODUCTSIZESETTINGS_ID = ?";
		STORE = "update PLANTPRODUCTSIZESETTINGS set PLANT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PACKINGAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PLANTPRODUCTSIZESETTINGS_ID = ?";
		REMOVE = "delete from PLANTPRODUCTSIZESETTINGS where PLANTPRODUCTSIZESETTINGS_ID = ?";
	}

	private void readData(ResultSet rs, PlantProductSizeSettings obj) throws SQLException
	{
		// Column 1, the key, is skipped; callers set it when they construct the object.
		int idx = 2;
		obj.setPlant(new Plant(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		int packingAmount = rs.getInt(idx++);
		// SQL NULL becomes a null packing amount, which saveAllPlantProductSizeSettings treats as
		// having no settings.
		obj.setPackingAmount(rs.wasNull() ? null : Integer.valueOf(packingAmount));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PlantProductSizeSettings obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PlantProductSizeSettings obj, long sysUserID) throws Exception
	{
		// The new key comes from getTableNextID, binds at 7 and is returned to the caller.
		long id = getTableNextID(conn, "PLANTPRODUCTSIZESETTINGS");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PlantProductSizeSettings obj, long sysUserID) throws Exception
	{
		bind(stmt, obj, sysUserID, obj.getID());
		// An update that matches no key is reported as no data found.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private void bind(PreparedStatement stmt, PlantProductSizeSettings obj, long sysUserID, long id) throws SQLException
	{
		int index = 1;
		stmt.setLong(index++, obj.getPlant().getID());
		stmt.setLong(index++, obj.getProduct().getID());
		stmt.setLong(index++, obj.getSizeDefinition().getID());
		if (obj.getPackingAmount() != null)
			stmt.setInt(index++, obj.getPackingAmount().intValue());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// The key binds at 7 for both statements: CREATE lists it last, and STORE matches on it.
		stmt.setLong(index++, id);
		obj.setTimestamp(now);
	}

	/**
	 * The copy types: COPY_MISSING adds the settings of the product sizes that the target plant
	 * has none for; any other replaces all settings of the target plant by those of the source.
	 */
	@Override
	public void copyPlantSizeSettings(Transaction trans, long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException
	{
		// For any copy type other than COPY_MISSING, every target row is removed first, so the
		// select below then finds every source row.
		if (copyType != COPY_MISSING)
			removeRecords(trans, "PLANTPRODUCTSIZESETTINGS", "PLANT_ID", toPlantID);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PlantProductSizeSettings> copies = new ArrayList<PlantProductSizeSettings>();
		try
		{
			// The not exists test skips sizes the target plant already has, matched by product and
			// size definition; this is what lets COPY_MISSING keep the target's own rows.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from PLANTPRODUCTSIZESETTINGS PPSS where PPSS.PLANT_ID = ? "
					+ "and not exists (select 1 from PLANTPRODUCTSIZESETTINGS T where T.PLANT_ID = ? and T.PRODUCT_ID = PPSS.PRODUCT_ID "
					+ "and T.SIZEDEFINITION_ID = PPSS.SIZEDEFINITION_ID)");
			stmt.setLong(1, fromPlantID);
			stmt.setLong(2, toPlantID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PlantProductSizeSettings ppss = new PlantProductSizeSettings();
				readData(rs, ppss);
				// readData fills the object from the source row, and only the plant is changed to
				// the target; create then gives it a new key.
				ppss.setPlant(new Plant(toPlantID));
				copies.add(ppss);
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
		// Rows are inserted only after the result set is closed, one create through the base class
		// per row.
		for (PlantProductSizeSettings ppss : copies)
			create(trans, ppss);
	}

	/**
	 * The sizes of the products that the criteria (on the columns of PRODUCTSIZE, PS) select,
	 * each with its settings in the plant; a size without settings has ID 0.
	 */
	@Override
	public ArrayList getAllProductSizesForPlant(Transaction trans, long plantID, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PlantProductSizeSettings> result = new ArrayList<PlantProductSizeSettings>();
		try
		{
			String sqlWhere = getSQLWhere(sc);
			// Columns 1 and 2 are the size's product and size definition, and COLUMNS start at 3
			// with the key. The outer join leaves the settings columns NULL for sizes with no row
			// in the plant. Rows are ordered by product, then by the code of the size definition.
			stmt = trans.getConnection().prepareStatement("select PS.PRODUCT_ID, PS.SIZEDEFINITION_ID, " + COLUMNS
					+ "from PRODUCTSIZE PS left outer join PLANTPRODUCTSIZESETTINGS PPSS on PPSS.PLANT_ID = ? and PPSS.PRODUCT_ID = PS.PRODUCT_ID "
					+ "and PPSS.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID" + (sqlWhere != null ? " where " + sqlWhere : "")
					+ " order by PS.PRODUCT_ID, (select SD.CODE from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID)");
			stmt.setLong(1, plantID);
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				long productID = rs.getLong(1);
				long sizeID = rs.getLong(2);
				long id = rs.getLong(3);
				PlantProductSizeSettings ppss;
				// A NULL key means the size has no row, so it gets ID 0, the given plant and no
				// packing amount.
				if (rs.wasNull())
				{
					ppss = new PlantProductSizeSettings(0);
					ppss.setPlant(new Plant(plantID));
				}
				else
				{
					ppss = new PlantProductSizeSettings(id);
					readDataShifted(rs, ppss);
				}
				// Product and size definition come from PRODUCTSIZE in both cases, so they are set
				// whether or not a row was found.
				ppss.setProduct(new Product(productID));
				ppss.setSizeDefinition(new SizeDefinition(sizeID));
				result.add(ppss);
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
		for (PlantProductSizeSettings ppss : result)
			pdSizeDefinition.loadInfo(trans, ppss.getSizeDefinition());
		return result;
	}

	/** readData for COLUMNS that start at column 3. */
	private void readDataShifted(ResultSet rs, PlantProductSizeSettings obj) throws SQLException
	{
		// Trace: column 3 is the key, 4 PLANT_ID, 5 PRODUCT_ID, 6 SIZEDEFINITION_ID, 7
		// PACKINGAMOUNT, 8 SYSTEMUSER_ID, 9 TIMESTAMP.
		int idx = 4;
		obj.setPlant(new Plant(rs.getLong(idx++)));
		// This skips columns 5 and 6, product and size definition, which the caller sets from
		// columns 1 and 2.
		idx += 2;
		int packingAmount = rs.getInt(idx++);
		obj.setPackingAmount(rs.wasNull() ? null : Integer.valueOf(packingAmount));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The settings of the product size in the plant, or null.
	 */
	@Override
	public PlantProductSizeSettings getUnique(Transaction trans, long plantID, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from PLANTPRODUCTSIZESETTINGS PPSS where PPSS.PLANT_ID = ? and PPSS.PRODUCT_ID = ? "
					+ "and PPSS.SIZEDEFINITION_ID = ?");
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// The key is column 1; readData reads the rest from column 2.
				PlantProductSizeSettings ppss = new PlantProductSizeSettings(rs.getLong(1));
				readData(rs, ppss);
				return ppss;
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
	 * Stores the lines: a line with settings is updated (or removed when its packing amount was
	 * cleared), a line without gets its row when it has a packing amount.
	 */
	@Override
	public void saveAllPlantProductSizeSettings(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		for (Object o : lines)
		{
			PlantProductSizeSettings ppss = (PlantProductSizeSettings) o;
			// Example: a line with ID 12 and no packing amount is removed, ID 12 with amount 5 is
			// updated, ID 0 with amount 5 is created, and ID 0 with no amount is skipped.
			if (ppss.getID() > 0)
			{
				if (ppss.getPackingAmount() == null)
					remove(trans, ppss.getID());
				else
					storeInfo(trans, ppss);
			}
			else if (ppss.getPackingAmount() != null)
				create(trans, ppss);
		}
	}
}
