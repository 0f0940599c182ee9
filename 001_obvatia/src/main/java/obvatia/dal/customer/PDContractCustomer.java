/*
 * Persists and queries the links between customers and contracts in CONTRACTCUSTOMER; each link
 * has its own validity dates and purchase order data. Single links go through the inherited
 * create, store and load path, using the constructor's SQL texts. Lists are read by loadLinks and
 * loadContracts, which bind the session's language id first because FIELDS and CONTRACT_FIELDS
 * carry a language placeholder in their description subquery; the given values come next, then any
 * selection criteria. Bulk changes to end dates, price lists and purchase orders are plain updates
 * that stamp the transaction's system user and the current time. Every query runs on the caller's
 * Transaction, except loadAll(long), which opens and releases one itself.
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
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PersistenceDelegate<ContractCustomer> implements IPDContractCustomer
{
	// the link, with the code of its contract and the contract's description in the session's language
	private static final String FIELDS = "CC.CONTRACTCUSTOMER_ID, CC.CONTRACT_ID, CC.CUSTOMER_ID, CC.STARTDATE, CC.ENDDATE, CC.EXPIRATIONDATE, "
			+ "CC.PURCHASEORDERNUMBER, CC.POVALUE, CC.POSTARTDATE, CC.SYSTEMUSER_ID, CC.TIMESTAMP, CT.CODE, "
			+ "(select CD.DESCRIPTION from CONTRACT_DESC CD where CD.CONTRACT_ID = CC.CONTRACT_ID and CD.LANGUAGE_ID = ?), C.CUSTOMERNUMBER, C.NAME ";
	/**
	 * The outer joins keep a link even when its contract or customer row is missing; the code,
	 * description and name then read as null and the customer number as 0.
	 */
	private static final String FROM = "from CONTRACTCUSTOMER CC left outer join CONTRACT CT on CT.CONTRACT_ID = CC.CONTRACT_ID "
			+ "left outer join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_ID ";

	// the columns of a contract that can be linked (loadAllAvailableContracts, setContractsCustomerMasterAcc)
	private static final String CONTRACT_FIELDS = "CT.CONTRACT_ID, CT.CODE, "
			+ "(select CD.DESCRIPTION from CONTRACT_DESC CD where CD.CONTRACT_ID = CT.CONTRACT_ID and CD.LANGUAGE_ID = ?), "
			+ "CT.MASTERAGREEMENT, CT.OWNER, CT.CUSTOMER_ID, CT.SIGNDATE, CT.STARTDATE, CT.ENDDATE, CT.TERMINATIONDATE, CT.STATUS_ID, CT.SALESEMPLOYEE_ID ";

	public PDContractCustomer()
	{
		TABLENAME = "CONTRACTCUSTOMER";
		TABLENAME_ID = "CONTRACTCUSTOMER_ID";
		CREATE = "insert into CONTRACTCUSTOMER (" +
				"CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_ID, STARTDATE, ENDDATE, EXPIRATIONDATE, PURCHASEORDERNUMBER, POVALUE, POSTARTDATE, " +
				"SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update CONTRACTCUSTOMER set " +
				"CONTRACT_ID = ?, CUSTOMER_ID = ?, STARTDATE = ?, ENDDATE = ?, EXPIRATIONDATE = ?, PURCHASEORDERNUMBER = ?, POVALUE = ?, POSTARTDATE = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTCUSTOMER_ID = ?";
		// LOAD reuses FIELDS and FROM, so its first placeholder is the language and the link's id
		// is the second. loadInfo binds them in that order itself instead of using
		// StatementPDHelper.queryRow.
		LOAD = "select " + FIELDS + FROM + "where CC.CONTRACTCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTCUSTOMER");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Contract and customer ids are bound as plain longs, so both columns always get a value,
		// even 0.
		stmt.setLong(idx++, obj.getContractID());
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setDate(idx++, obj.getStartDateCustomerContract());
		stmt.setDate(idx++, obj.getEndDateCustomerContract());
		stmt.setDate(idx++, obj.getExpirationDate());
		stmt.setString(idx++, obj.getPurchaseOrderNumber());
		stmt.setDouble(idx++, obj.getPOValue());
		stmt.setDate(idx++, obj.getPOStartDate());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Fills the link from the current row in FIELDS order, so any change to FIELDS must be
	 * mirrored here. The Customer is built from the link's CUSTOMER_ID and takes the number and
	 * name of the joined row.
	 */
	private void readContractCustomer(ResultSet rs, ContractCustomer obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		obj.setContractID(rs.getLong(idx++));
		obj.setCustomerID(rs.getLong(idx++));
		obj.setStartDateCustomerContract(rs.getDate(idx++));
		obj.setEndDateCustomerContract(rs.getDate(idx++));
		obj.setExpirationDate(rs.getDate(idx++));
		obj.setPurchaseOrderNumber(rs.getString(idx++));
		obj.setPOValue(rs.getDouble(idx++));
		obj.setPOStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		Customer customer = new Customer(obj.getCustomerID());
		customer.setNumber(rs.getLong(idx++));
		customer.setName(rs.getString(idx++));
		obj.setCustomer(customer);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, obj.getID());
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException whose vendor code is
			// ExceptionHandlerServer.NO_DATA_FOUND, and it propagates out of loadInfo.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readContractCustomer(rs, obj);
		}
		finally
		{
			// The statement belongs to the caller; only the result set is closed here.
			DbUtils.close(rs);
		}
	}

	/**
	 * The column of a criteria field.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Matching ignores case, and several spellings map to one column: "ContractId",
		// "contract_id" and "contract" all give CC.CONTRACT_ID. The code comes from the joined
		// contract, CT.
		String p = property.toLowerCase();
		if (p.equals("contract") || p.equals("contract_id") || p.equals("contractid"))
			return "CC.CONTRACT_ID";
		if (p.equals("customer") || p.equals("customer_id") || p.equals("customerid"))
			return "CC.CUSTOMER_ID";
		if (p.equals("code"))
			return "CT.CODE";
		if (p.equals("startdate"))
			return "CC.STARTDATE";
		if (p.equals("enddate"))
			return "CC.ENDDATE";
		if (p.equals("expirationdate"))
			return "CC.EXPIRATIONDATE";
		if (p.equals("purchaseordernumber"))
			return "CC.PURCHASEORDERNUMBER";
		// Any other property is taken as a CONTRACTCUSTOMER column with its spelling unchanged, so
		// "poValue" gives CC.poValue.
		return "CC." + property;
	}

	/**
	 * The links of the criteria, with the code and description of their contract.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		// A null where clause means no criteria, and every link is read. The criteria values are
		// bound by loadLinks after the language id.
		return loadLinks(trans, "select " + FIELDS + FROM + (where == null ? "" : "where " + where + " ") + "order by CT.CODE, CC.STARTDATE", sc, new Object[0]);
	}

	public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(trans, sc);
	}

	/**
	 * Runs a query built on FIELDS and FROM and turns each row into a ContractCustomer. Values are
	 * bound in the order their placeholders appear in the text: the language id, then params, then
	 * the criteria through doBindVariables from the next index. SQL whose criteria placeholders
	 * came before its params would therefore be bound wrongly. sc is null for callers whose SQL
	 * holds no criteria.
	 */
	private ArrayList<ContractCustomer> loadLinks(Transaction trans, String sql, SelectionCriteria sc, Object[] params) throws ServerArchipelException
	{
		ArrayList<ContractCustomer> list = new ArrayList<ContractCustomer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			for (int i = 0; i < params.length; i++)
				stmt.setObject(idx++, params[i]);
			if (sc != null)
				doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractCustomer cc = new ContractCustomer();
				readContractCustomer(rs, cc);
				list.add(cc);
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
		return list;
	}

	/**
	 * Works like loadLinks for queries built on CONTRACT_FIELDS: it binds the language id and then
	 * params, and reads each row into a Contract.
	 */
	private ArrayList<Contract> loadContracts(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList<Contract> list = new ArrayList<Contract>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			for (int i = 0; i < params.length; i++)
				stmt.setObject(idx++, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// idx is reused for reading, so it restarts at 1 for each row.
				idx = 1;
				Contract contract = new Contract(rs.getLong(idx++));
				contract.setCode(rs.getString(idx++));
				contract.setDescription(rs.getString(idx++));
				contract.setMasterAgreement(PDContract.masterAgreement(rs.getString(idx++)));
				contract.setOwner(rs.getString(idx++));
				// CUSTOMER_ID, STATUS_ID and SALESEMPLOYEE_ID may be NULL; wasNull turns each into
				// a null reference instead of an object with id 0.
				long id = rs.getLong(idx++);
				contract.setCustomer(rs.wasNull() ? null : new Customer(id));
				contract.setSignDate(rs.getDate(idx++));
				contract.setStartDate(rs.getDate(idx++));
				contract.setEndDate(rs.getDate(idx++));
				contract.setTerminationDate(rs.getDate(idx++));
				id = rs.getLong(idx++);
				contract.setStatus(rs.wasNull() ? null : new Status(id));
				id = rs.getLong(idx++);
				contract.setSalesEmployee(rs.wasNull() ? null : new Employee(id));
				list.add(contract);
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
		return list;
	}

	/**
	 * Returns the number StatementPDHelper.execute gives back; every caller here ignores it.
	 */
	private int execute(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		return StatementPDHelper.execute(trans, sql, params, Types.DATE);
	}

	/**
	 * The link of the customer to a contract that runs on the date (the latest started one).
	 */
	public ContractCustomer getActiveContractCustomer(Transaction trans, long customerID, Date dDate) throws ServerArchipelException
	{
		// CC.STARTDATE <= ? has no null case, so a link without a start date is never active,
		// while a NULL end date means the link is open-ended. The date is bound twice, for start
		// and end, after the customer id.
		ArrayList<ContractCustomer> list = loadLinks(trans, "select " + FIELDS + FROM + "where CC.CUSTOMER_ID = ? and CC.STARTDATE <= ? "
				+ "and (CC.ENDDATE is null or CC.ENDDATE >= ?) order by CC.STARTDATE desc", null,
				new Object[] {Long.valueOf(customerID), dDate, dDate});
		// The order by puts the latest started link first; null means no link runs on the date.
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean hasCustomerDefinedAnyContract(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Any link counts, whether past, current or future.
		return count(trans, "select count(*) from CONTRACTCUSTOMER where CUSTOMER_ID = ?", new long[] {customerID}) > 0;
	}

	/**
	 * Whether the contract is linked to a customer of another master account than the new
	 * customer's (a customer without master account is his own master account).
	 */
	public boolean hasDifferentMasterAccount(Transaction trans, long contractID, long newCustomerID) throws ServerArchipelException
	{
		// coalesce lets a customer without a master account stand for himself. For example,
		// customer 5 under master 1 is linked to the contract and new customer 7 has no master; 1
		// <> 7, so the answer is true. If newCustomerID has no CUSTOMER row, the join yields
		// nothing and the answer is false.
		return count(trans, "select count(*) from CONTRACTCUSTOMER CC, CUSTOMER C, CUSTOMER NC where CC.CONTRACT_ID = ? and C.CUSTOMER_ID = CC.CUSTOMER_ID "
				+ "and NC.CUSTOMER_ID = ? and coalesce(C.MASTERACCOUNT_ID, C.CUSTOMER_ID) <> coalesce(NC.MASTERACCOUNT_ID, NC.CUSTOMER_ID)",
				new long[] {contractID, newCustomerID}) > 0;
	}

	/**
	 * Binds the long values in order from placeholder 1 and returns the first column of the first
	 * row, or 0 when there is no row.
	 */
	private int count(Transaction trans, String sql, long[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getInt(1);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The contract links of the customer; with onlyShowActive the ones that have not ended.
	 */
	public ArrayList loadAll(Transaction trans, long customerID, boolean onlyShowActive) throws ServerArchipelException
	{
		String sql = "select " + FIELDS + FROM + "where CC.CUSTOMER_ID = ? ";
		if (onlyShowActive)
			return loadLinks(trans, sql + "and (CC.ENDDATE is null or CC.ENDDATE >= ?) order by CT.CODE, CC.STARTDATE", null,
					new Object[] {Long.valueOf(customerID), new Date(System.currentTimeMillis())});
		return loadLinks(trans, sql + "order by CT.CODE, CC.STARTDATE", null, new Object[] {Long.valueOf(customerID)});
	}

	public ArrayList loadAll(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			// The transaction comes from TransactionManager for the session and is released in the
			// finally, also when loading fails; ended links are returned too.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, customerID, false);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The contracts of the criteria that the customer can still be linked to: not terminated and
	 * not linked to him yet; with linkedToCustID only the ones linked to that customer. The
	 * value filters the code (select 0) or the description (select 1) of the contracts.
	 */
	public java.util.ArrayList loadAllAvailableContracts(Transaction trans, SelectionCriteria sc, int select, String containsValue, long custID, long linkedToCustID) throws ServerArchipelException
	{
		ArrayList<Object> params = new ArrayList<Object>();
		// Today's date goes into the termination test, so a contract terminating today is still
		// offered. The second value excludes contracts already linked to custID.
		StringBuilder sql = new StringBuilder("select " + CONTRACT_FIELDS + "from CONTRACT CT where (CT.TERMINATIONDATE is null or CT.TERMINATIONDATE >= ?) "
				+ "and not exists (select 1 from CONTRACTCUSTOMER CC where CC.CONTRACT_ID = CT.CONTRACT_ID and CC.CUSTOMER_ID = ?) ");
		// params follows the order of the placeholders; the language id is not in it because it is
		// bound ahead of all of them.
		params.add(new Date(System.currentTimeMillis()));
		params.add(Long.valueOf(custID));
		// With linkedToCustID above 0, a contract qualifies if that customer is its own customer
		// or is linked to it, hence the value twice. A value of 0 or less adds no filter.
		if (linkedToCustID > 0)
		{
			sql.append("and (CT.CUSTOMER_ID = ? or exists (select 1 from CONTRACTCUSTOMER LC where LC.CONTRACT_ID = CT.CONTRACT_ID and LC.CUSTOMER_ID = ?)) ");
			params.add(Long.valueOf(linkedToCustID));
			params.add(Long.valueOf(linkedToCustID));
		}
		// Blank text adds no filter. The text is trimmed and uppercased into a contains pattern,
		// so " ab " becomes "%AB%", and any % or _ in it acts as a like wildcard. Passing select 1
		// searches descriptions in every language; any other value searches the code.
		if (containsValue != null && containsValue.trim().length() > 0)
		{
			if (select == 1)
				sql.append("and exists (select 1 from CONTRACT_DESC CD where CD.CONTRACT_ID = CT.CONTRACT_ID and upper(CD.DESCRIPTION) like ?) ");
			else
				sql.append("and upper(CT.CODE) like ? ");
			params.add("%" + containsValue.trim().toUpperCase() + "%");
		}
		ContractTablePDHelper helper = new ContractTablePDHelper();
		String where = helper.getSQLWhere(sc);
		if (where != null)
			sql.append("and CT.CONTRACT_ID in (select CONTRACT.CONTRACT_ID from CONTRACT left outer join CUSTOMER C on C.CUSTOMER_ID = CONTRACT.CUSTOMER_ID "
					+ "left outer join STATUS S on S.STATUS_ID = CONTRACT.STATUS_ID where " + where + ") ");
		sql.append("order by CT.CODE");
		ArrayList<Contract> list = new ArrayList<Contract>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql.toString());
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			for (Object param : params)
				stmt.setObject(idx++, param);
			if (where != null)
				helper.doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				idx = 1;
				Contract contract = new Contract(rs.getLong(idx++));
				contract.setCode(rs.getString(idx++));
				contract.setDescription(rs.getString(idx++));
				contract.setMasterAgreement(PDContract.masterAgreement(rs.getString(idx++)));
				contract.setOwner(rs.getString(idx++));
				long id = rs.getLong(idx++);
				contract.setCustomer(rs.wasNull() ? null : new Customer(id));
				contract.setSignDate(rs.getDate(idx++));
				contract.setStartDate(rs.getDate(idx++));
				contract.setEndDate(rs.getDate(idx++));
				contract.setTerminationDate(rs.getDate(idx++));
				id = rs.getLong(idx++);
				contract.setStatus(rs.wasNull() ? null : new Status(id));
				id = rs.getLong(idx++);
				contract.setSalesEmployee(rs.wasNull() ? null : new Employee(id));
				list.add(contract);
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
		return list;
	}

	/**
	 * The price lists the customer has from the contract's price lists end with the link
	 * (putEndDate) or run on without end.
	 */
	public void putEndDateOnCustPriceLists(Transaction trans, ContractCustomer contractCust, boolean putEndDate) throws ServerArchipelException
	{
		// Without putEndDate, or when the link has no end date, the price lists get
		// ABSUtil.getABSMaxDate() as their inactive date.
		Date endDate = (putEndDate && contractCust.getEndDateCustomerContract() != null) ? contractCust.getEndDateCustomerContract() : ABSUtil.getABSMaxDate();
		// Only the customer's PRICELISTPERCUSTOMER rows whose general price list belongs to the
		// link's contract are changed.
		execute(trans, "update PRICELISTPERCUSTOMER set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? "
				+ "and GENERALPRICELIST_ID in (select CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?)",
				new Object[] {endDate, Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()),
						Long.valueOf(contractCust.getCustomerID()), Long.valueOf(contractCust.getContractID())});
	}

	/**
	 * The customer (a master account) is lost: his contract links that run past the date end on
	 * it. Returns the contracts whose links were ended.
	 */
	public ArrayList setContractsCustomerMasterAcc(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Date inactiveDate) throws ServerArchipelException
	{
		// The contracts are read before the update, because afterwards the links end on
		// inactiveDate, fail ENDDATE > ? and would no longer be found. Links that already end on
		// or before the date are left as they are.
		ArrayList<Contract> contracts = loadContracts(trans, "select " + CONTRACT_FIELDS + "from CONTRACT CT where exists (select 1 from CONTRACTCUSTOMER CC "
				+ "where CC.CONTRACT_ID = CT.CONTRACT_ID and CC.CUSTOMER_ID = ? and (CC.ENDDATE is null or CC.ENDDATE > ?)) order by CT.CODE",
				new Object[] {Long.valueOf(customer.getID()), inactiveDate});
		execute(trans, "update CONTRACTCUSTOMER set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and (ENDDATE is null or ENDDATE > ?)",
				new Object[] {inactiveDate, Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(customer.getID()), inactiveDate});
		return contracts;
	}

	/**
	 * Inserts, updates or removes each link of the customer as its flag says ('I', 'U', 'D').
	 */
	public void storeContractCustomer(Transaction trans, long customerID, ArrayList contracts) throws ServerArchipelException
	{
		// A null list changes nothing. Each element must be a ContractCustomer, and any flag other
		// than 'I', 'U' or 'D' leaves that link untouched.
		if (contracts == null)
			return;
		for (Object o : contracts)
		{
			ContractCustomer cc = (ContractCustomer) o;
			// The customer id is set on every link before its action, so each link is tied to
			// customerID whatever it held before.
			cc.setCustomerID(customerID);
			if (cc.getDbFlag() == 'I')
				create(trans, cc);
			else if (cc.getDbFlag() == 'U')
				store(trans, cc);
			else if (cc.getDbFlag() == 'D')
				remove(trans, cc.getID());
		}
	}

	public void updateEndDateOnCustContract(Transaction trans, ContractCustomer contractCust) throws ServerArchipelException
	{
		// Only the end date and audit columns change; unlike updatePO, the object's own user id
		// and timestamp are left as they were.
		execute(trans, "update CONTRACTCUSTOMER set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?",
				new Object[] {contractCust.getEndDateCustomerContract(), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()),
						Long.valueOf(contractCust.getID())});
	}

	/**
	 * The purchase order of the link: number, value, start, expiration and end date.
	 */
	public void updatePO(Transaction trans, ContractCustomer prevContractCustomer) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("update CONTRACTCUSTOMER set PURCHASEORDERNUMBER = ?, POVALUE = ?, POSTARTDATE = ?, "
					+ "EXPIRATIONDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTCUSTOMER_ID = ?");
			int idx = 1;
			stmt.setString(idx++, prevContractCustomer.getPurchaseOrderNumber());
			stmt.setDouble(idx++, prevContractCustomer.getPOValue());
			stmt.setDate(idx++, prevContractCustomer.getPOStartDate());
			stmt.setDate(idx++, prevContractCustomer.getExpirationDate());
			stmt.setDate(idx++, prevContractCustomer.getEndDateCustomerContract());
			stmt.setLong(idx++, trans.getSysUserID());
			// The same time is written to the row and, after success, to the object, so the object
			// matches what was stored.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(idx++, now);
			stmt.setLong(idx++, prevContractCustomer.getID());
			// Zero updated rows means the link does not exist, and this is raised as NO_DATA_FOUND
			// before the object is changed.
			if (stmt.executeUpdate() == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			prevContractCustomer.setSystemUserID(trans.getSysUserID());
			prevContractCustomer.setTimestamp(now);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
