/*
 * Reads and writes one level of maximum cart quantities per transport article. The level's table
 * name and whether its key includes plant and size are fixed per instance. keyWhere and bindKey
 * must agree on the key columns and their order (plant, product, size), and every statement here
 * goes through both. getTransportArticles lists every transport article with the level's row where
 * there is one; save turns the edited lines into deletes, updates or inserts.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductTransportArticle;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The maximum cart quantities per transport article of the four levels (product, product size,
 * plant product, plant product size), each in a table of its own (PRODUCTTRANSPORTARTICLE,
 * PRODUCTSIZETRANSPARTICLE, PLANTPRODUCTTRANSPORTARTICLE, PLANTPRODUCTSIZETRANSPARTICLE) keyed by
 * its level's columns and TRANSPORTARTICLE_ID.
 */
class ProductTransportArticlePDHelper
{
	/**
	 * Names both the table and its key column, which is this name followed by "_ID".
	 */
	private final String tableName;
	private final boolean withPlant;
	private final boolean withSize;

	ProductTransportArticlePDHelper(String tableName, boolean withPlant, boolean withSize)
	{
		this.tableName = tableName;
		this.withPlant = withPlant;
		this.withSize = withSize;
	}

	/** The where clause of the level's key columns (alias X), plant, product and size in turn. */
	private String keyWhere()
	{
		// For example, with plant and without size this gives "X.PLANT_ID = ? and X.PRODUCT_ID =
		// ?".
		return (withPlant ? "X.PLANT_ID = ? and " : "") + "X.PRODUCT_ID = ?" + (withSize ? " and X.SIZEDEFINITION_ID = ?" : "");
	}

	/**
	 * Returns the next free parameter index, so callers can continue binding after the key.
	 */
	private int bindKey(PreparedStatement stmt, int index, long plantID, long productID, long sizeID) throws java.sql.SQLException
	{
		if (withPlant)
			stmt.setLong(index++, plantID);
		stmt.setLong(index++, productID);
		if (withSize)
			stmt.setLong(index++, sizeID);
		return index;
	}

	/**
	 * Every transport article, in the order of its code, with its maximum cart quantity at the
	 * level (null and ID 0 when the level has no row for it).
	 */
	ArrayList<ProductTransportArticle> getTransportArticles(Transaction trans, long plantID, long productID, long sizeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductTransportArticle> result = new ArrayList<ProductTransportArticle>();
		try
		{
			// The level's key sits in the outer join's on-clause, so transport articles without a
			// row still appear, with null columns.
			stmt = trans.getConnection().prepareStatement("select TA.TRANSPORTARTICLE_ID, TA.CODE, X." + tableName + "_ID, X.MAXCARTQTY, X.SYSTEMUSER_ID, X.TIMESTAMP "
					+ "from TRANSPORTARTICLE TA left outer join " + tableName + " X on X.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID and " + keyWhere()
					+ " order by TA.CODE");
			bindKey(stmt, 1, plantID, productID, sizeID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Without a row, the level's key column is null and getLong gives 0, so the line
				// counts as new in save.
				ProductTransportArticle pta = new ProductTransportArticle(rs.getLong(3));
				TransportArticle ta = new TransportArticle(rs.getLong(1));
				ta.setCode(rs.getString(2));
				pta.setTransportArticle(ta);
				int maxCartQty = rs.getInt(4);
				// A missing quantity stays null rather than 0, which save treats as no quantity.
				pta.setMaxCartQty(rs.wasNull() ? null : Integer.valueOf(maxCartQty));
				pta.setSystemUserID(rs.getLong(5));
				pta.setTimestamp(rs.getTimestamp(6));
				if (withPlant)
					pta.setPlant(new Plant(plantID));
				pta.setProduct(new Product(productID));
				if (withSize)
					pta.setSizeDefinition(new SizeDefinition(sizeID));
				result.add(pta);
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
	 * Whether the level has a maximum cart quantity for a transport article.
	 */
	boolean existsMaxCart(Transaction trans, long plantID, long productID, long sizeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only positive quantities count; rows holding 0 or null do not.
			stmt = trans.getConnection().prepareStatement("select count(*) from " + tableName + " X where " + keyWhere() + " and X.MAXCARTQTY > 0");
			bindKey(stmt, 1, plantID, productID, sizeID);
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
	 * Stores the lines: a line with a row is updated, or removed when its maximum cart quantity
	 * was cleared; a line without gets a row when it has one.
	 */
	void save(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		if (lines == null)
			return;
		PreparedStatement stmt = null;
		try
		{
			for (Object o : lines)
			{
				ProductTransportArticle pta = (ProductTransportArticle) o;
				Timestamp now = new Timestamp(System.currentTimeMillis());
				// A null, zero or negative quantity counts as cleared.
				boolean hasQty = pta.getMaxCartQty() != null && pta.getMaxCartQty().intValue() > 0;
				// A line that has a row and no quantity deletes that row.
				if (pta.getID() > 0 && !hasQty)
				{
					stmt = trans.getConnection().prepareStatement("delete from " + tableName + " where " + tableName + "_ID = ?");
					stmt.setLong(1, pta.getID());
				}
				else if (pta.getID() > 0)
				{
					stmt = trans.getConnection().prepareStatement("update " + tableName + " set MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + tableName + "_ID = ?");
					stmt.setInt(1, pta.getMaxCartQty().intValue());
					stmt.setLong(2, trans.getSysUserID());
					stmt.setTimestamp(3, now);
					stmt.setLong(4, pta.getID());
				}
				else if (hasQty)
				{
					// The key is drawn before the insert and set on the line once the statement is
					// bound, so a later save updates the row instead of inserting it again.
					long id = PersistenceDelegate.getTableNextID(trans, tableName);
					stmt = trans.getConnection().prepareStatement("insert into " + tableName + " (" + tableName + "_ID, " + (withPlant ? "PLANT_ID, " : "") + "PRODUCT_ID, "
							+ (withSize ? "SIZEDEFINITION_ID, " : "") + "TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP) values ("
							+ PersistenceDelegate.getParams(6 + (withPlant ? 1 : 0) + (withSize ? 1 : 0)) + ")");
					int index = 1;
					stmt.setLong(index++, id);
					// Key values come from the line's own references; a missing reference binds 0.
					index = bindKey(stmt, index, key(pta.getPlant()), key(pta.getProduct()), key(pta.getSizeDefinition()));
					stmt.setLong(index++, pta.getTransportArticle().getID());
					stmt.setInt(index++, pta.getMaxCartQty().intValue());
					stmt.setLong(index++, trans.getSysUserID());
					stmt.setTimestamp(index++, now);
					pta.setID(id);
				}
				else
					continue;
				stmt.executeUpdate();
				// Each line's statement is closed right after it runs, and stmt is reset to null
				// so the finally block does not close it again.
				DbUtils.close(stmt);
				stmt = null;
				pta.setTimestamp(now);
			}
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

	private static long key(PersistentObject po)
	{
		// Maps a missing reference to key 0.
		return po == null ? 0 : po.getID();
	}
}
