/*
 * Reads and writes the budget exemptions of a client, which are NOBUDGETCLIENT rows linking a
 * client to customer budget definitions. getAllNoBudgetClient lists every budget definition of the
 * customer, flags each as in budget or not from the client and department exemptions, and then
 * loads each definition through pdCustomerBudgetDefinition. storeAll writes such a list back by
 * deleting all of the client's rows and inserting the exempt ones.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.pwb.NoBudgetClient;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerBudgetDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of NoBudgetClient: the rows of table NOBUDGETCLIENT, the budget definitions of the
 * customer that do not apply to a client. The object's key is that of the budget definition.
 */
@Repository
public class PDNoBudgetClient extends PersistenceDelegate<NoBudgetClient> implements IPDNoBudgetClient {

	private IPDCustomerBudgetDefinition pdCustomerBudgetDefinition;

	public PDNoBudgetClient() {
		TABLENAME = "NOBUDGETCLIENT";
		// The row is found by the budget definition's ID alone; no client is part of the key.
		LOAD = "select CUSTOMERBUDGETDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from NOBUDGETCLIENT where CUSTOMERBUDGETDEFINITION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, NoBudgetClient obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			obj.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(1)));
			// A loaded row always means an exemption, so the object is never in budget.
			obj.setInBudget(false);
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Every budget definition of the customer (parentID), loaded, with whether it applies to the
	 * client: not when the client or its department is exempted from it.
	 */
	@Override
	public ArrayList<NoBudgetClient> getAllNoBudgetClient(Transaction trans, long clientID, long parentID, long departmentID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<NoBudgetClient> result = new ArrayList<NoBudgetClient>();
		try {
			// The second column adds the client's and the department's exemptions for each
			// definition, and any non-zero sum means the definition does not apply. For example,
			// no client row but one department row gives 1, so inBudget is false.
			stmt = trans.getConnection().prepareStatement("select CBD.CUSTOMERBUDGETDEFINITION_ID, "
					+ "(select count(*) from NOBUDGETCLIENT NBC where NBC.CLIENT_ID = ? and NBC.CUSTOMERBUDGETDEFINITION_ID = CBD.CUSTOMERBUDGETDEFINITION_ID) "
					+ "+ (select count(*) from NOBUDGETDEPARTMENT NBD where NBD.DEPARTMENT_ID = ? and NBD.CUSTOMERBUDGETDEFINITION_ID = CBD.CUSTOMERBUDGETDEFINITION_ID) "
					+ "from CUSTOMERBUDGETDEFINITION CBD where CBD.CUSTOMER_ID = ? order by CBD.CODE");
			stmt.setLong(1, clientID);
			stmt.setLong(2, departmentID);
			stmt.setLong(3, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				NoBudgetClient nbc = new NoBudgetClient(rs.getLong(1));
				nbc.setCustomerBudgetDefinition(new CustomerBudgetDefinition(rs.getLong(1)));
				nbc.setInBudget(rs.getLong(2) == 0);
				result.add(nbc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each definition is loaded through its own delegate call, after the result set is closed.
		for (NoBudgetClient nbc : result) {
			pdCustomerBudgetDefinition.loadInfo(trans, nbc.getCustomerBudgetDefinition());
		}
		return result;
	}

	/**
	 * Replaces the exemptions of the client by the budget definitions of the list that do not
	 * apply to it.
	 */
	@Override
	public void storeAll(Transaction trans, long clientID, Object allNoBudgetClients) throws ServerArchipelException {
		// Anything other than an ArrayList, null included, leaves the stored exemptions untouched.
		if (!(allNoBudgetClients instanceof ArrayList)) {
			return;
		}
		// All of the client's rows are removed first, so the list must hold every exemption; any
		// exemption missing from the list is lost.
		removeRecords(trans, "NOBUDGETCLIENT", "CLIENT_ID", clientID);
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("insert into NOBUDGETCLIENT (CLIENT_ID, CUSTOMERBUDGETDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			for (Object o : (ArrayList) allNoBudgetClients) {
				NoBudgetClient nbc = (NoBudgetClient) o;
				// Only definitions marked as not in budget are inserted; entries without a
				// definition are skipped.
				if (nbc.isInBudget() || nbc.getCustomerBudgetDefinition() == null) {
					continue;
				}
				stmt.setLong(1, clientID);
				stmt.setLong(2, nbc.getCustomerBudgetDefinition().getID());
				stmt.setLong(3, trans.getSysUserID());
				stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			handleWriteException(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
