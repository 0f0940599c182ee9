/*
 * Deletes links between a product size and a supplier product from PRODUCTSIZEPERSUPPRODUCT. A
 * link is deleted either by its own key through REMOVE or, in remove, by product, size definition
 * and supplier product together.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The links between a laundry product size and a supplier product (rows of
 * PRODUCTSIZEPERSUPPRODUCT).
 */
@Repository
public class PDProductSizePerSupProduct extends PersistenceDelegate<PersistentObject> implements IPDProductSizePerSupProduct
{
	public PDProductSizePerSupProduct()
	{
		TABLENAME = "PRODUCTSIZEPERSUPPRODUCT";
		TABLENAME_ID = "PRODUCTSIZEPERSUPPRODUCT_ID";
		REMOVE = "delete from PRODUCTSIZEPERSUPPRODUCT where PRODUCTSIZEPERSUPPRODUCT_ID = ?";
	}

	@Override
	public void remove(Transaction trans, long productID, long sizeID, long supplierProductID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every link matching all three keys is deleted in the caller's transaction; when none
			// match, nothing happens and no error is raised.
			stmt = trans.getConnection().prepareStatement(
					"delete from PRODUCTSIZEPERSUPPRODUCT where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and SUPPLIERPRODUCT_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			stmt.setLong(3, supplierProductID);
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
}
