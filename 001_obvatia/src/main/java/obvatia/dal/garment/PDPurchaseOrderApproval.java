/*
 * Stores purchase order approvals in table PURCHASEORDERAPPROVAL, recording who approved which
 * order, when, and under which employee function, and answers two approval queries. create and
 * store share bindFields, so the fields keep the order of the CREATE and STORE strings, and
 * loadInfo reads them back in LOAD's order. getPurchaseOrderApprovalCollectionForPO lists
 * approvals with the employee's number and name and the approving user's name.
 * getAuthPerEmplOrderType looks up the authorization level that an employee's function holds for
 * an order type.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DTOPurchaseOrderApproval;
import java.util.ArrayList;
import obvatia.bl.plant.EmployeeFunctionAuth;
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
import obvatia.bl.garment.PurchaseOrderHeader;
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
		CREATE = "insert into PURCHASEORDERAPPROVAL (PURCHASEORDERAPPROVAL_ID, APPROVALTIMESTAMP, APPROVALUSER_ID, EMPLOYEEFUNCTION_ID, EMPLOYEE_ID, PURCHASEORDERHEADER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PURCHASEORDERAPPROVAL set APPROVALTIMESTAMP = ?, APPROVALUSER_ID = ?, EMPLOYEEFUNCTION_ID = ?, EMPLOYEE_ID = ?, PURCHASEORDERHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERAPPROVAL_ID = ?";
		LOAD = "select PURCHASEORDERAPPROVAL_ID, APPROVALTIMESTAMP, APPROVALUSER_ID, EMPLOYEEFUNCTION_ID, EMPLOYEE_ID, PURCHASEORDERHEADER_ID, SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERAPPROVAL where PURCHASEORDERAPPROVAL_ID = ?";
		REMOVE = "delete from PURCHASEORDERAPPROVAL where PURCHASEORDERAPPROVAL_ID = ?";
	}

	/**
	 * The approval time is bound as a date. The approving user, employee function and employee are
	 * bound as plain numbers, so they are never written as SQL NULL; only the order reference can
	 * be. Returns the next column, which is 8 when starting at 1, and there store binds the ID.
	 */
	private int bindFields(PreparedStatement stmt, int col, PurchaseOrderApproval obj, long sysUserID) throws SQLException {
		stmt.setDate(col++, obj.getApprovalTimestamp());
		stmt.setLong(col++, obj.getApprovalUserID());
		stmt.setLong(col++, obj.getEmployeeFunctionID());
		stmt.setLong(col++, obj.getEmployeeID());
		if (obj.getPurchaseOrderHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderHeader().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PurchaseOrderApproval obj, long sysUserID) throws Exception {
		// The new ID from getTableNextID goes in column 1 and is returned; the fields follow from
		// column 2.
		long id = getTableNextID(conn, "PURCHASEORDERAPPROVAL");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PurchaseOrderApproval obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row, as for an approval removed meanwhile, raises NO_DATA_FOUND.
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
			obj.setApprovalTimestamp(rs.getDate(col++));
			// getLong gives 0 for a NULL user, function or employee, so these come back as 0; only
			// a NULL order becomes null.
			obj.setApprovalUserID(rs.getLong(col++));
			obj.setEmployeeFunctionID(rs.getLong(col++));
			obj.setEmployeeID(rs.getLong(col++));
			long purchaseOrderHeaderID = rs.getLong(col++);
			obj.setPurchaseOrderHeader(rs.wasNull() ? null : new PurchaseOrderHeader(purchaseOrderHeaderID));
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
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOPurchaseOrderApproval> result = new ArrayList<DTOPurchaseOrderApproval>();
		try {
			// The left outer joins keep approvals whose employee or approving user has no row; for
			// those, the employee number reads as 0 and the names as null.
			String sql = "select POA.PURCHASEORDERAPPROVAL_ID, POA.PURCHASEORDERHEADER_ID, POA.APPROVALTIMESTAMP, POA.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, "
					+ "POA.EMPLOYEEFUNCTION_ID, POA.APPROVALUSER_ID, SU.USERNAME from PURCHASEORDERAPPROVAL POA "
					+ "left outer join EMPLOYEE E on E.EMPLOYEE_ID = POA.EMPLOYEE_ID left outer join SYSTEMUSER SU on SU.SYSTEMUSER_ID = POA.APPROVALUSER_ID";
			// The criteria fill the where clause; without criteria every approval is returned, and
			// variables are bound only when a clause exists.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sql += " where " + sqlWhere;
			}
			// The ID breaks ties between approvals with the same time, which keeps the order
			// stable.
			sql += " order by POA.APPROVALTIMESTAMP, POA.PURCHASEORDERAPPROVAL_ID";
			stmt = trans.getConnection().prepareStatement(sql);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				// Columns are read in select order, so a change to the select list must move these
				// reads with it.
				DTOPurchaseOrderApproval dto = new DTOPurchaseOrderApproval();
				dto.setPurchaseOrderApprovalID(rs.getLong(col++));
				dto.setPurchaseOrderHeaderID(rs.getLong(col++));
				dto.setApprovalTimestamp(rs.getDate(col++));
				dto.setEmployeeID(rs.getLong(col++));
				dto.setEmployeeNumber(rs.getLong(col++));
				dto.setEmployeeName(rs.getString(col++));
				dto.setEmployeeFunctionID(rs.getLong(col++));
				dto.setApprovalUserID(rs.getLong(col++));
				dto.setApprovalUserName(rs.getString(col++));
				result.add(dto);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The authorization that the function of the employee has for an order type (1 purchase
	 * orders); null when the function has none.
	 */
	@Override
	public EmployeeFunctionAuth getAuthPerEmplOrderType(Transaction trans, long employeeID, int orderType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		EmployeeFunctionAuth result = null;
		try {
			// The authorization is matched through the employee's function, not the employee. If
			// several rows match, only the first is used, and an unknown employee or order type
			// gives null.
			stmt = trans.getConnection().prepareStatement("select A.EMPLOYEEFUNCTIONAUTH_ID, A.AUTHORIZATIONLEVEL from EMPLOYEEFUNCTIONAUTH A, EMPLOYEE E "
					+ "where E.EMPLOYEE_ID = ? and A.EMPLOYEEFUNCTION = E.EMPLOYEEFUNCTION and A.ORDERTYPE = ?");
			stmt.setLong(1, employeeID);
			stmt.setInt(2, orderType);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new EmployeeFunctionAuth(rs.getLong(1));
				result.setAuthorizationLevel(rs.getInt(2));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
