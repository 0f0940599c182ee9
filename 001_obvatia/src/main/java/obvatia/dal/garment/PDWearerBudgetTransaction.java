/*
 * Maps WearerBudgetTransaction objects to rows of WEARERBUDGETTRANSACTION and runs the yearly
 * renewal of wearer garment budgets for a plant. The constructor sets the CREATE, STORE, LOAD and
 * REMOVE statements, and create, store and loadInfo bind or read their columns strictly by
 * position in those statements. processWearerBudget first reads every employment that is due, then
 * writes one new transaction per employment through create(trans, wbt), and moves each wearer's
 * change date on once.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.product.Product;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.applicationaccess.PlantProcess;
import java.util.ArrayList;

/**
 * Persistence of wearer budget transaction (table WEARERBUDGETTRANSACTION).
 */
@Repository
public final class PDWearerBudgetTransaction extends PersistenceDelegate<WearerBudgetTransaction> implements IPDWearerBudgetTransaction {

	public PDWearerBudgetTransaction() {
		// The id is the first placeholder and the system user and timestamp are the last two;
		// create binds in exactly this order, so a new column must be added to the SQL and to
		// create at the same position.
		CREATE = "insert into WEARERBUDGETTRANSACTION (WEARERBUDGETTRANSACTION_ID, ACTUALBUDGET, ACTUALRESERVED, BUDGETADJUSTMENT, PRODUCT_ID, RESERVEDADJUSTMENT, TRANSACTIONDATE, WEAREREMPLOYMENT_ID, WEBUSER_ID, WORKWORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The id sits in the where clause as the twelfth placeholder, which is why store binds it
		// last.
		STORE = "update WEARERBUDGETTRANSACTION set ACTUALBUDGET = ?, ACTUALRESERVED = ?, BUDGETADJUSTMENT = ?, PRODUCT_ID = ?, RESERVEDADJUSTMENT = ?, TRANSACTIONDATE = ?, WEAREREMPLOYMENT_ID = ?, WEBUSER_ID = ?, WORKWORDERNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERBUDGETTRANSACTION_ID = ?";
		LOAD = "select WEARERBUDGETTRANSACTION_ID, ACTUALBUDGET, ACTUALRESERVED, BUDGETADJUSTMENT, PRODUCT_ID, RESERVEDADJUSTMENT, TRANSACTIONDATE, WEAREREMPLOYMENT_ID, WEBUSER_ID, WORKWORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
		REMOVE = "delete from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerBudgetTransaction obj, long sysUserID) throws Exception {
		// The new key is fetched before any binding and is returned so the caller learns the id of
		// the inserted row.
		long id = getTableNextID(conn, "WEARERBUDGETTRANSACTION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDouble(col++, obj.getActualBudget());
		stmt.setInt(col++, obj.getActualReserved());
		stmt.setDouble(col++, obj.getBudgetAdjustment());
		// Each missing reference (product, employment, web user) is written as a NUMERIC NULL
		// instead of an id.
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getReservedAdjustment());
		stmt.setDate(col++, obj.getTransactionDate());
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		if (obj.getWebUser() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWebUser().getID());
		}
		stmt.setLong(col++, obj.getWorkWorderNumber());
		stmt.setLong(col++, sysUserID);
		// The timestamp is the time of writing, and the system user comes from the sysUserID
		// argument, so whatever the object holds for these two is ignored.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerBudgetTransaction obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDouble(col++, obj.getActualBudget());
		stmt.setInt(col++, obj.getActualReserved());
		stmt.setDouble(col++, obj.getBudgetAdjustment());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getReservedAdjustment());
		stmt.setDate(col++, obj.getTransactionDate());
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		if (obj.getWebUser() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWebUser().getID());
		}
		stmt.setLong(col++, obj.getWorkWorderNumber());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// A count of zero means no row has this id; it is reported as an SQLException whose vendor
		// code is NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerBudgetTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the id that obj already holds.
			int col = 2;
			obj.setActualBudget(rs.getDouble(col++));
			obj.setActualReserved(rs.getInt(col++));
			obj.setBudgetAdjustment(rs.getDouble(col++));
			long productID = rs.getLong(col++);
			// A product id of 0 also counts as no product, while employment and web user become
			// null only on SQL NULL; wasNull must be checked right after each getLong.
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setReservedAdjustment(rs.getInt(col++));
			obj.setTransactionDate(rs.getDate(col++));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
			long webUserID = rs.getLong(col++);
			obj.setWebUser(rs.wasNull() ? null : new WEBUser(webUserID));
			obj.setWorkWorderNumber(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			// Only the result set is closed here; the statement stays open.
			DbUtils.close(rs);
		}
	}

	/**
	 * The yearly renewal of the wearers' garment budgets of the plant: every active wearer
	 * employment of a customer that uses wearer garment budgets, whose wearer's budget change
	 * date has come, gets the annual budget of its wearer function as its actual budget (a
	 * transaction with the difference as adjustment), and the change date moves on a year.
	 */
	@Override
	public void processWearerBudget(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// All due rows are buffered and the query is closed before any insert or update runs on
		// the same connection.
		ArrayList<Object[]> renewals = new ArrayList<Object[]>();
		Date today = new Date(System.currentTimeMillis());
		try {
			// The scalar subqueries take the actual budget and reserved count of the employment's
			// transaction with the highest id, or NULL if it has none; nvl gives 0 when the
			// function has no annual budget.
			stmt = conn.prepareStatement("select WE.WEAREREMPLOYMENT_ID, W.WEARER_ID, nvl(WF.ANNUALWEARERBUDGET, 0), "
					+ "(select WBT.ACTUALBUDGET from WEARERBUDGETTRANSACTION WBT where WBT.WEARERBUDGETTRANSACTION_ID = "
					+ "(select max(WBT2.WEARERBUDGETTRANSACTION_ID) from WEARERBUDGETTRANSACTION WBT2 where WBT2.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID)), "
					+ "(select WBT.ACTUALRESERVED from WEARERBUDGETTRANSACTION WBT where WBT.WEARERBUDGETTRANSACTION_ID = "
					+ "(select max(WBT2.WEARERBUDGETTRANSACTION_ID) from WEARERBUDGETTRANSACTION WBT2 where WBT2.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID)) "
					+ "from WEAREREMPLOYMENT WE, WEARER W, CUSTOMER C, BUSINESSUNIT BU, WEARERFUNCTION WF "
					+ "where W.WEARER_ID = WE.WEARER_ID and C.CUSTOMER_ID = W.CUSTOMER_ID and C.USEWEARERGARMENTSBUDGET = 'Y' "
					+ "and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ? and WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID "
					+ "and W.GARMENTSBUDGETCHANGEDATE <= ? and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?) "
					+ "order by W.WEARER_ID, WE.WEAREREMPLOYMENT_ID");
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setDate(2, today);
			stmt.setDate(3, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// getDouble and getInt turn SQL NULL into 0, so an employment with no earlier
				// transaction is renewed from a budget of 0 and a reserved count of 0.
				renewals.add(new Object[] {rs.getLong(1), rs.getLong(2), rs.getDouble(3), rs.getDouble(4), rs.getInt(5)});
			}
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = conn.prepareStatement("update WEARER set GARMENTSBUDGETCHANGEDATE = add_months(GARMENTSBUDGETCHANGEDATE, 12) where WEARER_ID = ?");
			// Rows are ordered by wearer, so a wearer's employments are adjacent and lastWearerID
			// lets the change date move only once per wearer, even when the wearer has several
			// employments.
			long lastWearerID = -1;
			for (Object[] renewal : renewals) {
				double annualBudget = (Double) renewal[2];
				WearerBudgetTransaction wbt = new WearerBudgetTransaction();
				wbt.setWearerEmployment(new WearerEmployment((Long) renewal[0]));
				wbt.setTransactionDate(today);
				// For example, an annual budget of 500 and a previous actual budget of 120 give an
				// adjustment of 380 and a new actual budget of 500.
				wbt.setBudgetAdjustment(annualBudget - (Double) renewal[3]);
				wbt.setActualBudget(annualBudget);
				wbt.setReservedAdjustment(0);
				// The reserved count carries over unchanged, with an adjustment of 0.
				wbt.setActualReserved((Integer) renewal[4]);
				create(trans, wbt);
				long wearerID = (Long) renewal[1];
				if (wearerID != lastWearerID) {
					stmt.setLong(1, wearerID);
					// The date moves by only 12 months per run, so a wearer whose change date lags
					// by more than a year is still due and is renewed again on the next run.
					stmt.executeUpdate();
					lastWearerID = wearerID;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// rs was set to null after the first close, so here only the update statement, or
			// whatever was left open by a failure, gets closed.
			DbUtils.close(rs, stmt);
		}
	}
}
