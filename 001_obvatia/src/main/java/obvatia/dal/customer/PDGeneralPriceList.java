/*
 * Maps GeneralPriceList objects to rows of GENERALPRICELIST and answers the queries around them:
 * contracts, customers, codes and the ratification of prices. createOrStore and loadInfo carry the
 * row by position in the column order of the SQL templates. The list queries first collect keys,
 * close their statement and then load each list through loadInfo. Several methods filter with
 * getCollection, which selects lists by SelectionCriteria, and the ratification methods hand the
 * price table of a price type to StatementPDHelper.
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
import java.util.List;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractPriceList;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralPriceList extends PersistenceDelegate<GeneralPriceList> implements IPDGeneralPriceList
{
	public PDGeneralPriceList()
	{
		TABLENAME = "GENERALPRICELIST";
		TABLENAME_ID = "GENERALPRICELIST_ID";
		CREATE = "insert into GENERALPRICELIST (" +
				"GENERALPRICELIST_ID, USAGE, CODE, DESCRIPTION, PRICEINDEXCODE, CURRENCY_ID, PRICEUPDATELOCKDATE, " +
				"PRICETYPE, ACTIVE, AUTOPRICEUPDATE, USERGROUP_ID, AUTHORISEDUSER_ID, AUTHORISEDTIMESTAMP, " +
				"GENERALLIST, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
		STORE = "update GENERALPRICELIST set " +
				"USAGE = ?, CODE = ?, DESCRIPTION = ?, PRICEINDEXCODE = ?, CURRENCY_ID = ?, PRICEUPDATELOCKDATE = ?, " +
				"PRICETYPE = ?, ACTIVE = ?, AUTOPRICEUPDATE = ?, USERGROUP_ID = ?, AUTHORISEDUSER_ID = ?, " +
				"AUTHORISEDTIMESTAMP = ?, GENERALLIST = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where GENERALPRICELIST_ID = ?";
		LOAD = "select " +
				"USAGE, CODE, DESCRIPTION, PRICEINDEXCODE, CURRENCY_ID, PRICEUPDATELOCKDATE, PRICETYPE, " +
				"ACTIVE, AUTOPRICEUPDATE, USERGROUP_ID, AUTHORISEDUSER_ID, AUTHORISEDTIMESTAMP, GENERALLIST, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from GENERALPRICELIST where GENERALPRICELIST_ID = ?";
		REMOVE = "delete from GENERALPRICELIST where GENERALPRICELIST_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALPRICELIST where GENERALPRICELIST_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, GeneralPriceList obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The key is taken before binding because it is parameter 1 of CREATE, and it is set
			// on the object so the caller and the object agree on it.
			id = getTableNextID(conn, "GENERALPRICELIST");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setInt(idx++, obj.getUsage());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getPriceIndexCode());
		if (obj.getCurrency() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCurrency().getID());
		stmt.setDate(idx++, obj.getPriceUpdateLockDate());
		stmt.setShort(idx++, obj.getPriceType());
		// Boolean flags are kept as the strings Y and N.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.isAutoPriceUpdate() ? "Y" : "N");
		if (obj.getUserGroup() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getUserGroup().getID());
		if (obj.getAuthorisedUser() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getAuthorisedUser().getID());
		stmt.setTimestamp(idx++, obj.getAuthorisedTimestamp());
		stmt.setString(idx++, obj.isGeneral() ? "Y" : "N");
		// On create the key and thirteen values take 1 to 14, so idx is 15 and SYSTEMUSER_ID and
		// TIMESTAMP take 15 and 16, matching getParams(16). On store idx is 14, and the key in the
		// where clause is parameter 16.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GeneralPriceList obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GeneralPriceList obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GeneralPriceList obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setUsage(rs.getInt(idx++));
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			obj.setPriceIndexCode(rs.getString(idx++));
			// getLong gives 0 for SQL NULL, so wasNull, called before the next getter, decides
			// whether the reference is null.
			long currencyID = rs.getLong(idx++);
			obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			obj.setPriceUpdateLockDate(rs.getDate(idx++));
			obj.setPriceType(rs.getShort(idx++));
			// Only exactly Y reads as true; N, any other value and NULL read as false.
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setAutoPriceUpdate("Y".equals(rs.getString(idx++)));
			long userGroupID = rs.getLong(idx++);
			obj.setUserGroup(rs.wasNull() ? null : new UserGroup(userGroupID));
			long authorisedUserID = rs.getLong(idx++);
			obj.setAuthorisedUser(rs.wasNull() ? null : new SysUserProfile(authorisedUserID));
			obj.setAuthorisedTimestamp(rs.getTimestamp(idx++));
			obj.setGeneral("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<GeneralPriceList> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<GeneralPriceList> result = new ArrayList<GeneralPriceList>();
		try
		{
			// The where text is appended as it stands, so callers may put an order by clause after
			// the condition.
			stmt = trans.getConnection().prepareStatement("select GENERALPRICELIST.GENERALPRICELIST_ID from GENERALPRICELIST where " + where);
			// The parameters are bound from index 1 in the order given, with their Java types left
			// to setObject.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Each list is loaded only after the key query's result set and statement are closed.
		for (Long id : ids)
		{
			GeneralPriceList obj = new GeneralPriceList(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	// the tables of general prices; each row belongs to a general price list
	private static final String[] PRICE_TABLES = { "GENERALWASHPRICE", "GENERALRENTPRICE", "GENERALSALESPRICE", "GENERALREPLACEMENTPRICE",
			"GENERALINSURANCEPRICE", "GENERALEMBLEMPRICE", "GENERALREPAIRPRICE", "GENERALSPECIALCHARGEPRICE", "GENERALWEIGHTPRICE" };

	// the general price tables with ratification per price type of the price lists (1 wash, 2 rent, 3 sales, 4 replacement)
	private static final String[] RATIFICATION_TABLES = { null, "GENERALWASHPRICE", "GENERALRENTPRICE", "GENERALSALESPRICE", "GENERALREPLACEMENTPRICE" };

	/**
	 * True when the general price list holds a price (the price type is the list's own).
	 */
	public boolean arePricesDefinedForPriceList(Transaction trans, long generalPriceListID, int priceType) throws ServerArchipelException
	{
		// The tables are checked in turn, and the first that has a row for the list ends the loop
		// with true; false only when none has one.
		for (String table : PRICE_TABLES)
		{
			if (!StatementPDHelper.selectLongs(trans, "select GENERALPRICELIST_ID from " + table + " where GENERALPRICELIST_ID = ?", Long.valueOf(generalPriceListID)).isEmpty())
				return true;
		}
		return false;
	}

	/**
	 * Loads the general price list (code, description, ...) the master account management shows
	 * with the customer's prices.
	 */
	public void fillGenericPriceForMasterAccManagement(Transaction trans, GeneralPriceList generalPriceList, long customerID) throws ServerArchipelException
	{
		// A null list or one with a key of 0 or less is left as it is, with nothing read.
		if (generalPriceList != null && generalPriceList.getID() > 0)
			loadInfo(trans, generalPriceList);
	}

	/**
	 * The active general price lists of the price type that no other contract than the one given
	 * has taken.
	 */
	public ArrayList getAllGeneralPriceListsForContractPriceListCombo(Transaction trans, int priceType, long contractID) throws ServerArchipelException
	{
		// The price type binds to parameter 1 and the contract to parameter 2. The not exists
		// clause drops every list that CONTRACTPRICELIST links to another contract; lists without
		// a link, or linked only to the given contract, stay, ordered by code.
		return loadWhere(trans, "GENERALPRICELIST.PRICETYPE = ? and GENERALPRICELIST.ACTIVE = 'Y' and not exists (select 1 from CONTRACTPRICELIST CPL"
				+ " where CPL.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID and CPL.CONTRACT_ID <> ?) order by GENERALPRICELIST.CODE",
				Integer.valueOf(priceType), Long.valueOf(contractID));
	}

	public ArrayList getCollectionForCombo_MAManagement(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(trans, sc);
	}

	public ArrayList getCollectionForGrid(String visibleColumn, Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		return getCollection(trans, sc);
	}

	/**
	 * The code a new general price list of the price type gets: one more than the highest numeric
	 * code of the lists of that type (1 for the first).
	 */
	public String getMaxNumericCodeForType(Transaction trans, int priceType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long max = 0;
		try
		{
			// All codes of the type are read and compared in Java, as codes that are not numbers
			// must be skipped rather than fail a numeric conversion.
			stmt = trans.getConnection().prepareStatement("select CODE from GENERALPRICELIST where PRICETYPE = ?");
			stmt.setInt(1, priceType);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				String code = rs.getString(1);
				// Only codes of 1 to 18 digits after trimming count, so parseLong never overflows
				// and max + 1 stays within a long. For codes "7", " 12 " and "A3" the maximum is
				// 12 and the result "13"; with no numeric code it is "1".
				if (code != null && code.trim().matches("[0-9]{1,18}"))
					max = Math.max(max, Long.parseLong(code.trim()));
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
		return String.valueOf(max + 1);
	}

	/**
	 * The price index codes of the general price lists that the criteria select, once each.
	 */
	public ArrayList getPriceIndexCodes(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<String> codes = new ArrayList<String>();
		for (Object o : getCollection(trans, sc))
		{
			String code = ((GeneralPriceList) o).getPriceIndexCode();
			// Codes keep the order of their first appearance; null codes are skipped and repeats
			// are dropped by the linear contains check.
			if (code != null && !codes.contains(code))
				codes.add(code);
		}
		return codes;
	}

	/**
	 * True when a general price list linked to the customer has a volume price for the product
	 * and size.
	 */
	public boolean hasGeneralPriceListWithVolumePricing(Transaction trans, long customerID, long productID, long sizeID) throws ServerArchipelException
	{
		// nvl makes a missing volume price count as 0, so only lists with a non-zero volume price
		// for the customer, product and size give true.
		return !StatementPDHelper.selectLongs(trans, "select GSP.GENERALPRICELIST_ID from GENERALSALESPRICE GSP, PRICELISTPERCUSTOMER PLC"
				+ " where GSP.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID and PLC.CUSTOMER_ID = ? and GSP.PRODUCT_ID = ? and GSP.SIZEDEFINITION_ID = ?"
				+ " and nvl(GSP.VOLUMEPRICE, 0) <> 0", Long.valueOf(customerID), Long.valueOf(productID), Long.valueOf(sizeID)).isEmpty();
	}

	/**
	 * The contract price list ends on the end date; with putEndDateOnCustomerPriceList the links
	 * of the customers to the general price list end then too.
	 */
	public void inactivateContractPriceList(Transaction trans, long cplID, long contractID, long generalPriceListID, Date endDate,
			boolean putEndDateOnCustomerPriceList) throws ServerArchipelException
	{
		// The contract key is in the where clause as well, so a contract price list key of another
		// contract changes no row.
		StatementPDHelper.update(trans, "update CONTRACTPRICELIST set ENDDATE = ? where CONTRACTPRICELIST_ID = ? and CONTRACT_ID = ?", endDate, Long.valueOf(cplID),
				Long.valueOf(contractID));
		// Only links that would stay active after the end date are cut back to it; links ending
		// earlier keep their date, and a NULL DATEINACTIVE fails the comparison and is left as it
		// is.
		if (putEndDateOnCustomerPriceList)
			StatementPDHelper.update(trans, "update PRICELISTPERCUSTOMER set DATEINACTIVE = ? where GENERALPRICELIST_ID = ? and DATEINACTIVE > ?", endDate,
					Long.valueOf(generalPriceListID), endDate);
	}

	/**
	 * The general price lists of the contract (that the criteria select), each with its contract
	 * price list (key, start and end date).
	 */
	public ArrayList loadBothPricelists(Transaction trans, SelectionCriteria sc, long contractID) throws ServerArchipelException
	{
		ArrayList<GeneralPriceList> result = new ArrayList<GeneralPriceList>();
		// The criteria pick the lists first; the contract's rows below then keep only lists among
		// them, ordered by the contract start date.
		ArrayList selected = getCollection(trans, sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select CONTRACTPRICELIST_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE from CONTRACTPRICELIST"
					+ " where CONTRACT_ID = ? order by STARTDATE");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				GeneralPriceList gpl = new GeneralPriceList(rs.getLong(2));
				// The lookup goes through equals of a list built from the key alone, and rows
				// whose list the criteria did not select are skipped.
				int idx = selected.indexOf(gpl);
				if (idx < 0)
					continue;
				// The loaded list from the selection replaces the key-only one, so the result
				// carries its full data along with the contract price list.
				gpl = (GeneralPriceList) selected.get(idx);
				ContractPriceList cpl = new ContractPriceList(rs.getLong(1));
				cpl.setContract(new Contract(contractID));
				cpl.setGeneralPriceList(gpl);
				cpl.setStartDate(rs.getDate(3));
				cpl.setEndDate(rs.getDate(4));
				gpl.setContractPriceList(cpl);
				result.add(gpl);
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
		return result;
	}

	/**
	 * The customers' links (selected by the criteria on PRICELISTPERCUSTOMER) to general price
	 * lists in another currency than the customer's: lists the customer may not have.
	 */
	public ArrayList notAllowedPriceListsDefined(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		return notAllowedPriceListsDefined(trans, sc, false);
	}

	public ArrayList notAllowedPriceListsDefined(Transaction trans, SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException
	{
		ArrayList<GeneralPriceList> result = new ArrayList<GeneralPriceList>();
		// A list counts when its currency differs from that of a customer linked to it; distinct
		// returns each such list once, however many customers are linked.
		String sql = "select distinct GPL.GENERALPRICELIST_ID from PRICELISTPERCUSTOMER PLC, GENERALPRICELIST GPL, CUSTOMER C"
				+ " where PLC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID and PLC.CUSTOMER_ID = C.CUSTOMER_ID and GPL.CURRENCY_ID <> C.CURRENCY_ID";
		// With this flag only links whose DATEINACTIVE is today or later count; today is a
		// java.sql.Date made from the current time.
		if (isForCurrentCustomerOnly)
			sql += " and PLC.DATEINACTIVE >= ?";
		ArrayList<Long> ids = isForCurrentCustomerOnly ? StatementPDHelper.selectLongs(trans, sql, new Date(System.currentTimeMillis())) : StatementPDHelper.selectLongs(trans, sql);
		// Without criteria every list found is kept; with criteria only those also in
		// getCollection's result, tested through contains, so the rest are never loaded.
		ArrayList selected = sc == null ? null : getCollection(trans, sc);
		for (Long id : ids)
		{
			GeneralPriceList gpl = new GeneralPriceList(id.longValue());
			if (selected != null && !selected.contains(gpl))
				continue;
			loadInfo(trans, gpl);
			result.add(gpl);
		}
		return result;
	}

	private static String ratificationTable(int priceType)
	{
		// Index 0 of RATIFICATION_TABLES is null so that a price type indexes its table directly;
		// for example type 3 gives GENERALSALESPRICE, while 0, 5 or a negative type give null.
		return (priceType > 0 && priceType < RATIFICATION_TABLES.length) ? RATIFICATION_TABLES[priceType] : null;
	}

	/**
	 * The prices of the general price list of the price type that wait for ratification (no
	 * ratification user yet).
	 */
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(Transaction trans, int priceType, long generalPriceListID, long currencyID)
			throws ServerArchipelException
	{
		String table = ratificationTable(priceType);
		// A price type without a ratification table yields an empty list and no query.
		if (table == null)
			return new ArrayList<DTOPriceRatification>();
		return StatementPDHelper.pricesForRatification(trans, table, " GENERALPRICELIST GPL where A.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID and GPL.GENERALPRICELIST_ID = ?"
				+ " and nvl(GPL.CURRENCY_ID, ?) = ?", generalPriceListID, currencyID);
	}

	/**
	 * The prices are ratified by the user of the session, now.
	 */
	public void confirmRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// The ratifying user is the system user profile of the current session.
		StatementPDHelper.confirmRatification(trans, prices, getSession().getSysUserProfile().getID());
	}

	/**
	 * The prices that are not ratified are removed.
	 */
	public void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		StatementPDHelper.deleteForRatification(trans, prices);
	}
}
