/*
 * Keeps the PLANTPRODUCT rows that link a plant to the products it handles. create and store share
 * bind, which writes plant, product, user, timestamp and key in the column order of both CREATE
 * and STORE, while loadInfo and loadAll share readData. loadAll and loadAllProducts read rows or
 * keys first, close the query, and then load each product in full through pdProduct in the same
 * transaction. storeAll adds links one by one after checking for an existing one, and
 * deletePlantProduct removes links by the plant and product pair instead of by key.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProduct;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of PlantProduct: the rows of table PLANTPRODUCT, the products a plant handles.
 */
@Repository
public class PDPlantProduct extends PersistenceDelegate<PlantProduct> implements IPDPlantProduct
{
	/**
	 * Fills in the products that loadAll and loadAllProducts return.
	 */
	private IPDProduct pdProduct;

	public PDPlantProduct()
	{
		TABLENAME = "PLANTPRODUCT";
		TABLENAME_ID = "PLANTPRODUCT_ID";
		// The key is the last column of CREATE and the where key of STORE, so bind serves both
		// with the key as its fifth value.
		CREATE = "insert into PLANTPRODUCT (PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP, PLANTPRODUCT_ID) values (" + getParams(5) + ")";
		LOAD = "select PLANTPRODUCT_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
		STORE = "update PLANTPRODUCT set PLANT_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCT_ID = ?";
		REMOVE = "delete from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PlantProduct obj) throws Exception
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

	private void readData(ResultSet rs, PlantProduct obj) throws SQLException
	{
		// Column 1 is the key, which the caller has already set, so reading starts at PLANT_ID.
		// loadAll's select uses the same column order.
		int idx = 2;
		// Plant and product are built with their keys only. loadAll later fills in the products,
		// while the plant stays bare.
		obj.setPlant(new Plant(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PlantProduct obj, long sysUserID) throws Exception
	{
		// The new key is returned, and bind sets only the timestamp on the entity.
		long id = getTableNextID(conn, "PLANTPRODUCT");
		bind(stmt, obj, sysUserID, id);
		// The row count of the insert is not checked.
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PlantProduct obj, long sysUserID) throws Exception
	{
		bind(stmt, obj, sysUserID, obj.getID());
		// An update that touched no row means the key is unknown, and it is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private void bind(PreparedStatement stmt, PlantProduct obj, long sysUserID, long id) throws SQLException
	{
		int index = 1;
		stmt.setLong(index++, obj.getPlant().getID());
		stmt.setLong(index++, obj.getProduct().getID());
		stmt.setLong(index++, sysUserID);
		// The entity gets its timestamp while the values are bound, before the statement runs, so
		// the timestamp changes even if executeUpdate then fails.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		obj.setTimestamp(now);
	}

	@Override
	public void deletePlantProduct(Transaction trans, long plantID, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every link of the pair is deleted, and finding no link is not an error.
			stmt = trans.getConnection().prepareStatement("delete from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID = ?");
			stmt.setLong(1, plantID);
			stmt.setLong(2, productID);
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
	 * The products of the plant that the criteria (on the columns of PRODUCT) select, each with
	 * its product loaded, in the order of the product code.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, SelectionCriteria sc, long plantID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PlantProduct> result = new ArrayList<PlantProduct>();
		try
		{
			// The join names PRODUCT without an alias, so the criteria work on PRODUCT columns.
			// The plant key takes placeholder 1, which is why the criteria values are bound from 2
			// on.
			String sqlWhere = getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select PP.PLANTPRODUCT_ID, PP.PLANT_ID, PP.PRODUCT_ID, PP.SYSTEMUSER_ID, PP.TIMESTAMP "
					+ "from PLANTPRODUCT PP, PRODUCT where PP.PLANT_ID = ? and PRODUCT.PRODUCT_ID = PP.PRODUCT_ID"
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by PRODUCT.CODE");
			stmt.setLong(1, plantID);
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PlantProduct pp = new PlantProduct(rs.getLong(1));
				readData(rs, pp);
				result.add(pp);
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
		// Products are loaded only once the list query is closed. If handle returned after a
		// failure, the links read so far still get their products.
		for (PlantProduct pp : result)
			pdProduct.loadInfo(trans, pp.getProduct());
		return result;
	}

	/**
	 * The products that the criteria (on the columns of PRODUCT) select, loaded, in the order of
	 * their code: those a plant can be given.
	 */
	@Override
	public ArrayList loadAllProducts(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			String sqlWhere = getSQLWhere(sc);
			// Without criteria, every product is returned in the order of its code.
			stmt = trans.getConnection().prepareStatement("select PRODUCT.PRODUCT_ID from PRODUCT" + (sqlWhere != null ? " where " + sqlWhere : "")
					+ " order by PRODUCT.CODE");
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList<Product> result = new ArrayList<Product>();
		for (Long id : ids)
		{
			Product product = new Product(id);
			pdProduct.loadInfo(trans, product);
			result.add(product);
		}
		return result;
	}

	/**
	 * Gives the plant the products of the list that it does not have yet.
	 */
	@Override
	public void storeAll(Transaction trans, long plantID, ArrayList products) throws ServerArchipelException
	{
		for (Object o : products)
		{
			PlantProduct pp = (PlantProduct) o;
			// Each entry's plant is overwritten with the given plant, whatever it held before.
			pp.setPlant(new Plant(plantID));
			SelectionCriteria scExists = new SelectionCriteria();
			scExists.addCondition("PLANT_ID", 1, Long.valueOf(plantID), 9);
			scExists.addCondition("PRODUCT_ID", 1, Long.valueOf(pp.getProduct().getID()), 9);
			// Counts the existing links of this plant and product before creating one, so products
			// that are already linked are skipped. A list that holds the same product twice gives
			// only one link, because the second count runs in the same transaction and sees the
			// first insert.
			Object count = selectOneColumnGeneric(trans, "select count(*) from PLANTPRODUCT where 1 = 1", scExists);
			// A null count is treated as no existing link.
			if (count == null || ((Number) count).longValue() == 0)
				create(trans, pp);
		}
	}
}
