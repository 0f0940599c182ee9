/*
 * Reads and writes washing processes with their descriptions, and looks processes up by plant,
 * machine, product and customer. COLUMNS is the shared select list: readData reads it from the
 * second column on, the caller having the key from column 1, so every query here starts with
 * COLUMNS. create and store share createOrStore, which writes the row and then its descriptions on
 * the same connection, and actionsBeforeRemovePO clears the descriptions for removal. The list
 * queries go through select, which reads all rows before it loads descriptions.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.product.Color;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of WashingProcess: the rows of table WASHINGPROCESS (descriptions in
 * WASHINGPROCESS_DESC). The machines that run a process are in MACHINEWASHINGPROCESS, the
 * processes a product may be washed with in PRODUCTWASHINGPROCESS.
 */
@Repository
public class PDWashingProcess extends PersistenceDelegate<WashingProcess> implements IPDWashingProcess
{
	/**
	 * Ends with a space so "from" can follow straight after; the six columns are in the order
	 * readData reads them.
	 */
	private static final String COLUMNS = "WP.WASHINGPROCESS_ID, WP.CODE, WP.COLOR_ID, WP.SORTCODE, WP.SYSTEMUSER_ID, WP.TIMESTAMP ";

	/**
	 * One helper for WASHINGPROCESS_DESC, used by loadInfo, createOrStore and select.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDWashingProcess()
	{
		TABLENAME = "WASHINGPROCESS";
		TABLENAME_ID = "WASHINGPROCESS_ID";
		// The key is listed last here, as it is in STORE's where clause, so createOrStore binds
		// the same six values in the same order for both: code, color, sort code, user, time, key.
		CREATE = "insert into WASHINGPROCESS (CODE, COLOR_ID, SORTCODE, SYSTEMUSER_ID, TIMESTAMP, WASHINGPROCESS_ID) values (" + getParams(6) + ")";
		LOAD = "select " + COLUMNS + "from WASHINGPROCESS WP where WP.WASHINGPROCESS_ID = ?";
		STORE = "update WASHINGPROCESS set CODE = ?, COLOR_ID = ?, SORTCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WASHINGPROCESS_ID = ?";
		REMOVE = "delete from WASHINGPROCESS where WASHINGPROCESS_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("WASHINGPROCESS_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WashingProcess obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
			// Descriptions are read under the key only once the row is found; a missing row has
			// thrown already.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, WashingProcess obj) throws SQLException
	{
		// Starts at 2 because column 1 is the key, which the caller has already set.
		int idx = 2;
		obj.setCode(rs.getString(idx++));
		long colorID = rs.getLong(idx++);
		// A NULL color gives null, not a Color with ID 0.
		obj.setColor(rs.wasNull() ? null : new Color(colorID));
		obj.setSortCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WashingProcess obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WashingProcess obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, WashingProcess obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new key only for an insert; an update uses the object's own key, and in both cases it
		// is bound last.
		long id = createOperation ? getTableNextID(conn, "WASHINGPROCESS") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		if (obj.getColor() != null)
			stmt.setLong(index++, obj.getColor().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getSortCode());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		// Zero rows on update means the process is gone and is reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Key and time go on the object only after the row is written, and the descriptions are
		// then stored under that key.
		obj.setID(id);
		obj.setTimestamp(now);
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		// create returns the new key; store gets 0.
		return createOperation ? id : 0;
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Deletes the description rows held under the process key.
		removeRecords(trans, "WASHINGPROCESS_DESC", "WASHINGPROCESS_ID", id);
	}

	/**
	 * The washing processes that the query (COLUMNS first, with its parameters) selects, with
	 * their descriptions.
	 */
	private ArrayList<WashingProcess> select(Transaction trans, String sql, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WashingProcess> result = new ArrayList<WashingProcess>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// params bind in order from 1, one per ? in sql; getWashingProcesForOutscan passes
			// productID twice because its query uses it twice.
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WashingProcess wp = new WashingProcess(rs.getLong(1));
				readData(rs, wp);
				result.add(wp);
			}
			// Descriptions are loaded only after the result set has been read through, so no
			// second query runs while it is being read.
			for (WashingProcess wp : result)
				wp.setAllDescriptions(pdDescriptionObject.loadDescriptions(trans, wp.getID()));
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
	 * The washing processes the product may be washed with (its own and those of
	 * PRODUCTWASHINGPROCESS), with their description in the language, in the order of the code.
	 */
	@Override
	public ArrayList<WashingProcess> getAllWashingProcesForWeb(Transaction trans, long languageID, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WashingProcess> result = new ArrayList<WashingProcess>();
		try
		{
			// Column 7, after the six of COLUMNS, is the description in the given language, NULL
			// when there is none; the product's own process and those of PRODUCTWASHINGPROCESS
			// feed one in-list, so a process found in both comes back once.
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + ", (select D.DESCRIPTION from WASHINGPROCESS_DESC D where D.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID "
					+ "and D.LANGUAGE_ID = ?) from WASHINGPROCESS WP where WP.WASHINGPROCESS_ID in (select P.WASHINGPROCESS_ID from PRODUCT P where P.PRODUCT_ID = ? "
					+ "union select PWP.WASHINGPROCESS_ID from PRODUCTWASHINGPROCESS PWP where PWP.PRODUCT_ID = ?) order by WP.CODE");
			// Language is parameter 1; the product fills both 2 and 3, one for each half of the
			// union.
			stmt.setLong(1, languageID);
			stmt.setLong(2, productID);
			stmt.setLong(3, productID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WashingProcess wp = new WashingProcess(rs.getLong(1));
				readData(rs, wp);
				wp.setDescription(rs.getString(7));
				result.add(wp);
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
	 * The washing processes of the active machines of the plant (each once).
	 */
	@Override
	public ArrayList getCollectionForActiveMachinesOfPlant(Transaction trans, long plantID) throws ServerArchipelException
	{
		return select(trans, "select " + COLUMNS + "from WASHINGPROCESS WP where exists (select 1 from MACHINEWASHINGPROCESS MWP, MACHINE M "
				+ "where MWP.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID and M.MACHINE_ID = MWP.MACHINE_ID and M.PLANT_ID = ? and M.ACTIVE = 'Y') order by WP.CODE", plantID);
	}

	@Override
	public ArrayList<WashingProcess> getCollectionForMachine(Transaction trans, long machineID) throws ServerArchipelException
	{
		return select(trans, "select " + COLUMNS + "from WASHINGPROCESS WP, MACHINEWASHINGPROCESS MWP where MWP.MACHINE_ID = ? "
				+ "and WP.WASHINGPROCESS_ID = MWP.WASHINGPROCESS_ID order by WP.CODE", machineID);
	}

	/**
	 * The washing process of the item at outscan: that of the customer's product list line for the
	 * product (and size), else that of the product; null when neither has one.
	 */
	@Override
	public WashingProcess getWashingProcesForOutscan(Transaction trans, long customerID, long productID, long sizeID) throws ServerArchipelException
	{
		// nvl takes the customer line's process when there is one, else the product's; max picks
		// the highest ID when a line for the size and a line with no size both match. If both give
		// NULL no row matches and null is returned.
		ArrayList<WashingProcess> list = select(trans, "select " + COLUMNS + "from WASHINGPROCESS WP where WP.WASHINGPROCESS_ID = nvl("
				+ "(select max(PLPC.WASHINGPROCESS_ID) from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? "
				+ "and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID is null)), (select P.WASHINGPROCESS_ID from PRODUCT P where P.PRODUCT_ID = ?))",
				customerID, productID, sizeID, productID);
		return list.isEmpty() ? null : list.get(0);
	}
}
