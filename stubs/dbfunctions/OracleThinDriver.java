package dbfunctions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the database stand-in (H2 in Oracle mode served over TCP, see
 * obvatia.dal.database.DatabaseServer): a JDBC driver for the Oracle thin URLs that the report
 * server builds from its settings (crystalclear.properties names it as oracle.driver),
 *   jdbc:oracle:thin:@host:port:sid            user and password from the connection properties
 *   jdbc:oracle:thin:user/password@host:port:sid
 * Each opens the H2 database sid of the TCP server at host:port in Oracle mode, with the URL
 * options of the server's DBThinUrl.
 *
 * DriverManager asks its drivers in the order they were registered, and Oracle's own driver (on
 * the class path too) takes the same URLs: this driver puts itself before every driver that
 * takes them.
 *
 * Oracle takes table-qualified columns in the column list of an INSERT (INSERT INTO T (A, T.B)),
 * and the keyword CASE as the name of a column (... END CASE, ...); H2 takes neither: the
 * connections hand H2 such statements with the columns unqualified and the name quoted. An
 * anonymous PL/SQL block that only calls procedures (BEGIN A(?); B(?, ?); END;) goes to H2 as one
 * select of those calls, in the same order, so its parameters keep their numbers. A date truncated
 * to a unit of a format model (TRUNC(X, 'MI')) goes to H2 as DATE_TRUNC of that unit. Oracle takes
 * FOR UPDATE [OF ...] [NOWAIT] before the ORDER BY of a select as well; H2 gets it after. Oracle
 * calls a function of no arguments without parentheses (GETABSMAXDATE); H2 gets the parentheses.
 * Oracle takes a comparison operator split by blanks (X < = Y); H2 gets it joined.
 * Oracle takes one function call as the list of an IN (X IN COALESCE(...)); H2 gets it in parentheses.
 * Oracle takes YEAR, MONTH and DAY as the alias of an expression without AS (MIN(X) YEAR), where H2
 * reads an interval: H2 gets the AS.
 * Oracle's driver runs a statement that is no query through executeQuery too (and answers no rows); H2
 * refuses it before it runs: the connections then run it with execute and answer an empty result set.
 * A parameter in day arithmetic, whose type H2 would take from the number (D >= ? - 7 with D a date
 * or TRUNC(...); SYSDATE - ?), goes to H2 cast: to a timestamp beside a date, to a number after SYSDATE.
 */
public class OracleThinDriver implements Driver
{
	private static final String PREFIX = "jdbc:oracle:thin:";

	private static final String H2_OPTIONS = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=MONTH,DAY,YEAR,VALUE,IF";

	private static final Pattern INSERT_COLUMNS = Pattern.compile("(?is)^(\\s*INSERT\\s+INTO\\s+[\\w.\"]+\\s*\\()([^)]*)");

	private static final Pattern QUALIFIED_COLUMN = Pattern.compile("\\b\\w+\\s*\\.\\s*(\\w+)");

	/** An anonymous block that only calls procedures: BEGIN a(?); b(?, ?); END; */
	private static final Pattern CALLS_BLOCK = Pattern.compile("(?is)^\\s*BEGIN\\s+((?:[\\w.]+\\s*\\([^;]*\\)\\s*;\\s*)+)END\\s*;\\s*$");

	private static final Pattern CASE_AS_NAME = Pattern.compile("(?i)\\bend(\\s+)case\\b");

	/** Oracle's TRUNC of a date to the unit of a format model: trunc(x, 'MI'); H2's TRUNC takes no format. */
	private static final Pattern TRUNC_TO_UNIT = Pattern.compile("(?i)\\btrunc\\s*\\(\\s*([\\w.]+)\\s*,\\s*'(MI|HH24|HH|DD|MM|Q|Y|YYYY)'\\s*\\)");

	/** A lock clause before the closing ORDER BY: ... for update of x nowait order by y */
	private static final Pattern LOCK_BEFORE_ORDER = Pattern.compile("(?is)(\\s+for\\s+update(?:\\s+of\\s+[\\w.]+(?:\\s*,\\s*[\\w.]+)*)?(?:\\s+nowait)?)\\s+(order\\s+by\\s[^;]*?)\\s*$");

	/** A schema function of no arguments named without parentheses, as Oracle allows: getABSMaxDate */
	private static final Pattern CALL_WITHOUT_PARENTHESES = Pattern.compile("(?i)(?<![\\w.$\"])(getabsmaxdate)\\b(?!\\s*\\()");

	/** A comparison operator split by blanks, which Oracle's parser takes: x < = y */
	private static final Pattern SPLIT_OPERATOR = Pattern.compile("([<>])[ \\t]+=(?![=>])");

	/** A function call as the whole list of an IN, as Oracle takes it: x in coalesce(...) */
	private static final Pattern IN_CALL = Pattern.compile("(?i)\\bin\\s+(?=(?:coalesce|nvl)\\s*\\()");

	/** YEAR, MONTH or DAY as the alias of a bracketed expression without AS: min(x) year, ... (H2 reads an interval) */
	private static final Pattern UNIT_AS_ALIAS = Pattern.compile("(?i)\\)(\\s+)(year|month|day)\\b(?=\\s*(?:,|from\\b|$))");

	/** A date (a ...DATE or ...TIMESTAMP column, or TRUNC(x)) compared with a parameter less or plus days: d >= ? - 7 */
	private static final Pattern DATE_PARAM_DAYS = Pattern.compile("(?i)((?:\\btrunc\\s*\\(\\s*[\\w.]+\\s*\\)|\\b[\\w.]*(?:date|timestamp))\\s*(?:>=|<=|<>|!=|=|<|>)\\s*)\\?(\\s*[-+]\\s*\\d)");

	/** Days given by a parameter taken from or added to the current date: sysdate - ?, sysdate - (?) */
	private static final Pattern SYSDATE_PARAM_DAYS = Pattern.compile("(?i)\\b(sysdate|systimestamp)(\\s*[-+]\\s*)(?:\\(\\s*\\?\\s*\\)|\\?)");

	/** The default fetch size (row prefetch) of Oracle's driver. */
	private static final int ORACLE_FETCH_SIZE = 10;

	private static final OracleThinDriver INSTANCE = new OracleThinDriver();

	static
	{
		try
		{
			List<Driver> before = new ArrayList<Driver>();
			for (Driver d : Collections.list(DriverManager.getDrivers()))
			{
				if (!(d instanceof OracleThinDriver) && d.acceptsURL(PREFIX + "@localhost:1521:sid"))
					before.add(d);
			}
			for (Driver d : before)
				DriverManager.deregisterDriver(d);
			DriverManager.registerDriver(INSTANCE);
			for (Driver d : before)
				DriverManager.registerDriver(d);
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX) && url.indexOf('@') > 0;
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		String credentials = url.substring(PREFIX.length(), url.indexOf('@'));
		String[] address = url.substring(url.indexOf('@') + 1).split(":");
		if (address.length != 3)
			throw new SQLException("Not an Oracle thin URL host:port:sid: " + url);
		Properties props = new Properties();
		if (info != null)
			props.putAll(info);
		if (credentials.length() > 0)
		{
			int slash = credentials.indexOf('/');
			props.setProperty("user", slash < 0 ? credentials : credentials.substring(0, slash));
			if (slash >= 0)
				props.setProperty("password", credentials.substring(slash + 1));
		}
		String h2Url = "jdbc:h2:tcp://" + address[0] + ":" + address[1] + "/" + address[2] + H2_OPTIONS;
		return (Connection) withOracleSyntax(org.h2.Driver.load().connect(h2Url, props), Connection.class, ORACLE_FETCH_SIZE);
	}

	/**
	 * The connection, or a statement or result set it creates, with every SQL text it is handed put
	 * in H2's terms. Statements and result sets report their fetch size as Oracle's driver does: 10
	 * rows (its default) unless set, a result set that of its statement (H2 reports
	 * Integer.MAX_VALUE for a scrollable result set).
	 */
	private static Object withOracleSyntax(Object target, Class<?> type, int initialFetchSize)
	{
		int[] fetchSize = { initialFetchSize };
		return Proxy.newProxyInstance(OracleThinDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			if (args != null && args.length > 0 && args[0] instanceof String && method.getDeclaringClass() != Object.class && type != ResultSet.class)
				args[0] = toH2((String) args[0]);
			if (method.getName().equals("getFetchSize") && type != Connection.class)
				return fetchSize[0];
			Object result;
			try
			{
				result = invoke(target, method, args);
			}
			catch (SQLException e)
			{
				// Oracle's driver runs an update or a delete given to executeQuery as well, with an empty result
				if (!method.getName().equals("executeQuery") || e.getErrorCode() != 90002)
					throw e;
				if (args == null || args.length == 0)
					((java.sql.PreparedStatement) target).execute();
				else
					((Statement) target).execute((String) args[0]);
				result = new org.h2.tools.SimpleResultSet();
			}
			if (method.getName().equals("setFetchSize") && type != Connection.class)
				fetchSize[0] = (Integer) args[0] == 0 ? ORACLE_FETCH_SIZE : (Integer) args[0];
			Class<?> returned = method.getReturnType();
			if (result != null && (Statement.class.isAssignableFrom(returned) && type == Connection.class || returned == ResultSet.class && type != ResultSet.class))
				return withOracleSyntax(result, returned, fetchSize[0]);
			return result;
		});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}

	private static String toH2(String sql)
	{
		sql = CASE_AS_NAME.matcher(sql).replaceAll("end$1\"CASE\"");
		Matcher trunc = TRUNC_TO_UNIT.matcher(sql);
		StringBuffer truncated = new StringBuffer();
		while (trunc.find())
		{
			String format = trunc.group(2).toUpperCase();
			String unit = format.equals("MI") ? "MINUTE" : format.startsWith("HH") ? "HOUR" : format.equals("DD") ? "DAY"
					: format.equals("MM") ? "MONTH" : format.equals("Q") ? "QUARTER" : "YEAR";
			trunc.appendReplacement(truncated, "DATE_TRUNC('" + unit + "', " + Matcher.quoteReplacement(trunc.group(1)) + ")");
		}
		sql = trunc.appendTail(truncated).toString();
		sql = LOCK_BEFORE_ORDER.matcher(sql).replaceFirst(" $2$1");
		if (!sql.trim().regionMatches(true, 0, "CREATE", 0, 6))
			sql = CALL_WITHOUT_PARENTHESES.matcher(sql).replaceAll("$1()");
		sql = SPLIT_OPERATOR.matcher(sql).replaceAll("$1=");
		sql = inListOfCall(sql);
		sql = UNIT_AS_ALIAS.matcher(sql).replaceAll(")$1AS $2");
		sql = DATE_PARAM_DAYS.matcher(sql).replaceAll("$1CAST(? AS TIMESTAMP)$2");
		sql = SYSDATE_PARAM_DAYS.matcher(sql).replaceAll("$1$2CAST(? AS NUMBER)");
		Matcher calls = CALLS_BLOCK.matcher(sql);
		if (calls.matches())
			return "select " + calls.group(1).trim().replaceAll(";\\s*$", "").replaceAll(";\\s*", ", ");
		Matcher m = INSERT_COLUMNS.matcher(sql);
		if (!m.find())
			return sql;
		return m.group(1) + QUALIFIED_COLUMN.matcher(m.group(2)).replaceAll("$1") + sql.substring(m.end());
	}

	/** Each IN whose list is one function call gets the call in parentheses: x in (coalesce(...)). */
	private static String inListOfCall(String sql)
	{
		Matcher m = IN_CALL.matcher(sql);
		StringBuilder sb = new StringBuilder();
		int from = 0;
		while (m.find(from))
		{
			int depth = 0;
			int i = sql.indexOf('(', m.end());
			for (; i < sql.length(); i++)
			{
				if (sql.charAt(i) == '(')
					depth++;
				else if (sql.charAt(i) == ')' && --depth == 0)
					break;
			}
			if (i >= sql.length())
				break;
			sb.append(sql, from, m.end()).append('(').append(inListOfCall(sql.substring(m.end(), i + 1))).append(')');
			from = i + 1;
		}
		return sb.append(sql.substring(from)).toString();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
