/*
 * Persists contracts in CONTRACT with their per-language descriptions in CONTRACT_DESC, and runs
 * the batch work that keeps contracts, customer links and customer price lists in step. Every
 * query that builds Contract objects selects FIELDS and hands the row to readContract.
 * Descriptions are then loaded in a second step per contract through descriptionHelper, and create
 * and store write both tables in one pass. terminateContractReferences, updateContractPrices and
 * automaticExtendContracts change CONTRACTCUSTOMER, CONTRACTPRICELIST and PRICELISTPERCUSTOMER
 * directly with SQL on the transaction's connection.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract extends PersistenceDelegate<Contract> implements IPDContract
{
	// the descriptions per language of the contracts, in CONTRACT_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("CONTRACT_DESC");

	/**
	 * Used only by loadEmployeeData to load the sales employee.
	 */
	private IPDEmployee pdEmployee;

	/**
	 * readContract reads these columns by position, key first, and LOAD and every list query
	 * select them, so a change here must be matched there. The trailing space lets callers append
	 * 'from' directly.
	 */
	private static final String FIELDS = "CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.MASTERAGREEMENT, CONTRACT.OWNER, CONTRACT.CUSTOMER_ID, "
			+ "CONTRACT.SIGNDATE, CONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.TERMINATIONDATE, CONTRACT.STATUS_ID, CONTRACT.SALESEMPLOYEE_ID, "
			+ "CONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP ";

	public PDContract()
	{
		TABLENAME = "CONTRACT";
		TABLENAME_ID = "CONTRACT_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into CONTRACT (" +
				"CONTRACT_ID, CODE, MASTERAGREEMENT, OWNER, CUSTOMER_ID, SIGNDATE, STARTDATE, ENDDATE, TERMINATIONDATE, STATUS_ID, " +
				"SALESEMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		STORE = "update CONTRACT set " +
				"CODE = ?, MASTERAGREEMENT = ?, OWNER = ?, CUSTOMER_ID = ?, SIGNDATE = ?, STARTDATE = ?, ENDDATE = ?, TERMINATIONDATE = ?, " +
				"STATUS_ID = ?, SALESEMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACT_ID = ?";
		LOAD = "select " + FIELDS + "from CONTRACT where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACT where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACT where CONTRACT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Contract obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// The master agreement is written by its code only, the same form that masterAgreement
		// builds when reading it back.
		stmt.setString(idx++, obj.getMasterAgreement() == null ? null : obj.getMasterAgreement().getCode());
		stmt.setString(idx++, obj.getOwner());
		StatementPDHelper.setID(stmt, idx++, obj.getCustomer());
		stmt.setDate(idx++, obj.getSignDate());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setDate(idx++, obj.getTerminationDate());
		StatementPDHelper.setID(stmt, idx++, obj.getStatus());
		StatementPDHelper.setID(stmt, idx++, obj.getSalesEmployee());
		// idx is 12 on create and 11 on store, the SYSTEMUSER_ID slot of each statement.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Descriptions are written after the contract row, using the key just drawn on create or
		// the existing key on store.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Contract obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Contract obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Reads the columns of FIELDS (the key first) into the contract.
	 */
	/**
	 * The master agreement a contract belongs to, by its code (column MASTERAGREEMENT); null
	 * without one.
	 */
	static Contract masterAgreement(String code)
	{
		// The returned contract holds only the code and no key, so it stands for the agreement
		// without loading it.
		if (code == null)
			return null;
		Contract masterAgreement = new Contract();
		masterAgreement.setCode(code);
		return masterAgreement;
	}

	/**
	 * Unlike the single-row loaders of the other tables, this one also reads the key, because the
	 * list queries build fresh contracts that have no key yet.
	 */
	private void readContract(ResultSet rs, Contract obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setMasterAgreement(masterAgreement(rs.getString(idx++)));
		obj.setOwner(rs.getString(idx++));
		// getLong gives 0 for SQL NULL, so each reference is built only when wasNull is false, and
		// then with its key alone.
		long id = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(id));
		obj.setSignDate(rs.getDate(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setTerminationDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		obj.setStatus(rs.wasNull() ? null : new Status(id));
		id = rs.getLong(idx++);
		obj.setSalesEmployee(rs.wasNull() ? null : new Employee(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Contract obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readContract(rs, obj);
			// LOAD selects FIELDS, so readContract also sets the key from the row; the
			// descriptions come from CONTRACT_DESC afterwards.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The number and name of the contract's customer and the code of its status.
	 */
	@Override
	public void loadDetails(Transaction trans, Contract obj) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Outer joins keep the row when the contract has no customer or status; those columns
			// are then NULL, which gives number 0 and null texts.
			stmt = trans.getConnection().prepareStatement("select C.CUSTOMERNUMBER, C.NAME, S.CODE from CONTRACT "
					+ "left outer join CUSTOMER C on C.CUSTOMER_ID = CONTRACT.CUSTOMER_ID "
					+ "left outer join STATUS S on S.STATUS_ID = CONTRACT.STATUS_ID where CONTRACT.CONTRACT_ID = ?");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (rs.next())
			{
				// Only references that readContract already set are filled. Nothing is created
				// here, and when no row is found the contract is left untouched.
				if (obj.getCustomer() != null)
				{
					obj.getCustomer().setNumber(rs.getLong(1));
					obj.getCustomer().setName(rs.getString(2));
				}
				if (obj.getStatus() != null)
					obj.getStatus().setCode(rs.getString(3));
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// The description rows are removed before the contract row, so none are left behind under
		// a removed key.
		execute(trans, "delete from CONTRACT_DESC where CONTRACT_ID = ?", new Object[] {Long.valueOf(id)});
	}

	/**
	 * Runs any query that selects FIELDS, binding params by position with setObject. Descriptions
	 * are added in a second step, one lookup per contract, once all rows are read.
	 */
	private ArrayList<Contract> loadContracts(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList<Contract> list = new ArrayList<Contract>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			Connection conn = trans.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Contract contract = new Contract();
				readContract(rs, contract);
				list.add(contract);
			}
			for (Contract contract : list)
				contract.setAllDescriptions(descriptionHelper.loadDescriptions(conn, contract.getID()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private int execute(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		return StatementPDHelper.execute(trans, sql, params, Types.NUMERIC);
	}

	/**
	 * The contracts of the criteria (fields of the contract, its customer and its status), with
	 * the description in the session's language, for the search field.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		return new ContractTablePDHelper().dynamicGetCollectionForSearchField(pl, trans, sc);
	}

	/**
	 * The contracts of the criteria ordered by master agreement and code: the contracts that
	 * belong together under one master agreement come one after the other.
	 */
	public ArrayList<Contract> getCollectionForMasterAgreement(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<Contract> list = new ArrayList<Contract>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			ContractTablePDHelper helper = new ContractTablePDHelper();
			String where = helper.getSQLWhere(sc);
			// The customer and status joins add no selected columns; they serve only the
			// criteria's where clause. Contracts without a master agreement are always left out.
			String sql = "select " + FIELDS + "from CONTRACT left outer join CUSTOMER C on C.CUSTOMER_ID = CONTRACT.CUSTOMER_ID "
					+ "left outer join STATUS S on S.STATUS_ID = CONTRACT.STATUS_ID "
					+ "where CONTRACT.MASTERAGREEMENT is not null" + (where == null ? "" : " and " + where)
					+ " order by CONTRACT.MASTERAGREEMENT, CONTRACT.CODE";
			Connection conn = trans.getConnection();
			stmt = conn.prepareStatement(sql);
			// Values are bound only when the criteria gave a where clause, since otherwise the SQL
			// has no placeholders.
			if (where != null)
				helper.doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Contract contract = new Contract();
				readContract(rs, contract);
				list.add(contract);
			}
			for (Contract contract : list)
				contract.setAllDescriptions(descriptionHelper.loadDescriptions(conn, contract.getID()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The contracts of the customer (own or linked) that run on the date and have a sales
	 * employee: the ones whose sales employee earns commission on the customer's invoices.
	 */
	public ArrayList getContractsForCommissionExtension(Transaction trans, long id, Date date) throws ServerArchipelException
	{
		// The seven values follow the placeholders: the customer twice (own contract, then linked
		// customer) and the date five times. A contract runs on the date when it started on or
		// before it, has no end or ends on or after it, and has no termination before it; a
		// customer link is checked against the date the same way.
		return loadContracts(trans, "select " + FIELDS + "from CONTRACT where CONTRACT.SALESEMPLOYEE_ID is not null "
				+ "and (CONTRACT.CUSTOMER_ID = ? or exists (select 1 from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = CONTRACT.CONTRACT_ID "
				+ "and CC.CUSTOMER_ID = ? and CC.STARTDATE <= ? and (CC.ENDDATE is null or CC.ENDDATE >= ?))) "
				+ "and CONTRACT.STARTDATE <= ? and (CONTRACT.ENDDATE is null or CONTRACT.ENDDATE >= ?) "
				+ "and (CONTRACT.TERMINATIONDATE is null or CONTRACT.TERMINATIONDATE >= ?) order by CONTRACT.CODE",
				new Object[] {Long.valueOf(id), Long.valueOf(id), date, date, date, date, date});
	}

	public POUpdateInfo getPOUpdateInfo(Transaction trans, long contractId) throws ServerArchipelException
	{
		return getPOUpdateInfo(trans, "CONTRACT", contractId, getSession().getLocale());
	}

	/**
	 * Whether the user is in the user group that maintains the compliancy template of the
	 * contract.
	 */
	public boolean isSystemUserInMaintenanceGroup(Transaction trans, long contractID, long systemUserID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Joins the contract to its compliancy template and the user to his user group; a
			// count above zero means the template's user group is the user's.
			stmt = trans.getConnection().prepareStatement("select count(*) from CONTRACT, COMPLIANCYTEMPLATE CT, SYSTEMUSER SU "
					+ "where CONTRACT.CONTRACT_ID = ? and CT.COMPLIANCYTEMPLATE_ID = CONTRACT.COMPLIANCYTEMPLATE_ID "
					+ "and SU.SYSTEMUSER_ID = ? and SU.USERGROUP_ID = CT.USERGROUP_ID");
			stmt.setLong(1, contractID);
			stmt.setLong(2, systemUserID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only through the catch block, when ExceptionHandlerServer.handle returns instead
		// of throwing.
		return false;
	}

	/**
	 * The contract of the code, null when no contract has it.
	 */
	public Contract loadContractForSearchField(Transaction trans, String contractCode) throws ServerArchipelException
	{
		// Several contracts with the same code give whichever row the database returns first; that
		// contract is then completed with its customer and status details.
		ArrayList<Contract> list = loadContracts(trans, "select " + FIELDS + "from CONTRACT where CONTRACT.CODE = ?", new Object[] {contractCode});
		if (list.isEmpty())
			return null;
		Contract contract = list.get(0);
		loadDetails(trans, contract);
		return contract;
	}

	/**
	 * The sales employee of the contract, loaded whole.
	 */
	public void loadEmployeeData(Transaction trans, Contract contract) throws ServerArchipelException
	{
		// Nothing is loaded for a missing employee or one without a positive key.
		if (contract.getSalesEmployee() != null && contract.getSalesEmployee().getID() > 0)
			pdEmployee.loadInfo(trans, contract.getSalesEmployee());
	}

	/**
	 * A terminated contract ends its links: the customer links and the price lists that the
	 * customers have from the contract's price lists end on the termination date.
	 */
	public void terminateContractReferences(Transaction trans, Contract contract) throws ServerArchipelException
	{
		Date terminationDate = contract.getTerminationDate();
		Long contractID = Long.valueOf(contract.getID());
		// Only price lists that came from this contract are ended, and only for customers linked
		// to it. Rows already inactive on or before the termination date keep their own date.
		execute(trans, "update PRICELISTPERCUSTOMER set DATEINACTIVE = ? where (DATEINACTIVE is null or DATEINACTIVE > ?) "
				+ "and GENERALPRICELIST_ID in (select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?) "
				+ "and CUSTOMER_ID in (select CC.CUSTOMER_ID from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = ?)",
				new Object[] {terminationDate, terminationDate, contractID, contractID});
		// Price list and customer links of the contract are cut back only when they have no end or
		// would run past the termination date.
		execute(trans, "update CONTRACTPRICELIST set ENDDATE = ? where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?)",
				new Object[] {terminationDate, contractID, terminationDate});
		execute(trans, "update CONTRACTCUSTOMER set ENDDATE = ? where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?)",
				new Object[] {terminationDate, contractID, terminationDate});
	}

	/**
	 * The contracts of a contact person who is replaced go to the person replacing him.
	 */
	public void updateContractForReplacedPerson(Transaction trans, long contactPersonID, long numberValue3) throws ServerArchipelException
	{
		// Every contract that names the old contact person, of any customer, is moved to
		// numberValue3.
		execute(trans, "update CONTRACT set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?",
				new Object[] {Long.valueOf(numberValue3), Long.valueOf(contactPersonID)});
	}

	/**
	 * The price lists of the contracts reach the customers linked to them: for each running
	 * customer link of a contract of the plant's customers and each price list of the contract
	 * running today, the customer gets the price list (from the later of both start dates to
	 * the earlier of both end dates) when he does not have it yet.
	 */
	public void updateContractPrices(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException
	{
		// today carries the current time of day, and the same value is bound to every date
		// placeholder below.
		Date today = new Date(System.currentTimeMillis());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Object[]> missing = new ArrayList<Object[]>();
		try
		{
			Connection conn = trans.getConnection();
			// Each row pairs a customer link not ended before today with a price list of the same
			// contract that has started and not ended, where the customer does not yet have that
			// list active today or later. The customer belongs to the plant through his default
			// business unit.
			stmt = conn.prepareStatement("select CC.CUSTOMER_ID, CPL.GENERALPRICELIST_ID, CC.STARTDATE, CC.ENDDATE, CPL.STARTDATE, CPL.ENDDATE, GPL.PRICETYPE "
					+ "from CONTRACTCUSTOMER CC, CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CUSTOMER C, BUSINESSUNIT BU "
					+ "where CPL.CONTRACT_ID = CC.CONTRACT_ID and GPL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
					+ "and C.CUSTOMER_ID = CC.CUSTOMER_ID and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ? "
					+ "and (CC.ENDDATE is null or CC.ENDDATE >= ?) and (CPL.ENDDATE is null or CPL.ENDDATE >= ?) and CPL.STARTDATE <= ? "
					+ "and not exists (select 1 from PRICELISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = CC.CUSTOMER_ID "
					+ "and PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?))");
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setDate(2, today);
			stmt.setDate(3, today);
			stmt.setDate(4, today);
			stmt.setDate(5, today);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Date ccStart = rs.getDate(3);
				Date ccEnd = rs.getDate(4);
				Date cplStart = rs.getDate(5);
				Date cplEnd = rs.getDate(6);
				// The later start wins: a link starting on day 10 and a price list starting on day
				// 20 give day 20. With no link start, the price list start is taken.
				Date start = (ccStart == null || (cplStart != null && cplStart.after(ccStart))) ? cplStart : ccStart;
				// The earlier end wins, and a missing end means open. Ends on day 30 and day 25
				// give day 25; an open link takes the price list end, and with both open the end
				// stays null.
				Date end = (ccEnd == null) ? cplEnd : (cplEnd == null ? ccEnd : ABSUtil.getMinDate(ccEnd, cplEnd));
				missing.add(new Object[] {Long.valueOf(rs.getLong(1)), Long.valueOf(rs.getLong(2)), start, end, Integer.valueOf(rs.getInt(7))});
			}
			// All rows are gathered and the query closed before any insert, so the inserts never
			// run while the select over PRICELISTPERCUSTOMER is still open.
			DbUtils.close(rs, stmt);
			// rs is cleared so the finally block does not close it a second time; stmt is replaced
			// by the insert statement and closed there.
			rs = null;
			stmt = conn.prepareStatement("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, DATEACTIVE, "
					+ "DATEINACTIVE, PRICETYPE, PRIORITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")");
			long sysUserID = trans.getSysUserID();
			for (Object[] row : missing)
			{
				int idx = 1;
				// Each inserted row draws its own key. The price type is copied from the general
				// price list, and the priority is always 1.
				stmt.setLong(idx++, getTableNextID(conn, "PRICELISTPERCUSTOMER"));
				stmt.setLong(idx++, ((Long) row[0]).longValue());
				stmt.setLong(idx++, ((Long) row[1]).longValue());
				stmt.setDate(idx++, (Date) row[2]);
				// An open end is stored as ABSUtil.getABSMaxDate() rather than NULL.
				stmt.setDate(idx++, (row[3] == null) ? ABSUtil.getABSMaxDate() : (Date) row[3]);
				stmt.setInt(idx++, ((Integer) row[4]).intValue());
				stmt.setInt(idx++, 1);
				stmt.setLong(idx++, sysUserID);
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The contracts of the plant's customers that reached their end date without being
	 * terminated run on for another term of the same length; their customer links that ended
	 * with the contract run on with them.
	 */
	public void automaticExtendContracts(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		Date maxDate = ABSUtil.getABSMaxDate();
		// The plant is found through the default business unit of the contract's customer. Only
		// contracts that ended before today, with a start before that end and no termination
		// before the maximum date, qualify; a termination date on the maximum date counts as none.
		ArrayList<Contract> contracts = loadContracts(trans, "select " + FIELDS + "from CONTRACT, CUSTOMER C, BUSINESSUNIT BU "
				+ "where C.CUSTOMER_ID = CONTRACT.CUSTOMER_ID and BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID and BU.PLANT_ID = ? "
				+ "and CONTRACT.ENDDATE < ? and CONTRACT.STARTDATE < CONTRACT.ENDDATE "
				+ "and (CONTRACT.TERMINATIONDATE is null or CONTRACT.TERMINATIONDATE >= ?)",
				new Object[] {Long.valueOf(plantprocess.getPlant().getID()), today, maxDate});
		long sysUserID = trans.getSysUserID();
		for (Contract contract : contracts)
		{
			Calendar start = Calendar.getInstance();
			start.setTime(contract.getStartDate());
			Calendar end = Calendar.getInstance();
			end.setTime(contract.getEndDate());
			// The term length counts calendar months only: a start in month 3 of one year and an
			// end in month 3 of the next give 12, and the day of the month plays no part.
			int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
			// A start and end in the same month give 0, which would never move the end, so one
			// year is used instead.
			if (months <= 0)
				months = 12;
			// oldEnd is kept to find the customer links that ended together with the contract.
			Date oldEnd = contract.getEndDate();
			// the new term begins where the old one ended, as often as the end stays in the past
			while (end.getTimeInMillis() < today.getTime())
				end.add(Calendar.MONTH, months);
			// The end has been moved by whole terms until it is no longer before the current
			// moment, so a contract several terms behind catches up in one run.
			Date newEnd = new Date(end.getTimeInMillis());
			execute(trans, "update CONTRACT set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?",
					new Object[] {newEnd, Long.valueOf(sysUserID), new Timestamp(System.currentTimeMillis()), Long.valueOf(contract.getID())});
			// Only links whose end equals the contract's old end are moved; links that ended
			// earlier keep their date.
			execute(trans, "update CONTRACTCUSTOMER set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and ENDDATE = ?",
					new Object[] {newEnd, Long.valueOf(sysUserID), new Timestamp(System.currentTimeMillis()), Long.valueOf(contract.getID()), oldEnd});
		}
	}
}
