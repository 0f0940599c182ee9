package sqlplus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Oracle's command-line client SQL*Plus (<OracleHome>/bin/sqlplus, started by the
 * launcher stubs/bin/sqlplus) on the database stand-in: it runs command files on the H2 database
 * through the Oracle thin URL of dbfunctions.OracleThinDriver. Written from what the server's tools
 * (UpdateDBTool, AppServer.updateSystemSettingsForNewPlants, DlgDBATool) put on the command line
 * and in their command files:
 *   sqlplus user/password@connect [@file]      or   sqlplus /nolog @file   (CONNECT in the file)
 * connect: the Oracle thin URL (jdbc:oracle:thin:@host:port:sid, the server's DBThinUrl) or a net
 * service name, looked up in tnsnames.ora of $TNS_ADMIN or of $ORACLE_HOME/network/admin (HOST, PORT,
 * SID or SERVICE_NAME); "as sysdba" is accepted and the user's own H2 rights apply.
 * Commands: @file, @@file, START file (default extension .sql, quotes allowed, nested), SPOOL file /
 * SPOOL OFF, WHENEVER SQLERROR EXIT {SUCCESS|FAILURE|WARNING|n|SQL.SQLCODE} [COMMIT|ROLLBACK] and
 * CONTINUE, EXIT/QUIT (same clauses; the default commits), CONNECT, CLEAR SQL/BUFFER, PROMPT,
 * EXECUTE/EXEC, REM and -- comments; SET ECHO ON/OFF (commands from files are echoed "SQL> ...")
 * and SET SERVEROUTPUT ON/OFF (DBMS_OUTPUT lines). Every other SET option (DEFINE among them) is
 * accepted and has no effect: no substitution variables are replaced, as with SET DEFINE OFF.
 * SQL statements end with ';' at a line end or a lone '/' (which also runs the buffer again), a
 * blank line ends a statement without running it; PL/SQL blocks (DECLARE, BEGIN, CREATE ...
 * PROCEDURE/FUNCTION/PACKAGE/TRIGGER/TYPE) end with a lone '/'. Each statement runs over JDBC
 * (autocommit off) and writes what SQL*Plus writes: "Table created.", "1 row created.", rows
 * selected, and for an error "ERROR at line 1:" with H2's message; SQL.SQLCODE is H2's error code.
 * H2 has no PL/SQL: an anonymous block made of variable declarations, assignments, SQL statements
 * (variables bound as parameters), procedure calls (CALL), EXECUTE IMMEDIATE, DBMS_OUTPUT, NULL,
 * nested blocks and WHEN DUP_VAL_ON_INDEX / NO_DATA_FOUND / OTHERS handlers is run statement by
 * statement here (an unhandled error rolls the block back); any other block goes to H2 as it is.
 * In the stand-in a user's objects live in its current schema (the owner's is PUBLIC): a name
 * qualified with the connected user's name, where H2 has no schema of that name, loses the qualifier.
 * At the end of the start file without EXIT it exits as EXIT does (no prompt is read).
 */
public class SqlPlus
{
	private static final Pattern ASSIGNMENT = Pattern.compile("(?s)^(\\w+)\\s*:=\\s*(.*)$");
	private static final Pattern DECLARATION = Pattern.compile("(?is)^(\\w+)\\s+(?:constant\\s+)?[^:]*?(?:(?::=|\\bdefault\\b)\\s*(.*))?$");
	private static final Pattern PLSQL_START = Pattern.compile("(?is)^(declare|begin)\\b.*|^create\\s+(or\\s+replace\\s+)?(editionable\\s+|noneditionable\\s+)?(procedure|function|package|trigger|type)\\b.*");
	private static final Pattern SQL_WORDS = Pattern.compile("(?i)^(select|insert|update|delete|merge|commit|rollback|savepoint|lock|set|with|create|alter|drop|truncate|grant|revoke|comment)\\b");
	private static final Pattern UNSUPPORTED = Pattern.compile("(?i)^(for|while|loop|if|case|raise|return|goto|open|fetch|close|exit|continue|pipe|forall)\\b");

	private Connection conn;
	private String ownerPrefix;
	private boolean echo;
	private boolean serverOutput;
	private PrintStream spool;
	private boolean exitOnError;
	private String errorExitValue;
	private String errorExitAction;
	private int lastCode;
	private String buffer;
	private boolean bufferIsPlsql;

	/** EXIT: unwinds the running files. */
	private static class ExitRequest extends RuntimeException
	{
		final int code;

		ExitRequest(int code)
		{
			this.code = code;
		}
	}

	/** A block that is not made of what this class runs itself: it goes to H2 as it is. */
	private static class Unsupported extends Exception
	{
	}

	public static void main(String[] args)
	{
		int code = new SqlPlus().run(args);
		System.out.flush();
		System.exit(code);
	}

	private int run(String[] args)
	{
		try
		{
			int i = 0;
			// No command-line option is read: the first argument that doesn't start with @ is
			// taken as the logon, so -S or -L ends in a failed connect. SQL*Plus reads such
			// options first.
			if (i < args.length && !args[i].startsWith("@"))
			{
				String logon = args[i++];
				if (!logon.equalsIgnoreCase("/nolog"))
				{
					if (i + 1 < args.length && args[i].equalsIgnoreCase("as"))
						i += 2;
					try
					{
						// Nothing is written after a good logon, as with SQL*Plus -S; without -S,
						// SQL*Plus writes its banner and the "Connected to:" lines.
						connect(logon);
					}
					catch (SQLException e)
					{
						out("ERROR:\n" + e.getMessage() + "\n");
						// Here the run ends at once with code 1, while SQL*Plus would ask for a
						// user name again, up to three tries, before it exits.
						return 1;
					}
				}
			}
			if (i < args.length && args[i].startsWith("@"))
				runFile(unquote(args[i].substring(1)), null);
			exit("", "");
		}
		catch (ExitRequest e)
		{
			return e.code;
		}
		return 0;
	}

	// ------------------------------------------------------------------ connection

	private void connect(String logon) throws SQLException
	{
		logon = logon.trim().replaceAll(";$", "").replaceAll("(?i)\\s+as\\s+(sysdba|sysoper)$", "").trim();
		int at = logon.indexOf('@');
		String credentials = at < 0 ? logon : logon.substring(0, at);
		String identifier = at < 0 ? null : logon.substring(at + 1).trim();
		int slash = credentials.indexOf('/');
		String user = slash < 0 ? credentials : credentials.substring(0, slash);
		// Without a slash the password is empty, while SQL*Plus would ask for it.
		String password = slash < 0 ? "" : credentials.substring(slash + 1);
		String url = identifier == null ? null : identifier.startsWith("jdbc:") ? identifier : resolve(identifier);
		// Given no connect identifier, SQL*Plus connects to the local default database (ORACLE_SID
		// or TWO_TASK). Here a logon without @, and also a CONNECT with no argument, always ends
		// in this error.
		if (url == null)
			throw new SQLException("ORA-12154: TNS:could not resolve the connect identifier specified");
		disconnect(true);
		try
		{
			Class.forName("dbfunctions.OracleThinDriver");
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLException("dbfunctions.OracleThinDriver is not on the class path", e);
		}
		conn = DriverManager.getConnection(url, user, password);
		conn.setAutoCommit(false);
		ownerPrefix = null;
		try (PreparedStatement ps = conn.prepareStatement("select count(*) from INFORMATION_SCHEMA.SCHEMATA where SCHEMA_NAME = ?"))
		{
			ps.setString(1, user.toUpperCase());
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next() && rs.getInt(1) == 0)
					ownerPrefix = user;
			}
		}
	}

	/** The thin URL of a net service name in tnsnames.ora; null when it is not there. */
	private static String resolve(String name)
	{
		String dir = System.getenv("TNS_ADMIN");
		if (dir == null || dir.isEmpty())
			dir = System.getenv("ORACLE_HOME") + File.separator + "network" + File.separator + "admin";
		File file = new File(dir, "tnsnames.ora");
		if (!file.isFile())
			return null;
		String text;
		try
		{
			text = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()).replaceAll("#[^\n]*", "");
		}
		catch (IOException e)
		{
			return null;
		}
		Matcher m = Pattern.compile("(?im)^\\s*" + Pattern.quote(name) + "(\\.[\\w.]+)?\\s*=").matcher(text);
		if (!m.find())
			return null;
		int depth = 0;
		int end = m.end();
		for (; end < text.length(); end++)
		{
			if (text.charAt(end) == '(')
				depth++;
			else if (text.charAt(end) == ')' && --depth == 0)
				break;
		}
		String entry = text.substring(m.end(), Math.min(end + 1, text.length()));
		String host = value(entry, "HOST");
		String port = value(entry, "PORT");
		String sid = value(entry, "SID");
		if (sid == null)
			sid = value(entry, "SERVICE_NAME");
		if (host == null || sid == null)
			return null;
		return "jdbc:oracle:thin:@" + host + ":" + (port == null ? "1521" : port) + ":" + sid;
	}

	private static String value(String entry, String key)
	{
		Matcher m = Pattern.compile("(?i)\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)").matcher(entry);
		return m.find() ? m.group(1) : null;
	}

	private void disconnect(boolean commit)
	{
		if (conn == null)
			return;
		try
		{
			if (commit)
				conn.commit();
			else
				conn.rollback();
			conn.close();
		}
		catch (SQLException e)
		{
			out("ERROR:\n" + e.getMessage());
		}
		conn = null;
	}

	// ------------------------------------------------------------------ files and commands

	private void runFile(String name, File parentDir)
	{
		File f = new File(name);
		if (!f.isAbsolute() && parentDir != null)
			f = new File(parentDir, name);
		if (!f.getName().contains("."))
			f = new File(f.getPath() + ".sql");
		List<String> lines;
		try
		{
			lines = Files.readAllLines(f.toPath(), Charset.defaultCharset());
		}
		catch (IOException e)
		{
			// The name is shown as given. SQL*Plus shows it with the .sql it added, so @x reports
			// "x.sql".
			out("SP2-0310: unable to open file \"" + name + "\"");
			return;
		}
		StringBuilder stmt = null;
		boolean plsql = false;
		int lineNo = 0;
		boolean inComment = false;
		for (String line : lines)
		{
			String t = line.trim();
			if (stmt == null)
			{
				if (inComment || t.startsWith("/*"))
				{
					echoLine(line, 0);
					inComment = !t.contains("*/");
					continue;
				}
				if (t.isEmpty() || t.startsWith("--") || t.matches("(?i)^rem(ark)?(\\s.*)?$"))
				{
					echoLine(line, 0);
					continue;
				}
				if (t.equals("/"))
				{
					echoLine(line, 0);
					runBuffer();
					continue;
				}
				if (isCommand(t))
				{
					echoLine(line, 0);
					command(t, f.getAbsoluteFile().getParentFile());
					continue;
				}
				stmt = new StringBuilder();
				plsql = PLSQL_START.matcher(t).matches();
				lineNo = 0;
			}
			// Here a lone '.' ends only a PL/SQL block. In a SQL statement it is kept as a line of
			// the statement, while SQL*Plus ends the statement there without running it.
			if (t.equals("/") || (plsql && t.equals(".")))
			{
				echoLine(line, lineNo + 1);
				setBuffer(stmt.toString(), plsql);
				stmt = null;
				if (t.equals("/"))
					runBuffer();
				continue;
			}
			if (!plsql && t.isEmpty())
			{
				setBuffer(stmt.toString(), false);
				stmt = null;
				continue;
			}
			echoLine(line, ++lineNo);
			stmt.append(line).append('\n');
			if (!plsql && t.endsWith(";") && !openQuote(stmt))
			{
				String sql = stmt.toString().trim();
				setBuffer(sql.substring(0, sql.length() - 1), false);
				stmt = null;
				runBuffer();
			}
		}
		if (stmt != null)
			setBuffer(stmt.toString(), plsql);
	}

	private static boolean openQuote(CharSequence s)
	{
		int quotes = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '\'')
				quotes++;
		return quotes % 2 != 0;
	}

	private static boolean isCommand(String t)
	{
		// Any other SQL*Plus command, such as DEFINE, COLUMN, DESCRIBE, SHOW or VARIABLE, is not
		// recognized here. It goes to H2 as a SQL statement, while SQL*Plus would run it itself.
		return t.startsWith("@") || t.matches("(?is)^(set|spool|spo|whenever|exit|quit|connect|conn|clear|cl|prompt|pro|execute|exec|start|sta)(\\s.*|;)?$")
				&& !t.matches("(?is)^set\\s+(transaction|role|constraints?)\\b.*");
	}

	private void command(String t, File dir)
	{
		String[] w = t.replaceAll(";\\s*$", "").trim().split("\\s+", 2);
		String word = w[0].toLowerCase(Locale.ROOT);
		String rest = w.length > 1 ? w[1].trim() : "";
		if (t.startsWith("@@"))
			runFile(unquote(t.substring(2).trim().replaceAll(";$", "")), dir);
		else if (t.startsWith("@"))
			runFile(unquote(t.substring(1).trim().replaceAll(";$", "")), null);
		else if (word.startsWith("sta"))
			runFile(unquote(rest), null);
		else if (word.equals("set"))
			set(rest);
		else if (word.startsWith("spo"))
			spool(rest);
		else if (word.equals("whenever"))
			whenever(rest);
		else if (word.equals("exit") || word.equals("quit"))
		{
			String[] c = rest.split("\\s+");
			exit(c[0], c.length > 1 ? c[1] : "");
		}
		else if (word.startsWith("conn"))
		{
			try
			{
				connect(rest);
				out("Connected.");
			}
			catch (SQLException e)
			{
				out("ERROR:\n" + e.getMessage() + "\n");
			}
		}
		else if (word.startsWith("cl"))
		{
			// Every CLEAR option empties the buffer here. In SQL*Plus only BUFFER and SQL do that,
			// while COLUMNS, BREAKS or SCREEN clear other things.
			buffer = null;
			out(rest.toLowerCase(Locale.ROOT).startsWith("buff") ? "buffer cleared" : "sql cleared");
		}
		else if (word.startsWith("pro"))
			out(rest);
		else if (word.startsWith("exec"))
			execute("begin " + rest + "; end;", true);
	}

	private void set(String rest)
	{
		String[] w = rest.toLowerCase(Locale.ROOT).split("\\s+");
		boolean on = w.length > 1 && w[1].equals("on");
		if (w[0].equals("echo"))
			echo = on;
		else if (w[0].startsWith("serverout"))
			serverOutput = on;
	}

	private void spool(String rest)
	{
		// SPOOL OUT keeps the current file open and still spooling, while SQL*Plus stops spooling
		// and sends the file to the printer.
		if (spool != null && !rest.toLowerCase(Locale.ROOT).equals("out"))
		{
			spool.close();
			spool = null;
		}
		if (rest.equalsIgnoreCase("off") || rest.equalsIgnoreCase("out"))
			return;
		// CREATE, REPLACE or APPEND after the name stays in the file name: SPOOL log APPEND opens
		// "log APPEND.lst". The file is always written anew.
		String name = unquote(rest);
		if (!new File(name).getName().contains("."))
			name += ".lst";
		try
		{
			spool = new PrintStream(new FileOutputStream(name), true);
		}
		catch (IOException e)
		{
			out("SP2-0606: Cannot create SPOOL file \"" + name + "\"");
		}
	}

	private void whenever(String rest)
	{
		String[] w = rest.split("\\s+");
		// WHENEVER OSERROR is accepted and ignored. With CONTINUE, a COMMIT or ROLLBACK clause is
		// never carried out, while SQL*Plus applies it after each error.
		if (w.length < 2 || !w[0].equalsIgnoreCase("sqlerror"))
			return;
		exitOnError = w[1].equalsIgnoreCase("exit");
		errorExitValue = w.length > 2 ? w[2] : "";
		errorExitAction = w.length > 3 ? w[3] : "";
	}

	/** EXIT value action: commits (or rolls back), disconnects, ends the spool and the program. */
	private void exit(String value, String action)
	{
		if (value.equalsIgnoreCase("commit") || value.equalsIgnoreCase("rollback"))
		{
			action = value;
			value = "";
		}
		int code;
		String v = value.toLowerCase(Locale.ROOT);
		if (v.isEmpty() || v.equals("success"))
			code = 0;
		else if (v.equals("failure"))
			code = 1;
		else if (v.equals("warning"))
			code = 2;
		else if (v.equals("sql.sqlcode"))
			code = lastCode;
		else
		{
			try
			{
				code = Integer.parseInt(v);
			}
			catch (NumberFormatException e)
			{
				code = 1;
			}
		}
		disconnect(!action.equalsIgnoreCase("rollback"));
		if (spool != null)
			spool.close();
		spool = null;
		throw new ExitRequest(code);
	}

	// ------------------------------------------------------------------ statements

	private void setBuffer(String text, boolean plsql)
	{
		buffer = text;
		bufferIsPlsql = plsql;
	}

	private void runBuffer()
	{
		if (buffer == null)
			out("SP2-0103: Nothing in SQL buffer to run.");
		else
			execute(buffer, bufferIsPlsql);
	}

	private void execute(String text, boolean plsql)
	{
		if (conn == null)
		{
			out("SP2-0640: Not connected");
			return;
		}
		text = withoutOwner(text.trim());
		try
		{
			if (plsql)
				runPlsql(text);
			else
				runSql(text);
		}
		catch (SQLException e)
		{
			lastCode = e.getErrorCode();
			// The '*' always stands at the first column and the line is always 1. SQL*Plus puts
			// the '*' under the error's position and names the line the error is on.
			out(text.split("\n")[0] + "\n*\nERROR at line 1:\n" + e.getMessage() + "\n");
			if (exitOnError)
				exit(errorExitValue, errorExitAction);
		}
	}

	private void runSql(String sql) throws SQLException
	{
		try (Statement st = conn.createStatement())
		{
			if (st.execute(sql))
			{
				try (ResultSet rs = st.getResultSet())
				{
					printRows(rs);
				}
				return;
			}
			out("\n" + feedback(sql, st.getUpdateCount()) + "\n");
		}
	}

	private static String feedback(String sql, int count)
	{
		String[] w = sql.toUpperCase(Locale.ROOT).split("[\\s(]+");
		String rows = count + (count == 1 ? " row " : " rows ");
		switch (w[0])
		{
		case "INSERT":
			return rows + "created.";
		case "UPDATE":
			return rows + "updated.";
		case "DELETE":
			return rows + "deleted.";
		case "MERGE":
			return rows + "merged.";
		case "COMMIT":
			return "Commit complete.";
		case "ROLLBACK":
			return "Rollback complete.";
		case "SAVEPOINT":
			return "Savepoint created.";
		case "GRANT":
			return "Grant succeeded.";
		case "REVOKE":
			return "Revoke succeeded.";
		case "TRUNCATE":
			return "Table truncated.";
		case "COMMENT":
			return "Comment created.";
		case "CREATE":
		case "ALTER":
		case "DROP":
			int i = 1;
			while (i < w.length - 1 && w[i].matches("OR|REPLACE|FORCE|NOFORCE|UNIQUE|BITMAP|GLOBAL|LOCAL|TEMPORARY|PUBLIC|PRIVATE|CACHED|MEMORY|LINKED|EDITIONABLE|NONEDITIONABLE"))
				i++;
			// Only the first word of the object type is kept: CREATE MATERIALIZED VIEW gives
			// "Materialized created." and CREATE DATABASE LINK gives "Database created.". SQL*Plus
			// names the whole type.
			String object = w.length > i ? w[i].charAt(0) + w[i].substring(1).toLowerCase(Locale.ROOT) : "Statement";
			return object + (w[0].equals("CREATE") ? " created." : w[0].equals("ALTER") ? " altered." : " dropped.");
		// SQL*Plus has its own message for some of these, such as "Table(s) Locked." for LOCK
		// TABLE and "Transaction set." for SET TRANSACTION.
		default:
			return "Statement processed.";
		}
	}

	private void printRows(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		List<String[]> rows = new ArrayList<String[]>();
		int[] width = new int[n];
		String[] head = new String[n];
		for (int c = 0; c < n; c++)
		{
			head[c] = md.getColumnLabel(c + 1);
			width[c] = head[c].length();
		}
		while (rs.next())
		{
			String[] row = new String[n];
			for (int c = 0; c < n; c++)
			{
				row[c] = rs.getString(c + 1);
				if (row[c] == null)
					row[c] = "";
				// Each column is as wide as its longest value or heading, and every value is
				// left-aligned in H2's text form. SQL*Plus sizes a column by its type (numbers
				// NUMWIDTH 10, right-aligned), formats dates by NLS_DATE_FORMAT and repeats the
				// headings every PAGESIZE (14) lines.
				width[c] = Math.max(width[c], row[c].length());
			}
			rows.add(row);
		}
		if (rows.isEmpty())
		{
			out("\nno rows selected\n");
			return;
		}
		StringBuilder sb = new StringBuilder("\n");
		appendRow(sb, head, width);
		String[] dashes = new String[n];
		for (int c = 0; c < n; c++)
			dashes[c] = "-".repeat(width[c]);
		appendRow(sb, dashes, width);
		for (String[] row : rows)
			appendRow(sb, row, width);
		// SQL*Plus's default SET FEEDBACK 6: the count follows six rows or more
		sb.append(rows.size() >= 6 ? "\n" + rows.size() + " rows selected.\n" : "");
		out(sb.toString());
	}

	private static void appendRow(StringBuilder sb, String[] cells, int[] width)
	{
		for (int c = 0; c < cells.length; c++)
			sb.append(c > 0 ? " " : "").append(String.format("%-" + width[c] + "s", cells[c]));
		sb.append('\n');
	}

	// ------------------------------------------------------------------ PL/SQL blocks

	private void runPlsql(String block) throws SQLException
	{
		List<String> output = new ArrayList<String>();
		Savepoint sp = conn.setSavepoint();
		try
		{
			runBlock(block, new HashMap<String, Object>(), output);
		}
		catch (Unsupported u)
		{
			rollback(sp);
			try (Statement st = conn.createStatement())
			{
				st.execute(block);
			}
		}
		catch (SQLException e)
		{
			rollback(sp);
			throw e;
		}
		if (serverOutput)
			for (String line : output)
				out(line);
		// This is also written when a CREATE PROCEDURE, FUNCTION, PACKAGE, TRIGGER or TYPE buffer
		// succeeds on H2, since split refuses it and it goes to H2 as it is. For those, SQL*Plus
		// writes "Procedure created." and the like.
		out("\nPL/SQL procedure successfully completed.\n");
	}

	private void rollback(Savepoint sp)
	{
		try
		{
			conn.rollback(sp);
		}
		catch (SQLException x)
		{
			// a statement of the block committed (DDL): nothing left to roll back
		}
	}

	/**
	 * Runs [DECLARE decls] BEGIN stmts [EXCEPTION WHEN name [OR name] THEN stmts ...] END.
	 */
	private void runBlock(String block, Map<String, Object> outer, List<String> output) throws SQLException, Unsupported
	{
		List<String> decls = new ArrayList<String>();
		List<String> body = new ArrayList<String>();
		List<String> handlers = new ArrayList<String>();
		split(block, decls, body, handlers);
		Map<String, Object> vars = new HashMap<String, Object>(outer);
		for (String d : decls)
		{
			Matcher m = DECLARATION.matcher(d);
			if (!m.matches())
				throw new Unsupported();
			vars.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) == null ? null : eval(m.group(2), vars));
		}
		try
		{
			for (String s : body)
				runStatement(s, vars, output);
		}
		catch (SQLException e)
		{
			List<String> handler = handler(handlers, e);
			if (handler == null)
				throw e;
			for (String s : handler)
				runStatement(s, vars, output);
		}
		for (String name : outer.keySet())
			outer.put(name, vars.get(name));
	}

	/** The statements of the first handler that takes the error; null if none does. */
	private static List<String> handler(List<String> handlers, SQLException e) throws Unsupported
	{
		List<String> found = null;
		for (String s : handlers)
		{
			Matcher m = Pattern.compile("(?is)^when\\s+(.+?)\\s+then\\s+(.*)$").matcher(s);
			if (m.matches())
			{
				if (found != null)
					return found;
				boolean takes = false;
				for (String name : m.group(1).toLowerCase(Locale.ROOT).split("\\s+or\\s+"))
					takes |= name.equals("others") || (name.equals("dup_val_on_index") && e.getErrorCode() == 23505)
							|| (name.equals("no_data_found") && e.getErrorCode() == 2000);
				if (takes)
				{
					found = new ArrayList<String>();
					if (!m.group(2).trim().isEmpty())
						found.add(m.group(2).trim());
				}
			}
			else if (found != null)
				found.add(s);
		}
		return found;
	}

	/**
	 * Splits a block into its declarations, body statements and handler statements (a handler's
	 * first statement starts with WHEN ... THEN), at the semicolons outside literals and inner blocks.
	 */
	private static void split(String block, List<String> decls, List<String> body, List<String> handlers) throws Unsupported
	{
		List<String> part = null;
		int depth = 0;
		StringBuilder cur = new StringBuilder();
		String prevWord = "";
		int i = 0;
		int n = block.length();
		while (i < n)
		{
			char ch = block.charAt(i);
			if (ch == '\'')
			{
				int j = i + 1;
				while (j < n && !(block.charAt(j) == '\'' && (j + 1 >= n || block.charAt(j + 1) != '\'')))
					j += block.charAt(j) == '\'' ? 2 : 1;
				cur.append(block, i, Math.min(j + 1, n));
				i = j + 1;
				continue;
			}
			if (ch == '-' && i + 1 < n && block.charAt(i + 1) == '-')
			{
				while (i < n && block.charAt(i) != '\n')
					i++;
				continue;
			}
			if (Character.isLetter(ch) || ch == '_')
			{
				int j = i;
				while (j < n && (Character.isLetterOrDigit(block.charAt(j)) || block.charAt(j) == '_' || block.charAt(j) == '$' || block.charAt(j) == '#'))
					j++;
				String word = block.substring(i, j).toLowerCase(Locale.ROOT);
				boolean dotted = (i > 0 && block.charAt(i - 1) == '.') || (j < n && block.charAt(j) == '.');
				i = j;
				if (!dotted && depth == 0 && part == null && (word.equals("declare") || word.equals("begin")) && cur.toString().trim().isEmpty())
				{
					part = word.equals("declare") ? decls : body;
					cur.setLength(0);
					prevWord = word;
					continue;
				}
				if (!dotted && depth == 0 && part == decls && word.equals("begin"))
				{
					if (!cur.toString().trim().isEmpty())
						throw new Unsupported();
					part = body;
					prevWord = word;
					continue;
				}
				if (part == null)
					throw new Unsupported();
				if (!dotted && depth == 0 && part == body && word.equals("exception") && cur.toString().trim().isEmpty())
				{
					part = handlers;
					prevWord = word;
					continue;
				}
				if (!dotted && depth == 0 && word.equals("end") && cur.toString().trim().isEmpty())
					return;
				if (!dotted && (word.equals("begin") || ((word.equals("case") || word.equals("if") || word.equals("loop")) && !prevWord.equals("end"))))
					depth++;
				else if (!dotted && word.equals("end"))
					depth--;
				else if (!dotted && word.equals("declare"))
					throw new Unsupported();
				prevWord = word;
				cur.append(block, i - word.length(), i);
				continue;
			}
			if (ch == ';' && depth == 0 && part != null)
			{
				part.add(cur.toString().trim());
				cur.setLength(0);
				i++;
				continue;
			}
			cur.append(ch);
			i++;
		}
		throw new Unsupported();
	}

	private void runStatement(String s, Map<String, Object> vars, List<String> output) throws SQLException, Unsupported
	{
		String lower = s.toLowerCase(Locale.ROOT);
		Matcher m = ASSIGNMENT.matcher(s);
		// ENABLE and DISABLE have no effect here, so PUT_LINE still prints after
		// DBMS_OUTPUT.DISABLE, while in Oracle DISABLE drops the lines that follow.
		if (lower.equals("null") || lower.matches("dbms_output\\.(enable|disable)\\b.*"))
			return;
		if (m.matches() && vars.containsKey(m.group(1).toLowerCase(Locale.ROOT)))
			vars.put(m.group(1).toLowerCase(Locale.ROOT), eval(m.group(2), vars));
		else if (lower.matches("(?s)dbms_output\\.put_line\\s*\\(.*\\)"))
		{
			Object v = eval(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')), vars);
			output.add(v == null ? "" : v.toString());
		}
		else if (lower.matches("(?s)(begin|declare)\\b.*"))
			runBlock(s + ";", vars, output);
		else if (lower.matches("(?s)execute\\s+immediate\\s.*"))
		{
			Object sql = eval(s.substring("execute immediate".length()).trim(), vars);
			try (Statement st = conn.createStatement())
			{
				st.execute(withoutOwner(String.valueOf(sql)));
			}
		}
		else if (UNSUPPORTED.matcher(lower).find() || lower.matches("(?s)select\\b.*\\binto\\b.*"))
			throw new Unsupported();
		else if (SQL_WORDS.matcher(lower).find())
			runBound(s, vars);
		else
			runBound("call " + s + (s.contains("(") ? "" : "()"), vars);
	}

	/** Runs a statement with the block's variables as its parameters. */
	private void runBound(String sql, Map<String, Object> vars) throws SQLException
	{
		List<Object> values = new ArrayList<Object>();
		String text = bind(sql, vars, values);
		try (PreparedStatement ps = conn.prepareStatement(text))
		{
			for (int i = 0; i < values.size(); i++)
				ps.setObject(i + 1, values.get(i));
			ps.execute();
		}
	}

	/** The value of an expression: a literal or a variable here, anything else through H2. */
	private Object eval(String expr, Map<String, Object> vars) throws SQLException
	{
		expr = expr.trim();
		if (vars.containsKey(expr.toLowerCase(Locale.ROOT)))
			return vars.get(expr.toLowerCase(Locale.ROOT));
		if (expr.length() > 1 && expr.startsWith("'") && expr.endsWith("'") && !expr.substring(1, expr.length() - 1).replace("''", "").contains("'"))
		{
			String s = expr.substring(1, expr.length() - 1).replace("''", "'");
			return s.isEmpty() ? null : s;
		}
		List<Object> values = new ArrayList<Object>();
		try (PreparedStatement ps = conn.prepareStatement("select " + bind(expr, vars, values) + " from dual"))
		{
			for (int i = 0; i < values.size(); i++)
				ps.setObject(i + 1, values.get(i));
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				int type = rs.getMetaData().getColumnType(1);
				return type == Types.CLOB || type == Types.NCLOB ? rs.getString(1) : rs.getObject(1);
			}
		}
	}

	/** The SQL with each variable of the block (outside literals, not part of a dotted name) as '?'. */
	private static String bind(String sql, Map<String, Object> vars, List<Object> values)
	{
		return outsideLiterals(sql, part -> {
			StringBuilder sb = new StringBuilder();
			Matcher m = Pattern.compile("(?<![.\\w])([A-Za-z_][\\w$#]*)(?![.\\w(])").matcher(part);
			int last = 0;
			while (m.find())
			{
				if (vars.containsKey(m.group(1).toLowerCase(Locale.ROOT)))
				{
					sb.append(part, last, m.start()).append('?');
					values.add(vars.get(m.group(1).toLowerCase(Locale.ROOT)));
					last = m.end();
				}
			}
			return sb.append(part.substring(last)).toString();
		});
	}

	/** The text with "user." dropped from names qualified with the connected user (outside literals). */
	private String withoutOwner(String text)
	{
		if (ownerPrefix == null)
			return text;
		Pattern owner = Pattern.compile("(?<![.\\w\"])\"?" + Pattern.quote(ownerPrefix) + "\"?\\s*\\.\\s*(?=[\"A-Za-z_])", Pattern.CASE_INSENSITIVE);
		return outsideLiterals(text, part -> owner.matcher(part).replaceAll(""));
	}

	/** The text with each stretch outside string literals put through the function. */
	private static String outsideLiterals(String text, UnaryOperator<String> function)
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			int q = text.indexOf('\'', i);
			if (q < 0)
				q = n;
			sb.append(function.apply(text.substring(i, q)));
			int j = q + 1;
			while (j < n && !(text.charAt(j) == '\'' && (j + 1 >= n || text.charAt(j + 1) != '\'')))
				j += text.charAt(j) == '\'' ? 2 : 1;
			if (q < n)
				sb.append(text, q, Math.min(j + 1, n));
			i = j + 1;
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ output

	private void echoLine(String line, int lineNo)
	{
		if (echo)
			out(lineNo <= 1 ? "SQL> " + line : String.format("%3d  %s", lineNo, line));
	}

	private void out(String text)
	{
		System.out.println(text);
		if (spool != null)
			spool.println(text);
	}

	private static String unquote(String s)
	{
		s = s.trim();
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}
}
