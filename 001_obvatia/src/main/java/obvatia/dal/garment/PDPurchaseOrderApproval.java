package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;
import java.util.List;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PurchaseOrderApproval;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of purchase order approval (table PURCHASEORDERAPPROVAL).
 */
@Repository
public final class PDPurchaseOrderApproval extends PersistenceDelegate<PurchaseOrderApproval> implements IPDPurchaseOrderApproval {

	public PDPurchaseOrderApproval() {
		CREATE = "insert into PURCHASEORDERAPPROVAL (PURCHASEORDERAPPROVAL_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update PURCHASEORDERAPPROVAL set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERAPPROVAL_ID = ?";
		LOAD = "select PURCHASEORDERAPPROVAL_ID, SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERAPPROVAL where PURCHASEORDERAPPROVAL_ID = ?";
		REMOVE = "delete from PURCHASEORDERAPPROVAL where PURCHASEORDERAPPROVAL_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PurchaseOrderApproval obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "PURCHASEORDERAPPROVAL");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PurchaseOrderApproval obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PurchaseOrderApproval obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The approvals that the criteria select (those of one purchase order).
	 */
	@Override
	public List getPurchaseOrderApprovalCollectionForPO(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(trans, sc);
	}
}
