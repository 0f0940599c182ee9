/*
 * Persists a wearer function's standard inventory lines in STANDARDINVENTORY: dispense credit,
 * product, put-in-use count and wearer function. create, store and loadInfo bind or read the
 * constructor's positional statements, and bindFields writes the columns insert and update share.
 * The list methods run a query for IDs, then load each ID into a StandardInventory through
 * loadInfo with the transaction. Both per-function methods delegate to loadForFunction.
 * getAllStandardInventoryForRA builds a parameterised IN list from customer IDs and hands it to
 * loadAllOf.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import java.util.List;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.product.Product;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of standard inventory (table STANDARDINVENTORY).
 */
@Repository
public final class PDStandardInventory extends PersistenceDelegate<StandardInventory> implements IPDStandardInventory {

	public PDStandardInventory() {
		CREATE = "insert into STANDARDINVENTORY (STANDARDINVENTORY_ID, DISPENSECREDIT, PRODUCT_ID, PUTINUSE, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STANDARDINVENTORY set DISPENSECREDIT = ?, PRODUCT_ID = ?, PUTINUSE = ?, WEARERFUNCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDINVENTORY_ID = ?";
		LOAD = "select STANDARDINVENTORY_ID, DISPENSECREDIT, PRODUCT_ID, PUTINUSE, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP from STANDARDINVENTORY where STANDARDINVENTORY_ID = ?";
		REMOVE = "delete from STANDARDINVENTORY where STANDARDINVENTORY_ID = ?";
	}

	/**
	 * Binds columns from col onward. In create: credit 2, product 3, put-in-use 4, function 5,
	 * user 6, time 7. In store they start at 1 and the method returns 7 for the key. A null
	 * product or wearer function becomes SQL NULL.
	 */
	private int bindFields(PreparedStatement stmt, int col, StandardInventory obj, long sysUserID) throws SQLException {
		stmt.setInt(col++, obj.getDispenseCredit());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getPutInUse());
		if (obj.getWearerFunction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerFunction().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StandardInventory obj, long sysUserID) throws Exception {
		// The key is drawn from the table's ID sequence and always bound at position 1.
		long id = getTableNextID(conn, "STANDARDINVENTORY");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StandardInventory obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// An update that touches no row means the ID is unknown. It is raised as an SQLException
		// with NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StandardInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setDispenseCredit(rs.getInt(col++));
			// Because getLong yields 0 for NULL, wasNull right after it decides whether a product
			// or wearer function reference is created.
			long productID = rs.getLong(col++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			obj.setPutInUse(rs.getInt(col++));
			long wearerFunctionID = rs.getLong(col++);
			obj.setWearerFunction(rs.wasNull() ? null : new WearerFunction(wearerFunctionID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The result set and statement are fully read and closed before any line is loaded, so the
	 * per-line loads run with no open cursor from this query. The lines come back in ascending ID
	 * order.
	 */
	private ArrayList loadForFunction(Transaction trans, long wearerFunctionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement("select STANDARDINVENTORY_ID from STANDARDINVENTORY where WEARERFUNCTION_ID = ? order by STANDARDINVENTORY_ID");
			stmt.setLong(1, wearerFunctionID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			StandardInventory si = new StandardInventory(((Long) id).longValue());
			loadInfo(trans, si);
			result.add(si);
		}
		return result;
	}

	/**
	 * The standard inventory of the wearer function, for the first upload to a garment
	 * dispenser.
	 */
	@Override
	public ArrayList getStdInventoriesForInitialUpload(Transaction trans, long wfID) throws ServerArchipelException {
		// Returns the same list as getStdInventoryWFTotal; both are loadForFunction.
		return loadForFunction(trans, wfID);
	}

	/**
	 * The standard inventory of the wearer function, which its rent is priced from.
	 */
	@Override
	public ArrayList getStdInventoryWFTotal(Transaction trans, long id) throws ServerArchipelException {
		// Returns the same lines, in the same order, as getStdInventoriesForInitialUpload.
		return loadForFunction(trans, id);
	}

	/**
	 * The standard inventories of the wearer functions of the customers for the route assistant.
	 */
	@Override
	public ArrayList getAllStandardInventoryForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException {
		ArrayList params = customerIDs(customers);
		// With no customers there is nothing for the IN list, so an empty list is returned without
		// a query; an SQL IN with no values is a syntax error.
		if (params.isEmpty()) {
			return new ArrayList();
		}
		// One placeholder per customer ID. Results are grouped by wearer function, and by ID
		// within each function.
		return loadAllOf(trans, "select SI.STANDARDINVENTORY_ID from STANDARDINVENTORY SI, WEARERFUNCTION WF where SI.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
				+ "and WF.CUSTOMER_ID in (" + placeholders(params.size()) + ") order by SI.WEARERFUNCTION_ID, SI.STANDARDINVENTORY_ID", params);
	}

	/**
	 * The objects whose keys the query selects (parameters: the values given, Long or String),
	 * each loaded.
	 */
	private ArrayList loadAllOf(Transaction trans, String sql, List params) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			// Parameters are bound by their type: a String with setString, anything else as a
			// Number with setLong. A value of another type throws ClassCastException, which lands
			// in the catch block.
			for (int i = 0; i < params.size(); i++) {
				if (params.get(i) instanceof String) {
					stmt.setString(i + 1, (String) params.get(i));
				} else {
					stmt.setLong(i + 1, ((Number) params.get(i)).longValue());
				}
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
			// Unlike loadForFunction, each line here is loaded inside the try, before the finally
			// block closes the key query's result set and statement.
			for (Long id : ids) {
				StandardInventory obj = new StandardInventory(id.longValue());
				loadInfo(trans, obj);
				result.add(obj);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Builds a comma-separated list of n markers; for n = 3 it returns "?, ?, ?", and for n = 0 an
	 * empty string.
	 */
	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	/**
	 * A null customer list gives an empty ID list, which its caller treats as "nothing to load".
	 */
	private static ArrayList customerIDs(List<Customer> customers) {
		ArrayList ids = new ArrayList();
		if (customers != null) {
			for (Customer customer : customers) {
				ids.add(Long.valueOf(customer.getID()));
			}
		}
		return ids;
	}
}
