/*
 * Runs the contract search of the search fields. The inherited criteria builder turns the criteria
 * into a where clause, and getDBColumnByProperty maps each criteria field to a column of the
 * contract, customer (C) or status (S) table. Each row becomes a Contract whose customer, status
 * and sales employee are light objects. A progress listener, when one is given, is started before
 * the query and ended when the search finishes, also on failure.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.customer.Contract;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/**
 * The contracts of the search field table: code, description in the session's language, master
 * agreement, owner, contract customer, dates, status and sales employee, ordered by code. The
 * conditions of the criteria are fields of the contract, its customer and its status.
 */
public class ContractTablePDHelper extends PersistenceDelegate<Contract> {

	/**
	 * The only placeholder in the select list is the language of the description sub-select, so it
	 * is parameter 1 and the criteria bind from 2 on.
	 */
	private static final String SELECT = "select CONTRACT.CONTRACT_ID, CONTRACT.CODE, "
			+ "(select CD.DESCRIPTION from CONTRACT_DESC CD where CD.CONTRACT_ID = CONTRACT.CONTRACT_ID and CD.LANGUAGE_ID = ?), "
			+ "CONTRACT.MASTERAGREEMENT, CONTRACT.OWNER, CONTRACT.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, "
			+ "CONTRACT.SIGNDATE, CONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.TERMINATIONDATE, "
			+ "CONTRACT.STATUS_ID, S.CODE, CONTRACT.SALESEMPLOYEE_ID "
			+ "from CONTRACT left outer join CUSTOMER C on C.CUSTOMER_ID = CONTRACT.CUSTOMER_ID "
			+ "left outer join STATUS S on S.STATUS_ID = CONTRACT.STATUS_ID ";

	public ArrayList dynamicGetCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		ProxyCallbackProgressListener proxyPL = null;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			if (pl != null) {
				// Progress is reported only when the caller passes a callback.
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.startProcess();
				proxyPL.setMessage("");
			}
			String where = getSQLWhere(sc);
			// With no conditions the where part is left out; the order by comes last either way.
			String sql = SELECT + (where == null ? "" : " where " + where) + " order by CONTRACT.CODE";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				Contract contract = new Contract(rs.getLong(idx++));
				contract.setCode(rs.getString(idx++));
				contract.setDescription(rs.getString(idx++));
				contract.setMasterAgreement(PDContract.masterAgreement(rs.getString(idx++)));
				contract.setOwner(rs.getString(idx++));
				// Customer and status are outer joins, so when their id is NULL their columns are
				// skipped to keep later positions right. For example, without a customer, number
				// and name (columns 7 and 8) are skipped and the sign date is read from 9.
				long customerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					Customer customer = new Customer(customerID);
					customer.setNumber(rs.getLong(idx++));
					customer.setName(rs.getString(idx++));
					contract.setCustomer(customer);
				} else
					idx += 2;
				contract.setSignDate(rs.getDate(idx++));
				contract.setStartDate(rs.getDate(idx++));
				contract.setEndDate(rs.getDate(idx++));
				contract.setTerminationDate(rs.getDate(idx++));
				// Without a status its code (column 14) is skipped and the sales employee is read
				// from 15.
				long statusID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					Status status = new Status(statusID);
					status.setCode(rs.getString(idx++));
					contract.setStatus(status);
				} else
					idx++;
				long salesEmployeeID = rs.getLong(idx++);
				contract.setSalesEmployee(rs.wasNull() ? null : new obvatia.bl.plant.Employee(salesEmployeeID));
				dataArray.add(contract);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			// Ended only when it was started above.
			if (proxyPL != null)
				proxyPL.endProcess(getSession());
		}
		return dataArray;
	}

	/**
	 * The column of a criteria field of the contract search.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Property names are compared exactly and case-sensitively; any other name throws, so a
		// criteria field without an entry here makes the search fail.
		if (property.equals("code")) return "CONTRACT.CODE";
		if (property.equals("masteragreement")) return "CONTRACT.MASTERAGREEMENT";
		if (property.equals("owner")) return "CONTRACT.OWNER";
		if (property.equals("customer_id")) return "CONTRACT.CUSTOMER_ID";
		if (property.equals("customernumber")) return "C.CUSTOMERNUMBER";
		if (property.equals("customername")) return "C.NAME";
		if (property.equals("signdate")) return "CONTRACT.SIGNDATE";
		if (property.equals("startdate")) return "CONTRACT.STARTDATE";
		if (property.equals("enddate")) return "CONTRACT.ENDDATE";
		if (property.equals("terminationdate")) return "CONTRACT.TERMINATIONDATE";
		if (property.equals("status_id")) return "CONTRACT.STATUS_ID";
		if (property.equals("status")) return "S.CODE";
		if (property.equals("salesemployee")) return "CONTRACT.SALESEMPLOYEE_ID";
		throw new IllegalArgumentException("Wrong column property " + property);
	}
}
