package dbfunctions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.time.Duration;
import java.util.Locale;

/**
 * Stands in for built-in functions of the Oracle server that H2 lacks, for the H2 stand-in
 * (db/01-core-schema.sql registers them with CREATE ALIAS):
 * NLSSORT(text, 'NLS_SORT=...') the sort key of a text (BINARY_AI: without case and accents,
 * BINARY_CI: without case, else the text itself), NUMTODSINTERVAL(n, unit) an interval of n
 * days, hours, minutes or seconds, SYS_CONTEXT('USERENV', name) what the database knows of the
 * session, EMPTY_BLOB() a BLOB of no bytes and TO_NUMBER(text) the number a text holds (both registered in
 * db/zz-functions.sql),
 * DBMS_SESSION.SET_IDENTIFIER and DBMS_APPLICATION_INFO.SET_MODULE / SET_CLIENT_INFO, which label
 * the session (kept in session variables, read back through SYS_CONTEXT).
 */
public class BuiltIns
{
	/**
	 * Oracle's NLSSORT returns a RAW binary sort key; this stub returns text instead: lower-cased
	 * for sort names ending in _CI, also without accents for _AI, and unchanged for any other
	 * sort.
	 */
	public static String nlssort(String text, String nlsParameter)
	{
		if (text == null)
			return null;
		String sort = (nlsParameter == null) ? "" : nlsParameter.toUpperCase(Locale.ROOT);
		if (sort.endsWith("_AI"))
			return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
		if (sort.endsWith("_CI"))
			return text.toLowerCase(Locale.ROOT);
		return text;
	}

	public static java.sql.Blob emptyBlob(Connection conn) throws SQLException
	{
		return conn.createBlob();
	}

	public static java.math.BigDecimal toNumber(String text) throws SQLException
	{
		if (text == null || text.trim().length() == 0)
			return null;
		try
		{
			return new java.math.BigDecimal(text.trim());
		}
		catch (NumberFormatException e)
		{
			throw new SQLException("ORA-01722: invalid number", "22018", 1722);
		}
	}

	public static Duration numToDsInterval(Double n, String unit) throws SQLException
	{
		if (n == null || unit == null)
			return null;
		double seconds;
		switch (unit.trim().toUpperCase(Locale.ROOT))
		{
		case "DAY":
			seconds = n * 86400;
			break;
		case "HOUR":
			seconds = n * 3600;
			break;
		case "MINUTE":
			seconds = n * 60;
			break;
		case "SECOND":
			seconds = n;
			break;
		default:
			throw new SQLException("ORA-01760: illegal argument for function", "22023", 1760);
		}
		return Duration.ofNanos(Math.round(seconds * 1e9));
	}

	public static void setIdentifier(Connection conn, String identifier) throws SQLException
	{
		setSessionLabel(conn, "CLIENT_IDENTIFIER", identifier);
	}

	public static void setModule(Connection conn, String module, String action) throws SQLException
	{
		setSessionLabel(conn, "MODULE", module);
		setSessionLabel(conn, "ACTION", action);
	}

	public static void setClientInfo(Connection conn, String info) throws SQLException
	{
		setSessionLabel(conn, "CLIENT_INFO", info);
	}

	private static void setSessionLabel(Connection conn, String name, String value) throws SQLException
	{
		try (java.sql.PreparedStatement ps = conn.prepareStatement("set @" + name + " = ?"))
		{
			ps.setString(1, value);
			ps.execute();
		}
	}

	public static String sysContext(Connection conn, String namespace, String parameter) throws SQLException
	{
		// Oracle knows many more USERENV parameters and gives SID and SESSIONID different values;
		// this stub throws ORA-02003 for all but the parameters below, and it answers both SID and
		// SESSIONID with the one H2 session id.
		if (!"USERENV".equalsIgnoreCase(namespace) || parameter == null)
			throw new SQLException("ORA-02003: invalid USERENV parameter", "22023", 2003);
		String sql;
		switch (parameter.toUpperCase(Locale.ROOT))
		{
		case "SID":
		case "SESSIONID":
			sql = "select SESSION_ID()";
			break;
		case "SESSION_USER":
		case "CURRENT_USER":
			sql = "select CURRENT_USER";
			break;
		case "CURRENT_SCHEMA":
			sql = "select CURRENT_SCHEMA";
			break;
		case "DB_NAME":
			sql = "select CURRENT_CATALOG";
			break;
		case "CLIENT_IDENTIFIER":
		case "MODULE":
		case "ACTION":
		case "CLIENT_INFO":
			sql = "select cast(@" + parameter.toUpperCase(Locale.ROOT) + " as varchar)";
			break;
		default:
			throw new SQLException("ORA-02003: invalid USERENV parameter", "22023", 2003);
		}
		try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql))
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
