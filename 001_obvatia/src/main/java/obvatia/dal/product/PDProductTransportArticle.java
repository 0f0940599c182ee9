/*
 * Gives the per-product maximum cart quantities per transport article through a helper bound to
 * PRODUCTTRANSPORTARTICLE. It reads per-size lines through a second helper bound to
 * PRODUCTSIZETRANSPARTICLE. loadInfo reads only a row's user and timestamp by its key. Per-size
 * lines are saved by PDProductSizeTransportArticle, whose helper is built like sizeHelper.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.product.ProductTransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the maximum cart quantities per transport article of a product: the rows of
 * table PRODUCTTRANSPORTARTICLE.
 */
@Repository
public class PDProductTransportArticle extends PersistenceDelegate<ProductTransportArticle> implements IPDProductTransportArticle
{
	private final ProductTransportArticlePDHelper helper = new ProductTransportArticlePDHelper("PRODUCTTRANSPORTARTICLE", false, false);
	/**
	 * Same table and arguments as the helper of PDProductSizeTransportArticle; this class only
	 * reads through it.
	 */
	private final ProductTransportArticlePDHelper sizeHelper = new ProductTransportArticlePDHelper("PRODUCTSIZETRANSPARTICLE", false, true);

	public PDProductTransportArticle()
	{
		TABLENAME = "PRODUCTTRANSPORTARTICLE";
		TABLENAME_ID = "PRODUCTTRANSPORTARTICLE_ID";
		LOAD = "select PRODUCTTRANSPORTARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTTRANSPORTARTICLE where PRODUCTTRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from PRODUCTTRANSPORTARTICLE where PRODUCTTRANSPORTARTICLE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductTransportArticle obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public boolean existsMaxCartTransportArticlesPerProduct(Transaction trans, long productID) throws ServerArchipelException
	{
		// Passes 0 for the size, as the other per-product call does; the per-size read passes the
		// size ID instead.
		return helper.existsMaxCart(trans, 0, productID, 0);
	}

	@Override
	public ArrayList<ProductTransportArticle> getTransportArticlesPerProduct(Transaction trans, long productID) throws ServerArchipelException
	{
		return helper.getTransportArticles(trans, 0, productID, 0);
	}

	@Override
	public ArrayList getTransportArticlesPerProductSize(Transaction trans, long productID, long sizeID) throws ServerArchipelException
	{
		// Reads per-size lines from PRODUCTSIZETRANSPARTICLE, although this class persists
		// PRODUCTTRANSPORTARTICLE rows.
		return sizeHelper.getTransportArticles(trans, 0, productID, sizeID);
	}

	@Override
	public void saveTransportArticlesPerProduct(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		// Writes through the per-product helper only, so the lines go to PRODUCTTRANSPORTARTICLE.
		helper.save(trans, lines);
	}
}
