package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of FinishingMethod: the rows of table FINISHINGMETHOD (descriptions in
 * FINISHINGMETHOD_DESC).
 */
@Repository
public class PDFinishingMethod extends PersistenceDelegate<FinishingMethod> implements IPDFinishingMethod
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDFinishingMethod()
	{
		TABLENAME = "FINISHINGMETHOD";
		TABLENAME_ID = "FINISHINGMETHOD_ID";
		CREATE = "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, COLOR, CREDITFOAPALCODE, PRICEFACTOR, SORTADDRESS, WASHTYPE, ACTIVE, PRINTSTICKERATOUTSCAN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		LOAD = "select FINISHINGMETHOD_ID, CODE, COLOR, CREDITFOAPALCODE, PRICEFACTOR, SORTADDRESS, WASHTYPE, ACTIVE, PRINTSTICKERATOUTSCAN, SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
		STORE = "update FINISHINGMETHOD set CODE = ?, COLOR = ?, CREDITFOAPALCODE = ?, PRICEFACTOR = ?, SORTADDRESS = ?, WASHTYPE = ?, ACTIVE = ?, PRINTSTICKERATOUTSCAN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGMETHOD_ID = ?";
		REMOVE = "delete from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("FINISHINGMETHOD_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, FinishingMethod obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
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
	public long create(Connection conn, PreparedStatement stmt, FinishingMethod obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, FinishingMethod obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, FinishingMethod obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "FINISHINGMETHOD");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getColor());
		stmt.setString(index++, obj.getCreditFoapalCode());
		stmt.setInt(index++, obj.getPriceFactor());
		stmt.setString(index++, obj.getSortAddress());
		stmt.setLong(index++, obj.getWashType());
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setString(index++, obj.isPrintStickerAtOutscan() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The finishing method with code "*" stands for every finishing method; its ID is read once.
	 */
	private static long finishingMethodStarID = -1;

	public long getFinishingMethodStarID() throws ServerArchipelException
	{
		if (finishingMethodStarID != -1)
			return finishingMethodStarID;
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getFinishingMethodStarID(trans);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getFinishingMethodStarID(Transaction trans) throws ServerArchipelException
	{
		if (finishingMethodStarID != -1)
			return finishingMethodStarID;
		long id = selectID(trans, "select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?", "*");
		synchronized (PDFinishingMethod.class) { finishingMethodStarID = id; }
		return id;
	}

	/**
	 * The lowest finishing method ID that is not the "*" finishing method, or -1.
	 */
	public long getFinishingMethodMinID(Transaction trans) throws ServerArchipelException
	{
		return selectID(trans, "select min(FINISHINGMETHOD_ID) from FINISHINGMETHOD where CODE <> ?", "*");
	}

	private long selectID(Transaction trans, String sql, String param) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setString(1, param);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long id = rs.getLong(1);
				if (!rs.wasNull())
					return id;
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
		return -1;
	}

	private String selectString(Transaction trans, String sql, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The colour of the finishing method, or null.
	 */
	public String getFMColor(Transaction trans, long fmID) throws ServerArchipelException
	{
		return selectString(trans, "select COLOR from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", fmID);
	}

	/**
	 * Sets the sort address of the finishing method from its row.
	 */
	public void loadSortAddress(Transaction trans, FinishingMethod finishingMethod) throws ServerArchipelException
	{
		finishingMethod.setSortAddress(selectString(trans, "select SORTADDRESS from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", finishingMethod.getID()));
	}

	/**
	 * Every finishing method (only the active ones when activeOnly), ordered by code, loaded with
	 * its descriptions; languageID is the language the caller shows them in.
	 */
	public ArrayList getAllFinishingMethods(Transaction trans, long languageID, boolean activeOnly) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList finishingMethods = new ArrayList();
		try
		{
			stmt = trans.getConnection().prepareStatement("select FINISHINGMETHOD_ID from FINISHINGMETHOD where (? = 'N' or ACTIVE = 'Y') order by CODE");
			stmt.setString(1, activeOnly ? "Y" : "N");
			rs = stmt.executeQuery();
			while (rs.next())
				finishingMethods.add(new FinishingMethod(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Object fm : finishingMethods)
			load(trans, (FinishingMethod) fm);
		return finishingMethods;
	}
}
