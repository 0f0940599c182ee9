package obvatia.dal.session;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.UpdateDBTool;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.FrameServer;
import obvatia.forms.LogViewer;
import obvatia.forms.MainUI;
import obvatia.forms.MyFileChooser;
import obvatia.util.ABSFolders;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.JABSProgressBar;
import obvatia.util.ProxyCallbackProgressListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.NamingException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public abstract class DBTool {

	/**
	 * Resource bundle
	 */
	protected static final ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");
	
	/**
	 * Database SID
	 */
	protected String dbSID = null;
	
	
	/**
	 * Database user
	 */
	protected String dbUser = null;
	
	
	/**
	 * Database password
	 */
	protected String dbPassword = null;
	
	
	/**
	 * Database server name
	 */
	protected String dbServerName = null;
	
	/**
	 * this object
	 */
	protected DBTool thisObj = null;
	
	/**
	 * the script witch is runing.
	 */
	static String thisScriptName;
	
	/**
	 * error code of the last script run
	 */
	static int thisErrorCode;
	
	
	public boolean thisUpdateScripts;
	
	
	/**
	 * the log for current script in progress
	 */
	static String thisLogName;
	
	/**
	 * sql scripts directory
	 */
	protected File sqlScriptsDir = null;
	
	/**
	 * database version
	 */
	protected VersionDto dbVersion;
	
	/**
	 * server version
	 */
	protected VersionDto serverVersion;
	
	
	/**
	 * last scripts version 
	 * key = version(74.02), value = last script name/script number
	 */
	static TreeMap<String, String> lastScriptList = null;
	
	
	/**
	 * prefix for files
	 */
	protected String sqlScriptPrefix = "";
	
	
	/**
	 * Sufix for files
	 */
	protected String sqlScriptSufix = "";
	
	
	/**
	 * Parent frame
	 */
	protected JFrame parentFrame;
	
	/**
	 * Reference server manager or proxy to server manager
	 */
	IServerMgr serverMgr;
	
	//error code marking a script run that is still in progress
	private static final int SCRIPT_IN_PROGRESS = -999999;
	
	/**
	 *  The name of ABSDUMPDIR 
	 */
	public static final String ABSDUMPDIR = "ABSDUMPDIR";
	
	//constants used for rights check 
	public static final int CHECK_PRIV_ALL = 0;
	public static final int CHECK_PRIV_EXP_ONLY = 1;
	public static final int CHECK_PRIV_IMP_ONLY = 2;
	public static final int CHECK_PRIV_DIRECTORY_ONLY = 3;
	
	
	/**
	 * Tool that allows user the choice for tablespace
	 */
	protected TablespaceChooser tableSpaceChooser = null;
	
	
	/**
	 * DBTool constructor.
	 * 
	 * @param parentFrame parent frame
	 * @throws RemoteException
	 * 			I. If an error occurs, then, a RemoteException is thrown.
	 * @throws NamingException
	 * 			I. If an error occurs, then, a NamingException is thrown.
	 * @throws ServerArchipelException
	 * 			I. If an error occurs, then, a ServerArchipelException is thrown.
	 */
	protected DBTool(JFrame parentFrame) throws RemoteException, NamingException, ServerArchipelException {
		
		thisObj = this;
		this.parentFrame = parentFrame;
		
		if (FrameServer.isRemoteServer()) {
			serverMgr = MainUI.getServerManager();
		} else {
			serverMgr = ServerMgr.getInstance();
		}
		
		// initialize sqlScriptsDir.
		try {
			// set prefix and sufix for files.
			if (serverMgr.getServerType() == 0) {
				sqlScriptPrefix = "";
				sqlScriptSufix = "";
			}
			if (serverMgr.getServerType() == 1) {
				sqlScriptPrefix = "MSSql_";
				sqlScriptSufix = "_MSSql";
			}
			
			// The last-script list comes from the server manager and is shared statically by every
			// DBTool instance.
			lastScriptList = serverMgr.getLastScriptList();
			String sqlScriptsDirString = ABSFolders.getInstance().getSQLScriptsFolder();
			sqlScriptsDir = new File(sqlScriptsDirString);				
			String sqlCompletedDirString = ABSFolders.getInstance().getSQLScriptsCompletedFolder();
			File fCompleted = new File(sqlCompletedDirString);
			// The completed, log and create-database folders must exist before scripts can be
			// moved or logged.
			if (!fCompleted.isDirectory() ) {
				throw new ServerArchipelException(res.getString("msgFolder1") + " " + sqlCompletedDirString + " " + res.getString("msgFolder2") + "!", "");
			}
			String sqlLogDirString = ABSFolders.getInstance().getSQLScriptsLogFolder();
			File fLog = new File(sqlLogDirString);
			if (!fLog.isDirectory() ) {
				throw new ServerArchipelException("Directory " + sqlLogDirString + " does not exist!", "");
			}
			String sqlCreateDBDirString = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
			File fCreateDB = new File(sqlCreateDBDirString);
			if (!fCreateDB.isDirectory() ) {
				throw new ServerArchipelException("Directory " + sqlCreateDBDirString + " does not exist!", "");
			}
			if (!fLog.isDirectory() ) {
				throw new ServerArchipelException(res.getString("msgFolder1") + " " + sqlLogDirString + " " + res.getString("msgFolder2") + "!", "");
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
		}
	}
	
	
	/**
	 * Set script name, error code and log name.
	 * 
	 * @param scriptFileName script file name.
	 * @param errorCode error code.
	 * @param logFileName log file name.
	 */
	public static void setValues(String scriptFileName, int errorCode, String logFileName) {
		// Set by the script runner, then read by the run methods after executeScripts returns.
		// Static, so they are shared across instances.
		thisScriptName = scriptFileName;
		thisErrorCode = errorCode;
		thisLogName = logFileName;
	}
	
	
	/**
	 * Set error code.
	 * 
	 * @param errorCode error code.
	 */
	public static void setErrorCode(int errorCode) {
		thisErrorCode = errorCode;
	}
	
	
	/**
	 * Run scripts on a database.
	 * 
	 * @param dbVersion
	 * @param serverVersion
	 * @param updateDB false(check which scripts needs to run)/true(force user to run scripts) flag 
	 * @param automaticUpdate
	 * @throws Exception
	 */
	public void updateDB(VersionDto dbVersion, VersionDto serverVersion, boolean updateDB, boolean automaticUpdate) 
		throws Exception {
					
		// The database home directory is required before any script can run.
		if (serverMgr.getDatabaseHomeDir() == null) {
			throw new ServerArchipelException("OracleHome must be defined in server.properties file!", "");
		}
		
		this.dbVersion = dbVersion;
		this.serverVersion = serverVersion;
		
		int retValue = 0;
		setErrorCode(0);
		thisUpdateScripts = false;
		
		Transaction trans = null;
		
		try {
			
			File packScriptToRun = null;
			// 1 means no pack script ran yet. runPackScript replaces it with the error code of
			// that run, 0 on success.
			retValue = 1;
			
			//run pack_script
			packScriptToRun = new File(sqlScriptsDir, "PACK_SCRIPT" + sqlScriptSufix + ".sql");
			
			if (packScriptToRun.exists()) {
				retValue = runPackScript(parentFrame, packScriptToRun);
			} else {
				// If there is no fixed-name pack script, a version-specific one named by revision,
				// or by the hash when no revision is known, is tried.
				String packScriptName = "PACK_SCRIPT.";
				
				if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null) {
					packScriptName = packScriptName + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql";
				} else {
					//no revision known for the hash - use the hash itself
					packScriptName = packScriptName + serverVersion.getHash()  + ".sql";
				}
				packScriptToRun = new File(sqlScriptsDir, packScriptName);
				
				//if pack_script file exist
				if (packScriptToRun.exists()) {
					retValue = runPackScript(parentFrame, packScriptToRun);
				}
			}
			
			/*
			 * if no pack_script was run, check if PACK_SCRIPT has run before,
			 * if NO package has run -> stop with message.
			 */ 
			if (retValue == 1) {
				
				if (!isPackScriptRunIntoDB(true)) {
					throw new ServerArchipelException(res.getString("msgPackScriptMissing"), 
							res.getString("msgPackScriptMissing"));
				} else {
					retValue = 0;
				}
			}
			
			
			// get scripts that are to be run.
			trans = TransactionManager.getInstance().getServerTransaction();
			List<File> scriptsToRun = getDBScriptsToRun(trans, updateDB || automaticUpdate);
			
			// Check-only mode: report missing scripts and return without running anything.
			if (!updateDB && !automaticUpdate) {
				try {
					//if update is not available on this version -> check if any scripts are missing on this version
					getMissingScripts(trans, false, scriptsToRun);
				} catch (DBToolException ex) {
					throw new ServerArchipelException("", res.getString("msgMissingUpdateScripts"));
					
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
				}
				return;
			}
								
			// get conversion scripts before all to be run.
			List<File> conversionScripts = new ArrayList<File>();
			
			if (updateDB) {
				conversionScripts.addAll(new UpdateDBTool(dbSID, dbUser, dbPassword, 
						dbServerName, sqlScriptsDir, serverMgr.getDBUpdateType()).getConversionScriptsToRun());

				
				if (conversionScripts != null && conversionScripts.size() > 0) {
					// Fewer than three conversion scripts are treated as an incomplete set and
					// discarded entirely, with a dialog.
					if (conversionScripts.size() < 3) {
						JOptionPane.showMessageDialog(parentFrame, "Conversion scripts not run. Not all scripts provided. See server log for details.", 
								"Conversion warning", JOptionPane.ERROR_MESSAGE);
						conversionScripts.clear();
					} else {
						scriptsToRun.addAll(conversionScripts);
					}
				}
				
				// tablespace check runs only for the "procedure" update type
				if (serverMgr.getDBUpdateType().compareToIgnoreCase("procedure") == 0) {
					tablespaceCheck();
				}
				
				try {
					//if update is available on this version -> check if any scripts are missing on this version
					getMissingScripts(trans, false, scriptsToRun);
				} catch (DBToolException ex) {
					throw new ServerArchipelException("", res.getString("msgMissingUpdateScripts"));
					
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
				}
			}
			
			
			if (scriptsToRun != null && scriptsToRun.size() > 0) {
				// The pack script succeeded or was found earlier, so the update may proceed.
				if (retValue == 0) {
					
					if (serverMgr.getDBUpdateType().compareToIgnoreCase("procedure") == 0) {
						//if update procedure check rights to carete PLSQL objects
						if (!hasUserRightsForPackScript(trans)) {
							return;
						}
					}
					
					// Pause before the chooser or before running the scripts.
					Thread.sleep(2000);
					
					if (updateDB) {
					    // show file chooser.
					    retValue = showFileChooser(scriptsToRun);
					    // Cancelling the chooser here ends in a DBToolException; the similar
					    // branch below just returns.
					    if (retValue != 0) throw new DBToolException("", ""); // updating stopped by user; 
					    runUpdateScripts(parentFrame, scriptsToRun);
					} else {
						runMuteUpdateScripts(parentFrame, scriptsToRun);
					}
				} else {
					// The pack script failed and update scripts are pending, which is treated as
					// an error.
					if (thisUpdateScripts) {
						throw new DBToolException("", "");// updating ended but PACK_SCRIPT is needed run.
					} else {
						Thread.sleep(2000);
						if (updateDB) {
							retValue = showFileChooser(scriptsToRun);
							if (retValue != 0) return; // updating stopped by user;
							runUpdateScripts(parentFrame, scriptsToRun);
						} else {
							runMuteUpdateScripts(parentFrame, scriptsToRun);
						}
					}
				}
			}
			
			// A nonzero code left by any run marks the update as failed before versions are
			// refreshed.
			if (thisErrorCode != 0) {
				throw new DBToolException("", "");// updating ended with errors.
			}
					
					
			// The database version is re-read after the scripts ran, and a fresh transaction is
			// taken so the final gap check sees their results.
			serverMgr.retrieveVersions();
			this.dbVersion = serverMgr.getDBVersion();
			
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			
			trans = TransactionManager.getInstance().getServerTransaction();
			
			try {
					//get all missing scripts on all versions
					getMissingScripts(trans, true, scriptsToRun);
				} catch (DBToolException ex) {
					throw new ServerArchipelException("", res.getString("msgMissingUpdateScripts"));
					
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
				}
			
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	/**
	 * @param scriptsToRun
	 * @return file chooser value
	 * @throws Exception 
	 */
	private int showFileChooser(List<File> scriptsToRun) throws Exception {
		//init. file dialog
		File[] fs = new File[scriptsToRun.size()];
		Iterator<File> itf = scriptsToRun.iterator();
		int i = 0;
		while (itf.hasNext()) {
			fs[i++] = itf.next();
		}
	    MyFileChooser fc = new MyFileChooser(sqlScriptsDir, false, false);
		fc.addPropertyChangeListener(fc);
		fc.setDialogTitle(res.getString("titleRunScripts"));
		fc.setPreferredSize(new Dimension(500, 400));
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(true);
		FileFilter ff = new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Only the scripts to be run are shown, all preselected. The return value is the
				// chooser's option, 0 when approved.
				return (scriptsToRun.indexOf(f) > -1);
			}
			/**
			 *
			 * @return the description.
			 */
			public String getDescription() {
				return res.getString("msgScriptFileFilter") + " (*.sql)";
			}
		};
		fc.addChoosableFileFilter(ff);
		fc.setSelectedFiles(fs);
		return fc.showDialog(parentFrame, res.getString("titleRun"));			
    }

	
	/**
	 * 
	 * @param parentFrame
	 * @param scriptsToRun
	 * @throws Exception
	 */
	private void runUpdateScripts(JFrame parentFrame, List<File> scriptsToRun) throws Exception {
		// Marks the run as started so the checks after it can tell a finished run from one that
		// never reported.
		thisErrorCode = SCRIPT_IN_PROGRESS;
		final JABSProgressBar progressBar = new JABSProgressBar(parentFrame);
		progressBar.setModal(true);
		progressBar.setSize(new Dimension(300, 50));
		progressBar.validate();
		progressBar.setTitle("Run script...");
		try {
			// Four units for the steps after the scripts, beyond one per script. Five steps
			// follow, so the bar can pass its total.
			progressBar.setNoOfUnitsBar(scriptsToRun.size() + 4);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());					
		}
		
		final JFrame frame = parentFrame;
		Thread th = new Thread() {

			public void run() {
				try {
					new UpdateDBTool(dbSID, dbUser, dbPassword, 
							dbServerName, sqlScriptsDir, serverMgr.getDBUpdateType()).executeScripts(thisObj, scriptsToRun, progressBar, false);
				} catch (Exception e) {
					ExceptionHandlerServer.addToLog(e.getMessage());
					return;
				}
				if ((thisErrorCode != 0) && (thisErrorCode != SCRIPT_IN_PROGRESS)) {
					new LogViewer(frame, thisLogName.replace(' ','_'));
					ExceptionHandlerServer.addToLog("!!! fail to run " + thisScriptName, 3);
					ExceptionHandlerServer.addToLog("");
					if (FrameServer.getInstance() != null) {
						FrameServer.getInstance().setVisible(true);
					}
				}
			}
		};
		// run() is called directly, not start(), so the scripts execute synchronously on this
		// thread before thisErrorCode is read.
		th.run();
		
		// The post-steps run only if the scripts left the code at 0. A code still at the
		// in-progress value skips them.
		if (thisErrorCode == 0) {
			int retCompileInvalidObjects = 0;
			
			try {
				progressBar.setTitle("Compile invalid objects");
				retCompileInvalidObjects = compileInvalidObjectsWrapper();
				
				progressBar.increment();progressBar.repaint();
				
				progressBar.setTitle("Create public synonyms");
				createPublicSynonyms();
				
				progressBar.increment();progressBar.repaint();
				
				progressBar.setTitle("Grant select tables");
				grantToAbssoluteSelectTables();
				
				progressBar.increment();progressBar.repaint();
				
				progressBar.setTitle("Grant select to views");
				grantToAbssoluteSelectViews();

				progressBar.increment();progressBar.repaint();

				progressBar.setTitle("Grant to sorting users");
				grantToSortingUsers(dbUser);
				
				progressBar.increment();progressBar.repaint();
				
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithDialog(parentFrame, ex, "");
			}
			// The progress bar is closed before the error dialog so the dialog is not hidden
			// behind it.
			if (retCompileInvalidObjects != 0) {
				progressBar.setVisible(false); progressBar.dispose();
				ExceptionHandlerServer.handleWithDialog(parentFrame, new Exception("Pl/Sql " + 
						res.getString("msgObjError") + "." + " " + res.getString("msgSee_ServerLog")), "Pl/Sql " + res.getString("msgObjError") + ".");
			}
		}
		progressBar.setVisible(false); progressBar.dispose();
	}
	
	
	
	/**
	 * 
	 * @param parentFrame
	 * @param scriptsToRun
	 * @throws Exception
	 */
	private void runMuteUpdateScripts(JFrame parentFrame, List<File> scriptsToRun) throws Exception {
		thisErrorCode = SCRIPT_IN_PROGRESS;
		
		final JFrame frame = parentFrame;
		Thread th = new Thread() {

			public void run() {
				try {
					new UpdateDBTool(dbSID, dbUser, dbPassword, 
							dbServerName, sqlScriptsDir, serverMgr.getDBUpdateType()).executeScripts(thisObj, scriptsToRun, null, false);
									
				} catch (Exception e) {
					ExceptionHandlerServer.addToLog(e.getMessage());
					return;
				}
				
				if ((thisErrorCode != 0) && (thisErrorCode != SCRIPT_IN_PROGRESS)) {
					new LogViewer(frame, thisLogName.replace(' ','_'));
					ExceptionHandlerServer.addToLog("!!! fail to run " + thisScriptName, 3);
					ExceptionHandlerServer.addToLog("");
					if (FrameServer.getInstance() != null) {
						FrameServer.getInstance().setVisible(true);
					}
				}
			}
		};
		// Synchronous like runUpdateScripts, with no progress bar and no post-steps.
		th.run();
	}
	
	
	
	/**
	 * Run pack_script.
	 * 
	 * @param parentFrame parent frame.
	 * @param packScript pack_script file.
	 * @throws Exception 
	 */
	private int runPackScript(JFrame parentFrame, File packScript) throws Exception {
		
		thisErrorCode = SCRIPT_IN_PROGRESS;
		
		final JFrame frame = parentFrame;
		ArrayList scripts = new ArrayList();
		scripts.add(packScript);
		Thread th = new Thread() {

			public void run() {
				try {
					new UpdateDBTool(dbSID, dbUser, dbPassword, 
							dbServerName, sqlScriptsDir, serverMgr.getDBUpdateType()).executeScripts(thisObj, scripts, null, false);
					
				} catch (Exception e) {
					ExceptionHandlerServer.addToLog(e.getMessage());
					return;
				}
				
				if ((thisErrorCode != 0) && (thisErrorCode != SCRIPT_IN_PROGRESS)) {
					new LogViewer(frame, thisLogName.replace(' ','_'));
					ExceptionHandlerServer.addToLog("!!! fail to run " + thisScriptName, 3);
					ExceptionHandlerServer.addToLog("");
					if (FrameServer.getInstance() != null) {
						FrameServer.getInstance().setVisible(true);
					}
				}
			}
		};
		th.run();
		
		// Returns the code set by the script run. It stays at the in-progress value if
		// executeScripts threw.
		return thisErrorCode;
	}
	
	
	
	/**
	 * Get scripts to be run.
	 * 
	 * @param updateDB false(check which scripts needs to run)/true(force user to run scripts) flag (connected to UPDATE FROM METADATA button)(connected to automaticUpdate)
	 * @return array list of scripts to be run.
	 * @throws ServerArchipelException 
	 */
	protected List<File> getDBScriptsToRun(Transaction trans, boolean updateDB) throws ServerArchipelException {
		
		List<File> scripts = new ArrayList<File>();

		scripts.addAll(getUpdateScriptsToRun(trans, updateDB));
					
		scripts.addAll(getPlSqlScriptsToRun());

		scripts.addAll(getOtherScriptsToRun());

		
		return scripts;
	}

	
	String[] template = null;
	
	/**
	 * Get plsql (plsql_udf..., tsql_udf...,normal and other version of scripts)
	 * @return
	 */
	private List<File> getPlSqlScriptsToRun() throws ServerArchipelException {
		
		List<File> scripts = new ArrayList<File>();

		//plsql scripts.
		if (serverMgr.getServerType() == 0) {
			template = new String[5];
			template[0] = "Plsql_functions";
			template[1] = "Plsql_packages";
			template[2] = "Plsql_procedures";
			template[3] = "Plsql_views";			
			template[4] = "Plsql_triggers";		
		}
		if (serverMgr.getServerType() == 1) {
			template = new String[4];
			template[0] = "TSQL_functions";
			template[1] = "TSQL_procedures";
			template[2] = "TSQL_views";
			template[3] = "TSQL_triggers";
		}
		
		// One entry per template; empty means no file of that kind exists for the current version.
		String[] maxScript = {"", "", "", "", "", ""};
		// Minor and micro are zero-padded to two digits. Example: 8, 3, 7 gives "8.03.07".
		String version = serverVersion.getMajor()
			+ "." + (serverVersion.getMinor().length() < 2 ? "0" + serverVersion.getMinor() : serverVersion.getMinor()) 
			+ "." + (serverVersion.getMicro().length() < 2 ? "0" + serverVersion.getMicro() : serverVersion.getMicro());
			
		
		//get the scripts of the current version from the scripts directory
		for (int i=0; i < template.length; i++) {
			final int ind = i;
			try {
				FilenameFilter ff = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.equalsIgnoreCase(
								template[ind].toLowerCase() + "_" + version + "." + serverVersion.getHash() 
								+ ".sql")
								|| name.equalsIgnoreCase(template[ind].toLowerCase() + "_" + version 
								+ "." + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql");
					}
				};
				File files[] = sqlScriptsDir.listFiles(ff);
				if (files != null && files.length > 0) {
					// The last listed file is taken as the current one. Files listed later sort
					// after it and are left alone in the old-scripts pass.
					File maxPlsql = files[files.length -1];
					maxScript[i] = maxPlsql.getName();
					
					//add the files from actual version.
					for (int k=0; k<files.length; k++) {
						scripts.add(files[k]);
					}
				} else {
					// When no file is present locally, a successful run recorded in SQLSCRIPT is
					// enough; otherwise the script is only logged as missing.
					String plSqlObjectName = template[ind] + "_" + version;
					
					if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null) {
						plSqlObjectName = plSqlObjectName + "." + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql";
					} else {
						//no revision known for the hash - use the hash itself
						plSqlObjectName = plSqlObjectName + "." + serverVersion.getHash() + ".sql";
					}
					boolean isPlSqlRunIntoDB = isScriptRunIntoDatabase(plSqlObjectName);
					if (!isPlSqlRunIntoDB) {
						ExceptionHandlerServer.addToLog(plSqlObjectName + " is missing.", 2);
					}
				}
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
		}
		
		
		//get the older files that are to be moved away
		ArrayList oldScripts = new ArrayList();
		for (int i=0; i<template.length; i++) {
			final int ind = i;
			try {
				FilenameFilter ff = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Old files are those with the template prefix that sort at or below the
						// version's ".999" name and below the current script. With no current
						// file, every match up to the version counts.
						return name.toLowerCase().startsWith(template[ind].toLowerCase())
								&& name.toLowerCase().compareTo(
										template[ind].toLowerCase() + "_" + version + ".999.sql") <= 0
								&& (maxScript[ind].equals("") || (name.toLowerCase().compareTo(
										maxScript[ind].toLowerCase()) < 0));
					}
				};
				File files[] = sqlScriptsDir.listFiles(ff);
				if (files != null && files.length > 0) {
					//add the old scripts (previous verions).
					for (int k=0; k<files.length; k++) {
						oldScripts.add(files[k]);
					}
				} 
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
		}
		
		//move old scripts to the completed directory
		moveOldScripts(oldScripts);
		
		return scripts;
	}


	private ArrayList getOtherScriptsToRun() throws ServerArchipelException {
		String[] template = new String[1];
		template[0] = "System_Settings";
		
		ArrayList scripts = new ArrayList();
		
		for (int i=0; i < template.length; i++) {
			final int ind = i;
			try {
				FilenameFilter ff = new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.equalsIgnoreCase(template[ind].toLowerCase() + "." + serverVersion.getHash() + ".sql")
								|| name.equalsIgnoreCase(template[ind].toLowerCase() + "." + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql");
					}
				};
				File files[] = sqlScriptsDir.listFiles(ff);
				if (files != null && files.length > 0) {
					for (int j=0; j<files.length; j++) {
						scripts.add(files[j]);
					}
				} else {
					String scriptName = template[ind] + ".";
					
					if (ABSUtil.hashToRevision.get(serverVersion.getHash()) != null) {
						scriptName = scriptName + ABSUtil.hashToRevision.get(serverVersion.getHash()) + ".sql";
					} else {
						//no revision known for the hash - use the hash itself
						scriptName = scriptName + serverVersion.getHash() + ".sql";
					}
					
					boolean isScriptRunIntoDB = isScriptRunIntoDatabase(scriptName);
					if (!isScriptRunIntoDB) {
						ExceptionHandlerServer.addToLog(scriptName + " is missing.", 2);
					}
				}
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
		}

		
		return scripts;
	}
	
	
	
	/**
	 * Set database parameters
	 * @throws ServerArchipelException If something went wrong
	 */
	public abstract void setDatabaseParameters(
			String setDBSID,
			String setDBUser,
			String setDBPassword,
			String setDBServerName,
			String setDBHostName,
			String setDBTimezone,
			int setDBPort,
			String setOracleHome
	) throws ServerArchipelException;
		
	
	/**
	 * Compile invalid pl/sql objects.
	 * @throws ServerArchipelException 
	 */
	public abstract int compileInvalidObjectsWrapper() throws ServerArchipelException ;
	
	/**
	 * @throws ServerArchipelException 
	 */
	public abstract String[] initDatabases() throws ServerArchipelException;
	
	/**
	 * 
	 * @return host name
	 */
	public abstract String getHostName();

	
	/**
	 * Connect to database.
	 * 
	 * @param sourceSID database SID.
	 * @param sourceUser database user.
	 * @param sourcePassword database password.
	 * @param sysdba false(get databases only)/true(get users, create user, drop user)
	 * @throws ServerArchipelException
	 */
	public abstract boolean connectToDatabase(
			String sourceSID, 
			String sourceUser, 
			String sourcePassword,
			boolean sysdba ) throws ServerArchipelException;
	
	/**
	 * Get abs database users from a database.
	 * 
	 * @param fromDataBase database.
	 * @param isOriginal 
	 * @param user 
	 * @return vector of database user names.
	 * @throws ServerArchipelException
	 */
	public abstract Vector getDatabaseUsers(String fromDataBase, boolean isOriginal, String user) 
		throws ServerArchipelException;
	
	/**
	 * Create user in database.
	 * 
	 * @param userName user name.
	 * @param password password for user.
	 * @param dataTS
	 * @param abs abs user or not.
	 * @return vector with ABS versions and response from server.
	 * @throws Exception
	 */
	public abstract Vector createUserInDatabase(String userName, String password, String dataTS,
		boolean abs) throws ServerArchipelException, Exception;
	
	/**
	 * Get tspace
	 * @throws ServerArchipelException 
	 */
	public abstract String getDataTS(String tspace, String toDataBase) 
	throws ServerArchipelException;
	
	
	/**
	 * Create user as sorting user in database.
	 * 
	 * @param sortingUser sorting user name.
	 * @param password password for sorting user.
	 * @param dataTS 
	 * @param dataTSDefaultValue 
	 * @return vector with ABS versions and response from server.
	 * @throws Exception
	 */
	public abstract Vector createSortingUserInDatabase(String sortingUser, String password, 
		String dataTS, String dataTSDefaultValue) throws ServerArchipelException, Exception;
	
	/**
	 * Drop user from a database.
	 * 
	 * @param dbUser database user.
	 * @param user 
	 * @param abs abs user or not.
	 * @param dumpDirFl 
	 * @return vector with ABS versions and response from server.
	 * @throws Exception
	 */	
	public abstract Vector dropUserFromDatabase(String dbUser, final String user,
			boolean abs, boolean dumpDirFl) throws ServerArchipelException, Exception;
	
	/**
	 * @throws ServerArchipelException
	 */
	public abstract void rebuildIndexes(String sid, String dbUser) throws ServerArchipelException;

	
	/**
	 * @throws ServerArchipelException
	 */
	public abstract void analyseSchema(String sid, String user) throws ServerArchipelException;
	
	public abstract String getUserDatabaseVersion(String sid, String user) throws Exception;

	public abstract String getUserCustomerCode(String sid, String user) throws Exception;
	
	public abstract String getDatabaseHomeDir();

	public abstract void actionsAfterImport(String sid, String user) throws Exception;

	public abstract ArrayList getAllTableNames(String sid, String user) throws Exception;

	public abstract ArrayList getAllI_TableNames(String sid, String user) throws Exception;
	
	/**
	 * Create public synonyms and run grants
	 */
	protected abstract void createPublicSynonyms() throws ServerArchipelException;

	/**
	 * Grants on prepared views.
	 */
	protected abstract void grantToAbssoluteSelectViews() throws ServerArchipelException;
			
	/**
	 * Grants on all abssolute tables
	 */
	protected abstract void grantToAbssoluteSelectTables() throws ServerArchipelException;
	
	public abstract void grantToSortingUsers(final String toUser) throws ServerArchipelException, Exception;
	
	/**
	 * @return backup location
	 */
	public abstract String retrieveBackupLocation(String dbSID, String user) throws ServerArchipelException ;

	
	public abstract void updateBackupLocation(String dbServerSid, String dbServerUser, String location) throws ServerArchipelException;

	
	public abstract boolean retreiveBeckupDirectoryAccessForNormalConnection(String dbServerSid, String dbServerUser, boolean normalConnection) throws ServerArchipelException;


	/**
	 * @throws ServerArchipelException 
	 */
	public abstract String[] retreiveBackupFileNamesFromBackupLocation(String dbServerSid, String dbServerUser, String location) throws ServerArchipelException;

	/**
	 * 
	 * @param dbServerSid
	 * @param dbServerUser
	 * @param directory
	 * @param operatonWriteBackup
	 * @throws ServerArchipelException
	 */
	public abstract boolean retrieveBackupPermission(String dbServerSid, String dbServerUser, String directory, int operatonWriteBackup) throws ServerArchipelException;

	
	/**
	 * Grant or revoke backup permission. Grant if grant is true, revoke otherwise.
	 * @param dbServerSid
	 * @param dbServerUser
	 * @param directory
	 * @throws ServerArchipelException
	 */
	public abstract void grantOrRevokeBackupPermission(boolean grant, String dbServerSid, String dbServerUser, String directory) throws ServerArchipelException;

	
	/**
	 * @param dbServerSid
	 * @throws ServerArchipelException
	 */
	public abstract String retrieveDatabaseSCN(String dbServerSid) throws ServerArchipelException;

	
	/**
	 * @param dbServerSid
	 * @throws ServerArchipelException
	 */
	public abstract String retrieveDBVersion(String dbServerSid) throws ServerArchipelException;

		
	/**
	 * Start data pump export
	 */
	public abstract void startDataPumpExport(String dbServerSid, String dbServerUser, 
			String remoteDirectoryText, String sourceDatabaseHostName, 
			String dumpFileNameText, boolean compress, boolean parallel, String tablespaceName, String timestamp) 
			throws ServerArchipelException;

	
	/**
	 * Start data pump import
	 */
	public abstract void startDataPumpImport(String dbServerSid, String dbServerUser,
			String directoryLocation, String dumpFileName, String serverSourceDatabaseName,
			String tablespaceName, boolean forcedOverwriteDatabase, String rootPassword) throws ServerArchipelException;

	
	/**
	 * Get update scripts to run.
	 * 
	 * @param updateDB
	 * @return
	 * @throws ServerArchipelException 
	 */
	protected ArrayList getUpdateScriptsToRun(Transaction trans, boolean updateDB) throws ServerArchipelException {
				 
		// maxim version
		String toScriptS = 
			sqlScriptPrefix 
			+ "Script_" 
			+ ABSUtil.fill2chars(serverVersion.getMajor())
			+ "."
			+ ABSUtil.fill2chars(serverVersion.getMinor());
			
		if (serverVersion.getMicro() != null) {
			toScriptS = toScriptS + "." + ABSUtil.fill2chars(serverVersion.getMicro()) + ".99.sql";
		} else {
			toScriptS = toScriptS + ".99.99.sql";
		}
		
		// Upper bound of the scripts to offer: everything up to the ".99" script of the server
		// version. With no micro part, the bound becomes micro 99 and number 99.
		long toScript = convertScriptNameToNumber(toScriptS);
		String fromScriptS = getLastScriptRunIntoDB(trans);
		    	
		//if not found any script run into db get from dbversion
		if (fromScriptS == null) {
			// If SQLSCRIPT has no successful numbered script, the start point is the database
			// version with script number 00. Every script after that is then above fromScript.
			fromScriptS = sqlScriptPrefix + "Script_" + dbVersion.toString() 
			+ (dbVersion.getMicro() == null ? ".00.00.sql" : ".00.sql");
		} 
		
		
		long fromScript = convertScriptNameToNumber(fromScriptS);
		
		//first script run into db
		String firstScriptS = getFirstScriptRunIntoDB(trans);
		// The first script ever recorded marks the oldest version this database ran. Files
		// numbered below it belong to versions that predate the database and are only moved away.
		long firstScript = convertScriptNameToNumber(firstScriptS == null ? fromScriptS : firstScriptS);
		
		//files from sqlScripts directory
		File files[] = null;
		
		//all scripts from sqlScript directory
		ArrayList allScripts = new ArrayList();
		
		try {
			//get files
			FilenameFilter ff = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith((sqlScriptPrefix + "script_").toLowerCase()) 
						&& name.toLowerCase().endsWith(".sql");
				}
			};
			files = sqlScriptsDir.listFiles(ff);
			// If listFiles returns null because the directory is missing, the NPE is caught below
			// and allScripts stays empty, so no update scripts are returned.
			allScripts = new ArrayList(files.length);
			
			
			for (int i=0; i<files.length; i++) {
				allScripts.add(files[i]);
			}
		} catch (NullPointerException ex) {
			ExceptionHandlerServer.handle(new ServerArchipelException("", "sqlscripts " + res.getString("msgFolder3")), 
					" ", null, Locale.getDefault());
		}
				 	
		ArrayList scripts = new ArrayList(); // scripts to be run.
		ArrayList oldScripts = new ArrayList(); // scripts to be marked as old.
		
			// get scripts run successfully into database.
		ArrayList ranScripts = getSuccesScriptsIntoDB(trans);

		if (allScripts != null && allScripts.size() > 0) {
			
			//files will be sorted by script number - after they will get from directory.
			Collections.sort(allScripts, new FileComparator());

			// get not old scripts starting with last run. Consider only *.sql files.					
			Iterator it = allScripts.iterator();
			while(it.hasNext()) {
				File f = (File)it.next();
				long scriptNo = convertScriptNameToNumber(f.getName());
						
				if (scriptNo < firstScript) {
					oldScripts.add(f);
					continue;
				}
						
				String scriptName = f.getName();
				if (scriptNo > fromScript && scriptNo <= toScript) {
					try {
						// A ".99" script of a version that the database already reached or passed
						// is treated as done rather than run. Its major.minor, with leading zeros
						// removed, is compared as text against the database version.
						if (scriptName.endsWith(".99.sql") 
							&& (dbVersion.toString().compareToIgnoreCase(ABSUtil.DeleteLeadChar(
								getVersionMajorAndMinorFromScript(scriptName, scriptName), '0')) >= 0)) {
							oldScripts.add(f);
						} else {
							scripts.add(f);
						}
					} catch (ServerArchipelException e) {
						// When only checking, a script name whose version cannot be parsed is
						// skipped silently. During an update the failure stops the scan.
						if (updateDB) throw e;
					}
				}

				// Scripts at or below the last successful one may still be gaps: anything not
				// recorded as successful is offered again. Exceptions are names at or below the
				// first script run for that version, and ".99" scripts already passed.
				if (scriptNo <= fromScript) {
					if (ranScripts.contains(scriptName)) {
						oldScripts.add(f);	
					} else {
						
						//check for first run into database.
						try {
							String startScriptByVersS = getFirstOrLastScriptRunIntoDBbyVers(
									trans, true, getVersionMajorAndMinorFromScript(scriptName, scriptName));
							
							long startScriptByVers = convertScriptNameToNumber(startScriptByVersS);
							
							if (scriptNo <= startScriptByVers) {
								oldScripts.add(f);
								continue;
							} else if (scriptName.endsWith(".99.sql") 
								&& (dbVersion.toString().compareToIgnoreCase(ABSUtil.DeleteLeadChar(
										getVersionMajorAndMinorFromScript(scriptName, scriptName), '0')) >= 0)) {
								oldScripts.add(f);
								continue;
							} else {
								scripts.add(f);
							}
						} catch (Exception e) {
							// If the first script for that version cannot be found, the script is
							// run only during an actual update.
							if (updateDB) {
								scripts.add(f);				
							}
						}					
					}
				}
				
				
			}
		}
			
		if (updateDB) {
			// move old scripts to the completed directory.
			
			moveOldScripts(oldScripts);
			
		}

		// This flag tells updateDB that update scripts are pending, which blocks running them
		// while the pack script failed.
		if (scripts.size() > 0 && updateDB) thisUpdateScripts = true;
		return scripts;
	}
	
		
	/**
	 * Get number of first script run into database.
	 * 
	 * @return number of first script run into database.
	 * @throws ServerArchipelException 
	 */
	private String getFirstScriptRunIntoDB(Transaction trans) 
		throws ServerArchipelException {
		return getFirstOrLastScriptRunIntoDBbyVers(trans, true,"%.%.%");
	}


	/**
	 * Get number of last script run into database.
	 * 
	 * @return number of last script run into database.
	 * @throws ServerArchipelException 
	 */
	private String getLastScriptRunIntoDB(Transaction trans)
		throws ServerArchipelException {
		return getFirstOrLastScriptRunIntoDBbyVers(trans, false,"%.%.%");
	}
	
	
	
	/**
	 * Get number of first or last script run into database.
	 * 
	 * @param first first or last flag.
	 * @throws ServerArchipelException 
	 */
	private String getFirstOrLastScriptRunIntoDBbyVers(Transaction trans, boolean first, String version)
		throws ServerArchipelException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String script = null;
		
		try {
			conn = trans.getConnection();
			// Names are concatenated into the SQL, so the prefix and version must not contain
			// quotes. The version is a LIKE pattern: "%.%.%" matches any version, and "08.03"
			// matches one. ".99" scripts are excluded so that first and last refer to numbered
			// scripts only.
			stmt = conn.prepareStatement(
				"select pack_script.convertScriptNameToNumber(scriptname) \"number\", scriptname from SQLSCRIPT "
				+ "where scriptname like '" 
				+ sqlScriptPrefix 
				+ "Script_" + version + ".%.sql' " 
				+ (first ? "" : " and issuccessful = 'Y' ") 
				+ " and scriptname not like '" 
				+ sqlScriptPrefix + "Script_" + version + ".99.sql' " 
				+ " and pack_script.convertScriptNameToNumber(scriptname) > 0 "  
				+ (first?"order by 1 asc":"order by 1 desc") 
			);

			rs = stmt.executeQuery();
			if (rs.next()) {
				script = rs.getString(2);
				if (rs.wasNull()) 
					throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			} else {
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} catch (Exception ex) {
			if (ex instanceof SQLException 
					&& ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				// An empty result is handled by ExceptionHandlerServer with the extra flags
				// instead of the plain call. script stays null, and callers treat null as no
				// script recorded.
				ExceptionHandlerServer.handle(ex, " ", null, true, false, null, Locale.getDefault());
			} else {		
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}					
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
		}
		return script;
	}

	
	/**
	 * Get array list of success scripts into database.
	 * 
	 * @throws ServerArchipelException 
	 */
	private ArrayList getSuccesScriptsIntoDB( Transaction trans )
		throws ServerArchipelException {
				
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList scripts = new ArrayList();		
		
		try {
			conn = trans.getConnection();
			stmt = conn.prepareStatement(
				"select scriptname from SQLSCRIPT "
				+ "where scriptname like '" 
				+ sqlScriptPrefix 
				+ "Script_" 
				+ "%.%.%.%.sql' " 
				+ " and issuccessful = 'Y' " 
			);

			rs = stmt.executeQuery();
			while (rs.next()) {
				scripts.add(rs.getString(1));
			}
			
			// An empty list is routed through the handler like other errors. Whether that throws
			// depends on ExceptionHandlerServer, and a caller that receives the list treats it as
			// empty.
			if (scripts.size() ==0) {
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
			
		} catch (Exception ex) {
            ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());
					
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
		}
		return scripts;
	}

	
	/**
	 * Check if pack script is run into database.
	 * @param isMandatory also check that the pack_script functions can be called
	 * @return true or false.
	 * @throws ServerArchipelException 
	 */
	private boolean isPackScriptRunIntoDB(boolean isMandatory) 
		throws ServerArchipelException {
		
		Transaction trans = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
			
		try {        				
	            trans = TransactionManager.getInstance().getServerTransaction();	            
	            conn = trans.getConnection();
				stmt = conn.prepareStatement(
					"select 1 from SQLSCRIPT " 
					+ "where scriptname like '" 
					+ sqlScriptPrefix + "PACK_SCRIPT.sql'" 
					+ " and issuccessful = 'Y' " 
				);

				rs = stmt.executeQuery();
				
				// No successful PACK_SCRIPT row exists. If a PACK_SCRIPT object already exists in
				// the schema, a row marked 'N' is inserted so later checks find a record. With
				// neither a row nor an object, false is returned.
				if (!rs.next()) {
					// check it old version of pack_script is run into database.
					DbUtils.close(rs, stmt);
					stmt = conn.prepareStatement(
						"select 1 from user_objects where object_name like '" +
						sqlScriptPrefix + "PACK_SCRIPT%'");
					rs = stmt.executeQuery();

					//set in database with unsuccessful.(usualy true for old versions)
					if (rs.next()) {
						DbUtils.close(rs, stmt);
						stmt = conn.prepareStatement("insert into " +
								dbUser + ".sqlscript " +
								"(scriptname, issuccessful, createddate) values ('" 
								+ sqlScriptPrefix + "PACK_SCRIPT.sql', " +
								"'N', " +
								"sysdate)");
						stmt.execute();
					} else {
						return false;
					} 
				}
				
				// check that the pack_script functions can be called.
				if (isMandatory) {
					DbUtils.close(rs, stmt);
					// Calls the conversion function with a fixed name, so a pack script that is
					// recorded but not callable counts as not run.
					stmt = conn.prepareStatement(
							"select PACK_SCRIPT.convertScriptNameToNumber('Script_08.03.12.100.sql') from dual");
					try {
						rs = stmt.executeQuery(); 
					} catch (SQLException ex) {
						return false;
					}
				}
				

			} catch (Exception ex) {
	            ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());
			} finally {
				try {
					DbUtils.close(rs, stmt);
				} catch(Exception ex) {
					ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
				}
				
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}	

			}
				
			// Also reached when an exception was handled and not rethrown, so a swallowed error
			// reports the pack script as present.
			return true;		
	}
	
		/**
	 * Move old scripts.
	 * 
	 * @param oldScripts old scripts.
	 * @throws ServerArchipelException 
	 */
	protected void moveOldScripts(List<File> oldScripts)
		throws ServerArchipelException {
		
		if (oldScripts != null && oldScripts.size() > 0) {
			boolean isFileRemoved = false;
			boolean isFileRenamed = false;
			
			try {
				Iterator<File> itt = oldScripts.iterator();
				while(itt.hasNext()) {
					File oldScript = itt.next();
					
					// The completed-folder path is concatenated directly with the file name, so it
					// must end with a separator. Any existing copy there is deleted first so
					// renameTo can replace it.
					File renameToScript = new File(ABSFolders.getInstance().getSQLScriptsCompletedFolder() 
						+ oldScript.getName());
					if (renameToScript.exists()) {
						
						isFileRemoved = renameToScript.delete();
						if (isFileRemoved) {
							isFileRenamed = oldScript.renameTo(renameToScript);						
							if (!isFileRenamed) {
								throw new Exception("Error renaming file!");
							}
						} else {
							throw new Exception ("Error deleting file!");
						}
					} else {
						isFileRenamed = oldScript.renameTo(renameToScript);						
						if (!isFileRenamed) {
							throw new Exception("Error renaming file!");
						}
					}
				}
			} catch(Exception e) {

				// The first failed move stops the loop. Remaining files stay in place and the
				// error is only logged.
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}


	/**
	 * @param script
	 * @throws ServerArchipelException 
	 */
	private String getVersionMajorAndMinorFromScript(String script, String text) throws ServerArchipelException {
		//get the first two digits to determine the version (e.g. 07.xx or 08.xx)
		int idx = script.indexOf(".");
		// The major is the text between the prefix and the first dot. Versions after "07" keep
		// three dotted parts ("08.03.12"), while "07" and earlier keep two ("07.05"), matching the
		// two naming schemes. Example: "Script_08.03.12.5.sql" gives "08.03.12".
		String major = script.substring((sqlScriptPrefix + "Script_").length(), idx);
		idx = script.indexOf(".", idx + 1);
		if (major.compareTo("07") > 0) idx = script.indexOf(".", idx + 1);

		// A cut point before the end of the prefix means the expected dots were missing.
		if (idx < (sqlScriptPrefix + "Script_").length()) 
			throw new ServerArchipelException("Fail to find " + text + " script run into database.");
		
		script = script.substring((sqlScriptPrefix + "Script_").length(), idx);
		return script;
	}


	/**
	 * Get scripts that are missing either for running scripts or all scripts on all versions.
	 * Set closed the check in only when updating script, at the last moment of the updating process
	 * - check if all scripts has been run!!!
	 * 
	 * @param checkCurVers check current version only or all scripts on all versions.

	 * @throws Exception
	 */
	public boolean getMissingScripts(Transaction trans, boolean checkCurVers, List<File> scriptsToRun) 
		throws Exception {
					
		String first = null, last = null;
		boolean ok = true;
		
		List<File> existingScripts = new ArrayList<File>(); // scripts existing on the server
		// With checkCurVers false, only the scripts about to run excuse a gap. With checkCurVers
		// true, the list stays empty, so every gap after the update counts as missing.
		if (!checkCurVers) existingScripts = scriptsToRun;
		
		try {
			first = getFirstScriptRunIntoDB(trans);
			// A database with no recorded script is treated as having nothing missing.
			if (first == null) return true;
			first = getVersionMajorAndMinorFromScript(first, "first");
			
			// Versions older than the oldest entry of lastScriptList cannot be checked, so the
			// start is clamped to that entry.
			if (first.compareTo(lastScriptList.firstKey()) < 0) {
				first = lastScriptList.firstKey();
			}
		} catch (Exception ex) {
			if (ex instanceof SQLException
					&& ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
				return true;
			} 
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());	
		}

		Set<String> keys = lastScriptList.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// lastScriptList is a TreeMap, so its last key is the highest version; checkCurVers
			// restricts the check to that version.
			boolean isLastVersion = !it.hasNext();
		
			if (checkCurVers && !isLastVersion) continue;
			
			//check only versions not older than the first script run into database
			if (key.compareTo(first) < 0) continue;
			
			//check for first run into database for current version.
			String startScriptByVers = "";
			try {
				startScriptByVers = getFirstOrLastScriptRunIntoDBbyVers(trans, true, key);
			} catch (Exception e) {
				// If nothing was run for this version, the start falls back to its last script, so
				// the range is only that one script.
				startScriptByVers = lastScriptList.get(key);
			}
			
			ok = areMissingScriptsForVersion(
					trans, startScriptByVers, lastScriptList.get(key), existingScripts, key) 
					&& ok;
		}
		
		
		// add this for the cases when the server version is, for example, 08.01, but database version is 07.08:
		// the corresponding script cannot be included in lastScriptList!
		if (!serverVersion.isVersionCompatibleTo(dbVersion)) {	
			// A server version not compatible with the database version may have no entry in
			// lastScriptList, so the existence of its ".99" bridge script is checked on its own.
			String script = "Script_"
				+ (serverVersion.getMajor().length() < 2 ? "0" : "")
				+ serverVersion.toString(false, false) + ".99.sql";	
			File scriptChk = new File(sqlScriptsDir + File.separator + script);
			if (!scriptChk.exists()) {
				ExceptionHandlerServer.addToLog(script + " is missing.", 2);
				ok = false;
			}
		}	
		
		// Throws whenever something is missing; a true return always means no gaps.
		if (!ok) throw new DBToolException("",""); // threw exception only if something is missing during updating process
		return ok;
	}

	
	/**
	 * Check if missing scripts for given version exist; check from received first script to last script.
	 * @param firstScript first script run for a version into database.
	 * @param lastScript last script run for a version into database
	 * @param existingScripts scripts to be run for current version (when actual update) or all scripts existing on the server (when periodic check)
	 * @param version version that is being reviewed
	 * @return true if no script is missing
	 * @throws ServerArchipelException 
	 */
	private boolean areMissingScriptsForVersion(Transaction trans, String firstScript, 
			String lastScript, List<File> existingScripts, String version) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String major = version.substring(0,2);
		
		// Versions up to "07" have only two dotted parts, so an extra ".00" is added to form a
		// four-part name before converting it.
		if (major.compareTo("07") <= 0) {
			major = ".00";
		} else {
			major = "";
		}
		
			
		// The start of the version (script 00) is the default cursor. It is replaced below by the
		// last successful script of the version when one exists.
		long scriptNo = Long.valueOf(convertScriptNameToNumber(sqlScriptPrefix + "Script_" + version + major + ".00.sql"));
		long prevScriptNo = convertScriptNameToNumber(firstScript);
		long lastScriptNo = convertScriptNameToNumber(lastScript);
		
		// The range is empty, for example when the fallback start is beyond the last script
		// listed.
		if (prevScriptNo > lastScriptNo) return true;
		
		
		// The prefix of generated names is taken from the first script, everything before the
		// first underscore, so a prefixed database generates prefixed names.
		String prefix = firstScript.substring(0, firstScript.indexOf("_"));
		String sufix = ".sql";
		
		try {
			String lastScriptRunByVers = getFirstOrLastScriptRunIntoDBbyVers(trans, false, version);
			scriptNo = convertScriptNameToNumber(lastScriptRunByVers);

		} catch (Exception e) {	
		}
		
		//script - scriptname
		String script = "";
		boolean isSuccessful = false;
		boolean ok = true;
		
		try {
			
			conn = trans.getConnection();
			stmt = conn.prepareStatement(
					"select scriptname, issuccessful, " 
					+ "pack_script.convertScriptNameToNumber(scriptname) "
					+ "from SQLSCRIPT " 
					+ "where pack_script.convertScriptNameToNumber(scriptname) " 
					+ "between ? and ? "
					+ "  and scriptname like 'Script_%.%.%.%.sql' "
					+ "  order by 3");
			stmt.setLong(1, prevScriptNo);
			stmt.setLong(2, lastScriptNo);
			rs = stmt.executeQuery();

			while (rs.next()) {
				script = rs.getString(1);
				File scriptChk = new File(sqlScriptsDir + File.separator + script);
				isSuccessful = (rs.getString(2).equals("Y"));
				scriptNo = convertScriptNameToNumber(script);

				// Every number between two consecutive recorded scripts is a gap unless it is
				// about to run.
				ok = areMissingScriptsAux(prevScriptNo, scriptNo, prefix, sufix, version, existingScripts)
						&& ok;

				// A recorded failure is excused only if the script is in the list about to run.
				if (!isSuccessful && (existingScripts == null || !existingScripts.contains(scriptChk))) {
					ExceptionHandlerServer.addToLog(script + " was not run successfully.", 3);
					ok = false;
				}
				prevScriptNo = scriptNo;
			}
			
			// Closes the range after the last row. lastScriptNo + 1 makes the last script itself
			// count when it is not recorded.
			if (scriptNo >= 0) 
				ok = areMissingScriptsAux(scriptNo, lastScriptNo + 1, prefix, sufix, version, existingScripts) 
						&& ok;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());
		} finally {
			// close connection
			try {
				DbUtils.close(rs, stmt);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
		}
				
		return ok;
	}


	/**
	 * Auxiliary method to areMissingScriptsForVersion().
	 * 
	 * @param firstNo
	 * @param lastNo
	 * @param prefix
	 * @param sufix
	 * @param version
	 * @param existingScripts scripts to be ran or all existing scripts
 	 */
	private boolean areMissingScriptsAux(long firstNo, long lastNo, 
			String prefix, String sufix, String version, List<File> existingScripts) throws ServerArchipelException {

		boolean ok = true;
		
		// Both bounds are exclusive. Example: firstNo 80312005 and lastNo 80312008 check 006 and
		// 007 only.
		long i = firstNo + 1;
		String script = "";
		prefix = prefix + "_";
		while (i < lastNo) {
			script = convertScriptNumberToName(i++, version, prefix) + sufix;
			// ".99" bridge scripts are checked elsewhere, so gaps at 999 are ignored.
			if (script.endsWith(".99" + sufix)) continue;
			
			File scriptChk = new File(sqlScriptsDir + File.separator + script);
			if (existingScripts != null && existingScripts.contains(scriptChk)) continue;
			
			ExceptionHandlerServer.addToLog(script + " is missing.", 2);
			ok = false;
		}
		
		return ok;
	}


	/**
	 * Get last (current) script
	 * @return
	 */
	public String getlastScriptOfCurrentVersion() {
		return lastScriptList.get(lastScriptList.lastKey());
	}


	/**
	 * Do check 
	 * @param progress 
	 * @param id 
	 * @return check OK/NOK
	 */
	public boolean doCheck(CallbackObject progress, long id) {
		Transaction trans = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSS = null;
		ResultSet rs = null;
		int countChecks = 0;
		File f = null;
		BufferedWriter buf = null;
		
		boolean overallCheckOk = true;
		
		ProxyCallbackProgressListener proxyPl = new ProxyCallbackProgressListener(progress);
		
		try {
			String s = ABSFolders.getInstance().getLogFolder() 
					+ File.separatorChar + "DBConsistencyCheck" 
					+ "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt";
			f = new File(s);
			f.createNewFile(); 
			Path path = Paths.get(s);
			buf = Files.newBufferedWriter(path, Charset.defaultCharset());
			trans = TransactionManager.getInstance().getServerTransaction();
			Connection conn = trans.getConnection();
			//select all checks to be run
			stmt = conn.prepareStatement(
				  "select count(db.dbconsistencycheck_id) "
				+ "from dbconsistencycheck db "
				+ "where db.active = 'Y' "
				+ (id > 0 ? " and db.dbconsistencycheck_id = ? " : "")
			);
			// An id above 0 limits counting and running to that single check, and 0 runs all
			// active checks.
			if (id > 0) stmt.setLong(1, id);
			rs = stmt.executeQuery();
			rs.next();
			countChecks = rs.getInt(1);
			proxyPl.startProcess();
			proxyPl.setNoOfUnitsBar(countChecks);
			DbUtils.close(rs, stmt);
			stmt = conn.prepareStatement(
				  "select db.dbconsistencycheck_id, db.description, db.sqlstatement, "
				+ "       db.errormessage, db.exactlyonerow, db.additionalerrormessage, "
				+ "       (select count(*) from dbcheckonsystemsetting dbss where dbss.dbconsistencycheck_id = db.dbconsistencycheck_id) "
				+ " from dbconsistencycheck db "
				+ " where db.active = 'Y' "
				+ (id > 0 ? " and db.dbconsistencycheck_id = ? " : "")
				+ " order by db.dbconsistencycheck_id "
			);
			if (id > 0) stmt.setLong(1, id);
			rs = stmt.executeQuery();
			//select system settings for current check (if any)
			stmtSS = conn.prepareStatement(
				  "select count(*) " 
				+ "\tfrom dbcheckonsystemsetting db "
				+ "\twhere db.dbconsistencycheck_id = ? "
				+ " and exists (select s.name from systemsetting s where s.name = db.name and s.value = db.value)"
			);	
			
			// Errors inside executeCheck are handled there. A false return only means some check
			// reported data.
			overallCheckOk = executeCheck(conn, f, buf, proxyPl, rs, stmtSS) && overallCheckOk;

		} catch (Exception ex) {
			try {
				serverMgr.handle(ex);
			} catch(Exception x) {
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtSS != null) stmtSS.close();
				proxyPl.endProcess(null);
				
				//write ok only if all checks were run successfully
				if (overallCheckOk) {
					writeMessage(buf, "");
					writeMessage(buf, "");
					if (id == 0) {
						writeMessage(buf, "ALL CONSISTENCY CHECKS WERE RUN SUCCESSFULLY.");
					} else {
						writeMessage(buf, "CONSISTENCY CHECK #" + id + " WAS RUN SUCCESSFULLY.");						
					}
				}
				
				if (buf != null) buf.close();
			} catch (Exception ex) {
				try {
					serverMgr.handle(ex);
				} catch(Exception x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			}
			if (trans != null ) TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return overallCheckOk;
	}

	
	/**
	 * Execute check.
	 * @param conn 
	 * @param f file to received stream
	 * @param buf
	 * @param callbackObj 
	 * @param rsDB the result set representing the checks to be executed
	 * @param stmtSS
	 * @return true if all checks are ok; false if a check has error
	 * @throws Exception 
	 */
	private boolean executeCheck(Connection conn, File f, BufferedWriter buf, 
			ProxyCallbackProgressListener callbackObj, ResultSet rsDB, PreparedStatement stmtSS) throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ResultSet rsSS = null;
		ResultSetMetaData rsmd = null;
		String msgHeaderColumns = "";
		String msgData = "";
		boolean checkOk = true;
		
		try {
			while (rsDB.next()) {
				msgHeaderColumns = "";
				boolean executeCheck = true;
				long idDB = rsDB.getLong(1);
				String description = rsDB.getString(2);
				String sqlStatement = rsDB.getString(3);
				String errorMessage = rsDB.getString(4);
				boolean exactlyOneRow = rsDB.getString(5).equals("Y");
				String errorMessageAdditional = rsDB.getString(6);

				int countDefinedSS = rsDB.getInt(7);
				
				//check if current check is defined on SystemSetting
				if (countDefinedSS > 0) {
					stmtSS.setLong(1, idDB);
					// The check runs only if every system setting linked to it matches its stored
					// value.
					rsSS = stmtSS.executeQuery();
					rsSS.next();
					
					//the check is executed only if all its system settings match
					executeCheck = (rsSS.getInt(1) == countDefinedSS);
				}
				
				callbackObj.incrementBar();
				
				//run check
				if (executeCheck) {
					
					writeMessage(buf, "");
					writeMessage(buf, "#" + idDB + " " + "Check: " + description);
					
					try {
						// A scrollable result set is needed because first() and beforeFirst() are
						// used below.
						stmt = conn.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_SENSITIVE,
						        ResultSet.CONCUR_UPDATABLE);
	
						rs = stmt.executeQuery();
						rsmd = rs.getMetaData();
						int numberOfColumns = rsmd.getColumnCount();
	
						//write column headers (short solution)
						for (int i = 1; i <= numberOfColumns; i++) {
							int size = rsmd.getColumnDisplaySize(i) < rsmd.getColumnName(i).length() ?  rsmd.getColumnName(i).length() : rsmd.getColumnDisplaySize(i);
							StringBuilder builder = new StringBuilder("");
						    if (rsmd.getColumnType(i) == Types.NUMERIC) {
						    	ABSUtil.concatenateStringsToStringBuilder(builder, ABSUtil.LeftPad(rsmd.getColumnName(i), size, ' ') + " ");  // LeftPad
						    } else {  // e.g. Types.CHAR, Types.VARCHAR
						    	ABSUtil.concatenateStringsToStringBuilder(builder, ABSUtil.rightPad(rsmd.getColumnName(i), size, ' ') + "  "); // RightPad
						    }
						    msgHeaderColumns += builder.toString();
						}
						
						
						//check for exactly one row
						if (exactlyOneRow) {
							// An exactly-one-row check expects a single count: 0 is the error, 1
							// is OK, and above 1 is an error unless the additional message is
							// "OK".
							if (rs.first()) {
								int count = rs.getInt(1);
								//error
								if (count == 0) {
									writeMessage(buf, "Error: " + errorMessage);
									checkOk = false;
								} 
								//error
								else if (count > 1) {
									if ("OK".equals(errorMessageAdditional)) {
										writeMessage(buf, errorMessageAdditional);
									} else {
										writeMessage(buf, "Error: " + errorMessageAdditional);
										checkOk = false;
									}
								//OK
								} else {
									writeMessage(buf, "OK");
								}
							} else {
								writeMessage(buf, "Unexpected error.");
								checkOk = false;
							}
						} else {
							//OK
							if (!rs.first()) {
								writeMessage(buf, "OK");
							} else {
								writeMessage(buf, "Error: " + errorMessage);
								writeMessage(buf, msgHeaderColumns);
								rs.beforeFirst();
								checkOk = false;
								
								while (rs.next()) {
									msgData = "";
									for (int i = 1; i <= numberOfColumns; i++) {
										int size = rsmd.getColumnDisplaySize(i) < rsmd.getColumnName(i).length() ?  rsmd.getColumnName(i).length() : rsmd.getColumnDisplaySize(i);
										StringBuilder builder = new StringBuilder("");
									    if (rsmd.getColumnType(i) == Types.NUMERIC) {									    
									    	ABSUtil.concatenateStringsToStringBuilder(builder, ABSUtil.LeftPad(String.valueOf(rs.getObject(i)!=null?rs.getObject(i):""), size, ' ') + "  "); // LeftPad
									    } else {  // e.g. Types.CHAR, Types.VARCHAR
									    	ABSUtil.concatenateStringsToStringBuilder(builder, ABSUtil.rightPad(String.valueOf(rs.getObject(i)!=null?rs.getObject(i):""), size, ' ') + "  "); // RightPad
									    }
									    msgData += builder.toString();										
									}
									writeMessage(buf, msgData);
								}				
							}
						}
					} catch (SQLException sqle) {
						writeMessage(buf, "SQLException " + sqle.getMessage() + ": " + sqlStatement);
						checkOk = false;
					} finally {
						DbUtils.close(rs, stmt);
					}
				}
			}
		} catch (Exception ex) {
			try {
				serverMgr.handle(ex);
			} catch(Exception x) {
				ExceptionHandlerServer.handleWithLogOnly(x, "");
			}
		} finally {
			try {
				if (rsSS != null) rsSS.close();
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				try {
					serverMgr.handle(ex);
				} catch(Exception x) {
					ExceptionHandlerServer.handleWithLogOnly(x, "");
				}
			}
		}
		
		return checkOk;
	}
	
	private boolean hasUserRightsForPackScript(Transaction trans) 
		throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String script = null;
		
		try {
			conn = trans.getConnection();
			stmt = conn.prepareStatement( 
				      "select s.privilege "
				      + "from USER_SYS_PRIVS s "
				      + "where s.privilege like 'CREATE%' ");
			
			rs = stmt.executeQuery();
			ArrayList userRights = new ArrayList();
			while (rs.next()) {
				userRights.add(rs.getString(1));
			}
			
			String msg = "User don't have privileges for: \n";
			if (!userRights.contains("CREATE TABLE") && !userRights.contains("CREATE ANY TABLE")) {
				msg += ("- CREATE TABLE \n");
			}
			if (!userRights.contains("CREATE TYPE") && !userRights.contains("CREATE ANY TYPE")) {
				msg += ("- CREATE TYPE \n");
			}
			if (!userRights.contains("CREATE PROCEDURE") && !userRights.contains("CREATE ANY PROCEDURE")) {
				msg += ("- CREATE PROCEDURE \n");
			}
			if (!userRights.contains("CREATE TRIGGER") && !userRights.contains("CREATE ANY TRIGGER")) {
				msg += ("- CREATE TRIGGER \n");
			}
			msg += ("Continue update?");
			
			// Any missing CREATE privilege adds its name, so the message contains "CREATE" and
			// asks the user. No answer other than Yes stops the update.
			if (msg.indexOf("CREATE") > 0) {
				if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(parentFrame
						, msg 
						, "Privileges warning"
						, JOptionPane.YES_NO_OPTION)) { 
					return false;
				} else {
					return true;
				}
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
		} finally {
		    try {
		    	DbUtils.close(rs, stmt);
		    } catch(Exception ex) {
		    	ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
		    }
		}
		return true;
	}
	
	
	private void writeMessage(BufferedWriter buf, String msg) 
			throws Exception {
		buf.write(msg);
		buf.newLine();
	}

	/**
	 * 
	 * @param trans
	 * @param specifiedTS - if null, retrieve all possible tablespaces
	 * @return tablespace list
	 * @throws ServerArchipelException
	 */
	public ArrayList getDBTablespaces(Transaction trans, String specifiedTS) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList res = new ArrayList();
		
		try {
			sqlStatement = 
				"select tablespace_name from user_tablespaces\n"
				+ "     where status = 'ONLINE'\n"
				+ "       and contents = 'PERMANENT'\n" 
				+ "       and tablespace_name not in ('SYSTEM', 'SYSAUX', 'TEMP', 'UNDOTBS1', 'USERS')";
			if (specifiedTS != null) {
				// No space precedes "and", so the appended text runs straight into the previous
				// quote.
				sqlStatement += "and tablespace_name like ?";  
			}
			stmt = conn.prepareStatement(sqlStatement);
			if (specifiedTS != null) {
				stmt.setString(1, specifiedTS);
			}
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				res.add(rs.getString(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ", null, Locale.getDefault());
			}
		}
		
		
		return res;
	}

	/**
	 *
	 * @throws ServerArchipelException
	 */
	private void tablespaceCheck() throws ServerArchipelException {
        Transaction trans = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
 	    String sqlStatement = null;
	    String tsName = null;	
	    String tsDataName = null;
	    
	    try {
	        trans = TransactionManager.getInstance().getServerTransaction();
	        conn = trans.getConnection();
	        
	    	/*
	    	 * Check if tablespace is specified in the system. 
	    	 * Show a list of possible tablespaces.  
	    	 */
	        
	        String dbSettingsTS = AppServer.getInstance().getTablespaceName();
	        String dbSettingsDataTS = AppServer.getInstance().getDataTblspaceName();
	        ArrayList tsList = getDBTablespaces(trans, null);
	   
	        // An unset or unknown tablespace asks the user, except that an unset value defaults to
	        // INDX when INDX exists.
	        if (dbSettingsTS == null  || (tsList.size() <= 0 || !tsList.contains(dbSettingsTS))) {
	        	//case the value is not set or it is not valid
	        	if (dbSettingsTS == null && tsList.size() > 0 && tsList.contains("INDX")) {
				    tsName = "INDX";
	        	} else if (dbSettingsTS == null) {
	        	    tsName = openChooser(tsList, res.getString("msgTSNotDefined"), 
	        	    		res.getString("msgTSChooser"));
	        	} else {
	        	    tsName = openChooser(tsList, res.getString("msgTSDefinedNotFound1") 
	        	    		+ dbSettingsTS + res.getString("msgTSDefinedNotFound2"), res.getString("msgTSChooser"));
	        	} 
	        } 
	        

	        if (dbSettingsDataTS == null  || (tsList.size() <= 0 || !tsList.contains(dbSettingsDataTS))) {
	        	//case the value is not set or it is not valid
	        	if (dbSettingsDataTS == null && tsList.size() > 0 && tsList.contains("ABS_DATA")) {
				    tsDataName = "ABS_DATA";
	        	} else if (dbSettingsDataTS == null) {
	        	    tsDataName = openChooser(tsList, res.getString("msgTSDataNotDefined"), 
	        	    		res.getString("msgTSDataChooser"));
	        	} else {
	        	    tsDataName = openChooser(tsList, res.getString("msgTSDataDefinedNotFound1") 
	        	    		+ dbSettingsDataTS + res.getString("msgTSDataDefinedNotFound2"), res.getString("msgTSDataChooser"));
	        	} 
	        }
	        
	        
	        if (tsName != null) {
		        /*
		         * Update table databasesettings with table space.
		         */
		        try {
		        	sqlStatement =
		        		"update databasesettings ds set ds.tablespacename = ?";
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setString(1, tsName.toUpperCase());
					stmt.executeUpdate();
		        } catch (Exception ex) {
		        	// Oracle error 904 means an invalid column: the column is added and the update
		        	// retried.
		        	if (ex instanceof SQLException 
		        			&& ((SQLException)ex).getErrorCode() == 904) {
						stmt.close();
						sqlStatement = 
							"alter table DATABASESETTINGS add TABLESPACENAME VARCHAR2(40)";		        	
						stmt = conn.prepareStatement(sqlStatement);
						stmt.execute();
						stmt.close();
						sqlStatement =
							"update databasesettings ds set ds.tablespacename = ?"; 
						stmt = conn.prepareStatement(sqlStatement);
						stmt.setString(1, tsName.toUpperCase());
						stmt.executeUpdate();
		        	} else {
		        		ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
		        	}
		        }
	        }
	        
	        DbUtils.close(stmt);
	        
	        if (tsDataName != null) {
		        /*
		         * Update table databasesettings with data table space.
		         */
		        try {
		        	sqlStatement =
		        		"update databasesettings ds set ds.datatblspacename = ?";
					stmt = conn.prepareStatement(sqlStatement);
					stmt.setString(1, tsDataName.toUpperCase());
					stmt.executeUpdate();
		        } catch (Exception ex) {
		        	if (ex instanceof SQLException 
		        			&& ((SQLException)ex).getErrorCode() == 904) {
						stmt.close();
						sqlStatement = 
							"alter table DATABASESETTINGS add DATATBLSPACENAME VARCHAR2(40)";		        	
						stmt = conn.prepareStatement(sqlStatement);
						stmt.execute();
						stmt.close();
						sqlStatement =
							"update databasesettings ds set ds.datatblspacename = ?"; 
						stmt = conn.prepareStatement(sqlStatement);
						stmt.setString(1, tsDataName.toUpperCase());
						stmt.executeUpdate();
		        	} else {
		        		ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
		        	}
		        }
	        }

	        // Commits only when both updates ran without throwing.
	        trans.commit();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
			if (trans != null ) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public String openChooser(ArrayList data, String message, String labelText) {
		// The dialog is built once. Later calls reuse the first list of tablespaces and change
		// only the texts.
		if(tableSpaceChooser == null) {
			tableSpaceChooser = new TablespaceChooser(parentFrame, data);
			tableSpaceChooser.setLabelMessage(labelText);
			tableSpaceChooser.setMessage(message);
			tableSpaceChooser.setModal(true);
			tableSpaceChooser.setVisible(true);
		} else {
			tableSpaceChooser.tablespace = null;
			tableSpaceChooser.setLabelMessage(labelText);
			tableSpaceChooser.setMessage(message);
			tableSpaceChooser.setVisible(true);
		}
		
		// Stays null when the user cancels or closes the dialog, also when the same dialog is
		// reused.
		return tableSpaceChooser.getTablespace();
	}

	public static class FileComparator implements Comparator<File>, Serializable {
	  public int compare(File o1, File o2) {
		try {
		// Ensure natural sorting for script name.
		// e.g. Script_06.09.87 comes before Script_06.09.100.
		String script1 = o1.getName();
		String script2 = o2.getName();
		
		long scriptNo1 = 0;
		long scriptNo2 = 0;
		
		try {
			scriptNo1 = convertScriptNameToNumber(script1);
			// Only names that convert to a positive number get the normalized form. A name that
			// fails to convert keeps its raw name and compares as text.
			if (scriptNo1 > 0) {
				script1 = "Script_" + String.valueOf(scriptNo1);
			}
		} catch (Exception ex) {
			
		}				
		try {
			scriptNo2 = convertScriptNameToNumber(script2);
			if (scriptNo2 > 0) {
				script2 = "Script_" + String.valueOf(scriptNo2);
			}
		} catch (Exception ex) {
			
		}
		// Two numbered scripts compare numerically, so Script_06.09.87 sorts before
		// Script_06.09.100. If either side is unnumbered, both are compared by name, and a
		// normalized name such as "Script_60987" is then compared as text against the raw name.
		if (scriptNo1 > 0 && scriptNo2 > 0) {
			return Long.compare(scriptNo1, scriptNo2);
		} else {
			return script1.compareTo(script2);
		}
	    } catch (Exception ex) {
	    	throw new RuntimeException(ex);
	    }
	  }
	}
	
	
	
	public static class TablespaceChooser extends JDialog {
		 
		private JLabel lblChooseTablespace;
		private JComboBox cbChooser;
		private JButton btnOK;
		private JButton btnCancel;
		private ABSResourceBundle res;
		private ArrayList tsList;
		private String tablespace = null;
		private JLabel message;
		private String labelText;
		
		public TablespaceChooser(JFrame parent, ArrayList data) {
			super(parent, true);
			res = ABSResourceBundle.getBundle("FrameServer_Res");
			
			tsList = data;
			jbInit();
			setTitle(res.getString("msgTSChooserTitle"));
			pack();
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			int max_width = d.width;
			int max_height = d.height;
			this.setLocation((max_width - getWidth()) / 2, (max_height - getHeight()) / 2);
		}
		
		private void jbInit() {
			initialize();
			tablespace = null;
			
			
			JPanel panelCustomerMessage = new JPanel();			
			panelCustomerMessage.add(message);
				
			JPanel panelGeneral = new JPanel();
			panelGeneral.add(lblChooseTablespace);
			panelGeneral.add(cbChooser);
			
			JPanel panelOK = new JPanel();
			panelOK.add(btnOK);
			panelOK.add(btnCancel);

			this.getContentPane().setLayout(new BorderLayout());
					
			getContentPane().add(panelCustomerMessage, BorderLayout.NORTH);
			getContentPane().add(panelGeneral, BorderLayout.CENTER);
			getContentPane().add(panelOK, BorderLayout.SOUTH);
	    }

		private void actionClose() {
			this.setVisible(false);
		}
		
		
		private void initialize() {
					    	
				
			cbChooser = new JComboBox();
			initializeComboBox();
					 	
		 	lblChooseTablespace = new JLabel();
		 	// labelText is still null when the dialog is first built, so setLabelMessage before
		 	// display does not update this label.
		 	lblChooseTablespace.setText(labelText);
    	

			message = new JLabel();
		
			
			btnOK = new JButton();
			btnOK.setPreferredSize(new Dimension(100, 30));
			btnOK.setMaximumSize(new Dimension(100, 30));
			btnOK.setText(res.getString("btnOK"));
			btnOK.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/Ok.gif"));
			btnOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					tablespace = (String)cbChooser.getSelectedItem();
					actionClose();
				};
			});
				    	
			btnCancel = new JButton();
			btnCancel.setPreferredSize(new Dimension(100, 30));
			btnCancel.setMaximumSize(new Dimension(100, 30));
			btnCancel.setText(res.getString("btnCancel"));
			btnCancel.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/Cancel.gif"));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionClose();
				}
			});			
	    }
	    
	    private void initializeComboBox() {
	    	try {
				ArrayList ar = tsList;
				if (ar != null && ar.size() > 0) {
		    		Iterator it = ar.iterator();
		    		while (it.hasNext()) {
		    			String str = (String)it.next();
		    			((DefaultComboBoxModel)cbChooser.getModel()).addElement(str);
		    		}
				}
	    	} catch (Exception e) {}
		}
	    
	    
		public String getTablespace() {
			return tablespace;
		}
		
		
		public void setMessage(String customMessage) {
			this.message.setText(customMessage);	
			pack();
		}

		public void setLabelMessage(String customMessage) {
			this.labelText = customMessage;	
		}


	}
	/**
	 * Convert script name to number.
	 * 
	 * @param scriptName script name
	 * @return script number.
	 * @throws ServerArchipelException 
	 */
	public static long convertScriptNameToNumber(String scriptName)
	   throws ServerArchipelException {
		   // Turns a script file name into a sortable number by joining the four dotted parts
		   // after the first underscore, the fourth padded to three digits. Example:
		   // "Script_08.03.12.5.sql" gives 08, 03, 12 and "005", so "080312005" parses to
		   // 80312005. A fourth part of 99 maps to 999, so a ".99" script sorts after every
		   // numbered script of its version (up to 998).
		   String scriptNumber = null;
		   long res = 0;
		   boolean isUpdateScript = false;
		   
		   try {
			   String[] parts = scriptName.split("_");
			   String part2 = parts[1];
			   isUpdateScript = parts[0].equals("Script");
			   String[] subparts = part2.split("\\."); 
			   // A name with fewer than three dotted parts after the underscore returns -1 instead
			   // of throwing. Callers filter on positive numbers, so such names count as not
			   // numbered.
			   if (subparts.length < 3) return -1;
			   
			   // Names with exactly three dotted parts, or with a non-numeric fourth part, land in
			   // the catch below and throw. Only names whose first underscore part is exactly
			   // "Script" are logged before the throw.
			   int no = Integer.parseInt(subparts[3]);
			   scriptNumber = subparts[0] + subparts[1]
				    + subparts[2] + (no == 99 ? "999" : 
				    	ABSUtil.LeftPad(subparts[3], 3, '0'));			   
				   
			   res = Long.parseLong(scriptNumber);
		   } catch (Exception ex) {
			   
			   String str = "";
			   
			   if (isUpdateScript) {
				   str = "Can not convert script " + scriptName + " to number.";
				   ExceptionHandlerServer.addToLog(str, 3);
			   }
			   
			   throw new ServerArchipelException(str);	
		   }
		   
		   return res;
	}
	
	
	   /**
	    * Convert script number to script name.
	    * 
	    * @param scriptNumber script number.
	    * @param version version of server
	    * @param prefix prefix of script
	    * @return script name.
	    * @throws ServerArchipelException 
	    */
	   public static String convertScriptNumberToName(long scriptNumber, String version, String prefix)
	   	throws ServerArchipelException {
		   // Inverse of convertScriptNameToNumber, but only for the last three digits. The version
		   // and prefix come from the caller, so the leading digits of the number are ignored.
		   String scriptName = prefix + version + ".";
		   
		   try {
			   String scriptNoToString = String.valueOf(scriptNumber);
			   // Example: 80312005 keeps "005", which is 5 and is written as "05"; 80312999 is
			   // written as "99"; 80312123 is written as "123". A number with fewer than three
			   // digits throws from substring and is reported as a conversion failure.
			   long no = Long.parseLong((scriptNoToString).substring(scriptNoToString.length()-3));
				   
			   if (no < 100) {
				   scriptName = scriptName + ABSUtil.fill2chars(String.valueOf(no));
			   } else if (no == 999) {
				   scriptName = scriptName + "99";
			   } else {
				   scriptName = scriptName + String.valueOf(no);
			   }				   
		   } catch (Exception ex) {				
			   String str = "Can not convert script " + scriptNumber + " to number.";
			   ExceptionHandlerServer.addToLog(str, 3);
			   throw new ServerArchipelException(str);	
		   }				
		   
		   return scriptName;
	}


	   /**
	    * Store script content into SQLSCRIPT.SCRIPTCONTENT column.
	    *
	    * @param script script file.
	 * @throws ServerArchipelException 
	    */
	   public void saveScriptContent(File script) throws ServerArchipelException {
	   	Transaction trans = null;
	   	Connection conn = null;
	   	PreparedStatement stmt = null;
	       String scriptName = script.getName();
	       PreparedStatement alterStmt = null;
	       
	       try {
	           trans = TransactionManager.getInstance().getServerTransaction();
	           conn = trans.getConnection();
	           stmt = 
	               conn.prepareStatement(
	                   "update sqlscript ss set ss.scriptcontent = ? " 
	                   + "where ss.scriptname = ?"
	               );
	           // The file is read fully with the platform charset, and its character length is
	           // passed to the stream.
	           String str = new String(Files.readAllBytes(Paths.get(script.getAbsolutePath())), Charset.defaultCharset());
	           StringReader stringReader = new StringReader(str); 
	           int length = str.length();
	           
	           stmt.setCharacterStream(1, stringReader, length);
	           stmt.setString(2, scriptName);
	           stmt.executeUpdate();
	           
	           trans.commit();
	       } catch (Exception ex) { 	      
	       	if (ex instanceof SQLException) {
	           	if (((SQLException) ex).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
	           		ExceptionHandlerServer.handle(ex, " ", null, true, false, null, Locale.getDefault());
	           	} else if (((SQLException) ex).getErrorCode() == 904) {
	               	try {
	               		alterStmt = 
	               			conn.prepareStatement(
	               				"ALTER TABLE SQLSCRIPT ADD (SCRIPTCONTENT CLOB NULL)"
	               			);
	               	
	               		alterStmt.execute();
	               		stmt.executeUpdate();
	               		
	               		trans.commit();
	                   	
	               	} catch (Exception ex1) {
	               		ExceptionHandlerServer.handleWithLogOnly(ex1, "Error adding SCRIPTCONTENT column!");
	               	}		
	               } else {
	           		ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
	           	}					
	       	} else { 
	       		ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
	       	}		
	       } finally {
	           try {
	               DbUtils.close(stmt);
	               if(alterStmt != null) alterStmt.close();
	           } catch (Exception ex) {
	               ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());					
	           }
	           if (trans != null ) TransactionManager.getInstance().releaseTransaction(trans);
	       }
	}
	
		   
	/*
	 *  Get locale and timezone from databasesettings table
	 */
	public ArrayList getDatabaseSettingsLocaleAndTimezone() throws ServerArchipelException {
		ArrayList result = new ArrayList(2);
		Transaction trans = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {        				
            trans = TransactionManager.getInstance().getServerTransaction();            
            conn = trans.getConnection();
			stmt = conn.prepareStatement(
				"select locale, timezone from databasesettings"
			);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result.add(rs.getString(1));
				result.add(rs.getString(2));
			} else {
				throw new ExhaustedResultSetException("No databasesettings found!");
			}

		} catch (Exception ex) {
            ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
			if (trans != null ) TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
		
	}

	
	/*
	 *  Store locale and timezone into databasesettings table
	 */
	public void storeDatabaseSettingsLocaleAndTimezone(String locale, String timezone) 
		throws ServerArchipelException {
		
		Transaction trans = null;
		Connection conn = null;
		PreparedStatement stmt = null;

		try {        				
            trans = TransactionManager.getInstance().getServerTransaction();            
            conn = trans.getConnection();
			stmt = conn.prepareStatement(
				"update databasesettings set locale = ?, timezone = ?"
			);

			stmt.setString(1, locale);
			stmt.setString(2, timezone);
			stmt.executeUpdate();
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
		} finally {
			try {
				DbUtils.close(stmt);
			} catch(Exception ex) {
				ExceptionHandlerServer.handle(ex," ",null, Locale.getDefault());					
			}
			if (trans != null ) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	
	private boolean isScriptRunIntoDatabase(String scriptName) 
			throws ServerArchipelException {
		Transaction trans = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		String sqlStatement = " SELECT 1 "
				+ "FROM SQLSCRIPT "
				+ " WHERE SCRIPTNAME = ? "
				+ " AND ISSUCCESSFUL = 'Y' ";
		try {
			trans = TransactionManager.getInstance().getServerTransaction();
			conn = trans.getConnection();
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setString(1, scriptName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// true only for a successful row with the exact script name; an error is handled
				// and leaves false.
				result = rs.getLong(1) > 0;
			} 
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ", null, 
					Locale.getDefault());
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ", null, 
						Locale.getDefault());
			}
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}

		}
		return result;
	}
   	   
}
