/*
 * Maps countries to COUNTRY, keeping per-language descriptions in COUNTRY_DESC through a
 * DescriptionObjectPDHelper, and looks up countries by stockroom, by customer and by whether they
 * define tax. create and store bind the columns and then write the descriptions; loadInfo reads
 * both back, and the before-remove hook deletes the descriptions first. All lookups go through
 * loadWhere, which gathers matching keys and then fills each country with loadInfo. The
 * taxable-country methods chain: the per-country lookup can fall back to the lowest-keyed country
 * whose DEFINETAX is Y.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.PhoneFaxDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCountry extends PersistenceDelegate<Country> implements IPDCountry
{
	// the descriptions per language of the rows, in COUNTRY_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("COUNTRY_DESC");

	public PDCountry()
	{
		TABLENAME = "COUNTRY";
		TABLENAME_ID = "COUNTRY_ID";
		// CREATE's eight placeholders are the key, then five data columns in STORE's order, then
		// SYSTEMUSER_ID and TIMESTAMP.
		CREATE = "insert into COUNTRY (" +
				"COUNTRY_ID, DEFAULTCURRENCY_ID, CODE, DESCRIPTION, DEFINETAX, JOURNALCODE, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update COUNTRY set " +
				"DEFAULTCURRENCY_ID = ?, CODE = ?, DESCRIPTION = ?, DEFINETAX = ?, JOURNALCODE = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where COUNTRY_ID = ?";
		LOAD = "select " +
				"DEFAULTCURRENCY_ID, CODE, DESCRIPTION, DEFINETAX, JOURNALCODE, SYSTEMUSER_ID, TIMESTAMP " +
				"from COUNTRY where COUNTRY_ID = ?";
		REMOVE = "delete from COUNTRY where COUNTRY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COUNTRY where COUNTRY_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Country obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the key is 1 and JOURNALCODE 6, so idx 7 reaches SYSTEMUSER_ID. On store
		// JOURNALCODE is 5 and idx is 6, with TIMESTAMP at 7 and the key at 8.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "COUNTRY");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing default currency is bound as SQL NULL, and loadInfo maps it back to null
		// through wasNull.
		if (obj.getDefaultCurrency() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getDefaultCurrency().getID());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// DEFINETAX holds Y or N; the tax lookups below select on DEFINETAX = 'Y'.
		stmt.setString(idx++, obj.isDefineTax() ? "Y" : "N");
		stmt.setString(idx++, obj.getJournalCode());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Country obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Country obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Country obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong gives 0 for NULL, so wasNull is tested at once to tell a missing currency
			// from key 0.
			long defaultCurrencyID = rs.getLong(idx++);
			obj.setDefaultCurrency(rs.wasNull() ? null : new Currency(defaultCurrencyID));
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			obj.setDefineTax("Y".equals(rs.getString(idx++)));
			obj.setJournalCode(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// Descriptions are loaded after the row's columns, under the same key.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Deletes the country's description rows, by COUNTRY_ID, before the country row itself
			// is removed.
			stmt = trans.getConnection().prepareStatement("delete from COUNTRY_DESC where COUNTRY_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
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

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<Country> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Country> result = new ArrayList<Country>();
		try
		{
			// The where text is appended as given, so a caller that wants an order puts the order
			// by clause inside it. The params bind to its placeholders in order, starting at 1,
			// through setObject.
			stmt = trans.getConnection().prepareStatement("select COUNTRY.COUNTRY_ID from COUNTRY where " + where);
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
		// Keys are gathered and the result set and statement closed before any loadInfo runs, so
		// this method never has two queries open at once. Each country then costs one more load.
		for (Long id : ids)
		{
			Country obj = new Country(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	public Country getCountryForStockroom(Transaction trans, long stockroomID) throws ServerArchipelException
	{
		// An unknown stockroom, or one without a country, leaves the subquery without a value, so
		// no country matches and the result is null.
		ArrayList<Country> al = loadWhere(trans, "COUNTRY.COUNTRY_ID = (select STOCKROOM.COUNTRY_ID from STOCKROOM where STOCKROOM.STOCKROOM_ID = ?)",
				Long.valueOf(stockroomID));
		return al.isEmpty() ? null : al.get(0);
	}

	public Country getCountryOfCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Null when the customer is unknown or has no country.
		ArrayList<Country> al = loadWhere(trans, "COUNTRY.COUNTRY_ID = (select CUSTOMER.COUNTRY_ID from CUSTOMER where CUSTOMER.CUSTOMER_ID = ?)",
				Long.valueOf(customerID));
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The country whose tax rules apply by default (the one marked to define the tax).
	 */
	public Country getTaxableCountry(Transaction trans) throws ServerArchipelException
	{
		// For example, countries 4 and 2 that both have DEFINETAX Y give country 2, the lowest
		// key. If no country has Y, the result is null.
		ArrayList<Country> al = loadWhere(trans, "COUNTRY.DEFINETAX = 'Y' order by COUNTRY.COUNTRY_ID");
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The country when it defines its own tax, else (unless onlyOwnTax) the default taxable one.
	 */
	public Country getTaxableCountry(Transaction trans, long countryID, boolean orDefault) throws ServerArchipelException
	{
		// For example, country 7 with DEFINETAX N finds nothing here, so orDefault true returns
		// the default taxable country and false returns null.
		ArrayList<Country> al = loadWhere(trans, "COUNTRY.COUNTRY_ID = ? and COUNTRY.DEFINETAX = 'Y'", Long.valueOf(countryID));
		if (!al.isEmpty())
			return al.get(0);
		return orDefault ? getTaxableCountry(trans) : null;
	}

	/**
	 * The taxable country of the customer's country, else the default taxable one.
	 */
	public Country getTaxableCountryOfCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// A customer without a country skips the per-country check and goes straight to the
		// default taxable country.
		Country country = getCountryOfCustomer(trans, customerID);
		if (country == null)
			return getTaxableCountry(trans);
		return getTaxableCountry(trans, country.getID(), true);
	}

	/**
	 * The number of countries that define their own tax.
	 */
	public static int getNumberOfTaxableCountries(Transaction trans) throws ServerArchipelException
	{
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try
		{
			// count(*) returns one row; the 0 is used only if the result set is empty.
			stmt = trans.getConnection().prepareStatement("select count(*) from COUNTRY where DEFINETAX = 'Y'");
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (java.sql.SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The phone and fax masks defined for the country, the first defined first.
	 */
	public ArrayList getDefaultPhoneFaxDefinition(Transaction trans, long countryID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows come in key order, so the lowest PHONEFAXDEFINITION_ID is first. An unknown
			// country gives an empty list.
			stmt = trans.getConnection().prepareStatement("select PHONEFAXDEFINITION_ID, NATIONALPHONENOMASK, INTERNATIONALPHONEMASK, SYSTEMUSER_ID, TIMESTAMP "
					+ "from PHONEFAXDEFINITION where COUNTRY_ID = ? order by PHONEFAXDEFINITION_ID");
			stmt.setLong(1, countryID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PhoneFaxDefinition pfd = new PhoneFaxDefinition(rs.getLong(1));
				pfd.setNationalPhoneNoMask(rs.getString(2));
				pfd.setInternationalPhoneMask(rs.getString(3));
				pfd.setSystemUserID(rs.getLong(4));
				pfd.setTimestamp(rs.getTimestamp(5));
				result.add(pfd);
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
}
