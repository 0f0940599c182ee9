/*
 * Maps WearerFunction objects to rows of WEARERFUNCTION. Each function belongs to a customer and
 * carries budgets, web-ordering settings, label layouts, grade limits and an optional pool wearer.
 * create, store and loadInfo bind parameters to the constructor's SQL for the inherited
 * PersistenceDelegate, in the strings' exact column order. Lookup methods find a customer's
 * function by code, and the list queries select IDs and then load each object through loadAllOf,
 * which binds Long or String parameters by position. getDBColumnByProperty lets selection criteria
 * on "customer" reach the CUSTOMER_ID column for getShortCollection.
 */
package obvatia.dal.garment;

import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import java.util.List;
import obvatia.bl.garment.QualityGrade;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer function (table WEARERFUNCTION).
 */
@Repository
public final class PDWearerFunction extends PersistenceDelegate<WearerFunction> implements IPDWearerFunction {

	public PDWearerFunction() {
		// CUSTOMER_ID appears only in CREATE, as its last column. STORE leaves it unchanged and
		// LOAD does not return it, so loadInfo never sets the customer.
		CREATE = "insert into WEARERFUNCTION (WEARERFUNCTION_ID, CODE, DESCRIPTION, EXPORTGDCODE, SPECIALMINIMUMGRADE_ID, ANNUALWEARERBUDGET, ALLOWORDERINGVIAWEB, ALLOWORDERINGVIAWEBMODE, CODELABELLAYOUT_ID, DEFAULTDISPENSECREDIT, DUMMYFORPOOLWEARER_ID, EANNUMBER, NAMELABELLAYOUT_ID, SPECIALMAXIMUMGRADE_ID, INITIALWEARERBUDGET, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEARERFUNCTION set CODE = ?, DESCRIPTION = ?, EXPORTGDCODE = ?, SPECIALMINIMUMGRADE_ID = ?, ANNUALWEARERBUDGET = ?, ALLOWORDERINGVIAWEB = ?, ALLOWORDERINGVIAWEBMODE = ?, CODELABELLAYOUT_ID = ?, DEFAULTDISPENSECREDIT = ?, DUMMYFORPOOLWEARER_ID = ?, EANNUMBER = ?, NAMELABELLAYOUT_ID = ?, SPECIALMAXIMUMGRADE_ID = ?, INITIALWEARERBUDGET = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERFUNCTION_ID = ?";
		LOAD = "select WEARERFUNCTION_ID, CODE, DESCRIPTION, EXPORTGDCODE, SPECIALMINIMUMGRADE_ID, ANNUALWEARERBUDGET, ALLOWORDERINGVIAWEB, ALLOWORDERINGVIAWEBMODE, CODELABELLAYOUT_ID, DEFAULTDISPENSECREDIT, DUMMYFORPOOLWEARER_ID, EANNUMBER, NAMELABELLAYOUT_ID, SPECIALMAXIMUMGRADE_ID, INITIALWEARERBUDGET, SYSTEMUSER_ID, TIMESTAMP from WEARERFUNCTION where WEARERFUNCTION_ID = ?";
		REMOVE = "delete from WEARERFUNCTION where WEARERFUNCTION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerFunction obj, long sysUserID) throws Exception {
		// New keys come from getTableNextID before the insert, and the method returns that ID.
		long id = getTableNextID(conn, "WEARERFUNCTION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getDescription());
		stmt.setString(col++, obj.getExportGDCode());
		// Each optional reference (grades, label layouts, pool wearer, customer) becomes SQL NULL
		// when absent, and its ID otherwise.
		if (obj.getSpecialMinimumGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSpecialMinimumGrade().getID());
		}
		stmt.setDouble(col++, obj.getAnnualWearerBudget());
		// allowOrderingViaWeb is bound as a long and its mode as an int, matching how loadInfo
		// reads them back.
		stmt.setLong(col++, obj.getAllowOrderingViaWeb());
		stmt.setInt(col++, obj.getAllowOrderingViaWebMode());
		if (obj.getCodeLabelLayout() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCodeLabelLayout().getID());
		}
		stmt.setInt(col++, obj.getDefaultDispenseCredit());
		if (obj.getDummyForPoolWearer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDummyForPoolWearer().getID());
		}
		stmt.setLong(col++, obj.getEANNumber());
		if (obj.getNameLabelLayout() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getNameLabelLayout().getID());
		}
		if (obj.getSpecialMaximumGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSpecialMaximumGrade().getID());
		}
		stmt.setDouble(col++, obj.getInitialWearerBudget());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The customer is bound after SYSTEMUSER_ID and TIMESTAMP to match its last place in
		// CREATE.
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerFunction obj, long sysUserID) throws Exception {
		// STORE starts at CODE, so every index here is one lower than in create until the key,
		// which fills the where clause last.
		int col = 1;
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getDescription());
		stmt.setString(col++, obj.getExportGDCode());
		if (obj.getSpecialMinimumGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSpecialMinimumGrade().getID());
		}
		stmt.setDouble(col++, obj.getAnnualWearerBudget());
		stmt.setLong(col++, obj.getAllowOrderingViaWeb());
		stmt.setInt(col++, obj.getAllowOrderingViaWebMode());
		if (obj.getCodeLabelLayout() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCodeLabelLayout().getID());
		}
		stmt.setInt(col++, obj.getDefaultDispenseCredit());
		if (obj.getDummyForPoolWearer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDummyForPoolWearer().getID());
		}
		stmt.setLong(col++, obj.getEANNumber());
		if (obj.getNameLabelLayout() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getNameLabelLayout().getID());
		}
		if (obj.getSpecialMaximumGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSpecialMaximumGrade().getID());
		}
		stmt.setDouble(col++, obj.getInitialWearerBudget());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// An update that hits no row reports NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerFunction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the ID already in obj.
			int col = 2;
			obj.setCode(rs.getString(col++));
			obj.setDescription(rs.getString(col++));
			obj.setExportGDCode(rs.getString(col++));
			long specialMinimumGradeID = rs.getLong(col++);
			// Only the minimum grade also treats an ID of 0 as absent; the other references turn a
			// non-NULL 0 into an object.
			obj.setSpecialMinimumGrade((rs.wasNull() || specialMinimumGradeID == 0) ? null : new QualityGrade(specialMinimumGradeID));
			obj.setAnnualWearerBudget(rs.getDouble(col++));
			obj.setAllowOrderingViaWeb(rs.getLong(col++));
			obj.setAllowOrderingViaWebMode(rs.getInt(col++));
			long codeLabelLayoutID = rs.getLong(col++);
			// wasNull must follow its getLong directly, because getLong returns 0 for NULL.
			obj.setCodeLabelLayout(rs.wasNull() ? null : new LabelLayout(codeLabelLayoutID));
			obj.setDefaultDispenseCredit(rs.getInt(col++));
			long dummyForPoolWearerID = rs.getLong(col++);
			obj.setDummyForPoolWearer(rs.wasNull() ? null : new Wearer(dummyForPoolWearerID));
			obj.setEANNumber(rs.getLong(col++));
			long nameLabelLayoutID = rs.getLong(col++);
			obj.setNameLabelLayout(rs.wasNull() ? null : new LabelLayout(nameLabelLayoutID));
			long specialMaximumGradeID = rs.getLong(col++);
			obj.setSpecialMaximumGrade(rs.wasNull() ? null : new QualityGrade(specialMaximumGradeID));
			obj.setInitialWearerBudget(rs.getDouble(col++));
			obj.setSystemUserID(rs.getLong(col++));
			// Column 17 is the last one LOAD returns, so the customer stays as it was on obj.
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The description of the customer's function with the code.
	 */
	@Override
	public String getWearerFunctionDescriptionForCustomer(Transaction trans, long customerID, String functionCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		try {
			// If several of the customer's functions share the code, the first row returned wins;
			// with none, null is returned.
			stmt = trans.getConnection().prepareStatement("select DESCRIPTION from WEARERFUNCTION where CUSTOMER_ID = ? and CODE = ?");
			stmt.setLong(1, customerID);
			stmt.setString(2, functionCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The ID of the customer's function with the code, or -1.
	 */
	@Override
	public long getWearerFunctionIDForCode(Transaction trans, long customerID, String functionCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when no row matches the customer and code.
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select WEARERFUNCTION_ID from WEARERFUNCTION where CUSTOMER_ID = ? and CODE = ?");
			stmt.setLong(1, customerID);
			stmt.setString(2, functionCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The wearer functions that the criteria (code, customer) select, in a transaction of the
	 * session.
	 */
	@Override
	public ArrayList getShortCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are passed on as they are; which columns they filter depends on
		// getDBColumnByProperty below.
		return getCollection(sc);
	}

	/**
	 * Criteria name the customer of a function as customer.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Maps the property name customer to CUSTOMER_ID; any other name is resolved by the
		// superclass.
		if ("customer".equals(property)) {
			return "CUSTOMER_ID";
		}
		return super.getDBColumnByProperty(property);
	}

	/**
	 * The wearer functions of the customer for the initial export to the garment dispenser, by
	 * code.
	 */
	@Override
	public ArrayList getWearerFunctionsForWNCInitialExport(Transaction trans, long customerID) throws ServerArchipelException {
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(customerID));
		// There is one parameter, the customer ID, which loadAllOf binds as a long.
		return loadAllOf(trans, "select WEARERFUNCTION_ID from WEARERFUNCTION where CUSTOMER_ID = ? order by CODE", params);
	}

	/**
	 * The wearer functions of the customers for the route assistant, by customer and code.
	 */
	@Override
	public ArrayList getAllWearerFunctionsForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException {
		ArrayList params = customerIDs(customers);
		// An empty or null customer list returns an empty list without querying, since an IN list
		// with no entries is not valid SQL.
		if (params.isEmpty()) {
			return new ArrayList();
		}
		// Placeholders are generated for as many IDs as given, so the values stay bound
		// parameters. Three customers give "in (?, ?, ?)", sorted by customer and then by code.
		return loadAllOf(trans, "select WEARERFUNCTION_ID from WEARERFUNCTION where CUSTOMER_ID in (" + placeholders(params.size()) + ") order by CUSTOMER_ID, CODE", params);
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
			// JDBC parameters are 1-based, hence i + 1. A value that is neither String nor Number
			// fails the cast and goes to the handler along with any SQL error.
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
			// All IDs are read before any object is loaded, one LOAD per ID in query order, while
			// the ID cursor stays open until finally.
			for (Long id : ids) {
				WearerFunction obj = new WearerFunction(id.longValue());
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
	 * Returns n question marks joined by ", ": n = 2 gives "?, ?", and n = 0 gives an empty
	 * string.
	 */
	private static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	/**
	 * Null yields an empty list; each customer contributes its ID as a Long, and duplicates are
	 * kept.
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
