/*
 * Handles SUPPLIERPRODUCTPRICE rows. LOAD and REMOVE serve the inherited load and remove flow; no
 * CREATE or STORE is set here. It also provides one lookup of the purchase price currently valid
 * for a product size.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the purchase prices of the supplier products: the rows of table
 * SUPPLIERPRODUCTPRICE (a purchase price valid from a start date).
 */
@Repository
public class PDSupplierProductPrice extends PersistenceDelegate<PersistentObject> implements IPDSupplierProductPrice
{
	public PDSupplierProductPrice()
	{
		TABLENAME = "SUPPLIERPRODUCTPRICE";
		TABLENAME_ID = "SUPPLIERPRODUCTPRICE_ID";
		LOAD = "select SUPPLIERPRODUCTPRICE_ID, SYSTEMUSER_ID, TIMESTAMP from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCTPRICE_ID = ?";
		REMOVE = "delete from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCTPRICE_ID = ?";
	}

	/**
	 * Only the user and timestamp are copied onto obj, and the key is assumed already set. A
	 * missing row raises NO_DATA_FOUND.
	 */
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
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The purchase price valid today of the product size: that of the product's default supplier
	 * when it supplies the size, else the lowest of the other active supplier products; 0 when
	 * there is none.
	 */
	@Override
	public double getPurchasePriceForSQExtension(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// DEFAULTSUPPLIER is 0 for the product's default supplier, so its price sorts first,
			// then prices ascend. Each supplier product contributes only its price with the latest
			// start date up to sysdate. With the default at 12 and others at 9 and 11 the result
			// is 12; without a default it is 9.
			stmt = trans.getConnection().prepareStatement("select SPP.PURCHASEPRICE, case when SP.SUPPLIER_ID = P.SUPPLIER_ID then 0 else 1 end DEFAULTSUPPLIER "
					+ "from PRODUCT P, PRODUCTSIZEPERSUPPRODUCT PSS, SUPPLIERPRODUCT SP, SUPPLIERPRODUCTPRICE SPP "
					+ "where P.PRODUCT_ID = ? and PSS.PRODUCT_ID = P.PRODUCT_ID and PSS.SIZEDEFINITION_ID = ? and SP.SUPPLIERPRODUCT_ID = PSS.SUPPLIERPRODUCT_ID "
					+ "and SP.ACTIVE = 'Y' and SPP.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and SPP.STARTDATE = (select max(SPP2.STARTDATE) "
					+ "from SUPPLIERPRODUCTPRICE SPP2 where SPP2.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and SPP2.STARTDATE <= sysdate) "
					+ "order by DEFAULTSUPPLIER, SPP.PURCHASEPRICE");
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getDouble(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached when no active supplier product of the size has a price started by today.
		return 0;
	}
}
