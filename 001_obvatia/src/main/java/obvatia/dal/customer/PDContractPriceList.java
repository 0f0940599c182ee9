/*
 * Maps ContractPriceList objects to CONTRACTPRICELIST rows, with the constructor's SQL run by the
 * inherited PersistenceDelegate and then bound by createOrStore or read by readCPL. readCPL reads
 * by column position in FIELDS order, so LOAD and every query given to loadCPLs must select those
 * seven columns in that order. Beyond single rows, the class lists a general price list's contract
 * price lists with their contract codes and tests whether a customer's contracts price a product.
 * It also finds or makes a contract's own general price list and sends each price to the delegate
 * of its price type.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractPriceList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

@Repository
public class PDContractPriceList extends PersistenceDelegate<ContractPriceList> implements IPDContractPriceList
{
	/**
	 * loadDetails and createOrUpdateGeneralPriceListForContract use these delegates, and
	 * getPricePD maps each price type to one of the price delegates.
	 */
	private IPDGeneralPriceList pdGeneralPriceList;
	private IPDGeneralWashPrice pdGeneralWashPrice;
	private IPDGeneralRentPrice pdGeneralRentPrice;
	private IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	private IPDGeneralSalesPrice pdGeneralSalesPrice;
	private IPDGeneralWeightPrice pdGeneralWeightPrice;
	private IPDGeneralEmblemPrice pdGeneralEmblemPrice;
	private IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
	private IPDGeneralInsurancePrice pdGeneralInsurancePrice;
	private IPDGeneralRepairPrice pdGeneralRepairPrice;

	/**
	 * The trailing space lets the queries append "from" directly.
	 */
	private static final String FIELDS = "CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP ";

	public PDContractPriceList()
	{
		TABLENAME = "CONTRACTPRICELIST";
		TABLENAME_ID = "CONTRACTPRICELIST_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into CONTRACTPRICELIST (" +
				"CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CONTRACTPRICELIST set " +
				"CONTRACT_ID = ?, GENERALPRICELIST_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTRACTPRICELIST_ID = ?";
		LOAD = "select " + FIELDS + "from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?";
		REMOVE = "delete from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractPriceList obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// Only create draws a key and writes it back to obj; store keeps obj's ID for the where
		// clause.
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTPRICELIST");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A null reference binds as NUMERIC null so the later indexes stay aligned.
		if (obj.getContract() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContract().getID());
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		// Binding continues at index 6 on create and at index 5 on store, inside
		// StatementPDHelper.executeCreateOrStore.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractPriceList obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractPriceList obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private void readCPL(ResultSet rs, ContractPriceList obj) throws SQLException
	{
		int idx = 1;
		// The key is read first because FIELDS starts with it, and reading it overwrites obj's ID
		// with the stored one.
		obj.setID(rs.getLong(idx++));
		// wasNull is checked after each getLong because a NULL key reads as 0; the reference is
		// then left null instead of pointing at ID 0.
		long id = rs.getLong(idx++);
		obj.setContract(rs.wasNull() ? null : new Contract(id));
		id = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(id));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractPriceList obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readCPL(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The general price list of the contract price list, loaded.
	 */
	@Override
	public void loadDetails(Transaction trans, ContractPriceList obj) throws ServerArchipelException
	{
		// Without a general price list, nothing more is loaded.
		if (obj.getGeneralPriceList() != null)
			pdGeneralPriceList.loadInfo(trans, obj.getGeneralPriceList());
	}

	/**
	 * The row of the contract price list; with flag also its general price list.
	 */
	public void load(Transaction trans, ContractPriceList oldCpl, boolean flag) throws ServerArchipelException
	{
		// The row is always read; the general price list is read only when flag is true.
		loadInfo(trans, oldCpl);
		if (flag)
			loadDetails(trans, oldCpl);
	}

	/**
	 * Builds a new ContractPriceList for each row. On an SQL error ExceptionHandlerServer.handle
	 * runs, and the result set and statement go to DbUtils.close in any case.
	 */
	private ArrayList<ContractPriceList> loadCPLs(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList<ContractPriceList> list = new ArrayList<ContractPriceList>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractPriceList cpl = new ContractPriceList();
				readCPL(rs, cpl);
				list.add(cpl);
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
	 * The contract price lists of the general price list, each with its contract's code.
	 */
	public java.util.ArrayList getAllContractPriceLists(Transaction trans, long generalPriceListID) throws ServerArchipelException
	{
		// Rows come in order of start date, oldest first.
		ArrayList<ContractPriceList> list = loadCPLs(trans, "select " + FIELDS + "from CONTRACTPRICELIST where GENERALPRICELIST_ID = ? order by STARTDATE",
				new Object[] {Long.valueOf(generalPriceListID)});
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// One statement is prepared once and rebound for each contract, rather than prepared
			// for each row.
			stmt = trans.getConnection().prepareStatement("select CODE from CONTRACT where CONTRACT_ID = ?");
			for (ContractPriceList cpl : list)
			{
				// A row without a contract gets no code, and a contract that has no CONTRACT row
				// keeps the code it had.
				if (cpl.getContract() == null)
					continue;
				stmt.setLong(1, cpl.getContract().getID());
				rs = stmt.executeQuery();
				if (rs.next())
					cpl.getContract().setCode(rs.getString(1));
				// Each result set is closed inside the loop and rs is cleared, so the finally
				// block does not close it a second time.
				DbUtils.close(rs);
				rs = null;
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
	 * Whether a price list of a contract linked to the customer prices the product (wash or
	 * rent price).
	 */
	public boolean isProductDefinedInCustomerContract(Transaction trans, long productID, long customerID) throws ServerArchipelException
	{
		// Parameters follow the placeholders: the customer first, then the product ID twice, once
		// for each exists subquery. A price list counts when the product appears among either its
		// wash prices or its rent prices.
		return StatementPDHelper.counts(trans, "select count(*) from CONTRACTPRICELIST CPL, CONTRACTCUSTOMER CC "
				+ "where CC.CONTRACT_ID = CPL.CONTRACT_ID and CC.CUSTOMER_ID = ? "
				+ "and (exists (select 1 from GENERALWASHPRICE GWP where GWP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID and GWP.PRODUCT_ID = ?) "
				+ "or exists (select 1 from GENERALRENTPRICE GRP where GRP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID and GRP.PRODUCT_ID = ?))",
				Long.valueOf(customerID), Long.valueOf(productID), Long.valueOf(productID));
	}

	/**
	 * The persistence delegate of the general prices of the price type.
	 */
	@SuppressWarnings("rawtypes")
	private IPersistenceDelegate getPricePD(int priceType)
	{
		// Types 1 to 5 and 7 to 10 have a delegate; any other value, such as 6 or 0, throws
		// IllegalArgumentException.
		switch (priceType)
		{
			case 1:
				return pdGeneralWashPrice;
			case 2:
				return pdGeneralRentPrice;
			case 3:
				return pdGeneralReplacementPrice;
			case 4:
				return pdGeneralSalesPrice;
			case 5:
				return pdGeneralWeightPrice;
			case 7:
				return pdGeneralEmblemPrice;
			case 8:
				return pdGeneralSpecialChargePrice;
			case 9:
				return pdGeneralInsurancePrice;
			case 10:
				return pdGeneralRepairPrice;
			default:
				throw new IllegalArgumentException("Price type " + priceType);
		}
	}

	/**
	 * The contract's own general price list of the price type (made with the contract's code,
	 * description and period when it has none yet) gets the prices, each inserted, updated or
	 * removed as its flag says ('I', 'U', 'D'). Returns the contract price list.
	 */
	@SuppressWarnings("unchecked")
	public ContractPriceList createOrUpdateGeneralPriceListForContract(Transaction trans, int priceType, Contract contract, ArrayList prices) throws ServerArchipelException
	{
		// Columns are listed in FIELDS order because readCPL reads by position. coalesce treats a
		// missing GENERALLIST as 'N', so only non-general lists match, and the descending sort
		// puts the latest start date first.
		ArrayList<ContractPriceList> list = loadCPLs(trans, "select CPL.CONTRACTPRICELIST_ID, CPL.CONTRACT_ID, CPL.GENERALPRICELIST_ID, CPL.STARTDATE, CPL.ENDDATE, "
				+ "CPL.SYSTEMUSER_ID, CPL.TIMESTAMP from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL where CPL.CONTRACT_ID = ? "
				+ "and GPL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID and GPL.PRICETYPE = ? and coalesce(GPL.GENERALLIST, 'N') = 'N' order by CPL.STARTDATE desc",
				new Object[] {Long.valueOf(contract.getID()), Integer.valueOf(priceType)});
		ContractPriceList cpl;
		if (!list.isEmpty())
		{
			// When several rows match, only the latest-starting one is used, and its general price
			// list is loaded so the caller gets its fields.
			cpl = list.get(0);
			pdGeneralPriceList.loadInfo(trans, cpl.getGeneralPriceList());
		}
		else
		{
			// The general price list is created first so cpl can refer to it when its own row is
			// inserted.
			GeneralPriceList gpl = new GeneralPriceList();
			gpl.setCode(contract.getCode());
			gpl.setDescription(contract.getDescription());
			gpl.setPriceType((short) priceType);
			gpl.setActive(true);
			gpl.setGeneral(false);
			pdGeneralPriceList.create(trans, gpl);
			cpl = new ContractPriceList();
			cpl.setContract(contract);
			cpl.setGeneralPriceList(gpl);
			cpl.setStartDate(contract.getStartDate());
			// An open-ended contract gets ABSUtil.getABSMaxDate() as its end date.
			cpl.setEndDate(contract.getEndDate() != null ? contract.getEndDate() : ABSUtil.getABSMaxDate());
			create(trans, cpl);
		}
		if (prices != null)
		{
			// getPricePD runs only when prices is non-null, so an unknown price type with null
			// prices does not throw here.
			IPersistenceDelegate pd = getPricePD(priceType);
			for (Object o : prices)
			{
				PersistentObject price = (PersistentObject) o;
				// A price that is a GenericPrice is linked to the contract's general price list
				// before it is written; any other price keeps its list.
				if (price instanceof GenericPrice)
					((GenericPrice) price).setGeneralPriceList(cpl.getGeneralPriceList());
				// A flag other than 'I', 'U' or 'D' leaves the price untouched, and 'D' removes by
				// ID alone.
				if (price.getDbFlag() == 'I')
					pd.create(trans, price);
				else if (price.getDbFlag() == 'U')
					pd.store(trans, price);
				else if (price.getDbFlag() == 'D')
					pd.remove(trans, price.getID());
			}
		}
		return cpl;
	}
}
