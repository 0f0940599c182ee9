/*
 * Picks one script, loads its text when only the script's header is known, cuts the text into
 * statements and executes them one after another on the connection of the caller's transaction.
 * getScript makes the choice between the script given at construction and the one the plant
 * process holds for scriptType. splitStatements does the cutting, and add drops blank pieces. run
 * ties these steps together and leaves commit or rollback to whoever owns the transaction. The
 * constructor's injection call is the only place in the class that can fill pdDatabaseScript,
 * which run needs when the text must be loaded.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.database.DatabaseScript;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.database.IPDDatabaseScript;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.spring.DependencyInjector;

import java.io.Serializable;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs a database script of a scheduled process in the process's transaction: the given script,
 * or else the process's script of the type (1 before the process, 2 the scheduled one, 3 after
 * it). The script's statements end with ';' at the end of a line, or stand in blocks closed by a
 * line holding only '/'; a failing statement fails the run.
 */
public class ProcessDatabaseScript implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int PRE_SCRIPT = 1;
	public static final int SCHEDULED_SCRIPT = 2;
	public static final int POST_SCRIPT = 3;

	private final Session session;
	/**
	 * Transient fields come back null after serialization, so run works only on an instance that
	 * was not serialized and read back.
	 */
	private final transient Transaction trans;
	private final DatabaseScript databaseScript;
	private final PlantProcess plantProcess;
	private final int scriptType;

	private transient IPDDatabaseScript pdDatabaseScript;

	public ProcessDatabaseScript(Session session, Transaction trans, DatabaseScript databaseScript, PlantProcess plantProcess, int scriptType) {
		this.session = session;
		this.trans = trans;
		this.databaseScript = databaseScript;
		this.plantProcess = plantProcess;
		this.scriptType = scriptType;
		DependencyInjector.injectDependencies(this);
	}

	public Session getSession() {
		return session;
	}

	/**
	 * An explicit script always wins; otherwise scriptType picks the process's pre, scheduled or
	 * post script, and any other type, or no process, gives null, so run does nothing.
	 */
	private DatabaseScript getScript() {
		if (databaseScript != null)
			return databaseScript;
		if (plantProcess == null)
			return null;
		switch (scriptType) {
			case PRE_SCRIPT:
				return plantProcess.getPreScript();
			case SCHEDULED_SCRIPT:
				return plantProcess.getScheduledScript();
			case POST_SCRIPT:
				return plantProcess.getPostScript();
			default:
				return null;
		}
	}

	/**
	 * The statements of the script text.
	 */
	static ArrayList<String> splitStatements(String script) {
		// Example: the lines 'delete from A;' and 'update B set x = 1;' give two statements
		// without their semicolons, while 'BEGIN', 'x := 1;', 'END;', '/' give one block 'BEGIN x
		// := 1; END;' that keeps its inner and final semicolons.
		ArrayList<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (String line : script.split("\r?\n")) {
			String trimmed = line.trim();
			if (trimmed.equals("/")) {
				add(statements, current.toString());
				current.setLength(0);
				continue;
			}
			current.append(line).append('\n');
			// The test runs on all text gathered so far, so once the piece starts with a block
			// keyword no later semicolon ends it; only a '/' line does.
			boolean block = current.toString().trim().toUpperCase().matches("(?s)^(BEGIN|DECLARE|CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER)).*");
			if (!block && trimmed.endsWith(";")) {
				String statement = current.toString().trim();
				add(statements, statement.substring(0, statement.length() - 1));
				current.setLength(0);
			}
		}
		// Text after the last terminator, such as a final statement without ';' or a block without
		// '/', still becomes a statement; an empty script yields an empty list.
		add(statements, current.toString());
		return statements;
	}

	private static void add(ArrayList<String> statements, String statement) {
		if (statement.trim().length() > 0)
			statements.add(statement.trim());
	}

	public void run() throws Exception {
		DatabaseScript script = getScript();
		if (script == null)
			return;
		// The script may arrive without its text; loadInfo fills it from the database, and if it
		// is still null there is nothing to run.
		if (script.getScript() == null)
			pdDatabaseScript.loadInfo(trans, script);
		if (script.getScript() == null)
			return;
		Statement stmt = null;
		try {
			stmt = trans.getConnection().createStatement();
			// Statements run in script order; a failure stops at that statement, and those before
			// it stay executed but uncommitted in the caller's transaction.
			for (String statement : splitStatements(script.getScript()))
				stmt.execute(statement);
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog("Database script " + script.getCode() + " of process " + (plantProcess == null ? "" : plantProcess.smallInfo()) + ": " + e.getMessage());
			// Rethrown after logging so the caller sees the failure; the finally block closes the
			// statement either way.
			throw e;
		} finally {
			DbUtils.close(stmt);
		}
	}

}
