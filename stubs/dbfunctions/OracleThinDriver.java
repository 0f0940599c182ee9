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
 * A parameter truncated (TRUNC(?), TRUNC(?, 'MM')), whose type H2 cannot tell, goes to H2 cast: to a
 * number when compared with a column that is no date, else to a timestamp.
 * Oracle takes a comparison operator split by blanks (X < = Y); H2 gets it joined.
 * Oracle takes one function call as the list of an IN (X IN COALESCE(...)); H2 gets it in parentheses.
 * Oracle takes YEAR, MONTH and DAY as the alias of an expression without AS (MIN(X) YEAR), where H2
 * reads an interval: H2 gets the AS.
 * Oracle's driver runs a statement that is no query through executeQuery too (and answers no rows); H2
 * refuses it before it runs: the connections then run it with execute and answer an empty result set.
 * A parameter in day arithmetic, whose type H2 would take from the number (D >= ? - 7, D <= ? - ? * 7,
 * D <= (SELECT ? + ? FROM DUAL) with D a date or TRUNC(...); SYSDATE - ?), goes to H2 cast: to a timestamp beside a date, to a number
 * after SYSDATE or after such a timestamp.
 * Oracle's old outer join, a (+) after the columns of the outer table in the WHERE of a select of a
 * FROM list with commas (FROM A, B WHERE A.X = B.Y(+) AND B.Z(+) = 'C'), which H2 reads as a call,
 * goes to H2 as a LEFT JOIN: the marked conditions of each outer table become its ON, the other
 * tables stay in their order joined by CROSS JOIN, the outer tables follow them. A select whose
 * WHERE this cannot split plainly (an OR at its top level, an unqualified marked column, a
 * parameter in a moved part) is left as it is.
 * Oracle updates a select whose set columns are of one table of its FROM list (UPDATE (SELECT ...) SET
 * C = E); H2 gets a MERGE INTO that table USING the select, matched on the row.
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
	private static final Pattern TRUNC_TO_UNIT = Pattern.compile("(?i)\\btrunc\\s*\\(\\s*([\\w.]+|\\?)\\s*,\\s*'(MI|HH24|HH|DD|MM|Q|Y|YYYY)'\\s*\\)");

	/** Oracle's TRUNC of a parameter (with what it is compared with: x >= trunc(?)); H2 cannot type the parameter. */
	private static final Pattern TRUNC_OF_PARAM = Pattern.compile("(?i)(\\b[\\w.]+\\s*(?:>=|<=|<>|!=|=|<|>)\\s*)?\\btrunc\\s*\\(\\s*\\?\\s*\\)");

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

	/** A date (a ...DATE or ...TIMESTAMP column, or TRUNC(x)) compared with a parameter less or plus days: d >= ? - 7, d <= ? - ? * 7, d <= (select ? + ? from dual) */
	private static final Pattern DATE_PARAM_DAYS = Pattern.compile("(?i)((?:\\btrunc\\s*\\(\\s*[\\w.]+\\s*\\)|\\b[\\w.]*(?:date|timestamp))\\s*(?:>=|<=|<>|!=|=|<|>)\\s*(?:\\(\\s*select\\s+)?)\\?(\\s*[-+]\\s*[\\d?])");

	/** Days given by a parameter alone taken from or added to a date parameter cast above: cast(? as timestamp) + ? */
	private static final Pattern CAST_PARAM_DAYS = Pattern.compile("(?i)(CAST\\(\\? AS TIMESTAMP\\)\\s*[-+]\\s*)\\?(?!\\s*[*/])");

	/** Days given by a parameter taken from or added to the current date: sysdate - ?, sysdate - (?) */
	private static final Pattern SYSDATE_PARAM_DAYS = Pattern.compile("(?i)\\b(sysdate|systimestamp)(\\s*[-+]\\s*)(?:\\(\\s*\\?\\s*\\)|\\?)");

	/** Oracle's outer join mark after a column: b.y(+), b.y (+) */
	private static final Pattern OUTER_JOIN_MARK = Pattern.compile("\\(\\s*\\+\\s*\\)");

	/** What the masked text of OuterJoins has for the brackets of an outer join mark */
	private static final char MARK_OPEN = '\u0001', MARK_CLOSE = '\u0002';

	/** A column with its outer join mark in the masked text of a select: alias.column(+) */
	private static final Pattern MARKED_COLUMN = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+\\s*\u0001\\s*\\+\\s*\u0002");

	private static final Pattern QUALIFIER = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+");

	private static final Pattern SELECT_START = Pattern.compile("(?i)^\\s*select\\b");

	private static final Pattern FROM_WORD = Pattern.compile("(?i)\\bfrom\\b");

	private static final Pattern WHERE_WORD = Pattern.compile("(?i)\\bwhere\\b");

	/** What ends the WHERE of a select */
	private static final Pattern WHERE_END = Pattern.compile("(?i)\\b(?:group\\s+by|order\\s+by|having|connect\\s+by|start\\s+with|union|minus|intersect|for\\s+update)\\b");

	private static final Pattern AND_WORD = Pattern.compile("(?i)\\band\\b");

	private static final Pattern OR_WORD = Pattern.compile("(?i)\\bor\\b");

	private static final Pattern BETWEEN_WORD = Pattern.compile("(?i)\\bbetween\\b");

	private static final Pattern JOIN_WORD = Pattern.compile("(?i)\\bjoin\\b");

	private static final Pattern COMMA = Pattern.compile(",");

	private static final Pattern WORD = Pattern.compile("\\w+");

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
		sql = updateOfSelect(sql);
		if (sql.indexOf('+') >= 0 && OUTER_JOIN_MARK.matcher(sql).find())
			sql = new OuterJoins(sql).rewrite();
		sql = CASE_AS_NAME.matcher(sql).replaceAll("end$1\"CASE\"");
		Matcher trunc = TRUNC_TO_UNIT.matcher(sql);
		StringBuffer truncated = new StringBuffer();
		while (trunc.find())
		{
			String format = trunc.group(2).toUpperCase();
			String unit = format.equals("MI") ? "MINUTE" : format.startsWith("HH") ? "HOUR" : format.equals("DD") ? "DAY"
					: format.equals("MM") ? "MONTH" : format.equals("Q") ? "QUARTER" : "YEAR";
			String date = trunc.group(1).equals("?") ? "CAST(? AS TIMESTAMP)" : trunc.group(1);
			trunc.appendReplacement(truncated, "DATE_TRUNC('" + unit + "', " + Matcher.quoteReplacement(date) + ")");
		}
		sql = trunc.appendTail(truncated).toString();
		trunc = TRUNC_OF_PARAM.matcher(sql);
		truncated = new StringBuffer();
		while (trunc.find())
		{
			// a number when compared with a column that is no date (a batch number, a key), else a date
			String left = trunc.group(1) == null ? "" : trunc.group(1);
			String type = left.length() > 0 && !left.matches("(?is).*(date|timestamp).*") ? "NUMBER" : "TIMESTAMP";
			trunc.appendReplacement(truncated, Matcher.quoteReplacement(left + "TRUNC(CAST(? AS " + type + "))"));
		}
		sql = trunc.appendTail(truncated).toString();
		sql = LOCK_BEFORE_ORDER.matcher(sql).replaceFirst(" $2$1");
		if (!sql.trim().regionMatches(true, 0, "CREATE", 0, 6))
			sql = CALL_WITHOUT_PARENTHESES.matcher(sql).replaceAll("$1()");
		sql = SPLIT_OPERATOR.matcher(sql).replaceAll("$1=");
		sql = inListOfCall(sql);
		sql = UNIT_AS_ALIAS.matcher(sql).replaceAll(")$1AS $2");
		sql = DATE_PARAM_DAYS.matcher(sql).replaceAll("$1CAST(? AS TIMESTAMP)$2");
		sql = CAST_PARAM_DAYS.matcher(sql).replaceAll("$1CAST(? AS NUMBER)");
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

	/** UPDATE (SELECT ...: an update of a select (group 1: its opening bracket). */
	private static final Pattern UPDATE_OF_SELECT = Pattern.compile("(?is)^\\s*update\\s*(\\()\\s*select\\b");
	/** The SET after the select of such an update (with an alias of the select, or none). */
	private static final Pattern SET_OF_VIEW = Pattern.compile("(?is)^\\s*(?:\\w+\\s+)?set\\b");
	/** A column of a select: an expression with its alias (1, 2), or a column, qualified or not (3, 4). */
	private static final Pattern SELECT_ITEM = Pattern.compile("(?is)^(?:(.*[^\\s+\\-*/|(=<>,])\\s+(?:as\\s+)?(\\w+)|((?:\\w+\\s*\\.\\s*)?(\\w+)))$");
	/** A string literal, or a name that is neither qualified nor qualifying nor called. */
	private static final Pattern WORD_OF_ROW = Pattern.compile("'[^']*'|(?<![\\w.$\"])\\w+\\b(?!\\s*[(.])");

	/**
	 * An update of a select (UPDATE (SELECT ... FROM ... WHERE ...) SET C = E, ...), whose set
	 * columns are the plain columns of one table of the FROM list, as a MERGE INTO that table USING
	 * the select, matched on the row: the names of the select's columns in the set values read the
	 * select's row. The parameters keep their order. Any other form is left as it is.
	 */
	private static String updateOfSelect(String sql)
	{
		Matcher head = UPDATE_OF_SELECT.matcher(sql);
		if (!head.find())
			return sql;
		int open = head.start(1);
		int close = closingBracket(sql, open);
		if (close < 0)
			return sql;
		String select = sql.substring(open + 1, close).trim().substring(6);
		Matcher set = SET_OF_VIEW.matcher(sql.substring(close + 1));
		int from = topLevelWord(select, "from");
		if (!set.find() || from < 0)
			return sql;
		String assignments = sql.substring(close + 1 + set.end());
		if (topLevelWord(assignments, "where") >= 0)
			return sql;
		// the select's columns by name (an alias, or the column of a qualified column)
		java.util.Map<String, String> items = new java.util.LinkedHashMap<String, String>();
		StringBuilder using = new StringBuilder();
		for (String item : splitTopLevel(select.substring(0, from)))
		{
			Matcher named = SELECT_ITEM.matcher(item.trim());
			if (!named.matches())
				return sql;
			String expression = named.group(1) != null ? named.group(1) : named.group(3);
			String name = named.group(2) != null ? named.group(2) : named.group(4);
			items.put(name.toUpperCase(), expression);
			using.append(", ").append(expression).append(" AS ").append(name);
		}
		String table = null, alias = null;
		StringBuilder sets = new StringBuilder();
		for (String assignment : splitTopLevel(assignments))
		{
			int eq = assignment.indexOf('=');
			String column = eq < 0 ? null : items.get(assignment.substring(0, eq).trim().toUpperCase());
			Matcher qualified = column == null ? null : Pattern.compile("(\\w+)\\s*\\.\\s*(\\w+)").matcher(column);
			if (qualified == null || !qualified.matches() || alias != null && !alias.equalsIgnoreCase(qualified.group(1)))
				return sql;
			alias = qualified.group(1);
			Matcher value = WORD_OF_ROW.matcher(assignment.substring(eq + 1));
			StringBuffer read = new StringBuffer();
			while (value.find())
				value.appendReplacement(read, Matcher.quoteReplacement(items.containsKey(value.group().toUpperCase()) ? "V__." + value.group() : value.group()));
			sets.append(sets.length() == 0 ? "" : ",").append(' ').append(qualified.group(2)).append(" =").append(value.appendTail(read));
		}
		String rest = select.substring(from + 4);
		int where = topLevelWord(rest, "where");
		for (String entry : splitTopLevel(where < 0 ? rest : rest.substring(0, where)))
		{
			String[] words = entry.trim().split("\\s+");
			if (words.length <= 2 && words[words.length - 1].equalsIgnoreCase(alias))
				table = words[0];
		}
		if (table == null)
			return sql;
		return "MERGE INTO " + table + " " + alias + " USING (SELECT " + alias + "._ROWID_ AS RID__" + using + " FROM" + rest + ") V__ ON (" + alias
				+ "._ROWID_ = V__.RID__) WHEN MATCHED THEN UPDATE SET" + sets;
	}

	/** The index of the bracket that closes the one at open (string literals skipped); -1 if none. */
	private static int closingBracket(String sql, int open)
	{
		int depth = 0;
		for (int i = open; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			if (c == '\'')
				i = sql.indexOf('\'', i + 1) < 0 ? sql.length() : sql.indexOf('\'', i + 1);
			else if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				return i;
		}
		return -1;
	}

	/** The parts of the text between its commas outside brackets and string literals. */
	private static List<String> splitTopLevel(String text)
	{
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '(' || c == '\'')
				i = c == '(' ? Math.max(i, closingBracket(text, i)) : (text.indexOf('\'', i + 1) < 0 ? text.length() : text.indexOf('\'', i + 1));
			else if (c == ',')
			{
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	/** The index of the word outside brackets and string literals; -1 if none. */
	private static int topLevelWord(String text, String word)
	{
		Matcher m = Pattern.compile("(?i)\\b" + word + "\\b").matcher(text);
		while (m.find())
		{
			String before = text.substring(0, m.start());
			if (before.chars().filter(c -> c == '\'').count() % 2 == 0
					&& before.chars().filter(c -> c == '(').count() == before.chars().filter(c -> c == ')').count())
				return m.start();
		}
		return -1;
	}

	/**
	 * The outer joins of one statement with (+) marks as LEFT JOINs. Works on the statement's text
	 * masked: string literals blanked, the brackets of each mark replaced by MARK_OPEN and
	 * MARK_CLOSE, so that positions in the masked text are those of the statement. Each select (the
	 * statement, or a bracketed part) is rewritten on its own level, its bracketed parts each in turn.
	 */
	private static class OuterJoins
	{
		private final String sql;

		private final char[] masked;

		OuterJoins(String sql)
		{
			this.sql = sql;
			masked = sql.toCharArray();
			for (int i = 0; i < masked.length; i++)
			{
				if (masked[i] != '\'')
					continue;
				int j = i + 1;
				while (j < masked.length && masked[j] != '\'')
					masked[j++] = ' ';
				i = j;
			}
			Matcher m = OUTER_JOIN_MARK.matcher(new String(masked));
			while (m.find())
			{
				masked[m.start()] = MARK_OPEN;
				masked[m.end() - 1] = MARK_CLOSE;
			}
		}

		String rewrite()
		{
			return level(0, sql.length());
		}

		/** The end of the bracketed part that starts at open: the index of its closing bracket, or -1. */
		private int close(int open, int end)
		{
			int depth = 0;
			for (int i = open; i < end; i++)
			{
				if (masked[i] == '(')
					depth++;
				else if (masked[i] == ')' && --depth == 0)
					return i;
			}
			return -1;
		}

		private boolean marked(int start, int end)
		{
			for (int i = start; i < end; i++)
				if (masked[i] == MARK_OPEN)
					return true;
			return false;
		}

		/** The text from start to end with each bracketed part that holds a mark rewritten as a level of its own. */
		private String nested(int start, int end)
		{
			StringBuilder sb = new StringBuilder();
			int i = start;
			while (i < end)
			{
				int j = i;
				if (masked[i] == '(' && (j = close(i, end)) > 0 && marked(i + 1, j))
				{
					sb.append('(').append(level(i + 1, j)).append(')');
					i = j + 1;
				}
				else
				{
					j = masked[i] == '(' && j > 0 ? j + 1 : i + 1;
					sb.append(sql, i, j);
					i = j;
				}
			}
			return sb.toString();
		}

		/** The text from start to end with its marks left out (the marks are on its top level). */
		private String unmarked(int start, int end)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < end; i++)
			{
				if (masked[i] == MARK_OPEN)
					while (masked[i] != MARK_CLOSE)
						i++;
				else
					sb.append(sql.charAt(i));
			}
			return sb.toString().trim();
		}

		/** The ranges between the separators that the pattern finds in the flat text from start to end (the AND of a BETWEEN is none). */
		private static List<int[]> split(String flat, Pattern separator, int start, int end)
		{
			List<int[]> parts = new ArrayList<int[]>();
			Matcher m = separator.matcher(flat).region(start, end);
			int from = start;
			boolean between = false;
			while (m.find())
			{
				if (separator == AND_WORD && !between && BETWEEN_WORD.matcher(flat).region(from, m.start()).find())
				{
					between = true;
					continue;
				}
				parts.add(new int[] { from, m.start() });
				from = m.end();
				between = false;
			}
			parts.add(new int[] { from, end });
			return parts;
		}

		/** Whether the text from start to end has a parameter. */
		private boolean hasParameter(int start, int end)
		{
			for (int i = start; i < end; i++)
				if (masked[i] == '?')
					return true;
			return false;
		}

		/**
		 * One select from start to end: its own marked conditions as LEFT JOINs; its bracketed parts
		 * rewritten each as a level of its own. Left as it is (but for its bracketed parts) where its
		 * form is not one of the plain forms.
		 */
		private String level(int start, int end)
		{
			// the masked text of the level with its bracketed parts blanked: only its top level shows
			char[] f = new char[end - start];
			int depth = 0;
			for (int i = start; i < end; i++)
			{
				char c = masked[i];
				if (c == ')')
					depth--;
				f[i - start] = depth > 0 ? ' ' : c;
				if (c == '(')
					depth++;
			}
			String flat = new String(new char[start]).replace('\0', ' ') + new String(f);
			if (flat.indexOf(MARK_OPEN) < 0)
				return nested(start, end);
			Matcher select = SELECT_START.matcher(flat).region(start, end);
			Matcher from = FROM_WORD.matcher(flat).region(start, end);
			if (!select.lookingAt() || !from.find())
				return nested(start, end);
			Matcher where = WHERE_WORD.matcher(flat).region(from.end(), end);
			if (!where.find() || flat.substring(start, where.start()).indexOf(MARK_OPEN) >= 0)
				return nested(start, end);
			Matcher whereEnd = WHERE_END.matcher(flat).region(where.end(), end);
			int condEnd = whereEnd.find() ? whereEnd.start() : end;
			if (flat.substring(condEnd, end).indexOf(MARK_OPEN) >= 0 || OR_WORD.matcher(flat).region(where.end(), condEnd).find())
				return nested(start, end);

			// the tables (by alias) and the conditions of the outer ones
			List<int[]> items = split(flat, COMMA, from.end(), where.start());
			List<String> aliases = new ArrayList<String>();
			for (int[] item : items)
			{
				Matcher w = WORD.matcher(flat).region(item[0], item[1]);
				String alias = null;
				while (w.find())
					alias = w.group().toUpperCase();
				aliases.add(JOIN_WORD.matcher(flat).region(item[0], item[1]).find() ? null : alias);
			}
			java.util.Map<String, List<String>> on = new java.util.LinkedHashMap<String, List<String>>();
			java.util.Map<String, java.util.Set<String>> uses = new java.util.HashMap<String, java.util.Set<String>>();
			List<String> conditions = new ArrayList<String>();
			for (int[] cond : split(flat, AND_WORD, where.end(), condEnd))
			{
				String text = flat.substring(cond[0], cond[1]);
				int marks = text.length() - text.replace(String.valueOf(MARK_OPEN), "").length();
				if (marks == 0)
				{
					conditions.add(nested(cond[0], cond[1]).trim());
					continue;
				}
				Matcher col = MARKED_COLUMN.matcher(text);
				String outer = null;
				int found = 0;
				while (col.find())
				{
					found++;
					if (outer != null && !outer.equals(col.group(1).toUpperCase()))
						return nested(start, end);
					outer = col.group(1).toUpperCase();
				}
				if (found != marks || !aliases.contains(outer) || hasNestedMark(flat, cond) || hasParameter(cond[0], cond[1]))
					return nested(start, end);
				on.computeIfAbsent(outer, k -> new ArrayList<String>()).add(unmarked(cond[0], cond[1]));
				Matcher q = QUALIFIER.matcher(text);
				while (q.find())
					uses.computeIfAbsent(outer, k -> new java.util.HashSet<String>()).add(q.group(1).toUpperCase());
			}

			// the inner tables in their order, then each outer one after those its conditions name
			List<String> inner = new ArrayList<String>();
			List<Integer> outerItems = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++)
			{
				if (aliases.get(i) != null && on.containsKey(aliases.get(i)))
				{
					if (hasParameter(items.get(i)[0], items.get(i)[1]))
						return nested(start, end);
					outerItems.add(Integer.valueOf(i));
				}
				else
					inner.add(nested(items.get(i)[0], items.get(i)[1]).trim());
			}
			if (inner.isEmpty())
				return nested(start, end);
			StringBuilder sb = new StringBuilder(nested(start, from.end())).append(' ').append(String.join(" CROSS JOIN ", inner));
			java.util.Set<String> placed = new java.util.HashSet<String>();
			while (!outerItems.isEmpty())
			{
				Integer next = null;
				for (Integer i : outerItems)
				{
					java.util.Set<String> needs = new java.util.HashSet<String>(uses.get(aliases.get(i)));
					needs.remove(aliases.get(i));
					needs.retainAll(on.keySet());
					if (placed.containsAll(needs))
					{
						next = i;
						break;
					}
				}
				if (next == null)
					return nested(start, end);
				outerItems.remove(next);
				placed.add(aliases.get(next));
				sb.append(" LEFT JOIN ").append(nested(items.get(next)[0], items.get(next)[1]).trim()).append(" ON ")
						.append(String.join(" AND ", on.get(aliases.get(next))));
			}
			if (!conditions.isEmpty())
				sb.append(' ').append(sql, where.start(), where.end()).append(' ').append(String.join(" AND ", conditions));
			if (condEnd < end)
				sb.append(' ').append(nested(condEnd, end));
			return sb.toString();
		}

		/** Whether the condition has a mark inside one of its bracketed parts (a select of its own). */
		private boolean hasNestedMark(String flat, int[] cond)
		{
			for (int i = cond[0]; i < cond[1]; i++)
				if (masked[i] == MARK_OPEN && flat.charAt(i) != MARK_OPEN)
					return true;
			return false;
		}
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
