/*
 * Persistence of PLANTPRODUCTTRANSPORTARTICLE rows, which hold a maximum cart quantity per
 * transport article for a product in a plant, per product rather than per product size. Only
 * loading by key and removal use this class's own SQL, and loadInfo reads just the writing user
 * and time. Checking, listing and saving go to a ProductTransportArticlePDHelper bound to this
 * table, always with 0 in place of a size definition ID.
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
 * Persistence of the maximum cart quantities per transport article of a product in a plant: the rows of
 * table PLANTPRODUCTTRANSPORTARTICLE.
 */
@Repository
public class PDPlantProductTransportArticle extends PersistenceDelegate<PersistentObject> implements IPDPlantProductTransportArticle
{
	/**
	 * The helper is built with this table's name and the flags true and false, where the
	 * product-size class passes true for both.
	 */
	private final ProductTransportArticlePDHelper helper = new ProductTransportArticlePDHelper("PLANTPRODUCTTRANSPORTARTICLE", true, false);

	public PDPlantProductTransportArticle()
	{
		TABLENAME = "PLANTPRODUCTTRANSPORTARTICLE";
		TABLENAME_ID = "PLANTPRODUCTTRANSPORTARTICLE_ID";
		LOAD = "select PLANTPRODUCTTRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTTRANSPORTARTICLE where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from PLANTPRODUCTTRANSPORTARTICLE where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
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
			// Column 1 is the key, already on the object, so only user and time are read.
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public boolean existsMaxCartTransportArticlesPerPlantProduct(Transaction trans, long plantID, long productID) throws ServerArchipelException
	{
		// 0 fills the size definition argument, which the product-size class fills with a real ID.
		return helper.existsMaxCart(trans, plantID, productID, 0);
	}

	@Override
	public ArrayList getTransportArticlesPerPlantProduct(Transaction trans, long plantID, long productID) throws ServerArchipelException
	{
		return helper.getTransportArticles(trans, plantID, productID, 0);
	}

	@Override
	public void saveTransportArticlesPerPlantProduct(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		helper.save(trans, lines);
	}
}
