/*
 * Runs SQL update scripts against an Oracle database through sqlplus or an MS SQL database through
 * osql, each as an external process. For every script, executeScripts first rewrites a wrapper
 * file, command.file in the scripts folder. For Oracle that wrapper records the script in
 * dbUser.sqlscript before running it; for MS SQL it checks that table afterwards. executeScripts
 * then builds the matching command line, executes it and moves scripts that exit with 0 to the
 * completed folder. Every script overwrites the same command.file, so scripts run strictly one
 * after another, sharing the constructor's connection data, folder, update type and server
 * manager; the outcome goes to DlgAdminTool or DBTool through their static setValues.
 */
package obvatia.bl.session;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.dal.session.DBTool;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.DlgAdminTool;
import obvatia.forms.FrameServer;
import obvatia.forms.MainUI;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.JABSProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.naming.NamingException;

public class UpdateDBTool {

	private String dbSID = null;
	private String dbUser = null;
	private String dbPassword = null;
	private String dbServerName = null;
	private File sqlScriptsDir = null;
	/**
	 * Exit code of the most recently run script, reset to 0 at the start of each non-empty batch;
	 * a non-zero value stops the batch and is reported to the caller.
	 */
	private int errorCode = 0;
	private boolean noPlSqlLog = false;
	private String databaseHomeDir = null;

	/**
	 * Compared case-insensitively with "procedure": that value turns Oracle Script_ and
	 * deleteITables scripts into clob-wrapped calls and makes executeScripts delete the leftover
	 * .tmp wrappers.
	 */
	private String dbUpdateType = null;

	IServerMgr serverMgr;

	public UpdateDBTool(String dbSID, String dbUser, String dbPassword,
			String dbServerName, File sqlScriptsDir, String updateType)
			throws RemoteException, NamingException {
		if (FrameServer.isRemoteServer())
			this.serverMgr = MainUI.getServerManager();
		else
			this.serverMgr = ServerMgr.getInstance();
		this.dbSID = dbSID;
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbServerName = dbServerName;
		this.sqlScriptsDir = sqlScriptsDir;
		this.dbUpdateType = updateType;
		// A failure here is only logged, leaving databaseHomeDir null, which makes executeScripts
		// throw before running anything.
		try {
			this.databaseHomeDir = this.serverMgr.getDatabaseHomeDir();
				this.noPlSqlLog = this.serverMgr.isNoPlSqlLog();
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * Collects the wrappers that rewriteCommandFileOracle creates with File.createTempFile, whose
	 * prefix comes from a Script_ name and whose suffix is .tmp, ignoring case. listFiles returns
	 * null for an unreadable folder, giving an empty list; other errors go to
	 * ExceptionHandlerServer.handle and the partial list is returned.
	 */
	private ArrayList getTempFilesToDelete() throws ServerArchipelException {
		ArrayList scripts = new ArrayList();
		try {
			// filter to get .tmp files
			FilenameFilter ff = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith(
							"script_".toLowerCase())
							&& name.toLowerCase().endsWith(".tmp");
				}
			};

			File[] files = this.sqlScriptsDir.listFiles(ff);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					scripts.add(files[i]);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
		}
		return scripts;
	}

	/**
	 * executeScripts
	 * 
	 * @param parentObj -
	 *            who called and must be notified about progress bar refresh; it
	 *            could be null
	 * @param scriptsToRun -
	 *            scripts to run; if null or empty nothing is run
	 * @throws DBToolException
	 *             if anything goes wrong
	 */
	public void executeScripts(Object parentObj, List<File> scriptsToRun,
			JABSProgressBar progressBar,  boolean disposeProgressBar) throws DBToolException {
		String scriptName = "";
		String logName = "";
		// Checked outside the try, so a missing database home throws before the finally block and
		// the caller's dialog receives no values.
		if (this.databaseHomeDir == null) {
			throw new DBToolException(
					"OracleHome must be defined in server.properties file!", "");
		}
		try {
			if (scriptsToRun != null && scriptsToRun.size() > 0) {
				this.errorCode = 0;

				Iterator<File> it = scriptsToRun.iterator();
				while (it.hasNext()) {
					File currentScript = it.next();
					scriptName = currentScript.getName();
					String command = "";

					// Server type 0 selects the sqlplus path and 1 the osql path. Any other value
					// leaves command empty, so Runtime.exec throws IllegalArgumentException and
					// the catch below logs the script as skipped. These calls sit outside the
					// per-script try, so a ServerArchipelException from building the wrapper ends
					// the whole batch as a DBToolException.
					if (this.serverMgr.getServerType() == 0)
						command = executeScriptOracle(currentScript);
					if (this.serverMgr.getServerType() == 1)
						command = executeScriptMSSql(currentScript);

					if (progressBar != null)
						progressBar.setTitle("Run script " + scriptName);
					try {
						// For MS SQL (type 1) any output on the error stream also counts as
						// failure, so a zero exit code alone is not enough there;
						// saveScriptContent runs whatever the result.
						this.errorCode = this.executeOneCommand(command,
								this.serverMgr.getServerType() == 1);
						this.serverMgr.saveScriptContent(currentScript);
						if (progressBar != null) {
							progressBar.increment();
						}
						if (progressBar != null) {
							progressBar.repaint();
						}

						// Only a zero exit moves the script to the completed folder; an existing
						// file of that name there is deleted first because File.renameTo can fail
						// when the target exists.
						if (this.errorCode == 0) {
							// rename file to prevent to be run again
							File script = new File(this.sqlScriptsDir
									+ String.valueOf(File.separatorChar) + scriptName);

							File renameToScript = new File(
									ABSFolders.getInstance()
											.getSQLScriptsCompletedFolder()
											+ scriptName);
							boolean b = false;
							if (renameToScript.exists())
								b = renameToScript.delete();
							b = script.renameTo(renameToScript);
						} else {
							// stop at the first failed script
							break;
						}
					} catch (Exception ex) {
						// probably wrong name
						try {
							// An exception here leaves errorCode at its previous value and the
							// loop carries on, unlike a non-zero exit, which breaks out.
							this.serverMgr.handleWithLogOnly(ex,
									"Skipped running " + currentScript.toString()
											+ " due to incorrect file name "
											+ ex.getMessage());
						} catch (Exception x) {
							ExceptionHandlerServer.handleWithLogOnly(x, "");
						}
						// but run next script
					}

				} // end loop trough scripts
			} // end if
			// Wrapper .tmp files are deleted after the loop whether or not the batch succeeded.
			if (this.dbUpdateType.compareToIgnoreCase("procedure") == 0) {
				try {
					ArrayList tmpFiles = this.getTempFilesToDelete();
					Iterator it = tmpFiles.iterator();
					boolean b = false;
					while (it.hasNext())
						b = ((File) it.next()).delete();
				}// end try
				catch (Exception x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			} // end if
			// prepare for message shown in results panel
			if (this.errorCode != 0) {
				// Example: a failing "Plsql_a.sql" gives "Plsql_a." plus "log", so Plsql_a.log in
				// the log folder, the same name as the spooled log when the script name has no
				// spaces.
				logName = ABSFolders.getInstance().getSQLScriptsLogFolder()
						+ scriptName.substring(0, scriptName.length() - 3)
						+ "log";
			}
		} catch (ServerArchipelException ex) {
			throw new DBToolException(ex.getMessage(), ex.getOriginalMessage());
		} catch (Exception ex) {
			try {
				this.serverMgr.handleWithLogOnly(ex, "Error running "
						+ scriptName + ": " + ex.getMessage());
			} catch (Exception x) {
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		} finally {
			// Runs after success, failure and handled exceptions alike, reporting the last script
			// name, its exit code and the log name (empty when errorCode is 0); a null parentObj
			// matches neither dialog type.
			if (parentObj instanceof DlgAdminTool) {
				DlgAdminTool.setValues(scriptName, this.errorCode, logName);
			}
			if (parentObj instanceof DBTool) {
				DBTool.setValues(scriptName, this.errorCode, logName);
			}
			if (progressBar != null && disposeProgressBar)
				progressBar.dispose();
		}

	}

	/**
	 * executeScriptOracle
	 * 
	 * @param currentScript
	 *            script to run
	 * @return the sqlplus command line
	 * @throws Exception
	 */
	public String executeScriptOracle(File currentScript) throws Exception {
		String s = "";

		// command.file is rewritten first, so the returned sqlplus line runs the wrapper built for
		// this script rather than the script itself.
		this.rewriteCommandFileOracle(currentScript);
		this.serverMgr.addToLog("... running " + currentScript.getPath());
		// sqlplus from the database home's bin folder logs in as dbUser with dbPassword at the
		// manager's connection URL and runs command.file through the @ prefix.
		s = this.databaseHomeDir + File.separatorChar + "bin"
				+ File.separatorChar + "sqlplus " + this.dbUser
				+ "/"
				+ this.dbPassword
				+ "@" + this.serverMgr.getDBConnectionURL() + " @" + this.sqlScriptsDir + String.valueOf(File.separatorChar) + "command.file";

		return s;
	}

	/**
	 * Builds the outer osql call: -i feeds it command.file, whose !! lines start a second osql on
	 * the real script, and -o captures the outer output in command.log.
	 */
	public String executeScriptMSSql(File currentScript) throws Exception {

		this.rewriteCommandFileMSSql(currentScript);
		this.serverMgr.addToLog("... running " + currentScript.getPath());
		return "osql -U " + this.dbUser
				+

				" -S " + this.dbServerName + " -d " + this.dbSID + " -e -n -b" // -b
																				// raise
																				// error
																				// exit
																				// code
																				// is
																				// returned
																				// by
																				// osql
				+

				" -i " + this.sqlScriptsDir + String.valueOf(File.separatorChar)
				+ "command.file"
				+

				" -o " + this.sqlScriptsDir + String.valueOf(File.separatorChar)
				+ "command.log" +

				" -P " + this.dbPassword;
	}

	/**
	 * executeOneCommand
	 * 
	 * @param command
	 *            command line to execute
	 * @return int
	 * @throws Exception
	 */
	private int executeOneCommand(String command, boolean checkErrorStream) throws Exception {
		Runtime rt = Runtime.getRuntime();
		Process process = null;
		process = rt.exec(command);

		// Both streams go to gobblers started before waitFor, since a child process whose output
		// pipes are not read can block; waitFor's exit code is returned unless checkErrorStream is
		// set and the error gobbler is not empty, which yields 1.
		StreamGobbler errorGobbler = new StreamGobbler(ExceptionHandlerServer
				.getErrorLog(), process.getErrorStream());
		StreamGobbler outputGobbler = new StreamGobbler(ExceptionHandlerServer
				.getErrorLog(), process.getInputStream());
		errorGobbler.start();
		outputGobbler.start();

		// wait for command completed
		int ret = process.waitFor();

		if (checkErrorStream && ! errorGobbler.isEmpty())
			return 1;
		else
			return ret;

	}

	/**
	 * rewriteCommandFileOracle
	 * 
	 * @param script
	 *            File
	 */
	private void rewriteCommandFileOracle(File script)
			throws ServerArchipelException {
		String scriptName = script.getName();
		String abssoluteName = script.getAbsolutePath();

		File commandFile = new File(this.sqlScriptsDir + String.valueOf(File.separatorChar)
				+ "command.file");
		OutputStream fileOutput = null;
		final int ERROR_NOFILE = 1, ERROR_DISCONNECT = 2, ERROR_GLOBALUSER = 3, ERROR_GLOBALSUBROUTINE = 4;
		// The checks run in order and a later match wins, so one code is chosen per script, e.g.
		// "Script_x.sql" stays ERROR_NOFILE unless the update type is "procedure".
		int scriptType = ERROR_NOFILE;
		if (scriptName.startsWith("Plsql_")) {
			scriptType = ERROR_DISCONNECT;
		}

		if (scriptName.startsWith("System_Settings")) {
			scriptType = ERROR_GLOBALUSER;
		}

		if (scriptName.startsWith("Script_")
				|| scriptName.startsWith("deleteITables")) {
			if (this.dbUpdateType.compareToIgnoreCase("procedure") == 0)
				scriptType = ERROR_GLOBALSUBROUTINE;
		}
		// 25 slots exceed the largest branch, which fills 19; unused slots stay null and are
		// skipped when the file is written.
		String[] line = new String[25];// lines in command.file
		String logName = this.getNewLogFileName(scriptName);
		int i = 0;
		try {
			if (scriptType == ERROR_NOFILE
					|| scriptType == ERROR_GLOBALUSER) {

				// whenever sqlerror makes sqlplus exit with the failing statement's SQL code,
				// which becomes errorCode. The block records the script as 'N' (insert, or update
				// on a duplicate name) before @ runs it, so the row reaches 'Y' only if the script
				// got through.
				line[i++] = "whenever sqlerror exit sql.sqlcode\r\n";
				line[i++] = "set echo on\r\n";
				line[i++] = "set define off\r\n";
				line[i++] = "spool " + ABSFolders.getInstance()
								.getSQLScriptsLogFolder()
						+ logName.replace(' ', '_') + "\r\n";
				// fill table with couple of sql statements
				line[i++] = "\r\ndeclare\r\n";
				line[i++] = "begin\r\n";
				line[i++] = "  insert into "
						+ this.dbUser
						+ ".sqlscript (scriptname, issuccessful, createddate)"
						+ " values ('" + scriptName + "', 'N', sysdate);\r\n";
				line[i++] = "exception when dup_val_on_index then \r\n";
				line[i++] = "  update "
						+ this.dbUser
						+ ".sqlscript"
						+ " set issuccessful = 'N', modifieddate = sysdate where scriptname = '"
						+ scriptName + "';\r\n";
				line[i++] = "end;\r\n/\r\ncommit;\r\n\r\n";
				line[i++] = "@\"" + abssoluteName + "\"\r\n";
				// fill table (2)
				line[i++] = "\r\nupdate "
						+ this.dbUser
						+ ".sqlscript"
						+ " set issuccessful = 'Y' where scriptname = '"
						+ scriptName + "';\r\n";
				line[i++] = "commit;\r\n";
				line[i++] = "set define on\r\n";
				line[i++] = "set echo off\r\n";
				line[i++] = "spool off\r\n";
				line[i++] = "exit\r\n";
			}
			if (scriptType == ERROR_DISCONNECT) {

				// The Plsql_ variant omits whenever sqlerror and the commits, so SQL errors inside
				// the script do not stop sqlplus and the row is set to 'Y' whatever happened.
				line[i++] = "set echo on\r\n";
				line[i++] = "set define off\r\n";
				line[i++] = "spool " + ABSFolders.getInstance()
								.getSQLScriptsLogFolder()
						+ logName.replace(' ', '_') + "\r\n";
				// fill table with couple of sql statements
				line[i++] = "\r\ndeclare\r\n";
				line[i++] = "begin\r\n";
				line[i++] = "  insert into "
						+ this.dbUser
						+ ".sqlscript (scriptname, issuccessful, createddate)"
						+ " values ('" + scriptName + "', 'N', sysdate);\r\n";
				line[i++] = "exception when dup_val_on_index then \r\n";
				line[i++] = "  update "
						+ this.dbUser
						+ ".sqlscript"
						+ " set issuccessful = 'N', modifieddate = sysdate where scriptname = '"
						+ scriptName + "';\r\n";
				line[i++] = "end;\r\n/\r\n";
				line[i++] = "@\"" + abssoluteName + "\"\r\n";
				// fill table (2)
				line[i++] = "\r\nupdate "
						+ this.dbUser
						+ ".sqlscript"
						+ " set issuccessful = 'Y' where scriptname = '"
						+ scriptName + "';\r\n";
				line[i++] = "set define on\r\n";
				line[i++] = "set echo off\r\n";
				line[i++] = "spool off\r\n";
				line[i++] = "exit\r\n";
				line[i++] = "\r\n";// always 3 empty lines
				line[i++] = "\r\n";
				line[i++] = "\r\n";
			}
			if (scriptType == ERROR_GLOBALSUBROUTINE) {
				BufferedReader in = null;
				BufferedWriter out = null;
				try {

					// The prefix keeps the name up to and including the dot before .sql, e.g.
					// "Script_a.sql" gives "Script_a." and a temp file Script_a.<digits>.tmp,
					// which getTempFilesToDelete matches later.
					File tempFile = File.createTempFile(scriptName.substring(0,
							scriptName.indexOf(".sql") + 1), ".tmp",
							this.sqlScriptsDir);
					tempFile.deleteOnExit();

					Path path = Paths.get(abssoluteName);
					in = Files.newBufferedReader(path, Charset.defaultCharset());
					path = Paths.get(tempFile.getAbsolutePath());
					out = Files.newBufferedWriter(path, Charset.defaultCharset());
					// The generated block concatenates the script text into clob c and hands it to
					// dbUser.Pack_Script.execScriptFile, so the script runs as one call instead of
					// statement by statement in sqlplus.
					out.write("declare\r\n");
					out.write("c clob := '';\r\n");
					out.write("begin\r\n");
					out.write("dbms_output.enable(100000);\r\n");
					out.write("c := c || '");
					String s = "";
					// Each line lands inside a quoted literal, so single quotes are doubled (it's
					// becomes it''s); a "--section break" line first closes the literal and starts
					// a new c := c || ' piece, and lines holding only / are dropped.
					while ((s = in.readLine()) != null) {
						if (s.contains("--section break"))
							out.write("';\r\nc := c || '");
						if (s.trim().equalsIgnoreCase("/"))
							continue;
						out.write(s.replaceAll("'", "''") + '\r' + '\n');// escape
						// single
						// quotes
					}
					s = "';\r\n";
					out.write(s);

					out.write(this.dbUser
							+ ".Pack_Script.execScriptFile(c);\r\n");
					out.write("end;\r\n/");

					// Same tracking as the default wrapper, but @ runs the generated .tmp block,
					// and serveroutput is on around it so the package's dbms_output reaches the
					// spooled log.
					line[i++] = "whenever sqlerror exit sql.sqlcode\r\n";
					line[i++] = "set echo on\r\n";
					line[i++] = "set define off\r\n";
					line[i++] = "spool "
							+ ABSFolders.getInstance()
									.getSQLScriptsLogFolder()
							+ logName.replace(' ', '_') + "\r\n";
					// fill table with couple of sql statements
					line[i++] = "\r\ndeclare\r\n";
					line[i++] = "begin\r\n";
					line[i++] = "  insert into "
							+ this.dbUser
							+ ".sqlscript (scriptname, issuccessful, createddate)"
							+ " values ('" + scriptName + "', 'N', sysdate);\r\n";
					line[i++] = "exception when dup_val_on_index then \r\n";
					line[i++] = "  update "
							+ this.dbUser
							+ ".sqlscript"
							+ " set issuccessful = 'N', modifieddate = sysdate where scriptname = '"
							+ scriptName + "';\r\n";
					line[i++] = "end;\r\n/\r\ncommit;\r\n\r\n";
					line[i++] = "set serveroutput on size 100000\r\n";
					line[i++] = "@\"" + tempFile.getAbsolutePath() + "\"\r\n";
					// fill table (2)
					line[i++] = "\r\nset serveroutput off\r\n";
					line[i++] = "update "
							+ this.dbUser
							+ ".sqlscript"
							+ " set issuccessful = 'Y' where scriptname = '"
							+ scriptName + "';\r\n";
					line[i++] = "commit;\r\n";
					line[i++] = "set define on\r\n";
					line[i++] = "set echo off\r\n";
					line[i++] = "spool off\r\n";
					line[i++] = "exit\r\n";

				} catch (IOException x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
					throw new ServerArchipelException("Script wrapper file can not be created: "
							+ x.getMessage(), x.getMessage());
				}// try-catch
				finally {
					try {
						if (in != null)
							in.close();
						if (out != null)
							out.close();
					} // end try
					catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}// end catch
				}// end finally
			}// end if for Global sub routine
			// command.file is deleted and recreated for every script, so only the current wrapper
			// is on disk when sqlplus reads it.
			boolean b = false;
			b = commandFile.delete();
			try {
				b = commandFile.createNewFile();
			} catch (Exception ex) {
				throw new ServerArchipelException("Command file can not be created: "
						+ ex.getMessage(), ex.getMessage());
			}

			Path path = Paths.get(commandFile.getAbsolutePath());
			fileOutput = Files.newOutputStream(path);
			for (i = 0; i < line.length; i++) {
				if (line[i] != null)
					fileOutput.write(line[i].getBytes(Charset.defaultCharset()));
			}
			fileOutput.flush();
		} catch (IOException ex) {
			try {
				this.serverMgr.handle(ex);
			} catch (Exception x) {
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		} finally {
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}

			} catch (Exception ex) {
				try {
					this.serverMgr.handle(ex);
				} catch (Exception x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			}

		}

	}

	/**
	 * rewriteCommandFileMSSql
	 * 
	 * @param script
	 *            File
	 */
	private void rewriteCommandFileMSSql(File script)
			throws ServerArchipelException {
		String scriptName = script.getName();
		String abssoluteName = script.getAbsolutePath();
		File commandFile = new File(this.sqlScriptsDir + String.valueOf(File.separatorChar)
				+ "command.file");
		OutputStream fileOutput = null;
		final int GO = 1, TWO_GOS = 2;
		boolean duplicateFile = false;
		// TSQL_views scripts get their inner osql call four times, other TSQL_ scripts once;
		// System_Settings and all other names use GO with the row-count check.
		if (scriptName.startsWith("TSQL_views")) {
			duplicateFile = true;
		}

		int scriptType = GO;
		if (scriptName.startsWith("TSQL_")) {
			scriptType = TWO_GOS;
		}

		if (scriptName.startsWith("System_Settings")) {
			scriptType = GO;
		}
		// Every slot must be filled, because the write loop does not skip nulls: GO fills 8, and
		// TWO_GOS fills 3+3+2 with duplicates or 3+2+3 without.
		String[] line = new String[8];// lines in command.file
		String logName = this.getNewLogFileName(scriptName);
		int i = 0;
		try {
			// Inner osql call for the real script, logging to the log folder under
			// getNewLogFileName; -b is added only for the GO type, so TWO_GOS runs get no error
			// exit code from it.
			String osqlCommand = "osql -U " + this.dbUser +

			" -S " + this.dbServerName + " -d " + this.dbSID + " -e -n"
					+ ((scriptType == GO) ? " -b" : "")
					+ // -b raise
						// error
						// exit
						// code
						// is
						// returned
						// by
						// osql
					" -i " + abssoluteName + " -o " +
					ABSFolders.getInstance().getSQLScriptsLogFolder()
					+ logName.replace(' ', '_') +
					" -P "
					+ this.dbPassword + " -r 1 ";

			if (scriptType == GO) {
				line[i++] = "set ansi_nulls on\r\n";
				line[i++] = "go\r\n";
				// osql runs !! lines as operating-system commands, so the outer osql launches the
				// inner one and then queries sqlscript. EXIT (SELECT @@ROWCOUNT) makes the outer
				// exit code the number of this script's rows not marked 'Y'; one such row gives
				// errorCode 1 and stops the batch.
				line[i++] = "!!" + osqlCommand + "\r\n";
				line[i++] = "set ansi_nulls on\r\n";
				line[i++] = "select * from sqlscript where scriptname = '"
						+ scriptName + "' and issuccessful != 'Y';\r\n";
				line[i++] = "EXIT (SELECT @@ROWCOUNT)\r\n";
				line[i++] = "go\r\n"; // TODO commit is done per script file; to
										// be done per each sql statement
				line[i++] = "\r\n";
			}
			if (scriptType == TWO_GOS) {
				line[i++] = "set ansi_nulls on\r\n";
				line[i++] = "go\r\n";
				line[i++] = "!!" + osqlCommand + "\r\n";
				if (duplicateFile) {// duplicate for the file recompiled
					line[i++] = "!!" + osqlCommand + "\r\n";
					line[i++] = "!!" + osqlCommand + "\r\n";
					line[i++] = "!!" + osqlCommand + "\r\n";
				}
				line[i++] = "set ansi_nulls on\r\n";
				line[i++] = "go\r\n"; // TODO commit is done per script file; to
										// be done per each sql statement
				if (!duplicateFile) {
					line[i++] = "\r\n"; // unnecessary but the length is the
										// same
					line[i++] = "\r\n";
					line[i++] = "\r\n";

				}
			} // terminate if for two GO scenarios
			boolean b = false;
			b = commandFile.delete();
			b = commandFile.createNewFile();

			Path path = Paths.get(commandFile.getAbsolutePath());
			fileOutput = Files.newOutputStream(path);
			for (i = 0; i < line.length; i++) {
				fileOutput.write(line[i].getBytes(Charset.defaultCharset()));
			}
			fileOutput.flush();

		} catch (IOException ex) {
			try {
				this.serverMgr.handle(ex);
			} catch (Exception x) {
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		} finally {
			try {
				fileOutput.close();
			} catch (Exception ex) {
				try {
					this.serverMgr.handle(ex);
				} catch (Exception x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			}
		}

	}

	/**
	 * getNewLogFileName
	 * 
	 * @param scriptName
	 *            String
	 * @return String
	 */
	private String getNewLogFileName(String scriptName) {
		// Replaces everything from the last dot with .log, e.g. "Plsql_a.5.sql" gives
		// "Plsql_a.5.log"; a name without a dot makes substring throw
		// StringIndexOutOfBoundsException.
		return scriptName.substring(0, scriptName.lastIndexOf(".")) + ".log";
	}

	/**
	 * 
	 * @return list of scripts to run
	 * @throws ServerArchipelException in case of any error
	 */
	public List<File> getConversionScriptsToRun() throws ServerArchipelException {
		List<File> scripts = new ArrayList<File>();
		try {
			// The version joins major, minor and micro with dots, with minor and micro passed
			// through ABSUtil.LeftPad with width 2 and '0'. The revision is the mapped value from
			// ABSUtil.hashToRevision, or the raw hash when it is unmapped.
			VersionDto serverVersion = this.serverMgr.getServerVer();
			String version = serverVersion.getMajor() + "."
					+ ABSUtil.LeftPad(serverVersion.getMinor(), 2, '0') + "."
					+ ABSUtil.LeftPad(serverVersion.getMicro(), 2, '0');
			String revisionNumberForScript = "";
			if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null)
				revisionNumberForScript = ABSUtil.hashToRevision
						.get(serverVersion.getHash()).toString();
			else
				revisionNumberForScript = serverVersion.getHash();
			// The returned list follows this template order, which is the order executeScripts
			// runs them.
			final String[] template = {
					"deleteITables."+revisionNumberForScript+".sql",
					"EmptyITableDatabaseScript."+revisionNumberForScript+".sql",
					"Plsql_import_packages_" +version
							+ "."+revisionNumberForScript+".sql" };
			// filter to get script file source
			FilenameFilter ff = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equalsIgnoreCase(template[0]);
				}
			};
			// Names match ignoring case and at most one file per template is taken; when listFiles
			// returns null the template is skipped.
			File[] files = this.sqlScriptsDir.listFiles(ff);
			if (files != null && files.length > 0)
				scripts.add(files[0]);
			ff = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equalsIgnoreCase(template[1]);
				}
			};
			files = this.sqlScriptsDir.listFiles(ff);
			if (files != null && files.length > 0)
				scripts.add(files[0]);
			ff = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equalsIgnoreCase(template[2]);
				}
			};
			files = this.sqlScriptsDir.listFiles(ff);
			if (files != null && files.length > 0)
				scripts.add(files[0]);
			// Missing names are logged only when some but not all three were found; none found
			// returns an empty list silently, and errors go to ExceptionHandlerServer.handle with
			// the list gathered so far returned.
			if (scripts.size() > 0 && scripts.size() < 3) {
				for (int i = 0; i < template.length; i++) {
					File scriptChk = new File(this.sqlScriptsDir
							+ String.valueOf(File.separatorChar) + template[i]);
					if (!scripts.contains(scriptChk))
						ExceptionHandlerServer.addToLog(template[i]
								+ " is missing.", 2);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer
					.handle(ex, " ", null, Locale.getDefault());
		}
		return scripts;
	}
}
