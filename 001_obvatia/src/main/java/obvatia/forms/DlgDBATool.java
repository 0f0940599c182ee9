/*
 * A modal Swing dialog for administering the Oracle databases known to the server. The user picks
 * a database, logs in as DBA, and sees that database's users in a one-column table. Buttons then
 * create or drop users, set backup locations and permissions, run classic exp/imp or Data Pump
 * export and import, rebuild indexes, analyse schemas, or build an empty database from versioned
 * SQL scripts. Database work goes through an IServerMgr chosen in the constructor, and
 * command-line tools run through executeCommand. Each run method opens a child dialog and then
 * reads actionCancelled and the selection fields that the protected set methods fill. Per-user
 * backup permissions are cached in htDbProps and decide which buttons are enabled.
 */
package obvatia.forms;

import obvatia.bl.IServerMgr;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.DbLoginException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.NamingException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import oracle.jdbc.OracleDatabaseMetaData;

/**
 * DBA Tool Dialog, it is used either remotely or locally.
 */
public class DlgDBATool extends JDialog {
	/**
	 * Placeholder text compared with the selected combo item's toString() in
	 * refreshBackupPermissionButton; while it is selected the backup permission button stays
	 * disabled. Failure paths fall back by calling setSelectedIndex(0).
	 */
	public static final String NO_DB_SELECTION = "<no selection>";

	private Container contentPane;
	/**
	 * Always the same object as this. It is used as the parent of error boxes raised inside nested
	 * handlers.
	 */
	private JDialog myInstance;
	private JDialog parentDlg;
	private JPanel panel;
	private JPanel panelUsers;
	private JPanel panelNorth;
	
	private JScrollPane panelCenter;
	private JLabel lblDatabase;
	private JComboBox cmbDatabase;
	private JTable gridUsers;
	private DefaultTableModel gridUsersModel;
	/**
	 * The single "Users" column identifier, reused by populateUsersTable when it replaces the
	 * whole data vector so the header survives every reload.
	 */
	private Vector gridUsersColumns = new Vector(1);
	private JPanel panelButtons;
	private JButton btnCreateDB = new JButton();
	private JButton btnCreateUser = new JButton();
	private JButton btnCreateReportingUser = new JButton();
	private JButton btnCreateSortingSystemUser = new JButton();
	private JButton btnDropUser = new JButton();
	private JButton btnBackupLocation = new JButton();
	private JButton btnBackupPermission = new JButton();
	private JButton btnExport = new JButton();
	private JButton btnImport = new JButton();
	private JButton btnRebuildIndexes = new JButton();
	private JButton btnAnalyseSchema = new JButton();
	/**
	 * Mirrors the last argument passed to enableAllButtons. The selection listener ANDs its checks
	 * with this flag, so picking a row can never enable import or export while the table is reset
	 * or no database is connected.
	 */
	private boolean buttonsEnabled;
	private JABSFaddingLabelServer lblUserMaintain;
	private JABSFaddingLabelServer lblBackup;
	private JABSFaddingLabelServer lblPerformance;
	/**
	 * Filled by setSelectedUserNameAndPassword. runCreateUser and runCreateSortingUser read these
	 * fields as the new account's credentials, and runCreateDB reuses them to log sqlplus into the
	 * new schema.
	 */
	private String selectedUserName;
	private String selectedUserPassword;
	/**
	 * DBA credentials and the SYSDBA flag for the current database. They come either from
	 * setDBAUserNameAndPassword after a login or from the selected combo object when that database
	 * is already connected. connectAsSysDba gates most buttons.
	 */
	private String dbaUserName;
	private String dbaUserPassword;
	private boolean connectAsSysDba;
	/**
	 * Backup location of the selected database, copied from its combo object. While it is null the
	 * backup permission button stays disabled.
	 */
	private String actualBackupLocation;
	private String selectedDirectory;
	private String selectedFileName;
	private String selectedFromUser;
	/**
	 * Shared by every child dialog's callback and overwritten on each call, so each run method
	 * must test it right after its own dialog returns.
	 */
	private boolean actionCancelled;
	/**
	 * Both default to true (full export or import). When false, runExport and runImport switch to
	 * the skeleton, parameter file and data sequence.
	 */
	private boolean exportAll = true;
	private boolean useDataPumpExport;
	private boolean useDataPumpImport;
	private boolean dataPump_makeConsistentExport;
	private boolean dataPump_useParamFile;
	private String dataPump_paramFileName;
	private boolean importAll = true;
	/**
	 * Set to the user's full table list before DlgExport opens, then replaced by whatever list
	 * setExportInfo passes back. That list feeds the parameter file for a partial export.
	 */
	private ArrayList tableNamesToExport = null;
	private static final String USER_SORTINGSYSTEM = "SORTINGSYSTEM";
	private static final String USER_DVT = "DVT";
	private static final String USER_KANNEGIESSER = "KANNEGIESSER";
	private static final String USER_AMT = "AMT";
	private static final String PWD_SORTINGSYSTEM = "<SORTINGSYSTEM_PASSWORD>";
	private static final String PWD_DVT = "<DVT_PASSWORD>";
	private static final String PWD_KANNEGIESSER = "<KANNEGIESSER_PASSWORD>";
	private static final String PWD_AMT = "<AMT_PASSWORD>";
	IServerMgr serverManager;
	private static Properties prop = new Properties();
	/**
	 * Last scripts, read from the server manager.
	 */
	protected static TreeMap lastScriptList = null;
	/**
	 * Cache keyed by database name. Each value is a Hashtable from user name to UserPermissions,
	 * filled lazily by refreshBackupPermissionButton and reloadBackupPermissionForUser, and pruned
	 * by runDropUser.
	 */
	private Hashtable htDbProps = new Hashtable();
 
	/**
	 * Creates the DBA tool dialog for user/database maintenance.
	 */
	public DlgDBATool(JDialog parent) throws RemoteException, NamingException {
		// The second argument makes the dialog modal.
		super(parent, true);
		// A remote server is reached through MainUI's manager; otherwise the in-process singleton
		// is used. All later database calls go through this one reference.
		if (FrameServer.isRemoteServer()) {
			serverManager = MainUI.getServerManager();
		} else {
			serverManager = ServerMgr.getInstance();
		}
		myInstance = this;
		parentDlg = parent;
		try {
			jbInit();
			// The dialog is modal, so this call blocks until the dialog is hidden. Any failure
			// building the UI is reported and then passed to the server manager's handler.
			setVisible(true);
		} catch (Exception ex) {
			try {
				JOptionPane.showMessageDialog(this,
						"Fail to create DBA tool.\n" + ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		// Closing the window calls close(), which disposes the dialog.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/**
	 * Creates and holds UI
	 */
	private void jbInit() throws Exception { 
		setTitle("DBA tool");
		contentPane = getContentPane();
		setSize(new Dimension(350, 400));
		panel = new JPanel(new BorderLayout());
		panelUsers = new JPanel(new BorderLayout());
		panelNorth = new JPanel(new BorderLayout());
		// Six rows by three columns: a heading row, then one column each for user maintenance,
		// backup and performance. Horizontal glue fills the unused cells so the 18 cells line up.
		panelButtons = new JPanel(new GridLayout(6, 3, 3, 3));
		contentPane.add(panel);
		lblDatabase = new JLabel();
		lblDatabase.setText("Databases");
		DatabaseComboModel cmbDatabaseModel = new DatabaseComboModel(this); 
		cmbDatabase = new JComboBox(cmbDatabaseModel);
		
		lblDatabase.setLabelFor(cmbDatabase);
		cmbDatabase.setPreferredSize(new Dimension(150, 20));
		// The selection is set before the action listener is registered further down. Because of
		// that order, opening the dialog does not trigger actionDatabaseChanged and no login
		// prompt appears until the user picks a database.
		cmbDatabase.setSelectedIndex(0);
		panelNorth.add(lblDatabase, BorderLayout.WEST);
		panelNorth.add(cmbDatabase, BorderLayout.EAST);
		// Cells are read-only, so user names change only through populateUsersTable and
		// resetUsersTable.
		gridUsersModel = new DefaultTableModel() { 
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		gridUsersColumns.add("Users");
		gridUsersModel.setColumnIdentifiers(gridUsersColumns);
		panelCenter = new JScrollPane(new JTable(gridUsersModel),
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		panelCenter.getViewport().setBackground(Color.gray);
		// The JTable is created inline in the scroll pane constructor and fetched back from the
		// viewport to configure it.
		gridUsers = (JTable) panelCenter.getViewport().getComponent(0);
		gridUsers.setBorder(BorderFactory.createEtchedBorder());
		gridUsers.setGridColor(Color.black); 
		gridUsers.setPreferredScrollableViewportSize(new Dimension(220, 270));
		gridUsers.setAutoscrolls(true);
		gridUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		gridUsers.setIntercellSpacing(new Dimension(4, 2));
		// Every selection change recomputes the backup permission, import and export buttons for
		// the newly selected user.
		gridUsers.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						refreshBackupPermissionButton();
					}
				});
		panelCenter.setViewportView(gridUsers);
		panelUsers.add(panelNorth, BorderLayout.NORTH);
		panelUsers.add(panelCenter, BorderLayout.CENTER);
		// Starts with everything disabled. connectAsSysDba is still false here, so the SYSDBA-only
		// buttons would stay off even if enabled were true.
		enableAllButtons(false);
		btnCreateUser.setText("Create Application User");
		btnCreateUser.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) {
				// Application user, show a confirmation, and title the login dialog "Create User".
				runCreateUser(true, true, true);
			}
		});
		btnCreateUser.setPreferredSize(new Dimension(170, 30));
		btnDropUser.setText("Drop User");
		btnDropUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runDropUser();
			}
		});
		btnDropUser.setPreferredSize(new Dimension(170, 30));
		btnCreateReportingUser.setText("Create Reporting User");
		btnCreateReportingUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Same flow as the application user, but the first argument is false, which the
				// server manager receives as aplicationUser.
				runCreateUser(false, true, true);
			}
		});
		btnCreateReportingUser.setPreferredSize(new Dimension(170, 30));
		btnCreateDB.setText("Create Database");
		btnCreateDB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runCreateDB();
			}
		});
		btnCreateDB.setPreferredSize(new Dimension(170, 30));
		btnImport.setText("Import");
		btnImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runImport();
			}
		});
		btnImport.setPreferredSize(new Dimension(170, 30));
		btnExport.setText("Export");
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runExport();
			}
		});
		btnExport.setPreferredSize(new Dimension(170, 30));
		btnBackupLocation.setText("Set Backup Location");
		btnBackupLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setBackupLocation();
			}
		});
		btnBackupLocation.setPreferredSize(new Dimension(170, 30));
		btnBackupPermission.setText("Set Backup Permission");
		btnBackupPermission.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setBackupPermission();
			}
		});
		btnBackupPermission.setPreferredSize(new Dimension(170, 30));
		btnRebuildIndexes.setText("Rebuild Indexes");
		btnRebuildIndexes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runRebuildIndexes();
			}
		});
		btnRebuildIndexes.setPreferredSize(new Dimension(170, 30));
		btnAnalyseSchema.setText("Analyse Schema");
		btnAnalyseSchema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runAnalyseSchema();
			}
		});
		btnAnalyseSchema.setPreferredSize(new Dimension(170, 30));
		btnCreateSortingSystemUser.setText("Create Sorting System User");
		btnCreateSortingSystemUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				runCreateSortingUser();
			}
		});
		btnCreateSortingSystemUser.setPreferredSize(new Dimension(170, 30));
		final int DEFAULT_HEIGHT = 19;
		lblUserMaintain = new JABSFaddingLabelServer();
		lblUserMaintain.setText("User Maintenance");
		lblBackup = new JABSFaddingLabelServer();
		lblBackup.setText("Backup");
		lblPerformance = new JABSFaddingLabelServer();
		lblPerformance.setText("Performance");
		// The adds fill the grid row by row. Reordering them moves buttons into other columns,
		// because the layout has no per-column grouping.
		panelButtons.add(lblUserMaintain);
		panelButtons.add(lblBackup);
		panelButtons.add(lblPerformance);
		panelButtons.add(btnCreateDB);
		panelButtons.add(btnBackupLocation);
		panelButtons.add(btnAnalyseSchema);
		panelButtons.add(btnCreateUser);
		panelButtons.add(btnBackupPermission);
		panelButtons.add(btnRebuildIndexes);
		panelButtons.add(btnCreateReportingUser);
		panelButtons.add(btnExport);
		panelButtons.add(Box.createHorizontalGlue());
		panelButtons.add(btnCreateSortingSystemUser);
		panelButtons.add(btnImport);
		panelButtons.add(Box.createHorizontalGlue());
		panelButtons.add(btnDropUser);
		panelButtons.add(Box.createHorizontalGlue());
		panelButtons.add(Box.createHorizontalGlue());
		panel.add(panelUsers, BorderLayout.WEST);
		panel.add(panelButtons, BorderLayout.EAST);
		cmbDatabase.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent evt) {
				actionDatabaseChanged();
			}
		});
		// The first pack sizes the scroll pane with its vertical bar always shown. That size is
		// frozen as the preferred size before the bar policy relaxes to as-needed, and the second
		// pack applies the frozen size.
		pack();
		panelCenter.setPreferredSize(panelCenter.getSize());
		panelCenter.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		pack();
		setResizable(false);
		toFront();
		setLocationRelativeTo(parentDlg);
	}

	/**
	 * Closes this dialog.
	 */
	private void close() {
		dispose();
	}

	/**
	 * Creates a new user in database.
	 * If createUser is true it is meant to create a new user in the database.
	 * Otherwise the user is created for a new database.
	 */
	private boolean runCreateUser(boolean aplicationUser, boolean confirmMsg, boolean createUser) {
		// The dialog title depends on createUser. The dialog reports back through
		// setSelectedUserNameAndPassword, which sets actionCancelled and the new user's name and
		// password read below.
		new DlgLogin(this, this, createUser ? "Create User" : "Create Database", "Ok", "Cancel", true, false);
		if (actionCancelled) {
			return false;
		}
		boolean returnValue = false;
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		Vector dbUsers = null;
		try {
			try {
				// The database name is the toString() of the selected combo object; every action
				// method derives it the same way.
				String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
				try {
					dbUsers = serverManager.createUserInDatabase(dbName, this.selectedUserName, 
							this.selectedUserPassword, aplicationUser);
				} catch (SQLException sqle) {
					// ORA-01920: user name conflicts with another user or role name
					if (sqle.getErrorCode() == 1920) {
						// On ORA-01920 the user may choose to drop the existing user with cascade
						// (third argument true) and create it again. An error in that second
						// create propagates to the outer catch. Answering no returns false, and
						// the finally block still restores the cursor.
						if (0 == JOptionPane.showConfirmDialog(this, "User " + this.selectedUserName + 
								" " + "already exists in the database."
								+ "\n" + "Do you want to remove user" + " " + this.selectedUserName 
								+ " " + "and his object(s) together?" + "\n"
								+ "(This operation will take some time).", "Drop User",
								JOptionPane.YES_NO_OPTION)) {
							dbUsers = serverManager.dropUserFromDatabase(dbName,
									this.selectedUserName, true);
							dbUsers = serverManager.createUserInDatabase(dbName, this.selectedUserName, 
									this.selectedUserPassword, aplicationUser);
						} else {
							return false;
						}
					} else {
						throw sqle;
					}
				}
				// The table is rebuilt from the user list the server returns. A null or empty list
				// leaves it empty with buttons disabled by resetUsersTable.
				resetUsersTable();
				if (dbUsers != null && dbUsers.size() > 0) {
					populateUsersTable(dbUsers);
				}
				// runCreateDB passes false so only its own flow reports to the user.
				if (confirmMsg) {
					JOptionPane.showMessageDialog(this,
							"User created successfully.", "Create User",
							JOptionPane.INFORMATION_MESSAGE);
				}
			} catch (Exception ex) {
				// Any failure is shown and handed to the server manager, and the method returns
				// false, which makes runCreateDB stop.
				try {
					JOptionPane.showMessageDialog(myInstance,
							ex.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					serverManager.handle(ex);
				} catch (Exception x) {
					x.printStackTrace();
				}
				return returnValue;
			}
			// Reached only when no exception escaped the inner block, so true always means the
			// user was created.
			returnValue = true;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		return returnValue;
	}

	/**
	 * Drops selected user from database.
	 */
	private void runDropUser() {
		// Dropping needs a selected cell. The table is single-selection with one column, so that
		// cell is the user name.
		if (gridUsers.getSelectedRow() == -1
				|| gridUsers.getSelectedColumn() == -1) {
			JOptionPane.showMessageDialog(this, "Select an user!", "",
					JOptionPane.ERROR_MESSAGE);
		} else {
			String userName = (String) gridUsersModel.getValueAt(gridUsers
					.getSelectedRow(), gridUsers.getSelectedColumn());
			String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				try {
					if (0 == JOptionPane.showConfirmDialog(this,
							"Are you sure you want to remove user " + userName
									+ "?", "Drop User", JOptionPane.YES_NO_OPTION)) {
						// The first attempt passes false (no cascade). The error codes handled in
						// the catch below escalate step by step: first cascade, then killing
						// sessions.
						Vector dbUsers = serverManager.dropUserFromDatabase(dbName, userName, false);
						resetUsersTable();
						if (dbUsers != null && dbUsers.size() > 0) {
							populateUsersTable(dbUsers);
						}
					}
				} catch (Exception ex) {
					// Error ladder: ORA-01922 leads to two confirmations and a cascade retry;
					// ORA-01940 on that retry leads to a confirmation and a retry with the last
					// flag true. Any other exception at any stage is only displayed and handed to
					// the server manager.
					if (ex instanceof SQLException) {
						// ORA-01922: CASCADE must be specified to drop the user
						if (((SQLException)ex).getErrorCode() == 1922) {
							if (0 == JOptionPane
									.showConfirmDialog(
											this,
											"User "
													+ userName
													+ " "
													+ "still owns object(s)."
													+ "\n"
													+ "Are you sure you want to remove user"
													+ " " + userName + " "
													+ "and the object(s) together?",
											"Drop User",
											JOptionPane.YES_NO_OPTION)) {
								// The custom "Yes"/"No" options make options[1] the initial
								// choice, so pressing Enter declines this expensive operation.
								Object[] options = {"Yes", "No"};
								if (0 == JOptionPane
										.showOptionDialog(
												this,
												"This operation is time consuming and processor consuming for the database server."
														+ "\n"
														+ "Do you want to proceed?",
												"Warning",
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE,
												null, options, options[1])) { // default
									try {
										// Four-argument overload with cascade true. The last flag
										// is false here and becomes true only after the user
										// agrees to kill the sessions of the connected user.
										Vector dbUsers = serverManager.dropUserFromDatabase(dbName, userName, true, false);
										resetUsersTable();
										if (dbUsers != null
												&& dbUsers.size() > 0) {
											populateUsersTable(dbUsers);
										}
									} catch (Exception e) {
										if (e instanceof SQLException) {
											// ORA-01940: cannot drop a user that is currently connected
											if (((SQLException)e).getErrorCode() == 1940) {
												if (0 == JOptionPane
														.showConfirmDialog(
																this,
																"User "
																		+ userName
																		+ " "
																		+ "is still connected."
																		+ "\n"
																		+ "Are you sure you want to kill all sessions of user"
																		+ " "
																		+ userName
																		+ " "
																		+ "?",
																"Drop User",
																JOptionPane.YES_NO_OPTION)) {
													try {
														Vector dbUsers = serverManager
																.dropUserFromDatabase(
																		dbName,
																		userName,
																		true,
																		true);
														resetUsersTable();
														if (dbUsers != null
																&& dbUsers
																		.size() > 0) {
															populateUsersTable(dbUsers);
														}
													} catch (Exception e1) {
														try {
															JOptionPane
																	.showMessageDialog(
																			myInstance,
																			e1
																					.getMessage(),
																			"Error",
																			JOptionPane.ERROR_MESSAGE);
															serverManager
																	.handle(e1);
														} catch (Exception x1) {
															x1.printStackTrace();
														}
													}
												}
											}
										} else {
											try {
												JOptionPane
														.showMessageDialog(
																myInstance,
																e.getMessage(),
																"Error",
																JOptionPane.ERROR_MESSAGE);
												serverManager.handle(e);
											} catch (Exception x) {
												x.printStackTrace();
											}
										}
									}
								}
							}
						} else {
							try {
								JOptionPane
										.showMessageDialog(
												myInstance,
												ex
														.getMessage(),
												"Error",
												JOptionPane.ERROR_MESSAGE);
								serverManager.handle(ex);
							} catch (Exception x) {
							}
						}
					} else {
						try {
							JOptionPane.showMessageDialog(
									myInstance, ex.getMessage(), "Error",
									JOptionPane.ERROR_MESSAGE);
							serverManager.handle(ex);
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
				}
			} finally {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				// Runs whether the drop succeeded, failed or was declined. The user's cached
				// permissions are discarded either way, so any later check queries the server
				// again.
				if (this.htDbProps != null) {
					Hashtable htUsers = (Hashtable)htDbProps.get(dbName);
					if (htUsers != null) {
						htUsers.remove(userName);
						htDbProps.put(dbName, htUsers);
					}
				}
			}
		}
	}

	/** 
	 * Imports tables from a file.
	 */
	private void runImport() {
		if (gridUsers.getSelectedRow() == -1
				|| gridUsers.getSelectedColumn() == -1) { //no selection
			JOptionPane.showMessageDialog(this, "Select an user!", "",
					JOptionPane.ERROR_MESSAGE);
		} else {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Declared outside the try so the catch block can still call actionsAfterImport with
			// them and open the log of whichever step failed.
			String command = null;
			String logFileName = "";
			String toUser = null;
			String dbSID = null;
			String dbaUser = null;
			String dbaPassword = null;
			try {
				toUser = (String) gridUsersModel.getValueAt(gridUsers
						.getSelectedRow(), gridUsers.getSelectedColumn());
				dbSID = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
				dbaUser = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).getDBAUserName();
				dbaPassword = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).getDBAUserPassword();
				
				String oracleHomeDir = "";
				try {
					  // If the Oracle home cannot be read, the failure is only logged and
					  // oracleHomeDir stays empty, so the command lines below start directly with
					  // the separator and "bin".
					  oracleHomeDir = serverManager.getDatabaseHomeDir();
			      } catch (Exception ex) {
			    	  ExceptionHandlerServer.handleWithLogOnly(ex, "OracleHome must be defined in server.properties file");
			      }
					boolean connectedAsSysDba = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).isConnectedAsSysDba();
					// DlgImport reports through setImportInfo. Returning on cancel still runs the
					// finally block, which resets the cursor and, for a partial classic import,
					// deletes the constraint scripts.
					new DlgImport(this, this, toUser, dbSID, actualBackupLocation, connectedAsSysDba);
					if (this.actionCancelled) {
						return;
					}
					// The Data Pump path first checks permission code 2 on ABSDUMPDIR (the "import
					// permission" message). It then checks directory access: code 3 under SYSDBA,
					// otherwise the normal-connection check with true for import.
					if (useDataPumpImport) { 
						boolean b = false;
						b = serverManager.retrieveBackupPermission(dbSID, toUser, "ABSDUMPDIR", 2);
						if (!b) {
							JOptionPane.showMessageDialog(this,
									"User does not have import permission.", "Import",
									JOptionPane.ERROR_MESSAGE);
							return;
						}
						if (this.connectAsSysDba) {
							b = serverManager.retrieveBackupPermission(dbSID, toUser, "ABSDUMPDIR", 3);
						} else {
							b = serverManager.retreiveBeckupDirectoryAccessForNormalConnection(dbSID, "ABSDUMPDIR", true);
						}
						if (!b) {
							JOptionPane.showMessageDialog(this,
									"User does not have access rights to the import directory.", "Import",
									JOptionPane.ERROR_MESSAGE);
							return;
						}
						// The DBA password is only a starting value. It is always replaced by the
						// password typed for the target user, and cancelling the prompt ends the
						// import.
						String password = dbaPassword;
						// provide password
						int optionIndex = 0;
						Object[] options = new Object[2];
						options[optionIndex++] = "Enter password for user " + toUser;
						JPasswordField txtPassword = new JPasswordField();
						options[optionIndex++] = txtPassword;
						if (0 != JOptionPane.showConfirmDialog(this,
								options, "Import",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE)) {
							return;
						}
						password = new String(txtPassword.getPassword());
						// With a parameter file, the impdp command is built and run locally. The
						// file name is cut after the last '/' or '\', for example
						// "C:\dumps\HR_A.dmp" becomes "HR_A.dmp", and the log name replaces a
						// trailing ".dmp" (any case) with "_import.log", giving "HR_A_import.log".
						if (this.dataPump_useParamFile) {
							String fileBase = this.selectedFileName;
							int lastSlash = fileBase.lastIndexOf("/");
							int lastBackslash = fileBase.lastIndexOf("\\");
							int separatorIndex = Math.max(lastSlash, lastBackslash);
							if (separatorIndex >= 0) {
								fileBase = fileBase.substring(separatorIndex + 1, fileBase.length());
							}
							String fileNameToNormalImport = fileBase;
							if (fileNameToNormalImport != null && fileNameToNormalImport.toLowerCase().endsWith(".dmp")) {
								separatorIndex = fileNameToNormalImport.toLowerCase().lastIndexOf(".dmp");
								fileNameToNormalImport = fileNameToNormalImport.substring(0, separatorIndex) + "_import.log";
							} else {
								fileNameToNormalImport += "_import.log";
							}
							if (fileNameToNormalImport != null && fileNameToNormalImport.toLowerCase().endsWith("expdp.log")) {
								separatorIndex = fileNameToNormalImport.toLowerCase().lastIndexOf("expdp.log");
								fileNameToNormalImport = fileNameToNormalImport.substring(0, separatorIndex) + 
									"impdp.log";
							}
							// The user connects with the prompted password. Dump and log files
							// resolve inside the ABSDUMPDIR directory object, and objects of
							// selectedFromUser are remapped to toUser. TRANSFORM oid:n, the
							// parameter file and VERSION=COMPATIBLE are appended; the PARFILE
							// clause is always present in this branch.
							String strImportCommand = oracleHomeDir + File.separatorChar + "bin" + File.separatorChar + 
								"impdp " + "'" + toUser + "/" + password + "@" + dbSID + "'" + 
								" "  + 
								"DUMPFILE" + "=" + "ABSDUMPDIR" + ":" + fileBase + " " + 
								"LOGFILE" + "=" + "ABSDUMPDIR" + ":" + fileNameToNormalImport + " " + 
								"SCHEMAS" + "=" + this.selectedFromUser + " " +
								"REMAP_SCHEMA" + "=" + this.selectedFromUser + ":" + toUser + " " + 
								"TRANSFORM" + "=" + "oid" + ":" + "n" + " " 
								+ (this.dataPump_useParamFile ? " " + "PARFILE" + "=" + this.dataPump_paramFileName : "")
								+ " " + "VERSION" + "=" + "COMPATIBLE" + " " 
								+ "";
							executeCommand(strImportCommand, "import");
						} else {
							// Without a parameter file, the server manager starts the Data Pump
							// import with the chosen directory and file. The dialog only reports
							// that the import is running.
							try {
								serverManager.startDataPumpImport(dbSID, toUser, password, this.selectedDirectory,
										this.selectedFileName, this.selectedFromUser, this.dataPump_useParamFile,
										this.dataPump_paramFileName);
								JOptionPane.showMessageDialog(this, "Import is running.", "Import",
										JOptionPane.INFORMATION_MESSAGE);
							} catch (Exception ex) {
								try {
									String message = ex.getMessage();
									// Login failures carry an SQL error code. Three codes from
									// ExceptionHandlerServer become short readable messages, and
									// any other error keeps the exception's own message; runExport
									// and actionDatabaseChanged repeat the same mapping.
									if (ex instanceof DbLoginException) {
										int sqlErrCode = ((DbLoginException)ex).getSqlErrorCode();
										if (sqlErrCode == ExceptionHandlerServer.INVALID_USERNAME_OR_PASSWORD) {
											message = "Invalid username/password!\nLogon denied!";
										}
										if (sqlErrCode == ExceptionHandlerServer.INSUFFICIENT_PRIVILEGES) {
											message = "Insufficient Privileges!";
										}
										if (sqlErrCode == ExceptionHandlerServer.CONNECTION_AS_SYS_SHOULD_BE_AS_SYSDBA) {
											message = "Connection as SYS should be as SYSDBA!";
										}
									}
									JOptionPane.showMessageDialog(myInstance, message,
											"Error", JOptionPane.ERROR_MESSAGE);
									serverManager.handle(ex);
								} catch (Exception x) {
									x.printStackTrace();
								}
							}
						}
				} 
				else {
					// A full classic import is a single imp run as SYSDBA from selectedFromUser
					// into toUser, logged to import.log in the chosen directory.
					if (this.importAll) {
						logFileName = "import.log";
						command = getImportCommand(dbaUser, dbaPassword, dbSID, selectedFromUser,
								toUser, oracleHomeDir, selectedDirectory, selectedFileName, logFileName, null);
						executeCommand(command, "import");
					} else {
						// File names are derived from the selected file: uppercase, then "_PARTLY"
						// replaced. For example "hr_partly_a.dmp" gives skeleton
						// "HR_SKELETON_A.DMP", data "HR_PARTLY_A.DMP" and parameters
						// "HR_PARAMETERS_A.TXT".
						String nameSkFile = selectedFileName.toUpperCase().replaceAll("_PARTLY", "_SKELETON");
						String nameDataFile = selectedFileName.toUpperCase();
						String nameParFile = selectedFileName.toUpperCase().replaceAll("_PARTLY", "_PARAMETERS").
								replaceAll(".DMP", ".TXT");
						logFileName = "import_skeleton.log";
						command = getImportCommand(dbaUser, dbaPassword, dbSID, selectedFromUser,
								toUser, oracleHomeDir, selectedDirectory, nameSkFile, logFileName, null);
						// The order matters. The skeleton goes first, with errors ignored. Both
						// constraint scripts are then written, foreign keys are disabled so data
						// can load in any table order, and the parameter file loses its owner
						// prefixes. The data is then imported with constraints=n indexes=n, and
						// the keys are re-enabled last.
						executeCommand(command, "import skeleton", true);
						createConstraintsFile(dbaUser, dbaPassword, dbSID, selectedDirectory,
								toUser, true);
						createConstraintsFile(dbaUser, dbaPassword, dbSID, selectedDirectory,
								toUser, false);
						// Empty for the sqlplus steps, so a failure there opens no log viewer; the
						// scripts spool to their own .log files.
						logFileName = "";
						command = getSqlPlusImportCommand(dbaUser, dbaPassword, dbSID,
								oracleHomeDir, selectedDirectory, true);
						executeCommand(command, "disable constraints");
						rewriteImportParFile(selectedDirectory, nameParFile, selectedFromUser);
						logFileName = "import_data.log";
						command = getImportCommand(dbaUser, dbaPassword, dbSID, selectedFromUser,
								toUser, oracleHomeDir, selectedDirectory, nameDataFile, logFileName, nameParFile);
						executeCommand(command, "import data");
						logFileName = "";
						command = getSqlPlusImportCommand(dbaUser, dbaPassword, dbSID,
								oracleHomeDir, selectedDirectory, false);
						executeCommand(command, "enable constraints");
					}
					// Runs after a successful classic import and, through the catch block, after a
					// failed one as well. The directory is then stored as the default for later
					// imports and exports.
					serverManager.actionsAfterImport(dbSID, toUser);
					JOptionPane.showMessageDialog(this,
							"Import terminated successfully without warnings.", "Import",
							JOptionPane.INFORMATION_MESSAGE);
					serverManager.setDefaultDirectoryImportExport(selectedDirectory);
				}
			} catch (Exception ex) {
				// Only the classic path does extra work on failure: actionsAfterImport still runs,
				// and the error box appears here only if that call fails too. The log of the step
				// recorded in logFileName opens in a LogViewer. Every failure ends in the server
				// manager's handler.
				if (!this.useDataPumpImport) {
					try {
						serverManager.actionsAfterImport(dbSID, toUser);
					} catch (Exception e) {
						try {
							JOptionPane.showMessageDialog(myInstance,
									ex.getMessage(), "Error",
									JOptionPane.ERROR_MESSAGE);
							serverManager.handle(e);
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
					if (logFileName != null && !logFileName.equals("")) {
						new LogViewer(this, selectedDirectory + File.separatorChar
								+ logFileName);
					}
				}
				try {
					serverManager.handle(ex);
				} catch (Exception x) {
					x.printStackTrace();
				}
			} finally {
				// Cleans up the generated constraint scripts of a partial classic import on
				// success, failure or cancel, provided a directory was chosen.
				if (!this.useDataPumpImport && !this.importAll && selectedDirectory != null) {
					new File(selectedDirectory + File.separatorChar + "disable_constraints.sql").delete();
					new File(selectedDirectory + File.separatorChar + "enable_constraints.sql").delete();
				}
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Returns command to use for import
	 */
	private String getImportCommand(String dbaUser, String dbaPassword,
			String dbSID, String fromUser, String toUser, String oracleHomeDir, 
			String dirName, String fileName, String logName, String parfile) {
		// Builds an imp line connecting as SYSDBA. For example home "/u01/app", SID "ORCL", dir
		// "/bk", file "A.DMP" and log "import.log" give "/u01/app/bin/imp 'user/password@ORCL as
		// sysdba' file=/bk/A.DMP log=/bk/import.log commit=y feedback=1000 statistics=safe
		// fromuser=X touser=Y ". fromuser/touser appear only when both are non-null. A parfile
		// adds constraints=n indexes=n before its own clause.
		return oracleHomeDir + File.separatorChar + "bin" + File.separatorChar + 
		    "imp " + "'" + dbaUser + "/" + dbaPassword + "@" + dbSID + " " + "as" + " " + "sysdba'" + " " + 
		    "file" + "=" + dirName + File.separatorChar
			+ fileName + " " + "log" + "=" + dirName + File.separatorChar + logName + " "
			+ "commit=y feedback=1000 statistics=safe "
			+ (fromUser != null && toUser != null ? "fromuser=" + fromUser + " touser=" + toUser + " " : "")
			+ (parfile != null ? "constraints=n indexes=n " : "")
			+ (parfile != null ? "parfile=" + dirName + File.separatorChar + parfile + " " : "");
	}

	/**
	 * Returns command to use for SqlPlus related to import
	 */
	private String getSqlPlusImportCommand(String dbaUser, String dbaPassword,
			String dbSID, String oracleHomeDir, String dirName, boolean disable) {
		// sqlplus starts with /nolog because each generated script carries its own connect line,
		// so the DBA arguments are not placed on this command line.
		return oracleHomeDir + File.separatorChar + "bin" + File.separatorChar + 
			"sqlplus /nolog " + "@" + dirName + File.separatorChar
			+ (disable ? "disable_constraints.sql" : "enable_constraints.sql");
	}

	/**
	 * Creates a constraints file
	 */
	private void createConstraintsFile(String dbaUser, String dbaPassword, String dbSID, String dirName,
        String ownerName, boolean disable) throws Exception {
		File f = null;
		OutputStreamWriter fileOutput = null;
		try {
			// Any earlier script of the same name is deleted and recreated, so the directory
			// always holds only the latest version.
			f = new File(dirName + File.separatorChar
					+ (disable ? "disable_constraints.sql" : "enable_constraints.sql"));
			boolean b = false;
			b = f.delete();
			b = f.createNewFile();
			fileOutput = new OutputStreamWriter(
					new FileOutputStream(f));
			// The array size must equal the number of lines filled below. The loop writes every
			// slot, so an extra line overflows the array and a spare slot writes null.
			String[] line = new String[18];
			int i = 0;
			line[i++] ="spool " + dirName + File.separatorChar +
				(disable ? "disable_constraints.log" : "enable_constraints.log") + "\r\n";
			line[i++] = "connect " + dbaUser + "/" + dbaPassword + "@" + dbSID + " as sysdba;\r\n";
			line[i++] = "set serveroutput on;\r\n";
			line[i++] = "declare\r\n";
			line[i++] = "begin\r\n";
			line[i++] = "  for c in (select c.table_name, c.constraint_name\r\n";
			line[i++] = "            from all_constraints c \r\n";
			// Selects only constraints of type 'R' (foreign keys) owned by ownerName. Each ALTER
			// TABLE runs in its own block whose exception handler ignores failures, so one bad
			// constraint does not stop the loop.
			line[i++] = "            where c.owner = '" + ownerName + "' and c.constraint_type = 'R') loop\r\n";
			line[i++] = "    begin \r\n";
			line[i++] = "      execute immediate 'alter table " + ownerName +
			    ".'||c.table_name||' " + (disable ? "dis" : "en") +
				"able constraint '||c.constraint_name;\r\n";
			line[i++] = "      dbms_output.put_line('" + (disable ? "dis" : "en") +
		        "able constraint '||c.constraint_name);\r\n";
			line[i++] = "    exception when others then null;\r\n";
			line[i++] = "    end;\r\n";
			line[i++] = "  end loop;\r\n";
			line[i++] = "end;\r\n";
			line[i++] = "/" + "\r\n";
			line[i++] = "set serveroutput off;\r\n";
			line[i++] = "exit" + "\r\n";
			for (i = 0; i < line.length; i++) {
				fileOutput.write(line[i]);
			}
			fileOutput.flush(); 
	    	// The finally block closes the writer again. A second close of an already closed
	    	// writer has no effect, so success and failure share the same cleanup.
	    	fileOutput.close(); 
		} finally {
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (Exception ex) {
				try {
					serverManager.handle(ex);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes the owner prefix from the table names in the parameter file
	 */
	private void rewriteImportParFile(String dirName, String parFile, String fromUser) {
		BufferedReader bufIn = null;
        File fIn = null;
		BufferedWriter bufOut = null;
		File fOut = null;
		// Temp name = base + "_TMP_TMP_" + base with no extension, for example
		// "HR_PARAMETERS_A.TXT" gives "HR_PARAMETERS_A_TMP_TMP_HR_PARAMETERS_A". A name without a
		// dot makes substring throw before the try, and that exception reaches runImport's catch.
		String tmpParFile = parFile.substring(0, parFile.lastIndexOf(".")) + "_TMP_TMP_" +
			parFile.substring(0, parFile.lastIndexOf("."));
		String line = null;
		try {
			fIn = new File(dirName + File.separatorChar + parFile);
			bufIn = new BufferedReader(new FileReader(fIn));
			fOut = new File(dirName + File.separatorChar + tmpParFile);
			bufOut = new BufferedWriter(new FileWriter(fOut));
			while ((line = bufIn.readLine()) != null) { 
				int idx;
				// Removes every "OWNER." prefix, uppercased, from the line, for example fromUser
				// "hr" turns "tables=(HR.EMP,HR.DEPT)" into "tables=(EMP,DEPT)". readLine strips
				// line ends and write adds none, which suits the one-line file createExportParFile
				// produces.
				while ((idx = line.indexOf(fromUser.toUpperCase() + ".")) > -1) {
					line = line.substring(0, idx) + line.substring(idx + (fromUser.toUpperCase() + ".").length());
				}
		    	bufOut.write(line);
			}
			bufIn.close();
			bufOut.close();
			boolean b = false;
			// The original is deleted and the temp file renamed over it. Errors are only printed,
			// so the import then runs with whichever parameter file remains.
			b = fIn.delete();
			b = fOut.renameTo(fIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (bufIn != null) bufIn.close();
				if (bufOut != null) bufOut.close();
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
	}

	/**
	 * Refresh enable status of backup permission button
	 */
	private void refreshBackupPermissionButton() {
		// A return value of 1 means all three permissions are held. Export needs that; import also
		// accepts a SYSDBA connection alone.
		int oracleJDBCMajorVersionInfo = OracleDatabaseMetaData.getDriverMajorVersionInfo();
		int ret = refreshBackupPermissionButton(oracleJDBCMajorVersionInfo);
		btnImport.setEnabled(buttonsEnabled && (this.connectAsSysDba || ret == 1));
		btnExport.setEnabled(buttonsEnabled && ret == 1);
	}

	/**
	 * Calls to the server manager's method with the same name
	 */
	private UserPermissions retrieveBackupPermission(String dbName, String userName) {
		// Queries permission codes 1, 2 and 3 on ABSDUMPDIR. If one query throws, that flag and
		// the later ones stay false. The constructor receives the code 2 result before the code 1
		// result.
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		try {
			b1 = serverManager.retrieveBackupPermission
				(dbName, userName, "ABSDUMPDIR", 1);
			b2 = serverManager.retrieveBackupPermission
				(dbName, userName, "ABSDUMPDIR", 2);
			b3 = serverManager.retrieveBackupPermission
				(dbName, userName, "ABSDUMPDIR", 3);
		} catch (Exception ex) {
			try {
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return new UserPermissions(this, b2, b1, b3);
	}

	/**
	 * Sets the backup permission flags for a given user
	 */
	private void reloadBackupPermissionForUser(String dbName, String userName) {
		// Both branches query the server again, so the cache entry is always replaced with fresh
		// flags. The buttons are then recomputed.
		Hashtable htUsers = (Hashtable)htDbProps.get(dbName);
		if (htUsers == null) {
			htUsers = new Hashtable();
			UserPermissions up = retrieveBackupPermission(dbName, userName);
			htUsers.put(userName, up);
			htDbProps.put(dbName, htUsers);
		} else {
			UserPermissions up = (UserPermissions)htUsers.get(userName);
			if (up == null) {
				up = retrieveBackupPermission(dbName, userName);
				htUsers.put(userName, up);
			} else
			if (up != null) {
				htUsers.remove(userName);
				up = retrieveBackupPermission(dbName, userName);
				htUsers.put(userName, up);
			}
		}
		refreshBackupPermissionButton();
	}

	/**
	 * Refresh enable status of backup permission button
	 */
	private int refreshBackupPermissionButton(int oracleJDBCMajorVersionInfo) {
		// Returns 1 when the button is enabled and all three permissions hold, 2 when it is
		// enabled but a permission is missing, and 3 when it is disabled. Enabling needs buttons
		// on, SYSDBA, a JDBC driver major version of at least 10, a backup location and a selected
		// user.
		int ret = -1;
		boolean enabled = buttonsEnabled && connectAsSysDba &&
			(oracleJDBCMajorVersionInfo >= 10) && (actualBackupLocation != null) &&
			gridUsers.getSelectedRow() != -1 && gridUsers.getSelectedColumn() != -1;
		String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
		if (dbName != null && dbName.equals(DlgDBATool.NO_DB_SELECTION)) {
            enabled = false;
        }
		if (enabled) {
			String userName = (String)gridUsersModel.getValueAt
				(gridUsers.getSelectedRow(), gridUsers.getSelectedColumn());
			boolean permissionExists = false;
			// A null Boolean counts as not granted. The cache is filled on first use per database
			// and user, so later selection changes do not query the server.
			Hashtable htUsers = (Hashtable)htDbProps.get(dbName);
			if (htUsers == null) {
				htUsers = new Hashtable();
				UserPermissions up = retrieveBackupPermission(dbName, userName);
				permissionExists = (up.isDirectoryPermission() != null && up.isDirectoryPermission() && 
					up.isExportPermission() != null && up.isExportPermission() && 
					up.isImportPermission() != null && up.isImportPermission());
				htUsers.put(userName, up);
				htDbProps.put(dbName, htUsers);
			} else {
				UserPermissions up = (UserPermissions)htUsers.get(userName);
				if (up == null) {
					up = retrieveBackupPermission(dbName, userName);
					permissionExists = (up.isDirectoryPermission() != null && up.isDirectoryPermission() && 
						up.isExportPermission() != null && up.isExportPermission() && 
						up.isImportPermission() != null && up.isImportPermission());
					htUsers.put(userName, up);
				} else {
					permissionExists = (up.isDirectoryPermission() != null && up.isDirectoryPermission() && 
						up.isExportPermission() != null && up.isExportPermission() && 
						up.isImportPermission() != null && up.isImportPermission());
				}
			}
			if (permissionExists) {
				btnBackupPermission.setText("Revoke Backup Permission");
				ret = 1;
			} else {
				btnBackupPermission.setText("Set Backup Permission");
				ret = 2;
			}
		} else {
			btnBackupPermission.setText("Set Backup Permission");
			ret = 3;
		}
		btnBackupPermission.setEnabled(enabled);
		return ret;
	}
	
	/**
	 * Updates backup location for a given database
	 */
	protected void updateBackupLocation(String dbName, String backupLocation) {
		// The server is updated first. Only if that succeeds do the combo object and
		// actualBackupLocation change, and the finally block recomputes the buttons either way.
		try {
			serverManager.updateBackupLocation(dbName, "ABSDUMPDIR", backupLocation);
			((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).setBackupLocation(backupLocation);
			actualBackupLocation = backupLocation;
		} catch (Exception ex) {
			try {
				serverManager.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			refreshBackupPermissionButton();
		}
	}

	/**
	 * Sets backup location for one selected database
	 */
	private void setBackupLocation() {
		String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// Opens the location dialog with the current location. The backup location changes
			// through updateBackupLocation, not here.
			new DlgSetBackupLocation(this, this, dbName, actualBackupLocation);
		} catch (Exception ex) {
			try {
				JOptionPane.showMessageDialog(myInstance,
						ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Grants or revokes the permissions needed for backup for the selected user
	 */
	private void setBackupPermission() {
		if (gridUsers.getSelectedRow() == -1
				|| gridUsers.getSelectedColumn() == -1) {
			JOptionPane.showMessageDialog(this, "Select an user!", "",
					JOptionPane.ERROR_MESSAGE);
		} else {
			String userName = (String)gridUsersModel.getValueAt
				(gridUsers.getSelectedRow(), gridUsers.getSelectedColumn());
			String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
			// Reads fresh flags from the server instead of the cache, so the grant-or-revoke
			// decision reflects the current state. Anything short of all three flags counts as not
			// granted.
			UserPermissions up = retrieveBackupPermission(dbName, userName);
			int retVal = 1;
			boolean hasBackupPermission = 
				(up.isDirectoryPermission() != null && up.isDirectoryPermission() && 
					up.isExportPermission() != null && up.isExportPermission() && 
					up.isImportPermission() != null && up.isImportPermission());
			if (hasBackupPermission) {
				retVal = JOptionPane.showOptionDialog
					(this, "Backup permission is currently granted to user " + userName + "\n" +
						"Are you sure you want to revoke it?",
						"Revoke Backup Permission",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,
						new String[] {"Yes", "No"}, "No");
			} else {
				retVal = JOptionPane.showOptionDialog
					(this, "Backup permission is currently not granted to user " + userName + "\n" +
						"Are you sure you want to grant it?",
						"Set Backup Permissionr",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,
						new String[] {"Yes", "No"}, "No");
			}
			// The option dialogs preselect "No"; only an explicit "Yes" (index 0) continues.
			if (retVal != 0) {
				return;
			}
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				// Grants when permission is missing and revokes when it is complete. The finally
				// block reloads the cache entry and buttons even if the call failed.
				serverManager.grantOrRevokeBackupPermission(!hasBackupPermission, dbName, 
					userName, "ABSDUMPDIR");
			} catch (Exception ex) {
				try {
					JOptionPane.showMessageDialog(myInstance,
							ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					serverManager.handle(ex);
				} catch (Exception x) {
					x.printStackTrace();
				}
			} finally {
				reloadBackupPermissionForUser(dbName, userName);
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Exports tables to a file.
	 */
	private void runExport() {
		if (gridUsers.getSelectedRow() == -1
				|| gridUsers.getSelectedColumn() == -1) { //no selection
			JOptionPane.showMessageDialog(this, "Select an user!", "",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			String defaultValue = "";
			String command = "";
			String toUser = (String) gridUsersModel.getValueAt(gridUsers
					.getSelectedRow(), gridUsers.getSelectedColumn());
			String dbSID = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
			String dbaUser = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).getDBAUserName();
			String dbaPassword = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).getDBAUserPassword();
			boolean connectedAsSysDba = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).isConnectedAsSysDba();
			// The version part of the default file name is the user's database version prefixed
			// with "v".
			String ver = "v" + serverManager.getUserDatabaseVersion(dbSID, toUser);
			String customerCode = "";
			// get customer Code for user
			try {
                customerCode = serverManager.getUserCustomerCode(dbSID, toUser);
            } catch (Exception ex) {
    	    	ExceptionHandlerServer
    	    		.handleWithLogOnly(ex, "");
            }
			String oracleHomeDir = ""; 
			try {
				  oracleHomeDir = serverManager.getDatabaseHomeDir();
		      } catch (Exception ex) {
		    	  ExceptionHandlerServer.handleWithLogOnly(ex, "OracleHome must be defined in server.properties file");
		      }
			String currentDateTime = getCurrentDateToString();
			tableNamesToExport = serverManager.getAllTableNames(dbSID, toUser);
			ArrayList allI_Tables = serverManager.getAllI_TableNames(dbSID, toUser);
			OracleDatabaseMetaData.getDriverMajorVersionInfo();
			OracleDatabaseMetaData.getDriverMinorVersionInfo();
			String dbVersion = serverManager.retrieveDBVersion(dbSID);
			if (dbVersion == null) {
				dbVersion = "";
			}
			for (int i = dbVersion.indexOf("."); i >= 0; i = dbVersion.indexOf(".")) {
				dbVersion = dbVersion.substring(0, i) + 
					(i < dbVersion.length() ? dbVersion.substring(i + 1, dbVersion.length()) : "");
			}
			// Default name: user_customer_SID_vversion_dbversion_date, for example
			// "HR_C1_ORCL_v5_11204_" followed by the output of getCurrentDateToString.
			defaultValue = toUser + "_" + customerCode + "_" + dbSID + "_" + ver + "_" + dbVersion + "_" + currentDateTime;
			new DlgExport(this, this, defaultValue, true, actualBackupLocation, 
        		connectedAsSysDba, tableNamesToExport, allI_Tables);
			if (this.actionCancelled) {
				return;
			}
			
			// Data Pump export needs permission code 1 (the "making an export" message) and then
			// directory access: code 3 under SYSDBA, otherwise the normal-connection check with
			// false for export.
			if (useDataPumpExport) { 
				boolean b = false;
				b = serverManager.retrieveBackupPermission(dbSID, toUser, "ABSDUMPDIR", 1);
				if (!b) {
					JOptionPane.showMessageDialog(this,
							"User does not have permission for making an export.", "Export",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (this.connectAsSysDba) {
					b = serverManager.retrieveBackupPermission(dbSID, toUser, "ABSDUMPDIR", 3);
				} else {
					b = serverManager.retreiveBeckupDirectoryAccessForNormalConnection(dbSID, "ABSDUMPDIR", false);
				}
				if (!b) {
					JOptionPane.showMessageDialog(this,
							"User does not have access rights to the export directory.", "Export",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				String password = dbaPassword;
				// provide password
				int optionIndex = 0;
				Object[] options = new Object[2];
				options[optionIndex++] = "Enter password for user " + toUser;
				JPasswordField txtPassword = new JPasswordField();
				options[optionIndex++] = txtPassword;
				if (0 != JOptionPane.showConfirmDialog(this,
						options, "Export",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE)) {
					return;
				}
				password = new String(txtPassword.getPassword());
				String scnNumber = null;
				// For a consistent export the current SCN is fetched before the command is built
				// and passed as FLASHBACK_SCN.
				if (this.dataPump_makeConsistentExport) {
					scnNumber = serverManager.retrieveDatabaseSCN(dbSID);
				}
				// The expdp command is built locally as in runImport. The name is cut after the
				// last separator and ".dmp" becomes "_export.log", so "HR_A.dmp" becomes
				// "HR_A_export.log" and "HR_A" becomes "HR_A_export.log".
				if (this.dataPump_useParamFile) {
					String fileBase = this.selectedFileName;
					int lastSlash = fileBase.lastIndexOf("/");
					int lastBackslash = fileBase.lastIndexOf("\\");
					int separatorIndex = Math.max(lastSlash, lastBackslash);
					if (separatorIndex >= 0) {
						fileBase = fileBase.substring(separatorIndex + 1, fileBase.length());
					}
					String fileNameToNormalExport = fileBase;
					if (fileNameToNormalExport != null && fileNameToNormalExport.toLowerCase().endsWith(".dmp")) {
						separatorIndex = fileNameToNormalExport.toLowerCase().lastIndexOf(".dmp");
						fileNameToNormalExport = fileNameToNormalExport.substring(0, separatorIndex) + "_export.log";
					} else {
						fileNameToNormalExport += "_export.log";
					}
					String strExportCommand = oracleHomeDir + File.separatorChar + "bin" + File.separatorChar + 
						"expdp" + " " + toUser + "/" + password + "@" + dbSID + " " + "SCHEMAS" + "=" + 
						toUser + " " +
						"DUMPFILE" + "=" + "ABSDUMPDIR" + ":" + fileBase + " " + 
						"LOGFILE" + "=" + "ABSDUMPDIR" + ":" + fileNameToNormalExport 
						+ (this.dataPump_makeConsistentExport ? " " + "FLASHBACK_SCN" + "=" + scnNumber : "") 
						+ (this.dataPump_useParamFile ? " " + "PARFILE" + "=" + this.dataPump_paramFileName : "")
						+ " " + "VERSION" + "=" + "COMPATIBLE" + " " 
						+ "";
					executeCommand(strExportCommand, "export");
				} else {
					try {
						// The server-side export writes to actualBackupLocation rather than
						// selectedDirectory, and selectedDirectory is not stored as a default on
						// this path.
						serverManager.startDataPumpExport(dbSID, toUser, password, actualBackupLocation,
								this.selectedFileName, this.dataPump_makeConsistentExport, this.dataPump_useParamFile,
								this.dataPump_paramFileName, scnNumber);
						JOptionPane.showMessageDialog(this, "Export is running.", "Export",
								JOptionPane.INFORMATION_MESSAGE);
					} catch (Exception ex) {
						try {
							String message = ex.getMessage();
							if (ex instanceof DbLoginException) {
								int sqlErrCode = ((DbLoginException)ex).getSqlErrorCode();
								if (sqlErrCode == ExceptionHandlerServer.INVALID_USERNAME_OR_PASSWORD) {
									message = "Invalid username/password!\nLogon denied!";
								}
								if (sqlErrCode == ExceptionHandlerServer.INSUFFICIENT_PRIVILEGES) {
									message = "Insufficient Privileges!";
								}
								if (sqlErrCode == ExceptionHandlerServer.CONNECTION_AS_SYS_SHOULD_BE_AS_SYSDBA) {
									message = "Connection as SYS should be as SYSDBA!";
								}
							}
							JOptionPane.showMessageDialog(myInstance, message,
									"Error", JOptionPane.ERROR_MESSAGE);
							serverManager.handle(ex);
						} catch (Exception x) {
							x.printStackTrace();
						}
					}
				}
			} 
			else {
				// A full classic export is one exp run with owner=toUser. The partial path first
				// writes the tables= parameter file, then exports the skeleton with rows=n,
				// ignoring errors, then exports data through the parameter file.
				if (this.exportAll) {
					command = getExportCommand(dbaUser, dbaPassword, dbSID, toUser, oracleHomeDir,
						selectedDirectory, selectedFileName, "export.log", true, null);
					executeCommand(command, "export");
					JOptionPane.showMessageDialog(this,
							"Export terminated successfully without warnings.", "Export",
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					String nameSkFile = selectedFileName.toUpperCase().replaceAll("_PARTLY", "_SKELETON");
					String nameDataFile = selectedFileName.toUpperCase();
					String nameParFile = selectedFileName.toUpperCase().replaceAll("_PARTLY", "_PARAMETERS").
						replaceAll(".DMP", ".TXT");
					createExportParFile(selectedDirectory, nameParFile, toUser, tableNamesToExport);
					command = getExportCommand(dbaUser, dbaPassword, dbSID, toUser, oracleHomeDir,
						selectedDirectory, nameSkFile, "export_skeleton.log", false, null);
					executeCommand(command, "export skeleton", true);
					// ownerName is null so no owner= clause appears next to the parameter file's
					// tables= list.
					command = getExportCommand(dbaUser, dbaPassword, dbSID, null, oracleHomeDir,
						selectedDirectory, nameDataFile, "export_data.log", true, nameParFile);
					executeCommand(command, "export data");
				}
				serverManager.setDefaultDirectoryImportExport(selectedDirectory);
			}
		} catch (Exception ex) {
			try {
				JOptionPane.showMessageDialog(myInstance,
						ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Returns command for export
	 */
	private String getExportCommand(String dbaUser, String dbaPassword,
		String dbSID, String ownerName, String oracleHomeDir, String dirName, String fileName,
		String logName, boolean rows, String parfile) {
		// Example: dir "/bk", file "A.DMP", log "export.log", owner "HR", rows true and no parfile
		// give ".../bin/exp 'user/password@SID as sysdba' file=/bk/A.DMP log=/bk/export.log
		// owner=HR ". rows=n is added only when rows is false.
		return oracleHomeDir + File.separatorChar + "bin" + File.separatorChar + 
			"exp " + "'" + dbaUser + "/" + dbaPassword + "@" + dbSID + " " + "as" + " " + "sysdba'" + " " + 
			"file" + "=" + dirName + File.separatorChar + fileName + " " + "log" + "=" + dirName + File.separatorChar + 
			logName + " " + (ownerName != null ? "owner=" + ownerName + " " : "") + (!rows ? "rows=n " : "")
			+ (parfile != null ? "parfile=" + dirName + File.separatorChar + parfile + " " : "");
	}

	/**
	 * Create the parameter file for export
	 */
	private void createExportParFile(String dirName, String parFile, 
			String ownerName, ArrayList tables) throws Exception {
		File f = null;
		OutputStreamWriter fileOutput = null;
		try {
			String tableList = "";
			// Joins "OWNER.TABLE," for each name and drops the final comma, for example [EMP,
			// DEPT] with owner HR becomes "HR.EMP,HR.DEPT". A null or empty list writes
			// "tables=()".
			if (tables != null && tables.size() > 0) {
				Iterator it = tables.iterator();
				StringBuilder result = new StringBuilder("");
				while (it.hasNext()) {
					ABSUtil.concatenateStringsToStringBuilder(result, new String[] {ownerName + "." + 
						(String)it.next() + ","});
				}
				tableList = result.toString();
				tableList = tableList.substring(0, tableList.length() - 1);
			}
			f = new File(dirName + File.separatorChar + parFile);
			boolean b = false;
			b = f.delete();
			b = f.createNewFile();
			fileOutput = new OutputStreamWriter(
					new FileOutputStream(f));
			fileOutput.write("tables=(" + tableList + ")");
			fileOutput.flush(); 
	    	fileOutput.close(); 
		} finally {
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (Exception ex) {
				try {
					serverManager.handle(ex);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds the indexes of the selected user.
	 */
	private void runRebuildIndexes() {
		if (gridUsers.getSelectedRow() == -1
				|| gridUsers.getSelectedColumn() == -1) {
			JOptionPane.showMessageDialog(this, "Select an user!", "",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		String userName = (String)gridUsersModel.getValueAt
			(gridUsers.getSelectedRow(), gridUsers.getSelectedColumn());
		String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// Runs the rebuild only after the user confirms, and reports success only when the
			// server call returns without an exception.
			if (0 == JOptionPane.showConfirmDialog(this,
					"This operation is time consuming." + "\n" + "Do you want to proceed?", "Warning",
					JOptionPane.YES_NO_OPTION)) {
				serverManager.rebuildIndexes(dbName, userName);	
				JOptionPane.showMessageDialog(this, "Indexes rebuilt successfully.", "Rebuild Indexes",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			try {
				JOptionPane.showMessageDialog(myInstance, ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Analyses the schema of the selected user.
	 */
	private void runAnalyseSchema() {
		if (gridUsers.getSelectedRow() == -1
				|| gridUsers.getSelectedColumn() == -1) {
			JOptionPane.showMessageDialog(this, "Select an user!", "",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		String userName = (String)gridUsersModel.getValueAt
			(gridUsers.getSelectedRow(), gridUsers.getSelectedColumn());
		String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// Same confirm-then-call pattern as runRebuildIndexes, delegating to the server
			// manager's analyseSchema.
			if (0 == JOptionPane.showConfirmDialog(this,
					"This operation is time consuming." + "\n" + "Do you want to proceed?", "Warning",
					JOptionPane.YES_NO_OPTION)) {
				serverManager.analyseSchema(dbName, userName);	
				JOptionPane.showMessageDialog(this, "Analyse schema run successfully.", "Analyse Schema",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception ex) {
			try {
				JOptionPane.showMessageDialog(myInstance, ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Creates an empty database.
	 */
	private void runCreateDB() {
		// Creates the schema owner first: application user, no confirmation message, login dialog
		// titled "Create Database". If that fails or is cancelled, nothing else runs.
		if (!runCreateUser(true, false, false)) {
			return;
		}
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// initialize lastScriptList
			String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
			// Refreshes the shared script list before rewriteCommandFile reads it to write the
			// sqlscript inserts.
			lastScriptList = serverManager.getLastScriptList();	
			ArrayList arrayCommandFileName = rewriteCommandFile();
		    // rewriteCommandFile returns null after it has already reported an error. Exactly four
		    // script paths are required before anything runs.
		    if (arrayCommandFileName == null || arrayCommandFileName.size() != 4) {
	    		throw new ServerArchipelException("Cannot create empty database!", "");
	    	}
			for (int i = 0; i < arrayCommandFileName.size(); i++) {
		    	String commandFileName = (String)arrayCommandFileName.get(i);
		    	// Each command file runs through sqlplus, logged in as the user just created, in
		    	// list order. executeCommand throws on failure, so later steps never run after a
		    	// failed one.
		    	String command = serverManager.getDatabaseHomeDir() +
					File.separatorChar + "bin" + File.separatorChar + "sqlplus " + 	 
			    	this.selectedUserName + "/" + this.selectedUserPassword + "@" + dbName + " @" + 
			    	commandFileName;
		    	executeCommand(command, "create database");
			}
		} catch (Exception ex) {
			try {
				JOptionPane.showMessageDialog(myInstance, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Creates a sorting user in database.
	 */
	private boolean runCreateSortingUser() {
		String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
		// The owner of the new user is the selected user in the table. DlgSortingUser then
		// supplies the new user's name and password through the same callback as the login dialog.
		String ownerName = (String) gridUsersModel.getValueAt(gridUsers
				.getSelectedRow(), gridUsers.getSelectedColumn());
		new DlgSortingUser(this, this, ownerName);
		if (actionCancelled) {
			return false;
		}
		boolean returnValue = false;
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		Vector dbUsers = null;
		try {
			try {
				dbUsers = serverManager.createSortingUserInDatabase(dbName, ownerName,
						this.selectedUserName, this.selectedUserPassword);
			} catch (SQLException sqle) {
				throw sqle;
			}
			resetUsersTable();
			if (dbUsers != null && dbUsers.size() > 0) {
				populateUsersTable(dbUsers);
			}
			JOptionPane.showMessageDialog(this,
					"User created successfully.", "Create Sorting System User",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			try {
				JOptionPane.showMessageDialog(myInstance,
						ex.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
			return returnValue;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		returnValue = true;
		return returnValue;
	}

	/**
	 * Tries to connect with the data from login dialog. If succeeded the database
	 * entry is updated with the new login data, the users from database (for the new database) 
	 * are taken and displayed.
	 */
	private void actionDatabaseChanged() {
		 // Flow: clear the table, log in if the database is not connected yet, restore or store
		 // the DBA state, enable buttons, load users, then cache tablespace names on the server
		 // manager. Every failure selects index 0.
		 String dbName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).toString();
		 boolean connected = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).isConnected();
		 resetUsersTable();
		 if (!connected) {
			 new DlgLogin(this, this, "Login", "Login", "Cancel", false, true);
			 	// Both values null is treated as a cancelled login.
			 	if (dbaUserName == null && dbaUserPassword == null) { //cancelled
	            JOptionPane.showMessageDialog(this, "Login cancelled.", "", JOptionPane.ERROR_MESSAGE);
	            cmbDatabase.setSelectedIndex(0);
	            return;
			 }
			 try {
				 // A false result drops back to index 0 without a message. On success the
				 // credentials and SYSDBA flag are stored on the combo object, so switching back
				 // later skips the prompt.
				 if (!serverManager.connectToDatabase(dbName, dbaUserName, 
						 dbaUserPassword, connectAsSysDba)) {
					 cmbDatabase.setSelectedIndex(0);
		             return;	 
				 }
				 ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).setConnected(true);
				 ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).setDBAUserName(dbaUserName);
				 ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).setDBAUserPassword(dbaUserPassword);
				 ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).setConnectedAsSysDba(connectAsSysDba);
				 // The backup location is fetched separately, so failing to read it does not undo
				 // the successful login.
				 try {
					 ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).
						 setBackupLocation(serverManager.retrieveBackupLocation
							 (dbName, "ABSDUMPDIR"));
				 } catch (Exception ex) {
					 try {
						 serverManager.handle(ex);
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
			 } catch (Exception ex) {
	            try {
	            	String message = ex.getMessage();
	        		if (ex instanceof DbLoginException) {
	        			int sqlErrCode = ((DbLoginException)ex).getSqlErrorCode();
	        			if (sqlErrCode == ExceptionHandlerServer.INVALID_USERNAME_OR_PASSWORD) {
	        				message = "Invalid username/password!\nLogon denied!";
	            		}
	        			if (sqlErrCode == ExceptionHandlerServer.INSUFFICIENT_PRIVILEGES) {
	        				message = "Insufficient Privileges!";
	            		}
	        			if (sqlErrCode == ExceptionHandlerServer.CONNECTION_AS_SYS_SHOULD_BE_AS_SYSDBA) {
	        				message = "Connection as SYS should be as SYSDBA!";
	        			}
	        		} 
	            	JOptionPane.showMessageDialog(myInstance, message, 
	            			"Error", JOptionPane.ERROR_MESSAGE);
	                serverManager.handle(ex);
	            } catch (Exception x) {
	            	x.printStackTrace();
	            }
	            cmbDatabase.setSelectedIndex(0);
	            return;
			 }
		 } else {
			 // Already connected: restores this database's DBA state into the fields that the
			 // buttons and commands read.
			 this.connectAsSysDba = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).isConnectedAsSysDba();
			 this.dbaUserName = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).getDBAUserName();
			 this.dbaUserPassword = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).getDBAUserPassword();
		 }
		 this.actualBackupLocation = ((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).getBackupLocation();
		 // Buttons are enabled before the users load. populateUsersTable recomputes them from the
		 // row count, but only when the list is non-empty.
		 enableAllButtons(true);
		 setCursor(new Cursor(Cursor.WAIT_CURSOR));
		 try {
			Vector dbUsers = serverManager.getDatabaseUsers(dbName, 
					connectAsSysDba, dbaUserName);
			if (dbUsers != null && dbUsers.size() > 0) {
    			populateUsersTable(dbUsers);
    			((DatabaseComboModelObj)this.cmbDatabase.getModel().getSelectedItem()).setConnected(true);
            }
         } catch (Exception ex) {
             try {
                 JOptionPane.showMessageDialog(myInstance,
                         ex.getMessage(), "Error",
                         JOptionPane.ERROR_MESSAGE);
                 serverManager.handle(ex);
             } catch (Exception x) {
            	 x.printStackTrace();
             }
             cmbDatabase.setSelectedIndex(0);
         }
		 setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		 try {
			 // Tablespace names are looked up only when the server manager has none yet, using
			 // "ABS_DATA" for data and "INDX" for the other; errors are only printed.
			 if (serverManager.getDataTblspaceName() == null) {
				 serverManager.setDataTblspaceName(serverManager.getDataTS(dbName, "ABS_DATA"));
			 }
			 if (serverManager.getTablespaceName() == null) {
				 serverManager.setTablespaceName(serverManager.getDataTS(dbName, "INDX"));
			 }
	     } catch (Exception x) {
	    	 x.printStackTrace();
	     }
	}

	/**
	 * Populates user table from a vector of strings.
	 */
	private void populateUsersTable(Vector dbUsers) {
		// Each user name becomes a one-cell row for the single "Users" column.
		Vector newData = new Vector(dbUsers.size());
		Iterator it = dbUsers.iterator();
		while (it.hasNext()) {
			Vector elem = new Vector(1);
			elem.add(it.next());
			newData.add(elem);
		}
		gridUsersModel.setDataVector(newData, gridUsersColumns);
		gridUsers.setRowSelectionAllowed(true);
		if (gridUsers.getModel().getRowCount() > 0) {
			// The first cell is selected so actions that need a selected user have a target right
			// away. Buttons are enabled only if at least one row exists.
			gridUsers.setRowSelectionInterval(0, 0);
		}
		gridUsers.setColumnSelectionAllowed(true);
		if (gridUsers.getModel().getRowCount() > 0) {
			gridUsers.setColumnSelectionInterval(0, 0);
		}
		enableAllButtons(gridUsers.getModel().getRowCount() > 0);
	}

	/**
	 * Reset user table.
	 */
	private void resetUsersTable() {
		// Buttons are disabled first, then rows are removed from the last to the first, so the
		// remaining indexes stay valid during removal.
		enableAllButtons(false);
		int count = gridUsersModel.getRowCount();
		for (int i = count - 1; i >= 0; i--) {
			gridUsersModel.removeRow(i);
		}
	}

	/**
	 * Enables/disables all buttons in the dialog.
	 */
	private void enableAllButtons(boolean enabled) {
		// Must be set before refreshBackupPermissionButton runs below, because that method reads
		// buttonsEnabled.
		buttonsEnabled = enabled;
		btnCreateUser.setEnabled(enabled && connectAsSysDba);
		btnCreateReportingUser.setEnabled(enabled && connectAsSysDba);
		btnDropUser.setEnabled(enabled && connectAsSysDba);
		btnRebuildIndexes.setEnabled(enabled);
		btnCreateSortingSystemUser.setEnabled(enabled && connectAsSysDba);
		int oracleJDBCMajorVersionInfo = OracleDatabaseMetaData.getDriverMajorVersionInfo();
		
		// Backup location needs SYSDBA and a JDBC driver major version of 10 or more. Import needs
		// SYSDBA or full backup permission, while export needs full permission; database creation,
		// analysis and index rebuild need only an enabled state.
		btnBackupLocation.setEnabled(enabled && connectAsSysDba && (oracleJDBCMajorVersionInfo >= 10));
		int ret = refreshBackupPermissionButton(oracleJDBCMajorVersionInfo);
		
		btnImport.setEnabled(enabled && (connectAsSysDba || ret == 1));
		btnExport.setEnabled(enabled && ret == 1);
		btnCreateDB.setEnabled(enabled);
		btnAnalyseSchema.setEnabled(enabled);
	}

	/**
	 * Called from the login dialog, sets all user's selections.
	 */
	protected void setSelectedUserNameAndPassword(boolean cancel,
			String name, String pwd) {
		// The same fields serve creating an application, reporting or sorting system user, and
		// later log runCreateDB into sqlplus.
		this.actionCancelled = cancel;
		this.selectedUserName = name;
		this.selectedUserPassword = pwd;
	}

	/**
	 * Called from the login dialog, sets all 
	 * administrator's selections.
	 */
	protected void setDBAUserNameAndPassword(boolean cancel,
			String name, String pwd, boolean showConnectAs, boolean connectAsSysDba) {
		this.actionCancelled = cancel;
		this.dbaUserName = name;
		this.dbaUserPassword = pwd;
		// The SYSDBA flag changes only when the login dialog offered that choice, so the other
		// login uses leave the current flag as it is.
		if (showConnectAs) {
			this.connectAsSysDba = connectAsSysDba;
		}
	}

	/**
	 * Called from the import dialog, selects the import options.
	 */
	protected void setImportInfo(boolean cancel,
			String directory, String fileName, String fromUser, boolean importAll,
			boolean useDataPump, boolean dataPump_useParamFile, String dataPump_paramFileName) {
		// A cancel still overwrites the other fields, but callers return as soon as
		// actionCancelled is true.
		this.actionCancelled = cancel;
		this.selectedDirectory = directory;
		this.selectedFileName = fileName;
		this.selectedFromUser = fromUser;
		this.importAll = importAll;
		this.useDataPumpImport = useDataPump;
		this.dataPump_useParamFile = dataPump_useParamFile;
		this.dataPump_paramFileName = dataPump_paramFileName;
	}

	/**
	 * Called from the export dialog, selects the export options.
	 */
	protected void setExportInfo(boolean cancel, String directory,
			String fileName, boolean exportAll, ArrayList tables,
			boolean useDataPumpExport, boolean makeConsistentExport, 
			boolean useParamFile, String paramFileName) {
		this.actionCancelled = cancel;
		this.selectedDirectory = directory;
		this.selectedFileName = fileName;
		this.exportAll = exportAll;
		this.useDataPumpExport = useDataPumpExport;
		this.dataPump_makeConsistentExport = makeConsistentExport;
		this.dataPump_useParamFile = useParamFile;
		this.dataPump_paramFileName = paramFileName;
		// Replaces the list gathered in runExport with the dialog's choice, which
		// createExportParFile writes for a partial export.
		tableNamesToExport = tables;
	}

	/**
	 * Returns current date as a string, used to construct file names
	 */
	private String getCurrentDateToString() {
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1. Every part after the year goes through
		// ABSUtil.fill2chars, and the result has the shape year, month, day, "_", hour, "h",
		// minute.
		return "" + String.valueOf(cal.get(Calendar.YEAR)) + 
			ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) + 
			ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + 
			"_" + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
			"h" + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
	}
	
	/**
	 * Returns the File that corresponds to the directory where SQL scripts are
	 */
	private File getDirectoryName(boolean forCreateDatabase) 
		throws ServerArchipelException {
		// On any failure the error is handled here and a File is still returned: empty if the
		// folder name could not be read, otherwise for the missing directory. Callers therefore
		// never receive null.
		File dir = new File("");
		try {
			String dirName = ABSFolders.getInstance().getSQLScriptsFolder();
	    	if (forCreateDatabase) {
	    		dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
	    	}
	    	dir = new File(dirName);
	    	if (!dir.isDirectory()) {
	    		throw new ServerArchipelException("Directory " + dirName + " " + 
	    				"not found.", "");
	    	}
		} catch (Exception ex) {
			try {
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return dir;
	}
	
	/**
	 * Returns the path of the last file in the directory listing that matches the given template
	 */
	private String getFileName(File dir, String templateFileName)
		throws ServerArchipelException {
		String fileName = null;
		String template = templateFileName;
		try {
			FilenameFilter ff = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Matches any file name that contains the template, ignoring case. File.list
					// gives no order guarantee, so the "last" match is last in the order the
					// platform returns.
					return name.toUpperCase().indexOf(template.toUpperCase()) > -1;
				}
		    };
		    String[] files = dir.list(ff);
		    // No match, or a directory that cannot be listed, throws ServerArchipelException,
		    // which rewriteCommandFile uses to try the other folder. Other errors are handled and
		    // give null.
		    if (!(files != null && files.length > 0)) {
		    	throw new ServerArchipelException("No file named " + templateFileName +
		    	" found.", "");
		    }
	    	fileName = dir + String.valueOf(File.separatorChar) + files[files.length - 1];
		} catch (ServerArchipelException ex) {
			throw ex;
		} catch (Exception ex) {
			try {
				serverManager.handle(ex);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}	
		return fileName;
	}
	
	/**
	 * Executes a command, raises an exception if results contains error code
	 */
	private void executeCommand(String command, String processType) 
		throws Exception {
		executeCommand(command, processType, false);
	}

	/**
	 * Executes a command, raises an exception if it fails,
	 * unless skipException is set
	 */
	private void executeCommand(String command, String processType, boolean skipException) 
    	throws Exception {
		try {
			ABSUtil.executeCommand(ExceptionHandlerServer.getErrorLog(), command);
		} catch (ServerArchipelException ex) {
			// ABSUtil reports a failed command as a ServerArchipelException whose original message
			// is parsed as the error code and rethrown as an SQLException vendor code. A
			// non-numeric message throws NumberFormatException even when skipException is true.
			int errorCode = Integer.parseInt(ex.getOriginalMessage());
			if (!skipException) {
				throw new SQLException("Fail to run " + 
					processType + ".", "", errorCode);
			}
		}
	}

	 /**
     * Returns an ArrayList containing the names of the files that should be 
     * executed to create the new database or null if exception
     */
	private ArrayList rewriteCommandFile()
    	throws ServerArchipelException {
	    File dirSqlScripts = null;
	    File dirCreateDatabase = null;
    	File f1 = null; 
    	File f2 = null; 
    	File f3 = null; 
    	File f4 = null; 
    	OutputStreamWriter fileOutput = null;
    	try {
    		// Each script is looked up in the create-database folder first. The general scripts
    		// folder serves as a fallback for everything except the empty-database script.
    		dirSqlScripts = getDirectoryName(false);
    		dirCreateDatabase = getDirectoryName(true);
    		String fileEmptyDatabase = null;
    		String filePlsqlFunctions = null;
    	    String filePlsqlPackages = null;
    	    String filePlsqlProcedures = null;
    	    String filePlsqlViews = null;
    	    String fileSystemSettings = null;
    	    String fileSerialDevices = null;
    	    VersionDto serverVersion = serverManager.getServerVer();
    	    // Version string: the major number, then the minor and micro numbers each passed
    	    // through ABSUtil.LeftPad to width 2 with '0'. Script names append "." plus the server
    	    // hash and ".sql".
    	    String version = serverVersion.getMajor() + "." + 
    	    	ABSUtil.LeftPad(serverVersion.getMinor(), 2, '0') + "." + 
    	    	ABSUtil.LeftPad(serverVersion.getMicro(), 2, '0');
    	    String emptyDBName = "EmptyDatabaseScript" +
		    	"_" + version + "." + serverVersion.getHash() + ".sql";
    	    fileEmptyDatabase = getFileName(dirCreateDatabase, emptyDBName);
    	    if (fileEmptyDatabase == null) {
    	    	throw new ServerArchipelException(emptyDBName + " " + 
    	    			"script not found!", "");
    	    }
	    	// If the first folder has no match, getFileName throws and the second folder is tried.
	    	// A miss there too throws out to the outer catch; the null checks cover errors
	    	// getFileName only logged.
	    	try {
	    		filePlsqlFunctions = getFileName(dirCreateDatabase, "Plsql_functions" + 
					"_" + version + "." + serverVersion.getHash() + ".sql");
	    	} catch (Exception ex) {
	    		filePlsqlFunctions = getFileName(dirSqlScripts, "Plsql_functions" + 
					"_" + version + "." + serverVersion.getHash() + ".sql");
	    	}
		    if (filePlsqlFunctions == null) {
		    	throw new ServerArchipelException("Plsql_functions" +
    	    		".sql script not found!", "");
		    }
	    	try {
	    		filePlsqlPackages = getFileName(dirCreateDatabase, "Plsql_packages" + 
			    	"_" + version + "." + serverVersion.getHash() + ".sql");
	    	} catch (Exception ex) {
	    		filePlsqlPackages = getFileName(dirSqlScripts, "Plsql_packages" + 
		    		"_" + version + "." + serverVersion.getHash() + ".sql");
	    	}
		    if (filePlsqlPackages == null) {
		    	throw new ServerArchipelException("Plsql_packages" +
    	    		".sql script not found!", "");
		    }
	    	try {
	    		filePlsqlProcedures = getFileName(dirCreateDatabase, "Plsql_procedures" + 
			    	"_" + version + "." + serverVersion.getHash() + ".sql");
	    	} catch (Exception ex) {
	    		filePlsqlProcedures = getFileName(dirSqlScripts, "Plsql_procedures" + 
		    		"_" + version + "." + serverVersion.getHash() + ".sql");
	    	}
		    if (filePlsqlProcedures == null) {
		    	throw new ServerArchipelException("Plsql_procedures" +
    	    		".sql script not found!", "");
		    }
	    	try {
	    		filePlsqlViews = getFileName(dirCreateDatabase, "Plsql_views" + 
					"_" + version + "." + serverVersion.getHash() + ".sql");
	    	} catch (Exception ex) {
	    		filePlsqlViews = getFileName(dirSqlScripts, "Plsql_views" + 
					"_" + version + "." + serverVersion.getHash() + ".sql");
	    	}
		    if (filePlsqlViews == null) {
		    	throw new ServerArchipelException("Plsql_views" +
    	    		".sql script not found!", "");
		    }
	    	try {
	    		fileSystemSettings = getFileName(dirCreateDatabase, "System_Settings" + 
					"." + serverVersion.getHash() + ".sql");
	    	} catch (Exception ex) {
	    		fileSystemSettings = getFileName(dirSqlScripts, "System_Settings" + 
					"." + serverVersion.getHash() + ".sql");
	    	}
		    if (fileSystemSettings == null) {
		    	throw new ServerArchipelException("System_Settings" +
    	    		".sql script not found!", "");
		    }
	    	try {
	    		fileSerialDevices = getFileName(dirCreateDatabase, "Serial_Devices" + 
					"." + serverVersion.getHash() + ".sql");
	    	} catch (Exception ex) {
	    		fileSerialDevices = getFileName(dirSqlScripts, "Serial_Devices" + 
					"." + serverVersion.getHash() + ".sql");
	    	}
		    if (fileSerialDevices == null) {
		    	throw new ServerArchipelException("Serial_Devices" +
    	    		".sql script not found!", "");
		    }
		    // Index 0 is the customer code and index 1 the language code. At least one plant is
		    // required, otherwise the empty database cannot be created.
		    ArrayList databaseLic = serverManager.getCustomerCodeAndLanguageCodeFromLicenseFile();
		    String customerCode = (String)databaseLic.get(0);
		    String languageCode = (String)databaseLic.get(1);
		    ArrayList plants = serverManager.getAllPlantCodeFromLicenseFile();
		    if (plants == null || plants.size() < 1) {
		    	throw new ServerArchipelException("", "Invalid License file" + ". " + 
		    			"No plant found.");
		    }
	    	Iterator it = plants.iterator();
	    	Set keys = lastScriptList.keySet();
	    	Iterator itScript = keys.iterator();
		    f1 = new File(dirCreateDatabase + String.valueOf(File.separatorChar) + "command1" + ".file");
		    f2 = new File(dirCreateDatabase + String.valueOf(File.separatorChar) + "command2" + ".file");
		    f3 = new File(dirCreateDatabase + String.valueOf(File.separatorChar) + "command3" + ".file");
		    f4 = new File(dirCreateDatabase + String.valueOf(File.separatorChar) + "command4" + ".file");
		    // Arrays 1-3 match their filled line counts exactly (10, 21, 11) and are written in
		    // full. Array 4 holds 24 fixed lines, two per plant, and at most one per script; only
		    // the i filled slots are written.
		    String[] line1 = new String[10];
		    String[] line2 = new String[21];
		    String[] line3 = new String[11];
		    String[] line4 = new String[24 + 2 * plants.size() + keys.size()];
		    String logName1 = dirCreateDatabase + String.valueOf(File.separatorChar) + "createdatabase1.log";
		    String logName2 = dirCreateDatabase + String.valueOf(File.separatorChar) + "createdatabase2.log";
		    String logName3 = dirCreateDatabase + String.valueOf(File.separatorChar) + "createdatabase3.log";
		    String logName4 = dirCreateDatabase + String.valueOf(File.separatorChar) + "createdatabase4.log";
		    int i = 0;
		    // SQL*Plus stops at the first SQL error and exits with its code, which executeCommand
		    // turns into an exception. Only files 1 and 4 set this. "set define off" keeps '&' in
		    // the scripts from being read as a substitution variable.
		    line1[i++] = "whenever sqlerror exit sql.sqlcode" + "\r\n";
		    line1[i++] = "set echo on" + "\r\n";
		    line1[i++] = "set define off" + "\r\n";
		    line1[i++] = "spool " + logName1 + "\r\n";
		    line1[i++] = "@" + fileEmptyDatabase + "\r\n";
		    line1[i++] = "clear sql;" + "\r\n";
		    line1[i++] = "set define on" + "\r\n"; 
		    line1[i++] = "set echo off" + "\r\n";
		    line1[i++] = "spool off" + "\r\n";
		    line1[i++] = "exit" + "\r\n";
		    f1.delete();
		    f1.createNewFile();
		    fileOutput = new OutputStreamWriter(
		            new FileOutputStream(f1));
		    for (i = 0; i < line1.length; i++) {
		    	fileOutput.write(line1[i]);
		    }
		    fileOutput.flush(); 
    	    fileOutput.close(); 
    	    i = 0;
		    line2[i++] = "set echo on" + "\r\n";
		    line2[i++] = "set define off" + "\r\n";
		    line2[i++] = "spool " + logName2 + "\r\n";
		    line2[i++] = "@" + filePlsqlFunctions + "\r\n";
		    line2[i++] = "clear sql;" + "\r\n";
		    line2[i++] = "set define off" + "\r\n";
		    line2[i++] = "@" + filePlsqlPackages + "\r\n";
		    line2[i++] = "clear sql;" + "\r\n";
		    line2[i++] = "set define off" + "\r\n";
		    line2[i++] = "@" + filePlsqlProcedures + "\r\n";
		    line2[i++] = "clear sql;" + "\r\n";
		    line2[i++] = "set define off" + "\r\n";
		    line2[i++] = "@" + filePlsqlViews + "\r\n";
		    line2[i++] = "@" + filePlsqlViews + "\r\n";
		    line2[i++] = "@" + filePlsqlViews + "\r\n";
		    line2[i++] = "@" + filePlsqlViews + "\r\n";
		    line2[i++] = "clear sql;" + "\r\n";
		    line2[i++] = "set define on" + "\r\n"; 
		    line2[i++] = "set echo off" + "\r\n";
		    line2[i++] = "spool off" + "\r\n";
		    line2[i++] = "exit" + "\r\n";
		    f2.delete();
		    f2.createNewFile();
		    fileOutput = new OutputStreamWriter(
		            new FileOutputStream(f2));
		    for (i = 0; i < line2.length; i++) {
		    	fileOutput.write(line2[i]);
		    }
		    fileOutput.flush(); 
    	    fileOutput.close(); 
    	    i = 0;
		    line3[i++] = "set echo on" + "\r\n";
		    line3[i++] = "set define off" + "\r\n";
		    line3[i++] = "spool " + logName3 + "\r\n";
		    // File 3 runs the createsequences and abs_compile_invalid_objects_w procedures, which
		    // must exist once files 1 and 2 have run.
		    line3[i++] = "execute createsequences; " + "\r\n";
		    line3[i++] = "clear sql;" + "\r\n";
		    line3[i++] = "execute abs_compile_invalid_objects_w; " + "\r\n";
		    line3[i++] = "clear sql;" + "\r\n";
		    line3[i++] = "set define on" + "\r\n"; 
		    line3[i++] = "set echo off" + "\r\n";
		    line3[i++] = "spool off" + "\r\n";
		    line3[i++] = "exit" + "\r\n";
		    f3.delete();
		    f3.createNewFile();
		    fileOutput = new OutputStreamWriter(
		            new FileOutputStream(f3));
		    for (i = 0; i < line3.length; i++) {
		    	fileOutput.write(line3[i]);
		    }
		    fileOutput.flush(); 
    	    fileOutput.close(); 
    	    i = 0;
		    line4[i++] = "whenever sqlerror exit sql.sqlcode" + "\r\n";
		    line4[i++] = "set echo on" + "\r\n";
		    line4[i++] = "set define off" + "\r\n";
		    line4[i++] = "spool " + logName4 + "\r\n";
		    line4[i++] = "clear sql;" + "\r\n";
		    line4[i++] = "execute PACK_ABS_DBM.createPublicSynonyms; " + "\r\n";
		    line4[i++] = "execute PACK_ABS_DBM.grantToAbssoluteSelectTables; " + "\r\n";
		    line4[i++] = "execute PACK_ABS_DBM.grantToAbssoluteSelectViews; " + "\r\n";
		    line4[i++] = "execute pack_utilities.ImportLicenseForEmptyDatabase" + 
		    	"('" + customerCode + "', '" + languageCode + "'); " + "\r\n";
		    line4[i++] = "execute pack_utilities.ImportLanguageForEmptyDatabase; " + "\r\n";
		    // One anonymous PL/SQL block loads every licensed plant. nPLANT_ID is reset to 0
		    // before each ImportPlantForEmptyDatabase call.
		    line4[i++] = "declare nPLANT_ID plant.plant_id%type := 0; " + "\r\n";
		    line4[i++] = "begin " + "\r\n";
		    while (it.hasNext()) {
		    	Plant plant = (Plant)it.next();
		    	line4[i++] = "nPLANT_ID := 0; " + "\r\n";
		    	line4[i++] = "pack_utilities.ImportPlantForEmptyDatabase(nPLANT_ID,'" + plant.getCode() + 
		    		"','" + plant.getName() + "',0); " + "\r\n";
		    }
		    while (itScript.hasNext()) {
		    	String key = (String)lastScriptList.get(itScript.next());
		    	// The map value, not the key, is inspected. Its characters 7-8 are compared as
		    	// text with "07", and only larger values get a sqlscript row marked 'Y'. A value
		    	// shorter than nine characters throws, and the outer catch returns null. Iteration
		    	// follows the TreeMap key order.
		    	if (key.substring(7, 9).compareTo("07") > 0) {
		    		line4[i++] = "insert into sqlscript (scriptname, issuccessful, createddate) values ('" + 
		    		key + "', 'Y', sysdate);" + "\r\n";
		    	}	    	
		    }
		    line4[i++] = "end; \r\n";
		    line4[i++] = "/ " + "\r\n";
		    // The server manager's last script of the current version is passed to ImportFixedInfo
		    // before the settings and serial device scripts run.
		    line4[i++] = "execute pack_utilities.ImportFixedInfo('" + 
		    	serverManager.getlastScriptOfCurrentVersion() + "'); \r\n";
		    line4[i++] = "clear sql;" + "\r\n";
		    line4[i++] = "@" + fileSystemSettings + "\r\n";
		    line4[i++] = "clear sql;" + "\r\n";
		    line4[i++] = "@" + fileSerialDevices + "\r\n";
		    line4[i++] = "clear sql;" + "\r\n";
		    line4[i++] = "set define on" + "\r\n"; 
		    line4[i++] = "set echo off" + "\r\n";
		    line4[i++] = "spool off" + "\r\n";
		    line4[i++] = "exit" + "\r\n";
		    boolean b = false;
			b = f4.delete();
			b = f4.createNewFile();
		    fileOutput = new OutputStreamWriter(
		            new FileOutputStream(f4));
		    for (int j = 0; j < i; j++) { // i holds the number of lines actually filled
		    	fileOutput.write(line4[j]);
		    }
		    fileOutput.flush(); 
    	    fileOutput.close(); 
    	} catch (Exception ex) {
    		try {
				JOptionPane.showMessageDialog(myInstance, ex.getMessage(), 
						"Error", JOptionPane.ERROR_MESSAGE);
    			serverManager.handle(ex);
    		} catch (Exception x) {
    			x.printStackTrace();
    		}
    		return null;
    	} finally {
    	    try {
    	    	if (fileOutput != null) {
    	    		fileOutput.close();
    	    	}
    	    } catch (Exception ex) {
    	    	try {
    	    		serverManager.handle(ex);
	    		} catch (Exception x) {
	    			x.printStackTrace();
	    		}
    	    }
    	}
    	if (f1 == null || f2 == null || f3 == null || f4 == null) {
    		return null;
    	}
	    // Paths are returned in run order: empty schema, PL/SQL objects, sequences and
	    // compilation, then synonyms, grants, license, plants, fixed info and settings.
	    ArrayList al = new ArrayList(3);
	    al.add(0, f1.getPath());
	    al.add(1, f2.getPath());
	    al.add(2, f3.getPath());
	    al.add(3, f4.getPath());
	    return al;
    }

	/**
	 * Tests if a file exists on the given path
	 * 
	 * @param txt the path
	 * @return true if a file exists, false otherwise 
	 */
	private static boolean fileExists(String txt) {
		// Null or blank text gives false. Otherwise the path must exist and be a regular file, so
		// a directory also gives false.
		if (txt == null || txt.trim().equalsIgnoreCase("")) {
			return false;
		} else {
			File f = new File(txt);
			return (f.exists() && f.isFile());
		}
	}
}
