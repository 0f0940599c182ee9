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

/**
 * Persistence of wearer budget transaction (table WEARERBUDGETTRANSACTION).
 */
@Repository
public final class PDWearerBudgetTransaction extends PersistenceDelegate<WearerBudgetTransaction> implements IPDWearerBudgetTransaction {

	public PDWearerBudgetTransaction() {
		CREATE = "insert into WEARERBUDGETTRANSACTION (WEARERBUDGETTRANSACTION_ID, ACTUALBUDGET, ACTUALRESERVED, BUDGETADJUSTMENT, PRODUCT_ID, RESERVEDADJUSTMENT, TRANSACTIONDATE, WEAREREMPLOYMENT_ID, WEBUSER_ID, WORKWORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEARERBUDGETTRANSACTION set ACTUALBUDGET = ?, ACTUALRESERVED = ?, BUDGETADJUSTMENT = ?, PRODUCT_ID = ?, RESERVEDADJUSTMENT = ?, TRANSACTIONDATE = ?, WEAREREMPLOYMENT_ID = ?, WEBUSER_ID = ?, WORKWORDERNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERBUDGETTRANSACTION_ID = ?";
		LOAD = "select WEARERBUDGETTRANSACTION_ID, ACTUALBUDGET, ACTUALRESERVED, BUDGETADJUSTMENT, PRODUCT_ID, RESERVEDADJUSTMENT, TRANSACTIONDATE, WEAREREMPLOYMENT_ID, WEBUSER_ID, WORKWORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
		REMOVE = "delete from WEARERBUDGETTRANSACTION where WEARERBUDGETTRANSACTION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerBudgetTransaction obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WEARERBUDGETTRANSACTION");
		int col = 1;
		stmt.setLong(col++, id);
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
			int col = 2;
			obj.setActualBudget(rs.getDouble(col++));
			obj.setActualReserved(rs.getInt(col++));
			obj.setBudgetAdjustment(rs.getDouble(col++));
			long productID = rs.getLong(col++);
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
			DbUtils.close(rs);
		}
	}
}
