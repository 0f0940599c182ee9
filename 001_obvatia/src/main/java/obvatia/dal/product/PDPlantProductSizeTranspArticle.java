/*
 * Persistence of PLANTPRODUCTSIZETRANSPARTICLE rows, which hold a maximum cart quantity per
 * transport article for a product size in a plant. Only loading by key and removal use this
 * class's own SQL, and loadInfo reads just the writing user and time. Checking, listing and saving
 * go to a ProductTransportArticlePDHelper bound to this table, which receives the size definition
 * ID along with plant and product.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the maximum cart quantities per transport article of a product size in a plant: the rows of
 * table PLANTPRODUCTSIZETRANSPARTICLE.
 */
@Repository
public class PDPlantProductSizeTranspArticle extends PersistenceDelegate<PersistentObject> implements IPDPlantProductSizeTranspArticle
{
	/**
	 * The helper is built with this table's name and two flags, both true here, where the
	 * plant-product class passes true and false.
	 */
	private final ProductTransportArticlePDHelper helper = new ProductTransportArticlePDHelper("PLANTPRODUCTSIZETRANSPARTICLE", true, true);

	public PDPlantProductSizeTranspArticle()
	{
		TABLENAME = "PLANTPRODUCTSIZETRANSPARTICLE";
		TABLENAME_ID = "PLANTPRODUCTSIZETRANSPARTICLE_ID";
		LOAD = "select PLANTPRODUCTSIZETRANSPARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSIZETRANSPARTICLE where PLANTPRODUCTSIZETRANSPARTICLE_ID = ?";
		REMOVE = "delete from PLANTPRODUCTSIZETRANSPARTICLE where PLANTPRODUCTSIZETRANSPARTICLE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1, the key, is already on the object, so only columns 2 and 3 are read.
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProductSize(Transaction trans, long plantID, long productID, long sizeDefID) throws ServerArchipelException
	{
		// The size definition ID goes to the helper as its fourth argument.
		return helper.existsMaxCart(trans, plantID, productID, sizeDefID);
	}

	@Override
	public ArrayList getTransportArticlesPerPlantProductSize(Transaction trans, long plantID, long productID, long sizeID) throws ServerArchipelException
	{
		return helper.getTransportArticles(trans, plantID, productID, sizeID);
	}

	@Override
	public void saveTransportArticlesPerPlantProductSize(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		// The lines are passed on unchanged; this class sets no CREATE or STORE of its own.
		helper.save(trans, lines);
	}
}
