package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ProductFinishingMethod: the rows of table PRODUCTFINISHINGMETHOD, one per product
 * and finishing method. The object's ID is the finishing method's; loading it reads the finishing
 * method's row and descriptions.
 */
@Repository
public class PDProductFinishingMethod extends PersistenceDelegate<ProductFinishingMethod> implements IPDProductFinishingMethod
{
	// the descriptions are the finishing method's
	private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("FINISHINGMETHOD_DESC");

	public PDProductFinishingMethod()
	{
		TABLENAME = "PRODUCTFINISHINGMETHOD";
		TABLENAME_ID = "FINISHINGMETHOD_ID";
		CREATE = "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select CODE, COLOR, CREDITFOAPALCODE, PRICEFACTOR, SORTADDRESS, WASHTYPE, ACTIVE, PRINTSTICKERATOUTSCAN, SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
		STORE = "update PRODUCTFINISHINGMETHOD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?";
		REMOVE = "delete from PRODUCTFINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProductFinishingMethod obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 1;
			obj.setCode(rs.getString(index++));
			obj.setColor(rs.getString(index++));
			obj.setCreditFoapalCode(rs.getString(index++));
			obj.setPriceFactor(rs.getInt(index++));
			obj.setSortAddress(rs.getString(index++));
			obj.setWashType(rs.getLong(index++));
			obj.setActive("Y".equals(rs.getString(index++)));
			obj.setPrintStickerAtOutscan("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProductFinishingMethod obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, obj.getProduct().getID());
		stmt.setLong(2, obj.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, now);
		stmt.executeUpdate();
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProductFinishingMethod obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, now);
		stmt.setLong(3, obj.getProduct().getID());
		stmt.setLong(4, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
	}

	/**
	 * The finishing methods of the product, ordered by code, each loaded.
	 */
	public ArrayList loadAll(Transaction trans, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList productFinishingMethods = new ArrayList();
		try
		{
			stmt = trans.getConnection().prepareStatement("select PFM.FINISHINGMETHOD_ID from PRODUCTFINISHINGMETHOD PFM, FINISHINGMETHOD FM "
					+ "where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ? order by FM.CODE");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(1));
				pfm.setProduct(new Product(productID));
				productFinishingMethods.add(pfm);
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
		for (Object pfm : productFinishingMethods)
			load(trans, (ProductFinishingMethod) pfm);
		return productFinishingMethods;
	}

	public ArrayList loadAll(long productID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, productID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("unchecked")
	public ArrayList<ProductFinishingMethod> getAllProductFinishingMethods(Transaction trans, long productID) throws ServerArchipelException
	{
		return loadAll(trans, productID);
	}

	/**
	 * Whether the finishing method is one of the product's.
	 */
	public boolean existsFinMethodSize(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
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

	public void remove(Transaction trans, long productID, long finishingMethodID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?");
			stmt.setLong(1, productID);
			stmt.setLong(2, finishingMethodID);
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
	 * Writes the product's finishing methods as their flags say: 'I' adds the link, 'D' removes
	 * it; the others are left as they are.
	 */
	public void storeAll(Transaction trans, long productID, ArrayList productFinishingMethods) throws ServerArchipelException
	{
		if (productFinishingMethods == null)
			return;
		for (Object o : productFinishingMethods)
		{
			ProductFinishingMethod pfm = (ProductFinishingMethod) o;
			if (pfm.getDbFlag() == 'I')
			{
				pfm.setProduct(new Product(productID));
				create(trans, pfm);
			}
			else if (pfm.getDbFlag() == 'D')
				remove(trans, productID, pfm.getID());
		}
	}

	/**
	 * Writes the special charges of the product and finishing method pair as their flags say:
	 * 'I' runs the insert (charge, product, finishing method, user, time), 'D' the delete
	 * (charge, product, finishing method).
	 */
	public void updateRelatedSpecialCharges(Transaction trans, String addSqlStatement, String removeSqlStatement, long productID, long finishingMethodID, ArrayList specialCharges) throws ServerArchipelException
	{
		if (specialCharges == null)
			return;
		PreparedStatement stmtAdd = null;
		PreparedStatement stmtRemove = null;
		try
		{
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Object o : specialCharges)
			{
				PersistentObject charge = (PersistentObject) o;
				if (charge.getDbFlag() == 'I')
				{
					if (stmtAdd == null)
						stmtAdd = trans.getConnection().prepareStatement(addSqlStatement);
					stmtAdd.setLong(1, charge.getID());
					stmtAdd.setLong(2, productID);
					stmtAdd.setLong(3, finishingMethodID);
					stmtAdd.setLong(4, trans.getSysUserID());
					stmtAdd.setTimestamp(5, now);
					stmtAdd.executeUpdate();
				}
				else if (charge.getDbFlag() == 'D')
				{
					if (stmtRemove == null)
						stmtRemove = trans.getConnection().prepareStatement(removeSqlStatement);
					stmtRemove.setLong(1, charge.getID());
					stmtRemove.setLong(2, productID);
					stmtRemove.setLong(3, finishingMethodID);
					stmtRemove.executeUpdate();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmtAdd);
			DbUtils.close(stmtRemove);
		}
	}
}
