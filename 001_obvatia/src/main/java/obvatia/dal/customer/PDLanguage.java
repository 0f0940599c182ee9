/*
 * Maps Language objects to LANGUAGES rows with create, store and load bindings, and adds lookups
 * by key, by code and by customer. The lookups by code and by customer go through loadWhere, which
 * collects the matching keys first and then loads each row with loadInfo. Lookups by key are
 * cached in memory: after its first read, getLanguageCode serves a language from the cache until
 * reset() empties it, so changes in the table are not seen before then. getDBColumnByPropertyName
 * maps property names to qualified column names.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDLanguage extends PersistenceDelegate<Language> implements IPDLanguage
{
	public PDLanguage()
	{
		TABLENAME = "LANGUAGES";
		TABLENAME_ID = "LANGUAGE_ID";
		CREATE = "insert into LANGUAGES (" +
				"LANGUAGE_ID, CODE, TRANSLATEDESCRIPTION, DESCRIPTION, LEGACYLANGUAGECODE, USEFORSYSTEMUSER, " +
				"REGULAREXPRESSIONALPHANUMERIC, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update LANGUAGES set " +
				"CODE = ?, TRANSLATEDESCRIPTION = ?, DESCRIPTION = ?, LEGACYLANGUAGECODE = ?, USEFORSYSTEMUSER = ?, " +
				"REGULAREXPRESSIONALPHANUMERIC = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where LANGUAGE_ID = ?";
		LOAD = "select " +
				"CODE, TRANSLATEDESCRIPTION, DESCRIPTION, LEGACYLANGUAGECODE, USEFORSYSTEMUSER, REGULAREXPRESSIONALPHANUMERIC, " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from LANGUAGES where LANGUAGE_ID = ?";
		REMOVE = "delete from LANGUAGES where LANGUAGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LANGUAGES where LANGUAGE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Language obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create, the key is 1 and the six values are 2 to 7, so idx reaches 8 for
		// SYSTEMUSER_ID and TIMESTAMP of the nine placeholders. On store, the values are 1 to 6,
		// idx reaches 7, and the key is bound last at 9.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "LANGUAGES");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// Both flags are stored as Y or N, and loadInfo reads only Y as true.
		stmt.setString(idx++, obj.isTranslateDescription() ? "Y" : "N");
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getLegacyLanguageCode());
		stmt.setString(idx++, obj.isUseForSystemUser() ? "Y" : "N");
		stmt.setString(idx++, obj.getRegularExpressionAlphaNumeric());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Language obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Language obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Language obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setTranslateDescription("Y".equals(rs.getString(idx++)));
			obj.setDescription(rs.getString(idx++));
			obj.setLegacyLanguageCode(rs.getString(idx++));
			obj.setUseForSystemUser("Y".equals(rs.getString(idx++)));
			obj.setRegularExpressionAlphaNumeric(rs.getString(idx++));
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
	private ArrayList<Language> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Language> result = new ArrayList<Language>();
		try
		{
			// The where text goes into the SQL as given, and params are bound with setObject from
			// position 1 in the order given, so their count must match the placeholders of the
			// text.
			stmt = trans.getConnection().prepareStatement("select LANGUAGES.LANGUAGE_ID from LANGUAGES where " + where);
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
		for (Long id : ids)
		{
			Language obj = new Language(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	// languages already read, by key; reset() empties it
	private final HashMap<Long, Language> cache = new HashMap<Long, Language>();

	/**
	 * The language with its code.
	 */
	public Language getLanguageCode(Transaction trans, long languageID) throws ServerArchipelException
	{
		// The lock guards only the map: the lookup and the put each run under it, while the row is
		// loaded outside it.
		synchronized (cache)
		{
			Language cached = cache.get(Long.valueOf(languageID));
			if (cached != null)
				return cached;
		}
		// A key with no cached entry is loaded and put into the cache. Callers receive the cached
		// object itself, so a change made to it shows in later calls until reset.
		Language language = new Language(languageID);
		loadInfo(trans, language);
		synchronized (cache)
		{
			cache.put(Long.valueOf(languageID), language);
		}
		return language;
	}

	public Language getLanguageForCode(Transaction trans, String code) throws ServerArchipelException
	{
		// If several rows share the code, the first one returned is used; the query has no order
		// by, so the database decides which. No matching row gives null.
		ArrayList<Language> al = loadWhere(trans, "LANGUAGES.CODE = ?", code);
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The language of the customer's documents.
	 */
	public Language getLanguageForCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Returns null when the customer has no row or its LANGUAGE_ID is NULL, since the equality
		// then matches no language.
		ArrayList<Language> al = loadWhere(trans, "LANGUAGES.LANGUAGE_ID = (select CUSTOMER.LANGUAGE_ID from CUSTOMER where CUSTOMER.CUSTOMER_ID = ?)",
				Long.valueOf(customerID));
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * Forgets the languages read so far.
	 */
	public void reset()
	{
		synchronized (cache)
		{
			cache.clear();
		}
	}

	/**
	 * The column of the LANGUAGES table that holds a language property (the name in upper case).
	 */
	public static String getDBColumnByPropertyName(String property)
	{
		// Matching is exact and case-sensitive. For example, "code" throws
		// IllegalArgumentException, and a null property throws NullPointerException at the first
		// equals.
		if (property.equals("LANGUAGE_ID")) return "LANGUAGES.LANGUAGE_ID";
		if (property.equals("CODE")) return "LANGUAGES.CODE";
		if (property.equals("DESCRIPTION")) return "LANGUAGES.DESCRIPTION";
		if (property.equals("LEGACYLANGUAGECODE")) return "LANGUAGES.LEGACYLANGUAGECODE";
		if (property.equals("TRANSLATEDESCRIPTION")) return "LANGUAGES.TRANSLATEDESCRIPTION";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
}
