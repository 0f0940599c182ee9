/*
 * Reads catalogue rows, deletes a catalogue's product links, and lists a catalogue's products. The
 * constructor sets the LOAD and REMOVE statements, both keyed by CATALOGUE_ID, and loadInfo fills
 * a plain PersistentObject from LOAD. Product lists are read as keys first and then loaded in full
 * through pdProduct.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the product catalogues: the rows of table CATALOGUE, their products in
 * PRODUCTCATALOGUE.
 */
@Repository
public class PDCatalogue extends PersistenceDelegate<PersistentObject> implements IPDCatalogue
{
	/**
	 * Loads each Product row for getAllProductsByCatalogue; it must be set before that method
	 * runs.
	 */
	private IPDProduct pdProduct;

	public PDCatalogue()
	{
		TABLENAME = "CATALOGUE";
		TABLENAME_ID = "CATALOGUE_ID";
		LOAD = "select CATALOGUE_ID, SYSTEMUSER_ID, TIMESTAMP from CATALOGUE where CATALOGUE_ID = ?";
		REMOVE = "delete from CATALOGUE where CATALOGUE_ID = ?";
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
			// The catalogue row gives only its system user and timestamp; column 1 is the key the
			// object already has.
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Deletes the catalogue's PRODUCTCATALOGUE rows, keyed by CATALOGUE_ID; the CATALOGUE row
		// itself is deleted through REMOVE.
		removeRecords(trans, "PRODUCTCATALOGUE", "CATALOGUE_ID", id);
	}

	/**
	 * The products of the catalogue, loaded, in the order of their code.
	 */
	@Override
	public ArrayList getAllProductsByCatalogue(Transaction trans, long catalogueID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Product keys are collected and the cursor closed before any product is loaded, so
		// pdProduct's own queries never run while this result set is open.
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// PRODUCT is joined only to sort by its CODE; a link to a product that does not exist
			// gives no row.
			stmt = trans.getConnection().prepareStatement("select P.PRODUCT_ID from PRODUCTCATALOGUE PC, PRODUCT P where PC.CATALOGUE_ID = ? "
					+ "and P.PRODUCT_ID = PC.PRODUCT_ID order by P.CODE");
			stmt.setLong(1, catalogueID);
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
}
