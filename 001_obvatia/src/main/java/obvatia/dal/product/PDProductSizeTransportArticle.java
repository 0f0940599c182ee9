/*
 * Gives the per-size maximum cart quantities per transport article. loadInfo reads only the user
 * and timestamp of a row by its key. The existence check and the saving of a list of lines are
 * handed to a ProductTransportArticlePDHelper bound to PRODUCTSIZETRANSPARTICLE.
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
 * Persistence of the maximum cart quantities per transport article of a product size: the rows of
 * table PRODUCTSIZETRANSPARTICLE.
 */
@Repository
public class PDProductSizeTransportArticle extends PersistenceDelegate<PersistentObject> implements IPDProductSizeTransportArticle
{
	/**
	 * Built with the same arguments as sizeHelper in PDProductTransportArticle, so both classes
	 * work on the same table in the same way.
	 */
	private final ProductTransportArticlePDHelper helper = new ProductTransportArticlePDHelper("PRODUCTSIZETRANSPARTICLE", false, true);

	public PDProductSizeTransportArticle()
	{
		TABLENAME = "PRODUCTSIZETRANSPARTICLE";
		TABLENAME_ID = "PRODUCTSIZETRANSPARTICLE_ID";
		LOAD = "select PRODUCTSIZETRANSPARTICLE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSIZETRANSPARTICLE where PRODUCTSIZETRANSPARTICLE_ID = ?";
		REMOVE = "delete from PRODUCTSIZETRANSPARTICLE where PRODUCTSIZETRANSPARTICLE_ID = ?";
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
			// Column 1 is the key, already on the object; only the user and timestamp are copied.
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public boolean existsMaxCartTransportArticlesPerProductSize(Transaction trans, long productID, long sizeDefID) throws ServerArchipelException
	{
		// The first argument is 0 here, as in every shown call of the helper; the product and size
		// definition pick the rows.
		return helper.existsMaxCart(trans, 0, productID, sizeDefID);
	}

	@Override
	public void saveTransportArticlesPerProductSize(Transaction trans, ArrayList lines) throws ServerArchipelException
	{
		helper.save(trans, lines);
	}
}
